package org.welnoro.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.Alarm;
import org.welnoro.R;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.activities.PaperDetailActivity;
import org.welnoro.adapters.CustomCursorAdapter;
import org.welnoro.adapters.ThreeRowCursorAdapter;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;

public class PaperView extends SuperBrowseView implements AdapterView.OnItemClickListener {

	/** Which column to use for dividers in item list */
	private String orderDividerCol;

	/** Current order in list mode */
	private Order currentOrder = Order.TITLE;

	/** Orders of list */
	private enum Order {
		AUTHOR, TITLE
	}
	
	/** Which type of papers to show */
	private String currentType;
	
	/** Save information about the state before switching to search */
	private State previousState = State.PRE;
	
	/** Information for animations */
	private boolean animateIn;

	private static final int tabIconResource = R.drawable.paper_tab;
	private static final int tinyIconResource = R.drawable.paper_icon_tiny;
	private static final int bigIconResource = R.drawable.paper_icon_big;
	private static final int titleResource = R.string.browse_paper_title;
	
	public PaperView(BrowseActivity activity) {
		super(activity);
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

	@Override
	public void keypadSwitchedOff(int viewHeight) {};
	@Override
	public void keypadSwitchedOn(int viewHeight) {};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		parent.getSupportMenuInflater().inflate(R.menu.paper_view_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareMenu(Menu menu) {
		// The menu is rebuilt each time so the checked order and enabled items follow the current
		// state.
		menu.clear();
		onCreateOptionsMenu(menu);

		// Check the current checked item
		switch (currentOrder) {
		case AUTHOR:
			menu.findItem(R.id.paperOrderByAuthor).setChecked(true);
			break;
		case TITLE:
			menu.findItem(R.id.paperOrderByTitle).setChecked(true);
			break;
		}
		
		// Disable some buttons depending on state
		switch (currentState) {
		case PRE:
			menu.findItem(R.id.paperOrders).setEnabled(false);
			break;
		case MAIN:
			menu.findItem(R.id.paperOrders).setEnabled(true);
			break;
		case SEARCH:
			menu.findItem(R.id.paperOrders).setEnabled(true);
			menu.findItem(R.id.paperSearch).setEnabled(false);
			break;
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			parent.finish();
			return true;
		case R.id.paperSearch:
			// Search can't be opened twice; while already in SEARCH the item is not handled here.
			if (currentState != State.SEARCH) {
				previousState = currentState;
				currentState = State.SEARCH;
				showSearchBox();
			} else {
				return false;
			}
			return true;
		case R.id.paperOrderByTitle:
			currentOrder = Order.TITLE;
			// In SEARCH the stored term is searched again with the new order; in other states the
			// list is reloaded.
			switch (currentState) {
			case SEARCH:
				fetchData(searchTerm);
				break;
			default:
				fetchData(null);
			}
			return true;
		case R.id.paperOrderByAuthor:
			currentOrder = Order.AUTHOR;
			switch (currentState) {
			case SEARCH:
				fetchData(searchTerm);
				break;
			default:
				fetchData(null);
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs one query for the current state. If a search term is held while not in SEARCH (the menu
	 * was used while typing), it first moves to SEARCH and saves the old state, so the switch
	 * below runs the search query.
	 */
	@Override
	protected void fetchData(Object searchTerms) {
		
		// Check whether user has pressed the menu button while typing the search
		// -> We need to switch to SEARCH state!
		if (Util.isNotNullOrEmpty(searchTerm) && (currentState != State.SEARCH)) {
			previousState = currentState;
			currentState = State.SEARCH;
		}
		
		switch (currentState) {
		case PRE:
			// One row per distinct type, listed A to Z; picking one of these rows sets currentType
			// for MAIN.
			DBQueryTask preTask = new DBQueryTask(
					true, 									// distinct
					"paper", 								// FROM
					new String[]{"_id","type"}, 			// SELECT
					null, 									// WHERE
					null, 									// WHERE ARGS
					"type", 								// GROUP BY
					null, 									// HAVING
					"type ASC", 							// ORDER BY
					null); 									// LIMIT

			// Add listener to DBQueryTask to get notified when query is finished
			preTask.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					// It might be that user has changed state of Browse
					// so check to make sure that this is correct state
					if (currentState != State.PRE)
						return;

					// Each listener drops its result if the state changed while the query ran, so
					// a late result can't replace the list of the new state.
					resetCursor(result);

					setAdapter(
							new CustomCursorAdapter(
									parent, 				// Context
									result, 				// Cursor
									null, 					// Divider column
									null,          			// Title column
									"type"));   			// Content column
					
					// Check if we should animate result
					if (animateIn) {
						// animateIn is cleared on first use, so only the result right after a
						// state change slides in.
						animateIn = false;
						animateLeftIn();
					}
				}
			});

			// Run query
			preTask.execute(adapter);
			break;

		case MAIN:
			// A type must have been chosen before the list can be shown
			if (currentType == null)
				return;
				
			// orderDividerCol is set here, before the query, because the listener reads the field
			// when the result arrives.
			String order_string;
			switch (currentOrder) {
			case AUTHOR:
				order_string = "authors_names ASC ";
				orderDividerCol = "authors_names";
				break;
			case TITLE:
				order_string = "paper.title ASC ";
				orderDividerCol = "title";
				break;
			default:
				return;
			}

			// GROUP BY paper.title gives one row per title, so papers sharing a title show once.
			DBQueryTask mainTask = new DBQueryTask(
					true, 												// distinct
					"paper",											// FROM
					new String[] { "paper._id AS _id", 					// SELECT
							"paper.title AS title",
							"authors_names", "event_title", "location",
							"in_schedule", "in_readlist", "winner",
							"nominee" }, 
					"paper.type = " + " ? ", 							// WHERE
					new String[] { currentType }, 						// WHERE ARGS
					"paper.title", 										// GROUP BY
					null, 												// HAVING
					order_string, 										// ORDER BY
					null); 												// LIMIT

			// Add listener to DBQueryTask to get notified when query is
			// finished
			mainTask.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					// It might be that user has changed state of Browse
					// so check to make sure that this is correct state
					if (currentState != State.MAIN)
						return;

					resetCursor(result);

					setAdapter(new ThreeRowCursorAdapter(
							parent,									// Context
							result, 								// Cursor
							CustomCursorAdapter.DIVIDER.LETTER,		// Divider type
							orderDividerCol,         				// Divider column
							"title",								// Title column
							"event_title",         					// Subtitle column
							"location", 							// Small bottom column
							"authors_names", 						// Small top column
							"in_schedule",         					// Star column
							"in_readlist", 							// Book column
							"winner",								// Winner colum
							"nominee"));         					// Nominee column
					
					// Check if we should animate result
					if (animateIn) {
						animateIn = false;
						animateRightIn();
					}
				}
			});

			// Run query
			mainTask.execute(adapter);
			break;

		case SEARCH:
			
			String orderString;
			switch (currentOrder) {
			case AUTHOR:
				orderString = "person.lastname ASC";
				orderDividerCol = "lastname";
				break;
			case TITLE:
				orderString = "title ASC";
				orderDividerCol  = "title";
				break;
			default:
				return;
			}
			
			// With a type chosen, a fourth placeholder is added; selectionArgs below must then
			// also have four values.
			String typeString = "";
			if (currentType != null) {
				typeString = " AND " + "paper.type = " + " ? ";
			}

			String[] columns = new String[] { "paper._id AS _id", 					// SELECT
					"paper.title AS title",
					"authors_names", "event_title", "location",
					"in_schedule", "in_readlist", "winner",
					"nominee", "person.lastname AS lastname" };
			
			// A LIKE match on title, type or "firstname lastname" counts; the bracket keeps the
			// type filter applied to all three.
			String selection = "(" +
			// Search in paper title
			"paper.title LIKE " + " ? " +  
			// Search in type
			" OR paper.type LIKE " + " ? " +
			// Search in author
			" OR " + "(person.firstname || ' ' || person.lastname)" + " LIKE " + " ? " + ")" + typeString;
					
			
			// The same pattern fills all three placeholders, e.g. a search for net gives "%net%"
			// three times, matching net anywhere in the text.
			String[] selectionArgs = new String[] { 
					// Search in paper title
					"%" + searchTerm + "%", 
					// Search in type
					"%" + searchTerm + "%",
					// Search in author
					"%" + searchTerm + "%" };
			
			// Restrict to the chosen type
			if (currentType != null) {
				// Keeps the argument count equal to the placeholder count when the type filter was
				// added.
				selectionArgs = new String[] { selectionArgs[0], selectionArgs[1], selectionArgs[2], currentType };
			}
			
			// The query starts from person, so a paper is found only through an author_papers row.
			String tables = "person LEFT JOIN author_papers ON person._id = author_papers.person_id LEFT JOIN paper ON paper._id = author_papers.paper_id";
			
			DBQueryTask searchTask = new DBQueryTask(
					true, 		  	// distinct
					tables, 		// FROM
					columns, 	   	// SELECT  		
					selection, 		// WHERE 
					selectionArgs, 	// WHERE ARGS
					"paper.title", 	// GROUP BY
					null, 			// HAVING
					orderString, 	// ORDER BY
					null); 			// LIMIT

			// Add listener to DBQueryTask to get notified when query is finished
			searchTask.addListener(new IDBQueryListener<Cursor>() {

				@Override
				public void onQueryFinished(Cursor result) {
					// It might be that user has changed state of Browse
					// so check to make sure that this is correct state
					if (currentState != State.SEARCH)
						return;

					resetCursor(result);

					setAdapter(new ThreeRowCursorAdapter(
							parent, 								// Context
							result, 								// Cursor
							CustomCursorAdapter.DIVIDER.LETTER,		// Divider type
							orderDividerCol,  						// Divider column
							"title",           						// Title column
							"event_title",     						// Subtitle column
							"location", 							// Small bottom column
							"authors_names", 						// Small top column
							"in_schedule",  						// Star column
							"in_readlist", 							// Book column
							"winner", 						    	// Winner colum
							"nominee"));         					// Nominee column
				}
			});

			// Run query
			searchTask.execute(adapter);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Depending on state, clicking an item will move us to either
		// the main state, or to start detail activity

		switch (currentState) {
		case PRE:
			animateLeftOut();
			animateIn = true;
			
			// The tapped row gives the type; the state is set to MAIN before fetchData so the MAIN
			// query runs, and animateIn makes its result slide in from the right.
			currentData.moveToPosition(position);
			currentType = currentData.getString(currentData.getColumnIndexOrThrow("type"));

			currentState = State.MAIN;
			fetchData(null);
			break;

		case MAIN:
			currentData.moveToPosition(position);
			String paper_id = currentData.getString(currentData
					.getColumnIndexOrThrow("_id"));

			startDetailActivity(paper_id);
			break;

		case SEARCH:
			currentData.moveToPosition(position);
			paper_id = currentData.getString(currentData
					.getColumnIndexOrThrow("_id"));

			startDetailActivity(paper_id);
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves MAIN for the type list, closes the search box in SEARCH, and closes the
			// activity from PRE.
			switch (currentState) {
			case MAIN:
				animateRightOut();
				animateIn = true;
				
				currentState = State.PRE;
				fetchData(null);
				return true;

			case SEARCH:
				hideSearchBox();
				return true;

			case PRE:
				parent.finish();
				return true;
			}
		} 
		
		// Search button
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key opens search only outside SEARCH; in SEARCH the key is not handled
			// here.
			if (currentState != State.SEARCH) {
				previousState = currentState;
				currentState = State.SEARCH;
				showSearchBox();
				return true;
			}
		}
		return false;
	}

	@Override
	protected void startDetailActivity(String id) {
		Intent intent = new Intent(parent, PaperDetailActivity.class)
				.putExtra("ID", id);
		parent.startActivity(intent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		// The schedule menu applies only to paper rows; PRE rows are types.
		if ((currentState == State.MAIN) || (currentState == State.SEARCH)) {
			MenuInflater inflater = parent.getMenuInflater();
			inflater.inflate(R.menu.browse_item_context_menu, menu);
			
			// Determine whether paper is in Schedule or not
			currentData.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
			int paperID = currentData.getInt(currentData
					.getColumnIndexOrThrow("_id"));
			
			DBAdapter tmpAdapter = DBAdapter.getInstance();

			SQLiteDatabase db = tmpAdapter.getDB();
			// This query runs on the calling thread so the menu's items can be hidden before it is
			// shown.
			Cursor result = db.query(
					true, 										// distinct
					"schedule", 								// FROM
					new String[] { "paper_id" }, 				// SELECT
					"paper_id = " + " ? ", 						// WHERE
					new String[] { String.valueOf(paperID) }, 	// WHERE ARGS
					null, 										// GROUP BY
					null, 										// HAVING
					null, 										// ORDER BY
					null); 										// LIMIT

			// Exactly one schedule row with a paper_id above 0 hides Add; any other result hides
			// Remove, so only one of the two is shown.
			if ((result.getCount() == 1) && result.moveToFirst()) {
				if (result.getInt(result.getColumnIndexOrThrow("paper_id")) > 0) {
					menu.findItem(R.id.browseAddToSchedule)
							.setVisible(false);
				} else {
					menu.findItem(R.id.browseRemoveFromSchedule)
							.setVisible(false);
				}
			} else {
				menu.findItem(R.id.browseRemoveFromSchedule).setVisible(
						false);
			}
			result.close();
		}
	}	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int paperID;

		Resources res = parent.getResources();
		
		// The dialog is shown before the switch and dismissed by the task listener when the add or
		// remove task ends.
		final ProgressDialog progressBar = ProgressDialog.show(
				parent,
				res.getString(R.string.progressdialog_add_remove_schedule_title),
				item.getItemId() == R.id.browseAddToSchedule ? res.getString(R.string.progressdialog_add_to_schedule_msg) : res.getString(R.string.progressdialog_remove_from_schedule_msg));
		
		switch (item.getItemId()) {
		case R.id.browseAddToSchedule:

			currentData.moveToPosition(info.position);
			paperID = currentData.getInt(currentData
					.getColumnIndexOrThrow("_id"));

			// The paper id is read from the long-pressed row before the task starts.
			DBCallbackTask addTask = new DBCallbackTask(adapter.new AddScheduleItemCallback(
					paperID, false));

			addTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					progressBar.dismiss();
					Toast.makeText(parent, result ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();

					// Refresh data so icons are updated
					currentData.requery();
				}
			});
			addTask.execute(adapter);

			// Set Alarms
			Alarm.schedulePaperAlarm(parent, adapter, String.valueOf(paperID),
					null);
			return true;
		case R.id.browseRemoveFromSchedule:
			currentData.moveToPosition(info.position);
			paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

			DBCallbackTask removeTask = new DBCallbackTask(adapter.new RemoveScheduleItemCallback(
					paperID, false));

			removeTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					progressBar.dismiss();				
					Toast.makeText(parent, result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();

					// Refresh data so icons are updated
					currentData.requery();
				}
			});
			removeTask.execute(adapter);

			// Cancel Alarms
			Alarm.cancelPaperAlarm(parent, adapter, String.valueOf(paperID), null);
			return true;
		}
		return false;
	}

	@Override
	public void onSearchBoxClosed() {
		// To return from search to previous state
		// set corrente state to same as previous
		currentState = previousState;
		fetchData(null);
	}
}
