/*
 * Runs a meditation timer screen. The user picks a bell, strike count, duration, an optional
 * beginning bell and interval bells, and these are kept in preferences and the database helper.
 * Starting the timer computes wall-clock end times and posts mUpdateTimeTask every 100 ms. That
 * task moves through an optional pre-delay phase and then the main phase, ringing interval bells
 * on the way, and at the end calls timerDone, which opens a result dialog and writes a log record.
 * Run state goes to preferences in onStop and is rebuilt in onCreate, and setState keeps the wake
 * lock, screen flags, orientation and airplane mode in step with the state.
 */
package com.dortevik.zentimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ZenTimer extends Activity implements ZtSoundPlayerDelegate, BellGalleryDelegate  {
    
    public static final boolean ANDROID_MARKET_BUILD = true;
    /**
     * Fallback for the strike_interval preference that loadOptionPreferences passes to the sound
     * player.
     */
    public static final int DEFAULT_STRIKE_INTERVAL = 2000;
    public static final int MENU_ITEM_OPTIONS = 1;
    public static final int NUM_SOUNDS = 6;
    private static final String PAID_PACKAGE_NAME = "com.dortevik.zentimer";
    private static final String SPLASH_HTML = "<html><body style=\"background-color: #444444; color: #aaaa00;\"><div style=\"text-align: center;\"><div style=\"font-size: 140%; font-family: serif;\"><br/><b>Insight Timer</b></div><br/>By Example Software &copy 2011<br/><br/><a style=\"color: #ffffff;\" href=\"http://software-maker.example\">software-maker.example</a><br/><br/></body></html>";
    public static final String TAG = "22ZenTimer";
    
    // Activity request codes
    private final int ACTIVITY_DONE_DIALOG = 0;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * ACTIVITY_CONNECT has no case there, so its result is ignored.
	 */
	private final int ACTIVITY_OPTIONS = 1;
	private final int ACTIVITY_INTERVALS = 2;
	private final int ACTIVITY_BEGINNING = 3;
	private final int ACTIVITY_FUNCTIONS = 4;
	private final int ACTIVITY_PRESETS = 5;
	private final int ACTIVITY_CONNECT = 6;
	private final int ACTIVITY_CONFIG = 7;
	private final int ACTIVITY_DURATION = 8;
	private final int ACTIVITY_SAVE_PRESET = 9;
	
    private final int MENU_OPTIONS = 0;
	private final int MENU_HELP = 1;	
	
	/**
	 * STATE_CANCELLED is never stored because setState turns it into STATE_STOPPED. STATE_NONE is
	 * used only in onCreate to force a transition. The two STARTING states last one tick, until
	 * mUpdateTimeTask picks mCurrentEndTime and switches to the matching RUNNING state.
	 */
	private final int STATE_NONE = -1;
	private final int STATE_RUNNING = 0;
	private final int STATE_STOPPED = 1;
	private final int STATE_STARTING = 2;
	private final int STATE_CANCELLED = 3;
	private final int STATE_STARTING_PRE = 4;
	private final int STATE_RUNNING_PRE = 5;
	
	// Views
	private TextView mMessage = null;
	private TextView mTimeDisp = null;
    
	private TextView mBbLabel = null;
	private TextView mBbValue = null;
	private TextView mStrikeOne = null;
	private TextView mStrikeTwo = null;
	private TextView mStrikeThree = null;
	   
	private TextView mIntLabel = null;
	private TextView mIntValue = null;
	
	private ImageView mImage;
	private TextView mBlank;
	private ImageView mMute;
    private BellGallery mBellGallery;
    
	private TextView mDurationValue;
	private TextView mConfigSoundText;
	
	private Button mStart;
	private Button mStop;
	private Button mPause;
	
	private Button mHomeBtn;
	private Button mProfileBtn;
	
	
	// Timing related
    private Calendar mPauseTime = null;
    /**
     * Wall-clock end of the main period, including any beginning-bell delay; null when no timer is
     * set. mPauseTime holds the moment pause was pressed, or null while not paused.
     */
    private Calendar mEndTime = null;
    /**
     * Wall-clock end of the beginning-bell delay, or null when there is no beginning bell.
     */
    private Calendar mPreEndTime = null;
    /**
     * Holds the same Calendar object as mPreEndTime or mEndTime, not a copy, so when
     * onPauseButtonPressed shifts those on resume, this shifts too.
     */
    private Calendar mCurrentEndTime = null;
    
	private Animation mAnimFadeIn;
	private Animation mAnimFadeOut;
    /**
     * Created on the main thread, so the tick task and the other posted runnables can touch views
     * directly.
     */
    private Handler mUpdateHandler = new Handler();
    
	// Alert dialogs
	private AlertDialog mSplash;
	private AlertDialog mAlertDialogProfileName;
    
    // Options
    private boolean mDim; 
    private boolean mAirplaneMode;
    private boolean mVibrate;
    private boolean mLogIncomplete;
    private boolean mRepeat;
    private boolean mDarkUntilTouch = true;
    private boolean mHideControls;
    
    private int mSound;
    private int mStrikes;
    private String mDoneMessage;
    
    // Current state var
    private int mState = STATE_STOPPED;
    
    // Beginning bell
  	private IntervalAlertData mBeginningAlert = null;
  	/**
  	 * Reads the database on every call, while mBeginningAlert keeps the alert chosen for the
  	 * current run.
  	 */
  	private IntervalAlertData getBeginningAlert() {
  		return mDbHelper.getBeginningInterval();
  	}
  	private boolean mNoSample = false;
  	
  	// Hold on to activity for log
    private String mActivity = "冥想";
    /**
     * Empty when the start button is used, set by loadPreset, and persisted as active_preset so a
     * restored run logs under the same name.
     */
    private String mPresetNameForLog = "";
      
    private void hideSilence() {
   		mMute.setVisibility(View.INVISIBLE);
   	}
   	
	/**
	 * Player callback: the mute icon shown by playSample is hidden once playback ends.
	 */
	public void soundPlayerFinishedPlaying() {
		hideSilence();
	}

   	/**
   	 * Logs a completed session with the full duration. The start time is the end time minus mTime
   	 * seconds, and mEndTime includes the beginning delay, so the logged start is when the main
   	 * period began. For example, a start at 10:00:00 with 600 s and a 10 s delay gives an end of
   	 * 10:10:10 and a logged start of 10:00:10.
   	 */
   	private void createLogRecord() {
        LogRecordData lr = new LogRecordData();
        lr.duration = mTime;
        
        long endMs = mEndTime.getTimeInMillis();
        endMs = endMs - (1000 * mTime);
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(endMs);
        lr.startTime = tmp.getTime();
        
        lr.notes = "";
        lr.flags = "";
        lr.profileName = mPresetNameForLog;
        lr.activity = mActivity;
        Log.i(TAG,"Profile: " + lr.profileName);
        mDbHelper.createLogRecord(lr);
        sendPendingData();
    }
   	
   	private void sendPendingData() {
   		mSendDataUtil.sendPendingData(this,mDbHelper);        
    }

   	/**
   	 * Where to go after a finished session depends on ZtUtil.getStartPage. 0 opens the home screen
   	 * and 2 opens presets, each without animation, and then this screen finishes. 1 keeps this
   	 * screen. Any other value finishes without starting anything.
   	 */
   	private void goToStartPage() {
   		int sp = ZtUtil.getStartPage();
   		Intent i = null;
   		
   		if (sp == 1) {
   			// If last page, then we are done
   		} else {
   			// If home page, then we go back
   			if (sp == 0) {
   				i = new Intent(this, ZtHome.class);
   	   		} else if (sp == 2) {
   	   			i = new Intent(this, ZtPresets.class);
   	   		}

   	   		if (i != null) {
   	   			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
   	   			startActivity(i);
   	   		}
   			finish();
   		}
   	}
   	
   	/**
   	 * Logs a stopped session with only the time actually sat. The remaining time is frozen while
   	 * paused, as in the tick task, and the elapsed time is mTime minus the remaining whole
   	 * seconds. For example, with mTime 600 and 250,400 ms left, 250 s remain and 350 are logged.
   	 * The "A" flag tells these records apart from completed ones, whose flags are empty.
   	 */
   	private void createIncompleteLogRecord() {
   		Calendar cTime = Calendar.getInstance();
        long timeLeft = mCurrentEndTime.getTimeInMillis() - cTime.getTimeInMillis();
        
        if (mPauseTime != null) {
        	timeLeft += (cTime.getTimeInMillis() - mPauseTime.getTimeInMillis());
        }
        
        long seconds = timeLeft / 1000;
        long secondsElapsed = mTime - seconds;
		
        LogRecordData lr = new LogRecordData();
        lr.duration = (int) secondsElapsed;
        
        // The logged start is the scheduled end moved back by the session's duration.
        long endMs = mCurrentEndTime.getTimeInMillis();
        endMs = endMs - (1000 * mTime);
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(endMs);
        lr.startTime = tmp.getTime();
        
        lr.notes = "";
        lr.flags = "A";
        lr.activity = mActivity;
        lr.profileName = mPresetNameForLog;
        mDbHelper.createLogRecord(lr);
        sendPendingData();
   	}
    
    /**
     * Plays the done bell at full volume, repeating if that option is on. Ticking has already
     * stopped because the caller returns without reposting, and the state stays RUNNING until the
     * done dialog returns. Brightness comes back now only when the screen is not meant to stay
     * dark until touched.
     */
    private void timerDone() {    	
    	playSound(mSound,mRepeat,100,mStrikes);
    	
    	// Bring brightness back up
    	if (mDim && (! mDarkUntilTouch)) {
        	setBrightness(-1);
    	}

    	// Show done
    	Intent i = new Intent(this, ZtDoneDialog.class);
    	i.putExtra("MSG", mDoneMessage);
    	startActivityForResult(i,ACTIVITY_DONE_DIALOG);
    	
        // Create a log record
        createLogRecord();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each case refreshes only what the child screen could have changed.
        switch(requestCode) {
        
        // The done dialog closing ends the session: it restores brightness, drops keep-screen-on,
        // silences a repeating done bell, marks the state stopped and then navigates.
        case ACTIVITY_DONE_DIALOG:
        	setBrightness(-1);
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	stopSound();
        	setState(STATE_STOPPED);
        	goToStartPage();
        	break;

        case ACTIVITY_OPTIONS:
            if (intent != null) {
            	loadOptionPreferences();
            	// NO BREAK here!
            }
            
        // Reached from the interval and beginning-bell editors and, by falling through, from
        // options. The active list is reloaded before setBellText counts it.
        case ACTIVITY_INTERVALS:
        case ACTIVITY_BEGINNING:
            getActiveIntervalList();
            setBellText();
            break;
            
        case ACTIVITY_FUNCTIONS:
        	loadOptionPreferences();
        	break;
        	
        // The save screen returns the chosen name in the "name" extra; a null name saves nothing.
        case ACTIVITY_SAVE_PRESET:
        	if (resultCode == RESULT_OK) {
        		Bundle extras = intent.getExtras();
        		String saveName = extras.getString("name");
        		if (saveName != null) {
        			savePreset(saveName); 
        		}
        	}
        	break;
        	
        // setBellText ends by calling onStrikesSelected with mStrikes, which is already updated
        // here, so no sample sound plays.
        case ACTIVITY_CONFIG:
        	if (resultCode == RESULT_OK) {
        		Bundle extras = intent.getExtras();
        		mSound = extras.getInt("sound_ref_id");
        		mStrikes = extras.getInt("num_strikes");
        		setBellText();
        	}
        	break;

        // The duration comes back in seconds under the "offset" key.
        case ACTIVITY_DURATION:
        	if (resultCode == RESULT_OK) {
        		Bundle b = intent.getExtras();
        		mTime = b.getInt("offset");
        		setBellText();
        	}
        	break;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {    	
    	return super.onTouchEvent(event);
    }
    
    private void confirmDone() {
    	stopSound();
    }
    
    private void stopSound() {
    	mPlayer.stopSound();
    }

    private void showDone() {
        // TODO: Externalize me
        TextView msg = new TextView(this);
        msg.setText("定时器结束");
        msg.setPadding(72,20,72,20);
        msg.setTextSize(18);
        
        new AlertDialog.Builder(this)
        .setView(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmDone();
            }
        })
        .show();
   }
    
    /**
     * Posted by startTimer one second after start when airplane mode is enabled.
     */
    private final Runnable mTurnOnAirplaneModeTask =
    		new Runnable() {
    	   public void run() {
    		   turnOnAirplaneMode();
    	   }
       };

    private void turnOnAirplaneMode() {
    	checkAirplaneMode(true);
    }
    
    /**
     * The beginning bell never repeats and uses its own volume and strike count.
     */
    private void beginningTimerDone() {
    	if (mBeginningAlert != null) {
    		playSound(mBeginningAlert.sound,false,mBeginningAlert.volume,mBeginningAlert.strikes);
    	}
    }

    /**
     * Used by brightenScreen: two seconds later it dims again, but only if a timer is still
     * running in either phase.
     */
    private final Runnable mDimTask =
    		new Runnable() {
    		   public void run() {
        		   Log.i(TAG,"in mDimTask");
    			   if ((mState == STATE_RUNNING) ||
    				   (mState == STATE_RUNNING_PRE)
    				) {
    				   setBrightness(0.01f);
    			   }
    		   }
       };
       
    /**
     * Posted by showControls. After TOUCH_SHOW_DURATION it fades out and hides stop and pause, and
     * the time section too when hide-controls is on, then dims again if dimming is enabled. A
     * stopped timer is left alone.
     */
    private final Runnable mShowControlsTask =
    		new Runnable() {
     		   public void run() {
     			   if (mState != STATE_STOPPED) {
     				   if (mHideControls) {
     					   mTimeSection.startAnimation(mAnimFadeOut);
     				   }
    				   mStop.startAnimation(mAnimFadeOut);
    				   mPause.startAnimation(mAnimFadeOut);
    				   if (mHideControls) {
    					   mTimeSection.setVisibility(View.GONE);
    				   }
    				   mStop.setVisibility(View.GONE);
    				   mPause.setVisibility(View.GONE);
    				   
    			   		if (mDim) {
    			   			setBrightness(0.01f);
    			   		}
     			   }
     		   }
        };
       
    /**
     * Called on start and on image touch. It restores brightness, shows and fades in the controls,
     * and schedules them to hide again after TOUCH_SHOW_DURATION ms.
     */
    private void showControls() {
    	Log.i(TAG,"^^^^^^^^ in showControls()");
    	// If it is dim, bring it up
    	if (mDim) {
        	setBrightness(-1);
        }
    	mTimeSection.setVisibility(View.VISIBLE);
		mStop.setVisibility(View.VISIBLE);
		mPause.setVisibility(View.VISIBLE);
		mStop.startAnimation(mAnimFadeIn);
		mPause.startAnimation(mAnimFadeIn);
		if (mHideControls) {
			mTimeSection.startAnimation(mAnimFadeIn);
		}    	
        Handler h1 = new Handler();
		h1.postDelayed(mShowControlsTask, TOUCH_SHOW_DURATION);
    }
    
    /**
     * -1 hands brightness back to the system setting, and 0.01f is the near-black level used while
     * dimmed.
     */
    private void setBrightness(float val) {
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = val;
        getWindow().setAttributes(lp);
    }

    /**
     * Does nothing unless the airplane option is on. It switches airplane mode on while running,
     * only if it is not already on, and switches it off otherwise.
     */
    private void checkAirplaneMode(boolean timerRunning) {
    	if (mAirplaneMode) {
    		if (timerRunning) {
    			if (! ZtUtil.isAirplaneModeOn(this)) {
    				ZtUtil.setAirplaneMode(this, true);
    				Toast.makeText(this, "Wireless connections disabled", Toast.LENGTH_SHORT).show();
    			}
    		} else {
    			if (ZtUtil.isAirplaneModeOn(this)) {
    				ZtUtil.setAirplaneMode(this, false);
    			}
    		}
    	}
    }
    
	/**
	 * The only place mState changes outside onCreate, so side effects follow each transition.
	 * Setting the same state again does nothing.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			// If we are changing to starting or running, make sure we acquire a wake lock
			if ((newState == STATE_RUNNING) ||
			    (newState == STATE_RUNNING_PRE)	
			   ) {
				// The wake lock is acquired only if not already held, so repeated RUNNING
				// transitions never stack acquisitions.
				if ((mWakeLock != null) && (! mWakeLock.isHeld())) {
					mWakeLock.acquire();
					Log.i(TAG,"GOT WL");
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			// Convert cancelled to stopped
			boolean wasCancelled = false;
			// Cancelling is stored as stopped, but the flag still forces brightness to be restored
			// below.
			if (newState == STATE_CANCELLED) {
				wasCancelled = true;
				newState = STATE_STOPPED;
			}
			
			// If we are changing from running to something else, make sure we release a wake lock
			if ((newState == STATE_STOPPED)) {
				if ((mWakeLock != null) && (mWakeLock.isHeld())) {
					mWakeLock.release();   
					Log.i(TAG,"RELEASED WL");
				}
				
				// Check if we need to restore brightness
				if (mDim && ((! mDarkUntilTouch) || wasCancelled)) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        	setBrightness(-1);
				} else if (! mDim) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				// Portrait is enforced while stopped, and any orientation is allowed during a run.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				checkAirplaneMode(false);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				
				// Check if we need to turn on airplane mode
				if (newState == STATE_RUNNING) {
					checkAirplaneMode(true);
				}
			}
			
			// Assigned before changeState because changeState reads mState.
			mState = newState;
			changeState();
		}
	}
	
    /**
     * Session length in seconds, as the 1000 * mTime conversions show.
     */
    private int mTime = 30;
    private boolean mInitialSoundSelect = true;
    private boolean mInitialStrikesSelect = true;
    /**
     * Index of the next entry in mIntervalPlayList to ring; it is persisted as next_int.
     */
    private int mNextInterval;
    /**
     * Active alerts from the database, without the beginning bell, as loaded by
     * getActiveIntervalList.
     */
    private ArrayList mIntervalList = new ArrayList();
    private ArrayList mIntervalPlayList;
    private ZtSoundPlayer mPlayer = new ZtSoundPlayer(this, this);
    private ZtDbAdapter mDbHelper = null;
    private boolean mHasImage = false;
    private ZtSoundManager mSoundManager = new ZtSoundManager();
    /**
     * Partial wake lock, acquired in RUNNING states and released on stop and in onDestroy.
     */
    private PowerManager.WakeLock mWakeLock = null;
    private Uri mImageUri = null;
    private ZtSendDataUtil mSendDataUtil = new ZtSendDataUtil();
    
    /**
     * Any exception from dismiss, including a null mSplash, is swallowed.
     */
    private final Runnable mClearSplashTask =
	    new Runnable() {
		   public void run() {
			   try {
				   mSplash.dismiss();
			   } catch (Exception e) {}
		   }
    };


    /**
     * Copies a stored profile into the fields and rewrites the database's beginning bell and
     * interval rows from it. Returns false without changes when the id is not found.
     */
    private boolean loadPreset(int id) {
    	ProfileData pd  = mDbHelper.getProfile(id);
    	if (pd != null) {
    		mNoSample = true;
    		mTime = pd.duration;
    		mSound = pd.sound;
    		mStrikes = pd.strikes;
    		mNoSample = false;
    		
    		// Rebuild the beginning alert
    		mDbHelper.deleteBeginningBell();
    		if (pd.bbOn) {
    			IntervalAlertData ia = new IntervalAlertData();
    			ia.offset = 0;
    			ia.delay = pd.bbDelay;
    			ia.sound = pd.bbSound;
    			ia.flags = "";
    			// getActiveIntervalList excludes the beginning bell from the interval list.
    			ia.type = IntervalAlertData.TYPE_BEGINNING_BELL;
    			ia.volume = pd.bbVolume;
    			ia.strikes = pd.bbStrikes;
    			mDbHelper.createIntervalAlert(ia);
    		}
    		
    		// Rebuild the intervals
    		mDbHelper.deleteAllIntervalAlerts();
    		Iterator i = pd.intervals.iterator();
    		while (i.hasNext()) {
    			ProfileIntervalData pid = (ProfileIntervalData) i.next();
    			IntervalAlertData iad = new IntervalAlertData();
    			iad.offset = pid.offset;
    			iad.sound = pid.sound;
    			iad.volume = pid.volume;
    			iad.strikes = pid.strikes;
    			iad.type = pid.type;
    			iad.flags = pid.flags;
    			mDbHelper.createIntervalAlert(iad);
    		}
    		
    		// Rebuild display
    		getActiveIntervalList();
    		mPresetNameForLog = pd.name;
    		setBellText();
    		return true;
    	}
    	return false;
    }
    
    /**
     * The preset name is cleared so a manual start is not logged under a preset loaded earlier.
     */
    private void startTimerButtonPressed() {
    	mPresetNameForLog = "";
    	startTimer();
    }
    
    /**
     * Acts only when stopped. With a beginning bell, the pre phase ends after its delay and the
     * main end moves back by the same delay. For example, mTime 600 and a 10 s delay give a pre
     * end 10 s away and a main end 610 s away.
     */
    private void startTimer() {
    	if (mState == STATE_STOPPED) {
	    	int preDelay = 0;
	    	IntervalAlertData ba = getBeginningAlert();
	    	if (ba != null) {
	    		mPreEndTime = Calendar.getInstance();
	    		long msPre = mPreEndTime.getTimeInMillis();
	    		msPre += (1000 * ba.delay);
	    		mPreEndTime.setTimeInMillis(msPre);
	    		preDelay = ba.delay;
	    		setState(STATE_STARTING_PRE);
	    		mBeginningAlert = ba;
	    	} else {
	    		mPreEndTime = null;
	    		setState(STATE_STARTING);
	    		mBeginningAlert = null;
	    	}
	    	
	    	mEndTime = Calendar.getInstance();
	    	long ms = mEndTime.getTimeInMillis();
	    	ms += (1000 * (mTime + preDelay));
	    	mEndTime.setTimeInMillis(ms);
	    	
	    	sendConnectStartMessage(mTime,preDelay);
	    	
	    	// Turn on airplane mode after a short delay
	    	Handler h1 = new Handler();
	    	if (mAirplaneMode) {
	    		h1.postDelayed(mTurnOnAirplaneModeTask, 1000);
	    	}
	    	
	    	// Runs after both end times are set, since the first tick reads them.
	    	startCore();
    	}
	}
       
    /**
     * Each launcher for another screen first silences any sample and hides the mute icon.
     */
    private void onIntervals() {
    	stopSound();
    	hideSilence();
        
        Intent i = new Intent(this, ZtIntervals.class);
        startActivityForResult(i,ACTIVITY_INTERVALS);
    }
        
    private void onHelp() {
    	stopSound();
    	hideSilence();
    	
        Intent i = new Intent(this, ZtHelp.class);
        startActivity(i);
    }
    
	/**
	 * Opens the preset name prompt; the returned name goes to savePreset in onActivityResult.
	 */
	private void onProfiles() {
		stopSound();
		hideSilence();

		Intent i = new Intent(this, ZtPresetSave.class);
		startActivityForResult(i, ACTIVITY_SAVE_PRESET);
    }
    
    /**
     * Returns one more than the largest existing sequence. Sequences 1, 4 and 2 give 5, and no
     * profiles give 1.
     */
    private int getNextProfileSequence() {
    	int last = 0;
    	ArrayList list = mDbHelper.getAllProfiles();
    	Iterator i = list.iterator();
    	while (i.hasNext()) {
    		ProfileData pd = (ProfileData) i.next();
    		if (pd.sequence > last) {
    			last = pd.sequence;
    		}
    	}
    	last += 1;
    	return last;
    }
    
	/**
	 * Saves the current settings under a name, overwriting a profile that has the same name.
	 * Interval rows are copied from getAllIntervalAlerts, not from the filtered mIntervalList.
	 */
	private void savePreset(String name) {
		Log.i(TAG, "in savePreset");
		
		ProfileData prof = mDbHelper.getProfileByName(name);
		if (prof == null) {
			prof = new ProfileData();
		}

		prof.duration = mTime;
		prof.sound = mSound;
		prof.strikes = mStrikes;
		prof.name = name;

		// Beginning
		IntervalAlertData ba = getBeginningAlert();
		if (ba == null) {
			prof.bbOn = false;
		} else {
			prof.bbOn = true;
			prof.bbDelay = ba.delay;
			prof.bbSound = ba.sound;
			prof.bbVolume = ba.volume;
			prof.bbStrikes = ba.strikes;
		}

		// Intervals
		ArrayList list = mDbHelper.getAllIntervalAlerts();
		prof.intervals = new ArrayList();
		Iterator i = list.iterator();
		while (i.hasNext()) {
			IntervalAlertData iad = (IntervalAlertData) i.next();
			ProfileIntervalData pid = new ProfileIntervalData();
			pid.offset = iad.offset;
			pid.sound = iad.sound;
			pid.strikes = iad.strikes;
			pid.volume = iad.volume;
			pid.flags = iad.flags;
			pid.type = iad.type;
			prof.intervals.add(pid);
		}
		
		// A profile found by name carries an id above zero and is updated; a new ProfileData is
		// inserted with the next sequence.
		if (prof.id > 0) {
			// Updating
			mDbHelper.updateProfile(prof);
			Toast.makeText(this, "预设已更新", Toast.LENGTH_SHORT).show();
		} else {
			// Creating
			prof.sequence = getNextProfileSequence();
			mDbHelper.createProfile(prof);
			Toast.makeText(this,"预设已创建", Toast.LENGTH_SHORT).show();
		}
		
		// Records the name of the preset just saved.
		ZtUtil.setLastPreset(prof.name);
	}
	
	private void onConnect() {
		stopSound();
		hideSilence();
    	sendPendingData();
        Intent i = new Intent(this, ZtConnect.class);
        startActivityForResult(i,ACTIVITY_CONNECT);
    }

	/**
	 * Passes the current sound and strikes so the config screen opens with them selected.
	 */
	private void onConfig() {
		stopSound();
		hideSilence();
    	
        Intent i = new Intent(this, ZtTimerConfig.class);
        i.putExtra("sound_ref_id", mSound);
        i.putExtra("num_strikes", mStrikes);
        startActivityForResult(i,ACTIVITY_CONFIG);
    }
    
	/**
	 * The prompt receives the current duration in seconds under "offset" and returns the new value
	 * the same way.
	 */
	private void onDuration() {
		stopSound();
		hideSilence();

		Intent i = new Intent(this, ZtTimePrompt.class);
		i.putExtra("offset", mTime);

		// TODO: Externalize
		i.putExtra("标题", "定时器持续时间");
		startActivityForResult(i, ACTIVITY_DURATION);
	}
	
    /**
     * CLEAR_TOP brings back an existing home screen instead of stacking a new one, and this screen
     * then finishes.
     */
    private void onHome() {
		stopSound();
		hideSilence();

		Intent i = new Intent(this, ZtHome.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
    }
    
    /**
     * The 100 ms tick. It resolves the STARTING states, computes time left, rings interval bells,
     * formats the countdown and handles the end of each phase. Returning without reposting is what
     * stops the loop.
     */
    private final Runnable mUpdateTimeTask = 
    	    new Runnable() {
    		   public void run() {
    			   if (mState == STATE_STOPPED) {
    				   return;
    			   }
    			   
    			   // Each phase counts toward its own end time, so the pre phase displays only the
    			   // delay.
    			   if (mState == STATE_STARTING_PRE) {
    				   mCurrentEndTime = mPreEndTime;
    				   setState(STATE_RUNNING_PRE);
    			   }
    			   
    			   if (mState == STATE_STARTING) {
    				   mCurrentEndTime = mEndTime;
    				   setState(STATE_RUNNING);
    			   }
    			   
    			   Calendar cTime = Calendar.getInstance();
    			   long timeLeft = mCurrentEndTime.getTimeInMillis() - cTime.getTimeInMillis();
    			   
    			   // Add in the time that we were paused (do nothing until time catches up)
    			   if (mPauseTime != null) {
    				   timeLeft += (cTime.getTimeInMillis() - mPauseTime.getTimeInMillis());
    			   }
    			   
    			   long seconds = (timeLeft / 1000);

    			   // Interval bells are checked only in the main phase. Elapsed seconds come from
    			   // mTime minus the whole seconds left.
    			   if (mState == STATE_RUNNING) {	       	       	       
		    		   long secondsElapsed = mTime - seconds;
		    		   
		    		   // Check for interval alerts
	    			   int intCount = mIntervalPlayList.size() - mNextInterval;
	    			   // While bells remain, the message shows how many are still to ring.
	    			   if (intCount > 0) {
	    				   String s = "铃声";
	    				   if (intCount == 1) {
	    					   s = "铃声";
	    				   } 
	    				   
	    				   mMessage.setText(intCount + " Interval " +
	    						   s + " Remaining");
	    				   IntervalAlertData ni = (IntervalAlertData) mIntervalPlayList.get(mNextInterval);
	    				   // A bell whose offset has passed rings only if it is under two seconds
	    				   // late. Older ones, such as after a restore, are passed silently.
	    				   if (secondsElapsed > ni.offset) {
	    					   if ((secondsElapsed - ni.offset) < 2) {
		    					   playSound(ni.sound,false,ni.volume,ni.strikes);
	    					   }
	    					   // The index moves on whether or not the bell rang, one entry per
	    					   // tick.
	    					   mNextInterval++;
	    					   if (mNextInterval == mIntervalPlayList.size()) {
	    						   mMessage.setText("");
	    					   }
	    				   }
	    			   }
    			   }
    			   
    			   // Hidden once the last bell has cleared the text, or when it was never set.
    			   if (mMessage.getText().length() == 0) {
    				   mMessage.setVisibility(View.GONE);
    			   }
	       	      
    			   // Rounds the display up so it shows 00:01 rather than 00:00 in the final
    			   // second. For example, 59,500 ms gives 59, then 60, then "01:00". 3,725,000 ms
    			   // gives 3726, which is "1:02:06".
    			   seconds++;
    			   long hours = seconds / 3600;
    			   seconds -= (hours * 3600);
    			   long minutes = seconds / 60;
    			   seconds %= 60;
    			       			   
    			   StringBuffer outStr = new StringBuffer();
    			   NumberFormat formatter = new DecimalFormat("00");
    			   
    			   // Hours are shown unpadded and only when nonzero.
    			   if (hours > 0) {
        			   outStr.append(hours + "");
        			   outStr.append(":");    				   
    			   }
    			   
    			   outStr.append(formatter.format(minutes));
    			   outStr.append(":");
    			   outStr.append(formatter.format(seconds));
    			   
    			   // If done counting
    			   if (timeLeft <= 0) {
    				   mTimeDisp.setText("00:00");
    				   // The main phase ends via timerDone with no repost. The pre phase rings the
    				   // beginning bell and sets STARTING, so the next tick switches to mEndTime.
    				   if (mState == STATE_RUNNING) {
    					   timerDone();
    					   return;
    				   } else {
    					   beginningTimerDone();
        				   setState(STATE_STARTING);
    				   }
    			   }

    			   // The pre-delay countdown is white and the main countdown gold.
    			   if (mState == STATE_RUNNING_PRE) {
    				   mTimeDisp.setTextColor(Color.WHITE);
    			   } else {
    				   mTimeDisp.setTextColor(Color.rgb(232, 195, 75));
    			   }
    			   
    			   // While paused, the display alternates each second between the paused label and
    			   // the frozen time.
    			   if (mPauseTime != null) {
    				   if ((cTime.get(Calendar.SECOND) % 2) == 0) { 
    					   mTimeDisp.setText("已暂停");
    				   } else {
    	    			   mTimeDisp.setText(outStr);
    				   }
    			   } else {
    			       mTimeDisp.setText(outStr);
    			   }
        			   
    			   mUpdateHandler.postDelayed(this, 100);
    		   }
    	   };
       
    /**
     * Called on start and on restore. It rebuilds the bell schedule for the current duration,
     * resets the interval index, and makes sure only one tick loop is posted.
     */
    private void startCore() {
    	mIntervalPlayList = buildIntervalPlayList(mIntervalList,mTime);
    	mNextInterval = 0;
    	mUpdateHandler.removeCallbacks(mUpdateTimeTask);
    	mUpdateHandler.post(mUpdateTimeTask);
    	mMessage.setText("");
    	stopSound();
    	
    	if (mHideControls || mDim) {
        	// Shows the controls briefly so they can fade out and the screen can dim afterwards.
        	showControls();
        } 
    }
    
    /**
     * Adds after-start bells first, then before-end bells, then repeats. Because duplicates are
     * dropped, a bell added earlier wins over a later one at the same second.
     */
    private ArrayList buildIntervalPlayList(ArrayList intervalList, int dur) {
    	ArrayList result = new ArrayList();
    	
    	// Add the type(s) in order: from start, before end, repeated
    	buildIntervalPlayListCore(result,intervalList,dur,IntervalAlertData.TYPE_AFTER_START);
    	buildIntervalPlayListCore(result,intervalList,dur,IntervalAlertData.TYPE_BEFORE_END);
    	buildIntervalPlayListCore(result,intervalList,dur,IntervalAlertData.TYPE_REPEAT_EVERY);
    	
    	return result;
    }
    
    /**
     * Goes through the list backwards, keeps active entries of one type, converts them to seconds
     * from start and adds them in sorted order.
     */
    private void buildIntervalPlayListCore(ArrayList playList, ArrayList intervalList, int dur, int type) {
    	for (int i = intervalList.size() - 1; i >= 0; i--) {
    		IntervalAlertData ia = (IntervalAlertData) intervalList.get(i);
    		if (! ia.isActive()) {
    			continue;
    		}
    		
    		if (ia.type != type) {
    			continue;
    		}
    		
    		if (ia.type == IntervalAlertData.TYPE_AFTER_START) {
    			// Offset from start
	    		IntervalAlertData pli = new IntervalAlertData();
	    		pli.offset = ia.offset;
	    		pli.sound = ia.sound;
	    		pli.volume = ia.volume;
	    		pli.strikes = ia.strikes;
	    		insertIntoIntervalPlayList(playList,pli);
    		} else if (ia.type == IntervalAlertData.TYPE_BEFORE_END) {
    			// Offset before end
	    		IntervalAlertData pli = new IntervalAlertData();
	    		// For example, a 60 s before-end bell in a 600 s session is placed at 540.
	    		pli.offset = dur - ia.offset;
	    		pli.sound = ia.sound;
	    		pli.volume = ia.volume;
	    		pli.strikes = ia.strikes;
	    		insertIntoIntervalPlayList(playList,pli);
    		} else if (ia.type == IntervalAlertData.TYPE_REPEAT_EVERY) {
    			// Repeated every offset
	    		int t1 = ia.offset;
	    		while (t1 < dur) {
		    		IntervalAlertData pli = new IntervalAlertData();
		    		pli.offset = t1;
		    		pli.sound = ia.sound;
		    		pli.volume = ia.volume;
		    		pli.strikes = ia.strikes;
		    		insertIntoIntervalPlayList(playList,pli);
	    			t1 = t1 + ia.offset; 
	    		}
	    	}
    	}
    }
    
    /**
     * Keeps the list ascending by offset. It inserts before the first larger offset and discards
     * an item whose offset is already present.
     */
    private void insertIntoIntervalPlayList(ArrayList intList, IntervalAlertData ia) {
    	int i = 0;
    	for (i = 0; i < intList.size(); i++) {
    		IntervalAlertData cia = (IntervalAlertData) intList.get(i);
    		if (cia.offset > ia.offset) {
    			break;
    		}
    		if (cia.offset == ia.offset) {
    			Log.i(TAG,"Got a dup interval - discarding...");
    			return;
    		}
    	}
    	intList.add(i,ia);
    }
    
    private void playSound(int sound, boolean repeat, int volume, int strikes) {
    	mPlayer.playSound(sound, repeat, volume, strikes);
    }
    
    /**
     * Handles the stop button. It logs a partial session if that option is on, clears the end
     * times, unpauses, and cancels so brightness is restored.
     */
    private void stopTimer() {
    	// Only the main phase is logged, and this must run before mEndTime is nulled.
    	if (mLogIncomplete && (mState == STATE_RUNNING)) {
    		createIncompleteLogRecord();
    	}
    	
    	// Remove the endTime, so nothing starts back up if the app is minimized, etc.
        mEndTime = null;
    	mPreEndTime = null;
        
    	cancelPause();
    	
    	setState(STATE_CANCELLED);

        mTimeDisp.setText("");
        
        stopSound();
    }
    
    /**
     * Touching the image brings the controls back only if they are hidden.
     */
    private void imageTouched() {
    	Log.i(TAG,"^^^^^^^^ in imageTouched()");
    	if (mStop.getVisibility() != View.VISIBLE) {
    		// Make appear
    		showControls();
    	}
    }
    
    /**
     * Switches the layout between the setup view and the countdown view according to mState.
     */
    private void changeState() {
    	if (mState == STATE_STOPPED) {
    		mBlank.setVisibility(View.GONE);
    		mTimeSection.setVisibility(View.GONE);
    		mBbSection.setVisibility(View.VISIBLE);
        	mIntSection.setVisibility(View.VISIBLE);
        	mConfigSection.setVisibility(View.VISIBLE);
            mDurationSection.setVisibility(View.VISIBLE);
    		mTitleTxt.setVisibility(View.VISIBLE);
    		mImage.setVisibility(View.INVISIBLE);
    		mTimeDisp.setVisibility(View.GONE);
    		mStart.setVisibility(View.VISIBLE);
    		mStop.setVisibility(View.GONE);
    		mPause.setVisibility(View.GONE);
    		mOptionsLayout.setVisibility(View.VISIBLE);
    		mMessage.setVisibility(View.GONE);
    	} else {
    		mImage.setVisibility(View.VISIBLE);
    		// Hide-controls keeps the time section hidden until touched. Dim keeps stop and pause
    		// hidden until showControls runs.
    		if (! mHideControls) {
        		mTimeSection.setVisibility(View.VISIBLE);
        		if (! mDim) {
        			mPause.setVisibility(View.VISIBLE);
        			mStop.setVisibility(View.VISIBLE);
        		}
    		}

    		// The label reflects whether a restored or ongoing run is paused.
    		mPause.setText((mPauseTime == null) ? "暂停" : "继续");

    		mTitleTxt.setVisibility(View.GONE);
    		mTimeDisp.setVisibility(View.VISIBLE);
    		mBlank.setVisibility(View.VISIBLE);
    		mStart.setVisibility(View.GONE);
    		mOptionsLayout.setVisibility(View.GONE);
    		// The message appears only when the schedule has bells.
    		if ((mIntervalPlayList != null) && (mIntervalPlayList.size() > 0)) {
    			mMessage.setVisibility(View.VISIBLE);
    		}
    		
        	mBbSection.setVisibility(View.GONE);
        	mIntSection.setVisibility(View.GONE);
        	mConfigSection.setVisibility(View.GONE);
        	mDurationSection.setVisibility(View.GONE);
    	}
    }

    /**
     * Saves the run values in the bundle. Restoration in onCreate reads the preferences written by
     * onStop instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isRestart",true);
        outState.putInt("mTime",mTime);
        outState.putInt("mState", mState);
        if (mEndTime != null) {
        	outState.putLong("endTime",mEndTime.getTimeInMillis());
        }
        if (mPauseTime != null) {
        	outState.putLong("pauseTime",mPauseTime.getTimeInMillis());
        }
    }

    public static final String PREFS_NAME = "ZenTimerPrefs";
    
    /**
     * Releases a wake lock still held and closes the database, ignoring close errors.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG,"&&&&&&&&& onDestroy");
        
        if (mWakeLock != null) {
	  	  	if (mWakeLock.isHeld()) {
	  	  		mWakeLock.release();
	  	  	}
        }                
        
        try {
        	mDbHelper.close();
        	mDbHelper = null;
        } catch (Exception e) {}
    }

    
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG,"&&&&&&&&& onStart");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.i(TAG,"QQQ height: " + mBellGallery.getHeight());
        
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        Log.i(TAG,"&&&&&&&&& onPause");
    }
    
    /**
     * Returning to the screen resumes ticking if the run is paused or its end lies ahead, and
     * otherwise marks it stopped. The background image dropped in onStop is reloaded.
     */
    @Override
    public void onRestart() {
    	super.onRestart();
    	
    	// Check to see if we should stop
    	if ((mState == STATE_RUNNING) ||
    		(mState == STATE_RUNNING_PRE)
    	   ) {
    		Calendar cTime = Calendar.getInstance();
    		long endMs = mEndTime.getTimeInMillis();
    		long pauseMs;
    		if (mPauseTime == null) {
    			pauseMs = 0;
    		} else {
    			pauseMs = mPauseTime.getTimeInMillis();
    		}
    		// Any saved pause time keeps the run alive, because a paused countdown never reaches
    		// its end.
    		if ((pauseMs > 0) || (cTime.getTimeInMillis() < endMs)) {
    			// Still running
    	    	mUpdateHandler.removeCallbacks(mUpdateTimeTask);
    	    	mUpdateHandler.post(mUpdateTimeTask);
    	    	
    	    	checkAirplaneMode(true);
    		} else {
    			setState(STATE_STOPPED);
    		}
    	}
    	
    	Log.i(TAG,"&&&&&&&&& onRestart");
    	if (mImageUri != null) {
    		setBackgroundImage(mImageUri);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        Log.i(TAG,"&&&&&&&&& onResume");
    }
    
    /**
     * Saves settings and run times to preferences, with 0 meaning no timer, for onCreate to
     * restore. It then stops ticking and sound, frees the bitmap and turns airplane mode off.
     */
    @Override
    public void onStop() {
    	super.onStop();
        Log.i(TAG,"&&&&&&&&& onStop");

        // Save the state
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("num_strikes", mStrikes);
        editor.putInt("duration", mTime);
        editor.putInt("sound_ref_id", mSound);
        editor.putLong("act_end",(mEndTime == null) ? 0 : mEndTime.getTimeInMillis());
        editor.putLong("act_pause",(mPauseTime == null) ? 0 : mPauseTime.getTimeInMillis());
        editor.putLong("act_end_pre",(mPreEndTime == null) ? 0 : mPreEndTime.getTimeInMillis());
        editor.putInt("next_int",mNextInterval);
        editor.putString("active_preset", mPresetNameForLog);
        editor.commit();
        
    	// Stop the handler calls
        mUpdateHandler.removeCallbacks(mUpdateTimeTask);
  	   
    	// Stop the player
        stopSound();
        
        // The bitmap is recycled here and reloaded from mImageUri in onRestart.
        releaseBackgroundImage();
        
        checkAirplaneMode(false);
    }
     
    /**
     * Recycles the displayed bitmap before clearing the view, so its pixel memory is freed at
     * once. Errors are logged, and mHasImage ends false either way.
     */
    private void releaseBackgroundImage() {
        try {
        	if (mImage != null) {
	        	BitmapDrawable bd = (BitmapDrawable) mImage.getDrawable();
	        	if (bd != null) {
	        		Bitmap btm = bd.getBitmap();
	        		if (btm != null) {
	        			btm.recycle();
	        			Log.i(TAG,"$$$$$ Recycled background image");
	        			mImage.setImageBitmap(null);
	        		}
	        	}
	        	mImage.setImageDrawable(null);
        	}
        } catch (Exception e) {
        	Log.e(TAG,"Exception in releaseBackgroundImage: " + e);
        }
    	mHasImage = false;
    }
    
    /**
     * Starts a view intent for a market search URI built from PAID_PACKAGE_NAME. startActivity
     * throws if no installed app handles that scheme.
     */
    public void launchMarketForPaidApp() {
        String uriStr = "market://search?q=pname:" + PAID_PACKAGE_NAME;
        
        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse(uriStr));
        startActivity(goToMarket);
    }
    
    // ---------- Handlers
    public void brightenScreen() {
    	if (mDim) {
    		setBrightness(-1);
    		Handler h = new Handler();
    		h.postDelayed(mDimTask, 2000);
    	}
    }
    
    /**
     * Rebuilds mIntervalList from the database, keeping only active rows that are not the
     * beginning bell.
     */
    private void getActiveIntervalList() {
        ArrayList list = mDbHelper.getAllIntervalAlerts();
        mIntervalList = new ArrayList();
        Iterator i = list.iterator();
        while (i.hasNext()) {
        	IntervalAlertData ia = (IntervalAlertData) i.next();
        	// Skip the beginning bell
        	if (ia.isActive() && (ia.type != IntervalAlertData.TYPE_BEGINNING_BELL)) {
        		mIntervalList.add(ia);
        	}
        }
    }
    
    private void onChangeBeginning() {
   		stopSound();
    	hideSilence();
        Intent i = new Intent(this, ZtNewBeginning.class);
        startActivityForResult(i,ACTIVITY_BEGINNING);
    }

    private void setBellImage(int refId) {
    	getResources().getDrawable(mSoundManager.getImageFdFromRefId(refId));
    }
    
    /**
     * Refreshes every setup label from the current fields. It also refetches mBeginningAlert and
     * syncs the gallery and strike highlight.
     */
    private void setBellText() {
    	mDurationValue.setText(ZtUtil.getOffsetString(mTime));
    	mConfigSoundText.setText(mSoundManager.soundNameForRefId(mSound));
    	// The gallery position comes from the sound's index in the full list, matching
    	// BellImageAdapter's order.
    	int index = mSoundManager.listIndexForRefId(ZtSoundManager.LIST_ALL, mSound);
    	mBellGallery.setSelection(index,false);
    	
    	mBeginningAlert = getBeginningAlert();
    	if (mBeginningAlert == null) {
    		mBbLabel.setText("开始铃声：");
    		mBbValue.setText("关");
    	} else {
    		IntervalAlertData ia = mBeginningAlert;
    		mBbLabel.setText("开始铃声：");
    		String s1 = (ia.strikes == 1) ? "铃声" : "铃声";
    		mBbValue.setText(ia.strikes + " " + s1 + " : " + ia.delay + " 秒延迟");
    	}

    	int intCount = mIntervalList.size();
    	mIntLabel.setText("间隔铃声：");
    	// Zero bells shows the none text, several show a count, and exactly one shows its time and
    	// type.
    	if (intCount == 0) {
    		mIntValue.setText("无");
    	} else if (intCount > 1) { 
			mIntValue.setText(intCount + " 间隔铃声已定义"); 
    	} else {
    		IntervalAlertData item = (IntervalAlertData) mIntervalList.get(0);
    		String timeString = ZtUtil.getTimeStringFromSeconds(item.offset);
			String label = "1 间隔铃声已定义";
    		if (item.type == IntervalAlertData.TYPE_AFTER_START) { 
    			label = timeString + " From Start"; 
    		} else if (item.type == IntervalAlertData.TYPE_BEFORE_END) { 
    			label = timeString + " Before End"; 
    		} else if (item.type == IntervalAlertData.TYPE_REPEAT_EVERY) { 
    			label = "Repeat Every " + timeString; 
    		} 
    		mIntValue.setText(label);
    		
    	}
    	
    	// mStrikes equals the argument here, so only the highlight is refreshed and no sample
    	// plays.
    	onStrikesSelected(mStrikes);
   	}
    
    private View mBbSection;
    private View mIntSection;
    private View mConfigSection;
    private View mDurationSection;
    private View mTimeSection;
    private LinearLayout mOptionsLayout;
    private View mTitleTxt;    
    
    /**
     * Reads the option preferences into fields and configures the player. It loads the chosen
     * background image, or clears it when none is set.
     */
    public void loadOptionPreferences() {
    	// Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        mAirplaneMode = settings.getBoolean("sk_airplane", false);
        mLogIncomplete = settings.getBoolean("sk_always_log",false);
        mVibrate = settings.getBoolean("sk_vibrate",false);
        mActivity = settings.getString("sk_activity", "冥想");
        
        // User options
        mRepeat = settings.getBoolean("repeat",false);
        mDim = settings.getBoolean("dim",false);
        mDarkUntilTouch = settings.getBoolean("keepdark",false);
        mHideControls = settings.getBoolean("hidecontrols",false);
        mDoneMessage = settings.getString("msg", "定时器结束");

        // Configure the sound player
        mPlayer.setStrikeInterval(settings.getInt("strike_interval",ZenTimer.DEFAULT_STRIKE_INTERVAL));
        mPlayer.setVibrate(mVibrate);

        // Configure the background image
        boolean resetImage = false;
        String imageUriStr = settings.getString("image",null);
        if ((imageUriStr == null) || (imageUriStr.length() <= 0)) {
            releaseBackgroundImage();
            mHasImage = false;
            mImageUri = null;
        } else {
        	Log.i(TAG,"&&&&&&&&& image: " + imageUriStr);
        	try {
        		mImageUri = Uri.parse(imageUriStr);
        		if (! setBackgroundImage(mImageUri)) {
        			resetImage = true;
        		} else {
        			mHasImage = true;
        		}
    		} catch (Exception e) {
    			Log.e(TAG,"特例：" + e);
    			resetImage = true;
    		}
        }
        // An image that fails to load is cleared from preferences, so later loads skip it.
        if (resetImage) {
        	resetImage();
        }
    }

    /**
     * Clears the pause without shifting end times; the resume path shifts them first.
     */
    private void cancelPause() {
    	if (mPauseTime != null) {
    		mPauseTime = null;
    		mPause.setText("暂停");
    	}
    }
    
    /**
     * The first press records the pause moment. The second press moves both end times later by the
     * paused span. For example, a 20 s pause moves the end 20 s later, and mCurrentEndTime follows
     * because it is the same object.
     */
    private void onPauseButtonPressed() {
    	if (mPauseTime == null) {
			mPauseTime = Calendar.getInstance();
			mPause.setText("继续");
    	} else {
    		Calendar cTime = Calendar.getInstance();
    		long offset = cTime.getTimeInMillis() - mPauseTime.getTimeInMillis();
    		if (mPreEndTime != null) {
    			long orig = mPreEndTime.getTimeInMillis();
    			mPreEndTime.setTimeInMillis(orig + offset);
    		}
    		if (mEndTime != null) {
    			long orig = mEndTime.getTimeInMillis();
    			mEndTime.setTimeInMillis(orig + offset);
    		}
    		cancelPause();
    	}
    }

	/**
	 * Stores an empty image value, which loadOptionPreferences treats as no image.
	 */
	private void resetImage() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString("image", "");
    	editor.commit();
	}
	
	/**
	 * Highlights the chosen strike count with the frame drawable and gold text, and greys the
	 * others. Values outside 1 to 3 change no highlight.
	 */
	private void onStrikesSelected(int numStrikes) {
		int color = Color.rgb(232, 195, 75);
		int colorOff = Color.rgb(204, 204, 204);
		
		if (numStrikes == 1) {
			mStrikeOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame9));
			mStrikeTwo.setBackgroundDrawable(null);
			mStrikeThree.setBackgroundDrawable(null);
			mStrikeOne.setTextColor(color);
			mStrikeTwo.setTextColor(colorOff);
			mStrikeThree.setTextColor(colorOff);
		} else if (numStrikes == 2) {
			mStrikeTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame9));
			mStrikeOne.setBackgroundDrawable(null);
			mStrikeThree.setBackgroundDrawable(null);
			mStrikeTwo.setTextColor(color);
			mStrikeOne.setTextColor(colorOff);
			mStrikeThree.setTextColor(colorOff);
		} else if (numStrikes == 3) {
			mStrikeThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.frame9));
			mStrikeTwo.setBackgroundDrawable(null);
			mStrikeOne.setBackgroundDrawable(null);
			mStrikeThree.setTextColor(color);
			mStrikeTwo.setTextColor(colorOff);
			mStrikeOne.setTextColor(colorOff);
		}

		// A sample plays only on an actual change, so refreshes passing the current value stay
		// silent.
		if (numStrikes != mStrikes) {
			mStrikes = numStrikes;
			playSample();
		}
    }
    
    // -- Playing a sample sound for the last parameter selected
    private void playSample() {
    	// The sample plays once at full volume. The mute icon stays visible until playback
    	// finishes or the icon is touched.
    	playSound(mSound,false,100,mStrikes);
    	mMute.setVisibility(View.VISIBLE);
    }
    
    @Override
	public void onBellSelected(int index) {
		// The gallery position is mapped back to a sound reference id, then the labels update and
		// a sample plays.
		mSound = mSoundManager.refIdForIndex(ZtSoundManager.LIST_ALL, index);
		setBellText();
		playSample();
    }
    
    /**
     * Loads the chosen image as the background. It reads its rotation from the media store,
     * downsamples it to about screen size, rotates it upright and replaces the current bitmap. It
     * returns false on any exception, and the cursor and stream are closed in every case.
     */
    private boolean setBackgroundImage(Uri imageUri) {
    	boolean success = false;
    	Cursor cursor = null;
    	InputStream stream = null;
    	try {
    		// Read the image rotation
    		cursor = getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
    		cursor.moveToFirst();
    		int imageRotation = cursor.getInt(0);
    		
    		stream = getContentResolver().openInputStream(imageUri);
    		
    		// Calculate the scale
    		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    		int dh = display.getHeight();
    		int dw = display.getWidth();
    		// The larger display side is the target, so the image fits in either orientation.
    		if (dh <= dw) {
    			dh = dw;
    		}    	
    		
    		BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, opts);
            Log.i(TAG,"QQQ&&&&&&&&& height: " + opts.outHeight);
            Log.i(TAG,"QQQ&&&&&&&&& width: " + opts.outWidth);
            
            int scale = 1;
            // The sample size is the power of two nearest to the image's largest side divided by
            // the target. For example, 3264 against 800 is a ratio of 4.08, log2 about 2.03,
            // rounded to 2, giving a scale of 4.
            if ((opts.outHeight > dh) || (opts.outWidth > dh)) {
            	scale = (int) Math.pow(2, (int) Math.round(Math.log((double) dh / 
            		Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
            }
            
            BitmapFactory.Options scaleOpts = new BitmapFactory.Options();
            scaleOpts.inSampleSize = scale;
    		stream.close();
    		
    		// Re-open the stream for the actual decode
    		stream = getContentResolver().openInputStream(imageUri);
    		Bitmap btmp = BitmapFactory.decodeStream(stream, null, scaleOpts);

    		// Adjust the rotation
    		if (imageRotation != 0) {
        		// The rotated copy replaces the decoded bitmap, which is recycled at once to free
        		// memory.
        		Matrix matrix = new Matrix();
        		matrix.postRotate(imageRotation);
        		Bitmap newBitmap = Bitmap.createBitmap(btmp,0,0,btmp.getWidth(),btmp.getHeight(),matrix,false);
        		btmp.recycle();
        		btmp = newBitmap;
    		}
    		
    		stream.close();
    		
    		Log.i(TAG,"Image Rotation: " + imageRotation);
    		Log.i(TAG,"QQQ### bitmap width: " + btmp.getWidth());
    		Log.i(TAG,"QQQ### bitmap height: " + btmp.getHeight());
    		// The old bitmap is freed only after the new one decoded, so a failure keeps the old
    		// image.
    		releaseBackgroundImage();
    		mImage.setImageBitmap(btmp);
    		mHasImage = true;
    		success = true;
        } catch (Exception e)  {
        	Log.i(TAG,"QQQ Exception: " + e);
        	e.printStackTrace();
        } finally {
        	if (cursor != null) cursor.close();
        	try { if (stream != null) stream.close(); } catch (Exception e) {}
        }
        return success;
    }
    
    /**
     * Milliseconds the controls stay visible after a touch before mShowControlsTask hides them.
     */
    public static final int TOUCH_SHOW_DURATION = 3800;
    
    /**
     * Feeds the bell gallery one image per sound in the full list, using positions as both items
     * and ids.
     */
    private class BellImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;
        private int mHeight;

        public BellImageAdapter(Context c, int height) {
            mContext = c;
            mHeight = height;
        }

        public int getCount() {
            return mSoundManager.numSounds(ZtSoundManager.LIST_ALL);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(mContext);
            int refId = mSoundManager.refIdForIndex(ZtSoundManager.LIST_ALL, position);
            imageView.setImageResource(mSoundManager.getImageFdFromRefId(refId));
            // Each cell is 3.3 times as wide as tall. A height of 80 gives 264 by 80.
            int width = (int) (mHeight * 3.3);
            imageView.setLayoutParams(new Gallery.LayoutParams(width, mHeight));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            return imageView;
        }
    }
    
    /**
     * Builds the screen, opens the database, wires the views and restores settings and any run
     * saved by onStop. It then applies the state and handles a load-preset intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "in OnCreate");
        super.onCreate(savedInstanceState);

        // Define the display as having no title, etc. (i.e. full screen)
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.main);
        
        // Setup the data base
        mDbHelper = new ZtDbAdapter(ZenTimer.this);
        // The database must be open before getActiveIntervalList and loadOptionPreferences run
        // below.
        mDbHelper.open();
        
        // Setup volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        mAnimFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
  	   	mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

  	   	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// A partial lock keeps the CPU running for the countdown while the screen may go off.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"冥想定时器");
		}
		
    	// Capture our buttons from the layout
        mStart = (Button)findViewById(R.id.start);
        mStop = (Button)findViewById(R.id.stop);
        mPause = (Button)findViewById(R.id.pause);
        mHomeBtn = (Button)findViewById(R.id.home_button);
        mProfileBtn = (Button)findViewById(R.id.profile_button);
        mTimeDisp = (TextView) findViewById(R.id.time);
        mBlank = (TextView) findViewById(R.id.blank);
        mMessage = (TextView) findViewById(R.id.message);
        mBbLabel = (TextView) findViewById(R.id.bb_label);
        mBbValue = (TextView) findViewById(R.id.bb_value);
        mIntValue = (TextView) findViewById(R.id.int_value);
        mIntLabel = (TextView) findViewById(R.id.int_label);
        mImage = (ImageView) findViewById(R.id.zt_image);
        mTitleTxt = findViewById(R.id.zt_title);
        mOptionsLayout = (LinearLayout) findViewById(R.id.options);
        mBbSection = findViewById(R.id.bb_section);
        mIntSection = findViewById(R.id.int_section);
        mTimeSection = findViewById(R.id.time_section);
        mMute = (ImageView) findViewById(R.id.config_mute);
        
        mDurationSection = findViewById(R.id.duration_section);
        mDurationValue = (TextView) findViewById(R.id.duration_value);
        
        mConfigSection = findViewById(R.id.config_section);
        mConfigSoundText = (TextView) findViewById(R.id.config_sound);
        
        mBellGallery = (BellGallery) findViewById(R.id.bell_gallery);        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        int dh = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        Log.i(TAG,"QQQ Height: " + dh);
        // Gallery cells are a tenth of the display height. An 800 pixel display gives 80.
        mBellGallery.setAdapter(new BellImageAdapter(this, dh / 10));
        
    	mStrikeOne = (TextView) findViewById(R.id.strike_one);
    	mStrikeTwo = (TextView) findViewById(R.id.strike_two);
    	mStrikeThree = (TextView) findViewById(R.id.strike_three);
    	
    	mMute.setVisibility(View.INVISIBLE);
        getActiveIntervalList();
        // This needs mImage and the player, so it follows the view lookups.
        loadOptionPreferences();
        
        mBellGallery.setCallbackDuringFling(false);
        mBellGallery.setDelegate(this);
        
        // -- Sound mute
        mMute.setOnTouchListener(new View.OnTouchListener() {
		      public boolean onTouch(View v, MotionEvent event) {
		    	  stopSound();
		    	  hideSilence();
		          return false;
		      }
	    });
        
        // -- Strikes
        mStrikeOne.setOnTouchListener(new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	onStrikesSelected(1);
    	        return false;
    	    }
        });
        
        mStrikeTwo.setOnTouchListener(new View.OnTouchListener() {
    	   public boolean onTouch(View v, MotionEvent event) {
    		   onStrikesSelected(2);
    		   return false;
    	   }
       });
        
       mStrikeThree.setOnTouchListener(new View.OnTouchListener() {
    	   public boolean onTouch(View v, MotionEvent event) {
    		   onStrikesSelected(3);
    		   return false;
    	   }
       });
        
        mImage.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	imageTouched();
                return false;
            }
        });

        mDurationSection.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	onDuration();
                return false;
            }
        });
        
        mHomeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onHome();
            }
        });
        
        mProfileBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onProfiles();
            }
        });
             
        mBbSection.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	onChangeBeginning();
                return false;
            }
        });
        
        mIntSection.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	onIntervals();
                return false;
            }
        });
        
        
        mPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           		onPauseButtonPressed();
            }
        });
        
        mStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTimerButtonPressed();
            }
        });
        
        mStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopTimer();
            }
        });
        
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // Need current state, actual timer preferences, and user preferences
        boolean repeat = settings.getBoolean("repeat",false);
        boolean dim = settings.getBoolean("dim",false);           
        // Zero means the value was absent, as stored by onStop.
        long actEnd = settings.getLong("act_end",0);
        long actEndPre = settings.getLong("act_end_pre", 0);
        long actPause = settings.getLong("act_pause",0);
        mNextInterval = settings.getInt("next_int", 0);
        mPresetNameForLog = settings.getString("active_preset", "");
        
        // Defaults are ten minutes, one strike and sound reference 0.
        mTime = settings.getInt("duration", 60 * 10);
        mStrikes = settings.getInt("num_strikes", 1);
        mSound = settings.getInt("sound_ref_id", 0);
        // loadOptionPreferences set mRepeat and mDim a few lines earlier from these same keys.
        mRepeat = repeat;
        mDim = dim;
        
        boolean restored = false;
        // A pre-delay run is restored if it is paused or its delay has not yet passed. Otherwise
        // the main-phase check below runs.
        if (actEndPre > 0) {
        	mPreEndTime = Calendar.getInstance();
        	if ((actPause > 0) || 
        		(mPreEndTime.getTimeInMillis() < actEndPre)) {
        		mPreEndTime.setTimeInMillis(actEndPre);
	        	mEndTime = Calendar.getInstance();
	        	mEndTime.setTimeInMillis(actEnd);
	        	mCurrentEndTime = mPreEndTime;
	        	mBeginningAlert = getBeginningAlert();
	        	mState = STATE_RUNNING_PRE;
	        	
	     	  	if (actPause > 0) {
	     	  		mPauseTime = Calendar.getInstance();
	     	  		mPauseTime.setTimeInMillis(actPause);
	     	  	}
	     	  	
	        	// startCore resets mNextInterval to 0. Bells already passed are skipped by the
	        	// tick task without sounding, since they are over two seconds late.
	        	startCore();
	        	restored = true;
	        	Log.i(TAG,"^^^ C1");
	    	}
        }
        
        if (! restored) {
	       // A main-phase run is restored if it is paused or its end is still ahead; an expired
	       // run is left stopped.
	       if (actEnd > 0) {
	       	  Log.i(TAG,"&&&&&&&&& got actEnd");
	     	  mEndTime = Calendar.getInstance();
	     	  if ((actPause > 0) || (mEndTime.getTimeInMillis() < actEnd)) {
	     		 Log.i(TAG,"&&&&&&&&& got ACTIVE actEnd");
		     	 mEndTime.setTimeInMillis(actEnd);
		     	 mCurrentEndTime = mEndTime;  // Working on the main (bell) interval
		     	 mState = STATE_RUNNING;
	
		     	 if (actPause > 0) {
		     		 mPauseTime = Calendar.getInstance();
		     		 mPauseTime.setTimeInMillis(actPause);
		     	 }
		     	 
		     	 startCore();
		     	 Log.i(TAG,"^^^ C2");
	     	  }
	       }
        }
        
        setBellText();
        
        // mState is set to STATE_NONE first so setState sees a change and applies the wake lock,
        // flags, orientation and view visibility.
        int newState = mState;
        mState = STATE_NONE;
        setState(newState);
        
        sendPendingData();
        
        String env = "https://app1.timer-connect.example";
        if (! env.contains("timer-connect")) {
        	ZtUtil.showMessage(this,"WARNING: Insight Connect using LOCAL SERVER");
        }
        
        // Initialise the sound player
    	mPlayer.playSound(0,false,0,0);
    	
    	// Check the intent
    	Bundle extras = getIntent().getExtras();
    	// The intent is handled only on a fresh creation, and it is cleared afterwards so it does
    	// not run again.
    	if ((extras != null) && (savedInstanceState == null)) {
    		Log.i(TAG,"^^^Processesing the intent!");
    		
    		int loadID = extras.getInt("load_preset_id", -1);
    		
    		if (loadID != -1) {
    			loadPreset(loadID);
    			
    			boolean startTimerAfterLoad = extras.getBoolean("start_timer", false);
    			if (startTimerAfterLoad) {
    				// Start the timer
    				startTimer();
    			}
    		}
    	}
    	
    	// Reset the intent
    	setIntent(null);
    }
    
	/**
	 * Sends a start notice only when the sk_token preference is set, with the start time in epoch
	 * seconds. Any exception is logged and ignored so the timer still starts.
	 */
	private void sendConnectStartMessage(int duration, int bbDelay) {
        try {
        	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			String refId = settings.getString("sk_token","");
			if (refId.length() != 0) {
				Calendar startTime = Calendar.getInstance();
				long startTimeSeconds = startTime.getTimeInMillis() / 1000;
				String message = "";
		        ZtConnect.uploadStartData(refId, startTimeSeconds, duration,
		        		bbDelay, mActivity, message);
			}
        } catch (Exception e) {
        	Log.i(TAG, "sendPendingDataDone exception: " + e);
        }
	}
    
}
