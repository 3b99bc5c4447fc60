package com.dortevik.zentimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Edits or creates one interval alert. When the start intent carries an "id" extra, the matching
 * alert is loaded into `item` and edited; otherwise a new one is made. Sounds are previewed as the
 * user changes the sound, strike count or volume.
 */
public class ZtNewInterval extends Activity implements ZtSoundPlayerDelegate {
	private final int ACTIVITY_PROMPT_TIME = 0;

	private Button mOkButton;
	private Button mCancelButton;
	private Button mDeleteButton;
	private Button mTimeButton;
	private int mOffset;
	private Spinner mStrikesSpn;
	private Spinner mSoundSpn;
	private Spinner mTypeSpn;
	private SeekBar mVolumeSb;
	private Button mSilenceBtn;
	private ArrayList mIntervals;
	private ZtDbAdapter mDbHelper = null;
	private ZtSoundPlayer mPlayer = null;
	private boolean mInitialSoundSelect = true;
	private boolean mInitialStrikesSelect = true;
	private IntervalAlertData item = null;
	private boolean mDontPlaySound = false;
	private ZtSoundManager mSoundManager = null;

	public ZtNewInterval() {
		mPlayer = new ZtSoundPlayer(this, this);
		mSoundManager = new ZtSoundManager();
	}

	/* 
	 * This function returns the reference ID of the currently selected sound
	 */
	private int getSelectedSoundRefId() {
		int soundIndex = mSoundSpn.getSelectedItemPosition();

		return mSoundManager.refIdForIndex(ZtSoundManager.LIST_ALL, soundIndex);
	}

	private void setSelectedSoundRefId(int refId) {
		int soundIndex = mSoundManager.listIndexForRefId(ZtSoundManager.LIST_ALL, refId);

		mSoundSpn.setSelection(soundIndex, false);
	}

	/* Called by the sound player when it has finished playing */
	public void soundPlayerFinishedPlaying() {
		mSilenceBtn.setVisibility(View.GONE);
	}

