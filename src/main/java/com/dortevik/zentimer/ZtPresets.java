/*
 * Reads every preset once in onCreate and shows one row for each, with its name and a detail line
 * of its duration and bell sound name. A row's position indexes straight into mProfiles, so the
 * rows must be built in the same order as that list. Tapping a row passes that preset's id to the
 * timer with start_timer set, and this screen then closes.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the saved presets in sequence order. Tapping one opens the timer, which loads the preset
 * and starts it.
 */
public class ZtPresets extends Activity {

	/**
	 * Kept after onCreate so that a tapped position can be mapped back to its preset; it holds the
	 * presets in the sequence order that getAllProfiles returns.
	 */
	private ArrayList mProfiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presets);
		setTitle("冥想定时器 - 预设");

		ZtDbAdapter db = new ZtDbAdapter(this).open();
		mProfiles = db.getAllProfiles();
		db.close();

		ZtSoundManager soundManager = new ZtSoundManager();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (Object o : mProfiles) {
			ProfileData pd = (ProfileData) o;
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", pd.name);
			row.put("detail", ZtUtil.getOffsetString(pd.duration) + " - "
					+ soundManager.soundNameForRefId(pd.sound));
			rows.add(row);
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.preset_list_row,
				new String[] {"name", "detail"}, new int[] {R.id.label_main, R.id.label_detail}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ZtPresets.this, ZenTimer.class);
				i.putExtra("load_preset_id", ((ProfileData) mProfiles.get(position)).id);
				i.putExtra("start_timer", true);
				startActivity(i);
				// Finishing takes this list off the back stack, so leaving the timer does not come
				// back here.
				finish();
			}
		});

		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
