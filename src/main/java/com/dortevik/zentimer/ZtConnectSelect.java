/*
 * Shows a menu of ways to connect and sends the user to the matching screen. The Facebook button
 * opens ZtConnect, and both Register and Login open ZtLogin, with Login adding an "is_login" flag.
 * Info opens ZtHelp on the server's info page, and Cancel just closes this screen. The three
 * connect choices close this screen first, so it is not left behind them on the back stack.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class ZtConnectSelect extends Activity {
    
    private Button mBtnFacebook;
    private Button mBtnInfo;
    private Button mBtnLogin;
    private Button mBtnRegister;
    private Button mBtnCancel;
    private TextView mLabel;
    
    /**
     * Calling finish() before startActivity only marks this activity to close, so the new one
     * still starts and Back will skip this menu.
     */
    private void btnFacebookPressed () {
        finish();
        Intent i = new Intent(this,ZtConnect.class);
        this.startActivity(i);
    }
    
    private void btnRegisterPressed () {
        finish();
        Intent i = new Intent(this,ZtLogin.class);
        this.startActivity(i);
    }
    
    /**
     * Opens the same screen as Register; the boolean "is_login" extra is the only difference
     * ZtLogin gets.
     */
    private void btnLoginPressed () {
        finish();
        Intent i = new Intent(this,ZtLogin.class);
        i.putExtra("is_login", true);
        this.startActivity(i);
    }
    
    /**
     * This is the one choice that does not call finish(), so Back on the help page returns here.
     * The URL is the logged-out showinfo page that ZtConnect loads, minus its p1 tab number.
     */
    private void btnInfoPressed () {
        Intent i = new Intent(this,ZtHelp.class);
        i.putExtra("URL","https://app1.session-service.example/devweb/showinfo?d1=2");
        this.startActivity(i);
    }

    
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.connect_select);
        this.setTitle("");
        
        mLabel = (TextView)findViewById(R.id.cs_label);
        mBtnRegister = (Button)findViewById(R.id.cs_register);
        mBtnLogin = (Button)findViewById(R.id.cs_login);
        mBtnFacebook = (Button)findViewById(R.id.cs_facebook);
        mBtnInfo = (Button)findViewById(R.id.cs_info);
        mBtnCancel = (Button)findViewById(R.id.cs_cancel);
        
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	btnRegisterPressed();
            }
        });
        
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	btnLoginPressed();
            }
        });
        
        mBtnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	btnFacebookPressed();
            }
        });
        
        mBtnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	btnInfoPressed();
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	finish();
            }
        });
    }
}
