package com.dortevik.zentimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared helpers: messages, time and date strings, airplane mode, and the start page and last
 * preset kept for the running app.
 */
public class ZtUtil
{
	private static int sStartPage = 0;
	private static String sLastPreset = "";

	public static void showMessage(Context context, String msg)
	{
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setPositiveButton("确定", null)
			.show();
	}

	/**
	 * Clock style, as the countdown shows it: 1500 gives "25:00" and 3725 gives "1:02:05".
	 */
	public static String getOffsetString(int s)
	{
		NumberFormat formatter = new DecimalFormat("00");
		int hours = s / 3600;
		String str = formatter.format((s % 3600) / 60) + ":" + formatter.format(s % 60);
		return (hours > 0) ? hours + ":" + str : str;
	}

	/**
	 * Words, leaving out parts that are zero: 3725 gives "1 小时 2 分 5 秒" and 0 gives "0 秒".
	 */
	public static String getTimeStringFromSeconds(int s)
	{
		String str = "";
		if (s >= 3600)
		{
			str += (s / 3600) + " 小时 ";
		}
		if ((s % 3600) >= 60)
		{
			str += ((s % 3600) / 60) + " 分 ";
		}
		if ((s % 60) > 0 || s == 0)
		{
			str += (s % 60) + " 秒";
		}
		return str.trim();
	}

	/** For the log's CSV file, with no comma in it. */
	public static String getExportTimeDateString(Date d)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String getTimeDateString(Date d)
	{
		return new SimpleDateFormat("yyyy年M月d日 HH:mm").format(d);
	}

	public static boolean isAirplaneModeOn(Context context)
	{
		return Settings.Global.getInt(context.getContentResolver(),
			Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	public static void setAirplaneMode(Context context, boolean on)
	{
		Settings.Global.putInt(context.getContentResolver(),
			Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", on);
		context.sendBroadcast(intent);
	}

	/** 0 home, 1 timer, 2 presets. */
	public static int getStartPage()
	{
		return sStartPage;
	}

	public static void setStartPage(int page)
	{
		sStartPage = page;
	}

	public static String getLastPreset()
	{
		return sLastPreset;
	}

	public static void setLastPreset(String name)
	{
		sLastPreset = name;
	}
}
