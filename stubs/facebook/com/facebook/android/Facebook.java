package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook sign-in service, built with the app: authorize completes at once with
 * a stand-in access token, which the stub server's Graph /me answers for.
 */
public class Facebook
{
	private final String mAppId;
	private String mAccessToken = null;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void authorize(Activity activity, DialogListener listener)
	{
		mAccessToken = "standin-" + mAppId;
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	}

	public String logout(Context context)
	{
		mAccessToken = null;
		return "true";
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public static interface DialogListener
	{
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
