package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown when a session ends, with the message from the settings. OK closes it; the journal button,
 * shown while the journal option is on, annotates the session just logged and then closes it.
 */
public class ZtDoneDialog extends Activity {

	private final int ACTIVITY_JOURNAL = 0;

	private void onOk() {
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_JOURNAL && resultCode == RESULT_OK) {
			onOk();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.done_dialog);
		setTitle("冥想定时器");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			((TextView) findViewById(R.id.text)).setText(extras.getString("MSG"));
		}

		Button journal = (Button) findViewById(R.id.dd_journal);
		boolean journalOn = getSharedPreferences(ZenTimer.PREFS_NAME, 0).getBoolean("日志", true);
		journal.setVisibility(journalOn ? View.VISIBLE : View.GONE);

		findViewById(R.id.dd_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});

		// ZtNewJournal with no record id annotates the latest record, the session just logged.
		journal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ZtDoneDialog.this, ZtNewJournal.class);
				startActivityForResult(i, ACTIVITY_JOURNAL);
			}
		});
	}
}
