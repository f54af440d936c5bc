/*
 * Covers the schedule screen, alarms, settings and highlights. Items are put into the schedule
 * with schedule(...) before a screen opens, and both the UI and the schedule table are checked,
 * the table through count. Tabbed screens keep their current list as the first child of
 * tabContent, which list() returns. Alarm checks find the PendingIntent in the shadow
 * AlarmManager, send it to raise the notification, then look that notification up by tag and id.
 * Values written to PREFS_MAIN set the alarm default, delta and sound.
 */
package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotification;
import org.welnoro.activities.ChiPreferenceActivity;
import org.welnoro.activities.HighlightsActivity;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.activities.ScheduleActivity;
import org.welnoro.activities.SessionDetailActivity;
import org.welnoro.db.DBAdapter;

/**
 * Schedule, alarms, settings and highlights.
 */
public class ScheduleTest extends AppTestCase {

	/**
	 * Only the tab's first child is read, so callers fetch it again after switching tabs.
	 */
	private static ListView list(Activity a) {
		return (ListView) ((ViewGroup) a.findViewById(R.id.tabContent)).getChildAt(0);
	}

	/**
	 * Schedules items 1 and 2 before the screen opens; the Monday list then has four rows.
	 */
	private ScheduleActivity openSchedule() throws Exception {
		Activity home = launch();
		schedule(1, true);
		schedule(2, true);
		click(home.findViewById(R.id.scheduleBtn));
		return next(home);
	}

	@Test
	public void scheduleDaysHeadersCollapseAndDetails() throws Exception {
		ScheduleActivity schedule = openSchedule();
		// Day index 2 has a view and index 3 gets null.
		assertNotNull(schedule.getView(2));
		assertNull(schedule.getView(3));
		ListView monday = list(schedule);
		assertEquals(4, monday.getCount());
		tap(monday, 0);
		String t = texts(monday);
		assertTrue(t, t.indexOf("Opening Keynote") < t.indexOf("Mobile Interaction")
				&& t.contains("Thumb Reach on Large Phones") && t.contains("Lena Schmidt et al."));
		shot(schedule, "schedule");

		// the keynote's own row opens the session, a paper row the paper
		SessionDetailActivity keynote = next(schedule);
		assertTrue(texts(keynote).contains("Opening Keynote"));
		tap(monday, 2);
		PaperDetailActivity paper = next(schedule);
		assertTrue(texts(paper).contains("Tilt to Scroll Revisited"));

		// tapping the session header collapses its papers, and again opens them
		View header = monday.getChildAt(1).findViewById(R.id.scheduleListItemHeader);
		click(header);
		tap(monday, 0);
		assertTrue(!texts(monday).contains("Thumb Reach"));
		click(monday.getChildAt(1).findViewById(R.id.scheduleListItemHeader));
		tap(monday, 0);
		assertTrue(texts(monday).contains("Thumb Reach"));
	}

