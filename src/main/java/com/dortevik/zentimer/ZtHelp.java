/*
 * Shows a bundled HTML page, or a given URL, in a web view, with a header page in a second view
 * for local files. The intent extras HTMLFILE, URL and 标题 override the asset file, the remote
 * address and the title. A non-empty URL wins over the file and hides the header view. A load
 * error in the main view switches it to a bundled login page.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class ZtHelp extends Activity {

    private WebView mHelpText = null;
    private WebView mHelpSplash = null;
    private Button mDoneButton = null;
    /**
     * Set to true once the main view reports a load error.
     */
    private boolean mGotError = false;

    WebViewClient wvClient = new WebViewClient() {
        @Override
        public  void onPageStarted (WebView view, String url, Bitmap favicon) {
        }

        @Override
        public  void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view,  int errorCode, String description, String failingUrl) {
            Log.i("22ZenTimer","wvClient: error");
            mHelpText.loadUrl("file:///android_asset/login.html");
            mGotError = true;
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        // Allow volume keys to change media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hack to force a full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String title = "Insight Timer - Documentation";

        mDoneButton = (Button)this.findViewById(R.id.done);
        mHelpText = (WebView)this.findViewById(R.id.help);
        mHelpSplash = (WebView)this.findViewById(R.id.help_splash);
        // Only the main view gets this client, so load errors in the header view do not reach
        // onReceivedError.
        mHelpText.setWebViewClient(wvClient);

        String fname = "help.html";
        // Stays empty unless a URL extra is passed, and empty selects the asset branch below.
        String url = "";
        // Bundle passed?
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String strFile = extras.getString("HTMLFILE");
            if (strFile != null)
                fname = strFile;
            String urlName = extras.getString("URL");
            if (urlName!= null)
                url = urlName;
            String titleVal = extras.getString("标题");
            if (titleVal != null)
                title = titleVal;

        }

        setTitle(title);
        // With a URL, the header view is removed from layout; otherwise both views load from
        // android_asset.
        if (url.length() > 0) {
            mHelpText.loadUrl(url);
            mHelpSplash.setVisibility(View.GONE);
        } else {
            mHelpText.loadUrl("file:///android_asset/" +fname);
            mHelpSplash.loadUrl("file:///android_asset/help_header.html");
        }
        mHelpText.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clean up and finish
                finish();
            }
        } );
    }
}
