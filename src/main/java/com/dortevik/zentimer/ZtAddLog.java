/*
 * Lets the user enter a past session by date, time and duration and stores it as a log record.
 * onCreate opens the database adapter, wires the two buttons, and fills the pickers from the
 * current time or from a millisecond date in the intent extras. onOk checks the duration and start
 * time, then saves a record marked as needing to be sent and closes the screen. onDestroy closes
 * the adapter.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class ZtAddLog extends Activity {
	private DatePicker mPkDate;
	private TimePicker mPkTime;
	private EditText mTxtDuration;
	private Button mBtnOk;
	private Button mBtnCancel;
	
	private ZtDbAdapter mDbHelper;

	private void onOk()
	{
		// try to parse duration
		mPkTime.clearFocus();
		mPkDate.clearFocus();
		String durStr = mTxtDuration.getText().toString();
		float dur;
		try
		{
			// A parse failure or a value outside the range above 0 up to 240 goes to the catch,
			// which shows a message, refocuses the field and saves nothing.
			dur = Float.parseFloat(durStr);
			if ( dur <= 0.0f )
			{
				throw new Exception();
			}
			if ( dur > 240.0f )
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			ZtUtil.showMessage(this, "Please enter a valid duration");
			mTxtDuration.requestFocus();
			return;
		}
		
		Calendar cal = Calendar.getInstance();
		try
		{
			int year = mPkDate.getYear();
			int month = mPkDate.getMonth();  // 0 = JAN
			int day = mPkDate.getDayOfMonth();
			
			int hour = mPkTime.getCurrentHour();
			int min = mPkTime.getCurrentMinute();

			cal.set(year, month, day, hour, min, 0);
			// Seconds and milliseconds are zeroed, so the start time is exact to the minute.
			cal.set(Calendar.MILLISECOND, 0);
		}
		catch(Exception e)
		{
			ZtUtil.showMessage(this, "Please specify a valid date and time.");
			return;
		}

		// Check that time is before now
		Date theTime = cal.getTime();
		Date nowTime = new Date();
		// A time equal to now is accepted. A later time shows a message and leaves the screen
		// open.
		if ( theTime.getTime() > nowTime.getTime() )
		{
			ZtUtil.showMessage(this, "目录入口以后不可用。");
		}
		else
		{
			LogRecordData lr = new LogRecordData();
			// The cast truncates, e.g. 1.5 gives 90 and 2.01 gives 120.
			lr.duration = (int)(dur * 60.0);
			lr.activity = "";
			lr.flags = "M";
			lr.notes = "";
			lr.profileName = "";
			lr.startTime = theTime;
			lr.state = LogRecordData.STATE_NEED_TO_SEND;
			
			mDbHelper.createLogRecord(lr);
			finish();
		}
	}

	private void updateControls(Calendar val)
	{
		// Get controllable values
		int year = val.get(Calendar.YEAR);
		int month = val.get(Calendar.MONTH);		// Accroding to J2SE docs, 0 = JAN
		int day = val.get(Calendar.DAY_OF_MONTH);

		mPkDate.init(
			year,
			month,
			day,
			null );
		
		// HOUR_OF_DAY gives 0 to 23 even though the picker shows a 12-hour view.
		mPkTime.setCurrentHour( val.get(Calendar.HOUR_OF_DAY) );
		mPkTime.setCurrentMinute( val.get(Calendar.MINUTE) );
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Releases the adapter opened in onCreate. Any failure here is ignored.
			mDbHelper.close();
			mDbHelper = null;
		}
		catch ( Exception ex )
		{
			
		}
	}

	public void onCreate(Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_log);

		mDbHelper = new ZtDbAdapter(this);
		// The adapter must be open before onOk calls createLogRecord.
		mDbHelper.open();
		
		mBtnCancel = (Button) findViewById(R.id.al_cancel);
		mBtnOk = (Button) findViewById(R.id.al_ok);
		mPkDate = (DatePicker) findViewById(R.id.al_date);
		mPkTime = (TimePicker) findViewById(R.id.al_time);
		mTxtDuration = (EditText) findViewById(R.id.al_duration);
		
		mPkTime.setIs24HourView( false );

		mBtnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View arg0 )
			{
				finish();
			}
		});

		mBtnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick( View arg0 )
			{
				onOk();
			}
		});
		
		// Get current time
		Calendar cal = Calendar.getInstance();

		// set default title
		String title = "冥想定时器 - 添加目录入口";
		
		Bundle extras = getIntent().getExtras();		
		if ( extras != null )
		{
			String strTitle = extras.getString("标题");
			if ( strTitle != null ) title = strTitle;
			
			long val = extras.getLong("DATE_VAL", 0);
			// A missing, zero or negative value keeps the current time.
			if ( val > 0 ) cal.setTimeInMillis(val);
		}

		setTitle(title);
		
		updateControls(cal);
	}
}
