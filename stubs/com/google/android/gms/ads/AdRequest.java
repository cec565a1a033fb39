package com.google.android.gms.ads;

/**
 * Stand-in for the ad request of Google Play services: the activities only declare a field of
 * this type.
 */
public class AdRequest {
}
