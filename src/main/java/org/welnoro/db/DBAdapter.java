/*
 * Provides one shared SQLiteDatabase for a program database of papers, events, people, tags and
 * locations, along with the table and column names, ready-made join strings, and two callbacks
 * that add items to or remove them from the personal schedule. On first use, init builds
 * DBOpenHelper. When no database file exists yet, the helper copies a prebuilt database from the
 * assets and runs the bundled SQL script. init then opens the connection kept in the static DB
 * field. Callers get the adapter through getInstance and the connection through getDB.
 * DBCallbackTask passes that connection to the schedule callbacks, which keep the in_schedule
 * flags of paper and event rows matched to the rows of the schedule table.
 */
package org.welnoro.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.welnoro.WelnoroApp;
import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBCallback;

/**
 * The class has one instance, but the connection and the helper are held in static fields, so
 * every caller in the process works on the same open database.
 */
public class DBAdapter extends SuperDBAdapter implements IDBAdapter {

	private static final String DATABASE_PATH = "/data/data/org.welnoro/databases/";
	private static final String DATABASE_NAME = "welnoro2012.db";
	/**
	 * SQLiteOpenHelper compares this number with the version stored in the database file and calls
	 * onUpgrade when the stored one is lower.
	 */
	private static final int DATABASE_VERSION = 2; 

	// Content of table PERSON
	public static final String KEY_ID = "_id";
	public static final String KEY_LASTNAME = "lastname";
	public static final String KEY_FIRSTNAME = "firstname";
	public static final String KEY_NAME = "name";
	public static final String KEY_AFFILIATION_ID = "affiliation_id";	
 
	// Content of table PAPER
	public static final String KEY_TITLE = "title";
	/**
	 * Papers store their author names as one text column, and the schedule rows built in
	 * AddScheduleItemCallback copy it as is.
	 */
	public static final String KEY_AUTHORS_NAMES = "authors_names";
	public static final String KEY_ABSTRACT = "abstract";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SUBTYPE = "subtype";
	public static final String KEY_EVENT_ID = "event_id";
	public static final String KEY_NUMBER_IN_SESSION = "number_in_session";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	/**
	 * A 0 or 1 flag on paper and event rows, set by AddScheduleItemCallback and cleared by
	 * RemoveScheduleItemCallback.
	 */
	public static final String KEY_IN_SCHEDULE = "in_schedule";
	public static final String KEY_IN_READLIST = "in_readlist";
	public static final String KEY_WINNER = "winner";		
	public static final String KEY_NOMINEE = "nominee";		

	// Content of table AFFILIATION
	public static final String KEY_AFFILIATION = "affiliation";
		
	// Content of table AUTHOR_PAPERS
	public static final String KEY_PERSON_ID = "person_id";
	public static final String KEY_PAPER_ID = "paper_id";
	public static final String KEY_NUMBER_IN_PAPER = "number_in_paper";
	
	// Content of table TAG
	public static final String KEY_TAG = "tag";
	public static final String KEY_APPEARANCE_COUNT = "appearance_count";
	public static final String KEY_TAG_ID = "tag_id";
	
	// Content of table EVENT
	public static final String KEY_DATE_ID = "date_id";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_LOCATION_ID = "location_id";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_TIME_TEXT = "time_text";
	
	// Content of table LOCATION
	public static final String KEY_PIN_X_POSITION = "pin_x_position";
	public static final String KEY_PIN_Y_POSITION = "pin_y_position";
	public static final String KEY_LOCATION = "location";
	
	// Content of table SCHEDULE
	public static final String KEY_EVENT_TITLE = "event_title";
	public static final String KEY_EVENT_START_TIME = "event_start_time";
	public static final String KEY_EVENT_END_TIME = "event_end_time";
	
	// Content of table PROGRAM_DATE
	public static final String KEY_DATE = "date";
	
	// Foreign table tag names
	public static final String KEY_FK_TABLE_NAME = "fk_table_name";
	
