package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.activities.MapActivity;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.activities.PersonDetailActivity;
import org.welnoro.activities.SessionDetailActivity;
import org.welnoro.db.DBAdapter;
import org.welnoro.views.PaperView;

/**
 * Browse: sessions by day, people and papers, their search and the context menu of their rows.
 */
public class BrowseTest extends AppTestCase {

	/**
	 * Goes through the home screen the way a user does, so the browse intent comes from the app
	 * itself.
	 */
	private BrowseActivity openBrowse() throws Exception {
		Activity home = launch();
		click(home.findViewById(R.id.browseBtn));
		return next(home);
	}

	/**
	 * Takes the first child of the tab frame as the list. Callers fetch it again after a tab
	 * switch or an order change, since another view may sit there then.
	 */
	private static ListView list(BrowseActivity b) {
		return (ListView) ((android.view.ViewGroup) b.findViewById(R.id.tabContent)).getChildAt(0);
	}

	@Test
	public void browseSessionsByDayAndOrder() throws Exception {
		BrowseActivity browse = openBrowse();
		ListView list = list(browse);
		assertEquals("Sessions", browse.getSupportActionBar().getTitle());
		assertEquals(3, list.getCount());
		assertTrue(texts(list).contains("Monday"));
		shot(browse, "browse_days");

		// At the day level Order is disabled; it becomes enabled once a day's sessions are shown.
		assertFalse(actionItem(browse.getWindow().getDecorView(), "Order").isEnabled());
		tap(list, 0);
		assertTrue(actionItem(browse.getWindow().getDecorView(), "Order").isEnabled());
		// Monday: keynote, Mobile Interaction, Visualization, by time
		assertEquals(3, list.getCount());
		String monday = texts(list);
		assertTrue(monday, monday.indexOf("Opening Keynote") < monday.indexOf("Mobile Interaction"));
		// Ordering by title puts Mobile Interaction before Opening Keynote, because M sorts before
		// O, which reverses the time order checked above.
		shadowOf(browse).clickMenuItem(R.id.sessionOrderByTitle);
		idle();
		String byTitle = texts(list(browse));
		assertTrue(byTitle, byTitle.indexOf("Mobile Interaction") < byTitle.indexOf("Opening Keynote"));
		shot(browse, "browse_sessions");

		// Back from a day's sessions returns to the day list instead of leaving the activity.
		browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(3, list(browse).getCount());
		assertTrue(texts(list(browse)).contains("Tuesday"));

		// The first row of the second day; the check accepts any of three titles, so it holds
		// whichever order the list keeps.
		tap(list(browse), 1);
		tap(list(browse), 0);
		SessionDetailActivity detail = next(browse);
		String t = texts(detail);
		assertTrue(t, t.contains("Coffee Break") || t.contains("Poster Session") || t.contains("Social Computing"));
	}

	@Test
	public void searchSessionsAndClose() throws Exception {
		BrowseActivity browse = openBrowse();
		// Search opens from the options menu, and filtering follows setText alone, with no submit
		// step.
		shadowOf(browse).clickMenuItem(R.id.sessionSearch);
		idle();
		assertEquals(View.VISIBLE, browse.findViewById(R.id.searchBox).getVisibility());
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("keynote");
		idle();
		// "keynote" matches two sessions on different days.
		assertEquals(2, list(browse).getCount());
		// results of several days, by time, under day and time dividers
		String found = texts(list(browse));
		assertTrue(found, found.startsWith("Monday 09:00 AM - 10:30 AM\nOpening Keynote") && found.contains("Wednesday 04:00 PM"));
		shot(browse, "browse_search");
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("no such session");
		idle();
		// A text that matches nothing leaves an empty list.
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
		// The first layout from height 0 only sets a baseline, because oldh == 0 is ignored. Going
		// from 400 to 200 then shrinks by 200, at least 400 / 4 = 100, so the keypad is reported
		// on and the slider goes away.
		content.layout(0, 0, 320, 400);
		content.layout(0, 0, 320, 200);
		assertEquals(View.GONE, browse.findViewById(R.id.tabSlider).getVisibility());
		// Growing from 200 to 400 is a change of at least 200 / 4 = 50, so the keypad is reported
		// off and the slider comes back.
		content.layout(0, 0, 320, 400);
		idle();
		assertEquals(View.VISIBLE, browse.findViewById(R.id.tabSlider).getVisibility());
	}

