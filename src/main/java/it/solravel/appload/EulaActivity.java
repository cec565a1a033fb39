package it.solravel.appload;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

/**
 * The licence text, to read again after it was accepted.
 */
public class EulaActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same plain text layout as WhatsNewActivity; only the string differs.
		setContentView(R.layout.activity_testo);
		((TextView) findViewById(R.id.txtTesto)).setText(R.string.eula);
	}
}
