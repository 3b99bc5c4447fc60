/*
 * Exercises ZtDbAdapter directly and through the preset save and load screens: a preset keeps its
 * beginning bell and interval bells across a round trip, lookups on an empty store return null or
 * false, interval bells list without the beginning bell, and presets order by sequence while an
 * update replaces their intervals. fields flattens bells into one string so whole lists compare in
 * a single assertion. Each test opens its own adapter through TestSupport.db and closes it, and
 * the @After hook clears the remembered last preset.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.db;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Stores a bell with sound 2, volume 60, strikes 3 and label "L" plus offset, so only type,
	 * offset, delay and flags vary between calls.
	 */
	private static IntervalAlertData bell(ZtDbAdapter db, int type, int offset, int delay, String flags) {
		IntervalAlertData ia = new IntervalAlertData();
		ia.type = type;
		ia.offset = offset;
		ia.delay = delay;
		ia.sound = 2;
		ia.volume = 60;
		ia.strikes = 3;
		ia.flags = flags;
		ia.label = "L" + offset;
		db.createIntervalAlert(ia);
		return ia;
	}

	/** type, offset, delay, sound, volume, strikes and flags of each bell. */
	private static String fields(List<?> bells) {
		// Label and id are left out, so two bells equal in these seven fields give equal strings.
		String s = "";
		for (Object o : bells) {
			IntervalAlertData ia = (IntervalAlertData) o;
			s += ia.type + "," + ia.offset + "," + ia.delay + "," + ia.sound + "," + ia.volume + ","
					+ ia.strikes + "," + ia.flags + ";";
		}
		return s;
	}

	@After
	public void forgetLastPreset() {
		// The last preset name is kept by ZtUtil beyond one test, so it is cleared after each.
		ZtUtil.setLastPreset("");
	}

	@Test
	public void presetSavedAndLoadedKeepsItsBeginningBellAndIntervals() {
		ZtDbAdapter db = db();
		// The setup saved into the preset: beginning bell with a delay of 7, a bell 60 after
		// start, and a repeating bell every 120 flagged I.
		bell(db, IntervalAlertData.TYPE_BEGINNING_BELL, 0, 7, "");
		bell(db, IntervalAlertData.TYPE_AFTER_START, 60, 0, "");
		bell(db, IntervalAlertData.TYPE_REPEAT_EVERY, 120, 0, "I");

		ZenTimer timer = Robolectric.buildActivity(ZenTimer.class).setup().get();
		timer.findViewById(R.id.profile_button).performClick();
		Intent i = shadowOf(timer).getNextStartedActivityForResult().intent;
		Activity save = Robolectric.buildActivity(ZtPresetSave.class, i).setup().get();
		((EditText) save.findViewById(R.id.ps_name)).setText("晨");
		save.findViewById(R.id.ok).performClick();
		// The result is handed to the timer by hand so that the save completes before the store is
		// changed.
		shadowOf(timer).receiveResult(i, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());

		// The live bells are replaced with different ones, so only loading the preset can bring
		// the saved ones back.
		db.deleteBeginningBell();
		db.deleteAllIntervalAlerts();
		bell(db, IntervalAlertData.TYPE_BEGINNING_BELL, 0, 3, "");
		bell(db, IntervalAlertData.TYPE_BEFORE_END, 30, 0, "");

		Activity presets = Robolectric.buildActivity(ZtPresets.class).setup().get();
		ListView list = (ListView) presets.findViewById(R.id.list);
		// Row 0 is the only preset, the one just saved.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Opening the timer with the presets screen's intent loads the preset into the store.
		Robolectric.buildActivity(ZenTimer.class, shadowOf(presets).getNextStartedActivity()).setup();

		// Traced: type 3, offset 0, delay 7 (not the 3 set after saving), then the helper's sound
		// 2, volume 60, strikes 3 and empty flags.
		assertEquals("3,0,7,2,60,3,;", fields(List.of(db.getBeginningInterval())));
		// The before-end bell at 30 is gone, and the listing holds the saved after-start and
		// repeat bells but not the beginning bell.
		assertEquals("0,60,0,2,60,3,;2,120,0,2,60,3,I;", fields(db.getAllIntervalAlerts()));
		db.close();
	}

	@Test
	public void intervalBellsRecordsAndPresetsLookedUpByIdOrName() {
		ZtDbAdapter db = db();
		// An empty store gives null and false rather than throwing.
		assertNull(db.getLatestLogRecord());
		LogRecordData lr = new LogRecordData();
		lr.id = 99;
		lr.startTime = new Date();
		// Updating a record id that does not exist returns false and creates nothing, as the next
		// lookup shows.
		assertFalse(db.updateLogRecord(lr));
		assertNull(db.getLogRecord(99));
		assertNull(db.getProfile(1));
		assertNull(db.getProfileByName("晨"));

		bell(db, IntervalAlertData.TYPE_BEGINNING_BELL, 0, 5, "");
		IntervalAlertData a = bell(db, IntervalAlertData.TYPE_AFTER_START, 60, 0, "");
		IntervalAlertData b = bell(db, IntervalAlertData.TYPE_BEFORE_END, 90, 0, "I");
		// The beginning bell is left out of this listing; a and b come back in the order they were
		// written.
		ArrayList<?> all = db.getAllIntervalAlerts();
		assertEquals("0,60,0,2,60,3,;1,90,0,2,60,3,I;", fields(all));
		assertEquals(a.id, ((IntervalAlertData) all.get(0)).id);
		assertEquals(b.id, ((IntervalAlertData) all.get(1)).id);
		// The label is outside fields, so it is checked on its own.
		assertEquals("L90", ((IntervalAlertData) all.get(1)).label);
		db.close();
	}

	/**
	 * Builds a preset in memory only, with one interval per offset given; callers write it
	 * themselves.
	 */
	private static ProfileData preset(String name, int sequence, int... offsets) {
		ProfileData pd = new ProfileData();
		pd.name = name;
		pd.sequence = sequence;
		for (int o : offsets) {
			ProfileIntervalData pid = new ProfileIntervalData();
			pid.offset = o;
			pd.intervals.add(pid);
		}
		return pd;
	}

	@Test
	public void presetsComeInSequenceOrderAndUpdateReplacesIntervals() {
		ZtDbAdapter db = db();
		ProfileData late = preset("晚", 2, 60, 120);
		// Written with sequence 2 before the sequence 1 preset, so the order below comes from
		// sequence, not from insertion.
		db.createProfile(late);
		db.createProfile(preset("晨", 1));
		ArrayList<?> all = db.getAllProfiles();
		assertEquals("晨", ((ProfileData) all.get(0)).name);
		assertEquals("晚", ((ProfileData) all.get(1)).name);

		// Same id with one interval at 300: the update must drop both old intervals, not add to
		// them.
		ProfileData changed = preset("晚", 2, 300);
		changed.id = late.id;
		db.updateProfile(changed);
		ProfileData back = db.getProfileByName("晚");
		assertEquals(late.id, back.id);
		assertEquals(1, back.intervals.size());
		assertEquals(300, ((ProfileIntervalData) back.intervals.get(0)).offset);
		// Lookup by id agrees with lookup by name.
		assertEquals(1, db.getProfile(late.id).intervals.size());
		db.close();
	}
}
