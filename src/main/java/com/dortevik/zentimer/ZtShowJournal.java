/*
 * Keeps the records that have a journal in mJournal, newest first, with mIndex pointing at the one
 * on screen; showEntry draws it and enables previous and next only where a neighbouring entry
 * exists. When ZtNewJournal returns, the list is read again and mIndex is clamped to the new size,
 * and the screen closes if no entry is left.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the records that have a journal, one at a time, newest first. Next goes to an older one,
 * previous to a newer one, and edit opens the shown one in ZtNewJournal.
 */
public class ZtShowJournal extends Activity {

	private final int ACTIVITY_EDIT = 0;

	private ArrayList<LogRecordData> mJournal;
	private int mIndex = 0;
	private TextView mStarted;
	private TextView mDuration;
	private TextView mText;
	private Button mPrev;
	private Button mNext;

	private void loadJournal() {
		ZtDbAdapter db = new ZtDbAdapter(this).open();
		mJournal = new ArrayList<LogRecordData>();
		for (LogRecordData lr : db.getAllLogRecords()) {
			if (lr.hasJournal()) {
				// getAllLogRecords returns the oldest first, so inserting each record at the front
				// leaves the newest at index 0.
				mJournal.add(0, lr);
			}
		}
		db.close();
	}

	private void showEntry() {
		// Needs a non-empty mJournal and an mIndex inside it; the button states set below keep
		// previous and next from moving out of range.
		LogRecordData lr = mJournal.get(mIndex);
		mStarted.setText(ZtUtil.getTimeDateString(lr.startTime));
		// A record with no duration is a journal-only entry, so it gets that label instead of a
		// time.
		mDuration.setText(lr.duration > 0 ? "持续时间：" + ZtUtil.getOffsetString(lr.duration) : "日志入口");
		mText.setText(lr.notes);
		mPrev.setEnabled(mIndex > 0);
		mNext.setEnabled(mIndex < mJournal.size() - 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// An entry whose text was cleared drops out of the journal.
		loadJournal();
		if (mJournal.isEmpty()) {
			finish();
		} else {
			// Keeps the same position when it still exists; with 4 entries at index 3, clearing
			// that one leaves 3 entries and the index becomes 2, the new oldest.
			mIndex = Math.min(mIndex, mJournal.size() - 1);
			showEntry();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journal_show);
		setTitle("冥想定时器 - 日志");

		mStarted = (TextView) findViewById(R.id.js_started);
		mDuration = (TextView) findViewById(R.id.js_duration);
		mText = (TextView) findViewById(R.id.text);
		mPrev = (Button) findViewById(R.id.prev);
		mNext = (Button) findViewById(R.id.next);

		mPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIndex--;
				showEntry();
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mIndex++;
				showEntry();
			}
		});
		findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ZtShowJournal.this, ZtNewJournal.class);
				i.putExtra("LR_ID", mJournal.get(mIndex).id);
				startActivityForResult(i, ACTIVITY_EDIT);
			}
		});

		loadJournal();
		showEntry();
	}
}
