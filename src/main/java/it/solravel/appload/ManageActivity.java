/*
 * Entry activity with two paths. When launched by a share intent (single or multiple), it resolves
 * the shared URIs to file paths, fills the parallel arrFiles/arrDir lists, hands them to
 * GraphSendActivity and finishes without building any UI. Otherwise it builds a four-page pager
 * with action-bar tabs, starts ServListening if needed, binds to it, and forwards FILEPROGRESS
 * local broadcasts to the status page. The static mService, settingsFragment and operFragment
 * fields are filled by the binding callback and the pager adapter, and other methods read them.
 * The receiver and the binding are taken in onCreate or onRestart and released in onStop.
 */
package it.solravel.appload;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Tab and page selection are kept in step in both directions: tab clicks move the pager in
 * onTabSelected, and swipes select the tab through the page-change listener set in onCreate.
 */
public class ManageActivity extends ActionBarActivity implements
		ActionBar.TabListener {
	
	public static final boolean TESTMD5 = false;
	/**
	 * Extra key for the array of file paths; the other three keys carry arrays of the same length
	 * and order, holding MD5 strings, file lengths and destination folders.
	 */
	public static final String EXTRA_MESSAGE = "it.solravel.appload.MESSAGE";
	public static final String EXTRA_MESSAGE2 = "it.solravel.appload.MESSAGE2";
	public static final String EXTRA_MESSAGE3 = "it.solravel.appload.MESSAGE3";
	public static final String EXTRA_MESSAGE4 = "it.solravel.appload.MESSAGEDIR";
	/**
	 * Key in the default shared preferences for the counter that showWhatsNew reads and rewrites.
	 */
	public static final String NOMEWHATSNEW = "contatoreWhatsNew";
	public static final String NOMEULTINTERSTITIALAD="ULTinterstitialAd";

	/**
	 * Static, so it outlives this activity instance; it is set in onServiceConnected, used by
	 * stopService to call stopSelf, and left non-null after a disconnect.
	 */
	public static ServListening mService = null;

	/**
	 * Set true once the connection callback arrives and false after each unbind; it guards
	 * unbindService so it is not called without an active binding.
	 */
	private boolean boundOk = false;

	/**
	 * Static references published by the pager adapter when it creates or restores those pages;
	 * each is null until the pager has built its page.
	 */
	private static SettingsFragment settingsFragment;
	private static OperFragment operFragment;

	/**
	 * Display rotation captured in onCreate; onDestroy compares against it to tell a
	 * rotation-driven destroy from a real exit.
	 */
	private int originalOrient;
	
	 /**
	  * Last percentage forwarded to the status page; updates are only forwarded when the
	  * whole-number percentage changes, so each file causes at most about 100 UI updates.
	  */
	 public long oldperc;
	 
	 /**
	  * arrFiles and arrDir are parallel: entry i of arrDir is the destination folder for the file
	  * at entry i of arrFiles, and "" means no folder. arrMD5 and arrLunFiles are rebuilt to the
	  * same length in startGraphActivity.
	  */
	 private String arrMD5[];
	 private long arrLunFiles[];
	 private ArrayList<String> arrFiles= new ArrayList<String>();
	 private ArrayList<String> arrDir= new ArrayList<String>();	

	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (Funzioni.DEBUGGING)
				System.out.println("Service: " + name + " connected");

			// The cast only holds for the in-process binder returned by ServListening.
			ServListening.MyBinder mLocalBinder = (ServListening.MyBinder) service;
			mService = mLocalBinder.getServerInstance();

			boundOk = true;
			if (Funzioni.DEBUGGING)

				System.out.println(mService.count);

		}

		public void onServiceDisconnected(ComponentName name) {
			if (Funzioni.DEBUGGING)
				System.out.println("Service: " + name + " disconnected");
		}
	};

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("FILEPROGRESS")) {
				long id = intent.getLongExtra("FILE_ID", 0);
				String nome = intent.getStringExtra("FILE_NOME");
				long lung = intent.getLongExtra("FILE_TOTB", 0);
				long txb = intent.getLongExtra("FILE_TXB", 0);
				String esito = intent.getStringExtra("FILE_ESITO");

				// Integer percentage, truncated; for example lung=2000 and txb=500 give
				// 100*500/2000=25. When lung is 0 the division is skipped and perc stays 0.
				long perc=lung;
				if (perc>0)
					perc=100*txb/perc;
				
				// A 0% broadcast resets the baseline, so it is never forwarded itself, and the
				// next file's first non-zero percentage is compared against 0 rather than against
				// the previous file's last value.
				if (perc==0) oldperc=0;

				// oldperc only advances when the status page exists, so changes that arrive while
				// operFragment is null are retried on the next broadcast.
				if (perc!=oldperc)
					if (operFragment != null) {
						operFragment.aggiornaDati(id, nome, lung, txb);
						oldperc=perc;
					}

			}
		}
	};

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory.
	 */
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	ViewPager mViewPager;

	private ActionBar actionBar;

	private AdView adView;
	private AdRequest adRequest;

	private MenuItem buttonDel;
	private MenuItem buttonSave;
	private MenuItem buttonSelAll;
	private MenuItem buttonSelNone;
	private MenuItem buttonSelToggle;
	
	@Override
	public void onBackPressed() {
		Object fragment = null;
		try {
			    // instantiateItem on an already-added position returns the existing fragment for
			    // the selected tab rather than creating one; any failure here leaves fragment null
			    // and falls back to default back handling.
			    fragment = mViewPager.getAdapter().instantiateItem(mViewPager,actionBar.getSelectedNavigationIndex());
		} catch (Exception e) {
		}
		
		// On the file manager page, back navigates within the browsed folders instead of leaving
		// the activity.
		if (fragment==null) 
			super.onBackPressed();
		else if (fragment.getClass()==FilemanFragment.class)
			((FilemanFragment) fragment).goBack();
		else
			super.onBackPressed();

	}

	/**
	 * Esce e usa modalita con Intent
	 */
    private void startGraphActivityAndExit () {
    	// Used by the share paths; the activity finishes even when startGraphActivity only showed
    	// the nothing-to-send toast.
    	startGraphActivity();
    	finish();
    }
     
    private void startGraphActivity() {
    if (arrFiles.size()!=0) {
    	
    // MD5 entries are sent as empty strings, and lengths come from File.length, which is 0 for a
    // path that does not exist.
    arrMD5=new String [arrFiles.size()];
    arrLunFiles=new long [arrFiles.size()];
   	  for (int kkk=0; kkk<arrFiles.size(); kkk++) {
   		  
   		arrMD5[kkk]="";  
   		File file = new File(arrFiles.get(kkk));
   		arrLunFiles[kkk]=file.length();
   	  }
	Intent intentout = new Intent(this, GraphSendActivity.class);
	// All four arrays are indexed alike, so callers must keep arrDir the same size as arrFiles.
	intentout.putExtra(EXTRA_MESSAGE, arrFiles.toArray(new String[0]));
	intentout.putExtra(EXTRA_MESSAGE2, arrMD5);
	intentout.putExtra(EXTRA_MESSAGE3, arrLunFiles);
	intentout.putExtra(EXTRA_MESSAGE4, arrDir.toArray(new String[0]));
	startActivity(intentout);

    }
    else {
    	Toast.makeText(this, R.string.nothingToSend,Toast.LENGTH_LONG).show();
    }
    }

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EulaClass eula = new EulaClass(this);
		// The returned flag is used at the end of onCreate to suppress the tutorial while the EULA
		// dialog is up.
		boolean eulaAttivo = eula.show(getString(R.string.eula));
		// Runs on every creation, including the share paths that finish straight away.
		showWhatsNew();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		
		originalOrient = display.getRotation();
		if (Funzioni.DEBUGGING)
			System.out.println("CREATE" + originalOrient);

		// Single share: one EXTRA_STREAM URI is resolved to a path. An empty path or an exception
		// shows a toast and calls finish, but onCreate carries on, so startGraphActivityAndExit
		// still runs; with an empty list it shows the nothing-to-send toast.
		if (Intent.ACTION_SEND.equals(action))  {

			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				
				try {
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

				// uriToPath is called twice for the same URI, once to test it and once to store
				// it.
				if (Funzioni.uriToPath(uri, this).equals("")) {
					Toast.makeText(ManageActivity.this,
							R.string.illegalContent, Toast.LENGTH_LONG).show();
					finish();
				}
				else {arrFiles.add(Funzioni.uriToPath(uri, this));
					  arrDir.add("");
				    }
				}
				catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
						.show();
				finish();
				}
			
				startGraphActivityAndExit();
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				Toast.makeText(ManageActivity.this, R.string.illegalContent,
						Toast.LENGTH_LONG).show();
				finish();
			}
			
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			
			// Multiple share: unresolvable URIs are skipped. For example, 3 URIs of which 2
			// resolve give the illegal-content toast and a send of the 2 files; if none resolve,
			// the nothing-to-send toast appears and the activity finishes.
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
    if (Funzioni.DEBUGGING)
					System.out.println("MultSend");
					ArrayList<Uri> multipleUris = intent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					
					if (multipleUris != null) {
						for (int kkk=0;kkk<multipleUris.size();kkk++) 
							{
							    String locstr=Funzioni.uriToPath(multipleUris.get(kkk),this);
								if (!locstr.equals("")) {
									arrFiles.add(locstr);
									arrDir.add("");
								}}
							    
							    
						
						if (arrFiles.isEmpty()) {
							Toast.makeText(ManageActivity.this, R.string.nothingToSend,
									Toast.LENGTH_LONG).show();
							finish();
						}
						else if (arrFiles.size() != multipleUris.size() )
							Toast.makeText(ManageActivity.this, R.string.illegalContent,
								Toast.LENGTH_LONG).show();
						
							// Sits outside the if/else-if chain, so it runs in all three cases
							// above.
							startGraphActivityAndExit();

					}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
							.show();
							finish();
				}
			}
		} else {		
		
		if (Funzioni.DEBUGGING)
			System.out.println("NOT STOP ");
		
		
		// Normal launch: only this branch builds the UI, registers the receiver and binds the
		// service.
		setContentView(R.layout.activity_manage);

		// Keeps the soft keyboard closed when the activity opens, even though the pages contain
		// input fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager(), getApplicationContext());

		// Set up the action bar.
		actionBar = getSupportActionBar();

		// Specify that we will be displaying tabs in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		actionBar.setDisplayShowTitleEnabled(false);
		// Set up the ViewPager, attaching the adapter and setting up a listener
		// for when the
		// user swipes between sections.
		mViewPager = (ViewPager) findViewById(R.id.pager);

		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// When swiping between different app sections, select
						// the corresponding tab.
						actionBar.setSelectedNavigationItem(position);
					}
				});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			// Create a tab with text corresponding to the page title defined by
			// the adapter.
			// Also specify this Activity object, which implements the
			// TabListener interface, as the
			// listener for when this tab is selected.
			actionBar.addTab(actionBar.newTab()
					.setText(mAppSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// The Wi-Fi and Bluetooth states are only logged. If the Wi-Fi lookup throws, for example
		// when getNetworkInfo returns null, isWiFi stays false.
		boolean isWiFi = false;
		boolean isBT = ClsBT.CHECKON();
		try {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWiFi = mWifi.isConnected();
		} catch (Exception e) {
		}

		if (Funzioni.DEBUGGING)
			System.out.println("WiFi connected: " + isWiFi
					+ "\nBluetooth connected: " + isBT);

		// Registered here and unregistered in onStop. A restart of the activity that skips
		// onCreate registers it again in onRestart.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("FILEPROGRESS"));

		// When the service is not running it is first started explicitly, so it does not depend
		// only on this binding to stay alive; the binding follows in both cases.
		if (isMyServiceRunning()) {
			if (Funzioni.DEBUGGING)
				Toast.makeText(ManageActivity.this, "ESISTE",
						Toast.LENGTH_LONG).show();

			if (Funzioni.DEBUGGING)
				System.out.println("esiste");

			bindService(new Intent(this, ServListening.class), mServiceConn,
					BIND_AUTO_CREATE);
		} else {

			startService(new Intent(this, ServListening.class));
			bindService(new Intent(this, ServListening.class), mServiceConn,
					BIND_AUTO_CREATE);
		}

		// The tutorial shows only on a fresh creation (not a recreation after rotation), only when
		// the EULA dialog is not showing, and only while the "tutorial" flag is true, which is the
		// default.
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);

		if (savedInstanceState==null && !eulaAttivo)
		if (settings.getBoolean("tutorial", true)) initTutorial();

		}
	}

	/**
	 * Static nested adapter with a fixed page mapping: 0 settings, 1 network, 2 status, 3 file
	 * manager. It reaches the activity only through the static fragment fields it sets.
	 */
	public static class AppSectionsPagerAdapter extends
			FragmentPagerAdapter {

		/**
		 * Holds the application context passed in onCreate; it is used only to resolve page
		 * titles.
		 */
		Context locContext;

		public AppSectionsPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			this.locContext=context;
		}

		@Override
		public Fragment getItem(int i) {
			// getItem runs only when the fragment manager has no fragment for the position, so the
			// static fields are also refreshed in instantiateItem. The default branch cannot be
			// reached while getCount returns 4.
			switch (i) {
			case 0:
				settingsFragment = new SettingsFragment();
				return settingsFragment;
			case 1:
				return new NetFragment();
			case 2:
				operFragment = new OperFragment();
				return operFragment;
			case 3:
				
				return new FilemanFragment();
			default:
				settingsFragment = new SettingsFragment();
				return settingsFragment;
			}
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position 0 has no case and takes the settings title through default.
			switch (position) {
			case 1:
				return locContext.getString(R.string.tab_title_wifi);
			case 2:
				return locContext.getString(R.string.tab_title_status);
			case 3:
				return locContext.getString(R.string.btnSendAction);
			default:
				return locContext.getString(R.string.tab_title_settings);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a rotation the pager takes its fragments back from the fragment manager
			// without getItem, so the status page is kept from here.
			Object fragment = super.instantiateItem(container, position);
			if (position == 2) operFragment = (OperFragment) fragment;
			return fragment;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; unknown ids go to the superclass.
		boolean returnval = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			salva();
			break;
		case R.id.action_close:
			finish();
			break;
		case R.id.action_boh:
			// Deletes the history file and empties the status list, then re-adds the current
			// transfer from the first entry. The list must hold at least one entry, because get(0)
			// throws on an empty list.
			deleteFile(OperFragment.FILEHISTORY);
			if (operFragment!=null) 
			{
				OperData appo=operFragment.lista.get(0);
				operFragment.lista.clear();
				operFragment.aggiornaDati(appo.getId(), appo.getName(), appo.getTotBytes(), appo.getTxBytes());
			}
			break;
		case R.id.action_help1:
	    	
	    	final Intent intentout = new Intent(this, HelpActivity.class);
	    	startActivity(intentout);
			break;

			
		case R.id.action_help1b:
	    	
	    	final Intent intentoutb = new Intent(this, EulaActivity.class);
	    	startActivity(intentoutb);
			break;
			
		case R.id.action_help1c:
	    	
	    	final Intent intentoutc = new Intent(this, WhatsNewActivity.class);
	    	startActivity(intentoutc);
			break;
		
		// The three selection actions only act when the selected page is the file manager; any
		// exception is swallowed.
		case R.id.action_selallm:
			try {
		    Object fragment = mViewPager.getAdapter().instantiateItem(mViewPager,actionBar.getSelectedNavigationIndex());
		    if (fragment!=null)
		    if (fragment.getClass()==FilemanFragment.class)
				((FilemanFragment) fragment).seleziona(FilemanFragment.SELECTALL);
			} catch (Exception e) {}
			break;
		    
		case R.id.action_unselallm:
			try {
			    Object fragment = mViewPager.getAdapter().instantiateItem(mViewPager,actionBar.getSelectedNavigationIndex());
			    if (fragment!=null)
			    if (fragment.getClass()==FilemanFragment.class)
					((FilemanFragment) fragment).seleziona(FilemanFragment.SELECTNONE);
				} catch (Exception e) {}
				break;
		case R.id.action_togglem:
			try {
			Object fragment = mViewPager.getAdapter().instantiateItem(mViewPager,actionBar.getSelectedNavigationIndex());
			if (fragment!=null)
			 if (fragment.getClass()==FilemanFragment.class)
				  ((FilemanFragment) fragment).seleziona(FilemanFragment.SELECTTOGGLE);
			} catch (Exception e) {}
			break;
			
		default:
			returnval = super.onOptionsItemSelected(item);
		}
		return returnval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage, menu);

		// The items are cached so SetBottoni can change their visibility; they are null until the
		// menu is inflated, which is why SetBottoni null-checks each one.
		buttonDel = menu.findItem(R.id.action_boh);
		buttonSave = menu.findItem(R.id.action_save);
		buttonSelAll=menu.findItem(R.id.action_selallm);
		buttonSelNone=menu.findItem(R.id.action_unselallm);
		buttonSelToggle=menu.findItem(R.id.action_togglem);
		

		return true;
	}

	/**
	 * Scans every running service, since getRunningServices is called with Integer.MAX_VALUE, and
	 * matches by the fully qualified class name of ServListening.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (ServListening.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orient = display.getRotation();
		if (Funzioni.DEBUGGING)
			System.out.println("STOP:" + orient);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		// The binding is released on every stop. onCreate does not run again on restart, so
		// onRestart binds again.
		if (boundOk) {
			unbindService(mServiceConn);
			boundOk = false;
		}

		super.onStop();
	}

	@Override
	protected void onPause() {
		if (adView != null)
			adView.pause();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int orient = display.getRotation();
		if (Funzioni.DEBUGGING)
			System.out.println("PAUSE" + orient);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The service is stopped only when the rotation matches the one seen in onCreate and
		// "stayAlive" is false (its default is true). For example, a portrait-to-landscape
		// rotation changes the rotation, so the service is kept for the recreated activity.
		if (display.getRotation() == originalOrient
				&& !settings.getBoolean("stayAlive", true)) {
			if (Funzioni.DEBUGGING)
				System.out.println("DESTROY AND STOP");
			stopService();
		} else if (Funzioni.DEBUGGING)
			System.out.println("DESTROY me");

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		if (Funzioni.DEBUGGING)
			System.out.println("RESTART");
		super.onRestart();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("FILEPROGRESS"));
		// Rebinds because onStop always unbinds and onCreate does not run on a restart.
		bindService(new Intent(this, ServListening.class), mServiceConn,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		if (Funzioni.DEBUGGING)
			System.out.println("START");
		super.onStart();
	}

	@Override
	protected void onResume() {
		if (Funzioni.DEBUGGING)
			System.out.println("RESUME");
		super.onResume();

		// The index is -1 when the action bar is not in tab mode, so the menu buttons are left
		// unchanged.
		int position = getSupportActionBar().getSelectedNavigationIndex();
		if (position >= 0)
			SetBottoni(position);

		if (adView != null)
			adView.resume();
	}

	public void stopServiceandExit() {
		stopService();
		finish();
	}

	/**
	 * When bound, the instance stops itself and the binding is dropped; otherwise a stop request
	 * is sent by intent. Either way the service ends once no bindings remain.
	 */
	private void stopService() {
		if (boundOk) {
			mService.stopSelf();
			unbindService(mServiceConn);
			boundOk = false;
		} else
			stopService(new Intent(this, ServListening.class));
	}

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		if (Funzioni.DEBUGGING)
			System.out.println("ORA");
	}

	/**
	 * Status page (2) shows delete and hides save; file manager page (3) turns save into send and
	 * shows the selection items; the other pages show a plain save.
	 */
	private void SetBottoni(int position) {

		if (buttonDel != null)
			buttonDel.setVisible(position == 2);// CancellaButton
			
		if (buttonSave != null) {
			if (position == 3) {
				buttonSave.setIcon(android.R.drawable.ic_menu_upload);
				buttonSave.setTitle(R.string.btnSendAction);
			} else {
				buttonSave.setIcon(R.drawable.save_bar);
				buttonSave.setTitle(R.string.btnSave);
			}

			buttonSave.setVisible(position != 2);// Salva o Continua
		}
		
		  if (buttonSelAll!=null) buttonSelAll.setVisible(position==3);
		  if (buttonSelNone!=null) buttonSelNone.setVisible(position==3);
		  if (buttonSelToggle!=null) buttonSelToggle.setVisible(position==3);
		 
	}

	@Override
	public void onTabSelected(ActionBar.Tab arg0, FragmentTransaction arg1) {

		// Tab-to-pager direction of the sync; the page listener covers swipes.
		mViewPager.setCurrentItem(arg0.getPosition());
		int position = arg0.getPosition();

		SetBottoni(position);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		// Hides the keyboard when leaving a tab. getCurrentFocus can be null, and the exception
		// that causes is swallowed.
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		try {
			if (inputManager != null)
				inputManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

	}

	/**
	 * Save acts on the visible page, chosen by exact class: the network page saves itself, the
	 * settings page saves into the "settings" preferences, and the file manager page builds the
	 * send lists and starts the send screen.
	 */
	private void salva() {
		Object fragment=null;
		 
		// If looking up the page fails, the error toast is shown and fragment stays null, so
		// nothing is saved.
		try {fragment = mViewPager.getAdapter().instantiateItem(mViewPager,
				actionBar.getSelectedNavigationIndex());
		}
		catch (Exception e) {
			Toast.makeText(ManageActivity.this, R.string.msgSaveError,
					Toast.LENGTH_LONG).show();
		}
			
			if (fragment!=null) {

			if (fragment.getClass() == NetFragment.class) {
				NetFragment fragaccesstoreal = (NetFragment) fragment;
				fragaccesstoreal.salva();
			} else if (fragment.getClass() == SettingsFragment.class) {
				SharedPreferences pref = getBaseContext().getSharedPreferences(
						"settings", MODE_PRIVATE);

				SettingsFragment fragaccesstoreal = (SettingsFragment) fragment;
				fragaccesstoreal.salva(pref);
			}
			
			else
				if (fragment.getClass() == FilemanFragment.class) {
					
					ArrayList<FilemanData> lista = ((FilemanFragment)fragment).getFilesScelti();
					arrFiles.clear();
					arrDir.clear();
				     // The timestamp pattern yyyy-MM-dd HH.mm.ss is the root destination folder
				     // for this send; Locale.US keeps the digits in ASCII.
				     Calendar cal = Calendar.getInstance();
				     Date currentLocalTime = cal.getTime();
					 SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss",Locale.US);
					 String localTime = date.format(currentLocalTime);
					 boolean solofiles=true;
					 
	    for (int kkk=0;kkk<lista.size();kkk++) 
		  if (lista.get(kkk).isDir()) 
		  {
			  solofiles=false;
			  // A selected folder "Photos" places its files under "<time>/Photos", and its
			  // subfolder "A" under "<time>/Photos/A".
			  txDir(new File (lista.get(kkk).getPath()), (localTime+"/"+lista.get(kkk).getName()));
		  }
		  else {
			  arrFiles.add(lista.get(kkk).getPath());
			  arrDir.add(localTime);
		  }
		
	// Only plain files selected: send them without a destination folder
	if (solofiles) 
	{arrDir.clear();
		for (int kkk=0;kkk<arrFiles.size();kkk++)
			arrDir.add("");
	}
		
					// With an empty selection the lists stay empty and startGraphActivity shows
					// the nothing-to-send toast.
					startGraphActivity();
				}
		}
	}

	public void tutorialStart() {

		// Starts the settings page tutorial at step 1; it does nothing until the settings page
		// exists.
		if (settingsFragment != null)
			settingsFragment.tutorialNext(1);

	}

	/**
	 * Reads the settings file with a single read of up to 2000 bytes. letti stays 0 when the file
	 * is missing, so leggi gets no bytes. The file is then rewritten with the tutorial flag set,
	 * and every failure is silently ignored.
	 */
	public void tutorialSet(boolean valore) {
		
		Settings setsLoc = new Settings();
		int letti = 0;
		byte[] ar = new byte[2000];

		FileInputStream fis = null;

		try {
			fis = openFileInput(SettingsFragment.FILESETTINGS);
			try {
				letti = fis.read(ar);
			} catch (IOException e) {
			}

		} catch (FileNotFoundException e) {
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}

			}
		}

		try {

			setsLoc.leggi(ar, letti);
			setsLoc.setTutorial(valore);

			writeData(setsLoc);
		} catch (Exception e) {
		}

	}

	/**
	 * Serialises the settings through scrivi using the "settings" preferences, and replaces the
	 * whole file because it is opened in MODE_PRIVATE.
	 */
	private void writeData(Settings settingscopy) {

		byte[] data = settingscopy.scrivi(this.getBaseContext()
				.getSharedPreferences("settings", MODE_PRIVATE));

		FileOutputStream fos = null;
		try {
			fos = openFileOutput(SettingsFragment.FILESETTINGS, MODE_PRIVATE);
			fos.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Takes a View, so it can be wired as a layout onClick handler. It shows the custom centred
	 * toast, then stops the service and finishes.
	 */
	public void closeAndExit(View view) {

		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toastmio,
				(ViewGroup) findViewById(R.id.custom_toast_layout_id));
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

		stopServiceandExit();
		
	}

	/**
	 * Only runs while the settings page exists: it stores the tutorial flag as true, then restarts
	 * the tutorial on that page.
	 */
	public void restartTutorial(View view) {
		if (settingsFragment != null) {
			tutorialSet(true);
			settingsFragment.restartTutorial();
		}

	}

	public void initTutorial() {
		// The dialog is anchored top-left and offset by 100 pixels in x and y, the same placement
		// as the what's-new dialog.
		AlertDialog initDial=Tutorial.initial(this);
		WindowManager.LayoutParams wmlp = initDial.getWindow().getAttributes();
		wmlp.gravity = Gravity.TOP|Gravity.LEFT;
		wmlp.x = 100;
		wmlp.y = 100;
		initDial.show();
	}

	/**
	 * Logs the entries at the file-system root, then the contents of the first readable directory
	 * found there.
	 */
	private void listadir() {

		File f = new File("/");
		Log.d("Files", "Path: " + f.toString());
		File file[] = f.listFiles();
		File z = null;
		Log.d("Files", "Size: " + file.length);
		for (int i = 0; i < file.length; i++) {
			Log.d("Files", "FileName:" + file[i].getName() + " "
					+ file[i].isDirectory());
			if ((z == null) && (file[i].canRead() && file[i].isDirectory())) {
				z = file[i];
				Log.d("Files", "Pathok: " + z.toString());
			}
		}
		if (z != null) {
			Log.d("Files", "Path: " + z.toString());
			file = z.listFiles();
			Log.d("Files", "Size: " + file.length);
			for (int i = 0; i < file.length; i++) {
				Log.d("Files", "FileName:" + file[i].getName() + " "
						+ file[i].isDirectory());
			}

		}

	}

	
	
	
	// Recursively collects the files under f, each with its destination folder
	private void txDir(File f, String outDir) {
		// listFiles returns null for unreadable folders or non-folders, and those are skipped.
		// Each recursion level appends the folder name to outDir.
		File file[] = f.listFiles();
		
		if (file!=null) {	
		
		for (int i = 0; i < file.length; i++) 
		{
			
			if (file[i].isDirectory()) {
				 txDir(new File (file[i].getPath()), (outDir+"/"+file[i].getName()));							   
				  }
				
				else {
				  arrFiles.add(file[i].getPath());
				  arrDir.add(outDir);
			      }				
			    }
		}
		
	} 
	
	 private void showWhatsNew() {
     
	AlertDialog alertDialog;

   
     // Default getPreferences() returns Activity’s preferences
     // instead, we want application’s default preferences (default=do not change if already created)
     SharedPreferences preferences; 
     preferences = PreferenceManager.getDefaultSharedPreferences(this);
     // The counter defaults to 0, so the dialog appears on the first launch. Values above 10000
     // wrap back to 0.
     long conta=preferences.getLong(NOMEWHATSNEW, 0);
     if (conta>10000) conta=0; 
     SharedPreferences.Editor editor = preferences.edit();

     
     // The dialog shows when the stored count is a multiple of 10. Because 1 is stored afterwards
     // on every call, the next launch reads 1, and 1%10 is not 0, so the dialog stays hidden until
     // the value is cleared.
     if ((conta%10==0)) {

       alertDialog = new AlertDialog.Builder(this)
                   .setTitle(R.string.title_activity_whatsnew)
                   .setMessage(R.string.whatsnew)
                   .setPositiveButton(R.string.btnwhatsnewGoto,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                	// Opens a VIEW intent on the store URI for this package.
                                	Intent intent = new Intent("android.intent.action.VIEW");
                                    intent.setData(Uri.parse("market://details?id=it.solravel.appload"));
                                    startActivity(intent);
                                   }})

                   .setNegativeButton(R.string.btnwhatsnewClose,
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                   }).create();

       
       WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
       wmlp.gravity = Gravity.TOP|Gravity.LEFT;
       wmlp.x = 100;
       wmlp.y = 100;
       alertDialog.show();

     }
     conta=1; //riporta a 1 per evitare di mostrare
     
     // commit writes synchronously, so the new count is stored before onCreate continues.
     editor.putLong(NOMEWHATSNEW, conta);
            editor.commit();
  }
	
	
	
}
