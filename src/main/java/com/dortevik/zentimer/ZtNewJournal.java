package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Date;

/**
 * Writes the notes text either into a new journal-only record or into an existing log record.
 */
public class ZtNewJournal extends Activity {

	private Button mOkBtn;
	private Button mCancelBtn;
	private EditText mText;
	private ZtDbAdapter mDbHelper = null;
	private LogRecordData mLrData = null;
	private boolean mJournalOnly = false;

	/* 
	 * The user pressed the OK button to keep the changes
	 */
	private void onOk() {
		LogRecordData lr = mLrData;

		// journal_only wins even when LR_ID also loaded a record. A fresh entry is created and the
		// loaded one is left untouched.
		if (mJournalOnly) {
			/* Not attached to a timer, just storing a note. */
			lr = new LogRecordData();
			lr.duration = 0;
			lr.flags = "J"; /* Journal entry */
			lr.startTime = new Date();
			lr.notes = mText.getText().toString();
			mDbHelper.createLogRecord(lr);
		} else {
			/* We're updating a log record. */
			if (lr == null) {
				// With no LR_ID, or an id that did not load, the latest log record is the one
				// annotated. If there is none, nothing is saved and the screen stays open.
				lr = mDbHelper.getLatestLogRecord();
				if (lr == null) {
					ZtUtil.showMessage(this, "Unable to save journal entry.");
					return;
				}
			}
			lr.notes = mText.getText().toString();

			if (!mDbHelper.updateLogRecord(lr)) {
				ZtUtil.showMessage(this, "Unable to save journal entry.");
				return;
			}
		}

		/* Create an intent to send back to the caller */
		Intent intent = new Intent();

		/*
		 * Return the intent to the caller, with a RESULT_OK return code,
		 * thus indicating that the OK button was pressed.
		 */
		setResult(RESULT_OK, intent);
		finish();
	}

	/*
	 * The user pressed the Cancel button, thus they want any changes they
	 * made discarded.
	 */
	private void onCancel() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mDbHelper.close();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.journal);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setTitle("冥想定时器 - 新日志入口");

		mDbHelper = new ZtDbAdapter(this);
		mDbHelper.open();

		mOkBtn = (Button) findViewById(R.id.ok);
		mCancelBtn = (Button) findViewById(R.id.cancel);
		mText = (EditText) findViewById(R.id.text);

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

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			/*
			 * The intent includes a name/value pair for this log record, so
			 * look up the log record and edit that one.
			 */
			int id = extras.getInt("LR_ID", -1);
			// Only positive ids are looked up; -1 means the extra is absent.
			if (id > 0) {
				mLrData = mDbHelper.getLogRecord(id);
			}

			/*
			 * if journal-only is present and "true", then we will just save  
			 * a new record, don't bother updating one
			 */
			mJournalOnly = extras.getBoolean("journal_only", false);
		}

		// Prefills the text only when a record was loaded, so journal-only entries start empty.
		if (mLrData != null) {
			mText.setText(mLrData.notes);
			setTitle("冥想定时器 - 编辑日志入口");
		}
	}
}
