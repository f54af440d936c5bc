/*
 * Drives the reading list, quick sessions, map and credits screens, each test starting from the
 * home activity that launch() returns and taking the activity each click starts through next().
 * Data is put in place directly through DBAdapter's database before the screen that shows it
 * opens, either by running a DBCallbackTask or by a raw SQL update. The map test works a
 * TouchImageViewFroyo with MotionEvents built by pinch and event, and reads its image matrix back
 * through values and scale. The static helpers share no state.
 */
package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.welnoro.activities.CreditsActivity;
import org.welnoro.activities.MapActivity;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.activities.QuickSessionActivity;
import org.welnoro.activities.ReadingListActivity;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.ReadlistItemCallback;
import org.welnoro.views.TouchImageViewFroyo;

/**
 * Reading list, quick sessions, map and credits, each from Home.
 */
public class ReadingMapCreditsTest extends AppTestCase {

	/**
	 * Adds paperId to the reading list by running a ReadlistItemCallback with the ADD operation
	 * against the shared DBAdapter instance, then calls idle() before the next step.
	 */
	private static void read(int paperId) {
		new DBCallbackTask(new ReadlistItemCallback(paperId, ReadlistItemCallback.Operation.ADD))
				.execute(DBAdapter.getInstance());
		idle();
	}

