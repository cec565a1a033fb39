/*
 * Shows the text of this version's changes.
 */
package it.solravel.appload;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * What changed in this version.
 */
public class WhatsNewActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is set here because the layout is the same text view the licence screen uses.
		setTitle(R.string.title_activity_whatsnew);
		setContentView(R.layout.activity_testo);
		((TextView) findViewById(R.id.txtTesto)).setText(R.string.whatsnew);
	}
}
