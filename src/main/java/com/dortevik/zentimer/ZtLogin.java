/*
 * Collects an email and password from a form, plus name and location when registering. It hashes
 * the password and posts the fields as JSON through ZtHttpRequest. The "is_login" intent extra
 * read in onCreate picks the mode; login mode hides the registration fields and skips their
 * checks. LoginListener passes the reply to gotLogin, which stores the token in shared
 * preferences, uploads every local log record through ZtConnect, and posts a code to
 * mThreadRequestHandler. That handler re-enables OK, then shows an error or opens ZtConnect, so
 * onCreate must have built the handler, views and database adapter before any request is sent.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.MessageDigest;

import org.json.JSONObject;

// Login or register an account
public class ZtLogin extends Activity {
	/**
	 * Set from the "is_login" extra in onCreate; false means registration mode, which checks the
	 * second password and first name and also sends name and location.
	 */
	private boolean mIsLogin = false;
	
	private ZtDbAdapter mDbHelper = null;
	
	/**
	 * Created at the end of onCreate on the UI thread; gotLogin and LoginListener post HM_* codes
	 * here so that all UI work happens in handleMessage.
	 */
	private Handler mThreadRequestHandler = null;
	
	private static final int 
		HM_SHOW_ERROR = 1003,
		HM_SHOW_SERVER_ERROR = 1004,
		HM_GOTO_CONNECT = 1005;
	
	/**
	 * Written by gotLogin from the reply's "e1" field just before HM_SHOW_SERVER_ERROR is sent,
	 * and read by showServerError.
	 */
	private String mServerError; // for displaying server errors

	private EditText mEmailTxt;
	private EditText mPw1Txt;
	private EditText mPw2Txt;
	private EditText mFirstNameTxt;
	private EditText mLastNameTxt;
	private EditText mLocationTxt;

	private Button mCancelButton;
	private Button mOkButton;

	private TextView mPw2Lbl;
	private TextView mFirstNameLbl;
	private TextView mLastNameLbl;
	private TextView mLocationLbl;
	private TextView mLocationInfoLbl;
	
	/**
	 * Carries no payload; handleMessage tells the cases apart only by the what code.
	 */
	private void sendUiMsg(int m) {
		Message myMessage = new Message();
		myMessage.what = m;
		mThreadRequestHandler.sendMessage(myMessage);		
	}

	/**
	 * Mode 0 is MODE_PRIVATE; commit writes synchronously, so the token is stored before gotLogin
	 * uploads logs and moves on to ZtConnect.
	 */
	private void saveToken(String token) {
		SharedPreferences settings = getSharedPreferences("ZenTimerPrefs", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sk_token", token);
		editor.commit();				
	}
		
	/**
	 * The reply must be JSON with an integer "r1": any value but 1 is a server rejection whose
	 * text is in "e1", while 1 is success with the token in "r2". Unparseable JSON or a missing
	 * key falls into the catch and shows the generic communication error instead.
	 */
	private void gotLogin(String message) {
		try {
			// handle login and then upload log data
			JSONObject j = new JSONObject(message);
			int rval = j.getInt("r1");

			if (rval != 1) {
				mServerError = j.getString("e1");
				Log.e("22ZenTimer", "gotRegistration: rval=" + rval);
				sendUiMsg(HM_SHOW_SERVER_ERROR);
			}
			else {
				String token = j.getString("r2");
				saveToken(token);
				// Sends every stored log record with the new token; the empty string and null are
				// passed to uploadLogData as they stand.
				ZtConnect.uploadLogData(mDbHelper.getAllLogRecords(), token, "", null);
				sendUiMsg(HM_GOTO_CONNECT);
			}
		}
		catch (Exception e) {
			Log.i("22ZenTimer", "gotRegistration: " + e.toString());
			sendUiMsg(HM_SHOW_ERROR);
		}
	}
	
	/**
	 * Callback given to ZtHttpRequest in onOk; a body goes to gotLogin, and any failure shows the
	 * generic communication error.
	 */
	class LoginListener implements ZtHttpRequestDelegate {
		public void onComplete(String s) {
			gotLogin(s);
		}
		public void onError(String s) {
			sendUiMsg(HM_SHOW_ERROR);
			Log.i("22ZenTimer", "RegisterListener: " + s);
		}	
	}

	private void showError() {
		ZtUtil.showMessage(this, "无法与服务器进行通讯");	
	}
	
	private void showServerError() {
		ZtUtil.showMessage(this, mServerError);	
	}
	
	/**
	 * finish only schedules this screen to close, so startActivity still works afterwards and the
	 * login screen is not left behind ZtConnect.
	 */
	private void gotoConnect() {
		finish();
		
		Intent i = new Intent(this,ZtConnect.class);
		startActivity(i);
	}
	
	/**
	 * Accepts any string containing both an '@' and a '.', in any order, so "a.b@c" passes and
	 * "ab@c" fails.
	 */
	private boolean isValidEmail(String e) {
		// TODO: research better email validation
		int iAt = e.indexOf('@');
		int iDot = e.indexOf('.');
		return (iAt >= 0 && iDot >= 0) ;
	}
	
	 /**
	  * Digests the bytes of s in the platform default charset and hex-encodes them. Each byte is
	  * masked to 0..255 and left-padded to two digits, so 0x0A becomes "0a" and the result has 32
	  * characters. Returns "" if the digest cannot be created.
	  */
	 public final static String md5(final String s) { //建立 MD5摘要
	        final String MD5 = "MD5";
	        try {
	            // Create MD5 Hash
	            MessageDigest digest = java.security.MessageDigest
	                    .getInstance(MD5);
	            digest.update(s.getBytes());
	            byte[] messageDigest = digest.digest();

	            // Create Hex String
	            StringBuffer hexString = new StringBuffer();
	            for (int i = 0; i < messageDigest.length; i++) {
	                String h = Integer.toHexString(0xFF & messageDigest[i]);
	                while (h.length() < 2)
	                    h = "0" + h;
	                hexString.append(h);
	            }
	            return hexString.toString();
	        } catch (Exception e) {
	            Log.i("22ZenTimer","创建 md5出错： " + e);
	        }
	        return "";
	    }

	/**
	 * Checks the email, then a nonempty password, then, only in registration mode, matching
	 * passwords and a nonempty first name. The first failure shows a message, focuses its field
	 * and stops; last name and location may be empty.
	 */
	private void onOk() {
		String email = mEmailTxt.getText().toString().trim();
		String pw1 = mPw1Txt.getText().toString().trim();
		String pw2 = mPw2Txt.getText().toString().trim();
		String firstName = mFirstNameTxt.getText().toString().trim();
		String lastName = mLastNameTxt.getText().toString().trim();
		String location = mLocationTxt.getText().toString().trim();
		
		if (!isValidEmail(email)) {
			ZtUtil.showMessage(this,"请输入一个有效的邮件地址");
			mEmailTxt.requestFocus();
			return;
		}

		if (pw1.length() < 1) {
			ZtUtil.showMessage(this,"请输入一个有效的密码");
			mPw1Txt.requestFocus();
			return;
		}

		if (!mIsLogin) {
			if (!pw1.equals(pw2)) {
				ZtUtil.showMessage(this,"密码不匹配");
				mPw1Txt.requestFocus();
				return;
			}

			if (firstName.length() < 1) {
				ZtUtil.showMessage(this,"请输入一个有效的名字");
				mFirstNameTxt.requestFocus();
				return;
			}
		}
		
		// Send data to server
		
		try {
			JSONObject topLevel = new JSONObject();
			topLevel.put("e1", email);
			// Only the password's hash is sent, never the typed text.
			topLevel.put("p1", md5(pw1));
			
			if (!mIsLogin) {
				topLevel.put("n1", firstName);
				topLevel.put("n2", lastName);	
				topLevel.put("l1", location);	
			}
			// Login and registration use the same endpoint; the body differs only by the name and
			// location keys.
			String url = "https://app1.server.example/devserve/emaillogin";
			
			ZtHttpRequest hr = new ZtHttpRequest(url, new LoginListener());
			hr.doRequest(topLevel.toString());
			// Disabled so the form cannot be submitted twice while a request is pending;
			// handleMessage enables it again for every reply code.
			mOkButton.setEnabled(false);
		}
		catch (Exception e) {
			ZtUtil.showMessage(this,"Unable to complete operation");
			mOkButton.setEnabled(true);
		}
	}
	
	private void doLogin() {
		String email = mEmailTxt.getText().toString().trim();
		String pw1 = mPw1Txt.getText().toString().trim();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in onCreate.
		mDbHelper.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle("冥想定时器 - 冥想连接");
		
		mDbHelper = new ZtDbAdapter(this);
		mDbHelper.open();
		
		mOkButton = (Button) findViewById(R.id.login_btn_ok);
		mCancelButton = (Button) findViewById(R.id.login_btn_cancel);
		
		mEmailTxt = (EditText) findViewById(R.id.login_email);
		mPw1Txt = (EditText) findViewById(R.id.login_pw1);
		mPw2Txt = (EditText) findViewById(R.id.login_pw2);
		mFirstNameTxt = (EditText) findViewById(R.id.login_first_name);
		mLastNameTxt = (EditText) findViewById(R.id.login_last_name);
	
		mPw2Lbl = (TextView) findViewById(R.id.login_pw2_lbl);
		mFirstNameLbl = (TextView) findViewById(R.id.login_first_name_lbl);
		mLastNameLbl = (TextView) findViewById(R.id.login_last_name_lbl);
		mLocationLbl = (TextView) findViewById(R.id.login_location_lbl);
		mLocationTxt = (EditText) findViewById(R.id.login_location);
		mLocationInfoLbl = (TextView) findViewById(R.id.login_location_info_lbl);
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		
		// With no extras the screen stays in registration mode.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			mIsLogin = extras.getBoolean("is_login",false);
		}
		
		// Hides every registration-only field and label, and gives the password field the Done
		// action because it is now the last visible input.
		if (mIsLogin) {
			mPw2Txt.setVisibility(View.GONE);
			mPw2Lbl.setVisibility(View.GONE);
			mFirstNameTxt.setVisibility(View.GONE);
			mFirstNameLbl.setVisibility(View.GONE);
			mLastNameTxt.setVisibility(View.GONE);
			mLastNameLbl.setVisibility(View.GONE);
			mLocationTxt.setVisibility(View.GONE);
			mLocationLbl.setVisibility(View.GONE);
			mLocationInfoLbl.setVisibility(View.GONE);
			mOkButton.setText("登陆");
			mPw1Txt.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		mThreadRequestHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Re-enabled before dispatching, so the user can retry after either error.
				mOkButton.setEnabled(true);
				if(msg.what == HM_SHOW_ERROR){
					showError();						
				}
				if(msg.what == HM_SHOW_SERVER_ERROR){
					showServerError();						
				}
				if(msg.what == HM_GOTO_CONNECT){
					gotoConnect();						
				}
			}
	   }; // Handler()		
	}
	
}
