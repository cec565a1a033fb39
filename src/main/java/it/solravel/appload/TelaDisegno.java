/*
 * Draws a central sending object surrounded by a ring of device icons on a SurfaceView, and turns
 * gestures into selection and send requests to the hosting GraphSendActivity. Icons live in
 * iconeComp and are added or refreshed through aggiornaIcone. assegnaPosizioneCerchio, called from
 * update, places them on evenly spaced circle slots. During a transmission, render draws rays from
 * the centre to each selected, unfinished target and moves a spark along them using lungRaggi,
 * which update advances. The lifecycle methods stop and join the MainThread built on this view's
 * holder before replacing or dropping it, and surfaceCreated must run before update, render or
 * surfaceChanged, because it builds datrasf and backGround.
 */
package it.solravel.appload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The context passed in must be a GraphSendActivity, because touch handling, surface creation and
 * render all cast it to that type.
 */
@SuppressLint("ViewConstructor")
public class TelaDisegno extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Icons in slot order; an icon's index picks its circle slot and is the index passed to
	 * startSend and startSearchUiid.
	 */
	ArrayList<DestinazioneGrafica> iconeComp;
	/**
	 * Central object; it is created in surfaceCreated and restartTela and set to null by
	 * resetTela.
	 */
	Oggetto datrasf;
	/**
	 * Scaled to the view size; surfaceChanged compares its size with the new surface size to
	 * detect a resize.
	 */
	Bitmap backGround;
	private MainThread thread;
	private GestureDetectorCompat gestDetector;
	/**
	 * Added to lungRaggi on each update, so the spark runs from centre to icon in roughly 50
	 * updates before wrapping to 0.
	 */
	private static final float STEPRAGGI = 0.02f;
	/**
	 * Fraction of the centre-to-icon distance where the spark is drawn, kept between 0 and 1 by
	 * update.
	 */
	private float lungRaggi = 0.0f;
	private float rotazione = 0.0f;
	Paint paintRaggi = new Paint();
	Paint paintRaggiBlu = new Paint();
	Bitmap iconaEffetto;
	Bitmap bmpSel;
	/**
	 * Default icon bitmaps given to targets by aggiornaIcone; the MyApp variants are used for
	 * TIPO_MYAPP listeners.
	 */
	Bitmap bmpNorm, bmpOk, bmpNorm2, bmpErr;
	Bitmap bmpSelMyApp;
	Bitmap bmpNormMyApp, bmpOkMyApp, bmpErrMyApp;

	/**
	 * Set by surfaceChanged on a size change so that the next assegnaPosizioneCerchio drops the
	 * cached slots and recomputes them.
	 */
	private boolean rotated = false;
	private Context loccontext;
	/**
	 * Number of circle slots, recomputed with the slots by assegnaPosizioneCerchio.
	 */
	public int maxIco;

	public synchronized int getMaxIco() {
		return maxIco;
	}

	public synchronized void setMaxIco(int maxIco) {
		this.maxIco = maxIco;
	}

	public boolean paused;

	public void selUnselAll(boolean selez) {
		for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
			iconeComp.get(kkk).changeSelez(selez);
		}
	}

	public void toggleSel() {
		for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
			iconeComp.get(kkk).changeSelez(!iconeComp.get(kkk).getTarget().selez);
		}
	}

	/**
	 * If indice is at or past the end, the target is appended at the next free index whatever
	 * indice is; for example, with two icons, indice 5 adds the icon at index 2. Otherwise the
	 * stored target at indice is updated only if its MAC equals the new one.
	 */
	public void aggiornaIcone(int indice, Target target) {
		if (indice >= iconeComp.size()) {
			// non esiste ancora, lo aggiungo
			if (target.getIconaEnd() == null) {
				if (target.getListener() == Target.TIPO_MYAPP) {
					target.setIconaEnd(bmpOkMyApp);
				} else {
					target.setIconaEnd(bmpOk);
				}
			}
			if (target.getIconaOff() == null) {
				if (target.getListener() == Target.TIPO_MYAPP) {
					target.setIconaOff(bmpNormMyApp);
				} else if (target.getListener() == Target.TIPO_OPP) {
					target.setIconaOff(bmpNorm);
				} else// aggiungi a mano
				{
					target.setIconaOff(bmpNorm2);
				}
			}
			if (target.getIconaOn() == null) {
				if (target.getListener() == Target.TIPO_MYAPP) {
					target.setIconaOn(bmpSelMyApp);
				} else {
					target.setIconaOn(bmpSel);
				}
			}
			if (target.getIconaErr() == null) {
				if (target.getListener() == Target.TIPO_MYAPP) {
					target.setIconaErr(bmpErrMyApp);
				} else {
					target.setIconaErr(bmpErr);
				}
			}
			// Created at 0,0; the real slot position is set on the next assegnaPosizioneCerchio.
			iconeComp.add(new DestinazioneGrafica(target, 0, 0, loccontext));
		} else {
			if (iconeComp.get(indice).getTarget().getMac().equals(target.getMac())) {
				// ok corrispondenza di mac, controllo listener
				if ((target.getListener() == Target.TIPO_MYAPP) && (iconeComp.get(indice).getTarget().getIconaOff() != bmpNormMyApp)) {
					iconeComp.get(indice).getTarget().setIconaEnd(bmpOkMyApp);
					iconeComp.get(indice).getTarget().setIconaOff(bmpNormMyApp);
					iconeComp.get(indice).getTarget().setIconaOn(bmpSelMyApp);
					iconeComp.get(indice).getTarget().setIconaErr(bmpErrMyApp);
				} else if ((target.getListener() == Target.TIPO_OPP)
						&& (iconeComp.get(indice).getTarget().getIconaOff() != bmpNormMyApp)) {
					iconeComp.get(indice).getTarget().setIconaOff(bmpNorm);
				}
				// Listener and progress counters are copied so that render and onDoubleTap see the
				// latest transfer state.
				iconeComp.get(indice).getTarget().setListener(target.getListener());
				iconeComp.get(indice).getTarget().filesOk = target.filesOk;
				iconeComp.get(indice).getTarget().filesTx = target.filesTx;
				iconeComp.get(indice).getTarget().percentuale = target.percentuale;
			} else if (Funzioni.DEBUGGING) {
				System.out.println("mancata corrispondenza indirizzi");
			}
		}
	}

	/**
	 * Set when a double tap starts sends; render clears it and sets it again only while a send
	 * thread is alive.
	 */
	private boolean inTrasmissione;

	/**
	 * Bitmaps are decoded once here; datrasf and backGround are created later, in surfaceCreated.
	 */
	public TelaDisegno(Context context) {
		super(context);
		loccontext = context;
		paused = false;
		inTrasmissione = false;
		touched = false;
		paintRaggi.setARGB(255, 255, 255, 255);
		paintRaggiBlu.setARGB(255, 0, 0, 255);
		// aggiorniamo la surfaceview
		getHolder().addCallback(TelaDisegno.this);
		iconeComp = new ArrayList<DestinazioneGrafica>();
		iconaEffetto = BitmapFactory.decodeResource(getResources(), R.drawable.effetto);
		bmpSel = BitmapFactory.decodeResource(getResources(), R.drawable.box_on);
		bmpNorm = BitmapFactory.decodeResource(getResources(), R.drawable.box_off);
		bmpOk = BitmapFactory.decodeResource(getResources(), R.drawable.box_ok);
		bmpNorm2 = BitmapFactory.decodeResource(getResources(), R.drawable.box_nooff);
		bmpErr = BitmapFactory.decodeResource(getResources(), R.drawable.box_err);
		bmpSelMyApp = BitmapFactory.decodeResource(getResources(), R.drawable.box_on_app);
		bmpNormMyApp = BitmapFactory.decodeResource(getResources(), R.drawable.box_off_app);
		bmpOkMyApp = BitmapFactory.decodeResource(getResources(), R.drawable.box_ok_app);
		bmpErrMyApp = BitmapFactory.decodeResource(getResources(), R.drawable.box_err_app);

		// imposto la classe nuova
		thread = new MainThread(getHolder(), this);
		setFocusable(true);
		gestDetector = new GestureDetectorCompat(context, new GestoreGesture());
	}

	/**
	 * Stops the drawing thread, clears all icons, recentres the central object and starts a fresh
	 * thread; callers must add icons again through aggiornaIcone.
	 */
	public void restartTela(boolean soloreset) {
		if (thread != null) {
			boolean retry = true;
			thread.setRunning(false);
			// Retries join after an interrupt, so the method returns only once the old thread has
			// ended and cannot draw on the new state.
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					if (Funzioni.DEBUGGING) {
						System.out.println(e.getMessage());
					}
				}
			}
		}
		inTrasmissione = false;
		touched = false;
		getHolder().addCallback(TelaDisegno.this);
		iconeComp = new ArrayList<DestinazioneGrafica>();
		// Uses the current view size, so the centre is 0,0 if the view has not been laid out yet.
		datrasf = new Oggetto(BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_no_btn),
				BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_bt),
				BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_wifi), getWidth() / 2,
				getHeight() / 2);
		// With soloreset false one frame is drawn synchronously before the new thread starts;
		// lockCanvas may return null, which render ignores and which is not posted.
		if (!soloreset) {
			Canvas canvas = getHolder().lockCanvas();
			render(canvas);
			if (canvas != null)
				getHolder().unlockCanvasAndPost(canvas);
		}
		// A new thread is created because a Java Thread cannot be started twice.
		thread = new MainThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
		paused = false;
	}

	/**
	 * Stops and drops the thread and the central object; since update and render use datrasf,
	 * drawing must not resume until restartTela or surfaceCreated rebuilds it.
	 */
	public void resetTela() {
		if (thread != null) {
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					if (Funzioni.DEBUGGING) {
						System.out.println(e.getMessage());
					}
				}
			}
		}
		thread = null;
		inTrasmissione = false;
		touched = false;
		getHolder().addCallback(TelaDisegno.this);
		iconeComp = new ArrayList<DestinazioneGrafica>();
		datrasf = null;
		paused = false;
	}

	/**
	 * Always starts a new thread, so any earlier thread must already be stopped, for example by
	 * pausaTela or resetTela.
	 */
	public void goTela() {
		thread = new MainThread(getHolder(), this);
		thread.setRunning(true);
		thread.start();
		paused = false;
	}

	/**
	 * Stops and joins the thread but keeps the reference; goTela replaces it when drawing resumes.
	 */
	public void pausaTela() {
		if (thread != null) {
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					if (Funzioni.DEBUGGING) {
						System.out.println(e.getMessage());
					}
				}
			}
		}
		paused = true;
	}

	/**
	 * Cached slot coordinates; null means they must be recomputed.
	 */
	int[] arrX;
	int[] arrY;

	/**
	 * The radius is half the smaller view side minus a 70 px margin, with one slot per 100 px of
	 * circumference. For 1080x1920: side 1010, radius 505, circumference 3173, so 31 slots.
	 */
	private void assegnaPosizioneCerchio() {
		int numIcone = iconeComp.size();
		if (rotated) {
			arrX = null;
			arrY = null;
			rotated = false;
		}
		if (arrX == null) {
			// raggio
			int altezza = this.getHeight();
			int larghezza = this.getWidth();
			int lato;
			if (altezza < larghezza) {
				lato = altezza;
			} else {
				lato = larghezza;
			}
			lato -= 70;
			double raggio = lato / 2d;
			// circtot = 2 r pi
			int appo = (int) (2 * raggio * Math.PI);
			maxIco = appo / 100;
			if (maxIco >= 1) {
				arrX = new int[maxIco];
				arrY = new int[maxIco];
				double alfa = (Math.PI / 2);
				double dAlfa = (2 * Math.PI) / maxIco;
				int xCentro = larghezza / 2;
				int yCentro = altezza / 2;
				// Slot 0 is the top of the circle; each even step fills slot kkk and its mirror
				// kkk-1 at angle pi/2 plus or minus (kkk/2)·dAlfa. For example, with 4 slots: 0 is
				// the top, 1 the right, 2 the left and 3 the bottom centre.
				for (int kkk = 0; kkk <= maxIco; kkk += 2) {
					// Only reached when maxIco is even; the last slot is then the single bottom
					// point.
					if (kkk == maxIco) {
						arrX[kkk - 1] = xCentro;
						arrY[kkk - 1] = (int) (yCentro + raggio);
					} else {
						arrX[kkk] = (int) (Math.cos(alfa) * raggio);
						arrY[kkk] = (int) (Math.sin(alfa) * raggio);
						if (kkk > 0) {
							// The mirror must be computed from the raw cosine and sine offsets,
							// before the next two lines add the centre to slot kkk.
							arrX[kkk - 1] = xCentro - arrX[kkk];
							arrY[kkk - 1] = yCentro - arrY[kkk];
						}
						arrX[kkk] = xCentro + arrX[kkk];
						// Subtracting the sine puts positive angles above the centre, because
						// screen y grows downward.
						arrY[kkk] = yCentro - arrY[kkk];
						alfa += dAlfa;
					}
				}
			} else {
				// With a circumference under 100 px there is a single slot at 0,0.
				arrX = new int[1];
				arrY = new int[1];
			}
		}
		for (int kkk = 0; kkk < numIcone; kkk++) {
			// Icons past the slot count are not moved and keep their previous position, 0,0 for
			// new ones.
			if (kkk < arrX.length) {
				iconeComp.get(kkk).setX(arrX[kkk]);
				iconeComp.get(kkk).setY(arrY[kkk]);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (Funzioni.DEBUGGING) {
			System.out.println("SURF CHANGE");
		}
		// Makes the surface follow the view's layout size.
		holder.setSizeFromLayout();
		// se dimesioni canvas cambiati creo vettore
		// si riporta che è stato tutto ruotato
		// possiamo supporre un cambio di verso o risoluzione ecc..
		if ((backGround.getWidth() != width) || (backGround.getHeight() != height)) {
			// Scales to the view size rather than the width and height arguments; datrasf is
			// recentred and the slots are invalidated.
			backGround = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sfondo),
					getWidth(), getHeight(), true);
			datrasf.setX(getWidth() / 2);
			datrasf.setY(getHeight() / 2);
			rotated = true;
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (Funzioni.DEBUGGING) {
			System.out.println("SURF CREATE");
		}
		// oggetto da trasferire al centro della tela
		datrasf = new Oggetto(BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_no_btn),
				BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_bt),
				BitmapFactory.decodeResource(getResources(), R.drawable.telefonino_wifi), getWidth() / 2,
				getHeight() / 2);
		backGround = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sfondo),
				getWidth(), getHeight(), true);

		// Is null after surfaceDestroyed, and then no thread is started here.
		if (thread != null) {
			thread.setRunning(true);
			if (!thread.isAlive()) {
				thread.start();
			}
		}
		((GraphSendActivity) loccontext).startClassFirstTime();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (Funzioni.DEBUGGING) {
			System.out.println("SURF DESTROY");
		}
		// Joining before returning ensures nothing draws on the surface after it is gone.
		boolean retry = true;
		if (thread != null) {
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
					if (Funzioni.DEBUGGING) {
						System.out.println(e.getMessage());
					}
				}
			}
			thread = null;
		}

	}

	/**
	 * Set once a send is started from the central object and passed to datrasf.draw.
	 */
	private boolean touched;

	class GestoreGesture extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Returning true for the down event keeps the detector receiving the rest of the gesture,
		 * which taps and double taps need.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * A double tap on the central object starts sends if none is running; a double tap
		 * elsewhere asks the activity to search each icon under the finger.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int numsend = 0;
			if (Funzioni.DEBUGGING) {
				System.out.println("ondown");
			}
			boolean toccato;
			toccato = datrasf != null && datrasf.handleActionDown((int) e.getX(), (int) e.getY());
			if (toccato) {
				((GraphSendActivity) loccontext).stopDiscover();
				if (!inTrasmissione) {
					// ok creo il thread di trasmissione!
					// azzero i contatori dei target la cui trasmissione si è conclusa con errori
					for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
						// Resets targets whose last send finished with errors, for example
						// filesTotali 5, filesTx 5 and filesOk 3, so that the whole set is sent
						// again.
						if (iconeComp.get(kkk).getTarget().selez
								&& (iconeComp.get(kkk).getTarget().filesOk != iconeComp.get(kkk).getTarget().filesTotali)
								&& (iconeComp.get(kkk).getTarget().filesTx == iconeComp.get(kkk).getTarget().filesTotali)) {
							iconeComp.get(kkk).getTarget().filesOk = 0;
							iconeComp.get(kkk).getTarget().filesTx = 0;
						}
					}
					// dobbiamo scorrere x tutti i dispositivi e trovare chi
					// deve ricevere
					for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
						if (iconeComp.get(kkk).getTarget().selez) {
							numsend++;
						}
					}
					touched = true;
					// Only selected targets not yet fully delivered are sent, and each returned
					// thread is stored so render can watch it.
					for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
						if (iconeComp.get(kkk).getTarget().selez
								&& (iconeComp.get(kkk).getTarget().filesOk != iconeComp.get(kkk).getTarget().filesTotali)) {
							// iniziamo a trasmettere
							iconeComp.get(kkk).getTarget()
									.setThread(((GraphSendActivity) loccontext).startSend(iconeComp.get(kkk).getTarget(), kkk));
						}
						// Set on each pass, so with no icons it stays false; if nothing was
						// started, render clears it on the next frame.
						inTrasmissione = true;
					}
				}
			} else {
				for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
					if (iconeComp.get(kkk).isTouched((int) e.getX(), (int) e.getY())) {
						((GraphSendActivity) loccontext).startSearchUiid(iconeComp.get(kkk).getTarget(), kkk);
					}
				}
			}
			return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (datrasf != null && datrasf.isTouched()) {
				datrasf.setTouched(false);
			}
			return true;
		}

		/**
		 * Runs only when no double tap followed, so changing a selection does not clash with
		 * starting a send.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			int numsend = 0;
			for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
				if (iconeComp.get(kkk).getTarget().selez) {
					numsend++;
				}
			}
			for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
				iconeComp.get(kkk).handleActionDown((int) e.getX(), (int) e.getY());
			}
			// mostriamo il suggerimento solo se prima non era selezionato nulla
			if (numsend == 0) {
				numsend = 0;
				for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
					if (iconeComp.get(kkk).getTarget().selez) {
						numsend++;
					}
				}
				final SharedPreferences settings = loccontext.getSharedPreferences("settings", Context.MODE_PRIVATE);

				if (settings.getBoolean("showTips", true)) {
					if (numsend == 1) {
						Toast toast = Toast.makeText(loccontext, R.string.tutInvia, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}

				return true;
			}
			return true;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go through the gesture detector, and its result decides whether the view
		// keeps receiving the event stream.
		return gestDetector.onTouchEvent(event);
	}

	public void render(Canvas canvas) {
		// A null canvas is skipped entirely.
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);

			// inTrasmissione stays true only while at least one target's send thread is alive and
			// not interrupted.
			if (inTrasmissione) {
				inTrasmissione = false;
				for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
					Thread thread = iconeComp.get(kkk).getTarget().getThread();
					if (thread != null) {
						// controllo se il thread di invio è ancora in esecuzione
						if (thread.isAlive() && !thread.isInterrupted()) {
							inTrasmissione = true;
						}
					}
				}
			}
			canvas.drawBitmap(backGround, 0, 0, null);
			Paint paint = new Paint();
			paint.setColor(Color.CYAN);
			paint.setStrokeWidth(2.0f);
			paint.setStyle(Paint.Style.STROKE);
			for (int kkk = 0; kkk < iconeComp.size(); kkk++) {
				Target target;
				target = iconeComp.get(kkk).getTarget();
				iconeComp.get(kkk).draw(canvas);

				if (inTrasmissione) {
					// Rays are drawn only for selected targets with files still to transmit.
					if (target.selez && (target.filesTotali != target.filesTx)) {
						float oldlung = lungRaggi;
						float x;
						float y;

						if (oldlung <= 1f) {
							// lungRaggi is set to 1 for a moment so that x and y are the icon
							// itself; it is restored below.
							lungRaggi = 1f;
							x = this.datrasf.getX() + ((iconeComp.get(kkk).getX() - this.datrasf.getX()) * lungRaggi);
							y = this.datrasf.getY() + ((iconeComp.get(kkk).getY() - this.datrasf.getY()) * lungRaggi);
							// Point at the sent percentage along the ray; for a centre at 500,800,
							// an icon at 500,300 and 40 percent, this is 500,600.
							float xperc = datrasf.getX() + (iconeComp.get(kkk).getX() - datrasf.getX())
									* iconeComp.get(kkk).getTarget().percentuale / 100;
							float yperc = datrasf.getY() + (iconeComp.get(kkk).getY() - datrasf.getY())
									* iconeComp.get(kkk).getTarget().percentuale / 100;
							// Since x and y are the icon position, this holds only when the
							// percentage is above 100, and then a single blue line is drawn.
							if (Math.abs(x - datrasf.getX()) < Math.abs(xperc - datrasf.getX())
									|| Math.abs(y - datrasf.getY()) < Math.abs(yperc - datrasf.getY())) {
								canvas.drawLine(datrasf.getX(), datrasf.getY(), x, y, paintRaggiBlu);
							} else {
									/* disegno il raggio blu fino alla percentuale inviata */
									canvas.drawLine(datrasf.getX(), datrasf.getY(), xperc, yperc, paintRaggiBlu);
								/* disegno il raggio bianco da xperc yperc fino alla punta del raggio */
								canvas.drawLine(xperc, yperc, x, y, paintRaggi);
							}
							lungRaggi = oldlung;
							// With the restored fraction, the spark sits that far along the ray;
							// for 0.5 in the example above it is at 500,550.
							x = this.datrasf.getX() + ((iconeComp.get(kkk).getX() - this.datrasf.getX()) * lungRaggi);
							y = this.datrasf.getY() + ((iconeComp.get(kkk).getY() - this.datrasf.getY()) * lungRaggi);
						} else {
							// disegno solo la parte finale
							float distanzaX, distanzaY;
							lungRaggi = 1f;
							distanzaX = this.datrasf.getX()
									+ ((iconeComp.get(kkk).getX() - this.datrasf.getX()) * (lungRaggi - 1f));
							distanzaY = this.datrasf.getY()
									+ ((iconeComp.get(kkk).getY() - this.datrasf.getY()) * (lungRaggi - 1f));
							paintRaggi.setAlpha(255);
							// invio il raggio bianco da inizio raggi fino ad
							// iconeComp.get(kkk).getX() e
							// iconeComp.get(kkk).getY()
								canvas.drawLine(
										this.datrasf.getX()
												+ ((iconeComp.get(kkk).getX() - this.datrasf.getX()) * (lungRaggi - 1f)),
										this.datrasf.getY()
												+ ((iconeComp.get(kkk).getY() - this.datrasf.getY()) * (lungRaggi - 1f)),
										iconeComp.get(kkk).getX(), iconeComp.get(kkk).getY(), paintRaggi);
							lungRaggi = oldlung;
							x = this.datrasf.getX() + ((iconeComp.get(kkk).getX() - this.datrasf.getX()) * (lungRaggi - 1f));
							y = this.datrasf.getY() + ((iconeComp.get(kkk).getY() - this.datrasf.getY()) * (lungRaggi - 1f));
						}
						// Offsets by half the bitmap size so that the spark is centred on x and y.
						canvas.drawBitmap(iconaEffetto, x - (iconaEffetto.getWidth() / 2),
								y - (iconaEffetto.getHeight() / 2), null);
					}
				}
			}
			// Drawn last so the central object is on top of the rays.
			this.datrasf.draw(canvas, touched, ((GraphSendActivity) loccontext).getrete());
		}
	}

	/**
	 * Call once per frame before render; slot positions are recomputed only when the cache was
	 * cleared.
	 */
	public void update() {
		assegnaPosizioneCerchio();
		this.datrasf.update();
		// Wraps to 0 once it passes 1, which restarts the spark at the centre.
		lungRaggi += STEPRAGGI;
		if (lungRaggi > 1f) {
			lungRaggi = 0;
		}
		rotazione += 10;
		if (rotazione >= 360) {
			rotazione = 0f;
		}
	}

	/**
	 * kkk must be a valid index into iconeComp.
	 */
	public void seleziona(int kkk) {
		iconeComp.get(kkk).changeSelez(true);
	}
}
