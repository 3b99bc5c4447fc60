/*
 * Spreads the incoming offset in seconds over three NumberPickers and, on OK, joins their values
 * back into seconds for the caller. With no extras, all three pickers start at 0 and the title is
 * left as it is.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Asks for a time in hours, minutes and seconds. The "offset" extra (seconds) sets the pickers and
 * "标题" the title; OK returns "offset" with RESULT_OK, cancel returns nothing.
 */
public class ZtTimePrompt extends Activity {

	private NumberPicker mHour;
	private NumberPicker mMin;
	private NumberPicker mSec;

	/**
	 * The bounds are set before the value so that the value is placed within them.
	 */
	private NumberPicker setupPicker(int id, int max, int value) {
		NumberPicker np = (NumberPicker) findViewById(id);
		np.setMinValue(0);
		np.setMaxValue(max);
		np.setValue(value);
		return np;
	}

	private void onOk() {
		// For example, 1 hour, 2 minutes and 5 seconds give 3600 + 120 + 5 = 3725.
		int offset = mHour.getValue() * 3600 + mMin.getValue() * 60 + mSec.getValue();
		Intent intent = new Intent();
		intent.putExtra("offset", offset);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_prompt);

		int offset = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			offset = extras.getInt("offset", 0);
			String title = extras.getString("标题");
			if (title != null) {
				setTitle(title);
			}
		}

		// The offset is split the opposite way: 3725 seconds gives 1 hour, 62 seconds left, so 1
		// minute and 5 seconds; the hour picker stops at 23.
		mHour = setupPicker(R.id.tp_hour, 23, offset / 3600);
		mMin = setupPicker(R.id.tp_min, 59, (offset % 3600) / 60);
		mSec = setupPicker(R.id.tp_sec, 59, offset % 60);

		findViewById(R.id.tp_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.tp_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
