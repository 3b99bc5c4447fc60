/*
 * Lets the user pick the end bell's sound and its strike count from two spinners: one filled from
 * ZtSoundManager's LIST_ALL names, the other from counts 1 to 3. When the launching intent has
 * extras, the spinners start on the values it carries. OK maps the selected positions back to
 * values and returns them with RESULT_OK. Cancel finishes without calling setResult.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Chooses the end bell's sound and strike count, set from and returned as "sound_ref_id" and
 * "num_strikes".
 */
public class ZtTimerConfig extends Activity {

	private Spinner mSoundSpn;
	private Spinner mStrikesSpn;
	private ZtSoundManager mSoundManager = new ZtSoundManager();

	/**
	 * The sound position is turned into a ref id through the same LIST_ALL list that filled the
	 * spinner. The strike position is shifted up by one, so position 2 returns 3 strikes.
	 */
	private void onOk() {
		Intent intent = new Intent();
		intent.putExtra("sound_ref_id",
				mSoundManager.refIdForIndex(ZtSoundManager.LIST_ALL, mSoundSpn.getSelectedItemPosition()));
		intent.putExtra("num_strikes", mStrikesSpn.getSelectedItemPosition() + 1);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_config);
		setTitle("冥想定时器 - 结束铃声");

		mSoundSpn = (Spinner) findViewById(R.id.tc_sound);
		mStrikesSpn = (Spinner) findViewById(R.id.tc_strikes);

		mSoundSpn.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				mSoundManager.getSoundNames(ZtSoundManager.LIST_ALL)));

		ArrayList<String> strikesList = new ArrayList<String>();
		// Positions 0 to 2 hold the counts 1 to 3, which is why onOk adds one and the extras below
		// subtract one.
		for (int i = 1; i <= 3; i++) {
			strikesList.add(i + " " + getResources().getString(
					i == 1 ? R.string.strike_singular : R.string.strike_plural));
		}
		mStrikesSpn.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, strikesList));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// This reverses onOk's mapping. A missing sound_ref_id falls back to 0, and a missing
			// num_strikes falls back to 1, which is position 0.
			mSoundSpn.setSelection(mSoundManager.listIndexForRefId(ZtSoundManager.LIST_ALL,
					extras.getInt("sound_ref_id", 0)));
			mStrikesSpn.setSelection(extras.getInt("num_strikes", 1) - 1);
		}

		findViewById(R.id.tc_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.tc_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
