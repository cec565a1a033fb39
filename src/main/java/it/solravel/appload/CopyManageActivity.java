/*
 * Entry screen with two roles chosen by the launching intent. For a share through ACTION_SEND or
 * ACTION_SEND_MULTIPLE, it turns each stream URI into a file path, computes an MD5 for each file,
 * hands both arrays to GraphSendActivity and finishes without showing a layout. Otherwise it shows
 * a two-page ViewPager whose pages and action-bar tabs follow each other both ways, and it makes
 * sure ServListening runs: it binds when the service is already running and starts it otherwise.
 * boundOk tracks the binding so that onStop and stopServiceandExit unbind only while bound.
 */
package it.solravel.appload;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class CopyManageActivity extends ActionBarActivity  implements ActionBar.TabListener {
    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Intent extra keys: EXTRA_MESSAGE carries the file paths and EXTRA_MESSAGE2 the MD5 strings
     * in the same order.
     */
    public final static String EXTRA_MESSAGE = "it.solravel.appload.MESSAGE";
    public final static String EXTRA_MESSAGE2 = "it.solravel.appload.MESSAGE2";
	private ServListening mService=null;
	/**
	 * Set true only in onServiceConnected and cleared after each unbind; mService is meant to be
	 * used only while it is true.
	 */
	private boolean boundOk=false;
    /**
     * Filled only from the share intent in onCreate; arrMD5 is built parallel to it.
     */
    private ArrayList<String> arrFiles= new ArrayList<String>();
    private String[] arrMD5;
 	/**
 	 * onServiceConnected gets the running service through its binder; onServiceDisconnected only
 	 * logs and leaves mService and boundOk unchanged.
 	 */
 	private ServiceConnection mServiceConn = new ServiceConnection() {
	   // this is the callback for when you bind to the Service using an intent          
	   public void onServiceConnected(ComponentName className, IBinder localBinder) { 
			if (Funzioni.DEBUGGING) System.out.println("Service: "+className+" connected");
			   ServListening.MyBinder mLocalBinder = (ServListening.MyBinder) localBinder; 
			   mService = mLocalBinder.getServerInstance(); 
			   boundOk=true;
			  if (Funzioni.DEBUGGING) System.out.println(mService.count);
	   } 
	   public void onServiceDisconnected(ComponentName className) { 
		   if (Funzioni.DEBUGGING) System.out.println("Service: "+className+" disconnected");
	   }
	};        

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String action;
		Uri uri;
		// Get intent and action
	    Intent intent = getIntent();
	    Bundle extras=intent.getExtras();
	    action = intent.getAction();
	    if (Intent.ACTION_SEND.equals(action)) {
	    	// An empty path is not added, so startGraphActivityAndExit shows nothingToSend; a
	    	// plain-text share is rejected with illegalContent.
	    	if (extras.containsKey(Intent.EXTRA_STREAM)) {
		    	try{
			        uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			        String path=Funzioni.uriToPath(uri,this);
			        if (!path.equals("")) arrFiles.add(path);
		    	}catch(Exception e){
					Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
					finish();
		    	}
		        startGraphActivityAndExit();
		    } else if (extras.containsKey(Intent.EXTRA_TEXT)){
				Toast.makeText(this,R.string.illegalContent,Toast.LENGTH_LONG).show();
				finish();
		    }	    	
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
		    	try{
		    		if (Funzioni.DEBUGGING) System.out.println("MultSend");
		    		ArrayList<Uri> multipleUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (multipleUris!=null){
						// arrFiles starts empty, so index kkk is the path just added, and a single
						// empty path aborts the whole share with illegalContent before anything is
						// sent.
						for(int kkk=0;kkk<multipleUris.size();kkk++){
							arrFiles.add(Funzioni.uriToPath(multipleUris.get(kkk),this));
							if (arrFiles.get(kkk).equals("")) throw new Exception(getString(R.string.illegalContent));
						}
					}
					startGraphActivityAndExit();

		    	}catch(Exception e){
					Toast.makeText(this,e.getMessage(),Toast.LENGTH_LONG).show();
					finish();
		    	}
			}
		} else {
			// Normal launch: build the tabbed screen and make sure the service runs.
			if (Funzioni.DEBUGGING) System.out.println("NOT STOP ");
			setContentView(R.layout.activity_manage);
	        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
	                getSupportFragmentManager(),getApplicationContext());
	        final ActionBar actionBar = getSupportActionBar();
	        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        actionBar.setDisplayShowTitleEnabled(false);
	        mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setAdapter(mAppSectionsPagerAdapter);
	        // Swiping selects the matching tab, and onTabSelected moves the pager, keeping both in
	        // step.
	        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	            @Override
	            public void onPageSelected(int position) {
	                actionBar.setSelectedNavigationItem(position);
	            }
	        });
            // One tab per adapter page, in page order, so tab position equals page index.
            for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                                .setTabListener(this));
            }  
	
	        // These flags only feed the debug print; any exception while reading Wi-Fi state
	        // leaves isWiFi false.
	        boolean isWiFi = false; 
			boolean isBT=ClsBT.CHECKON();		
	        try {
	        	String service=Context.CONNECTIVITY_SERVICE;
	        	ConnectivityManager cm = (ConnectivityManager)getSystemService(service);
	        	NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        	isWiFi = netInfo.isConnected();
	        	
	        } catch(Exception e) { }
	        if (Funzioni.DEBUGGING) System.out.println("WiFi connected: "+isWiFi+"\nBluetooth connected: "+isBT);
	
				// A freshly started service is not bound here, so boundOk stays false until a
				// later launch binds it.
				if (isMyServiceRunning()) {
					if (Funzioni.DEBUGGING) System.out.println("esiste");
					bindService(new Intent(this,ServListening.class), mServiceConn, BIND_AUTO_CREATE);
				} else {
					startService(new Intent(this, ServListening.class));
				}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.manage, menu);
		return true;
	}

    /**
     * Scans the running services for one whose class name matches ServListening.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServListening.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    
	@Override
	protected void onStop() {
		super.onStop();
		if (boundOk) {
			unbindService(mServiceConn);
			boundOk=false;
		}
	}
	
	/**
	 * Takes a View so it can be wired as an onClick handler. When bound, it stops the service
	 * through its instance and unbinds; otherwise it stops it by intent. The activity finishes in
	 * both cases.
	 */
	public void stopServiceandExit(View view){
		if (boundOk){
			mService.stopSelf();
			unbindService(mServiceConn);
			boundOk=false;
		} else {
			stopService(new Intent(this, ServListening.class));
		}
		finish();
	}
	/**
	 * Example: two paths give an arrMD5 of length 2, where entry i is the MD5 of arrFiles[i]. An
	 * empty list only shows nothingToSend, and the activity finishes in both cases.
	 */
	private void startGraphActivityAndExit(){
		int kkk;
        if(arrFiles.size()!=0){
        	arrMD5=new String[arrFiles.size()];
        	for(kkk=0;kkk<arrFiles.size();kkk++){
        		arrMD5[kkk]=String.valueOf(Funzioni.getFileMD5(arrFiles.get(kkk)));
        		if(Funzioni.DEBUGGING) System.out.println(arrMD5[kkk]);
        	}

        	Intent intentout = new Intent(this, GraphSendActivity.class);
    		intentout.putExtra(EXTRA_MESSAGE, arrFiles.toArray(new String[0]));
    		intentout.putExtra(EXTRA_MESSAGE2, arrMD5);
        	startActivity(intentout);
        }else{
			Toast.makeText(this,R.string.nothingToSend,Toast.LENGTH_LONG).show();        	
        }
        finish();		
	}
	
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

	
    /**
     * Creates its fragment on the first selection and adds it to android.R.id.content under mTag;
     * after that it only detaches and attaches the same instance, so the fragment keeps its state.
     */
    public static class TabListener<T extends android.support.v4.app.Fragment> implements ActionBar.TabListener {
        private Fragment mFragment;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;

        public TabListener(Activity activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
        }

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    		if (Funzioni.DEBUGGING) System.out.println("tabsel:"+mTag);    
    		if (mFragment == null) {
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                ft.attach(mFragment);
            }	
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (mFragment != null) {
                ft.detach(mFragment);
            }
        }
        
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }
    
	/**
	 * Page 0 is SettingsFragment and any other position is NetFragment; getCount returns 2 and
	 * getPageTitle mirrors the same switch, so changing the page count needs matching cases in
	 * both.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
		Context locContext;
		public AppSectionsPagerAdapter(FragmentManager fm,Context context) {
			super(fm);
			locContext=context;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment;
			switch (i) {
			case 0:
				fragment = new SettingsFragment();
				break; 
			default:
				fragment = new NetFragment();
				break;
			} 
			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String str;
			switch (position) {
			case 0:
				str = locContext.getString(R.string.tab_title_settings);
				break;
			default:
				str = locContext.getString(R.string.tab_title_wifi);
				break;
			} 
			return str;
		}
	}

}