	private AdapterView.OnItemSelectedListener mSoundOnItemSelected
	= new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// A spinner reports a selection once after its adapter is attached, before the user
			// has touched it. Skipping that first callback keeps the screen from playing a sound
			// on open.
			if (mInitialSoundSelect) {
				/* Skip initial item select */
				mInitialSoundSelect = false;
			} else {
				/* This item was user-selected, play sound */
				playSound();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			/* Don't care about this case */
		}			
	};

	private AdapterView.OnItemSelectedListener mStrikesOnItemSelected 
	= new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Same skip-once rule as the sound spinner, so the strikes default does not play on
			// open.
			if (mInitialStrikesSelect) {
				/* Skip initial item select */
				mInitialStrikesSelect = false;
			} else {
				/* This item was user-selected, play sound */

				playSound();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			/* Don't care about this case */
		}			
	};

	private SeekBar.OnSeekBarChangeListener mSbOnChange = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			playSound();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			// Sound is played when tracking stops.
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}			
	};

	/*
	 * Delete button pressed, actually do the deed now.
	 */
	private void reallyDelete() {
		mDbHelper.deleteIntervalAlert(item.id);
		finish();
	}

	/*
	 * Delete button pressed, verify it is really what the user wants to do.
	 *        
	 */
	private void onDelete() {
		String msg = getResources().getString(R.string.delete_interval_prompt);
		new AlertDialog.Builder(this)
		.setMessage(msg)
		.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				reallyDelete();
			}
		})
		// negative button just dismisses the dialog
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		})
		.show();
	}

	/*
	 * The user pressed the OK button to keep the changes.  Return the 
	 * information to the calling activity.
	 */
	private void onOk() {
		int type = mTypeSpn.getSelectedItemPosition();

		// Zero is rejected, so every saved interval has a non-zero offset.
		if (mOffset != 0) {
			/* See if there's an existing alert at the same time */
			boolean isDuplicate = false;
			Iterator i = mIntervals.iterator();
			while (i.hasNext()) {
				IntervalAlertData ia = (IntervalAlertData) i.next();
				// An alert clashes only when both offset and type match. The same offset under a
				// different type is allowed, and the alert being edited is excluded by id.
				// mIntervals is read once in onCreate, so this check sees the database as it was
				// when the screen opened.
				if (ia.offset == mOffset && ia.type == type) {
					/* At same offset - but is it this one? */
					if (item != null && ia.id == item.id) {
						// No
					} else {
						/* Not this one, we have a clash */
						isDuplicate = true;
					}
				}
			}

			if (isDuplicate) {
				ZtUtil.showMessage(this, "在同一计划中存在另一个间隔铃声。");
				return;
			}

			IntervalAlertData ia;
			if (item != null) {
				/* Editing an existing alert. */
				ia = item;
			} else {
				/* Creating a new interval. */
				ia = new IntervalAlertData();
			}
			ia.offset = mOffset;
			ia.delay = 0;
			ia.sound = getSelectedSoundRefId();
			ia.flags = "";
			ia.type = type;
			/* +1 because spinner position 0 is one strike */
			ia.strikes = mStrikesSpn.getSelectedItemPosition() + 1;
			ia.volume = mVolumeSb.getProgress();

			/* Call the database helper with the new  data */
			if (ia.id <= 0) {
				/* Creating new record */
				mDbHelper.createIntervalAlert(ia);
			} else {
				/* Updating previous */
				mDbHelper.updateIntervalAlert(ia);
			}

			/* Create an intent to send back to the caller */
			Intent intent = new Intent();

			/* 
			 * Return the intent to the caller, with a RESULT_OK return code, 
			 * thus indicating that the OK button was pressed.
			 */
			setResult(RESULT_OK, intent);
			finish();
		} else {
			ZtUtil.showMessage(this, "Interval times must be greater than zero.");
		}
	}

	private void btnTimePressed() {
		/* Create an intent to launch the time prompt activity now */
		Intent intent = new Intent(this, ZtTimePrompt.class);

		intent.putExtra("offset", mOffset);
		int pos = mTypeSpn.getSelectedItemPosition();
		String title;
		// Positions follow typeList in onCreate: 0 From Start, 1 Before End, 2 Repeat Every.
		// Reordering one list without the other mislabels the prompt.
		if (pos == 0) {
			title = "From Start";
		} else if (pos == 1) {
			title = "Before End";
		} else {
			title = "Repeat Every";
		}
		intent.putExtra("标题", title);

		/* Launch the sub-activity for result so we can read the return value */
		startActivityForResult(intent, ACTIVITY_PROMPT_TIME);    	
	}

	private void playSound() {
		if (!mDontPlaySound) {
			int sound = getSelectedSoundRefId();
			mPlayer.playSound(sound, false,
					mVolumeSb.getProgress(), 
					mStrikesSpn.getSelectedItemPosition() + 1);
			// Shown only while a sound plays. soundPlayerFinishedPlaying and the silence button
			// hide it again.
			mSilenceBtn.setVisibility(View.VISIBLE);
		}
	}        

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPlayer.stopSound();

		// Closes the adapter opened in onCreate.
		mDbHelper.close();
	}

	private void updateOffsetDisplay() {
		mTimeButton.setText(" " + ZtUtil.getOffsetString(mOffset));
	}

	private void setInitialValues() {
		/* If provided, set initial values before accepting changes from spinners */
		if (item != null) {
			/* Set "mOffset" value for when OK button pressed to save */
			mOffset = item.offset;

			/* Set values of spinners and seekbar to match value passed in */
			mDontPlaySound = true;
			mTypeSpn.setSelection(item.type);
			setSelectedSoundRefId(item.sound);
			// Stored strikes are 1..3 and spinner positions are 0..2, the reverse of the +1 in
			// onOk. For example, 2 strikes selects position 1.
			mStrikesSpn.setSelection(item.strikes - 1);
			mVolumeSb.setProgress(item.volume);
			mDontPlaySound = false;
		} else {
			/* Set some defaults */
			mOffset = 60;
		}
		updateOffsetDisplay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);    	  

		Bundle extras;
		if (intent == null) {
			extras = null;
		} else {
			extras = intent.getExtras();    	    	
		}
		if (extras != null) {
			// -1 means the extra is absent, and the offset is left unchanged. requestCode and
			// resultCode are not checked, so any returned "offset" is applied.
			int offset = extras.getInt("offset", -1);
			if (offset != -1) {
				mOffset = offset;
				updateOffsetDisplay();
			}
		}
	}    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_interval);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		setTitle("冥想定时器 - 新间隔铃声");

		// Create the database helper
		mDbHelper = new ZtDbAdapter(this);
		mDbHelper.open();
		mIntervals = mDbHelper.getAllIntervalAlerts();

		mOkButton = (Button) findViewById(R.id.ok);
		mTimeButton = (Button) findViewById(R.id.ni_time);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mDeleteButton = (Button) findViewById(R.id.delete);
		mStrikesSpn = (Spinner) findViewById(R.id.strikes);
		mSoundSpn = (Spinner) findViewById(R.id.sound);
		mTypeSpn = (Spinner) findViewById(R.id.type);
		mVolumeSb = (SeekBar) findViewById(R.id.volume);
		mSilenceBtn = (Button) findViewById(R.id.silence);

		mVolumeSb.setOnSeekBarChangeListener(mSbOnChange);
		mSilenceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stopSound();
				mSilenceBtn.setVisibility(View.GONE);
			}
		});
		mTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				btnTimePressed();
			}
		});
		mSilenceBtn.setVisibility(View.GONE);

		/* Create an array for the type spinner */
		ArrayList<String> typeList = new ArrayList<String>();
		typeList.add("From Start");
		typeList.add("Before End");
		typeList.add("Repeat Every");

		// Now create an array adapter and set it to display using the type spinner
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, typeList);
		mTypeSpn.setAdapter(typeAdapter);
		mTypeSpn.setSelection(2);

		/* Create an array for the strikes spinner */
		ArrayList<String> strikesList = new ArrayList<String>();
		String singularWord = getResources().getString(R.string.strike_singular);
		String pluralWord = getResources().getString(R.string.strike_plural);
		for (int i = 1; i <= 3; i++) {
			String pluralOrSingular = i == 1 ? singularWord : pluralWord;
			strikesList.add(i + " " + pluralOrSingular);
		}

		// Now create an array adapter and set it to display using the strikes spinner
		ArrayAdapter<String> strikesAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, strikesList);
		mStrikesSpn.setAdapter(strikesAdapter);
		mStrikesSpn.setOnItemSelectedListener(mStrikesOnItemSelected);            

		/* Set a custom list of sounds onto this alert */
		/* Now create an array adapter and set it to display using our row */
		ArrayAdapter<String> soundAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line,
				mSoundManager.getSoundNames(ZtSoundManager.LIST_ALL));
		mSoundSpn.setAdapter(soundAdapter);            
		mSoundSpn.setOnItemSelectedListener(mSoundOnItemSelected);            

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stopSound();
				finish();
			}
		});

		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each exit path stops the preview first, so it does not keep playing after the
				// screen closes.
				mPlayer.stopSound();
				onOk();
			}
		});

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stopSound();
				onDelete();
			}
		});

		SharedPreferences settings = getSharedPreferences("ZenTimerPrefs", MODE_PRIVATE);
		// Same key and default that ZtOptions reads and writes.
		int si = settings.getInt("strike_interval", ZenTimer.DEFAULT_STRIKE_INTERVAL);
		mPlayer.setStrikeInterval(si);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			long id = extras.getLong("id", -1);
			if (id != -1) {
				item = mDbHelper.getIntervalAlert(id);
				setTitle("冥想定时器 - 编辑间隔铃声");
			}
		}

		if (item == null) {
			// Delete is offered only when an existing alert was loaded, so reallyDelete always has
			// a non-null item.
			mDeleteButton.setVisibility(View.GONE);
		}
		// Runs after the adapters are attached, so the setSelection calls have items to select.
		setInitialValues();
	}
}
