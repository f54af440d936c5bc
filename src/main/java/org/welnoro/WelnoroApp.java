package org.welnoro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;

import org.welnoro.db.DBAdapter;
import org.welnoro.util.date.DateUtils;
import org.welnoro.util.date.Day;

/**
 * Application data store with access to shared preference constants and static
 * methods to get the context and other global methods.
 */
public class WelnoroApp extends Application {

	/**
	 * Preferences name.
	 */
	public static final String PREFS_MAIN = "MainPrefs";

	/**
	 * Shared prefs key for first run check.
	 */
	public static final String PREFS_KEY_FIRSTRUN = "firstRun";

	/**
	 * Shared prefs key for oauth token.
	 */
	public static final String PREFS_KEY_OAUTH_TOKEN = "oAuthToken";

	/**
	 * Shared prefs key for oauth secret.
	 */
	public static final String PREFS_KEY_OAUTH_SECRET = "oAuthSecret";

	/**
	 * Shared prefs key for alarm default status.
	 */
	public static final String PREFS_KEY_ALARM_DEFAULT = "alarmDefault";

	/**
	 * Shared prefs key for alarm default delta.
	 */
	public static final String PREFS_KEY_ALARM_DELTA = "alarmDelta";

	/**
	 * Shared prefs key for alarm sound status.
	 */
	public static final String PREFS_KEY_SESSION_ALARM_SOUND = "alarmSessionSound";

	/**
	 * Shared prefs key for day start times.
	 */
	public static final String PREFS_KEY_DAY_START_TIMES = "dayStartingTimes";

	/**
	 * Shared prefs key for room coords.
	 */
	public static final String PREFS_KEY_ROOM_COORDS = "roomCoords";

	/**
	 * maximum amount of conference days
	 */
	public static final int MAX_CONFERENCE_DAYS = 10;

	/**
	 * text separator
	 */
	public static final String TEXT_SEPARATOR = ",";

