package it.solravel.appload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Licence shown at start until it is accepted; the acceptance is kept in the default shared
 * preferences.
 */
public class EulaClass {
	public static final String NOMEEULA = "eulaAccettata";
	private final Activity mActivity;

	public EulaClass(Activity context) {
		mActivity = context;
	}

	/**
	 * Shows the licence in a dialog that cannot be cancelled: Accept stores the acceptance,
	 * Decline closes the activity. Returns true when the dialog was shown.
	 */
	public boolean show(String testo) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Already accepted: no dialog, and the caller goes on.
		if (preferences.getBoolean(NOMEEULA, false))
			return false;

		// Not cancellable, so back or a touch outside cannot skip both choices.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name)
				.setMessage(testo)
				.setCancelable(false)
				.setPositiveButton(R.string.eulaAccept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(NOMEEULA, true);
						// commit writes at once, so the acceptance is stored before the dialog
						// closes.
						editor.commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.eulaDecline, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Nothing is stored, so the licence shows again on the next start.
						mActivity.finish();
					}
				});
		builder.create().show();
		return true;
	}
}
