/*
 * Drives the timer screen and its child screens end to end: the duration prompt, the beginning
 * bell and its pre-countdown, adding, editing, toggling and deleting interval bells with their
 * checks, a full session with its log and done dialog, pause and stop, restoring saved timer
 * state, the play order of interval bells, and options applied during a session. setUp records
 * every created MediaPlayer, each reporting 800 ms, in mStrikes and saves start page 1. child
 * opens the screen a parent started for a result and back returns that screen's result by hand,
 * while mController holds the latest timer's controller so it can be torn down before another is
 * built. Session tests wait through TestSupport.waitFor, which keeps the looper in step with the
 * wall clock the timer reads, so they take real seconds.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.cell;
import static com.dortevik.zentimer.TestSupport.db;
import static com.dortevik.zentimer.TestSupport.open;
import static com.dortevik.zentimer.TestSupport.prefs;
import static com.dortevik.zentimer.TestSupport.shownMessage;
import static com.dortevik.zentimer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Each created player in order; the volume of each tells which bell struck.
	 */
	private final ArrayList<ShadowMediaPlayer> mStrikes = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Controller of the most recent timer screen built by timer(), used to destroy it before a
	 * restart.
	 */
	private ActivityController<ZenTimer> mController;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> mStrikes.add(shadow));
		// sessionRunsToItsEndLogsAndGoesToTheStartPage overrides this with 0 and expects the home
		// screen to be started after the session.
		ZtUtil.setStartPage(1);
	}

	@Test
	public void durationSetInTimePromptIsShownAndRuns() throws Exception {
		ZenTimer timer = timer();
		// Sections respond to touch down, so a bare ACTION_DOWN opens the prompt.
		touch(timer.findViewById(R.id.duration_section));
		ZtTimePrompt prompt = child(timer, ZtTimePrompt.class);
		assertEquals("定时器持续时间", prompt.getTitle().toString());
		// The prompt opens at the current duration's minutes, 10 by default.
		assertEquals(10, picker(prompt, R.id.tp_min).getValue());
		picker(prompt, R.id.tp_min).setValue(25);
		prompt.findViewById(R.id.tp_ok).performClick();
		back(timer, prompt);
		assertEquals("25:00", text(timer, R.id.duration_value));

		timer.findViewById(R.id.start).performClick();
		// The time text stays empty until the running timer first fills it.
		TestSupport.waitFor(() -> text(timer, R.id.time).length() > 0);
		assertEquals("25:00", text(timer, R.id.time));
	}

	@Test
	public void beginningBellIsShownAndPlaysWhenThePreCountdownEnds() throws Exception {
		ZenTimer timer = timer();
		touch(timer.findViewById(R.id.bb_section));
		ZtNewBeginning bell = child(timer, ZtNewBeginning.class);
		bell.findViewById(R.id.active).performClick();
		// Turning the bell on reveals its controls.
		assertEquals(View.VISIBLE, bell.findViewById(R.id.bb_controls).getVisibility());
		((Spinner) bell.findViewById(R.id.seconds)).setSelection(1);
		((Spinner) bell.findViewById(R.id.strikes)).setSelection(1);
		((SeekBar) bell.findViewById(R.id.volume)).setProgress(60);
		// Runs posted work so the spinner and seek bar changes are delivered before OK reads them.
		shadowOf(Looper.getMainLooper()).idle();
		bell.findViewById(R.id.ok).performClick();
		back(timer, bell);
		// Spinner position 1 for strikes and for seconds gives the 2 strikes and 5 second delay
		// shown in the summary.
		assertEquals("2 铃声 : 5 秒延迟", text(timer, R.id.bb_value));

		mStrikes.clear();
		timer.findViewById(R.id.start).performClick();
		TestSupport.waitFor(() -> text(timer, R.id.time).length() > 0);
		// The pre-countdown shows 00:05 in white, and no strike has played yet.
		assertEquals("00:05", text(timer, R.id.time));
		assertEquals(Color.WHITE, ((TextView) timer.findViewById(R.id.time)).getCurrentTextColor());
		assertTrue(mStrikes.isEmpty());
		TestSupport.waitFor(() -> mStrikes.size() == 1);
		// Seek bar 60 becomes a player volume of 0.6.
		assertEquals(0.6f, mStrikes.get(0).getLeftVolume(), 0.001);
		// After the pre-countdown the main countdown starts from 10:00 in the gold colour.
		TestSupport.waitFor(() -> text(timer, R.id.time).equals("10:00"));
		assertEquals(Color.rgb(232, 195, 75), ((TextView) timer.findViewById(R.id.time))
				.getCurrentTextColor());
		TestSupport.waitFor(() -> mStrikes.size() == 2);
		timer.findViewById(R.id.stop).performClick();

		touch(timer.findViewById(R.id.bb_section));
		bell = child(timer, ZtNewBeginning.class);
		// Reopening shows the bell still active; switching it off changes the summary.
		assertTrue(((ToggleButton) bell.findViewById(R.id.active)).isChecked());
		bell.findViewById(R.id.active).performClick();
		bell.findViewById(R.id.ok).performClick();
		back(timer, bell);
		assertEquals("关", text(timer, R.id.bb_value));
	}

	@Test
	public void intervalBellsAreAddedEditedToggledAndDeleted() {
		ZenTimer timer = timer();
		touch(timer.findViewById(R.id.int_section));
		ZtIntervals intervals = child(timer, ZtIntervals.class);

		intervals.findViewById(R.id.new_interval).performClick();
		ZtNewInterval add = child(intervals, ZtNewInterval.class);
		// Delete is hidden for a bell that does not exist yet.
		assertEquals(View.GONE, add.findViewById(R.id.delete).getVisibility());
		((Spinner) add.findViewById(R.id.type)).setSelection(0);
		// The time prompt's title follows the type chosen, type 0 here.
		add.findViewById(R.id.ni_time).performClick();
		ZtTimePrompt prompt = child(add, ZtTimePrompt.class);
		assertEquals("From Start", prompt.getTitle().toString());
		picker(prompt, R.id.tp_min).setValue(2);
		prompt.findViewById(R.id.tp_ok).performClick();
		back(add, prompt);
		// Two minutes appear as 02:00 with a leading space.
		assertEquals(" 02:00", text(add, R.id.ni_time));
		add.findViewById(R.id.ok).performClick();
		back(intervals, add);
		assertEquals("2 分 From Start", cell(list(intervals), 0, R.id.text1));

		// Tapping a row opens the editor for that bell, where the type is changed to position 2.
		row(intervals, 0).performClick();
		ZtNewInterval edit = child(intervals, ZtNewInterval.class);
		((Spinner) edit.findViewById(R.id.type)).setSelection(2);
		edit.findViewById(R.id.ok).performClick();
		back(intervals, edit);
		assertEquals("Repeat Every 2 分", cell(list(intervals), 0, R.id.text1));
		back(timer, intervals);
		assertEquals("Repeat Every 2 分", text(timer, R.id.int_value));

		// The row's toggle switches the bell off, and the timer's summary then shows the empty
		// label.
		toggle(intervals).performClick();
		assertFalse(toggle(intervals).isChecked());
		back(timer, intervals);
		assertEquals("无", text(timer, R.id.int_value));

		row(intervals, 0).performClick();
		ZtNewInterval delete = child(intervals, ZtNewInterval.class);
		delete.findViewById(R.id.delete).performClick();
		// Confirms the delete in the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Lets the finish that the confirmation posts run before checking it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(delete.isFinishing());
		back(intervals, delete);
		assertEquals(0, list(intervals).getAdapter().getCount());
	}

	@Test
	public void intervalBellRefusesZeroOffsetAndAClash() {
		IntervalAlertData ia = new IntervalAlertData();
		// A before-end bell at 60 already exists for the new one to clash with.
		ia.type = IntervalAlertData.TYPE_BEFORE_END;
		ia.offset = 60;
		db().createIntervalAlert(ia);
		ZtNewInterval add = Robolectric.buildActivity(ZtNewInterval.class).setup().get();
		((Spinner) add.findViewById(R.id.type)).setSelection(1);
		// With type 1 and the editor's starting time, OK is refused with the clash message and the
		// screen stays open.
		add.findViewById(R.id.ok).performClick();
		assertEquals("在同一计划中存在另一个间隔铃声。", shownMessage());
		assertFalse(add.isFinishing());

		add.findViewById(R.id.ni_time).performClick();
		ZtTimePrompt prompt = child(add, ZtTimePrompt.class);
		// Zero minutes is refused with its own message.
		picker(prompt, R.id.tp_min).setValue(0);
		prompt.findViewById(R.id.tp_ok).performClick();
		back(add, prompt);
		add.findViewById(R.id.ok).performClick();
		assertEquals("Interval times must be greater than zero.", shownMessage());
		assertFalse(add.isFinishing());
		// Neither refusal wrote anything, so only the seeded bell remains.
		assertEquals(1, db().getAllIntervalAlerts().size());
	}

	@Test
	public void sessionRunsToItsEndLogsAndGoesToTheStartPage() throws Exception {
		// Short session, a done message, repeat on and a 500 ms strike interval.
		prefs().edit().putInt("duration", 3).putString("msg", "好了").putBoolean("repeat", true)
				.putInt("strike_interval", 500).commit();
		// Beginning bell after a 1 second delay at volume 50, and an interval bell at offset 1 at
		// volume 70.
		bell(IntervalAlertData.TYPE_BEGINNING_BELL, 1, 50);
		bell(IntervalAlertData.TYPE_AFTER_START, 1, 70);
		ZtUtil.setStartPage(0);
		ZenTimer timer = timer();

		timer.findViewById(R.id.start).performClick();
		// The first strike is the beginning bell at 0.5.
		TestSupport.waitFor(() -> mStrikes.size() == 1);
		assertEquals(0.5f, mStrikes.get(0).getLeftVolume(), 0.001);
		TestSupport.waitFor(() -> text(timer, R.id.message).length() > 0);
		assertEquals("1 Interval 铃声 Remaining", text(timer, R.id.message));
		TestSupport.waitFor(() -> mStrikes.size() == 2);
		// The second strike is the interval bell at 0.7.
		assertEquals(0.7f, mStrikes.get(1).getLeftVolume(), 0.001);
		long start = System.currentTimeMillis();
		Intent done = TestSupport.waitForStarted(timer, ZtDoneDialog.class);
		assertEquals("00:00", text(timer, R.id.time));
		// After the two bells, three more players are created by the end of the session, and the
		// fifth plays at full volume.
		TestSupport.waitFor(() -> mStrikes.size() == 5);
		assertEquals(1.0f, mStrikes.get(4).getLeftVolume(), 0.001);

		LogRecordData lr = db().getLatestLogRecord();
		assertEquals(3, lr.duration);
		assertEquals("冥想", lr.activity);
		assertEquals("", lr.profileName);
		// start is taken just after the interval bell; the logged start must lie within 1.5 s of
		// two seconds before it.
		assertTrue(Math.abs(start - 2000 - lr.startTime.getTime()) < 1500);

		ZtDoneDialog dialog = Robolectric.buildActivity(ZtDoneDialog.class, done).setup().get();
		assertEquals("好了", text(dialog, R.id.text));
		dialog.findViewById(R.id.dd_ok).performClick();
		back(timer, dialog);
		// OK on the done dialog ends the last player.
		assertEquals(ShadowMediaPlayer.State.END, mStrikes.get(4).getState());
		// With start page 0 the timer opens the home screen and finishes itself.
		assertEquals(ZtHome.class.getName(),
				shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(timer.isFinishing());
	}

	private static boolean keepsScreenOn(Activity a) {
		// True while the window carries the keep-screen-on flag.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void pauseFreezesResumeMovesTheEndAndStopLogsAnIncompleteRecord() throws Exception {
		// This preference makes a stopped session get logged, flagged A.
		prefs().edit().putBoolean("sk_always_log", true).commit();
		ZenTimer timer = timer();
		long started = System.currentTimeMillis();
		timer.findViewById(R.id.start).performClick();
		// One second into the default ten minutes.
		TestSupport.waitFor(() -> text(timer, R.id.time).equals("09:59"));
		// While running, a wake lock is held and the screen is kept on.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(keepsScreenOn(timer));
		Button pause = (Button) timer.findViewById(R.id.pause);
		pause.performClick();
		assertEquals("继续", pause.getText().toString());
		long paused = System.currentTimeMillis();
		TestSupport.waitFor(() -> System.currentTimeMillis() - paused > 2500);
		// While paused the display shows either the frozen time or the paused label.
		assertTrue(text(timer, R.id.time).matches("09:59|已暂停"));

		pause.performClick();
		// Measured so the logged start can be checked as moved on by the pause.
		long pausedFor = System.currentTimeMillis() - paused;
		assertEquals("暂停", pause.getText().toString());
		TestSupport.waitFor(() -> !text(timer, R.id.time).equals("已暂停"));
		// The countdown resumes from where it froze.
		assertEquals("09:59", text(timer, R.id.time));

		timer.findViewById(R.id.stop).performClick();
		// Stop shows Start again, clears the time and releases the wake lock.
		assertEquals(View.VISIBLE, timer.findViewById(R.id.start).getVisibility());
		assertEquals("", text(timer, R.id.time));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keepsScreenOn(timer)); // dimming is off
		LogRecordData lr = db().getLatestLogRecord();
		assertEquals("A", lr.flags);
		assertEquals(2, lr.duration);
		// Logged from Start, moved on by the pause, as a complete session is.
		assertEquals(started + pausedFor, lr.startTime.getTime(), 1000);
		// A stopped session opens no done dialog.
		assertNull(shadowOf(timer).getNextStartedActivityForResult());
	}

	@Test
	public void runningAndPausedTimersSurviveARestart() throws Exception {
		ZenTimer timer = timer();
		timer.findViewById(R.id.start).performClick();
		TestSupport.waitFor(() -> text(timer, R.id.time).equals("09:59"));
		// The screen is destroyed while running; restored() shows the state kept in the
		// act_end_pre, act_end and act_pause preferences that a new screen reads.
		mController.pause().stop().destroy();

		ZenTimer again = timer();
		// The new screen picks up the running timer, so Start stays hidden.
		assertEquals(View.GONE, again.findViewById(R.id.start).getVisibility());
		TestSupport.waitFor(() -> text(again, R.id.time).startsWith("09:5"));
		again.findViewById(R.id.pause).performClick();
		mController.pause().stop().destroy();

		ZenTimer paused = timer();
		// The pause survives a second restart.
		assertEquals("继续", ((Button) paused.findViewById(R.id.pause)).getText().toString());
		assertEquals(View.VISIBLE, paused.findViewById(R.id.stop).getVisibility());
	}

	@Test
	public void restoreResumesOnlyTimersStillRunningOrPaused() {
		long now = System.currentTimeMillis();
		// The pre-countdown ends in 5 s and the session in 65 s, so the screen resumes in the
		// white pre-countdown.
		ZenTimer pre = restored(now + 5000, now + 65000, 0);
		assertEquals(View.GONE, pre.findViewById(R.id.start).getVisibility());
		assertEquals(Color.WHITE, ((TextView) pre.findViewById(R.id.time)).getCurrentTextColor());

		// The pre-countdown ended a second ago and the end is a minute away, so the gold main
		// countdown resumes.
		ZenTimer main = restored(now - 1000, now + 60000, 0);
		assertEquals(View.GONE, main.findViewById(R.id.start).getVisibility());
		assertEquals(Color.rgb(232, 195, 75), ((TextView) main.findViewById(R.id.time))
				.getCurrentTextColor());

		// The end has passed with no pause stored, so nothing resumes and Start shows.
		ZenTimer over = restored(0, now - 1000, 0);
		assertEquals(View.VISIBLE, over.findViewById(R.id.start).getVisibility());

		// The same past end with a pause stored 30 s ago still restores as paused.
		ZenTimer paused = restored(0, now - 1000, now - 30000);
		assertEquals(View.GONE, paused.findViewById(R.id.start).getVisibility());
		assertEquals("继续", ((Button) paused.findViewById(R.id.pause)).getText().toString());
	}

	@Test
	public void playListIsSortedAndAnOffsetPlaysOnce() throws Exception {
		prefs().edit().putInt("duration", 4).commit();
		// The volumes tag the bells: 0.1 repeating, 0.3 before the end, 0.2 after the start.
		bell(IntervalAlertData.TYPE_REPEAT_EVERY, 1, 10);
		bell(IntervalAlertData.TYPE_BEFORE_END, 2, 30);
		bell(IntervalAlertData.TYPE_AFTER_START, 2, 20);
		ZenTimer timer = timer();
		timer.findViewById(R.id.start).performClick();
		TestSupport.waitFor(() -> text(timer, R.id.message).length() > 0);
		assertEquals("3 Interval 铃声 Remaining", text(timer, R.id.message));
		// The three strikes checked are 0.1, 0.2, 0.1, so the before-end bell's 0.3 is not among
		// them.
		TestSupport.waitFor(() -> mStrikes.size() == 3);
		assertEquals(0.1f, mStrikes.get(0).getLeftVolume(), 0.001);
		assertEquals(0.2f, mStrikes.get(1).getLeftVolume(), 0.001);
		assertEquals(0.1f, mStrikes.get(2).getLeftVolume(), 0.001);
	}

	@Test
	public void settingsAreSavedRereadAndAppliedByTheTimer() throws Exception {
		ZtOptions options = Robolectric.buildActivity(ZtOptions.class).setup().get();
		int[] boxes = {R.id.repeat, R.id.dim, R.id.keep_dark, R.id.set_hide, R.id.set_vibrate,
				R.id.set_airplane};
		// keep_dark is disabled until dim is checked.
		assertFalse(options.findViewById(R.id.keep_dark).isEnabled());
		for (int id : boxes) {
			// dim comes before keep_dark in boxes, so keep_dark is enabled by the time it is
			// clicked.
			options.findViewById(id).performClick();
		}
		((EditText) options.findViewById(R.id.done_message)).setText("结束了");
		((Spinner) options.findViewById(R.id.strike_int)).setSelection(0);
		((Spinner) options.findViewById(R.id.activity)).setSelection(1);
		options.findViewById(R.id.ok).performClick();

		// A fresh screen shows what OK stored.
		ZtOptions reread = Robolectric.buildActivity(ZtOptions.class).setup().get();
		for (int id : boxes) {
			assertTrue(((CheckBox) reread.findViewById(id)).isChecked());
		}
		assertEquals("结束了", text(reread, R.id.done_message));
		assertEquals(1, ((Spinner) reread.findViewById(R.id.activity)).getSelectedItemPosition());
		// Unchecking dim clears and disables keep_dark; no OK follows, so the stored settings
		// still have dim on for the timer below.
		reread.findViewById(R.id.dim).performClick();
		assertFalse(((CheckBox) reread.findViewById(R.id.keep_dark)).isChecked());
		assertFalse(reread.findViewById(R.id.keep_dark).isEnabled());

		prefs().edit().putInt("duration", 5).commit();
		ZenTimer timer = timer();
		timer.findViewById(R.id.start).performClick();
		// Airplane mode turns on during the session, the time section hides, and Stop stays
		// hidden.
		TestSupport.waitFor(() -> airplaneMode() == 1);
		TestSupport.waitFor(() -> timer.findViewById(R.id.time_section).getVisibility() == View.GONE);
		assertEquals(View.GONE, timer.findViewById(R.id.stop).getVisibility());
		// Dimming sets the window brightness to 0.01.
		assertEquals(0.01f, brightness(timer), 0.0001);

		Intent done = TestSupport.waitForStarted(timer, ZtDoneDialog.class);
		// The stored done message travels in the dialog intent's MSG extra.
		assertEquals("结束了", done.getStringExtra("MSG"));
		long end = System.currentTimeMillis();
		TestSupport.waitFor(() -> mStrikes.size() == 3);
		// The three ending strikes start within 1.5 s of the dialog.
		assertTrue(System.currentTimeMillis() - end < 1500);
		assertTrue(shadowOf(timer.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(0.01f, brightness(timer), 0.0001);
		// Spinner position 1 is logged as the session's activity.
		assertEquals("瑜伽", db().getLatestLogRecord().activity);

		ZtDoneDialog dialog = Robolectric.buildActivity(ZtDoneDialog.class, done).setup().get();
		dialog.findViewById(R.id.dd_ok).performClick();
		back(timer, dialog);
		// After OK on the dialog the brightness returns to -1, the window default, and airplane
		// mode is off again.
		assertEquals(-1f, brightness(timer), 0.0001);
		assertEquals(0, airplaneMode());
	}

	/** A timer screen created after the timer state below was saved. */
	private ZenTimer restored(long endPre, long end, long pause) {
		// The previous screen is destroyed first, so the preferences below are read by a new
		// screen only.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		prefs().edit().putLong("act_end_pre", endPre).putLong("act_end", end)
				.putLong("act_pause", pause).commit();
		return timer();
	}

	private static int airplaneMode() {
		// Reads the global setting, 0 when it is unset.
		return Settings.Global.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
	}

	private static float brightness(Activity a) {
		return a.getWindow().getAttributes().screenBrightness;
	}

	/** Stores a bell; the beginning bell takes the seconds as its delay. */
	private static void bell(int type, int seconds, int volume) {
		IntervalAlertData ia = new IntervalAlertData();
		ia.type = type;
		if (type == IntervalAlertData.TYPE_BEGINNING_BELL) {
			ia.delay = seconds;
		} else {
			ia.offset = seconds;
		}
		// Volume is a percentage: 50 becomes a player volume of 0.5.
		ia.volume = volume;
		db().createIntervalAlert(ia);
	}

	private ZenTimer timer() {
		// The controller is kept so that restart tests and restored() can destroy this screen.
		mController = Robolectric.buildActivity(ZenTimer.class).setup();
		return mController.get();
	}

	private static void touch(View v) {
		// A single touch-down at the origin is enough for the views that react on touch down.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static NumberPicker picker(Activity a, int id) {
		return (NumberPicker) a.findViewById(id);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static View row(Activity a, int position) {
		return list(a).getAdapter().getView(position, null, list(a));
	}

	/** The first row's active toggle, which carries the bell's id as its own. */
	private static ToggleButton toggle(Activity a) {
		// Child 1 of the row is the toggle, so this depends on the row layout's order.
		return (ToggleButton) ((ViewGroup) row(a, 0)).getChildAt(1);
	}

	/** Opens the screen that the activity started for a result. */
	private static <T extends Activity> T child(Activity from, Class<T> cls) {
		// Removes the next for-result intent from the queue; open also checks that it names the
		// expected screen.
		return open(cls, shadowOf(from).getNextStartedActivityForResult().intent);
	}

	/** Hands the screen's result back to the activity that started it. */
	private static void back(Activity from, Activity child) {
		// The child's own intent is the one the parent started, which is what receiveResult
		// matches the result against.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}
}
