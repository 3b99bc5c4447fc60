/*
 * Home screen activity: it opens the database, wires six buttons to the timer, presets, connect,
 * functions, reload and start-page actions, and shows a web page in a WebView that starts hidden.
 * refreshWeb builds the page URL from the stored token and loads it. The wvClient callbacks share
 * mGotError with refreshWeb, so the view fades in only after a load that reported no error. The
 * chosen start page is kept both in the ZenTimerPrefs store and in ZtUtil. onResume calls
 * refreshWeb on each return to this screen, and onDestroy closes the database that onCreate
 * opened.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class ZtHome extends Activity
{
	
	/**
	 * Starts invisible and is revealed only by wvClient.onPageFinished; refreshWeb hides it again
	 * before each reload.
	 */
	private WebView mWeb = null;
	private Button mBtnTimer = null;
	private Button mBtnPresets = null;
	private Button mBtnConnect = null;
	private Button mBtnOptions = null;
	private Button mBtnReload = null;
	private Button mBtnStart = null;
	private ImageView mImage = null;
	private ZtDbAdapter mDbHelper = null;
	/**
	 * Set by wvClient.onReceivedError and cleared by refreshWeb just before a new load, so it
	 * reflects only the most recent load.
	 */
	private boolean mGotError = false;
	private View mBottomSection = null;
	private ZtSendDataUtil mSendDataUtil = null;
	private String mRefId = "";

	static final private int MENU_SET_START = Menu.NONE + 0;
	static final private int MENU_RELOAD = Menu.NONE + 1;
	static final private int MENU_HELP = Menu.NONE + 2;
	static final private int MENU_SETTINGS = Menu.NONE + 3;
	

    public ZtHome()
    {
        // Created with the object, before onCreate, so goConnect can use it as soon as the buttons
        // are wired.
        mSendDataUtil = new ZtSendDataUtil();
    }
    
	private void setStartPage(int val)
	{
		SharedPreferences settings =
			getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The value is written to preferences and also passed to ZtUtil, which selectStartPage
		// reads to preselect the dialog item.
		editor.putInt("sk_start_page", val);
		editor.commit();
		ZtUtil.setStartPage(val);
		
		String name = "";
		// A value outside 0 to 2 leaves name empty, so the toast shows the label with nothing
		// after it.
		switch (val)
		{
			case 0:
				name = "此界面";
				break;
				
			case 1:
				name = "定时器";
				break;
				
			case 2:
				name = "预设";
				break;
		}
		
		Toast.makeText(this, "开始界面：" + name, Toast.LENGTH_SHORT).show();
	}
	
	private void selectStartPage()
	{
		CharSequence options[] =
			new CharSequence[] {"此界面", "定时器", "预设"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The checked item comes from ZtUtil.getStartPage, so it matches what setStartPage stored
		// last; the item index is the start page value itself, so tapping item 1 stores 1.
		builder.setSingleChoiceItems(options, ZtUtil.getStartPage(),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == 0)
					{
						setStartPage(0);
					}
					else if (which == 1)
					{
						setStartPage(1);
					}
					else if (which == 2)
					{
						setStartPage(2);
					}
					
					dialog.dismiss();
				}
			}
		);
		builder.setTitle("开始界面：");
		builder.show();
	}
	
	
	private void goTimer()
	{
		Intent i = new Intent(this, ZenTimer.class);
		startActivity(i);
	}

	
	private void goPresets()
	{
		Intent i = new Intent(this, ZtPresets.class);
		startActivity(i);
	}

	
	/**
	 * Calls sendPendingData with mDbHelper, which onCreate opened; a non-empty stored token then
	 * leads to ZtConnect, while an empty or missing one leads to ZtConnectSelect.
	 */
	private void goConnect()
	{
		// Send any pending data
		mSendDataUtil.sendPendingData(this, mDbHelper);

		SharedPreferences siteData =
			getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		String refId = siteData.getString("sk_token", "");
		if (refId != null && refId.length() > 0)
		{
			Intent i = new Intent(this, ZtConnect.class);
			startActivity(i);
		}
		else
		{
			Intent i = new Intent(this, ZtConnectSelect.class);
			startActivity(i);
		}
	}	

	private void goOptions()
	{
		Intent i = new Intent(this, ZtFunctions.class);
		startActivity(i);
	}
	
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Any exception from closing is ignored, and the field is nulled so a second close is not
    	// attempted.
    	try
    	{
    		if (mDbHelper != null)
    		{
    			mDbHelper.close();
    			mDbHelper = null;
    		}
    	}
    	catch (Exception e) {}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_SET_START, Menu.NONE, "Set Start Page").setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_RELOAD, Menu.NONE, "刷新").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_HELP, Menu.NONE, "帮助").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_SETTINGS, Menu.NONE, "设置").setIcon(android.R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		switch (item.getItemId())
		{
			case MENU_SET_START:
				selectStartPage();
				break;
				
			case MENU_SETTINGS:
				i = new Intent(this, ZtOptions.class);
				startActivity(i);
				break;
				
			case MENU_RELOAD:
				refreshWeb();
				break;
				
			case MENU_HELP:
				i = new Intent(this, ZtHelp.class);
				startActivity(i);
				break;
		}
		
		return false;
	}


	private void refreshWeb()
	{
		// Hidden first: with sk_hide_web true no load follows, and when a load is already under
		// way the method returns early, so the view stays hidden until that load's onPageFinished.
		mWeb.setVisibility(View.INVISIBLE);
		SharedPreferences siteData =
			getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		boolean hideWeb = siteData.getBoolean("sk_hide_web", false);

		if (!hideWeb)
		{
			int progress = mWeb.getProgress();

			Log.i("22ZenTimer", "PG: " + progress);

			// A load still in progress is left alone
			if (progress < 100)
			{
				// Traced: progress 40 returns without reloading; progress 0 calls stopLoading and
				// then reloads; progress 100 skips this block and reloads.
				if (progress > 0)
				{
					return;
				}
				else
				{
					mWeb.stopLoading();
				}
			}
			// Cleared before loadUrl so an error from an earlier load cannot keep this one hidden.
			mGotError = false;
			
			String base = "https://app1.timer-service.example/devweb/";

			// With an empty mRefId the r1 parameter is sent with no value.
			String url = base + "showhome?r1=" + mRefId + "&d1=2";
			mWeb.loadUrl(url);
			Log.i("22ZenTimer", "called THEFUNCTION");
			mWeb.pageUp(true);
		}
	}

	
	WebViewClient wvClient = new WebViewClient()
	{
		@Override
		public void onReceivedError (WebView view, int errorCode,
				String description, String failingUrl)
		{
	        Log.i("22ZenTimer", "wvClient: error");
	        
	        // This flag keeps onPageFinished from revealing the view for the failed load.
	        mGotError = true;
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url)
	    {
	        Log.i("22ZenTimer", "wvClient: finished: " + url);
	        
	        // Fades the view in from fully transparent to opaque over one second.
	        if (!mGotError)
	        {
		        mWeb.setVisibility(View.VISIBLE);
			    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			    anim.setDuration(1000);
			    mWeb.startAnimation(anim);
	        }
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon)
	    {
			Log.i("22ZenTimer", "wvClient: started");
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	Log.i("22ZenTimer", "URL: " + url);
	    	
	    	// Returning false lets the WebView load each link itself instead of handing it to
	    	// another app.
	    	return false;
	    }
	};
	
	
    /** Called when the activity is resumed.  Either the
     *  very first time we are created or after returning
     *  from another activity like Settings.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, which also covers the first start right after onCreate.
        refreshWeb();
        Log.i("22ZenTimer", "&&&&&&&&& onResume (HOME)");
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requesting no title must come before setContentView, since window features cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        setContentView(R.layout.home);
    	// Opened here and closed in onDestroy; goConnect relies on it being open.
    	mDbHelper = new ZtDbAdapter(this);
        mDbHelper.open();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mWeb = (WebView) findViewById(R.id.home_web);
		mBtnTimer = (Button) findViewById(R.id.home_btn_timer);
		mBtnPresets = (Button) findViewById(R.id.home_btn_presets);
		mBtnConnect = (Button) findViewById(R.id.home_btn_connect);
		mBtnOptions = (Button) findViewById(R.id.home_btn_options);
		mBtnReload = (Button) findViewById(R.id.home_btn_reload);
		mBtnStart = (Button) findViewById(R.id.home_btn_start);
		mImage = (ImageView) findViewById(R.id.home_image);
		mBottomSection = findViewById(R.id.home_bottom);
		
		SharedPreferences siteData = getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		// Read only here, so refreshWeb keeps using this token until the activity is created
		// again.
		mRefId = siteData.getString("sk_token", "");
        
        mWeb.setWebViewClient(wvClient);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWeb.setVisibility(View.INVISIBLE);
        
        mBtnTimer.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				goTimer();
			}
		});

        mBtnPresets.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				goPresets();
			}
		});
        
        mBtnConnect.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				goConnect();
			}
		});

        mBtnOptions.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				goOptions();
			}
		});

        mBtnReload.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				refreshWeb();
			}
		});

        mBtnStart.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				selectStartPage();
			}
		});
	}
}
