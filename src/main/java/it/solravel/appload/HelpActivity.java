package it.solravel.appload;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

/**
 * The help page from assets/, in the device's language when a translation is there.
 */
public class HelpActivity extends ActionBarActivity {

	public static final String PAGINA = "file:///android_asset/help.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView pagina = new WebView(this);
		setContentView(pagina);
		// The WebView built in code fills the activity; no layout resource is used.
		pagina.loadUrl(Funzioni.getFileNameLocal(this, PAGINA));
	}
}
