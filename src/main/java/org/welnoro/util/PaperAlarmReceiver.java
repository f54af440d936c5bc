/*
 * Looks up the alarmed row by the id extra and builds a notification from its title, hours and
 * location. The notification is posted under the table name and the id. The four protected fields
 * choose the table, extra, title string and detail screen; a subclass sets them in its constructor
 * to reuse onReceive.
 */
package org.welnoro.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.db.DBAdapter;
import org.welnoro.util.date.DateUtils;

/**
 * Receives the alarm that {@link org.welnoro.Alarm} sets for a paper and posts a notification
 * with its title, time and room, which opens its detail screen.
 */
public class PaperAlarmReceiver extends BroadcastReceiver {

	protected String table = "paper";
	protected String idExtra = "paper_id";
	protected int titleResource = R.string.paper_notification_title;
	protected Class<?> detailActivity = PaperDetailActivity.class;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id arrives as a string and must hold an integer, since it is parsed for both the
		// request code and the notification id.
		String id = intent.getStringExtra(idExtra);
		Cursor c = DBAdapter.getInstance().getDB().query(table,
				new String[] { "title", "start_time", "end_time", "location" },
				"_id =  ? ", new String[] { id }, null, null, null);
		// An unknown id posts nothing; the cursor is closed either way.
		if (c.moveToFirst()) {
			String text = DateUtils.getHourString(c.getLong(1), c.getLong(2)) + ", " + c.getString(3);
			Intent detail = new Intent(context, detailActivity).putExtra("ID", id)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Using the row id as the request code keeps the PendingIntents of different items
			// apart, since Android treats intents that differ only in their extras as the same.
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setTicker(c.getString(0))
					.setContentTitle(context.getString(titleResource) + ": " + c.getString(0))
					.setContentText(text)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, Integer.parseInt(id), detail, 0));
			if (context.getSharedPreferences(WelnoroApp.PREFS_MAIN, Context.MODE_PRIVATE)
					.getBoolean(WelnoroApp.PREFS_KEY_SESSION_ALARM_SOUND, true)) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The table-name tag keeps a paper and a session with equal ids from replacing each
			// other's notification.
			nm.notify(table, Integer.parseInt(id), builder.getNotification());
		}
		c.close();
	}
}
