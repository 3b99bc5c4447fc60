package com.dortevik.zentimer;

import android.content.Context;

import java.util.ArrayList;

/**
 * Uploads the log records that still need sending, when a token is stored. They are marked as
 * being sent meanwhile, then processed on success or back to needing sending on an error.
 */
public class ZtSendDataUtil
{
	public void sendPendingData(Context context, ZtDbAdapter dbHelper)
	{
		String token = context.getSharedPreferences(ZenTimer.PREFS_NAME, 0).getString("sk_token", "");
		if (token.length() == 0)
		{
			return;
		}

		final ArrayList<LogRecordData> pending = new ArrayList<LogRecordData>();
		for (LogRecordData lr : dbHelper.getAllLogRecords())
		{
			if (lr.state == LogRecordData.STATE_NEED_TO_SEND)
			{
				lr.state = LogRecordData.STATE_ATTEMPTING_SEND;
				dbHelper.updateLogRecord(lr);
				pending.add(lr);
			}
		}
		if (pending.isEmpty())
		{
			return;
		}

		// The answer comes on the request's thread, perhaps after the caller closed its adapter.
		final Context appContext = context.getApplicationContext();
		ZtConnect.uploadLogData(pending, token, null, new ZtHttpRequestDelegate()
		{
			public void onComplete(String data)
			{
				setState(appContext, pending, LogRecordData.STATE_PROCESSED);
			}

			public void onError(String errStr)
			{
				setState(appContext, pending, LogRecordData.STATE_NEED_TO_SEND);
			}
		});
	}

	/** Rereads each record first, so a journal written meanwhile is kept. */
	private static void setState(Context context, ArrayList<LogRecordData> records, int state)
	{
		ZtDbAdapter db = new ZtDbAdapter(context).open();
		for (LogRecordData sent : records)
		{
			LogRecordData lr = db.getLogRecord(sent.id);
			if (lr != null)
			{
				lr.state = state;
				db.updateLogRecord(lr);
			}
		}
		db.close();
	}
}
