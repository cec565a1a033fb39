/*
 * Builds the tutorial's AlertDialogs: an intro dialog for either host screen, one page per
 * settings widget, and a "tutorial off" notice. The intro's buttons hand control back to the host
 * through tutorialStart, tutorialNext or tutorialSet. Each settings page is anchored to its
 * widget. It is first placed under the widget, then moved when shown so that it stays within the
 * fragment's view. Cancelling an intro or a page, and pressing Close on a page, opens the
 * "tutorial off" notice.
 */
package it.solravel.appload;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

public class Tutorial {
	/**
	 * Notice shown whenever the tutorial is left. Its single button does nothing beyond the
	 * default dismiss, so the notice only informs.
	 */
	private static AlertDialog tutorialOff(Context parent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);

		builder.setTitle(R.string.tutorialtitle);
		builder.setMessage(R.string.tutorialoffmsg);

		builder.setPositiveButton(R.string.btntutorialClose,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		return builder.create();
	}

	/**
	 * Intro for ManageActivity. Next starts the tutorial, Never also saves it as disabled, and
	 * Later only shows the notice without changing the setting.
	 */
	public static AlertDialog initial(final ManageActivity parent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(R.string.tutorialtitle);
		builder.setMessage(R.string.tutorialintromsg);

		builder.setPositiveButton(R.string.btntutorialNext,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parent.tutorialStart();
					}
				});

		builder.setNegativeButton(R.string.btntutorialNever,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parent.tutorialSet(false);
						tutorialOff(parent).show(); // Avviso tutorial
													// disattivato
					}
				});

		builder.setNeutralButton(R.string.btntutorialLater,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						tutorialOff(parent).show(); // Avviso tutorial
													// disattivato
					}
				});

		final AlertDialog dialog = builder.create();
		// Back or an outside tap cancels, which is handled like Later.
		dialog.setOnCancelListener(new MyListener(parent));

		return dialog;
	}

	/**
	 * Same intro as the ManageActivity one, but Next moves to page 1 through the fragment, and the
	 * dialog is built on the fragment's activity.
	 */
	public static AlertDialog initial(final SettingsFragment parent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.mActivity);
		builder.setTitle(R.string.tutorialtitle);
		builder.setMessage(R.string.tutorialintromsg);

		builder.setPositiveButton(R.string.btntutorialNext,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parent.tutorialNext(1);
					}
				});

		builder.setNegativeButton(R.string.btntutorialNever,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						parent.tutorialSet(false);
						tutorialOff(parent.mActivity).show(); // Avviso tutorial
																// disattivato
					}
				});

		builder.setNeutralButton(R.string.btntutorialLater,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						tutorialOff(parent.mActivity).show(); // Avviso tutorial
																// disattivato
					}
				});

		final AlertDialog dialog = builder.create();
		dialog.setOnCancelListener(new MyListener(parent.mActivity));

		return dialog;
	}

	/**
	 * Builds one tutorial page for widget, where page is its index in the fragment's sequence;
	 * Next and Prev ask for page+1 and page-1. The dialog comes back already shown, since
	 * setDialogPos calls show().
	 */
	public static AlertDialog settingsService(final SettingsFragment parent,
			final int page, final View widget) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent.mActivity);

		LayoutInflater inflater = parent.mActivity.getLayoutInflater();
		final View myview = inflater.inflate(R.layout.tutorial, null);
		builder.setView(myview);

		final WebView txtDesc = (WebView) myview.findViewById(R.id.txtTutorial);
		String msg;
		ImageView linea;
		// Marks the last page; for it no Next button is added, so only Prev and Close remain.
		boolean ultimo = false;
		// Seleziona la pagina del tutorial corrispondente all'oggetto
		if (widget.getId() == R.id.btnCloseDef) {
			msg = parent.getString(R.string.tutSetService);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaService);
		} else if (widget.getId() == R.id.chkTips) {
			msg = parent.getString(R.string.tutSetTips);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaTips);
		} else if (widget.getId() == R.id.txtWiFiDir) {
			msg = parent.getString(R.string.tutSetDir);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaWiFiDir);
		} else if (widget.getId() == R.id.txtViewNome) {
			msg = parent.getString(R.string.tutSetName);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaNome);
		} else if (widget.getId() == R.id.rbLastUsed) {
			msg = parent.getString(R.string.tutSetDefault);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaSelNet);
		} else if (widget.getId() == R.id.lblWarn) {
			msg = parent.getString(R.string.tutUnsaved);
			// The unsaved-changes label is made visible so the page has something on screen to
			// point at.
			widget.setVisibility(View.VISIBLE);
			linea = (ImageView) parent.getView().findViewById(R.id.lineaWarn);
			ultimo = true;
		} else if (widget.getId() == R.id.rbWiFi) {
			msg = parent.getString(R.string.tutChoseWifi);// Scegli dispositivo
															// definitivo
			linea = null;
		} else if (widget.getId() == R.id.btnTutorial) {
			msg = parent.getString(R.string.tutStatus);// Stato di ricerca App
			linea = null;
		} else {
			// An unknown widget gives an empty page with no highlight line, but it still gets Prev
			// and Close.
			msg = "";
			linea = null;
		}
		// The matching "linea" image in the fragment's layout highlights the widget while its page
		// is open.
		if (linea != null)
			linea.setVisibility(View.VISIBLE);

		// Final copy so the button and dismiss callbacks below can hide the same line.
		final ImageView lineaFinal = linea;
		// The text is HTML from string resources, so it is loaded into the WebView instead of a
		// TextView.
		txtDesc.loadDataWithBaseURL(null, msg, "text/html", "utf-8", null);
		if (!ultimo)
			builder.setPositiveButton(R.string.btntutorialNext,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (lineaFinal != null)
								lineaFinal.setVisibility(View.GONE);
							// The line is hidden before the next page is asked for, so only one
							// highlight stays visible.
							parent.tutorialNext(page + 1);
						}
					});
		builder.setNegativeButton(R.string.btntutorialPrev,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (lineaFinal != null)
							lineaFinal.setVisibility(View.GONE);
						parent.tutorialNext(page - 1);
					}
				});

		builder.setNeutralButton(R.string.btntutorialClose,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (lineaFinal != null)
							lineaFinal.setVisibility(View.GONE);
						tutorialOff(parent.mActivity).show(); // Avviso tutorial
																// disattivato
					}
				});

		final AlertDialog dialog = builder.create();
		// Back or an outside tap closes the page with no button, so the line is hidden on any close.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (lineaFinal != null)
					lineaFinal.setVisibility(View.GONE);
			}
		});
		// Must run after create(). It replaces any cancel listener, shows the dialog and registers
		// the repositioning on show.
		setDialogPos(dialog, widget, parent, myview);

		return dialog;

	}

	/**
	 * Initial placement uses only the widget's own bounds. With TOP|LEFT gravity, x and y are the
	 * window's top-left corner, here the widget's left edge and its bottom edge, so the page opens
	 * just below the widget.
	 */
	private static void setDialogPos(final AlertDialog dialog, final View widget,
			final SettingsFragment parent, final View myview) {

		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

		int[] pos = new int[2];
		widget.getLocationOnScreen(pos); // l'y alto
		int alt = widget.getHeight(); // Altezza del testo.

		// Ok, parto dall'altro angolo di sinistra
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.x = pos[0];
		wmlp.y = pos[1] + alt;

		dialog.setOnCancelListener(new MyListener(parent.mActivity));
		dialog.setOnShowListener(new ShownListener(dialog, widget, parent, myview));
		dialog.show();
	}

	/**
	 * Runs from onShow, once the decor view has a real size. It clamps the window to the fragment
	 * view's width and height.
	 */
	private static void reposWindow(AlertDialog dialog, View widget, SettingsFragment parent,
			final View myview) {
		// Ricalcolo
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		View finestra = dialog.getWindow().getDecorView();

		// Rimetto nella posizione quello che non può starci
		int[] pos = new int[2];
		int alt = widget.getHeight(); // Altezza del testo.

		widget.getLocationOnScreen(pos);

		// Overflow to the right: with pos[0]=600, window width 300 and view width 800, 900>800
		// gives x=500, so the right edge meets the view's edge.
		if (pos[0] + finestra.getWidth() > parent.getView().getWidth()) {// sforo
																			// a
																			// destra
			wmlp.x = parent.getView().getWidth() - finestra.getWidth();
		} else
			// non sforo
			wmlp.x = pos[0];

		// Overflow below: with pos[1]=1000, alt=50, height 400 and view height 1200, 1450>=1200
		// gives y=600, which puts the page above the widget instead.
		if (pos[1] + alt + finestra.getHeight() >= parent.getView().getHeight()) {// sforo a
																					// basso
			wmlp.y = pos[1] - finestra.getHeight();
		} else
			// non sforo
			wmlp.y = pos[1] + alt;

		// Riassegno la nuova misura
		dialog.getWindow().setAttributes(wmlp);
	}

	/**
	 * Shared cancel handler, so cancelling an intro or a page shows the same "tutorial off"
	 * notice.
	 */
	private static class MyListener implements DialogInterface.OnCancelListener {
		Context mcontext;

		public MyListener(Context context) {
			this.mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			tutorialOff(mcontext).show(); // Avviso tutorial disattivato
		}
	};

	/**
	 * Holds the page's references until the window is shown, because the decor view's size is not
	 * known earlier.
	 */
	private static class ShownListener implements DialogInterface.OnShowListener {
		AlertDialog mdialog;
		View mwidget;
		SettingsFragment mparent;
		View mmyview;

		public ShownListener(AlertDialog dialog, View widget, SettingsFragment parent, View myview) {
			this.mdialog = dialog;
			this.mwidget = widget;
			this.mparent = parent;
			this.mmyview = myview;
		}

		public void onShow(DialogInterface dialog) {
			reposWindow(mdialog, mwidget, mparent, mmyview);
		}
	};

}