	// Content of table EVENT_PERSON
	public static final String KEY_CHAIR_NAME = "chair_name";
	
	public static final String TABLE_PERSON = "person";
	public static final String TABLE_AFFILIATION = "affiliation";
	public static final String TABLE_TAG = "tag";
	public static final String TABLE_PAPER = "paper";
	public static final String TABLE_SCHEDULE = "schedule";
	public static final String TABLE_AUTHOR_PAPERS = "author_papers";
	public static final String TABLE_EVENT = "event";
	public static final String TABLE_PROGRAM_DATE = "program_date";
	public static final String TABLE_PAPER_TAGS = "paper_tags";
	public static final String TABLE_LOCATION = "location";
	public static final String TABLE_AFFILIATION_PERSON = "affiliation_person";
	public static final String TABLE_EVENT_PERSON = "event_person";
	
	/* JOINS */
	
	public static final String JOIN_PAPER_EVENT_FIRST_AUTHOR = 
		TABLE_PAPER + " LEFT JOIN " + TABLE_AUTHOR_PAPERS + " ON " + TABLE_PAPER + "." + KEY_ID + " = " 
		+ TABLE_AUTHOR_PAPERS + "." + KEY_PAPER_ID + " AND " + TABLE_AUTHOR_PAPERS + "." + KEY_NUMBER_IN_PAPER 
		+ " = " + "1 LEFT JOIN " + TABLE_PERSON + " ON " + TABLE_PERSON + "." + KEY_ID + " = " 
		+ TABLE_AUTHOR_PAPERS + "." + KEY_PERSON_ID + " LEFT JOIN " + TABLE_EVENT + " ON " 
		+ TABLE_EVENT + "." + KEY_ID + " = " + TABLE_PAPER + "." + KEY_EVENT_ID;
	
	/**
	 * Left join from paper, so every paper row comes back, with the event columns null when no
	 * event id matches.
	 */
	public static final String JOIN_EVENT_PAPERS = TABLE_PAPER + " LEFT JOIN " 
		+ TABLE_EVENT + " ON " + TABLE_EVENT + "." + KEY_ID + " = " + TABLE_PAPER + "." + KEY_EVENT_ID;
	
	public static final String JOIN_EVENT_LOCATIONS = TABLE_EVENT + " LEFT JOIN " 
		+ TABLE_LOCATION + " ON " + TABLE_LOCATION + "." + KEY_ID + " = " + TABLE_EVENT + "." + KEY_LOCATION_ID;
	
	public static final String JOIN_PERSON_OCCUPATIONS = TABLE_PERSON 
		+ " LEFT JOIN " + TABLE_EVENT_PERSON
		+ " ON " + TABLE_PERSON + "." + KEY_ID + " = " + TABLE_EVENT_PERSON + "." + KEY_PERSON_ID 
		+ " LEFT JOIN " + TABLE_EVENT
		+ " ON " + TABLE_EVENT + "." + KEY_ID + " = " + TABLE_EVENT_PERSON + "." + KEY_EVENT_ID;
	
	/**
	 * The chair test sits in the ON clause rather than a WHERE, so events without any chair still
	 * produce one row with null person columns instead of being dropped.
	 */
	public static final String JOIN_EVENT_CHAIRS = TABLE_EVENT 
		+ " LEFT JOIN " + TABLE_EVENT_PERSON + " ON " + TABLE_EVENT + "." + KEY_ID + " = " 
		+ TABLE_EVENT_PERSON + "." + KEY_EVENT_ID + " AND " + TABLE_EVENT_PERSON + "." + KEY_TYPE + " = 'chair'"
		+ " LEFT JOIN " + TABLE_PERSON
		+ " ON " + TABLE_EVENT_PERSON + "." + KEY_PERSON_ID + " = " + TABLE_PERSON + "." + KEY_ID;
	
