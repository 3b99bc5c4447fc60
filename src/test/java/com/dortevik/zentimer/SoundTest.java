/*
 * Checks bell playback by counting MediaPlayer instances as they are created: a user's pick in the
 * bell gallery plays one sample, the strike buttons play several, and mute ends them, while the
 * screen's own bell selection plays nothing. It also drives ZtSoundPlayer directly for strike
 * count, spacing, volume, vibration, repeat and stop. The @Before hook gives every data source an
 * 800 ms length and records each new player in mStrikes. Time is moved with the main looper's
 * idle, so no test waits in real time.
 */
package com.dortevik.zentimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * One entry per created player, in order; each strike creates one, so the size is the strike
	 * count.
	 */
	private final ArrayList<ShadowMediaPlayer> mStrikes = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void countStrikes() {
		// MediaInfo(800, 0) means an 800 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> mStrikes.add(shadow));
	}

	@Test
	public void pickingBellAndStrikesPlaysSampleAndMuteSilencesIt() {
		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		View mute = timer.findViewById(R.id.config_mute);
		// Mute stays hidden while nothing is playing.
		assertEquals(View.INVISIBLE, mute.getVisibility());

		BellGallery gallery = (BellGallery) timer.findViewById(R.id.bell_gallery);
		tap(gallery, 1);
		assertEquals("寺钟", ((TextView) timer.findViewById(R.id.config_sound)).getText().toString());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, mute.getVisibility());
		// A user tap plays exactly one sample, at full volume.
		assertEquals(1, mStrikes.size());
		assertEquals(1.0f, mStrikes.get(0).getLeftVolume(), 0.001);

		// Strike buttons react on touch down; three strikes spaced one strike interval apart, the
		// first at once, so two intervals of idling are enough for all of them.
		timer.findViewById(R.id.strike_three).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(2 * ZenTimer.DEFAULT_STRIKE_INTERVAL);
		// One sample from the gallery plus three strikes.
		assertEquals(1 + 3, mStrikes.size());
		assertEquals(View.VISIBLE, mute.getVisibility());

		mute.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Mute hides itself and ends the player of the last strike, index 3.
		assertEquals(View.INVISIBLE, mute.getVisibility());
		assertEquals(ShadowMediaPlayer.State.END, mStrikes.get(3).getState());
		idle(5 * ZenTimer.DEFAULT_STRIKE_INTERVAL);
		// After mute, five more intervals bring no further strikes.
		assertEquals(4, mStrikes.size());
	}

	@Test
	public void appSelectionOfABellPlaysNoSample() {
		// setup alone selects a bell without a tap; five seconds of idling give any delayed sample
		// time to start, and none does.
		Robolectric.buildActivity(ZenTimer.class).setup();
		idle(5000);
		assertEquals(0, mStrikes.size());
	}

	@Test
	public void playerStrikesCountTimesAnIntervalApartThenCallsBack() {
		final int[] finished = {0};
		ZtSoundPlayer player = new ZtSoundPlayer(RuntimeEnvironment.getApplication(),
				() -> finished[0]++);
		player.setStrikeInterval(500);
		player.setVibrate(true);
		// Arguments checked below: volume 40 gives a left volume of 0.4, and there are two strikes
		// 500 ms apart.
		player.playSound(7, false, 40, 2);
		// idle(0) runs only the tasks already due, and the first strike is one of them.
		idle(0);
		assertEquals(1, mStrikes.size());
		assertEquals(0.4f, mStrikes.get(0).getLeftVolume(), 0.001);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(
				android.os.Vibrator.class)).isVibrating());
		// At 499 ms the second strike is not due yet; one more millisecond brings it.
		idle(499);
		assertEquals(1, mStrikes.size());
		idle(1);
		assertEquals(2, mStrikes.size());
		assertEquals(0, finished[0]);
		// The completion callback runs one interval after the last strike, with no third strike.
		idle(500);
		assertEquals(2, mStrikes.size());
		assertEquals(1, finished[0]);
	}

	@Test
	public void repeatStrikesUntilStoppedAndStopDropsPendingStrikes() {
		final int[] finished = {0};
		ZtSoundPlayer player = new ZtSoundPlayer(RuntimeEnvironment.getApplication(),
				() -> finished[0]++);
		// In repeat mode the player strikes at once and then once per interval, so five intervals
		// give 1 + 5 = 6.
		player.playSound(0, true, 100, 1);
		idle(5 * ZenTimer.DEFAULT_STRIKE_INTERVAL);
		assertEquals(6, mStrikes.size());
		// Stop drops the pending strikes and does not run the completion callback.
		player.stopSound();
		idle(5 * ZenTimer.DEFAULT_STRIKE_INTERVAL);
		assertEquals(6, mStrikes.size());
		assertEquals(0, finished[0]);

		// A call with zero strikes and zero volume adds no player.
		player.playSound(0, false, 0, 0);
		idle(5 * ZenTimer.DEFAULT_STRIKE_INTERVAL);
		assertEquals(6, mStrikes.size());
	}

	/**
	 * Taps an item as a finger does, then runs the gallery's scroll frame by frame, one due task a
	 * frame (the scroll reposts itself at once, so idle() would spin), until it comes to rest.
	 */
	private static void tap(BellGallery gallery, int position) {
		// The gallery holds only its visible children, so the child index is offset by the first
		// visible position.
		View item = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		float x = (item.getLeft() + item.getRight()) / 2f;
		float y = (item.getTop() + item.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up at the same point 50 ms after down makes a tap rather than a fling.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Forty frames of 16 ms give 640 ms of simulated time; each frame runs at most one task
		// whose time has come.
		for (int i = 0; i < 40; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			if (looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
			}
		}
	}

	/**
	 * Moves the main looper's clock forward by ms and runs every task that falls due in that span.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
