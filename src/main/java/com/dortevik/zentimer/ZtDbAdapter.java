/*
 * Wraps one SQLite database of four tables: interval bells (the beginning bell among them as a row
 * of type TYPE_BEGINNING_BELL), log records, presets, and each preset's interval bells tied to it
 * by profile_id. A caller constructs the adapter, calls open to get the writable database, runs
 * the typed methods, then calls close; every data method goes through mDb, so none can run before
 * open. Each table has a private builder of ContentValues for writes and a private query helper
 * that turns cursor rows into data objects. The public get methods wrap these helpers, taking the
 * first row or null when a single record is wanted.
 */
package com.dortevik.zentimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The app's SQLite store: interval bells with the beginning bell (type 3), log records, and
 * presets with their interval bells. The interval bell methods leave the beginning bell alone;
 * getBeginningInterval and deleteBeginningBell handle it.
 */
public class ZtDbAdapter
{
	/**
	 * The helper creates this file in the app's database directory the first time the database is
	 * opened.
	 */
	private static final String DATABASE_NAME = "zentimer.db";
	/**
	 * The helper compares this number with the one stored in the file and calls onUpgrade on open
	 * when it is higher.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String T_INTERVALS = "interval_alerts";
	private static final String T_LOG = "log_records";
	private static final String T_PROFILES = "profiles";
	private static final String T_PROFILE_INTERVALS = "profile_intervals";

	/**
	 * Where clause that excludes the beginning bell; here the type number is written into the SQL
	 * text, while the "type = ?" queries below pass it as a bound argument.
	 */
	private static final String NOT_BEGINNING = "type <> " + IntervalAlertData.TYPE_BEGINNING_BELL;

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	/**
	 * The writable database set by open; it stays null until then, so any query or write before
	 * open throws a NullPointerException.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Creates the four tables when the database file is new; the column names here must match the
	 * keys in the ContentValues builders and the getColumnIndexOrThrow calls, which throw
	 * IllegalArgumentException for a missing column.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + T_INTERVALS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type INTEGER, offset INTEGER, sound INTEGER, delay INTEGER, volume INTEGER,"
				+ " flags TEXT, strikes INTEGER, label TEXT)");
			db.execSQL("CREATE TABLE " + T_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " flags TEXT, start_time INTEGER, duration INTEGER, activity TEXT,"
				+ " profile_name TEXT, state INTEGER, notes TEXT)");
			// bb_on holds the preset's beginning bell switch as 0 or 1, and sequence sets the
			// order in which presets are listed.
			db.execSQL("CREATE TABLE " + T_PROFILES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT, flags TEXT, duration INTEGER, sound INTEGER, strikes INTEGER,"
				+ " bb_on INTEGER, bb_volume INTEGER, bb_sound INTEGER, bb_delay INTEGER,"
				+ " bb_strikes INTEGER, sequence INTEGER)");
			// profile_id holds the _id of the preset a row belongs to; only insertProfileIntervals
			// and queryProfiles keep the two tables in step.
			db.execSQL("CREATE TABLE " + T_PROFILE_INTERVALS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " profile_id INTEGER, flags TEXT, offset INTEGER, sound INTEGER, volume INTEGER,"
				+ " strikes INTEGER, label TEXT, type INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	public ZtDbAdapter(Context ctx)
	{
		mCtx = ctx;
	}

	/**
	 * Returns this so a caller can write new ZtDbAdapter(ctx).open() in one expression, as the
	 * activities do; getWritableDatabase runs onCreate when the file is new.
	 */
	public ZtDbAdapter open()
	{
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Closing the helper closes mDb as well, so the adapter needs open again before any
		// further call.
		mDbHelper.close();
	}

	private static String[] args(long id)
	{
		// Builds the argument array for a where clause with a single "?"; int ids widen to long,
		// and each id is bound as text.
		return new String[] {Long.toString(id)};
	}

	// ---------- Interval bells

	private static ContentValues intervalValues(IntervalAlertData ia)
	{
		// _id is left out, so an insert lets AUTOINCREMENT choose it and an update keeps the row's
		// own id.
		ContentValues cv = new ContentValues();
		cv.put("type", ia.type);
		cv.put("offset", ia.offset);
		cv.put("sound", ia.sound);
		cv.put("delay", ia.delay);
		cv.put("volume", ia.volume);
		cv.put("flags", ia.flags);
		cv.put("strikes", ia.strikes);
		cv.put("label", ia.label);
		return cv;
	}