	/**
	 * Gives one row per author and paper pair; a person with no papers still yields one row with
	 * null paper columns.
	 */
	public static final String JOIN_PAPER_AUTHORS = TABLE_PERSON + 
		" LEFT JOIN " + TABLE_AUTHOR_PAPERS +
			" ON " + TABLE_PERSON + "." + KEY_ID + " = " + TABLE_AUTHOR_PAPERS + "." + KEY_PERSON_ID + "" +
		" LEFT JOIN " + TABLE_PAPER + 
			" ON " + TABLE_PAPER + "." + KEY_ID + " = " + TABLE_AUTHOR_PAPERS + "." + KEY_PAPER_ID;
	
	/**
	 * Starts from the link table, so only people listed as authors appear, one row per link, with
	 * number_in_paper available for ordering.
	 */
	public static final String JOIN_AUTHORS_PAPER_AUTHORS = TABLE_AUTHOR_PAPERS + 
		" LEFT JOIN " + TABLE_PERSON +
			" ON " + TABLE_PERSON + "." + KEY_ID + " = " + TABLE_AUTHOR_PAPERS + "." + KEY_PERSON_ID;
	
	/**
	 * Schedule rows keep their own copies of the event fields; this join adds the current event
	 * columns where the event id still matches.
	 */
	public static final String JOIN_SCHEDULE_EVENT = TABLE_SCHEDULE + 
		" LEFT JOIN " + TABLE_EVENT +
			" ON " + TABLE_EVENT + "." + KEY_ID + " = " + TABLE_SCHEDULE + "." + KEY_EVENT_ID;
	
	/* END OF JOINS */

	private static SQLiteDatabase DB = null;
	/**
	 * Resolved once per adapter from the application-wide context, which the inner helper and the
	 * callbacks also use for assets and preferences.
	 */
	public final Context context = WelnoroApp.getContext().getApplicationContext();
	private static DBOpenHelper DB_HELPER = null;

