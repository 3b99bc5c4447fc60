/*
 * Lets the user view and change the timer's stored settings, which are kept in the private
 * "ZenTimerPrefs" shared preferences. onCreate binds the controls and fills the strike-interval
 * and activity spinners. It then calls readPreferences to load stored values, or defaults, into
 * the controls, and updateCascade to tie the keep-dark box to the dim box. OK writes every control
 * back through writePreferences and finishes with RESULT_OK. Cancel finishes without writing, so
 * edits never reach storage. The interval editor also reads the stored strike interval and passes
 * it to its sound player.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ZtOptions extends Activity {

	private Button mOkBtn;
	private Button mCancelBtn;
	private CheckBox mRepeatChk;
	private CheckBox mDimChk;
	private CheckBox mHideChk;
	private CheckBox mKeepDarkChk;
	private CheckBox mJournalChk;
	private CheckBox mVibrateChk;
	private CheckBox mLogAllChk;
	private CheckBox mAirplaneChk;
	private CheckBox mHideWebChk;
	private EditText mMessage;
	/**
	 * Spinner position p stands for (p + 1) × 500 ms, so its 30 entries cover 0.5 to 15 seconds.
	 */
	private Spinner mStrikeIntSpn;
	/**
	 * Positions 0 to 3 are stored as the four activity names; position 4, the last entry, is
	 * stored as an empty string.
	 */
	private Spinner mActivitySpn;

	/* 
	 * The user pressed the OK button to keep the changes
	 */
	private void onOk() {
		/* Settings are stored as prefs; the intent carries no data. */
		Intent intent = new Intent();
		// The result intent carries no extras, so a caller must reread the preferences to see the
		// changes.
		setResult(RESULT_OK, intent);

		/* Upon exit, write out our preferences */
		writePreferences();    	
		finish();
	}

	/*
	 * The user pressed the Cancel button, thus they want any changes they
	 * made discarded.
	 */
	private void onCancel() {
		// Nothing is written here, so the preferences keep whatever was last committed and any
		// edits made to the controls are lost.
		finish();
	}

	/*
	 * Store all of our preferences.
	 */
	private void writePreferences() {
		SharedPreferences settings = getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("repeat", mRepeatChk.isChecked());
		editor.putBoolean("dim", mDimChk.isChecked());
		editor.putBoolean("hidecontrols", mHideChk.isChecked());
		editor.putBoolean("keepdark", mKeepDarkChk.isChecked());
		editor.putBoolean("日志", mJournalChk.isChecked());
		editor.putBoolean("sk_always_log", mLogAllChk.isChecked());
		editor.putBoolean("sk_vibrate", mVibrateChk.isChecked());
		editor.putBoolean("sk_hide_web", mHideWebChk.isChecked());
		editor.putBoolean("sk_airplane", mAirplaneChk.isChecked());
		editor.putString("msg", mMessage.getText().toString());

		// Converts the spinner position to milliseconds; for example, position 2 (the 1.5 s entry)
		// gives 3 × 500 = 1500.
		int si = (mStrikeIntSpn.getSelectedItemPosition() + 1) * 500;
		editor.putInt("strike_interval", si);

		int actPos = mActivitySpn.getSelectedItemPosition();
		// Stays empty when the last entry, position 4, is chosen, because no case matches it.
		String actVal = "";
		switch(actPos) {
		case 0: actVal = "冥想"; break;
		case 1: actVal = "瑜伽"; break;
		case 2: actVal = "运动"; break;
		case 3: actVal = "修养"; break;
		}
		editor.putString("sk_activity", actVal);

		// commit applies the edits synchronously and returns only after they are stored, so the
		// values are in place before finish runs.
		editor.commit();
	}

	/*
	 * Read preferences, using defaults as necessary.
	 */
	private void readPreferences() {
		SharedPreferences settings = getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);

		boolean pr = settings.getBoolean("repeat", false); 
		boolean pd = settings.getBoolean("dim", false); 
		boolean hc = settings.getBoolean("hidecontrols", false); 
		boolean kd = settings.getBoolean("keepdark", false); 
		boolean journal = settings.getBoolean("日志", true); 
		boolean airplane = settings.getBoolean("sk_airplane", false); 
		boolean logall = settings.getBoolean("sk_always_log", false); 
		boolean vibrate = settings.getBoolean("sk_vibrate", false); 
		boolean hideWeb = settings.getBoolean("sk_hide_web", false); 
		String activity = settings.getString("sk_activity", "冥想"); 
		String msg = settings.getString("msg", "Timer Done"); 
		// Uses the same key and fallback that the interval editor uses when it sets up its sound
		// player.
		int si = settings.getInt("strike_interval", ZenTimer.DEFAULT_STRIKE_INTERVAL); 

		mRepeatChk.setChecked(pr);
		mDimChk.setChecked(pd);
		mHideChk.setChecked(hc);
		mKeepDarkChk.setChecked(kd);
		mJournalChk.setChecked(journal);
		mAirplaneChk.setChecked(airplane);
		mMessage.setText(msg);
		mVibrateChk.setChecked(vibrate);
		mLogAllChk.setChecked(logall);
		mHideWebChk.setChecked(hideWeb);

		/* StrikeInterval is in ms starting at 500 incrementing by 500 */
		int val = (si / 500) - 1;
		// Reverses the write mapping; for example, 1500 ms gives 1500 / 500 - 1 = 2, the 1.5 s
		// entry.
		mStrikeIntSpn.setSelection(val);		

		// Any stored value other than the four activity names falls through to position 4,
		// including the empty string written for the last entry.
		int actVal = 4;
		if (activity.equals("冥想")) {
			actVal = 0;
		} else if (activity.equals("瑜伽")) {
			actVal = 1;
		} else if (activity.equals("运动")) {
			actVal = 2;
		} else if (activity.equals("修养")) {
			actVal = 3;
		} 
		mActivitySpn.setSelection(actVal);		
	}
	
	/*
	 * Cascade keep-dark based on dim checkbox
	 */
	private void updateCascade() {
		// Keep-dark can only be changed while dim is checked. Clearing dim also clears keep-dark,
		// so a stored keep-dark without dim is dropped on the next OK.
		mKeepDarkChk.setEnabled(mDimChk.isChecked());
		if (!mDimChk.isChecked()) {
			mKeepDarkChk.setChecked(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		setTitle("冥想定时器 - 设置");

		mOkBtn = (Button) findViewById(R.id.ok);
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mKeepDarkChk = (CheckBox) findViewById(R.id.keep_dark);
		mRepeatChk = (CheckBox) findViewById(R.id.repeat);
		mDimChk = (CheckBox) findViewById(R.id.dim);
		mHideChk = (CheckBox) findViewById(R.id.set_hide);
		mMessage = (EditText) findViewById(R.id.done_message);
		mJournalChk = (CheckBox) findViewById(R.id.journal);
		mAirplaneChk = (CheckBox) findViewById(R.id.set_airplane);
		mStrikeIntSpn = (Spinner) findViewById(R.id.strike_int);
		mActivitySpn = (Spinner) findViewById(R.id.activity);
		mLogAllChk = (CheckBox) findViewById(R.id.set_log_all);
		mVibrateChk = (CheckBox) findViewById(R.id.set_vibrate);
		mHideWebChk = (CheckBox) findViewById(R.id.hide_web);

		// The "0.0" pattern always shows one decimal place; for example, i = 3 gives "1.5".
		NumberFormat formatter = new DecimalFormat("0.0");
		ArrayList<String> intList = new ArrayList<String>();
		for (int i = 1; i <= 30; i++) {
			float val = 0.5f * i;
			String s = formatter.format(val);
			intList.add(s + " 秒");
		}

		// Now create an array adapter and set it to display using the strike interval spinner
		ArrayAdapter<String> strikeIntAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, intList);
		mStrikeIntSpn.setAdapter(strikeIntAdapter);

		ArrayList<String> actList = new ArrayList<String>();
		actList.add("冥想");
		actList.add("瑜伽");
		actList.add("运动");
		actList.add("修养");
		actList.add("不分享");

		// Now create an array adapter and set it to display using the activity spinner
		ArrayAdapter<String> activityAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, actList);
		mActivitySpn.setAdapter(activityAdapter);            

		mOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});

		// The adapters are set above, so the spinner selections made here land in populated lists.
		readPreferences();
		// Runs after reading, so the loaded dim state decides whether keep-dark starts enabled.
		updateCascade();
		mDimChk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				updateCascade();
			}			
		});
	}
}
