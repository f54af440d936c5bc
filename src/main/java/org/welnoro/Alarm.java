package org.welnoro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;

import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBQueryTask;
import org.welnoro.db.SuperDBAdapter;
import org.welnoro.interfaces.IAlarmChangedListener;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.PaperAlarmReceiver;
import org.welnoro.util.SessionAlarmReceiver;

/**
 * alarm manager
 */
public class Alarm {

	/**
	 * schedules an paper alarm for a specific time
	 * 
	 * @param context
	 *            context from which the call originates
	 * @param dbAdapter
	 *            database adapter
	 * @param paperID
	 *            paper id
	 * @param listeners
	 *            alarm change listeners to notify in case the alarm data was
	 *            altered
	 */
	public static void schedulePaperAlarm(final Context context,
			final DBAdapter dbAdapter, final String paperID,
			final IAlarmChangedListener... listeners) {
		final Intent myIntent = new Intent(context, PaperAlarmReceiver.class);
		myIntent.putExtra("paper_id", paperID);
		// The request code is the parsed paper id, so each paper gets its own PendingIntent,
		// because Android ignores extras when matching them. cancelPaperAlarm must build the same
		// receiver, request code and flags to reach this alarm. A non-numeric id throws
		// NumberFormatException here.
		final PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.parseInt(paperID), myIntent, 0);

