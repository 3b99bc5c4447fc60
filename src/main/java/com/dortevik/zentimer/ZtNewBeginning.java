/*
 * Edits the optional beginning bell: whether it is on, its delay in 5-second steps, its sound,
 * volume and strike count. onCreate fills the spinners, loads any stored bell into mData, and
 * setControls copies it, or the defaults, into the widgets. Changing the sound, strikes or volume
 * previews through mPlayer, which calls soundPlayerFinishedPlaying to hide the silence button when
 * playback ends. onOk replaces the stored bell in ZtDbAdapter and finishes with RESULT_OK; cancel
 * finishes without setting a result.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ZtNewBeginning extends Activity implements ZtSoundPlayerDelegate {
	/**
	 * The stored bell from getBeginningInterval; null means none is saved and the defaults apply.
	 */
	private IntervalAlertData mData;
	
	private ZtDbAdapter mDbHelper = null;

	private Button mOkButton;
	private Button mSilenceBtn;
	private Button mCancelButton;
	
	private ToggleButton mActive;
	private LinearLayout mControls;
	private Spinner mSecondsSpn;
	private Spinner mStrikesSpn;
	private Spinner mSoundSpn;
	private SeekBar mVolumeSb;

	/**
	 * Swallow the first onItemSelected from each spinner, which comes from its initial selection
	 * rather than the user, so opening the screen plays nothing.
	 */
	private Boolean mInitialSoundSelect = true;
	private Boolean mInitialStrikesSelect = true;
	
	private ZtSoundManager mSoundManager = null;
	
	// Return the sound ref id selected in the spinner
	private int getSelectedSoundRefId() {
		// Spinner positions map to ref ids through the same LIST_ALL ordering that filled the
		// adapter's names in onCreate.
		int soundIndex = mSoundSpn.getSelectedItemPosition();
		return mSoundManager.refIdForIndex(ZtSoundManager.LIST_ALL, soundIndex);
	}
	
	// Set the spinner based on the selected sound
	private void setSelectedSoundRefId(int refId) {
		int soundIndex = mSoundManager.listIndexForRefId(ZtSoundManager.LIST_ALL, refId);
		// Passing false selects the item without animating.
		mSoundSpn.setSelection(soundIndex, false);		
	}
	
	public void soundPlayerFinishedPlaying() {
		mSilenceBtn.setVisibility(View.GONE);
	}
	
	// Handle changes to sound selection
    private AdapterView.OnItemSelectedListener mSoundOnItemSelected = new AdapterView.OnItemSelectedListener() {
    	public void onItemSelected(AdapterView parent, View v, int position, long id) {
    		if (mInitialSoundSelect) { // have to ignore the 1st call
    			mInitialSoundSelect = false;
    			return;
    		}
			playSound();
    	}

        public void onNothingSelected(AdapterView parent) {
        }
      };

  	private AdapterView.OnItemSelectedListener mStrikesOnItemSelected = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
    		if (mInitialStrikesSelect) { // have to ignore the 1st call
    			mInitialStrikesSelect = false;
    			return;
    		}
    		playSound();
    	}

        public void onNothingSelected(AdapterView parent) {
        }
      };
      
      private SeekBar.OnSeekBarChangeListener mSbOnChange = new SeekBar.OnSeekBarChangeListener() {
    	  public void onStopTrackingTouch (SeekBar seekBar) {
    		  playSound();
    	  }
    	  public void onStartTrackingTouch (SeekBar seekBar) {
    	  }
    	  public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
    	  }
      };

	/**
	 * Gets this activity both as its context argument and as the delegate that is told when
	 * playback finishes.
	 */
	private ZtSoundPlayer mPlayer = new ZtSoundPlayer(this, this);

      /**
       * The stored bell is always deleted first, so turning the toggle off and pressing OK removes
       * it; a new record is written only when the toggle is on.
       */
      private void onOk() {
    	mPlayer.stopSound();
      	
      	mDbHelper.deleteBeginningBell();
      	
      	if (mActive.isChecked()) {
	      	int sec = mSecondsSpn.getSelectedItemPosition();
	      	// Spinner position n means n*5 seconds, matching the labels built in onCreate:
	      	// position 1 gives 5 and position 29 gives 145.
	      	int delay = sec * 5; // 5 seconds each
	      	
	      	IntervalAlertData ia = new IntervalAlertData();
	      	ia.offset = 0; // n/a
	      	ia.delay = delay;
	      	ia.sound = getSelectedSoundRefId();
	      	ia.flags = ""; // none
	      	ia.type = IntervalAlertData.TYPE_BEGINNING_BELL;
	      	ia.volume = mVolumeSb.getProgress();
	      	// Positions 0 to 2 map to 1 to 3 strikes.
	      	ia.strikes = mStrikesSpn.getSelectedItemPosition() + 1;
	      	
	      	mDbHelper.createIntervalAlert(ia);
      	}
      	
      	Intent i = new Intent();
      	// Cancel finishes without calling setResult, so only this path reports RESULT_OK to the
      	// caller.
      	setResult(RESULT_OK, i);
      	
      	finish();
      }

  	  private void onChangeActive() {
  		  mPlayer.stopSound();
  		  // INVISIBLE keeps the controls' space in the layout, so the screen does not jump when
  		  // toggling.
  		  mControls.setVisibility(mActive.isChecked() ? View.VISIBLE : View.INVISIBLE);
  	  }
  	  
      /**
       * Without stored data the defaults are off, the first sound, a 5-second delay and one
       * strike, with volume left as the layout sets it. Stored data reverses onOk's conversions,
       * e.g. delay 15 selects position 3 and 2 strikes selects position 1.
       */
      private void setControls() {
    	  if (mData == null) { // control defaults
    		  mActive.setChecked(false);
    		  mSoundSpn.setSelection(0);
    		  mSecondsSpn.setSelection(1);
    		  mStrikesSpn.setSelection(0);
    	  }
    	  else {
    		  mActive.setChecked(true);
    		  setSelectedSoundRefId(mData.sound);
    		  mSecondsSpn.setSelection(mData.delay / 5);
    		  mVolumeSb.setProgress(mData.volume);
    		  mStrikesSpn.setSelection(mData.strikes - 1);
    	  }
    	  
    	  // setChecked does not fire the click listener, so visibility is synced here by hand.
    	  onChangeActive();
      }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mPlayer.stopSound();
		mDbHelper.close();
	}

	/**
	 * Built in the constructor so the sound list exists before onCreate asks it for names.
	 */
	public ZtNewBeginning() {
		mSoundManager = new ZtSoundManager();
	}
	
	private void playSound() {
		int volume = mVolumeSb.getProgress();
		// Previews with the current volume and strike count; the silence button stays visible
		// until it is pressed or the player reports the end.
		mPlayer.playSound(getSelectedSoundRefId(), false, volume, mStrikesSpn.getSelectedItemPosition() + 1);
		mSilenceBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_beginning);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setTitle("冥想定时器 - 开始铃声");
		
		mDbHelper = new ZtDbAdapter(this);
		mDbHelper.open();

		mOkButton = (Button) findViewById(R.id.ok);
		mSilenceBtn = (Button) findViewById(R.id.silence);
		mCancelButton = (Button) findViewById(R.id.cancel);

		mVolumeSb = (SeekBar) findViewById(R.id.volume);
		mVolumeSb.setOnSeekBarChangeListener(mSbOnChange);

		mSecondsSpn = (Spinner) findViewById(R.id.seconds);
		mStrikesSpn = (Spinner) findViewById(R.id.strikes);
		mSoundSpn = (Spinner) findViewById(R.id.sound);
		mActive = (ToggleButton) findViewById(R.id.active);
		mControls = (LinearLayout) findViewById(R.id.bb_controls);

		// Spinner for seconds
		ArrayList<String> secondsList = new ArrayList<String>();
		// 30 entries, labelled from 0 to 145 seconds in steps of 5.
		for (int i = 0; i < 30; ++i) {
			secondsList.add(i*5 + " 秒延迟");
		}
		ArrayAdapter<String> secondsAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, secondsList);
		mSecondsSpn.setAdapter(secondsAdapter);
		
		// Spinner for strikes
		ArrayList<String> strikesList = new ArrayList<String>();
		String w1 = getResources().getString(R.string.strike_singular);
		String w2 = getResources().getString(R.string.strike_plural);
		for (int i = 1; i <= 3; ++i) {
			// The singular word is used only for a count of 1.
			String w = (i == 1) ? w1 : w2;
			strikesList.add(i + " " + w);
		}
		ArrayAdapter<String> strikesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, strikesList);
		mStrikesSpn.setAdapter(strikesAdapter);
	
		mStrikesSpn.setOnItemSelectedListener(mStrikesOnItemSelected);

		// Silence Button
		mSilenceBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stopSound();
				mSilenceBtn.setVisibility(View.GONE);
			}
		});
		// Hidden until a preview starts.
		mSilenceBtn.setVisibility(View.GONE);

		// Spinner for sound selection
		ArrayAdapter<String> soundAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mSoundManager.getSoundNames(ZtSoundManager.LIST_ALL));
		mSoundSpn.setAdapter(soundAdapter);

		mSoundSpn.setOnItemSelectedListener(mSoundOnItemSelected);
    	// Loaded before setControls needs it; null when no beginning bell is stored.
    	mData = mDbHelper.getBeginningInterval();

		// Cancel Button
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPlayer.stopSound();
				finish();
			}
		});
		
		// Active button
		mActive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onChangeActive();
			}
		});
		
		// Ok button
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		
        SharedPreferences settings = getSharedPreferences("ZenTimerPrefs", 0);
        // The gap between strikes comes from the "strike_interval" preference, so previews space
        // strikes the way the stored setting does.
        int si = settings.getInt("strike_interval", ZenTimer.DEFAULT_STRIKE_INTERVAL);
        
        mPlayer.setStrikeInterval(si);
		
		// Runs last, because it needs the filled adapters, mData and the player's strike interval.
		setControls();
	}
	
}