	private ArrayList<IntervalAlertData> queryIntervals(String where, String[] whereArgs)
	{
		ArrayList<IntervalAlertData> list = new ArrayList<IntervalAlertData>();
		// Rows come back in _id order, which is creation order because AUTOINCREMENT never reuses
		// an id.
		Cursor c = mDb.query(T_INTERVALS, null, where, whereArgs, null, null, "_id");
		while (c.moveToNext())
		{
			IntervalAlertData ia = new IntervalAlertData();
			ia.id = c.getLong(c.getColumnIndexOrThrow("_id"));
			ia.type = c.getInt(c.getColumnIndexOrThrow("type"));
			ia.offset = c.getInt(c.getColumnIndexOrThrow("offset"));
			ia.sound = c.getInt(c.getColumnIndexOrThrow("sound"));
			ia.delay = c.getInt(c.getColumnIndexOrThrow("delay"));
			ia.volume = c.getInt(c.getColumnIndexOrThrow("volume"));
			ia.flags = c.getString(c.getColumnIndexOrThrow("flags"));
			ia.strikes = c.getInt(c.getColumnIndexOrThrow("strikes"));
			ia.label = c.getString(c.getColumnIndexOrThrow("label"));
			list.add(ia);
		}
		c.close();
		return list;
	}

	public long createIntervalAlert(IntervalAlertData ia)
	{
		// insert returns the new row id, or -1 when the insert fails; either value is written back
		// into ia, so later updates and deletes by ia.id reach the new row.
		ia.id = mDb.insert(T_INTERVALS, null, intervalValues(ia));
		return ia.id;
	}

	/** The interval bells, without the beginning bell, in the order they were made. */
	public ArrayList getAllIntervalAlerts()
	{
		// Null arguments are correct here because NOT_BEGINNING has no "?" in it.
		return queryIntervals(NOT_BEGINNING, null);
	}