	@Test
	public void browsePeopleOrdersAndSearch() throws Exception {
		BrowseActivity browse = openBrowse();
		// Touching the second slot switches to People.
		swipeTo(browse, 1);
		ListView people = list(browse);
		assertEquals("People", browse.getSupportActionBar().getTitle());
		// the action bar holds the People menu now
		assertTrue(actionItem(browse.getWindow().getDecorView(), "Order").isEnabled());
		assertEquals(10, people.getCount());
		String byLast = texts(people);
		// The default order is by family name under letter headers, with B first.
		assertTrue(byLast, byLast.startsWith("B\nAnna Bianchi"));
		shot(browse, "browse_people");
		// By first name the headers follow the first names; by affiliation the first header is E.
		shadowOf(browse).clickMenuItem(R.id.personOrderByFirstname);
		idle();
		assertTrue(texts(list(browse)).startsWith("A\nAnna Bianchi\nUniversity of Rome\nC\nClara Nunes"));
		shadowOf(browse).clickMenuItem(R.id.personOrderByAffiliation);
		idle();
		assertTrue(texts(list(browse)).startsWith("E\n"));

		// Searching "dahl" leaves one row, which opens Ingrid Dahl with her affiliation, role,
		// paper and session.
		shadowOf(browse).clickMenuItem(R.id.personSearch);
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("dahl");
		idle();
		assertEquals(1, list(browse).getCount());
		// an order picked while searching keeps the search
		shadowOf(browse).clickMenuItem(R.id.personOrderByFamilyname);
		idle();
		assertEquals(1, list(browse).getCount());
		tap(list(browse), 0);
		PersonDetailActivity person = next(browse);
		String t = texts(person);
		assertTrue(t, t.contains("Ingrid Dahl") && t.contains("University of Oslo") && t.contains("Speaker"));
		assertTrue(t, t.contains("Zooming Timelines") && t.contains("Closing Keynote"));
		shot(person, "person_detail");
	}

	@Test
	public void browsePapersByTypeAndSearch() throws Exception {
		BrowseActivity browse = openBrowse();
		swipeTo(browse, 2);
		assertEquals("Papers", browse.getSupportActionBar().getTitle());
		String types = texts(list(browse));
		assertTrue(types, types.contains("Case Study") && types.contains("Poster"));
		// The Papers tab starts at its four type rows.
		assertEquals(4, list(browse).getCount());

		// The search key opens the box, as the menu item does on the sessions tab.
		browse.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("poster");
		idle();
		assertTrue(texts(list(browse)).contains("A Map of Quiet Rooms"));
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("Larsen");
		// Searching a family name finds papers by their author, here two of Erik Larsen's.
		idle();
		String byAuthor = texts(list(browse));
		assertTrue(byAuthor, byAuthor.contains("Zooming Timelines") && byAuthor.contains("Why People Share Schedules"));
		tap(list(browse), 1);
		PaperDetailActivity paper = next(browse);
		assertTrue(texts(paper).contains("Erik Larsen"));
		// Back from a search result brings back the four type rows.
		browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(4, list(browse).getCount());

		tap(list(browse), 2);
		// the six papers of type Paper, by title
		String papers = texts(list(browse));
		assertTrue(papers, papers.contains("Colour Scales People Misread") && !papers.contains("A Map of Quiet Rooms"));
		shot(browse, "browse_papers");
		// Ordering by author starts the papers under the letter A.
		shadowOf(browse).clickMenuItem(R.id.paperOrderByAuthor);
		idle();
		assertTrue(texts(list(browse)).startsWith("A\nWhy People Share Schedules"));
		// The author order is still in force when the search below starts.
		browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(4, list(browse).getCount());

		// a search ordered by author goes under the letters of the authors' last names
		browse.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		((EditText) browse.findViewById(R.id.searchBoxText)).setText("Larsen");
		idle();
		assertTrue(texts(list(browse)).startsWith("L\n"));
		shot(browse, "browse_search_by_author");
	}

	@Test
	public void tabSliderTapAndDrag() throws Exception {
		BrowseActivity browse = openBrowse();
		View slider = browse.findViewById(R.id.tabSlider);
		// a tap on the third slot
		touch(slider, MotionEvent.ACTION_DOWN, 64 * 2 + 20);
		// Down and up at the same x, 148, form the tap; with 64 px slots it falls in the third
		// slot, 128 to 191.
		touch(slider, MotionEvent.ACTION_UP, 64 * 2 + 20);
		assertEquals("Papers", browse.getSupportActionBar().getTitle());
		assertTrue(((ViewGroup) browse.findViewById(R.id.tabContent)).getChildAt(0) instanceof PaperView);

		// drag the slider icon back to the second slot
		touch(slider, MotionEvent.ACTION_DOWN, 64 * 2 + 32);
		// The down at 64 * 2 + 32 = 160, on the current tab's icon, started a drag, so the overlay
		// shows.
		assertEquals(View.VISIBLE, browse.findViewById(R.id.tabOverlay).getVisibility());
		// Moving to 104, inside the second slot (64 to 127), names People in the overlay before
		// anything is switched.
		touch(slider, MotionEvent.ACTION_MOVE, 64 + 40);
		assertEquals("People", ((TextView) browse.findViewById(R.id.tabOverlayText)).getText().toString());
		shot(browse, "browse_drag");
		// Releasing there switches to People and hides the overlay.
		touch(slider, MotionEvent.ACTION_UP, 64 + 40);
		assertEquals("People", browse.getSupportActionBar().getTitle());
		assertEquals(View.GONE, browse.findViewById(R.id.tabOverlay).getVisibility());
	}

