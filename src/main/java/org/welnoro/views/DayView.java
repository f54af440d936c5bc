package org.welnoro.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.Alarm;
import org.welnoro.R;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.activities.ScheduleActivity;
import org.welnoro.activities.SessionDetailActivity;
import org.welnoro.adapters.ScheduleCursorAdapter;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IAlarmChangedListener;
import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.date.Day;

/**
 * View that represents one tab-item of the ScheduleActivity. It shows the
 * scheduled items of one day.
 */
public class DayView extends ListView implements AdapterView.OnItemClickListener,
		View.OnClickListener, TabView {

	private final ScheduleActivity parent;
	private final Day day;
	/**
	 * Icons are ordered Saturday first and indexed by day.getDayOfWeek() % 7, so all three arrays
	 * must keep the same order and length 7.
	 */
	private final static int[] BIG_ICON_RESOURCES = { R.drawable.saturday_icon_big,
			R.drawable.sunday_icon_big, R.drawable.monday_icon_big, R.drawable.tuesday_icon_big,
			R.drawable.wednesday_icon_big, R.drawable.thursday_icon_big, R.drawable.friday_icon_big };
	private final static int[] TINY_ICON_RESOURCES = { R.drawable.saturday_icon_tiny,
			R.drawable.sunday_icon_tiny, R.drawable.monday_icon_tiny, R.drawable.tuesday_icon_tiny,
			R.drawable.wednesday_icon_tiny, R.drawable.thursday_icon_tiny,
			R.drawable.friday_icon_tiny };
	private final static int[] TAB_ICON_RESOURCES = { R.drawable.saturday_tab, R.drawable.sunday_tab,
			R.drawable.monday_tab, R.drawable.tuesday_tab, R.drawable.wednesday_tab,
			R.drawable.thursday_tab, R.drawable.friday_tab };
	private final int bigIconResource;
	private final int tinyIconResource;
	private final int tabIconResource;
	private final int titleResource = R.string.schedule_title;
	private DBAdapter adapter;
	private Cursor currentData;

	public DayView(ScheduleActivity activity, Day day) {
		super(activity);
		parent = activity;
		// Long presses on the list open a context menu through the activity.
		parent.registerForContextMenu(this);
		this.day = day;
		setBackgroundResource(R.drawable.app_background);
		// No divider, a transparent selector and a transparent cache hint let the background
		// drawable show through while scrolling.
		setDivider(null);
		setSelector(android.R.color.transparent);
		setCacheColorHint((getResources().getColor(android.R.color.transparent)));
		// This may be null here; onStart fetches it again before querying.
		adapter = activity.getDBAdapter();
		setOnItemClickListener(this);
		// A weekday value of 7 gives 7 % 7 = 0, which is the Saturday icon. A negative value would
		// give a negative index and throw.
		int weekDayIndex = day.getDayOfWeek() % 7;
		bigIconResource = BIG_ICON_RESOURCES[weekDayIndex];
		tinyIconResource = TINY_ICON_RESOURCES[weekDayIndex];
		tabIconResource = TAB_ICON_RESOURCES[weekDayIndex];
	}

	@Override
	public int getBigIconResource() {
		return bigIconResource;
	}

	@Override
	public int getTabIconResource() {
		return tabIconResource;
	}

	@Override
	public int getTinyIconResource() {
		return tinyIconResource;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	/**
	 * Builds the adapter to show the dates by fetching them from the database.
	 */
	@SuppressWarnings("unchecked")
	private void fetchData() {
		// Selects schedule rows whose start_time falls within the day's bounds, from its start up
		// to the next day's start, which belongs to that day. The LEFT JOIN keeps rows with no
		// event. Event columns are aliased so they do not clash with schedule's own title and
		// start_time. Rows of the same event stay together, ordered by their own start_time.
		DBQueryTask dayFetcher = new DBQueryTask(true, "schedule"
				+ " LEFT JOIN " + "event ON event._id = schedule.event_id", new String[] {
				"schedule.* ", "event.title AS event_title",
				"event.start_time AS event_start_time", "event.end_time AS event_end_time" },
				"schedule.start_time >=  ?  AND schedule.start_time <  ? ",
				new String[] { day.getStartLongAsString(), day.getEndLongAsString() }, null, null,
				"event.start_time ASC ,event_id ASC ,start_time ASC ", null);
		dayFetcher.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// The previous cursor is closed before the swap. currentData must be the adapter's
				// cursor so that click positions match its rows.
				resetCursor(result);

				// Set Cursoradapter
				setAdapter(new ScheduleCursorAdapter(parent, result, DayView.this,
						"paper_id", "title", "location",
						"authors_names", "time_text",
						"alarm", "event_id",
						"event_title", "event_start_time",
						"event_end_time", null));
			}
		});
		dayFetcher.execute(new IDBAdapter[] { adapter });
	}

	/**
	 * On Item click, start {@link PaperDetailActivity} with the clicked paper
	 * id, or {@link SessionDetailActivity} with the event id if the item is no
	 * paper.
	 * 
	 * @param parent
	 *            This adapter view.
	 * @param v
	 *            The clicked view.
	 * @param position
	 *            clicked at position
	 * @param id
	 *            The row id of the clicked item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		currentData.moveToPosition(position);
		String detailID = currentData
				.getString(currentData.getColumnIndexOrThrow("paper_id"));
		Intent intent;
		// if it is empty it is an event, if not it is a paper
		if (detailID != null && detailID.length() > 0) {
			intent = new Intent(this.parent, PaperDetailActivity.class);
			intent.putExtra("ID", detailID);
		} else {
			detailID = currentData.getString(currentData.getColumnIndexOrThrow("event_id"));
			intent = new Intent(this.parent, SessionDetailActivity.class);
			intent.putExtra("ID", detailID);
		}
		this.parent.startActivity(intent);
	}

	@Override
	public void keypadSwitchedOn(int keyboardHeight) {
		// nothing to do here
	}

	@Override
	public void keypadSwitchedOff(int keyboardHeight) {
		// nothing to do here
	}

	@Override
	public void onSearchBoxClosed() {
		// nothing to do here
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		return true;
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		// nothing to store here
	}

	@Override
	public void onRestoreInstanceState(final Bundle bundle) {
		// nothing to restore here
	}

	@Override
	public void onDestroy() {
		// nothing to do here
	}

	@Override
	public void onPause() {
		// nothing to do here
	}

	@Override
	public void onStop() {
		// nothing to do here
	}

	@Override
	public void onResume() {
		// nothing to do here
	}

	@Override
	public void onStart() {
		if (adapter == null) {
			adapter = parent.getDBAdapter();
		}
		// Queries only when there is no open cursor, so a started view keeps its rows.
		if ((currentData == null) || (currentData.isClosed())) {
			fetchData();
		}
	}

	private void resetCursor(Cursor newCursor) {
		clearCursor();
		currentData = newCursor;
		// The activity handles the cursor's lifecycle from here on.
		parent.startManagingCursor(currentData);
	}

	private void clearCursor() {
		if (currentData != null) {
			// Management stops before closing, so the activity never requeries a closed cursor.
			parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}

	/**
	 * Creates the context menu with the according entries based on the selected
	 * event.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		parent.getMenuInflater().inflate(R.menu.day_view_context_menu, menu);
		ScheduleCursorAdapter sca = (ScheduleCursorAdapter) getAdapter();
		// The returned object is read as the row at the long-pressed position.
		Cursor c = (Cursor) sca.getItem(((AdapterContextMenuInfo) menuInfo).position);

		// An alarm value > 0 means one is set. Exactly one of the schedule and cancel entries
		// stays visible.
		boolean alarmOn = c.getInt(c.getColumnIndexOrThrow("alarm")) > 0;

		// Hide "unused" menu items (if alarm is already set we don't want to
		// have a "set alarm" option)
		if (alarmOn)
			(menu.findItem(R.id.scheduleAlarm)).setVisible(false);
		else
			(menu.findItem(R.id.cancelAlarm)).setVisible(false);
	}

	/**
	 * Handles the selection of the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		ScheduleCursorAdapter sca = (ScheduleCursorAdapter) getAdapter();
		final IAlarmChangedListener listener = new IAlarmChangedListener() {
			@Override
			public void onAlarmChanged(boolean isSession, int id) {
				// Requery refreshes the alarm column, so the next menu offers the matching action.
				currentData.requery();
			}
		};
		int id;
		Cursor c = (Cursor) sca.getItem(info.position);
		// A row counts as a paper only when paper_id is > 0. Otherwise its event_id is used as the
		// id.
		boolean isPaper = c.getInt(c.getColumnIndexOrThrow("paper_id")) > 0;
		if (isPaper) {
			id = c.getInt(c.getColumnIndexOrThrow("paper_id"));
		} else {
			id = c.getInt(c.getColumnIndexOrThrow("event_id"));
		}

		switch (item.getItemId()) {
			case R.id.scheduleAlarm:
				if (isPaper) {
					Alarm.schedulePaperAlarm(parent, adapter, "" + id, listener);
				} else {
					Alarm.scheduleSessionAlarm(parent, adapter, "" + id, listener);
				}
				return true;
			case R.id.cancelAlarm:
				if (isPaper) {
					Alarm.cancelPaperAlarm(parent, adapter, "" + id, listener);
				} else {
					Alarm.cancelSessionAlarm(parent, adapter, "" + id, listener);
				}
				return true;
			case R.id.removeFromSchedule:
				Resources res = parent.getResources();
				final ProgressDialog progressBar = ProgressDialog.show(parent,
						res.getString(R.string.progressdialog_add_remove_schedule_title),
						res.getString(R.string.progressdialog_remove_from_schedule_msg));

				@SuppressWarnings("unchecked")
				DBCallbackTask removeTask = new DBCallbackTask(
						adapter.new RemoveScheduleItemCallback(id, !isPaper));
				removeTask.addListener(new IDBQueryListener<Boolean>() {
					@Override
					public void onQueryFinished(Boolean result) {
						// The dialog is dismissed on both success and failure.
						progressBar.dismiss();
						Toast.makeText(
								parent,
								result ? R.string.toast_remove_from_schedule
										: R.string.toast_remove_from_schedule_failed,
								Toast.LENGTH_SHORT).show();
						// Reloading replaces both the cursor and the adapter, whatever the result.
						fetchData();
					}
				});
				removeTask.execute(new DBAdapter[] { adapter });
				return true;
			default:
				// do nothing here
				return false;
		}
	}

	@Override
	public void onClick(View v) {
		final ScheduleCursorAdapter sca = (ScheduleCursorAdapter) getAdapter();
		// The clicked view's tag must hold its Integer row position, or this cast fails.
		int position = (Integer) v.getTag();
		final IAlarmChangedListener listener = new IAlarmChangedListener() {
			@Override
			public void onAlarmChanged(boolean isSession, int id) {
				// Requery first, then notify, so the row redraws with the new alarm state.
				sca.getCursor().requery();
				sca.notifyDataSetChanged();
			}
		};
		int id;
		Cursor c = (Cursor) sca.getItem(position);
		boolean isPaper = c.getInt(c.getColumnIndexOrThrow("paper_id")) > 0;
		if (isPaper) {
			id = c.getInt(c.getColumnIndexOrThrow("paper_id"));
		} else {
			id = c.getInt(c.getColumnIndexOrThrow("event_id"));
		}
		// Toggles the alarm: a set alarm is cancelled, an unset one is scheduled.
		if (isPaper) {
			if (c.getInt(c.getColumnIndexOrThrow("alarm")) > 0) {
				Alarm.cancelPaperAlarm(parent, adapter, "" + id, listener);
			} else {
				Alarm.schedulePaperAlarm(parent, adapter, "" + id, listener);
			}
		} else {
			if (c.getInt(c.getColumnIndexOrThrow("alarm")) > 0) {
				Alarm.cancelSessionAlarm(parent, adapter, "" + id, listener);
			} else {
				Alarm.scheduleSessionAlarm(parent, adapter, "" + id, listener);
			}
		}
	}
}