	private static DBAdapter instance = null;

	
	/**
	 * It is an inner class, so it reads the enclosing adapter's context when it opens files and
	 * assets.
	 */
	private class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);			
		}

		/**
		 * getReadableDatabase runs first, so the databases directory and an empty file exist
		 * before copyDataBase overwrites that path with the asset. The version arguments passed on
		 * here are not read by upgradeDatabase. An IOException becomes an unchecked Error, which
		 * propagates out through init and getInstance.
		 */
		public void createDataBase() {
			// If the db doesn't exist, copy it from assets, else skip
			if (!existsDatabase()) {
				SQLiteDatabase db = this.getReadableDatabase();
				try {
					copyDataBase();
					upgradeDatabase(db, 1, 2);
				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}
		}

		// Check if the Database exists
		private boolean existsDatabase() {
			// The read-write open only probes the file, and its SQLiteException is swallowed. The
			// result depends on whether the file exists, so a file that fails to open still counts
			// as present.
			File dbFile = context.getDatabasePath(DATABASE_NAME);
			if (dbFile.exists()) {
				try {
					SQLiteDatabase tempDB = SQLiteDatabase.openDatabase(
							dbFile.getPath(), null,
							SQLiteDatabase.OPEN_READWRITE);
					if (tempDB != null)
						tempDB.close();
				} catch (SQLiteException sqle) {
					// No database exists
				}
			}
			return dbFile.exists();
		}

		// Copies the database
		private void copyDataBase() throws IOException {

			// open the db as the input stream
			InputStream myInput = context.getAssets().open(DATABASE_NAME);

			// path to the just created empty db
			String dbPath = context.getDatabasePath(DATABASE_NAME).getPath();

			// open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(dbPath);

			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			try {
				// read returns -1 at the end of the stream, which ends the loop. Each pass writes
				// only the bytes it actually read, so for a 2348-byte asset the loop writes two
				// full 1024-byte chunks and then a last chunk of 300.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} finally {
				// Close the streams, also when the copy fails
				myOutput.close();
				myInput.close();
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// It's empty on purpose
		}

		/**
		 * SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION, for
		 * example 1 to 2. The check lets an equal or lower old version fall through without
		 * running the script.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("Database", "onUpgrade called from " + oldVersion + " to " + newVersion);
			if (oldVersion < newVersion) {
				upgradeDatabase(db, oldVersion, newVersion);
			}
		}
		
		// Runs the statements of the upgrade script, one per non-empty line
		private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only an IOException from reading the asset is caught and logged. An SQLException
			// thrown by execSQL passes up to the caller after the finally block has ended, and so
			// rolled back, the transaction.
			try {
				InputStream is;
				is = context.getResources().getAssets().open("welnoro2012_v1_v2.sql");
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				List<String> sqlStatements = new ArrayList<String>();
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					// After trimming, lines of zero or one character are dropped. Each remaining
					// line runs as a whole statement, so every statement in the script has to fit
					// on one line.
					if (line.length() > 1) {
						sqlStatements.add(line);
					}
				}
				br.close();
				// The statements run in one transaction. setTransactionSuccessful before
				// endTransaction commits them together; without it, as when a statement fails,
				// they are all rolled back.
				db.beginTransaction();
				try {
					for (String sql : sqlStatements) {
						db.execSQL(sql);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} catch (IOException e) {
				Log.e("Database", e.getLocalizedMessage());
				Log.e("Database", e.getStackTrace().toString());
			}
		}
		
		/**
		 * Builds tags from the words of paper titles. Titles "Touch, Input" (id 3) and "touch
		 * input study" (id 7) give touch→{3,7}, input→{3,7} and study→{7}. Words become lowercase
		 * without colons or commas, and digit-only words or words of three or fewer characters are
		 * skipped. The sets remove repeats within a title.
		 */
		private void fillTags(SQLiteDatabase db) {
			Cursor c = db.query(TABLE_PAPER, new String[] {KEY_ID, KEY_TITLE}, null, null, null, null, null);
			HashMap<String, HashSet<Integer>> tags = new HashMap<String, HashSet<Integer>>();
			String[] words;
			int columnIDIndex = c.getColumnIndex(KEY_ID);
			int title = c.getColumnIndex(KEY_TITLE);
			while (c.moveToNext()) {
				words = TextUtils.split(c.getString(title), " ");
				for (String word : words) {
					word = word.trim().toLowerCase().replace(":", "").replace(",", "");
					if (!TextUtils.isDigitsOnly(word) && word.length() > 3) {
						if (tags.containsKey(word)) {
							tags.get(word).add(c.getInt(columnIDIndex));
						} else {
							HashSet<Integer> set = new HashSet<Integer>();
							set.add(c.getInt(columnIDIndex));
							tags.put(word, set);
						}
					}
				}
			}
			ContentValues values = new ContentValues();
			for (String word : tags.keySet()) {
				values.clear();
				values.put(KEY_TAG, word);
				// The appearance count is the number of distinct papers whose title contains the
				// word, not the number of times the word occurs.
				values.put(KEY_APPEARANCE_COUNT, tags.get(word).size());
				// insert returns the new row id, which becomes the tag_id of each link row. The
				// reused ContentValues keeps that tag_id while paper_id is replaced on each pass.
				long tag_id = db.insert(TABLE_TAG, null, values);
				values.clear();
				values.put(KEY_TAG_ID, tag_id);
				for (Integer paper_id : tags.get(word)) {
					values.put(KEY_PAPER_ID, paper_id);
					db.insert(TABLE_PAPER_TAGS, null, values);
				}
			}
		}
	}

	private DBAdapter() {
		init();
	}

	/**
	 * Creates the adapter on the first call and returns that same object on every later call.
	 */
	public static DBAdapter getInstance() {
		if (instance == null) {
			instance = new DBAdapter();
		}
		return instance;
	}

	private void init() {
		// Because the helper is static, the copy and upgrade check run only once per process.
		// Closing the helper afterward releases the handle that createDataBase opened, so the next
		// call opens the copied file afresh.
		if (DB_HELPER == null) {
			DB_HELPER = new DBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
			DB_HELPER.createDataBase();
			DB_HELPER.close();
		}
		// The connection is opened again when it was never opened or has since been closed. If
		// opening for writing throws, the readable fallback is used instead.
		if (DB == null || !DB.isOpen()) {
			
			try {
				DB = DB_HELPER.getWritableDatabase();
			} catch (SQLiteException ex) {
				Log.e("Database", ex.getLocalizedMessage());
				Log.e("Database", ex.getStackTrace().toString());
				DB = DB_HELPER.getReadableDatabase();				
			}
		}
	}
	
	/**
	 * Copies an event or a paper into the schedule table and sets the matching in_schedule flags.
	 * Rows are built in one ContentValues: the event fields go in first, then the paper fields
	 * overwrite type, title and times.
	 */
	public class AddScheduleItemCallback implements IDBCallback {

		private boolean isEvent;
		private int itemId;
		
		/**
		 * id is an event id when isEvent is true and a paper id otherwise.
		 */
		public AddScheduleItemCallback(int id, boolean isEvent) {
			this.itemId = id;
			this.isEvent = isEvent;
		}
		
		@Override
		public synchronized boolean callback(SQLiteDatabase db) {
			SharedPreferences mainPrefs = WelnoroApp.getContext()
					.getSharedPreferences(WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE);
			ContentValues initialValues = new ContentValues();
			if (isEvent) {
				// true when the event has no papers of its own
				boolean afterSessionOrKeynote = true;
				// The limit of 1 is enough because the query only needs to know whether the event
				// has at least one paper.
				Cursor temp = db.query(TABLE_PAPER,
                                       new String[] { KEY_ID },
                                       KEY_EVENT_ID + " = " + " ? ",
                                       new String[] {Integer.toString(itemId)},
                                       null, null, null, "1");
				if (temp.moveToFirst()) {
					afterSessionOrKeynote = false;
				}
				temp.close();
				temp = db.query(TABLE_EVENT,
						null,
                        KEY_ID + " = " + " ? ",
                        new String[] {Integer.toString(itemId)},
                                     null, null, null);
				if (temp.moveToFirst()) {
					initialValues.put(KEY_EVENT_ID,
                                      temp.getInt(temp.getColumnIndex(KEY_ID)));
					// A null paper_id marks the row as the event's own entry, which is what
					// isInSchedule looks for when checking events.
					initialValues.putNull(KEY_PAPER_ID);
					initialValues.put(KEY_TYPE,
                                      temp.getString(temp.getColumnIndex(KEY_TYPE)));
					initialValues.put(KEY_TITLE,
                                      temp.getString(temp.getColumnIndex(KEY_TITLE)));
					initialValues.put(KEY_LOCATION,
                                      temp.getString(temp.getColumnIndex(KEY_LOCATION)));
					initialValues.put(KEY_ALARM,
                                      mainPrefs.getBoolean(WelnoroApp.PREFS_KEY_ALARM_DEFAULT, false) ? ALARM_ON : ALARM_OFF);
					initialValues.put(KEY_START_TIME,
						temp.getLong(temp.getColumnIndex(KEY_START_TIME)));
					initialValues.put(KEY_END_TIME,
						temp.getLong(temp.getColumnIndex(KEY_END_TIME)));
					initialValues.put(KEY_TIME_TEXT,
                                      temp.getString(temp.getColumnIndex(KEY_TIME_TEXT)));
				}
				temp.close();
				// An event with papers gets one schedule row per paper that is not already
				// scheduled, and no row of its own. Each row keeps the event's id, location, alarm
				// and time text. If an insert fails, the method returns false, and rows inserted
				// before the failure stay in place.
				if (!afterSessionOrKeynote) {
					temp = db.query(TABLE_PAPER,
                                    null,
                                    KEY_EVENT_ID + " = " + " ? ",
                                    new String[] {Integer.toString(itemId)},
                                    null, null, null);
					long numWritten = 0;
					 while (temp.moveToNext()) {
						 // getInt yields 0 for a null id, so such rows are skipped.
						 if (temp.getInt(temp.getColumnIndex(KEY_ID)) > 0) {
							int paperId = temp.getInt(temp.getColumnIndex(KEY_ID));
							initialValues.put(KEY_PAPER_ID, paperId);
							initialValues.put(KEY_TYPE, temp.getString(temp.getColumnIndex(KEY_TYPE)));
							initialValues.put(KEY_TITLE, temp.getString(temp.getColumnIndex(KEY_TITLE)));
							initialValues.put(KEY_NUMBER_IN_SESSION, temp.getInt(temp.getColumnIndex(KEY_NUMBER_IN_SESSION)));
							initialValues.put(KEY_AUTHORS_NAMES, temp.getString(temp.getColumnIndex(KEY_AUTHORS_NAMES)));
							initialValues.put(KEY_START_TIME, temp.getLong(temp.getColumnIndex(KEY_START_TIME)));
							initialValues.put(KEY_END_TIME, temp.getLong(temp.getColumnIndex(KEY_END_TIME)));
							initialValues.put(KEY_WINNER, temp.getInt(temp.getColumnIndex(KEY_WINNER)));
							initialValues.put(KEY_NOMINEE, temp.getInt(temp.getColumnIndex(KEY_NOMINEE)));
							
							if (!isInSchedule(paperId, false, db)) {
								numWritten = db.insert(TABLE_SCHEDULE, null, initialValues);
								if (numWritten == -1L) {
									temp.close();
									return false;
								}
								db.execSQL(" UPDATE " + TABLE_PAPER + " SET " + KEY_IN_SCHEDULE + " = 1 " +  " WHERE " +  KEY_ID
										 + " =  ? ",
										  new Long[]{Long.valueOf(paperId)});
							}
						}
					 }
					 // The event is flagged even when every one of its papers was already in the
					 // schedule and nothing new was inserted.
					 db.execSQL(" UPDATE " + TABLE_EVENT + " SET " + KEY_IN_SCHEDULE + " = 1 " +  " WHERE " +  KEY_ID 
							 + " =  ? ",
							  new Long[]{Long.valueOf(itemId)});
					 temp.close();
				}
				else {
					// An event without papers gets its single event row, with paper_id null,
					// unless such a row already exists.
					if (!isInSchedule(itemId, true, db)) {
						long numWritten = db.insert(TABLE_SCHEDULE, null, initialValues);
						if (numWritten == -1L) {
							return false;
						}
						db.execSQL(" UPDATE " + TABLE_EVENT + " SET " + KEY_IN_SCHEDULE + " = 1 " +  " WHERE " +  KEY_ID 
								 + " =  ? ",
								  new Long[]{Long.valueOf(itemId)});
					}
				}
			}
			else {
				// A paper's row carries its event's fields from the join, and the query selects
				// only event columns, so KEY_ID here is the event id. The event is flagged before
				// the paper row is inserted.
				if (!isInSchedule(itemId, false, db)) {
					Cursor temp = db.query(TABLE_PAPER + " LEFT JOIN " + TABLE_EVENT + " ON " 
									+ TABLE_EVENT + "." + KEY_ID +" = " 
									+ TABLE_PAPER + "." + KEY_EVENT_ID,
                                        new String[] { TABLE_EVENT + "." + "* " },
                                        TABLE_PAPER + "." + KEY_ID + " = " + " ? ",
                                        new String[] {Integer.toString(itemId)},
                                        null, null, null, "1");
					if (temp.moveToFirst()) {
						int eventId = temp.getInt(temp.getColumnIndex(KEY_ID));
						initialValues.put(KEY_EVENT_ID, eventId);
						initialValues.putNull(KEY_PAPER_ID);
						initialValues.put(KEY_TYPE, temp.getString(temp.getColumnIndex(KEY_TYPE)));
						initialValues.put(KEY_TITLE, temp.getString(temp.getColumnIndex(KEY_TITLE)));
						initialValues.put(KEY_LOCATION, temp.getString(temp.getColumnIndex(KEY_LOCATION)));
						initialValues.put(KEY_ALARM, mainPrefs.getBoolean(WelnoroApp.PREFS_KEY_ALARM_DEFAULT, false) ? ALARM_ON : ALARM_OFF);
						initialValues.put(KEY_START_TIME, temp.getLong(temp.getColumnIndex(KEY_START_TIME)));
						initialValues.put(KEY_END_TIME, temp.getLong(temp.getColumnIndex(KEY_END_TIME)));
						initialValues.put(KEY_TIME_TEXT, temp.getString(temp.getColumnIndex(KEY_TIME_TEXT)));
						db.execSQL(" UPDATE " + TABLE_EVENT + " SET " + KEY_IN_SCHEDULE + " = 1 " 
								+  " WHERE " +  KEY_ID 
								 + " =  ? ",
								  new Long[]{Long.valueOf(eventId)});
					}
					temp.close();
					temp = db.query(TABLE_PAPER,
                                    null,
                                    KEY_ID + " = " + " ? ",
                                    new String[] {Integer.toString(itemId)},
                                    null, null, null, "1");
					// The paper's own columns overwrite the event's type, title and times in the
					// same values, and paper_id replaces the earlier null.
					if (temp.moveToFirst()) {
						initialValues.put(KEY_PAPER_ID, temp.getInt(temp.getColumnIndex(KEY_ID)));
						initialValues.put(KEY_TYPE, temp.getString(temp.getColumnIndex(KEY_TYPE)));
						initialValues.put(KEY_TITLE, temp.getString(temp.getColumnIndex(KEY_TITLE)));
						initialValues.put(KEY_NUMBER_IN_SESSION, temp.getInt(temp.getColumnIndex(KEY_NUMBER_IN_SESSION)));
						initialValues.put(KEY_AUTHORS_NAMES, temp.getString(temp.getColumnIndex(KEY_AUTHORS_NAMES)));
						initialValues.put(KEY_START_TIME, temp.getLong(temp.getColumnIndex(KEY_START_TIME)));
						initialValues.put(KEY_END_TIME, temp.getLong(temp.getColumnIndex(KEY_END_TIME)));
						initialValues.put(KEY_WINNER, temp.getInt(temp.getColumnIndex(KEY_WINNER)));
						initialValues.put(KEY_NOMINEE, temp.getInt(temp.getColumnIndex(KEY_NOMINEE)));
						
						long numWritten = db.insert(TABLE_SCHEDULE, null, initialValues);
						if (numWritten == -1L) {
							temp.close();
							return false;
						} else {
							db.execSQL(" UPDATE " + TABLE_PAPER + " SET " + KEY_IN_SCHEDULE + " = 1 " +  " WHERE " +  KEY_ID 
									 + " =  ? ",
									  new Long[]{Long.valueOf(itemId)});
						}
					}
					temp.close();
				}
			}
			return true;
		}
		
		/**
		 * The event check requires paper_id IS NULL, so paper rows belonging to the event don't
		 * count as the event being scheduled. The limit of 1 keeps the count at 0 or 1.
		 */
		private boolean isInSchedule(int itemId, boolean isEvent, SQLiteDatabase db) {
			String whereClause = "";
			if (isEvent) {
				whereClause = KEY_EVENT_ID + " =  ? "  + " AND " + KEY_PAPER_ID + " IS "  + " NULL ";
			} else {
				whereClause = KEY_PAPER_ID + " =  ? ";
			}
			Cursor tempTop = db.query(TABLE_SCHEDULE,
						null,
						whereClause,
                        new String[] {Integer.toString(itemId)},
                                     null, null, null, "1");
			boolean toReturn = (tempTop.getCount() <= 0) ? false : true;
			tempTop.close();
			return toReturn;
		}
	}
	
	/**
	 * Removes an event or a paper from the schedule table and clears in_schedule flags. An event
	 * stays flagged while any of its paper rows remain.
	 */
	public class RemoveScheduleItemCallback implements IDBCallback {

		private boolean isEvent;
		private int itemId;
		
		public RemoveScheduleItemCallback(int id, boolean isEvent) {
			this.itemId = id;
			this.isEvent = isEvent;
		}
		
		@Override
		public synchronized boolean callback(SQLiteDatabase db) {
			if (isEvent) {
				// Removing an event deletes every schedule row with its id, its own row and its
				// paper rows alike, and then clears the flags of the event and of all its papers.
				db.delete(TABLE_SCHEDULE,
						KEY_EVENT_ID + " =  ? ",
						new String[] {Integer.toString(itemId)});
				db.execSQL(" UPDATE " + TABLE_EVENT + " SET " + KEY_IN_SCHEDULE + " = 0 " 
						+  " WHERE " +  KEY_ID 
						 + " =  ? ",
						  new Long[]{Long.valueOf(itemId)});
				db.execSQL(" UPDATE " + TABLE_PAPER + " SET " + KEY_IN_SCHEDULE + " = 0 " 
						+  " WHERE " +  KEY_EVENT_ID
						 + " =  ? ",
						  new Long[]{Long.valueOf(itemId)});
			} else {
				// The paper's event id is read before the delete, because the row holding it is
				// gone afterward. ev_id stays 0 when no row is found.
				Cursor temp = db.rawQuery(" SELECT " + KEY_EVENT_ID + " FROM " + TABLE_SCHEDULE
						 + " WHERE " +  KEY_PAPER_ID 
						 + " =  ? ",
						  new String[]{Integer.toString(itemId)});
				int ev_id = 0;
				if (temp.moveToFirst()) {
					ev_id = temp.getInt(temp.getColumnIndex(KEY_EVENT_ID));
				}
				temp.close();
				db.delete(TABLE_SCHEDULE,
						KEY_PAPER_ID + " =  ? ",
						new String[] {Integer.toString(itemId)});
				db.execSQL(" UPDATE " + TABLE_PAPER + " SET " + KEY_IN_SCHEDULE + " = 0 " 
						+  " WHERE " +  KEY_ID 
						 + " =  ? ",
						  new Long[]{Long.valueOf(itemId)});
				// Only paper rows count here. If event 5 has papers 11 and 12 scheduled, removing
				// 11 leaves 12's row, so event 5 stays flagged; removing 12 afterward clears the
				// flag.
				if (ev_id > 0) {
					temp = db.query(TABLE_SCHEDULE, null, 
							KEY_EVENT_ID + " =  ? "  + " AND " + KEY_PAPER_ID + " IS "  + " NOT "  + " NULL ",
							new String[] {Integer.toString(ev_id)}, null, null, null);
					if (!temp.moveToFirst()) {
						db.execSQL(" UPDATE " + TABLE_EVENT + " SET " + KEY_IN_SCHEDULE + " = 0 " 
								+  " WHERE " +  KEY_ID 
								 + " =  ? ",
								  new Long[]{Long.valueOf(ev_id)});
					}
					temp.close();
				}
			}
			// The result is true on every path, so a DBCallbackTask running only this callback
			// reports success.
			return true;
		}
	}

	/**
	 * Closes the connection shared through the static DB field, which every adapter reference and
	 * callback uses.
	 */
	@Override
	public void finalize() {
		if (DB != null) {
			DB.close();
		}
	}

	/**
	 * Returns the shared connection; DBCallbackTask hands it to each IDBCallback.
	 */
	@Override
	public SQLiteDatabase getDB() {
		return DB;
	}
}
