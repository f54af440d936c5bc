/*
 * Lists sessions from the event table in three states, sharing currentState with the base class
 * and keeping previousState, currentOrder, selectedDay and animateIn here. It starts in PRE with a
 * list of days; tapping a day stores it, switches to MAIN and queries the sessions inside that
 * day. The menu or search key enters SEARCH, where the base class's text watcher calls fetchData
 * so titles are matched by the stored term. Each query runs in a DBQueryTask whose listener
 * replaces the cursor through resetCursor and installs a TwoRowCursorAdapter. Long-pressing a
 * session offers adding it to or removing it from the schedule, which also sets or cancels its
 * alarm.
 */
package org.welnoro.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.Alarm;
import org.welnoro.WelnoroApp;
import org.welnoro.R;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.activities.SessionDetailActivity;
import org.welnoro.adapters.CustomCursorAdapter;
import org.welnoro.adapters.TwoRowCursorAdapter;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;
import org.welnoro.util.date.Day;

/**
 * This class provides a view to the list of sessions. 
 * 
 * It can be displayed through the BrowseActivity's tabhost.
 * 
 * It directly communicates with the database thru
 * its DBAdapter.
 */
public class SessionView extends SuperBrowseView implements 
		AdapterView.OnItemClickListener{
	private static final int bigIconResource = R.drawable.session_icon_big;
	private static final int tabIconResource = R.drawable.session_tab;
	private static final int tinyIconResource = R.drawable.session_icon_tiny;
	private static final int titleResource = R.string.browse_session_title;
	private static final String ORDER_BY_START_AND_END_TIME = 
		"start_time  ASC , end_time  ASC ";
	/**
	 * Read each time a query is built, so changing it takes effect on the next fetchData.
	 */
	private Order currentOrder = Order.TIME;
	private Day selectedDay ;
	/**
	 * Set when a list slides out, so the next list to be installed slides in; setDaysAdapter
	 * clears it with a left slide, a MAIN day result with a right slide.
	 */
	private boolean animateIn ;
	/**
	 * The state to return to when the search box closes; set every time SEARCH is entered.
	 */
	private State previousState = State.PRE ;
	
	private enum Order { TITLE, TIME }
	
	public SessionView(BrowseActivity activity) { 
		super(activity);
		// The view starts in PRE, so the days list is installed at once.
		setDaysAdapter();	 
	}
	
	@Override
	public int getBigIconResource() { return bigIconResource ; }

	@Override
	public int getTabIconResource() { return tabIconResource ; }

	@Override
	public int getTinyIconResource() { return tinyIconResource ; }

	@Override
	public int getTitleResource() { return titleResource ; }

	@Override
	public void keypadSwitchedOff(int viewHeight) { }

	@Override
	public void keypadSwitchedOn(int viewHeight) { 	}

	public void onHidden() { }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {  
		parent.getSupportMenuInflater().inflate(R.menu.session_view_menu, menu);
        return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		menu.clear(); // otherwise it just adds the menu items to the existing ones...
		onCreateOptionsMenu(menu);
		
		// Shows which of the two orders is active.
		switch(currentOrder) {
			case TITLE: menu.findItem(R.id.sessionOrderByTitle).setChecked(true); break;
			case TIME: menu.findItem(R.id.sessionOrderByTime).setChecked(true); break;
		}
		
        // In PRE only days are listed, so ordering makes no sense; while searching, the search
        // item is disabled because search is already open.
        switch(currentState) {
    		case PRE:
    			menu.findItem(R.id.sessionOrders).setEnabled(false);
    		break;
    		
    		case MAIN:
    			menu.findItem(R.id.sessionOrders).setEnabled(true);
    		break;
    		
    		case SEARCH: 
    			menu.findItem(R.id.sessionOrders).setEnabled(true);
    			menu.findItem(R.id.sessionSearch).setEnabled(false);
    		break;
        }
		return true ;
	}	
	
    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean consumed = true;
		
    	switch (item.getItemId()) {
	        case R.id.sessionSearch: 
	        	// Selecting search while already searching is reported as not consumed.
	        	if(currentState != State.SEARCH) {
	        		previousState = currentState ;
	        		currentState = State.SEARCH ;
		        	showSearchBox() ;
	        	} else { consumed = false ; }
	        	break ;
	        	
	        case R.id.sessionOrderByTitle: 
	        	if(currentOrder != Order.TITLE) {
	        		currentOrder = Order.TITLE ;
	        		// Re-runs the current query so the new order is used; while searching, the
	        		// stored term is searched again.
	        		switch(currentState) {
	        			case SEARCH: fetchData(searchTerm); break ;
	        			default: fetchData(null);
	        		}
	        	} break ;
	        	
	        case R.id.sessionOrderByTime: 
	        	if(currentOrder != Order.TIME) {
	        		currentOrder = Order.TIME ;
	        		switch(currentState) {
	        			case SEARCH: fetchData(searchTerm); break ;
	        			default: fetchData(null);
	        		}
	        	} break ;
	        	
	        case R.id.menu_home: parent.finish(); break ;
	        
	        default: consumed = false ;
        }

		return consumed ;
    }
    
	/**
	 * Fetches the appropriate data based on current state.
	 * 
	 * @param searchTerms Object: can be a String on event search (otherwise null)
	 */
	protected void fetchData(final Object searchTerms) {
		
		// The stored searchTerm is tested, not the argument, so any non-empty typed text forces
		// SEARCH from PRE or MAIN.
		if(Util.isNotNullOrEmpty(searchTerm) && currentState != State.SEARCH) {
			previousState = currentState ;
			currentState = State.SEARCH ;
		}
		
		switch(currentState) {
		
			case PRE: Log.d("SessionView", "fetchData state pre") ; break ;
			case MAIN: Log.d("SessionView", "fetchData state main: " + selectedDay) ;
				// MAIN without a chosen day fetches nothing and keeps the old list.
				if(selectedDay != null) { 
					fetchSessions(selectedDay) ;
				} break ;
			case SEARCH: Log.d("SessionView", "fetchData state search: " + searchTerm) ;
				// In SEARCH the stored term is searched for, whatever the argument.
				fetchSessions(searchTerm) ; break ;
		}
	}
	
	private void setDaysAdapter() {
		// One-row items built from the days WelnoroApp.getDays returns for this context.
		setAdapter(new ArrayAdapter<Day>(parent, 
					R.layout.one_row_list_item, R.id.listItemTitle, WelnoroApp.getDays(getContext()))) ;
		if(animateIn) { animateIn = false; animateLeftIn(); }
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		switch(this.currentState) {
		
			case PRE: 
				animateLeftOut();
				animateIn = true ;
				try {
					// In PRE the adapter is the ArrayAdapter of days, so the item is a Day; the
					// break inside try skips the fall-through below.
					selectedDay = (Day)getItemAtPosition(position);
					currentState = State.MAIN ;
					fetchData(null);
					break ;
				} catch(ClassCastException e) { 
					// TODO: Haven't found out why so sometimes a CustomCursorAdapter
					// is in use here instead of the ArrayAdapter which was previously set
					// -> ClassCastException on getItemAtPosition(position)
					Log.w("SessionView", 
							"TODO: remove browse session bug as described in onItemClick()");
				}
				// Intentional Fall-Through
				
			case SEARCH : // Intentional Fall-Through
			
			case MAIN: 
					// Moves the shared cursor to the tapped row and passes that row's _ID as a
					// string.
					currentData.moveToPosition(position);
					startDetailActivity(currentData.getString(
							currentData.getColumnIndexOrThrow(BaseColumns._ID)));
					break ;
		}
	}
	
	@Override
	public void onSearchBoxClosed() {
		// Restores the state saved on entering search; PRE reinstalls the days list, MAIN
		// re-queries the sessions of selectedDay, and other states do nothing more.
		currentState = previousState ;
		Log.d("SessionView", "searchclosed prev state: " + currentState) ;
		switch(currentState) {
		
			case PRE: 
				setDaysAdapter();
				Log.d("SessionView", "searchclosed daysadapter set") ;
				break ;
				
			case MAIN: 
				fetchData(null);
				Log.d("SessionView", "searchclosed dayslist set") ;
				break ;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean consumed = true ;
		
		// Back goes from MAIN to the days (sliding right), finishes the activity from PRE, and
		// closes the search box in SEARCH.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			switch(currentState) {
				case MAIN: 
					animateRightOut();
					animateIn = true ;
					currentState = State.PRE ;
					setDaysAdapter();
					break ;
				case PRE: parent.finish(); break ;
				case SEARCH : hideSearchBox(); break ;
				default: consumed = false ;
			}
		} else if(keyCode == KeyEvent.KEYCODE_SEARCH && currentState != State.SEARCH) {
			previousState = currentState ;
			currentState = State.SEARCH ;
			showSearchBox();
		} else { consumed = false ; } 

		return consumed ;
	}
	
	/**
	 * For example, TIME gives "start_time  ASC , end_time  ASC ", so sessions starting together
	 * are ordered by end time.
	 */
	private String getOrderString() {
		String orderBy = "";
		
		switch(currentOrder) {
			case TITLE: orderBy = "title ASC "; break ;
			case TIME: orderBy = ORDER_BY_START_AND_END_TIME ; break ;
		}
		return orderBy ;
	}
	
	private CustomCursorAdapter.DIVIDER getDIVIDER() {
		CustomCursorAdapter.DIVIDER divider = null;
		
		switch(currentOrder) {
			case TITLE: divider = CustomCursorAdapter.DIVIDER.LETTER; break ;
			// Search results are not limited to one day, so in time order their dividers also show
			// the day.
			case TIME: divider = (currentState == SuperBrowseView.State.SEARCH ? 
					CustomCursorAdapter.DIVIDER.TIME_AND_DAYS : CustomCursorAdapter.DIVIDER.TIME) ;
				break ;
		}
		return divider ;
	}
	
	/**
	 * The column the dividers are computed from, matching the first key of the order.
	 */
	private String getDividerColName() {
		String divider = null;
		
		switch(currentOrder) {
			case TITLE: divider = "title"; break ;
			case TIME: divider = "start_time" ; break ;
		}
		return divider ;
	}

	/**
	 * This method fetches the sessions which are scheduled for provided day
	 * 
	 * @param day
	 */
	private void fetchSessions(Day day) {
		
		// Only sessions lying wholly inside the day match: one starting that day but ending after
		// the day's end is left out.
		String whereClause = "start_time >= " + day.getStartLongAsString() +
				 " AND end_time <= " + day.getEndLongAsString() ;
		
		DBQueryTask task = new DBQueryTask(true, 
				"event", 
				new String[] { 
					BaseColumns._ID,
					"start_time", 
					"end_time", 
					"title",
					"time_text", 
					"in_schedule"
					}, 
				whereClause, 
				null, 
				null, 
				null, 
				getOrderString(),
				null
				) ;
		// This listener runs once the query finishes and only then installs the cursor and
		// adapter.
		task.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// A result arriving after the user went back to the days is not shown.
				if(currentState != State.MAIN) {
					result.close();
					return;
				}
				// Closes and unregisters the old cursor and refreshes the menu before the new
				// adapter uses the new cursor.
				resetCursor(result);
				setAdapter(new TwoRowCursorAdapter(
						parent, 
						result,
						getDIVIDER(), 
						getDividerColName(),
						"title",
						"time_text",
						false,
						"in_schedule",
						null,
						null,
						null
						)) ;
				
				if(animateIn) { animateIn = false; animateRightIn() ; }
			}
		}) ;
		
		task.execute(adapter) ;
	}	
	
	/**
	 * The term is passed as a bound argument wrapped in %, so "key" matches any title containing
	 * it, and an empty term matches every title.
	 */
	private void fetchSessions(String searchTerms) {
		
		DBQueryTask task = new DBQueryTask(true, 
				"event", 
				new String[] { 
					BaseColumns._ID,
					"start_time", 
					"end_time", 
					"title",
					"time_text", 
					"in_schedule"
					}, 
				"title LIKE  ? ", 
				new String[] { "%"+searchTerms+"%" }, 
				null, 
				null, 
				getOrderString(),
				null
				) ;
		task.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// Results for a search the user has already left are not shown.
				if(currentState == State.SEARCH) {
					
					resetCursor(result);
					setAdapter(new TwoRowCursorAdapter(
							parent, 
							result,
							getDIVIDER(), 
							getDividerColName(),
							"title",
							"time_text", 
							false,
							"in_schedule",
							null,
							null,
							null
							)) ;

				}
			}
		}) ;
		
		task.execute(adapter) ;
	}
	
    /** Starts a new instance of SessionDetailActivity */
    protected void startDetailActivity(String id) {
    	Intent intent = new Intent(parent, SessionDetailActivity.class);
    	// The detail activity receives the session's _ID as a string under the key "ID".
    	intent.putExtra("ID", id);
    	parent.startActivity(intent);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		android.view.ContextMenu.ContextMenuInfo menuInfo) {
    	// In PRE the rows are days, not sessions, so no context menu is offered.
    	if(currentState == State.MAIN || currentState == State.SEARCH) {
    		MenuInflater inflater = parent.getMenuInflater();
    		inflater.inflate(R.menu.browse_item_context_menu, menu);
    		
    		// now determine which option(s) to show
    		
    		currentData.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    		// The long-pressed row's id, read from the shared cursor at the position in the menu
    		// info.
    		int sessionID = currentData.getInt(currentData.getColumnIndexOrThrow(BaseColumns._ID));
    		
    		DBAdapter tmpAdapter = DBAdapter.getInstance();
    		SQLiteDatabase db = tmpAdapter.getDB();
    		// A schedule row with this event_id means the session is already scheduled.
    		Cursor result = db.query(true, "schedule", new String[] { "event_id" }, 
    				"event_id =  ? ", 
    				new String[] { Integer.toString(sessionID) }, null, null, null, null);
    		// A found row with a positive event_id hides "add"; a missing row or non-positive id
    		// hides "remove".
    		if (result.getCount() > 0 && result.moveToFirst()) {
	    		if (result.getInt(result.getColumnIndexOrThrow("event_id")) > 0) {
	    			// currently in schedule: allow removal
	    			menu.findItem(R.id.browseAddToSchedule).setVisible(false);
	    		} else {
	    			menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
	    		}
    		} else {
    			menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
    		}
    		
    		// The lookup cursor is only needed while building the menu.
    		result.close();
    	}	
    }
    
    public boolean onContextItemSelected(android.view.MenuItem item) {        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        Resources res = parent.getResources();
        // Shown before the task starts; the message depends on whether the item is add, and each
        // task's listener dismisses it.
        final ProgressDialog progressBar = ProgressDialog.show(parent, res.getString(R.string.progressdialog_add_remove_schedule_title), 
        		item.getItemId() == R.id.browseAddToSchedule ? res.getString(R.string.progressdialog_add_to_schedule_msg) : res.getString(R.string.progressdialog_remove_from_schedule_msg));
        boolean handled;
        switch (item.getItemId()) {
		        case R.id.browseAddToSchedule:
		        	currentData.moveToPosition(info.position);
		        	// The id is read now, while the cursor is at the long-pressed row, before the
		        	// asynchronous task runs.
		        	final int sessionID = currentData.getInt(currentData.getColumnIndexOrThrow(BaseColumns._ID));
		        	DBCallbackTask addTask = new DBCallbackTask(adapter.new AddScheduleItemCallback(sessionID, true));
		        	addTask.addListener(new IDBQueryListener<Boolean>() {
		        			@Override
		        			public void onQueryFinished(final Boolean result) {
		        				progressBar.dismiss();
		        				Toast.makeText(parent, result.booleanValue() ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed,
		        								Toast.LENGTH_SHORT).show();
		        				// Re-runs the list query so the row shows its new schedule status.
		        				currentData.requery();
		        			}
		        		});
		        	addTask.execute(adapter);
		        	// The alarm is set right after the task starts, without waiting for its
		        	// result.
		        	Alarm.scheduleSessionAlarm(parent, adapter, Integer.toString(sessionID), null);
		        	handled = true;
		        	break;
		        case R.id.browseRemoveFromSchedule:
		        	currentData.moveToPosition(info.position);
		        	final int sessionID2 = currentData.getInt(currentData.getColumnIndexOrThrow(BaseColumns._ID));
		        	DBCallbackTask removeTask = new DBCallbackTask(adapter.new RemoveScheduleItemCallback(sessionID2, true));
		        	removeTask.addListener(new IDBQueryListener<Boolean>() {
		        			@Override
		        			public void onQueryFinished(final Boolean result) {
		        				progressBar.dismiss();
		        				Toast.makeText(parent, result.booleanValue() ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed,
		        								Toast.LENGTH_SHORT).show();
		        				currentData.requery();
		        			}
		        		});
		        	removeTask.execute(adapter);
		        	// The alarm is cancelled right after the removal task starts, whatever its
		        	// result.
		        	Alarm.cancelSessionAlarm(parent, adapter, Integer.toString(sessionID2), null);
		        	handled = true;
		        	break;
		        default:
		        	handled = false;
		        	break;
        }
        
		return handled;
    }
}
