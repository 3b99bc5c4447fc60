package com.dortevik.zentimer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.util.ArrayList;

/**
 * Strikes a bell sound a number of times, a strike interval apart, and tells its delegate when the
 * strikes have ended. The constructor touches no context, so it can run in a field initialiser.
 */
public class ZtSoundPlayer
{
	private static final int VIBRATE_MS = 300;

	private final Context mContext;
	private final ZtSoundPlayerDelegate mDelegate;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ZtSoundManager mSoundManager = new ZtSoundManager();
	private final ArrayList<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private int mStrikeInterval = ZenTimer.DEFAULT_STRIKE_INTERVAL;
	private boolean mVibrate = false;

	private int mRefId;
	private boolean mRepeat;
	private int mVolume;
	private int mStrikesLeft;

	public ZtSoundPlayer(Context context, ZtSoundPlayerDelegate delegate)
	{
		mContext = context;
		mDelegate = delegate;
	}

	public void setStrikeInterval(int ms)
	{
		mStrikeInterval = ms;
	}

	public void setVibrate(boolean val)
	{
		mVibrate = val;
	}

	/**
	 * Stops what is playing, then strikes refId's sound `strikes` times at `volume` percent (0 to
	 * 100). With repeat it goes on striking until stopSound. Zero strikes plays nothing.
	 */
	public void playSound(int refId, boolean repeat, int volume, int strikes)
	{
		stopSound();
		mRefId = refId;
		mRepeat = repeat;
		mVolume = volume;
		mStrikesLeft = strikes;
		if (strikes > 0)
		{
			mHandler.post(mStrikeTask);
		}
	}

	/** Silences the strikes that ring and drops those still to come, with no callback. */
	public void stopSound()
	{
		mHandler.removeCallbacks(mStrikeTask);
		mHandler.removeCallbacks(mFinishedTask);
		for (MediaPlayer mp : mPlayers)
		{
			mp.release();
		}
		mPlayers.clear();
	}

	private final Runnable mStrikeTask = new Runnable()
	{
		public void run()
		{
			strike();
			mStrikesLeft--;
			// The last strike is given one interval to ring before the delegate hears of the end.
			if (mRepeat || mStrikesLeft > 0)
			{
				mHandler.postDelayed(this, mStrikeInterval);
			}
			else
			{
				mHandler.postDelayed(mFinishedTask, mStrikeInterval);
			}
		}
	};

	private final Runnable mFinishedTask = new Runnable()
	{
		public void run()
		{
			mDelegate.soundPlayerFinishedPlaying();
		}
	};

	private void strike()
	{
		MediaPlayer mp = MediaPlayer.create(mContext, mSoundManager.getSoundFdFromRefId(mRefId));
		if (mp != null)
		{
			mp.setVolume(mVolume / 100f, mVolume / 100f);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer player)
				{
					mPlayers.remove(player);
					player.release();
				}
			});
			mPlayers.add(mp);
			mp.start();
		}
		if (mVibrate)
		{
			((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MS);
		}
	}
}