	public IntervalAlertData getIntervalAlert(long id)
	{
		ArrayList<IntervalAlertData> list = queryIntervals("_id = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean updateIntervalAlert(IntervalAlertData ia)
	{
		// update returns the count of rows changed, and _id is unique, so the result is true only
		// when ia.id names a stored row.
		return mDb.update(T_INTERVALS, intervalValues(ia), "_id = ?", args(ia.id)) > 0;
	}

	public boolean deleteIntervalAlert(long id)
	{
		return mDb.delete(T_INTERVALS, "_id = ?", args(id)) > 0;
	}

	/** Deletes the interval bells; the beginning bell stays. */
	public void deleteAllIntervalAlerts()
	{
		mDb.delete(T_INTERVALS, NOT_BEGINNING, null);
	}

	/** The beginning bell, or null when it is off. */
	public IntervalAlertData getBeginningInterval()
	{
		// If several rows had the beginning type, the one with the lowest _id would be returned,
		// since rows come back in _id order.
		ArrayList<IntervalAlertData> list = queryIntervals("type = ?",
			args(IntervalAlertData.TYPE_BEGINNING_BELL));
		return list.isEmpty() ? null : list.get(0);
	}

	public void deleteBeginningBell()
	{
		// Removes every row of the beginning type, after which getBeginningInterval returns null,
		// meaning the bell is off.
		mDb.delete(T_INTERVALS, "type = ?", args(IntervalAlertData.TYPE_BEGINNING_BELL));
	}

	// ---------- Log records

	private static ContentValues logValues(LogRecordData lr)
	{
		ContentValues cv = new ContentValues();
		cv.put("flags", lr.flags);
		// The start time is stored as milliseconds since the epoch and queryLog turns it back with
		// new Date; a null startTime throws here.
		cv.put("start_time", lr.startTime.getTime());
		cv.put("duration", lr.duration);
		cv.put("activity", lr.activity);
		cv.put("profile_name", lr.profileName);
		cv.put("state", lr.state);
		cv.put("notes", lr.notes);
		return cv;
	}

	/**
	 * orderBy and limit go straight to SQLite; limit is text, such as "1" for a single row, and
	 * null means no limit.
	 */
	private ArrayList<LogRecordData> queryLog(String where, String[] whereArgs, String orderBy,
		String limit)
	{
		ArrayList<LogRecordData> list = new ArrayList<LogRecordData>();
		Cursor c = mDb.query(T_LOG, null, where, whereArgs, null, null, orderBy, limit);
		while (c.moveToNext())
		{
			LogRecordData lr = new LogRecordData();
			lr.id = c.getInt(c.getColumnIndexOrThrow("_id"));
			lr.flags = c.getString(c.getColumnIndexOrThrow("flags"));
			lr.startTime = new Date(c.getLong(c.getColumnIndexOrThrow("start_time")));
			lr.duration = c.getInt(c.getColumnIndexOrThrow("duration"));
			lr.activity = c.getString(c.getColumnIndexOrThrow("activity"));
			lr.profileName = c.getString(c.getColumnIndexOrThrow("profile_name"));
			lr.state = c.getInt(c.getColumnIndexOrThrow("state"));
			lr.notes = c.getString(c.getColumnIndexOrThrow("notes"));
			list.add(lr);
		}
		c.close();
		return list;
	}

	public long createLogRecord(LogRecordData lr)
	{
		// The long row id is narrowed to int to fit lr.id; a failed insert gives -1, which stays
		// -1 after the cast.
		lr.id = (int) mDb.insert(T_LOG, null, logValues(lr));
		return lr.id;
	}

	/** Every record, oldest start first. */
	public ArrayList<LogRecordData> getAllLogRecords()
	{
		// Ties on start_time fall back to _id, so two records started in the same millisecond stay
		// in the order they were made.
		return queryLog(null, null, "start_time, _id", null);
	}

	/** The record made last, or null when there is none. */
	public LogRecordData getLatestLogRecord()
	{
		// Latest means highest _id rather than latest start_time, so a record made later with an
		// earlier start still counts as latest; the limit "1" keeps only that row.
		ArrayList<LogRecordData> list = queryLog(null, null, "_id DESC", "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public LogRecordData getLogRecord(int id)
	{
		ArrayList<LogRecordData> list = queryLog("_id = ?", args(id), null, null);
		return list.isEmpty() ? null : list.get(0);
	}

	/** False when no row has the record's id. */
	public boolean updateLogRecord(LogRecordData lr)
	{
		// Every column is rewritten from lr, so a field that lr holds stale overwrites the stored
		// value.
		return mDb.update(T_LOG, logValues(lr), "_id = ?", args(lr.id)) > 0;
	}

	// ---------- Presets

	private static ContentValues profileValues(ProfileData pd)
	{
		// The interval bells are not columns of this table; insertProfileIntervals stores them in
		// their own table.
		ContentValues cv = new ContentValues();
		cv.put("name", pd.name);
		cv.put("flags", pd.flags);
		cv.put("duration", pd.duration);
		cv.put("sound", pd.sound);
		cv.put("strikes", pd.strikes);
		cv.put("bb_on", pd.bbOn ? 1 : 0);
		cv.put("bb_volume", pd.bbVolume);
		cv.put("bb_sound", pd.bbSound);
		cv.put("bb_delay", pd.bbDelay);
		cv.put("bb_strikes", pd.bbStrikes);
		cv.put("sequence", pd.sequence);
		return cv;
	}

	private void insertProfileIntervals(ProfileData pd)
	{
		// Needs pd.id set first, because each row takes it as profile_id; the preset id and each
		// new row id are also written back into the interval objects, and an element that is not a
		// ProfileIntervalData throws ClassCastException.
		for (Object o : pd.intervals)
		{
			ProfileIntervalData pid = (ProfileIntervalData) o;
			pid.profileID = pd.id;
			ContentValues cv = new ContentValues();
			cv.put("profile_id", pid.profileID);
			cv.put("flags", pid.flags);
			cv.put("offset", pid.offset);
			cv.put("sound", pid.sound);
			cv.put("volume", pid.volume);
			cv.put("strikes", pid.strikes);
			cv.put("label", pid.label);
			cv.put("type", pid.type);
			pid.id = (int) mDb.insert(T_PROFILE_INTERVALS, null, cv);
		}
	}

	private ArrayList<ProfileData> queryProfiles(String where, String[] whereArgs)
	{
		ArrayList<ProfileData> list = new ArrayList<ProfileData>();
		// Presets are ordered by sequence, and presets with the same sequence fall back to
		// creation order by _id.
		Cursor c = mDb.query(T_PROFILES, null, where, whereArgs, null, null, "sequence, _id");
		while (c.moveToNext())
		{
			ProfileData pd = new ProfileData();
			pd.id = c.getInt(c.getColumnIndexOrThrow("_id"));
			pd.name = c.getString(c.getColumnIndexOrThrow("name"));
			pd.flags = c.getString(c.getColumnIndexOrThrow("flags"));
			pd.duration = c.getInt(c.getColumnIndexOrThrow("duration"));
			pd.sound = c.getInt(c.getColumnIndexOrThrow("sound"));
			pd.strikes = c.getInt(c.getColumnIndexOrThrow("strikes"));
			// Any nonzero stored value reads as on.
			pd.bbOn = c.getInt(c.getColumnIndexOrThrow("bb_on")) != 0;
			pd.bbVolume = c.getInt(c.getColumnIndexOrThrow("bb_volume"));
			pd.bbSound = c.getInt(c.getColumnIndexOrThrow("bb_sound"));
			pd.bbDelay = c.getInt(c.getColumnIndexOrThrow("bb_delay"));
			pd.bbStrikes = c.getInt(c.getColumnIndexOrThrow("bb_strikes"));
			pd.sequence = c.getInt(c.getColumnIndexOrThrow("sequence"));
			list.add(pd);
		}
		c.close();

		// The preset cursor is closed before this loop, which runs one more query per preset for
		// its interval bells in _id order; three presets therefore take four queries in all.
		for (ProfileData pd : list)
		{
			Cursor ci = mDb.query(T_PROFILE_INTERVALS, null, "profile_id = ?", args(pd.id), null,
				null, "_id");
			while (ci.moveToNext())
			{
				ProfileIntervalData pid = new ProfileIntervalData();
				pid.id = ci.getInt(ci.getColumnIndexOrThrow("_id"));
				pid.profileID = pd.id;
				pid.flags = ci.getString(ci.getColumnIndexOrThrow("flags"));
				pid.offset = ci.getInt(ci.getColumnIndexOrThrow("offset"));
				pid.sound = ci.getInt(ci.getColumnIndexOrThrow("sound"));
				pid.volume = ci.getInt(ci.getColumnIndexOrThrow("volume"));
				pid.strikes = ci.getInt(ci.getColumnIndexOrThrow("strikes"));
				pid.label = ci.getString(ci.getColumnIndexOrThrow("label"));
				pid.type = ci.getInt(ci.getColumnIndexOrThrow("type"));
				pd.intervals.add(pid);
			}
			ci.close();
		}
		return list;
	}

	/** Stores the preset and its interval bells, and gives the preset its id. */
	public long createProfile(ProfileData pd)
	{
		// The preset row goes in first because its new id is the value the interval rows point to.
		pd.id = (int) mDb.insert(T_PROFILES, null, profileValues(pd));
		insertProfileIntervals(pd);
		return pd.id;
	}

	/** Rewrites the preset and replaces its interval bells. */
	public boolean updateProfile(ProfileData pd)
	{
		// The preset's interval rows are deleted and inserted again rather than matched one by
		// one, so each interval gets a new _id on every save.
		mDb.delete(T_PROFILE_INTERVALS, "profile_id = ?", args(pd.id));
		insertProfileIntervals(pd);
		// The result reflects only the preset row: true when a row has pd.id, while the interval
		// rows are written in either case.
		return mDb.update(T_PROFILES, profileValues(pd), "_id = ?", args(pd.id)) > 0;
	}

	public ProfileData getProfile(int id)
	{
		ArrayList<ProfileData> list = queryProfiles("_id = ?", args(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public ProfileData getProfileByName(String name)
	{
		// SQLite's "=" compares text exactly and case-sensitively; when several presets share a
		// name, the first in sequence order is returned.
		ArrayList<ProfileData> list = queryProfiles("name = ?", new String[] {name});
		return list.isEmpty() ? null : list.get(0);
	}

	/** Every preset, in sequence order. */
	public ArrayList getAllProfiles()
	{
		return queryProfiles(null, null);
	}
}
