package com.dortevik.zentimer;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZtConnect extends TabActivity {
    private static final int HM_SET_ACCOUNT_BUTTON = 1000;
    private static final int HM_REFRESH_WEB_DATA = 1001;
    private static final int HM_STOP_BUSY = 1002;
    private static final int HM_SHOW_ERROR = 1003;
    private WebView mWeb = null;
    private Button mDoneButton = null;
    private Button mLoginButton = null;
    private Button mReloadButton = null;
    private TabHost mTabHost = null;
    private String mToken = null;
	private ZtDbAdapter mDbHelper = null;
	private ProgressBar mProgress = null;
	private Handler mThreadRequestHandler = null;
	
	private Facebook mFacebook = null;
	public static final String URL_PREFIX = "https://app1.session-service.example";
	
    
    WebViewClient wvClient = new WebViewClient() {
        // Only URLs on the server stay in the web view
    	@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
        	Log.i("22ZenTimer","URL: " + url);
        	if (isServerUrl(url)) {
        		return false; // Let WebView handle this
        	} else {
        		handleExternalUrl(url);
        		// Returning true stops the web view from loading the URL itself.
        		return true;  // We handled this
        	}
    	}
        
        // Handle network errors
    	@Override
        public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
            Log.i("22ZenTimer","wvClient: error");
    		ZtConnect.this.gotWebError();
        }
        
        // Stop the spinning icon
        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.i("22ZenTimer","wvClient: finished");
        	ZtConnect.this.setBusy(false);
        }
        
        // Start the spinning icon
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            Log.i("22ZenTimer","wvClient: started");
        	ZtConnect.this.setBusy(true);
        }
    };

    // Check whether a URL points to the server
    private static boolean isServerUrl (final String url) {
        final Uri server = Uri.parse(URL_PREFIX);
        final Uri target = Uri.parse(url);
        return server.getScheme().equalsIgnoreCase(target.getScheme())
                && server.getHost().equalsIgnoreCase(target.getHost())
                && server.getPort() == target.getPort();
    }

    // Handle external URLs
    private void handleExternalUrl (final String url) {
    	// Any failure, such as no app being able to handle the URL, is ignored, so the link
    	// silently does nothing.
    	try {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
    	} catch (Exception e) {
    	}
    }
	
    /** 
     * The website generated an error.  This is called to load a page
     * within the app notifying the user.
     */
    private void gotWebError () {
        // The asset page starts a new load, so onPageStarted and onPageFinished update the busy
        // icon again.
        mWeb.loadUrl("file:///android_asset/login.html");
    }
    
    /**
     * The app had an error.  Let the user know.
     */
    public void showError () {
    	setBusy(false);
        ZtUtil.showMessage(this,"Unable to communicate with server");
    }
    
	/**
	 * Show the login or logout button
	 */
    private void setAccountButton () {
        Log.i("22ZenTimer","in setAccountButton");
        if (isLoggedIn()) {
            mLoginButton.setText("Logout");
        } else {
            mLoginButton.setText("\u767b\u9646");
        }
    }

    /**
     * Upload data at the start of a session
     * @param refId              The reference ID of the current user
     * @param startTime          The time the session started
     * @param duration           The duration of the session
     * @param bbDelay            The delay value
     * @param activity           The activity recorded
     * @param flags              The app status flags
     * @return                   true on success, false on failure
     */
    public static boolean uploadStartData (final String refId,
            final long startTime, final int duration, 
            final int bbDelay, final String activity, final String flags) {
        
        // There is no response listener, so true only means the request was issued, not that the
        // server accepted it.
        if (refId == null) {
            return false;
        }
        
        try {
            JSONObject topLevel = new JSONObject();
            topLevel.put("r1", refId);
            topLevel.put("d1", duration); 
            topLevel.put("b1", bbDelay);
            topLevel.put("t1", startTime);
            topLevel.put("a1", activity);
            topLevel.put("f1", flags);
            String url = URL_PREFIX+"/devserve/startsession";
            ZtHttpRequest hr = new ZtHttpRequest(url,null); // No response listener
            hr.doRequest(topLevel.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
	/**
	 * Upload meditation data from an array list to the server
	 * @param logList           The array list
	 * @param token             The user token
	 * @param activityOverride  Activity sent for every record, or null to use each record's own
	 * @param delegate          Receives the server response
	 * @return                  true on success, false on failure
	 */
    public static boolean uploadLogData (
            final ArrayList<LogRecordData> logList,
            final String token, final String activityOverride,
            final ZtHttpRequestDelegate delegate) {
        // Only null is rejected here; an empty token is still sent. A true result only means the
        // request was handed to ZtHttpRequest, and the server's answer goes to the delegate.
        if (token == null) {
            return false;
        }
        
        try {
	        JSONObject topLevel = new JSONObject();
	        topLevel.put("r1", token);
	        
	        // Create records list
	        JSONArray jList = new JSONArray();
	        // A null list throws here and is caught below, so the method returns false without
	        // sending anything.
	        Iterator<LogRecordData> i = logList.iterator();
	        while (i.hasNext()) {
	            LogRecordData lr = i.next();
	            // Do not store records with no duration
	            if (lr.duration != 0) {
	                JSONObject item = new JSONObject();
	                // Date.getTime is in milliseconds and the server field is whole seconds.
	                // Integer division truncates, so 1700000001999 ms is sent as 1700000001.
	                long timeVal = lr.startTime.getTime()/1000;
	                String flagVal = lr.flags;
	                if (flagVal == null) flagVal = "";
	                // String concatenation appends the character 2 to the flags, so "ab" is sent
	                // as "ab2" and missing flags are sent as "2".
	                flagVal = flagVal +2;
	                item.put("t1",timeVal);
	                item.put("d1",lr.duration);
	                item.put("p1",lr.profileName == null ? "" : lr.profileName);
	                item.put("f1",flagVal);
	                
	                if (activityOverride == null) {
	                    item.put("a1",lr.activity);
	                } else {
	                	item.put("a1",activityOverride);
	                }
	                // Calendar.getInstance uses the device's default time zone and locale. l1 to
	                // l8 are local wall-clock fields, while t1 does not depend on the zone.
	                Calendar c = Calendar.getInstance();
	                c.setTime(lr.startTime);
	                item.put("l1",c.get(Calendar.YEAR));
	                // Calendar.MONTH counts from zero, so January is sent as 1 and December as 12.
	                item.put("l2",c.get(Calendar.MONTH) + 1);
	                item.put("l3",c.get(Calendar.DAY_OF_MONTH));
	                item.put("l4",c.get(Calendar.HOUR_OF_DAY));
	                item.put("l5",c.get(Calendar.MINUTE));
	                item.put("l6",c.get(Calendar.SECOND));
	                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. WEEK_OF_YEAR depends
	                // on the locale's first day of the week.
	                item.put("l7",c.get(Calendar.DAY_OF_WEEK));
	                item.put("l8",c.get(Calendar.WEEK_OF_YEAR));
	                jList.put(item);
	            }
	        }
	        topLevel.put("data",jList);
	        String url = URL_PREFIX+"/devserve/addsessions";
	        
	        ZtHttpRequest hr = new ZtHttpRequest(url,delegate);
	        hr.doRequest(topLevel.toString());
	        return true;
        } catch (Exception e) {
            return false;
        }
    }
    
	/**
	 * Reload the web data.  This is called when the tab is changed
	 * or a user logs in and wants to see stats.
	 */
    private void refreshWebData () {
        
        // Show the "busy" icon
        setBusy(true);
        Log.i("22ZenTimer","in refreshWebData");
        // Tab indexes must match the order of addTab in onCreate: 0 public, 1 private, 2 stats, 3
        // account. When logged out, p1 is the index plus one, 1 to 4. Any other index loads
        // nothing and the busy icon stays shown.
        int index = mTabHost.getCurrentTab();
        
        String base = URL_PREFIX+"/devweb/";
        if (!isLoggedIn()) {
        	String url = base+"showinfo?d1=2&p1="+(index + 1);
        	mWeb.loadUrl(url);
        	
        } else if (index == 2) {
        	String url = base+"showstats?r1="+mToken+"&d1=2";
            mWeb.loadUrl(url);
            
        } else if (index == 1) {
        	String url = base+"showprivate?r1="+mToken+"&d1=2";
            mWeb.loadUrl(url);

        } else if (index == 0) {
        	String url = base+"showpublic?r1="+mToken+"&d1=2";
            mWeb.loadUrl(url);
        	
        } else if (index == 3) {
        	String url = base+"showaccount?r1="+mToken+"&d1=2";
            mWeb.loadUrl(url);
        }
    }
    
	/**
	 * Log out of Facebook and refresh the web data after uploading
	 * data to the server.
	 */
    private void afterDataUpload () {
		try {
			// Only the Facebook session is ended; the server token in mToken is kept. Failures are
			// logged and the refresh still happens.
			mFacebook.logout(this);
		} catch (Exception e) {
		    Log.i("22ZenTimer","Facebook Logout: "+e);
		}

        // The refresh goes through the handler so the web view is touched only on the thread that
        // created the handler.
        sendUiMsg(HM_REFRESH_WEB_DATA);
    }

	/**
	 * Parse the JSON data sent from the server in response
	 * to a registration request.
	 * @param jsonStr     The JSON string
	 */
    private void gotRegistration (final String jsonStr) {
        try {
            final JSONObject json = new JSONObject(jsonStr);
            // Any value other than 1 is a server refusal. Bad JSON or a missing r2 lands in the
            // catch, which shows the error as a refusal does.
            int rval = json.getInt("r1");
            if (rval != 1) {
                Log.e("22ZenTimer","gotRegistration: rval="+rval);
                sendUiMsg(HM_SHOW_ERROR);
            } else {
                mToken = json.getString("r2");
                saveToken();
                
                // Upload all stored log records
                ArrayList<LogRecordData> logList = mDbHelper.getAllLogRecords();
                // An empty override, not null, sends an empty activity for every record. Upload
                // starts only after the token is saved, so a failed upload still leaves the user
                // logged in.
                uploadLogData(logList,mToken,"",new UploadDataListener());
                sendUiMsg(HM_SET_ACCOUNT_BUTTON);
            }
        } catch (Exception e) {
            Log.i("22ZenTimer","gotRegistration: "+e.toString());
            sendUiMsg(HM_SHOW_ERROR);
        }
    }
    
	/**
	 * Send a message to the UI thread.
	 * @param id         The message ID
	 */
    private void sendUiMsg (final int id) {
        // Request callbacks call this, so mThreadRequestHandler must already exist. onCreate
        // creates it before any request can start.
        final Message msg = new Message();
        msg.what = id;
        mThreadRequestHandler.sendMessage(msg);
    }
    
	/**
	 * Save the user login token.
	 */
    private void saveToken () {
        SharedPreferences settings = getSharedPreferences(
                "ZenTimerPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sk_token", mToken);
        // commit writes synchronously. An empty token is the logged-out state that isLoggedIn and
        // onCreate's default both rely on.
        editor.commit();
    }

	/**
	 * When we get a response to getting user data from Facebook,
	 * we must register with the server.  This is done by passing
	 * the user information back to this function.
	 * The response will contain some JSON data which we will parse.
	 * @param fbJson      The JSON data from Facebook
	 */
    private void registerWithServer (final String fbJson) {
        String url = URL_PREFIX+"/devserve/register";
        new ZtHttpRequest(url,new RegisterListener()).doRequest(fbJson);
    }
    
	// GETTING USER INFORMATION

	/**
	 * This is called after the user has logged into Facebook and
	 * retrieves the data about that user.
	 * Once the data has been retrieved, registerWithServer is called.
	 */
	private void getUserData() {
		// The token goes into a query string, so it is URL-encoded. The busy icon started here is
		// cleared by the next page load or by showError.
		String encodedToken = URLEncoder.encode(mFacebook.getAccessToken());
		setBusy(true); // Start the "busy" icon
		String url = "https://graph.facebook.com/me?fields=id,first_name,last_name,location,gender,timezone,link,friends&access_token="+
				encodedToken;
		new ZtHttpRequest(url,new UserDataListener()).doRequest(null);
	    Log.i("22ZenTimer","Called doRequest");
	}

	/**
	 * Show the 'busy' icon in place of the reload button, or the reverse.
	 */
    private void setBusy (final boolean val) {
        if (val) {
            mProgress.setVisibility(View.VISIBLE);
            mReloadButton.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mReloadButton.setVisibility(View.VISIBLE);
        }
    }
    
	/**
	 * This is called by both onCreate and the Login button
	 */
	public void doLogin () {
		// When logged in, the button acts as logout: it clears the stored token and closes the
		// screen.
		if (isLoggedIn()) {
            mToken = "";
            saveToken();
            finish();

		} else {
		    // The result arrives through onActivityResult, which passes it to authorizeCallback
		    // and then FbAuthorizeListener.
		    mFacebook.authorize(this, new FbAuthorizeListener());
		}
	}
	
    private boolean isLoggedIn () {
        return mToken != null && mToken.length() > 0;
    }

	/**
	 * This is required for Facebook log-in.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		// Without this forwarding, the authorize flow that returns through an activity result
		// never reaches FbAuthorizeListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // The database opened in onCreate stays open for the activity's life because
	    // gotRegistration reads log records from it.
	    mDbHelper.close();
	}

	/**
	 * The standard Android activity creation.
	 */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        
        setTitle("Insight Connect");
        mDbHelper = new ZtDbAdapter(this);
        mDbHelper.open();

        SharedPreferences settings = this.getSharedPreferences(
                "ZenTimerPrefs", MODE_PRIVATE);
        mToken = settings.getString("sk_token", "");
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        mDoneButton = (Button)findViewById(R.id.ztc_done);
        mLoginButton = (Button)findViewById(R.id.ztc_login);
        mReloadButton = (Button)findViewById(R.id.ztc_reload);
        mWeb = (WebView)findViewById(R.id.ztc_web);

        mWeb.setWebViewClient(wvClient);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mProgress = (ProgressBar)ZtConnect.this.findViewById(R.id.ztc_progress);
        mProgress.setIndeterminate(true);
        
        mTabHost = getTabHost();       // The activity TabHost
        mTabHost.addTab(mTabHost.newTabSpec("tab_1").setIndicator("Everyone",getResources().getDrawable(R.drawable.line_globe)).setContent(R.id.ll_main));
        mTabHost.addTab(mTabHost.newTabSpec("tab_2").setIndicator("Friends",getResources().getDrawable(R.drawable.multi_agents)).setContent(R.id.ll_main));
        mTabHost.addTab(mTabHost.newTabSpec("tab_3").setIndicator("My Stats",getResources().getDrawable(R.drawable.bar_chart)).setContent(R.id.ll_main));
        mTabHost.addTab(mTabHost.newTabSpec("tab_4").setIndicator("Account",getResources().getDrawable(R.drawable.icon_agent)).setContent(R.id.ll_main));
        // The tab listener is attached only after these calls, so they trigger no refresh.
        // refreshWebData at the end of onCreate loads tab 0.
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
        
        // Called when a tab is selected
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(final String tabId) {
                refreshWebData();
            }
        });
        
        // Give the web view focus when it is touched
        mWeb.setOnTouchListener(new View.OnTouchListener() {
            @Override
			public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Focus lets form fields in the page take keyboard input. Returning false
                        // still passes the touch on to the web view.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                }
                return false;
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	doLogin();
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	finish();
            }
        });
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	refreshWebData();
            }
        });
        
        // Created on the UI thread in onCreate, so messages from request callbacks run their UI
        // work there. It must exist before doLogin below can start a request.
        mThreadRequestHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
            	if (msg.what == HM_SET_ACCOUNT_BUTTON) {
            	    setAccountButton();
            	}
            	if (msg.what == HM_REFRESH_WEB_DATA) {
            	    refreshWebData();
            	}
            	if (msg.what == HM_STOP_BUSY) {
            	    setBusy(false);
            	}
            	if (msg.what == HM_SHOW_ERROR) {
            	    showError();
            	}
            }
        };

        setAccountButton();
        refreshWebData();
        // A logged-out user goes straight into Facebook authorization, while the info page for tab
        // 0 loads behind it.
        if (!isLoggedIn()) {
        	doLogin();
        }
    }
    
    class FbAuthorizeListener implements Facebook.DialogListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onComplete(final Bundle values) {
            Log.i("22ZenTimer","FB: onComplete");
			getUserData();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCancel() {
            Log.i("22ZenTimer","FB: onCancel");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onError(final DialogError e) {
		    Log.i("22ZenTimer","FB: onError");
			showError();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onFacebookError(final FacebookError e) {
			showError();
		    Log.i("22ZenTimer","FB: onFacebookError");
		}
    }

    /**
     * A class to handle the response to uploading stored log data.
     */
    class UploadDataListener implements ZtHttpRequestDelegate {
		/**
		 * {@inheritDoc}
		 */
        @Override
        public void onComplete(final String rval) {
        	afterDataUpload();
            Log.i("22ZenTimer","##### AFTER LOG DATA UPLOAD (called setAccountButton).");
        }
        
        @Override
		public void onError(final String errorMessage) {
            sendUiMsg(HM_SHOW_ERROR);
        }
    }

    /**
     * A class to retrieve user data from Facebook.
     */
    class UserDataListener implements ZtHttpRequestDelegate {
    	/**
    	 * {@inheritDoc}
    	 */
        @Override
        public void onComplete(final String rval) {
            registerWithServer(rval);
            Log.i("22ZenTimer","UserDataListener: "+rval);
        }
        
        /**
        * {@inheritDoc}
        */
        @Override
        public void onError(final String errorMessage) {
            sendUiMsg(HM_SHOW_ERROR);
            Log.i("22ZenTimer","UserDataListener: "+errorMessage);
        }
    }
    
    
    /**
     * A class to handle the server's response to registration.
     */
    class RegisterListener implements ZtHttpRequestDelegate {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onComplete(final String rval) {
            Log.i("22ZenTimer","RegisterListener: response received");
            gotRegistration(rval);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void onError(final String errorMessage) {
            sendUiMsg(HM_SHOW_ERROR);
            Log.i("22ZenTimer","RegisterListener: "+errorMessage);
        }
    }
}
