package it.solravel.appload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The icon of one target on the send canvas, centred on x,y, with its short name under it.
 */
public class DestinazioneGrafica {
	private final Target target;
	private int x;
	private int y;
	private final Paint paintNome = new Paint();

	public DestinazioneGrafica(Target target, int x, int y, Context context) {
		this.target = target;
		this.x = x;
		this.y = y;
		paintNome.setColor(Color.WHITE);
		paintNome.setAntiAlias(true);
		paintNome.setTextAlign(Paint.Align.CENTER);
		// 14 dp, scaled by screen density.
		paintNome.setTextSize(14 * context.getResources().getDisplayMetrics().density);
	}

	public Target getTarget() {
		return target;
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

	public void changeSelez(boolean selez) {
		target.selez = selez;
	}

	/**
	 * Error icon when every file went but not all were confirmed (the state an error leaves),
	 * done icon when all were confirmed, else selected or not.
	 */
	private Bitmap icona() {
		// A finished target shows its result, not its selection. With filesTotali 0 this falls
		// through to the done icon at once.
		if (target.filesTx == target.filesTotali && target.filesOk != target.filesTotali)
			return target.getIconaErr();
		if (target.filesOk == target.filesTotali)
			return target.getIconaEnd();
		if (target.selez)
			return target.getIconaOn();
		return target.getIconaOff();
	}

	public void draw(Canvas canvas) {
		Bitmap bmp = icona();
		canvas.drawBitmap(bmp, x - (bmp.getWidth() / 2), y - (bmp.getHeight() / 2), null);
		// ascent is negative, so subtracting it puts the top of the text at the icon's bottom
		// edge.
		canvas.drawText(target.getNomeSempl(), x, y + (bmp.getHeight() / 2) - paintNome.ascent(), paintNome);
	}

	public boolean isTouched(int eventX, int eventY) {
		// The hit box is the size of the icon now shown, centred on x,y, edges included.
		Bitmap bmp = icona();
		return Math.abs(eventX - x) <= bmp.getWidth() / 2 && Math.abs(eventY - y) <= bmp.getHeight() / 2;
	}

	public void handleActionDown(int eventX, int eventY) {
		// Every touch down on the icon flips the selection.
		if (isTouched(eventX, eventY))
			changeSelez(!target.selez);
	}
}
