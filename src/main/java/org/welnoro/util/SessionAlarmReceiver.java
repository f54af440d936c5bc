/*
 * Runs the paper receiver's onReceive against the event table, with the session extra, title
 * string and detail screen, by overwriting its fields before any broadcast arrives.
 */
package org.welnoro.util;

import org.welnoro.R;
import org.welnoro.activities.SessionDetailActivity;

/**
 * Receives the alarm that {@link org.welnoro.Alarm} sets for a session and posts a notification
 * with its title, time and room, which opens its detail screen.
 */
public class SessionAlarmReceiver extends PaperAlarmReceiver {

	public SessionAlarmReceiver() {
		table = "event";
		idExtra = "session_id";
		titleResource = R.string.session_notification_title;
		detailActivity = SessionDetailActivity.class;
	}
}