	@Test
	public void scheduleFollowsAChangeMadeInADetail() throws Exception {
		Activity home = launch();
		schedule(1, true);
		schedule(2, true);
		click(home.findViewById(R.id.scheduleBtn));
		// Built through an ActivityController so its lifecycle can be stepped by hand while the
		// detail sits on top.
		ActivityController<ScheduleActivity> schedule = Robolectric.buildActivity(ScheduleActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		ListView monday = list(schedule.get());
		tap(monday, 0);
		// the keynote leaves the schedule from its detail, while the schedule waits behind it
		SessionDetailActivity keynote = next(schedule.get());
		// Pause and stop put the schedule behind the detail before the keynote is removed.
		schedule.pause().stop();
		click(keynote.findViewById(R.id.detailAddRemoveScheduleBtn));
		// back at the schedule Android requeries the cursors it manages; the host leaves that out
		schedule.restart();
		for (Cursor c : shadowOf(schedule.get()).getManagedCursors()) {
			c.requery();
		}
		schedule.resume();
		idle();
		String t = texts(monday);
		assertEquals(3, monday.getCount());
		// After requery the keynote has gone and the session title appears only once, leaving
		// three rows.
		assertTrue(t, !t.contains("Opening Keynote") && t.indexOf("Mobile Interaction") == t.lastIndexOf("Mobile Interaction"));
		shot(schedule.get(), "schedule_after_detail");
	}

	@Test
	public void alarmIconAndContextMenu() throws Exception {
		ScheduleActivity schedule = openSchedule();
		ListView monday = list(schedule);
		tap(monday, 0);
		// new rows get the alarm by default
		assertEquals(4, count("SELECT * FROM schedule WHERE alarm = 1"));
		// Row 1's context menu lists the alarm toggle first, worded by the row's current state,
		// then removal.
		assertEquals(Arrays.asList("Cancel alarm", "Remove from schedule"), contextMenu(monday, 1));
		pick("Cancel alarm");
		assertEquals(0, count("SELECT * FROM schedule WHERE paper_id = 1 AND alarm = 1"));
		assertEquals(Arrays.asList("Set alarm", "Remove from schedule"), contextMenu(monday, 1));
		pick("Set alarm");
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 1 AND alarm = 1"));

		// the row's alarm icon toggles it
		tap(monday, 0);
		// Each click on row 2's icon flips paper 2's alarm flag.
		click(monday.getChildAt(2).findViewById(R.id.listItemIcon));
		assertEquals(0, count("SELECT * FROM schedule WHERE paper_id = 2 AND alarm = 1"));
		tap(monday, 0);
		click(monday.getChildAt(2).findViewById(R.id.listItemIcon));
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 2 AND alarm = 1"));

		contextMenu(monday, 3);
		pick("Remove from schedule");
		// Removing the row at position 3 drops paper 3, and the list shrinks to three.
		assertEquals(0, count("SELECT * FROM schedule WHERE paper_id = 3"));
		assertEquals(3, list(schedule).getCount());
	}

	@Test
	public void alarmRingsAtStartPlusDelta() throws Exception {
		ScheduleActivity schedule = openSchedule();
		AlarmManager am = (AlarmManager) schedule.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) schedule.getSystemService(Context.NOTIFICATION_SERVICE);
		ListView monday = list(schedule);
		tap(monday, 0);
		// Cancelling and then setting again schedules a new alarm, which getNextScheduledAlarm
		// returns.
		contextMenu(monday, 1);
		pick("Cancel alarm");
		contextMenu(monday, 1);
		pick("Set alarm");
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// Thumb Reach on Large Phones starts Monday 7 May 2012 at 11:00 CEST; it rings at 10:50
		assertEquals(1336381200000L - 10 * 60000, alarm.getTriggerAtMs());
		// Sending the PendingIntent runs the alarm's action at once; the notification then has tag
		// "paper" and the paper's id.
		alarm.operation.send();
		idle();
		Notification n = shadowOf(nm).getNotification("paper", 1);
		assertEquals("Paper: Thumb Reach on Large Phones", shadowOf(n).getContentTitle());
		assertTrue(shadowOf(n).getContentText().toString().contains("Sala Rossa"));
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		// The content intent opens the paper detail, with the id as a string ID extra.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PaperDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("ID"));

		// cancelling takes the alarm away; an unknown paper gets none
		contextMenu(monday, 1);
		pick("Cancel alarm");
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		// Paper 999 is not in the database, so no alarm is set.
		Alarm.schedulePaperAlarm(schedule, DBAdapter.getInstance(), "999");
		idle();
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());

