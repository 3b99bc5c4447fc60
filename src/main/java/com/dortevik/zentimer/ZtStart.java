package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: hands the saved start page to ZtUtil and opens it (0 home, 1 timer, 2 presets).
 */
public class ZtStart extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int page = getSharedPreferences(ZenTimer.PREFS_NAME, MODE_PRIVATE).getInt("sk_start_page", 0);
		ZtUtil.setStartPage(page);

		Class<?> screen = ZtHome.class;
		if (page == 1)
		{
			screen = ZenTimer.class;
		}
		else if (page == 2)
		{
			screen = ZtPresets.class;
		}
		startActivity(new Intent(this, screen));
		finish();
	}
}
