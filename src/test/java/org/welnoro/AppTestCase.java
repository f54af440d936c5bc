package org.welnoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.stubs.StandInServer;

/**
 * Runs the app under Robolectric as Android would: from the launcher activity, with the user's
 * clicks, and the app's own background tasks run to their end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// tall enough for every list of the conference data to show whole
@Config(qualifiers = "w360dp-h1000dp")
public abstract class AppTestCase {

	/** adapters of earlier tests, kept so that their finalize does not close the shared database */
	private static final List<Object> OLD_ADAPTERS = new ArrayList<Object>();

	/** the Twitter, sign-in and remote DB stand-in, new for each test, the JVM's HTTP proxy */
	protected static StandInServer standIn;

	@Before
	public void newDatabase() throws Exception {
		// A server left over from the previous test is stopped before the new one takes over as
		// the proxy.
		if (standIn != null) {
			standIn.stop();
		}
		standIn = StandInServer.startAsProxy();
		OLD_ADAPTERS.add(setStatic(DBAdapter.class, "instance", null));
		setStatic(DBAdapter.class, "DB_HELPER", null);
		// The old database is detached from DBAdapter first, then closed.
		SQLiteDatabase db = (SQLiteDatabase) setStatic(DBAdapter.class, "DB", null);
		if (db != null) {
			db.close();
		}
		// AsyncTasks run their background part at once; their results wait for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Swaps a private static field by reflection and returns its old value; an unknown name throws
	 * NoSuchFieldException.
	 */
	private static Object setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(null);
		f.set(null, value);
		return old;
	}

	/** Starts the manifest's launcher activity and waits for its first run to end. */
	protected Activity launch() throws Exception {
		Intent intent = WelnoroApp.getContext().getPackageManager().getLaunchIntentForPackage("org.welnoro");
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(cls, intent).setup().get();
		// Polls for at most 200 × 50 ms = 10 s while the latest dialog is still showing, sleeping
		// so that work on other threads can progress between idles. It returns even if the dialog
		// stays open.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		return home;
	}

	/** Runs what the main thread has to do, frames and short delays included. */
	protected static void idle() {
		// Advances the paused main looper's clock by 500 ms and runs everything that falls due in
		// that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}

	/** Builds the activity that the given one started last, as Android would start it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// built only once; with none queued, this throws a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Long-presses a list row, as a user opens its context menu, and gives the items shown. */
	protected static List<String> contextMenu(ListView list, int position) {
		idle();
		// Children are indexed from the first visible row, so the position must be on screen.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		// The context menu is read as the list of the latest AlertDialog.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		return titles;
	}

	/** Picks an item of the context menu that is open. */
	protected static void pick(String title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// Every item with that title is clicked; if none matches, nothing is clicked and the test
		// sees no change.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
	}

	/** Adds an event or paper to the schedule the way the app's screens do. */
	protected static void schedule(int id, boolean isEvent) {
		DBAdapter db = DBAdapter.getInstance();
		// With the inline executor the callback runs during execute; idle() then delivers its
		// result on the main looper.
		new DBCallbackTask(db.new AddScheduleItemCallback(id, isEvent)).execute(db);
		idle();
	}

	/** The number of rows the query gives in the app's database. */
	protected static int count(String sql) {
		Cursor c = DBAdapter.getInstance().getDB().rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Taps a row of a list. */
	protected static void tap(ListView list, int position) {
		idle();
		// Passes the row view, its position and the adapter's id, as a real item click would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
		idle();
	}

	/** The texts of the visible TextViews under the view, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// GONE and INVISIBLE views hide their whole subtree from the result.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Texts come depth first, one per line; empty ones add no line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	protected static void shot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		// Needs a laid-out window, since a zero width or height makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		new File("target/screens").mkdirs();
		// The path is relative to the working directory; PNG ignores the quality of 100.
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