		// a session's alarm, with the sound off
		schedule.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0).edit()
				.putBoolean(WelnoroApp.PREFS_KEY_SESSION_ALARM_SOUND, false).commit();
		Alarm.scheduleSessionAlarm(schedule, DBAdapter.getInstance(), "1");
		idle();
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Only the session's alarm, ten minutes before its start, is sent; any other pending
			// alarm is skipped.
			if (a.getTriggerAtMs() == 1336374000000L - 10 * 60000) {
				a.operation.send();
			}
		}
		idle();
		Notification session = shadowOf(nm).getNotification("event", 1);
		assertEquals("Session: Opening Keynote: Computing Together", shadowOf(session).getContentTitle());
		assertEquals(0, session.defaults & Notification.DEFAULT_SOUND);
		assertEquals(SessionDetailActivity.class.getName(),
				shadowOf(session.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void settingsReachTheAlarms() throws Exception {
		Activity home = launch();
		shadowOf(home).clickMenuItem(R.id.preferences);
		ChiPreferenceActivity settings = next(home);
		shot(settings, "settings");
		// The taps below use these rows: 1 is alarm by default, 2 is alarm time and 3 is alarm
		// sound.
		ListView prefs = ((PreferenceActivity) settings).getListView();
		String t = texts(settings);
		assertTrue(t, t.contains("Alarm by default") && t.contains("Alarm time") && t.contains("Alarm sound"));

		// alarm by default off: new rows get no alarm
		tap(prefs, 1);
		SharedPreferences main = settings.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0);
		// The tap on row 1 turned a checkbox that reads true by default to false.
		assertEquals(false, main.getBoolean(WelnoroApp.PREFS_KEY_ALARM_DEFAULT, true));
		schedule(5, false);
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 5 AND alarm = 0"));

		// the delta: 30 minutes before
		tap(prefs, 2);
		// Item 4 of the alarm-time dialog stores -30, a negative delta meaning minutes before the
		// start.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
		idle();
		assertEquals(-30, main.getInt(WelnoroApp.PREFS_KEY_ALARM_DELTA, 0));
		AlarmManager am = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// With a delta of -30, the trigger is the start time plus -30 × 60000 ms.
		Alarm.schedulePaperAlarm(settings, DBAdapter.getInstance(), "5");
		idle();
		// Colour Scales People Misread starts Monday 7 May 2012 at 14:30 CEST
		assertEquals(1336393800000L - 30 * 60000, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());

		// the sound
		tap(prefs, 3);
		assertEquals(false, main.getBoolean(WelnoroApp.PREFS_KEY_SESSION_ALARM_SOUND, true));

		// the screen shows what is stored when it opens again
		ChiPreferenceActivity again = Robolectric.buildActivity(ChiPreferenceActivity.class).setup().get();
		// A new settings activity shows the stored int as the ListPreference's string value.
		assertEquals("-30", ((android.preference.ListPreference) again.findPreference("alarmDelta")).getValue());
	}

	@Test
	public void highlightsWinnersAndNominees() throws Exception {
		Activity home = launch();
		HighlightsActivity highlights = Robolectric.buildActivity(HighlightsActivity.class,
				new Intent(home, HighlightsActivity.class)).setup().get();
		idle();
		// Highlights opens on the Winners tab.
		assertEquals("Winners", highlights.getSupportActionBar().getTitle());
		ListView winners = list(highlights);
		tap(winners, 0);
		String t = texts(winners);
		assertTrue(t, t.contains("Thumb Reach on Large Phones") && t.contains("Why People Share Schedules"));
		shot(highlights, "highlights");
		// An unscheduled paper offers only adding, and a scheduled one offers only removal.
		assertEquals(Arrays.asList("Add to schedule"), contextMenu(winners, 0));
		pick("Add to schedule");
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 1"));
		tap(winners, 1);
		PaperDetailActivity paper = next(highlights);
		assertTrue(texts(paper).contains("Why People Share Schedules"));

		View slider = highlights.findViewById(R.id.tabSlider);
		// A touch down at x 84 on the tab slider switches to the Nominees tab.
		slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 64 + 20, 20, 0));
		idle();
		assertEquals("Nominees", highlights.getSupportActionBar().getTitle());
		ListView nominees = list(highlights);
		tap(nominees, 0);
		assertEquals(4, nominees.getCount());
		// The first nominee is the paper added from Winners, so its menu offers removal, which
		// empties the schedule.
		assertEquals(Arrays.asList("Remove from schedule"), contextMenu(nominees, 0));
		pick("Remove from schedule");
		assertEquals(0, count("SELECT * FROM schedule"));
	}

	@Test
	public void highlightsWithoutRowsDoNotCrash() throws Exception {
		Activity home = launch();
		// Clearing every winner and nominee flag leaves both tabs empty, and each shows the
		// placeholder row instead of crashing.
		DBAdapter.getInstance().getDB().execSQL("UPDATE paper SET winner = 0, nominee = 0");
		HighlightsActivity highlights = Robolectric.buildActivity(HighlightsActivity.class,
				new Intent(home, HighlightsActivity.class)).setup().get();
		idle();
		assertEquals("Nothing to show\n", texts(list(highlights)));
		highlights.findViewById(R.id.tabSlider).dispatchTouchEvent(
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 64 + 20, 20, 0));
		idle();
		assertEquals("Nominees", highlights.getSupportActionBar().getTitle());
		assertEquals("Nothing to show\n", texts(list(highlights)));
		shot(highlights, "highlights_empty");
	}
}
