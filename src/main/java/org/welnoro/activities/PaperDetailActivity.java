/*
 * Shows one paper's details, identified by the string ID read from the launching intent.
 * Asynchronous database query tasks on the shared DBAdapter fill the views, build the clickable
 * author list and decide whether the schedule and reading-list toggles start in the add or remove
 * state. Those two states live in the addedToSchedule and addedToReadList flags, which both the
 * toggle buttons and the action bar menu read to choose between adding and removing. Each add or
 * remove runs a callback task, shows a progress dialog until its listener reports success or
 * failure, and flips the flag and icon at once.
 */
package org.welnoro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.db.ReadlistItemCallback;
import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;
import org.welnoro.util.date.DateUtils;

/**
 * This activity shows the details of a paper.
 * 
 */
public class PaperDetailActivity extends SherlockFragmentActivity {

	/**
	 * Intent extra key for the paper id, passed as a string; the add and remove methods parse it
	 * with Integer.parseInt, so a non-numeric id throws NumberFormatException there.
	 */
	public static final String ID = "ID";

	private DBAdapter adapter;
	/**
	 * Set from the database by fetchData and flipped by the add and remove methods; each click and
	 * menu rebuild uses them to pick the operation, so they must match the current icons.
	 */
	private boolean addedToSchedule, addedToReadList;
	private String id, location = null;
	/**
	 * Assigned by each add or remove method and dismissed by that task's listener.
	 */
	private ProgressDialog progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.details_session_title);

		// Must run before fetchData, because every query task executes against this adapter.
		validateAdapter();
		id = getIntent().getStringExtra(ID);
		// The layout must be set before fetchData and addButtonListeners, since both look up views
		// by id.
		setContentView(R.layout.paper_detail);

		fetchData();
		addButtonListeners();
	}

	/**
	 * Make sure we have a valid adapter.
	 */
	private void validateAdapter() {
		// Reuses the DBAdapter singleton, so repeated calls leave an existing adapter in place.
		if (adapter == null) adapter = DBAdapter.getInstance();
	}

	/**
	 * Fill the widgets with actual data by querying the database.
	 */
	@SuppressWarnings("unchecked")
	public void fetchData() {
		// Retrieve the details of the Paper.
		DBQueryTask eventPaperTask = new DBQueryTask(true,
				"paper LEFT JOIN event ON event._id = paper.event_id",
				new String[] { 		"event.location AS location",
									"event.title AS session_title",
									"paper.start_time AS start_time",
									"paper.end_time AS end_time",
									"paper._id AS _id",
									"paper.title AS title",
									"paper.type AS type",
									"paper.abstract AS abstract",
									"winner",
									"nominee" },
				"paper._id =  ? ", new String[]{id},
				null, null, null, null);

		// The paper query uses a LEFT JOIN, so a paper without an event still yields one row, with
		// null location and session title.
		final Activity activity = this;
		eventPaperTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// If no paper matches the id, the views keep their layout contents, but the author
				// query below still runs.
				if (result.moveToFirst()) {
					location =  result.getString(result.getColumnIndexOrThrow("location"));
					((TextView) findViewById(R.id.detailTitle)).setText(result.getString(result.getColumnIndexOrThrow("title")));
					String type = result.getString(result.getColumnIndexOrThrow("type"));
					// With a type such as "Demo" the title becomes "Demo " followed by the details
					// string; with a null or empty type it is the details string alone.
					Util.setActionBarTitle(PaperDetailActivity.this, getSupportActionBar(), 
							(Util.isNotNullOrEmpty(type) ? type + " " : "") + activity.getResources().getString(R.string.details_title));
					if (Util.isNotNullOrEmpty(type))	((TextView) findViewById(R.id.detailTypeValue)).setText(type);

					((TextView) findViewById(R.id.detailTimeValue)).setText(
							DateUtils.getHourString(
									result.getLong(result.getColumnIndexOrThrow("start_time")),
									result.getLong(result.getColumnIndexOrThrow("end_time")), true, false));
					((TextView) findViewById(R.id.detailLocationValue)).setText(
							result.getString(result.getColumnIndexOrThrow("location")));
					String abstractText = result.getString(result.getColumnIndexOrThrow("abstract"));
					// An empty or null abstract swaps the label for the no-abstract text and hides
					// the value view rather than showing a blank field.
					if (Util.isNotNullOrEmpty(abstractText))	((TextView) findViewById(R.id.detailAbstractValue)).setText(abstractText);
					else {
						((TextView) findViewById(R.id.detailAbstractLabel)).setText(R.string.details_no_abstract_title);
						findViewById(R.id.detailAbstractValue).setVisibility(View.GONE);
					}
					((TextView) findViewById(R.id.detailSessionValue)).setText(
							result.getString(result.getColumnIndexOrThrow("session_title")));
				}
				// The author query is only started here, after the paper query has finished, so
				// authors are always added after the paper fields are filled.
				result.close();

				// Get authors.
				DBQueryTask peopleTask = new DBQueryTask(true, 
						"author_papers LEFT JOIN person ON person._id = author_papers.person_id",
						new String[] { 			"person._id AS _id",
												"person.firstname || ' ' || person.lastname AS name",
												"person.affiliation AS affiliation"},
												"paper_id =  ? ", new String[]{id},
												null, null, "number_in_paper ASC ", null);
				peopleTask.addListener(new IDBQueryListener<Cursor>() {
					
					@Override
					public void onQueryFinished(Cursor result) {
						// On an empty result moveToFirst leaves the cursor after the last row, so
						// the loop body never runs and no entries are added.
						result.moveToFirst();
						// Authors are ordered by number_in_paper; in SQLite a null first or last
						// name makes the concatenated name null.
						LayoutInflater inflater = getLayoutInflater();

						while (!result.isAfterLast()) {
							RelativeLayout entry = (RelativeLayout) inflater.inflate(R.layout.two_row_list_item, null);
							((TextView) entry.findViewById(R.id.listItemTitle))
								.setText(result.getString(result.getColumnIndexOrThrow("name")));
							((TextView) entry.findViewById(R.id.listItemSubtitle))
								.setText(result.getString(result.getColumnIndexOrThrow("affiliation")));
							// The person's _id is stored as the view id so the click handler below
							// can recover it without keeping the cursor open.
							entry.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
							entry.setClickable(true);
							entry.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Turns the view id back into the string form
									// PersonDetailActivity expects under the "ID" extra, for
									// example person 42 becomes "42".
									String id = view.getId() + "";
									Intent intent = new Intent(activity, PersonDetailActivity.class);
									intent.putExtra("ID", id);
									activity.startActivity(intent);
								}
							});

							((LinearLayout)findViewById(R.id.detailAuthorsList)).addView(entry);	
							// Advancing at the end of each pass keeps the cursor moving until
							// isAfterLast ends the loop.
							result.moveToNext();
						}
						result.close();
					}
				});
				peopleTask.execute(new IDBAdapter[]{adapter});
			}
		});
		eventPaperTask.execute(new IDBAdapter[]{adapter});

		// This check and the reading-list check below run independently of the paper query and of
		// each other, so their icons may appear in any order.
		DBQueryTask checkScheduleTask = new DBQueryTask(true,
				"schedule", new String[] { "paper_id" }, "paper_id =  ? ", new String[]{id}, null, null, null, null);
		checkScheduleTask.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(Cursor result) {
				// Any row in schedule for this paper counts as scheduled, whatever the number of
				// rows.
				if (result.getCount() > 0) {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.remove_from_schedule_btn);
					addedToSchedule = true;
				} else {
					((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.add_to_schedule_btn);
					addedToSchedule = false;
				}
				result.close();
			}
		});
		checkScheduleTask.execute(new IDBAdapter[]{adapter});

		// A paper counts as on the reading list only when its own row has in_readlist equal to 1.
		DBQueryTask checkReadlistTask = new DBQueryTask(false,
				"paper", new String[] { "_id" }, 
				"_id =  ?  AND in_readlist =  ? ", new String[]{ id, "1" },
				null, null, null, null);
		checkReadlistTask.addListener(new IDBQueryListener<Cursor>() {

			@Override
			public void onQueryFinished(Cursor result) {
				if (result.getCount() > 0) {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn)).setImageResource(R.drawable.remove_paper_btn);
					addedToReadList = true;
				} else {
					((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn)).setImageResource(R.drawable.add_paper_btn);
					addedToReadList = false;
				}
				result.close();
			}
		});
		checkReadlistTask.execute(new IDBAdapter[]{adapter});
	}

	/**
	 * Methods adding listeners to all UI elements.
	 */
	private void addButtonListeners() {
		final Activity activity = this;

		// Show the session on a map.
		View showMapBtn = findViewById(R.id.detailShowMapBtn);
		showMapBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes whatever the location view currently shows as the "room" extra, so before
				// the paper query finishes it is the layout's text.
				startActivity(new Intent(activity, MapActivity.class).putExtra("room", 
						((TextView) findViewById(R.id.detailLocationValue)).getText()));
			}
		});

		// Add to schedule toggle button
		View addRemoveBtn = findViewById(R.id.detailAddRemoveScheduleBtn);
		addRemoveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag, not the icon, decides the operation; it is kept in step with the icon
				// by fetchData and the four add and remove methods.
				if (addedToSchedule) removeFromSchedule();
				else 				 addToSchedule();
			}
		});

		// Add to readlist toggle button
		View addRemoveReadlistBtn = findViewById(R.id.detailAddRemoveReadlistBtn);
		addRemoveReadlistBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (addedToReadList) removeFromReadingList();
				else 				 addToReadingList();
			}
		});
	}

	/**
	 * This method add the paper represented by this activity to the schedule.
	 */
	@SuppressWarnings("unchecked")
	private void addToSchedule() {
		Resources res = getResources();
		// The paper id is parsed here and passed with false to the adapter's schedule callback.
		DBCallbackTask addTask = new DBCallbackTask(adapter.new AddScheduleItemCallback(Integer.parseInt(id), false));
		final Activity activity = this;
		addTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				// Dismisses the dialog this method shows after starting the task, then reports
				// success or failure with a short toast.
				progressBar.dismiss();
				Toast.makeText(activity, result ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();
				Log.i("PaperDetail", "Adapter closed");	
			}
		});
		addTask.execute(new DBAdapter[]{adapter});

		// The dialog, icon and flag are set right after the task starts, without waiting for its
		// result; the listener does not change the flag.
		progressBar = ProgressDialog.show(this, res.getString(R.string.progressdialog_add_remove_schedule_title),
				res.getString(R.string.progressdialog_add_to_schedule_msg));
		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.remove_from_schedule_btn);
		addedToSchedule = true;
	}

	/**
	 * This method removes a paper from the schedule table.
	 */
	@SuppressWarnings("unchecked")
	private void removeFromSchedule() {
		Resources res = getResources();
		// Mirrors addToSchedule with the remove callback and the opposite icon and flag.
		DBCallbackTask removeTask = new DBCallbackTask(adapter.new RemoveScheduleItemCallback(Integer.parseInt(id), false));
		final Activity activity = this;
		removeTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressBar.dismiss();
				Toast.makeText(activity, result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();
				Log.i("PaperDetail", "Adapter closed");		
			}
		});
		removeTask.execute(new DBAdapter[]{adapter});

		progressBar = ProgressDialog.show(this, res.getString(R.string.progressdialog_add_remove_schedule_title),
				res.getString(R.string.progressdialog_remove_from_schedule_msg));
		((ImageView) findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.add_to_schedule_btn);
		addedToSchedule = false;
	}

	/**
	 * This method add the paper represented by this activity to the reading list.
	 */
	@SuppressWarnings("unchecked")
	private void addToReadingList() {
		Resources res = getResources();
		// Reading-list changes go through ReadlistItemCallback with an ADD or REMOVE operation
		// rather than through an adapter inner class.
		DBCallbackTask addTask = new DBCallbackTask(new ReadlistItemCallback(Integer.parseInt(id), ReadlistItemCallback.Operation.ADD));
		final Activity activity = this;
		addTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressBar.dismiss();
				Toast.makeText(activity, result ? R.string.toast_add_to_readlist : R.string.toast_add_to_readlist_failed, Toast.LENGTH_SHORT).show();
			}
		});
		addTask.execute(new DBAdapter[]{adapter});

		// As with the schedule, the icon and flag change immediately; a failure is only reported
		// by the toast.
		progressBar = ProgressDialog.show(this, res.getString(R.string.progressdialog_add_remove_readlist_title),
				res.getString(R.string.progressdialog_add_to_readlist_msg));
		((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn)).setImageResource(R.drawable.remove_paper_btn);
		addedToReadList = true;
	}

	/**
	 * This method removes a paper from the reading list.
	 */
	@SuppressWarnings("unchecked")
	private void removeFromReadingList() {
		Resources res = getResources();
		// Mirrors addToReadingList with the REMOVE operation and the opposite icon and flag.
		DBCallbackTask removeTask = new DBCallbackTask(new ReadlistItemCallback(Integer.parseInt(id), ReadlistItemCallback.Operation.REMOVE));
		final Activity activity = this;
		removeTask.addListener(new IDBQueryListener<Boolean>() {
			@Override
			public void onQueryFinished(Boolean result) {
				progressBar.dismiss();
				Toast.makeText(activity, result ? R.string.toast_remove_from_readlist : R.string.toast_remove_from_readlist_failed, Toast.LENGTH_SHORT).show();
			}
		});
		removeTask.execute(new DBAdapter[]{adapter});

		progressBar = ProgressDialog.show(this, res.getString(R.string.progressdialog_add_remove_readlist_title),
				res.getString(R.string.progressdialog_remove_from_readlist_msg));
		((ImageView) findViewById(R.id.detailAddRemoveReadlistBtn)).setImageResource(R.drawable.add_paper_btn);
		addedToReadList = false;
	}

	/**
	 * ActionBar
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.paper_detail_menu, menu);

		// Only one item of each add/remove pair is left visible, chosen by the current flags.
		if (addedToSchedule) menu.findItem(R.id.addToSchedule).setVisible(false);
		else 				 menu.findItem(R.id.removeFromSchedule).setVisible(false);
		if (addedToReadList) menu.findItem(R.id.addToReadingList).setVisible(false);
		else 				 menu.findItem(R.id.removeFromReadingList).setVisible(false);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Reapplies the visibility each time the menu is prepared, so it follows flag changes made
		// by the buttons after the menu was first created.
		if (addedToSchedule) {
			menu.findItem(R.id.addToSchedule).setVisible(false);
			menu.findItem(R.id.removeFromSchedule).setVisible(true);
		} else {
			menu.findItem(R.id.removeFromSchedule).setVisible(false);
			menu.findItem(R.id.addToSchedule).setVisible(true);
		}
		if (addedToReadList) {
			menu.findItem(R.id.addToReadingList).setVisible(false);
			menu.findItem(R.id.removeFromReadingList).setVisible(true);
		} else {
			menu.findItem(R.id.removeFromReadingList).setVisible(false);
			menu.findItem(R.id.addToReadingList).setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;	// Replaced by the default handling's result for unknown items.

		switch (item.getItemId()) {
		case R.id.menu_home:
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing HomeActivity in the task and closes
			// the activities above it.
			startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			break;
		// Menu items call the same methods as the toggle buttons, so both paths update the same
		// flags and icons.
		case R.id.addToSchedule:
			addToSchedule();
			break;
		case R.id.removeFromSchedule:
			removeFromSchedule();
			break;
		case R.id.addToReadingList:
			addToReadingList();
			break;
		case R.id.removeFromReadingList:
			removeFromReadingList();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
