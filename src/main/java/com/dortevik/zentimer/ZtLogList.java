/*
 * Builds both tabs in onCreate from one read of every log record: each record with a duration
 * becomes a list row and adds to the count and total behind the three statistic rows. The two
 * ListViews take the same place on screen, and the tab buttons switch which one is visible; the
 * rows do not change after they are built.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Two tabs: the sessions logged, newest first, and the statistics computed from them.
 */
public class ZtLogList extends Activity {

	private ListView mList;
	private ListView mStats;
	/**
	 * Each row maps "text1" and "text2" through the from array to the two text views of its row
	 * layout.
	 */
	private ArrayList<HashMap<String, String>> mLogRows = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mStatRows = new ArrayList<HashMap<String, String>>();

	private static void addRow(ArrayList<HashMap<String, String>> rows, String text1, String text2) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("text1", text1);
		row.put("text2", text2);
		rows.add(row);
	}

	private void showStats(boolean stats) {
		mList.setVisibility(stats ? View.GONE : View.VISIBLE);
		mStats.setVisibility(stats ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);
		setTitle("冥想定时器 - 目录和统计");

		ZtDbAdapter db = new ZtDbAdapter(this).open();
		ArrayList<LogRecordData> records = db.getAllLogRecords();
		db.close();

		// Journal-only entries have no duration and are no session.
		int count = 0;
		// Sum of all durations in the units getOffsetString takes; the average is an integer
		// quotient, so 3 sessions totalling 100 give 33.
		int total = 0;
		for (LogRecordData lr : records) {
			if (lr.duration > 0) {
				count++;
				total += lr.duration;
				String detail = ZtUtil.getOffsetString(lr.duration);
				if (lr.hasProfileName()) {
					detail += " - " + lr.profileName;
				}
				addRow(mLogRows, ZtUtil.getTimeDateString(lr.startTime), detail);
			}
		}
		// getAllLogRecords returns the oldest start first, so reversing the rows puts the newest
		// session at the top.
		Collections.reverse(mLogRows);
		addRow(mStatRows, "冥想次数", Integer.toString(count));
		addRow(mStatRows, "总时间", ZtUtil.getOffsetString(total));
		// With no sessions count is 0, and the average shows 0 instead of dividing by zero.
		addRow(mStatRows, "平均时间", ZtUtil.getOffsetString(count > 0 ? total / count : 0));

		mList = (ListView) findViewById(R.id.ll_list);
		mStats = (ListView) findViewById(R.id.ll_stats);
		String[] from = new String[] {"text1", "text2"};
		mList.setAdapter(new SimpleAdapter(this, mLogRows, R.layout.log_list_row, from,
				new int[] {R.id.llr_text1, R.id.llr_text2}));
		mStats.setAdapter(new SimpleAdapter(this, mStatRows, R.layout.stats_row, from,
				new int[] {R.id.slr_text1, R.id.slr_text2}));
		// The screen opens on the session list tab.
		showStats(false);

		findViewById(R.id.ll_tab1).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStats(false);
			}
		});
		findViewById(R.id.ll_tab2).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStats(true);
			}
		});
		findViewById(R.id.ll_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