		final DBQueryTask startTimeTask = new DBQueryTask(true, "paper",
				new String[] { "start_time" }, "_id =  ? ",
				new String[] { paperID }, null, null, null, null);
		startTimeTask.addListener(new IDBQueryListener<Cursor>() {

			// If zero or several rows match, nothing is scheduled, the flag stays unchanged and no
			// listener is notified. The cursor is still closed below.
			@Override
			public void onQueryFinished(final Cursor result) {
				// only one should be returned
				if (result.getCount() == 1 && result.moveToFirst()) {
					// get time
					final Calendar time = Calendar.getInstance();
					time.setTimeInMillis(result.getLong(result
							.getColumnIndexOrThrow("start_time")));
					// get settings
					final SharedPreferences prefs = context
							.getSharedPreferences(WelnoroApp.PREFS_MAIN,
									Context.MODE_PRIVATE);
					// The delta is in minutes, and a negative value means before the start. With
					// the default of -10, a paper starting at 10:00 rings at 9:50.
					final int minutesDelta = prefs.getInt(
							WelnoroApp.PREFS_KEY_ALARM_DELTA, -10);
					// add the delta to time
					time.add(Calendar.MINUTE, minutesDelta);
					// set alarm
					final AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					// RTC_WAKEUP uses wall-clock time and wakes the device. Setting an equal
					// PendingIntent again replaces the earlier alarm, so rescheduling does not
					// stack alarms.
					am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
							sender);
					// update database
					final ContentValues values = new ContentValues();
					values.put("alarm", SuperDBAdapter.ALARM_ON);
					// The flag is written only after the alarm is set. Listeners hear of the
					// change only once this update has finished.
					final DBQueryTask updateAlarmFlagTask = new DBQueryTask(
							"schedule", values, "paper_id =  ? ",
							new String[] { paperID });
					updateAlarmFlagTask
							.addListener(new IDBQueryListener<Cursor>() {

								@Override
								public void onQueryFinished(
										final Cursor result) {
									if (result instanceof Cursor) {
										result.close();
									}

									if (listeners != null
											&& listeners instanceof IAlarmChangedListener[]) {
										for (final IAlarmChangedListener listener : listeners) {
											// Paper alarms pass false as the first argument, and
											// session alarms pass true.
											listener.onAlarmChanged(false,
													Integer.parseInt(paperID));
										}
									}
								}
							});
					updateAlarmFlagTask.execute(dbAdapter);
				}
				// This closes the start-time cursor on every path, including when no alarm was
				// set.
				result.close();
			}
		});
		Log.w("ALARM", "scheduled paper alarm");
		startTimeTask.execute(dbAdapter);
	}

	/**
	 * cancels the a paper alarm
	 * 
	 * @param context
	 *            context from which the call originates
	 * @param dbAdapter
	 *            database adapter
	 * @param paperID
	 *            paper id
	 * @param listeners
	 *            alarm change listeners to notify in case the alarm data was
	 *            altered
	 */
	public static void cancelPaperAlarm(final Context context,
			final DBAdapter dbAdapter, final String paperID,
			final IAlarmChangedListener... listeners) {
		final Intent myIntent = new Intent(context, PaperAlarmReceiver.class);
		myIntent.putExtra("paper_id", paperID);
		final PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.parseInt(paperID), myIntent, 0);

		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// This matches on the receiver class and request code built above. If no such alarm is
		// pending, nothing happens.
		am.cancel(sender);

		final ContentValues values = new ContentValues();
		values.put("alarm", SuperDBAdapter.ALARM_OFF);
		// The flag is cleared whether or not an alarm was pending.
		final DBQueryTask updateAlarmFlagTask = new DBQueryTask("schedule",
				values, "paper_id =  ? ", new String[] { paperID });
		updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(final Cursor result) {
				if (result != null) {
					result.close();
				}

				if (listeners != null
						&& listeners instanceof IAlarmChangedListener[]) {
					for (final IAlarmChangedListener listener : listeners) {
						listener.onAlarmChanged(false,
								Integer.parseInt(paperID));
					}
				}
			}
		});
		updateAlarmFlagTask.execute(dbAdapter);
		Log.w("ALARM", "canceled paper alarm");
	}

	/**
	 * schedules an session alarm for a specific time
	 * 
	 * @param context
	 *            context from which the call originates
	 * @param dbAdapter
	 *            database adapter
	 * @param sessionID
	 *            session id
	 * @param listeners
	 *            alarm change listeners to notify in case the alarm data was
	 *            altered
	 */
	public static void scheduleSessionAlarm(final Context context,
			final DBAdapter dbAdapter, final String sessionID,
			final IAlarmChangedListener... listeners) {
		final Intent myIntent = new Intent(context,
				SessionAlarmReceiver.class);
		myIntent.putExtra("session_id", sessionID);
		// Session alarms use a different receiver class, so a session and a paper with the same
		// numeric id never replace each other. A non-numeric id throws NumberFormatException.
		final PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.parseInt(sessionID), myIntent, 0);

		final DBQueryTask startTimeTask = new DBQueryTask(true, "event",
				new String[] { "start_time" }, "_id =  ? ",
				new String[] { sessionID }, null, null, null, null);
		startTimeTask.addListener(new IDBQueryListener<Cursor>() {

			// As with papers, only exactly one matching event row leads to an alarm, a flag update
			// and listener calls.
			@Override
			public void onQueryFinished(final Cursor result) {
				// only one should be returned
				if (result.getCount() == 1 && result.moveToFirst()) {
					// get time
					final Calendar time = Calendar.getInstance();
					time.setTimeInMillis(result.getLong(result
							.getColumnIndexOrThrow("start_time")));
					// get settings
					final SharedPreferences prefs = context
							.getSharedPreferences(WelnoroApp.PREFS_MAIN,
									Context.MODE_PRIVATE);
					// This uses the same minute delta and default of -10 as paper alarms. An event
					// at 14:30 rings at 14:20.
					final int minutesDelta = prefs.getInt(
							WelnoroApp.PREFS_KEY_ALARM_DELTA, -10);
					// add the delta to time
					time.add(Calendar.MINUTE, minutesDelta);
					// set alarm
					final AlarmManager am = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),
							sender);
					// update database
					final ContentValues values = new ContentValues();
					values.put("alarm", SuperDBAdapter.ALARM_ON);
					final DBQueryTask updateAlarmFlagTask = new DBQueryTask(
							"schedule", values, "event_id =  ? ",
							new String[] { sessionID });
					updateAlarmFlagTask
							.addListener(new IDBQueryListener<Cursor>() {

								@Override
								public void onQueryFinished(
										final Cursor result) {
									if (result != null) {
										result.close();
									}

									if (listeners != null
											&& listeners instanceof IAlarmChangedListener[]) {
										for (final IAlarmChangedListener listener : listeners) {
											listener.onAlarmChanged(true,
													Integer.parseInt(sessionID));
										}
									}
								}
							});
					updateAlarmFlagTask.execute(dbAdapter);
				}
				result.close();
			}
		});
		startTimeTask.execute(dbAdapter);
		Log.w("ALARM", "scheduled session alarm");
	}

	/**
	 * cancels the a session alarm
	 * 
	 * @param context
	 *            context from which the call originates
	 * @param dbAdapter
	 *            database adapter
	 * @param sessionID
	 *            session id
	 * @param listeners
	 *            alarm change listeners to notify in case the alarm data was
	 *            altered
	 */
	public static void cancelSessionAlarm(final Context context,
			final DBAdapter dbAdapter, final String sessionID,
			final IAlarmChangedListener... listeners) {
		final Intent myIntent = new Intent(context,
				SessionAlarmReceiver.class);
		myIntent.putExtra("session_id", sessionID);
		// The receiver, request code and flags must match scheduleSessionAlarm, or the pending
		// alarm is not found.
		final PendingIntent sender = PendingIntent.getBroadcast(context,
				Integer.parseInt(sessionID), myIntent, 0);

		final AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);

		final ContentValues values = new ContentValues();
		values.put("alarm", SuperDBAdapter.ALARM_OFF);
		final DBQueryTask updateAlarmFlagTask = new DBQueryTask("schedule",
				values, "event_id =  ? ", new String[] { sessionID });
		updateAlarmFlagTask.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(final Cursor result) {
				if (result != null) {
					result.close();
				}

				if (listeners != null
						&& listeners instanceof IAlarmChangedListener[]) {
					for (final IAlarmChangedListener listener : listeners) {
						listener.onAlarmChanged(true,
								Integer.parseInt(sessionID));
					}
				}
			}
		});
		updateAlarmFlagTask.execute(dbAdapter);
		Log.w("ALARM", "canceled paper alarm");
	}

}