	@Test
	public void readingListOrdersSearchAndDetail() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.readingListBtn));
		// Opened before any paper is read, so the list adapter holds no rows.
		ReadingListActivity empty = next(home);
		assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getAdapter().getCount());

		// The papers are read in an order that matches neither title nor author order, so the sort
		// checks below show real sorting.
		read(4);
		read(11);
		read(8);
		// The list is opened again because the first screen was built while the list was empty.
		click(home.findViewById(R.id.readingListBtn));
		ReadingListActivity reading = next(home);
		ListView list = (ListView) reading.findViewById(R.id.list);
		tap(list, 0);
		String byTitle = texts(list);
		// In title order each row sits under a letter header, written as the letter, a newline,
		// then the title.
		assertTrue(byTitle, byTitle.startsWith("H\nHashtags as Conversation Threads") && byTitle.contains("P\nPaper Prototypes")
				&& byTitle.contains("Z\nZooming Timelines"));
		shot(reading, "reading_list");
		// Author order is chosen from the options menu and the same ListView is checked again.
		shadowOf(reading).clickMenuItem(R.id.paperOrderByAuthor);
		idle();
		tap(list, 0);
		// first authors: Erik Larsen, Ingrid Dahl, Lena Schmidt
		String byAuthor = texts(list);
		assertTrue(byAuthor, byAuthor.indexOf("Zooming") < byAuthor.indexOf("Hashtags")
				&& byAuthor.indexOf("Hashtags") < byAuthor.indexOf("Paper Prototypes"));

		// The search box filters the shown rows: 'poster' and the author name 'Larsen' each leave
		// exactly one row.
		shadowOf(reading).clickMenuItem(R.id.paperSearch);
		((EditText) reading.findViewById(R.id.searchBoxText)).setText("poster");
		idle();
		assertEquals(1, list.getAdapter().getCount());
		((EditText) reading.findViewById(R.id.searchBoxText)).setText("Larsen");
		idle();
		assertEquals(1, list.getAdapter().getCount());
		tap(list, 0);
		// still by author: under the letter of the last name
		assertTrue(texts(list).startsWith("L\nZooming Timelines"));
		// Back while searching brings all three rows back into the same list.
		reading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(3, list.getAdapter().getCount());
		// Row 1 is expected to open the Hashtags paper, so its detail shows that title.
		tap(list, 1);
		PaperDetailActivity paper = next(reading);
		assertTrue(texts(paper).contains("Hashtags as Conversation Threads"));
	}

	/** Moves paper ID to start at now + startMinutes and to end at now + endMinutes. */
	private static void move(int id, long now, int startMinutes, int endMinutes) {
		// Times are epoch milliseconds, so minutes are scaled by 60000L; for example, startMinutes
		// -30 stores now - 1800000.
		DBAdapter.getInstance().getDB().execSQL("UPDATE paper SET start_time = ?, end_time = ? WHERE _id = ?",
				new Object[] { now + startMinutes * 60000L, now + endMinutes * 60000L, id });
	}

	@Test
	public void quickSessionsNowAndComingUp() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.quickSessionsBtn));
		QuickSessionActivity none = next(home);
		// With no paper timed around now, both lists show only the placeholder text.
		assertEquals("Nothing to show\n", texts(none.findViewById(R.id.happeningNowList)));
		assertEquals("Nothing to show\n", texts(none.findViewById(R.id.comingUpList)));

		long now = System.currentTimeMillis();
		// the clock moves on a little while the screen opens
		move(1, now, -30, 1);
		move(2, now, -5, 25);
		// Papers 1 and 2 are under way now, paper 3 starts 29 minutes ahead and paper 4 starts 31
		// minutes ahead. The checks below therefore probe the coming-up window just inside and
		// just outside 30 minutes.
		move(3, now, 29, 59);
		move(4, now, 31, 61);
		click(home.findViewById(R.id.quickSessionsBtn));
		QuickSessionActivity quick = next(home);
		String now1 = texts(quick.findViewById(R.id.happeningNowList));
		String soon = texts(quick.findViewById(R.id.comingUpList));
		assertTrue(now1, now1.contains("Thumb Reach") && now1.contains("Tilt to Scroll"));
		assertTrue(soon, soon.contains("Haptic Cues") && !soon.contains("Zooming"));
		shot(quick, "quick_sessions");

		// After shuffle, happening now still holds exactly the two running papers.
		shadowOf(quick).clickMenuItem(R.id.qs_shuffle);
		idle();
		assertEquals(2, ((LinearLayout) quick.findViewById(R.id.happeningNowList)).getChildCount());
		// Clicking the first coming-up row opens that paper's detail.
		click(((LinearLayout) quick.findViewById(R.id.comingUpList)).getChildAt(0));
		PaperDetailActivity paper = next(quick);
		assertTrue(texts(paper).contains("Haptic Cues for Eyes-Free Menus"));
	}

	/**
	 * Draws the map drawable at its intrinsic size into a new ARGB_8888 bitmap and reads one
	 * pixel. The colour is therefore taken in plan coordinates and does not depend on the view's
	 * zoom matrix.
	 */
	private static int pixel(MapActivity map, int x, int y) {
		Drawable d = ((TouchImageViewFroyo) map.findViewById(R.id.mapview)).getDrawable();
		Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		d.draw(new Canvas(bmp));
		return bmp.getPixel(x, y);
	}

	@Test
	public void mapShowsTheRoomsPinAndZooms() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.mapBtn));
		MapActivity plan = next(home);
		assertEquals("Palazzo dei Congressi", plan.getSupportActionBar().getTitle());
		// Sala Blu's pin is at 460, 240 on the plan
		assertEquals(Color.rgb(0xCF, 0xD8, 0xDC), pixel(plan, 470, 240));

		// A room given as INTENT_EXTRA_ROOM changes the colour beside that room's pin.
		MapActivity room = Robolectric.buildActivity(MapActivity.class,
				new Intent(home, MapActivity.class).putExtra(MapActivity.INTENT_EXTRA_ROOM, "Sala Blu")).setup().get();
		idle();
		assertEquals(Color.rgb(0xE5, 0x39, 0x35), pixel(room, 470, 240));
		shot(room, "map");
		// A room name that is not on the plan leaves the pixel as it is when no room is given.
		MapActivity unknown = Robolectric.buildActivity(MapActivity.class,
				new Intent(home, MapActivity.class).putExtra(MapActivity.INTENT_EXTRA_ROOM, "Broom Cupboard")).setup().get();
		idle();
		assertEquals(Color.rgb(0xCF, 0xD8, 0xDC), pixel(unknown, 470, 240));

		// a pinch zooms up to 4 times the fitted plan, a drag pans inside it
		TouchImageViewFroyo view = (TouchImageViewFroyo) room.findViewById(R.id.mapview);
		// The first pinch triples the finger span (100 to 300), which must raise the scale above
		// 1.5 times the fitted value.
		float fitted = scale(view);
		pinch(view, 100, 300);
		float zoomed = scale(view);
		assertTrue(zoomed > fitted * 1.5f);
		// Three more spreading pinches would pass the cap, so the scale settles at exactly four
		// times fitted.
		pinch(view, 10, 300);
		pinch(view, 10, 300);
		pinch(view, 10, 300);
		assertEquals(fitted * 4, scale(view), 0.01f);
		float[] before = values(view);
		// Dragging from x 150 to 100 moves the translation by -50, one pixel for one pixel at this
		// zoom.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 120, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 120, 0));
		assertEquals(before[Matrix.MTRANS_X] - 50, values(view)[Matrix.MTRANS_X], 0.01f);
		// dragging far past the edge stops at the edge
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5000, 150, 0));
		// A drag of 4850 pixels to the right clamps the translation to 0, so the image's left edge
		// meets the view's.
		assertEquals(0, values(view)[Matrix.MTRANS_X], 0.01f);
		// Closing pinches from 600 to 180 shrink the scale, but never below the fitted value.
		pinch(view, 600, 180);
		pinch(view, 600, 180);
		pinch(view, 600, 180);
		assertEquals(fitted, scale(view), 0.01f);
	}

	/**
	 * Copies the nine image-matrix entries, which MTRANS_X and MSCALE_X index into.
	 */
	private static float[] values(TouchImageViewFroyo view) {
		float[] v = new float[9];
		view.getImageMatrix().getValues(v);
		return v;
	}

	private static float scale(TouchImageViewFroyo view) {
		return values(view)[Matrix.MSCALE_X];
	}

	/** Two fingers move from fromSpan apart to toSpan apart around the view's centre. */
	private static void pinch(TouchImageViewFroyo view, int fromSpan, int toSpan) {
		// Both fingers sit on the horizontal line through the centre, so the span is just their x
		// distance.
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		long t = 0;
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, props, 1, cx - fromSpan / 2f, cy, cx + fromSpan / 2f));
		// The pointer index 1 is shifted into the action bits, which marks the second pointer
		// going down; the ACTION_DOWN before it carries only one pointer.
		view.dispatchTouchEvent(event(t += 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, cx - fromSpan / 2f, cy, cx + fromSpan / 2f));
		// Ten moves step the span linearly with timestamps 20 ms apart; from 100 to 300 the spans
		// are 120, 140 and so on up to 300.
		for (int i = 1; i <= 10; i++) {
			float span = fromSpan + (toSpan - fromSpan) * i / 10f;
			view.dispatchTouchEvent(event(t += 20, MotionEvent.ACTION_MOVE, props, 2, cx - span / 2, cy, cx + span / 2));
		}
		// The second pointer lifts first with ACTION_POINTER_UP, then the last one with ACTION_UP,
		// mirroring the order of the downs.
		view.dispatchTouchEvent(event(t += 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), props, 2, cx - toSpan / 2f, cy, cx + toSpan / 2f));
		view.dispatchTouchEvent(event(t += 10, MotionEvent.ACTION_UP, props, 1, cx - toSpan / 2f, cy, cx + toSpan / 2f));
	}

	/**
	 * Builds a MotionEvent from two pointer slots, of which only the first count are used, with
	 * both pointers at height y. The remaining arguments are meta state 0, buttons 0, precision 1
	 * and 1, device 0, edge flags 0, source 0 and flags 0.
	 */
	private static MotionEvent event(long t, int action, MotionEvent.PointerProperties[] props, int count, float x0, float y, float x1) {
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x0;
		coords[0].y = y;
		coords[1].x = x1;
		coords[1].y = y;
		return MotionEvent.obtain(0, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void creditsAndHomeMenu() throws Exception {
		Activity home = launch();
		// Credits is reached from the home options menu, not from a button.
		shadowOf(home).clickMenuItem(R.id.credits_item);
		CreditsActivity credits = next(home);
		assertTrue(texts(credits).contains("Developed by"));
		shot(credits, "credits");
		// Contact starts a chooser that wraps an ACTION_SENDTO intent with a mailto URI as
		// EXTRA_INTENT.
		shadowOf(credits).clickMenuItem(R.id.contact);
		Intent chooser = shadowOf(credits).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The home item in the credits menu finishes the credits activity.
		shadowOf(credits).clickMenuItem(R.id.menu_home);
		assertTrue(credits.isFinishing());

		// Preferences is checked only by the class name of the started component.
		shadowOf(home).clickMenuItem(R.id.preferences);
		assertEquals("org.welnoro.activities.ChiPreferenceActivity",
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The exit item is handled, since clickMenuItem returns true, yet home is not finishing
		// right afterwards.
		assertTrue(shadowOf(home).clickMenuItem(R.id.exit_app));
		assertFalse(home.isFinishing());
	}
}
