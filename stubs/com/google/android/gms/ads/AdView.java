package com.google.android.gms.ads;

/**
 * Stand-in for the ad banner of Google Play services, which no registry here serves: it shows
 * no ads and only holds the calls that ManageActivity makes.
 */
public class AdView {

	/**
	 * Empty here: the real AdView pauses its ad.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