	@Test
	public void contextMenuAddsAndRemovesSessionAndPaper() throws Exception {
		BrowseActivity browse = openBrowse();
		// Opens Monday's sessions.
		tap(list(browse), 0);
		// Mobile Interaction, by time the second session of Monday
		assertEquals(Arrays.asList("Add to schedule"), contextMenu(list(browse), 1));
		// Adding writes three schedule rows for event 2 and sets an alarm; after that the menu
		// offers removal instead.
		pick("Add to schedule");
		assertEquals("Added to your schedule", ShadowToast.getTextOfLatestToast());
		assertEquals(3, count("SELECT * FROM schedule WHERE event_id = 2"));
		AlarmManager am = (AlarmManager) browse.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		assertEquals(Arrays.asList("Remove from schedule"), contextMenu(list(browse), 1));
		pick("Remove from schedule");
		// Removal clears every schedule row and the event's in_schedule flag.
		assertEquals(0, count("SELECT * FROM schedule"));
		assertEquals(0, count("SELECT * FROM event WHERE in_schedule = 1"));

		swipeTo(browse, 2);
		// Row 1 of the paper types is Notes.
		tap(list(browse), 1);
		// Notes: Large Print Without Scrolling, Sketching Charts with a Pen, Tilt to Scroll Revisited
		assertEquals(Arrays.asList("Add to schedule"), contextMenu(list(browse), 0));
		pick("Add to schedule");
		// A paper adds a single schedule row.
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 13"));
		assertEquals(Arrays.asList("Remove from schedule"), contextMenu(list(browse), 0));
		pick("Remove from schedule");
		assertEquals(0, count("SELECT * FROM schedule"));
	}

	@Test
	public void sessionDetailScheduleAndMap() throws Exception {
		BrowseActivity browse = openBrowse();
		// Monday, then its third session by time, Visualization.
		tap(list(browse), 0);
		tap(list(browse), 2);
		SessionDetailActivity session = next(browse);
		String t = texts(session);
		assertTrue(t, t.contains("Visualization") && t.contains("Paper Session") && t.contains("Sala Blu")
				&& t.contains("Marco Rossi"));
		assertTrue(t, t.indexOf("Zooming Timelines") < t.indexOf("Colour Scales") && t.indexOf("Colour Scales") < t.indexOf("Sketching Charts"));
		shot(session, "session_detail");
		// The detail button adds the session (three rows for event 3), and the options menu
		// removes it again.
		click(session.findViewById(R.id.detailAddRemoveScheduleBtn));
		assertEquals(3, count("SELECT * FROM schedule WHERE event_id = 3"));
		shadowOf(session).clickMenuItem(R.id.removeFromSchedule);
		idle();
		assertEquals(0, count("SELECT * FROM schedule"));

		click(session.findViewById(R.id.detailShowMapBtn));
		// next() takes the map's intent off the queue here, so the later next(session) gets the
		// paper's.
		MapActivity map = next(session);
		assertEquals("Sala Blu", map.getIntent().getStringExtra(MapActivity.INTENT_EXTRA_ROOM));

		// a paper row opens the paper
		LinearLayout papers = (LinearLayout) session.findViewById(R.id.detailPapersList);
		click(papers.getChildAt(0));
		PaperDetailActivity paper = next(session);
		assertTrue(texts(paper).contains("Zooming Timelines"));
	}

	@Test
	public void sessionWithoutChairHidesIt() throws Exception {
		BrowseActivity browse = openBrowse();
		// Monday's first session, the keynote, has no chair and no papers.
		tap(list(browse), 0);
		tap(list(browse), 0);
		SessionDetailActivity keynote = next(browse);
		assertEquals(View.GONE, keynote.findViewById(R.id.detailChairLabel).getVisibility());
		assertTrue(texts(keynote).contains("No papers"));
	}

