package it.solravel.appload;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The phone in the centre of the send canvas: a double tap on it sends. While pressed it is drawn
 * a little lower, for a few frames.
 */
public class Oggetto {
	/**
	 * The pressed look lasts this many update calls after a touch.
	 */
	private static final int FRAMESPREMUTO = 5;
	private final Bitmap bmpNoBtn;
	private final Bitmap bmpBt;
	private final Bitmap bmpWifi;
	private int x;
	private int y;
	private boolean touched;
	private int framesPremuto;

	public Oggetto(Bitmap noBtn, Bitmap bt, Bitmap wifi, int x, int y) {
		bmpNoBtn = noBtn;
		bmpBt = bt;
		bmpWifi = wifi;
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
		// Every new touch, or its end, restarts the count from 0.
		framesPremuto = 0;
	}

	public void update() {
		// Counts only while touched. setTouched(false) also resets the count.
		if (touched && ++framesPremuto >= FRAMESPREMUTO)
			setTouched(false);
	}

	/**
	 * While sending the picture without button, else the one of the chosen network.
	 */
	public void draw(Canvas canvas, boolean inInvio, String rete) {
		Bitmap bmp;
		if (inInvio)
			bmp = bmpNoBtn;
		else if (GraphSendActivity.CERCA_BT.equals(rete))
			bmp = bmpBt;
		else
			bmp = bmpWifi;
		// Drawn 4 px lower while pressed.
		int abbassa = touched ? 4 : 0;
		canvas.drawBitmap(bmp, x - (bmp.getWidth() / 2), y - (bmp.getHeight() / 2) + abbassa, null);
	}

	public boolean handleActionDown(int eventX, int eventY) {
		// The hit box is the button-less picture's size, whichever picture is drawn. A down
		// outside clears touched.
		setTouched(Math.abs(eventX - x) <= bmpNoBtn.getWidth() / 2 && Math.abs(eventY - y) <= bmpNoBtn.getHeight() / 2);
		return touched;
	}
}
