/*
 * Covers the session log and the journal: a note on a finished session, the log list and its
 * statistics, the journal viewer, past sessions and lone journal entries added by hand, and both
 * exports. Records are seeded straight into ZtDbAdapter with fixed local times from at(), so the
 * date strings on screen can be compared exactly. Screens are reached by functions-row position
 * and opened from the intent each click started. A record with duration 0 is a journal-only entry:
 * it is shown in the journal and its export, but not in the log list or the statistics.
 */
package com.dortevik.zentimer;

import static com.dortevik.zentimer.TestSupport.cell;
import static com.dortevik.zentimer.TestSupport.open;
import static com.dortevik.zentimer.TestSupport.shownMessage;
import static com.dortevik.zentimer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogJournalTest {

	/** 2024-03-05 07:30 local time plus the given hours. */
	private static Date at(int hours) {
		Calendar c = Calendar.getInstance();
		// Clearing first zeroes the seconds and milliseconds, so Dates built here equal the ones
		// the app stores. Calendar is lenient, so at(-24) rolls back to 07:30 the day before.
		c.clear();
		c.set(2024, Calendar.MARCH, 5, 7 + hours, 30);
		return c.getTime();
	}

	private static LogRecordData seed(Date start, int duration, String preset, String notes) {
		LogRecordData lr = new LogRecordData();
		lr.startTime = start;
		lr.duration = duration;
		lr.profileName = preset;
		lr.notes = notes;
		ZtDbAdapter db = new ZtDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createLogRecord(lr);
		db.close();
		return lr;
	}

	private static ArrayList<LogRecordData> records() {
		ZtDbAdapter db = new ZtDbAdapter(RuntimeEnvironment.getApplication()).open();
		ArrayList<LogRecordData> list = db.getAllLogRecords();
		db.close();
		return list;
	}

	private static ZtFunctions functions() {
		return Robolectric.buildActivity(ZtFunctions.class).setup().get();
	}

	private static void row(ZtFunctions f, int row) {
		ListView list = (ListView) f.findViewById(R.id.fl_list);
		// A real row view is passed, so the click handler receives a view.
		list.performItemClick(list.getAdapter().getView(row, null, list), row,
				list.getAdapter().getItemId(row));
	}

	/** Types the text in ZtNewJournal and presses OK; it closes with RESULT_OK. */
	private static Intent writeJournal(ZtNewJournal j, String text) {
		((EditText) j.findViewById(R.id.text)).setText(text);
		j.findViewById(R.id.ok).performClick();
		assertTrue(j.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(j).getResultCode());
		return shadowOf(j).getResultIntent();
	}

	private static String shared(Activity a) throws Exception {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The chooser's send intent carries the export as a file URI. The file must sit directly
		// in external storage, and its text is read as UTF-8.
		File file = new File(uri.getPath());
		assertEquals(android.os.Environment.getExternalStorageDirectory(), file.getParentFile());
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void journalButtonOfDoneDialogAnnotatesTheSessionJustLogged() {
		// An older record ensures the note goes to the latest session, not to the first one.
		seed(at(-24), 600, "", "");
		LogRecordData session = seed(at(0), 300, "", "");
		Activity done = Robolectric.buildActivity(ZtDoneDialog.class,
				new Intent().putExtra("MSG", "完成")).setup().get();
		assertEquals(View.VISIBLE, done.findViewById(R.id.dd_journal).getVisibility());
		done.findViewById(R.id.dd_journal).performClick();
		Intent i = shadowOf(done).getNextStartedActivityForResult().intent;
		Intent result = writeJournal(open(ZtNewJournal.class, i), "平静");
		// Passing the journal's result back makes the dialog finish with RESULT_OK.
		shadowOf(done).receiveResult(i, Activity.RESULT_OK, result);
		assertTrue(done.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
		ArrayList<LogRecordData> list = records();
		// getAllLogRecords returns the oldest first, so index 1 is the session just logged.
		assertEquals("", list.get(0).notes);
		assertEquals(session.id, list.get(1).id);
		assertEquals("平静", list.get(1).notes);
	}

	@Test
	public void logAndStatsShowTheSessionsAndTheirFigures() {
		seed(at(0), 600, "晨", "");
		seed(at(2), 1200, "", "");
		seed(at(3), 0, "", "只是日志");
		ZtFunctions f = functions();
		row(f, 1);
		Activity log = open(ZtLogList.class, shadowOf(f).getNextStartedActivity());
		ListView list = (ListView) log.findViewById(R.id.ll_list);
		// The zero-duration record is left out, so 2 of the 3 rows appear.
		assertEquals(2, list.getAdapter().getCount());
		// The list shows the newest first: at(2) is 09:30.
		assertEquals("2024年3月5日 09:30", cell(list, 0, R.id.llr_text1));
		assertEquals("20:00", cell(list, 0, R.id.llr_text2));
		assertEquals("2024年3月5日 07:30", cell(list, 1, R.id.llr_text1));
		// A preset name follows the duration after " - ".
		assertEquals("10:00 - 晨", cell(list, 1, R.id.llr_text2));
		log.findViewById(R.id.ll_tab2).performClick();
		ListView stats = (ListView) log.findViewById(R.id.ll_stats);
		assertEquals(View.VISIBLE, stats.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// Two sessions, 600 + 1200 = 1800 seconds, shown as 30:00; the average, 1800 / 2 = 900, is
		// shown as 15:00.
		String[] want = {"冥想次数", "2", "总时间", "30:00", "平均时间", "15:00"};
		for (int r = 0; r < 3; r++) {
			assertEquals(want[2 * r], cell(stats, r, R.id.slr_text1));
			assertEquals(want[2 * r + 1], cell(stats, r, R.id.slr_text2));
		}
	}

	@Test
	public void journalViewerShowsNewestFirstMovesAndEdits() {
		ZtFunctions f = functions();
		row(f, 2);
		// With no records, the row shows a message and opens nothing.
		assertEquals("没有日志入口。", shownMessage());
		assertNull(shadowOf(f).getNextStartedActivity());

		LogRecordData old = seed(at(0), 600, "", "第一篇");
		// This record has no notes, so the viewer skips it: next goes straight from the second
		// entry to the first.
		seed(at(1), 300, "", "");
		seed(at(2), 0, "", "第二篇");
		row(f, 2);
		Activity v = open(ZtShowJournal.class, shadowOf(f).getNextStartedActivity());
		assertEquals("第二篇", text(v, R.id.text));
		// A zero-duration entry shows a label in place of its duration.
		assertEquals("日志入口", text(v, R.id.js_duration));
		assertFalse(v.findViewById(R.id.prev).isEnabled());
		v.findViewById(R.id.next).performClick();
		assertEquals("第一篇", text(v, R.id.text));
		assertEquals("2024年3月5日 07:30", text(v, R.id.js_started));
		assertEquals("持续时间：10:00", text(v, R.id.js_duration));
		assertFalse(v.findViewById(R.id.next).isEnabled());
		v.findViewById(R.id.prev).performClick();
		assertEquals("第二篇", text(v, R.id.text));
		// Moves to the older entry again, so edit targets it.
		v.findViewById(R.id.next).performClick();

		v.findViewById(R.id.edit).performClick();
		Intent i = shadowOf(v).getNextStartedActivityForResult().intent;
		// The edit intent carries the record's id as LR_ID.
		assertEquals(old.id, i.getIntExtra("LR_ID", -1));
		ZtNewJournal edit = open(ZtNewJournal.class, i);
		assertEquals("第一篇", text(edit, R.id.text));
		shadowOf(v).receiveResult(i, Activity.RESULT_OK, writeJournal(edit, "改过"));
		assertEquals("改过", text(v, R.id.text));
		// Index 0 is the oldest record, which was edited.
		assertEquals("改过", records().get(0).notes);
	}

	private static ZtAddLog addLogScreen() {
		ZtFunctions f = functions();
		row(f, 3);
		return open(ZtAddLog.class, shadowOf(f).getNextStartedActivity());
	}

	/** Enters March 5th of the year at 07:30 and the minutes, and presses OK. */
	private static void enter(ZtAddLog a, int year, String minutes) {
		((DatePicker) a.findViewById(R.id.al_date)).updateDate(year, Calendar.MARCH, 5);
		// Hour and minute are set apart from the date, so the entered start is 07:30.
		TimePicker t = (TimePicker) a.findViewById(R.id.al_time);
		t.setCurrentHour(7);
		t.setCurrentMinute(30);
		((EditText) a.findViewById(R.id.al_duration)).setText(minutes);
		a.findViewById(R.id.al_ok).performClick();
	}

	@Test
	public void addLogEntryLogsAPastSession() {
		ZtAddLog a = addLogScreen();
		// 25 minutes are stored as 25 × 60 = 1500 seconds, with the flag "M".
		enter(a, 2024, "25");
		assertTrue(a.isFinishing());
		LogRecordData lr = records().get(0);
		assertEquals("M", lr.flags);
		assertEquals(1500, lr.duration);
		assertEquals(at(0), lr.startTime);
	}

	@Test
	public void addLogEntryRefusesBadInput() {
		ZtAddLog a = addLogScreen();
		int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
		// A zero, a fractional and a non-numeric duration are refused, and so is a date next year,
		// which lies in the future.
		String[][] cases = {{"2024", "0", "Please enter a valid duration"},
				{"2024", "240.5", "Please enter a valid duration"},
				{"2024", "abc", "Please enter a valid duration"},
				{Integer.toString(nextYear), "20", "目录入口以后不可用。"}};
		for (String[] c : cases) {
			enter(a, Integer.parseInt(c[0]), c[1]);
			assertEquals(c[1], c[2], shownMessage());
			// The screen stays open after each refusal, so the same screen takes the next case.
			assertFalse(c[1], a.isFinishing());
		}
		// None of the refused entries was saved.
		assertTrue(records().isEmpty());
	}

	@Test
	public void addJournalEntryOnItsOwn() {
		ZtFunctions f = functions();
		row(f, 4);
		Intent i = shadowOf(f).getNextStartedActivityForResult().intent;
		// Row 4 opens ZtNewJournal for a result, with journal_only set.
		assertTrue(i.getBooleanExtra("journal_only", false));
		long before = System.currentTimeMillis();
		writeJournal(open(ZtNewJournal.class, i), "今天很安静");
		LogRecordData lr = records().get(0);
		// A lone entry gets the flag "J", duration 0 and the current time as its start; the check
		// allows one second of slack.
		assertEquals("J", lr.flags);
		assertEquals(0, lr.duration);
		assertEquals("今天很安静", lr.notes);
		assertTrue(lr.startTime.getTime() >= before - 1000);
	}

	@Test
	public void exportLogAndJournalOfferThemToShare() throws Exception {
		ZtFunctions f = functions();
		// Row 6, the journal export, shows a message and starts nothing when there are no records.
		row(f, 6);
		assertEquals("没有日志入口。", shownMessage());
		assertNull(shadowOf(f).getNextStartedActivity());

		seed(at(0), 600, "晨", "");
		seed(at(2), 1500, "", "一");
		seed(at(3), 0, "", "二");
		row(f, 5);
		// Only timed sessions are exported, in whole minutes: 600 / 60 = 10 and 1500 / 60 = 25. An
		// empty preset leaves a trailing comma, and lines end in CRLF.
		assertEquals("Started At, Duration (minutes), Preset\r\n"
				+ "2024-03-05 07:30:00,10,晨\r\n"
				+ "2024-03-05 09:30:00,25,\r\n", shared(f));
		row(f, 6);
		// Only records with notes are exported, newest last, split by a line of equals signs. A
		// lone entry gets its own heading and no duration line.
		assertEquals("定时器开始：2024年3月5日 09:30\r\n持续时间：25:00\r\n\r\n一"
				+ "\r\n\r\n================================\r\n\r\n"
				+ "日志入口：2024年3月5日 10:30\r\n\r\n二", shared(f));
	}
}