	@Test
	public void paperDetailScheduleReadingListAndAuthors() throws Exception {
		BrowseActivity browse = openBrowse();
		swipeTo(browse, 2);
		// Row 2 of the types is Paper.
		tap(list(browse), 2);
		// Paper: Colour Scales People Misread has no abstract
		tap(list(browse), 0);
		PaperDetailActivity paper = next(browse);
		String t = texts(paper);
		assertTrue(t, t.contains("Colour Scales People Misread") && t.contains("No abstract") && t.contains("Visualization")
				&& t.contains("Marco Rossi") && t.contains("Anna Bianchi"));
		assertEquals("Paper details", paper.getSupportActionBar().getTitle());
		// Both buttons add: one schedule row and the readlist flag for paper 5.
		click(paper.findViewById(R.id.detailAddRemoveScheduleBtn));
		click(paper.findViewById(R.id.detailAddRemoveReadlistBtn));
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 5"));
		assertEquals(1, count("SELECT * FROM paper WHERE _id = 5 AND in_readlist = 1"));
		shot(paper, "paper_detail");
		shadowOf(paper).clickMenuItem(R.id.removeFromReadingList);
		idle();
		assertEquals(0, count("SELECT * FROM paper WHERE in_readlist = 1"));
		// The same button removes the paper once it is scheduled.
		click(paper.findViewById(R.id.detailAddRemoveScheduleBtn));
		assertEquals(0, count("SELECT * FROM schedule"));

		// The first author row opens that person.
		click(((LinearLayout) paper.findViewById(R.id.detailAuthorsList)).getChildAt(0));
		PersonDetailActivity person = next(paper);
		assertTrue(texts(person).contains("Marco Rossi"));
	}

	@Test
	public void personWithoutPapersOrEventsAndUnknownPerson() throws Exception {
		BrowseActivity browse = openBrowse();
		swipeTo(browse, 1);
		// Tomas Novak has neither papers nor events
		tap(list(browse), 4);
		PersonDetailActivity person = next(browse);
		String t = texts(person);
		assertTrue(t, t.contains("Tomas Novak") && t.contains("No papers") && t.contains("No events"));
		// An id with no row still builds the screen, and it shows none of the listed person's
		// text.
		PersonDetailActivity unknown = Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent(browse, PersonDetailActivity.class).putExtra("ID", "999")).setup().get();
		idle();
		assertFalse(texts(unknown).contains("Tomas"));
	}

	@Test
	public void personDetailMarksScheduledPapersAndUnlistedRoles() throws Exception {
		Activity home = launch();
		// Lena Schmidt: Haptic Cues is scheduled, neither winner nor nominee; a role without a name here
		schedule(3, false);
		// Puts person 3 on event 2 with type panelist; the screen must still list Mobile
		// Interaction.
		DBAdapter.getInstance().getDB().execSQL("INSERT INTO event_person (event_id, person_id, type) VALUES (2, 3, 'panelist')");
		PersonDetailActivity lena = Robolectric.buildActivity(PersonDetailActivity.class,
				new Intent(home, PersonDetailActivity.class).putExtra("ID", "3")).setup().get();
		idle();
		String t = texts(lena);
		assertTrue(t, t.contains("Mobile Interaction") && t.contains("Social Computing\nChair"));
		shot(lena, "person_detail_scheduled");
		// by title: Haptic Cues, Paper Prototypes, Thumb Reach
		LinearLayout papers = (LinearLayout) lena.findViewById(R.id.detailPapersList);
		// The right icon marks a scheduled paper: Haptic Cues, first by title, has it, and the
		// next row does not.
		assertNotNull(((ImageView) papers.getChildAt(0).findViewById(R.id.listItemRightIcon)).getDrawable());
		assertNull(((ImageView) papers.getChildAt(1).findViewById(R.id.listItemRightIcon)).getDrawable());
	}

	/** The action bar's item with that title, or null. */
	private static View actionItem(View v, String title) {
		// Matches by class simple name and text, depth first; the first hit is returned.
		if (v instanceof TextView && v.getClass().getSimpleName().equals("ActionMenuItemView")
				&& title.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = actionItem(((ViewGroup) v).getChildAt(i), title);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void touch(View v, int action, float x) {
		// Down and event times are both 0 and y is fixed at 20, so only x picks the slot.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 20, 0));
		idle();
	}

	private static void swipeTo(BrowseActivity browse, int tab) {
		View slider = browse.findViewById(R.id.tabSlider);
		// A tap in slot tab, 20 px from its left edge.
		touch(slider, MotionEvent.ACTION_DOWN, 64 * tab + 20);
		touch(slider, MotionEvent.ACTION_UP, 64 * tab + 20);
	}
}
