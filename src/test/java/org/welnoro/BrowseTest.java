package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.activities.MapActivity;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.activities.PersonDetailActivity;
import org.welnoro.activities.SessionDetailActivity;

/**
 * Browse: sessions by day, people and papers, their search and the context menu of their rows.
 */
public class BrowseTest extends AppTestCase {

	private BrowseActivity openBrowse() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.browseBtn));
		return next(home);
	}

	private static ListView list(BrowseActivity b) {
		return (ListView) ((android.view.ViewGroup) b.findViewById(R.id.tabContent)).getChildAt(0);
	}

	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	@Test
	public void browseSessionsByDayAndOrder() throws Exception {
		BrowseActivity browse = openBrowse();
		ListView list = list(browse);
		assertEquals("Sessions", browse.getSupportActionBar().getTitle());
		assertEquals(3, list.getCount());
		assertTrue(texts(list).contains("Monday"));
		shot(browse, "browse_days");

		tap(list, 0);
		// Monday: keynote, Mobile Interaction, Visualization, by time
		assertEquals(3, list.getCount());
		String monday = texts(list);
		assertTrue(monday, monday.indexOf("Opening Keynote") < monday.indexOf("Mobile Interaction"));
		shadowOf(browse).clickMenuItem(R.id.sessionOrderByTitle);
		idle();
		String byTitle = texts(list(browse));
		assertTrue(byTitle, byTitle.indexOf("Mobile Interaction") < byTitle.indexOf("Opening Keynote"));
		shot(browse, "browse_sessions");

		browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(3, list(browse).getCount());
		assertTrue(texts(list(browse)).contains("Tuesday"));

		tap(list(browse), 1);
		tap(list(browse), 0);
		SessionDetailActivity detail = next(browse);
		String t = texts(detail);
		assertTrue(t, t.contains("Coffee Break") || t.contains("Poster Session") || t.contains("Social Computing"));
	}

	@Test
	public void searchSessionsAndClose() throws Exception {
		BrowseActivity browse = openBrowse();
		shadowOf(browse).clickMenuItem(R.id.sessionSearch);
		idle();
		assertEquals(View.VISIBLE, browse.findViewById(R.id.searchBox).getVisibility());
		((android.widget.EditText) browse.findViewById(R.id.searchBoxText)).setText("keynote");
		idle();
		assertEquals(2, list(browse).getCount());
		shot(browse, "browse_search");
		((android.widget.EditText) browse.findViewById(R.id.searchBoxText)).setText("no such session");
		idle();
		assertEquals(0, list(browse).getCount());
		click(browse.findViewById(R.id.searchBoxBtn));
		assertEquals(View.GONE, browse.findViewById(R.id.searchBox).getVisibility());
		// back to the day list the search started from
		assertEquals(3, list(browse).getCount());
	}

	@Test
	public void keyboardHidesTheTabSlider() throws Exception {
		BrowseActivity browse = openBrowse();
		CustomFrameLayout content = (CustomFrameLayout) browse.findViewById(R.id.tabContent);
		content.layout(0, 0, 320, 400);
		content.layout(0, 0, 320, 200);
		assertEquals(View.GONE, browse.findViewById(R.id.tabSlider).getVisibility());
		content.layout(0, 0, 320, 400);
		idle();
		assertEquals(View.VISIBLE, browse.findViewById(R.id.tabSlider).getVisibility());
	}
}
