package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.welnoro.db.DBAdapter;

/**
 * The start: launches the app, prints what Home shows and writes target/screens/home.png.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity home = launch();
		String texts = texts(home);
		System.out.println(texts);
		shot(home, "home");

		assertTrue(texts.contains("Browse") && texts.contains("Social") && texts.contains("Reading list"));
		SharedPreferences prefs = home.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0);
		assertTrue(prefs.getBoolean(WelnoroApp.PREFS_KEY_FIRSTRUN, false));
		// the data runs from Monday 7 to Wednesday 9 May 2012
		assertEquals(3, prefs.getString(WelnoroApp.PREFS_KEY_DAY_START_TIMES, "").split(",").length);
		assertEquals(3, WelnoroApp.getDays(home).length);
		assertNotNull(WelnoroApp.getRoomCoords("Sala Rossa"));

		// the v1 to v2 script ran once
		Cursor c = DBAdapter.getInstance().getDB().rawQuery("SELECT chair_name FROM event WHERE _id = 2", null);
		c.moveToFirst();
		assertEquals("Anna Bianchi", c.getString(0));
		c.close();
		assertEquals(2, DBAdapter.getInstance().getDB().getVersion());
	}

	@Test
	public void firstRunDaysStartAtMidnight() throws Exception {
		Activity home = launch();
		// the first event starts with milliseconds over the minute, the last one ends on the minute
		DBAdapter.getInstance().getDB().execSQL("UPDATE event SET start_time = start_time + 999 WHERE _id = 1");
		((WelnoroApp) home.getApplication()).firstRun();
		String days = home.getSharedPreferences(WelnoroApp.PREFS_MAIN, 0).getString(WelnoroApp.PREFS_KEY_DAY_START_TIMES, "");
		// Monday 7 to Wednesday 9 May 2012, each from midnight CEST
		assertEquals("1336341600000,1336428000000,1336514400000", days);
	}

	@Test
	public void shippedResourcesKeepTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				if (f.getType() != int.class) {
					continue;
				}
				String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
				int shipped = res.getIdentifier(name, type.getSimpleName(), "org.welnoro");
				if (shipped != 0) {
					assertEquals(type.getSimpleName() + "/" + name, f.getInt(null), shipped);
					checked++;
				}
			}
		}
		assertTrue(checked > 300);
	}
}