	/**
	 * is froyo or above
	 */
	public static final boolean IS_FROYO_OR_ABOVE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);

	/**
	 * application context
	 */
	private static Context CONTEXT;

	/**
	 * conference days
	 */
	private static Day[] DAYS;

	/**
	 * room locations
	 */
	private static HashMap<String, Point> ROOMS;

	/**
	 * This keeps the application context for getContext, which returns null until onCreate has
	 * run.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// get ref to context
		WelnoroApp.CONTEXT = this.getApplicationContext();
	}

	
	/**
	 * Initialization operations to run when the app is started for the first
	 * time.
	 */
	public void firstRun() {
		// open connection to database
		final DBAdapter dbAdapter = DBAdapter.getInstance();
		// open the preferences
		final Editor editPrefs = this.getSharedPreferences(WelnoroApp.PREFS_MAIN,
				Context.MODE_PRIVATE).edit();
		// get conference start and end dates
		final Cursor cursor = dbAdapter
				.getDB()
				.query("event",
						new String[] {
								String.format(" MIN(%s) ", "start_time") + " AS "
										+ "start_time",
								String.format(" MAX(%s) ", "end_time") + " AS "
										+ "end_time" }, null, null, null,
						null, null);

		// If no row is returned, the day start times stay unset and initialize leaves DAYS null.
		if (cursor.moveToFirst()) {
			final long start = cursor.getLong(cursor
					.getColumnIndex("start_time"));
			final long end = cursor.getLong(cursor
					.getColumnIndex("end_time"));
			// retrieve the day start times
			final Long[] startTimes = DateUtils.getStartOfDaysMillis(start, end);
			// The start times are stored as one comma-separated string of epoch milliseconds, for
			// example "1000,2000". initialize splits it back on the same separator.
			final String startTimesString = TextUtils.join(WelnoroApp.TEXT_SEPARATOR,
					startTimes);
			// save them
			editPrefs.putString(WelnoroApp.PREFS_KEY_DAY_START_TIMES,
					startTimesString);
		}

		cursor.close();

		// set default preferences for first run
		editPrefs.putBoolean(WelnoroApp.PREFS_KEY_ALARM_DEFAULT, true);

		// A negative delta means minutes before the start. Alarm uses the same -10 as its default
		// when this key is missing.
		final int delta = -10; // 10 minutes
		editPrefs.putInt(WelnoroApp.PREFS_KEY_ALARM_DELTA, delta);

		editPrefs.putBoolean(WelnoroApp.PREFS_KEY_SESSION_ALARM_SOUND, true);

		// small memory for later
		editPrefs.putBoolean(WelnoroApp.PREFS_KEY_FIRSTRUN, true);

		// commit writes synchronously, so the values are on disk before firstRun returns.
		editPrefs.commit();
	}

	/**
	 * {@link WelnoroApp#initialize(Context)}
	 */
	public void initialize() {
		WelnoroApp.initialize(this);
	}

	/**
	 * initializes days, rooms and other properties from the database
	 * 
	 * @param con to be used (application context)
	 */
	private static void initialize(final Context con) {
		// eventually re-init the database
		DBAdapter.getInstance();

		// retrieve day start times
		final SharedPreferences prefs = con.getSharedPreferences(
				WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE);

		// If the key is missing, DAYS stays null. getDays then calls initialize again on each call
		// and returns null.
		if (prefs.contains(WelnoroApp.PREFS_KEY_DAY_START_TIMES)) {
			final String startTimes = prefs.getString(
					WelnoroApp.PREFS_KEY_DAY_START_TIMES, "");
			// An empty stored string splits into zero elements, which gives an empty DAYS array
			// instead of null.
			final String[] startTimesArrayStr = TextUtils.split(startTimes,
					WelnoroApp.TEXT_SEPARATOR);

			// initialize the days
			WelnoroApp.DAYS = new Day[startTimesArrayStr.length];

			for (int i = 0; i < startTimesArrayStr.length; i++) {
				// A malformed entry throws NumberFormatException and leaves DAYS partly filled.
				WelnoroApp.DAYS[i] = new Day(Long.parseLong(startTimesArrayStr[i]));
			}
		}

		WelnoroApp.loadRooms();
	}

	/**
	 * load rooms
	 */
	private static void loadRooms() {
		// open connection to database
		final DBAdapter dbAdapter = DBAdapter.getInstance();
		final Cursor cursor = dbAdapter
				.getDB()
				.query("location",
						new String[] { "name",
								"pin_x_position", "pin_y_position" },
						null, null, null, null, null);

		// The initial capacity equals the row count and the load factor is 1, so filling the map
		// never rehashes. If two rooms share a name, the last row wins.
		WelnoroApp.ROOMS = new HashMap<String, Point>(cursor.getCount(), 1);

		while (cursor.moveToNext()) {
			final String name = cursor.getString(cursor
					.getColumnIndex("name"));
			final int x = cursor.getInt(cursor
					.getColumnIndex("pin_x_position"));
			final int y = cursor.getInt(cursor
					.getColumnIndex("pin_y_position"));
			WelnoroApp.ROOMS.put(name, new Point(x, y));
		}

		cursor.close();
	}

	/**
	 * get all days
	 * 
	 * @param context to be used to initialize if needed
	 * @return array of all conference days
	 */
	public static Day[] getDays(final Context context) {
		// Lazy initialization also reloads the rooms, because initialize always calls loadRooms.
		if (WelnoroApp.DAYS == null) {
			WelnoroApp.initialize(context);
		}

		return WelnoroApp.DAYS;
	}

	/**
	 * get the pin coordinates of a room
	 * 
	 * @param roomName
	 *            name 
	 * @return pin coordinates or null if not found
	 */
	public static Point getRoomCoords(final String roomName) {
		// This returns null for an unknown name. ROOMS is filled only by initialize, so calling
		// this before then throws NullPointerException.
		return WelnoroApp.ROOMS.get(roomName);
	}

	/**
	 * application context
	 * 
	 * @return context for application
	 */
	public static Context getContext() {
		return WelnoroApp.CONTEXT;
	}
}
