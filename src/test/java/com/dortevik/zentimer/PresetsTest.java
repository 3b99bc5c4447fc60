/*
 * Drives the preset flow through real screens and the real ZtDbAdapter under Robolectric: saving
 * the timer's setup from its preset button, refusing a blank name, and starting a preset from the
 * presets list. setUp opens one adapter per test and clears the remembered last preset, and
 * tearDown closes the adapter. saveFromTimer clicks through the save screen and hands its result
 * back to the timer by hand, because Robolectric does not deliver activity results itself. The
 * tests then read rows back through presets() in the order getAllProfiles gives them.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.cell;
import static com.dortevik.zentimer.TestSupport.open;
import static com.dortevik.zentimer.TestSupport.prefs;
import static com.dortevik.zentimer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

	/**
	 * Application context, used only to open the adapter.
	 */
	private Context mCtx;
	/**
	 * Adapter opened fresh in setUp and closed in tearDown; every helper and assertion in this
	 * class reads and writes through it.
	 */
	private ZtDbAdapter mDb;

	@Before
	public void setUp() {
		mCtx = RuntimeEnvironment.getApplication();
		mDb = new ZtDbAdapter(mCtx).open();
		// The remembered last preset fills the save form, so it is cleared here; the first save in
		// savePresetCreatesNewAtEndAndUpdatesExisting expects an empty name field.
		ZtUtil.setLastPreset("");
	}

	@After
	public void tearDown() {
		mDb.close();
	}

	/**
	 * Writes a preset straight to the database, bypassing the screens, with only name, sequence
	 * and duration set, and returns the object it wrote.
	 */
	private ProfileData preset(String name, int sequence, int duration) {
		ProfileData pd = new ProfileData();
		pd.name = name;
		pd.sequence = sequence;
		pd.duration = duration;
		mDb.createProfile(pd);
		return pd;
	}

	/** Saves the timer's setup from its preset button under the name typed; returns the form's first text. */
	private String saveFromTimer(int duration, String name) {
		// The timer reads this preference when it is built, so it must be committed before
		// buildActivity; the saved preset's duration is checked against this value.
		prefs().edit().putInt("duration", duration).commit();
		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.profile_button).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so this is the save
		// screen the button just asked for.
		Intent ask = shadowOf(timer).getNextStartedActivity();
		ZtPresetSave save = open(ZtPresetSave.class, ask);
		EditText field = save.findViewById(R.id.ps_name);
		// Read before the field is overwritten: this is the name the form proposed, which is what
		// the helper returns.
		String shown = field.getText().toString();
		field.setText(name);
		save.findViewById(R.id.ok).performClick();
		// Without this hand-back the timer never sees the save screen's result, and the database
		// checks that follow would run before the timer had acted on it.
		shadowOf(timer).receiveResult(ask, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		return shown;
	}

	private List<ProfileData> presets() {
		List<ProfileData> list = new ArrayList<ProfileData>();
		// getAllProfiles returns an untyped list, so each element is cast here.
		for (Object o : mDb.getAllProfiles()) {
			list.add((ProfileData) o);
		}
		return list;
	}

	@Test
	public void savePresetCreatesNewAtEndAndUpdatesExisting() {
		// Sequence 5 is already taken, so a new preset saved from the timer must land after it: 5
		// + 1 = 6.
		preset("Evening", 5, 900);
		// First save: the form is empty, and Morning is created second in the list with sequence 6
		// and the timer's 120.
		assertEquals("", saveFromTimer(120, "Morning"));
		List<ProfileData> list = presets();
		assertEquals(2, list.size());
		assertEquals("Morning", list.get(1).name);
		assertEquals(6, list.get(1).sequence);
		assertEquals(120, list.get(1).duration);

		// The form now proposes Morning; saving under that same name updates the row in place, so
		// there are still two rows, sequence 6 is kept and only the duration changes to 300.
		assertEquals("Morning", saveFromTimer(300, "Morning"));
		list = presets();
		assertEquals(2, list.size());
		assertEquals("Morning", list.get(1).name);
		assertEquals(6, list.get(1).sequence);
		assertEquals(300, list.get(1).duration);
	}

	@Test
	public void presetSaveRefusesEmptyNameAndCancelSavesNothing() {
		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.profile_button).performClick();
		Intent ask = shadowOf(timer).getNextStartedActivity();
		ZtPresetSave save = open(ZtPresetSave.class, ask);
		((EditText) save.findViewById(R.id.ps_name)).setText("  ");
		// A name of only spaces is refused with a dialog, and the save screen stays open.
		save.findViewById(R.id.ok).performClick();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(save.isFinishing());

		// Cancel finishes the screen; its result is still handed to the timer to show that nothing
		// gets written on it.
		save.findViewById(R.id.cancel).performClick();
		assertTrue(save.isFinishing());
		shadowOf(timer).receiveResult(ask, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
		assertEquals(0, presets().size());
	}

	@Test
	public void presetsListStartsPresetWithItsBells() throws Exception {
		List<ShadowMediaPlayer> played = new ArrayList<ShadowMediaPlayer>();
		// Every clip reports an 800 ms length, and each created player is recorded in creation
		// order, so the list gives the order the sounds started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(800, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> played.add(shadow));
		// A short strike interval keeps the two ending strikes close together within the wait.
		prefs().edit().putInt("strike_interval", 100).commit();
		preset("Long", 2, 1800);
		ProfileData pd = new ProfileData();
		pd.name = "Short";
		pd.sequence = 1;
		// A duration of 2 is what the list row shows as 00:02 and what the log record must carry.
		pd.duration = 2;
		pd.sound = 2;
		pd.strikes = 2;
		pd.bbOn = true;
		pd.bbDelay = 1;
		pd.bbSound = 3;
		ProfileIntervalData bell = new ProfileIntervalData();
		bell.sound = 4;
		bell.volume = 100;
		pd.intervals.add(bell);
		mDb.createProfile(pd);

		ZtHome home = Robolectric.buildActivity(ZtHome.class).setup().get();
		home.findViewById(R.id.home_btn_presets).performClick();
		ZtPresets presets = open(ZtPresets.class, shadowOf(home).getNextStartedActivity());
		ListView list = presets.findViewById(R.id.list);
		// Short (sequence 1) is listed before Long (sequence 2), although Long was written first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Short", cell(list, 0, R.id.label_main));
		assertEquals("00:02 - 铜锣", cell(list, 0, R.id.label_detail));
		assertEquals("Long", cell(list, 1, R.id.label_main));

		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		Intent start = shadowOf(presets).getNextStartedActivity();
		// The start intent carries the clicked preset's id together with the start flag.
		assertEquals(pd.id, start.getIntExtra("load_preset_id", -1));
		assertTrue(start.getBooleanExtra("start_timer", false));
		// Players created before the timer opens are dropped so that only the session's sounds are
		// counted.
		played.clear();
		ZenTimer timer = open(ZenTimer.class, start);
		Intent[] done = new Intent[1];
		// waitFor runs the looper in step with the wall clock; the done dialog is the sign that
		// the session has ended.
		waitFor(() -> (done[0] = shadowOf(timer).getNextStartedActivity()) != null);
		assertEquals(ZtDoneDialog.class.getName(), done[0].getComponent().getClassName());
		// Strikes can still be starting after the done dialog is requested, so the test waits for
		// all four.
		waitFor(() -> played.size() >= 4);
		List<Integer> sounds = new ArrayList<Integer>();
		played.forEach(p -> sounds.add(p.getSourceResId()));
		// Traced from the preset: the beginning bell's sound 3, then the interval bell's sound 4,
		// then the ending sound 2 twice for its two strikes.
		assertEquals(List.of(R.raw.s3, R.raw.s4, R.raw.s2, R.raw.s2), sounds);
		// The session is logged under the preset's name with its duration.
		LogRecordData lr = mDb.getLatestLogRecord();
		assertEquals(2, lr.duration);
		assertEquals("Short", lr.profileName);
	}
}
