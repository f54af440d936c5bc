/*
 * Shows the papers whose winner column is 1, ordered by start_time, as a list tab inside
 * HighlightsActivity. fetchHighlights runs the query on a DBQueryTask; its listener stores the
 * cursor in currentData and binds it to a TwoRowCursorAdapter, or shows a no_result header when
 * nothing matched. Item clicks and the context menu read the row at the clicked position from
 * currentData, so they depend on the latest query having finished. The schedule actions run a
 * DBCallbackTask, set or cancel the paper's alarm and requery the cursor so the list shows the new
 * state. onStart queries again when the cursor is missing or closed.
 */
package org.welnoro.views;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import org.welnoro.Alarm;
import org.welnoro.R;
import org.welnoro.activities.HighlightsActivity;
import org.welnoro.adapters.CustomCursorAdapter;
import org.welnoro.adapters.TwoRowCursorAdapter;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.interfaces.TabView;

/** A ListView implementation to be used in a Highlights activity to display 
 *  all winner papers
 */
public class WinnerHighlightView extends ListView implements TabView, AdapterView.OnItemClickListener {
    /**
     * Taken from the activity in the constructor; onStart fetches it again if it is still null.
     */
    private DBAdapter adapter;
    /**
     * Cursor from the most recent query, or null until the first query finishes; resetCursor
     * closes the old one before storing the next.
     */
    protected Cursor currentData;

    private HighlightsActivity parent;
    private static final int titleResource = R.string.highlights_winners_title;
    private static final int bigIconResource = R.drawable.winners_icon_big;
    private static final int tinyIconResource = R.drawable.winners_icon_tiny;
    private static final int tabIconResource = R.drawable.winners_tab;
	
	/**
	 * Set to this so the anonymous query listener, where this means the listener, can reach the
	 * list.
	 */
	private ListView targetList;
	
	public WinnerHighlightView (HighlightsActivity activity) {
		super(activity);
        parent = activity;
        // prepare the ListView:
        this.setBackgroundResource(R.drawable.app_background);
        this.setDivider(null);
        this.setSelector(android.R.color.transparent);
        // A transparent cache colour hint lets app_background show through while the list scrolls
        // instead of a solid fill.
        this.setCacheColorHint(getResources().getColor(android.R.color.transparent));
        
        adapter = activity.getDBAdapter();
        
        // preparing the list items by creating highlight cursor and assigning an adapter
		targetList = this;
        
        this.setOnItemClickListener(this);
        // The query is asynchronous, so the list has no rows until its listener runs.
        fetchHighlights();
	}
	
	
	/**
	 * Builds a distinct query over the paper table and hands the resulting cursor to the listener,
	 * which replaces currentData and chooses between the adapter and the empty header.
	 */
	public void fetchHighlights() {
		// preparing the paper list
		DBQueryTask paperTask = new DBQueryTask(
		        true, 
		        "paper",
		        new String[] {
		            "_id",
		            "title",
		            "authors_names",
                    "start_time",
                    "end_time",
		            "in_schedule",
                    "in_readlist",
		            "winner",
		            "nominee"
		        },
		        "winner = 1", // selection
		        null,   // selectionArgs
		        null,   // groupBy
		        null,   // having
		        "start_time ASC ",   // orderBy
		        null);  // limit 
		paperTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				// Swaps in the new cursor before either branch below reads currentData.
				resetCursor(result);
		        
                // An empty result gets no cursor adapter. Instead a no_result view is shown as a
                // header, the one way a list shows a view of its own, with no rows under it. The
                // constructor's query and onStart's may both end here: one header is enough.
                if(currentData.getCount() == 0) {
                    LinearLayout item = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.no_result, null);
                    try {
                        if(targetList.getHeaderViewsCount() == 0) {
                            targetList.addHeaderView(item, null, false);
                        }
                        targetList.setAdapter(null);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
		        // moveToFirst is true only when there is at least one row, so an empty result
		        // never gets an adapter.
		        if (currentData.moveToFirst()) {
		            // finally: assign the cursor to the list view
		            targetList.setAdapter(new TwoRowCursorAdapter(
		                    parent, currentData,
		                    CustomCursorAdapter.DIVIDER.TIME_AND_DAYS,
		                    "start_time",
		                    "title",
		                    "authors_names",
		                    true,
		                    "in_schedule",
                            "in_readlist",
		                    "winner",
		                    "nominee"
		            ));
		        }
			}
		});
        // The task gets the shared DBAdapter to run the query on.
        paperTask.execute(new IDBAdapter[]{adapter});
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Log.i("HighlightsActivity","onItemClickReceived");
        // With rows present no header is added, so the list position is also the cursor row; for
        // example, tapping the third row moves the cursor to position 2.
        currentData.moveToPosition(position); 
        String paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));
        this.parent.startDetailActivity(paper_id);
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
    public void keypadSwitchedOn(int numViewsToMove) {
    }

    @Override
    public void keypadSwitchedOff(int numViewsToMove) {
    }

    @Override
    public void onSearchBoxClosed() {
    }

    @Override
	public void onCreateContextMenu(final ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Inflates both Add and Remove schedule items, then hides whichever does not apply.
		MenuInflater inflater = parent.getMenuInflater();
    	inflater.inflate(R.menu.browse_item_context_menu, menu);

    	// Hide whichever schedule action doesn't apply to this paper
    	AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo)menuInfo;
    	currentData.moveToPosition(info.position); 
    	int paperID=currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

		DBAdapter tmpAdapter = DBAdapter.getInstance();
		SQLiteDatabase db = tmpAdapter.getDB();
		// Looks up the paper in the schedule table directly, outside the cursor, with its id bound
		// as a selection argument.
		Cursor result = db.query(true, "schedule", new String[] { "paper_id" }, 
		        "paper_id =  ? ",
		        new String[] { paperID + "" }, null, null, null, null);
		// For example, a scheduled paper with id 7 gives one row holding 7, so Add is hidden; an
		// unscheduled paper gives no rows, so Remove is hidden.
		if (result.getCount() == 1 && result.moveToFirst()) {
		    if(result.getInt(result.getColumnIndexOrThrow("paper_id")) > 0) {
	    	    menu.findItem(R.id.browseAddToSchedule).setVisible(false);
		    } else {
		        menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
		    }
		} else {
		    menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
		}
		// This cursor is not managed by the activity, so it must be closed here.
		result.close();
	}
	
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean returnValue = false;
        final Resources res = parent.getResources();
        // The dialog opens for any selected item; its message is the add text for Add and the
        // remove text for everything else.
        final ProgressDialog progressBar = ProgressDialog.show(parent, res.getString(R.string.progressdialog_add_remove_schedule_title), 
                item.getItemId() == R.id.browseAddToSchedule ? res.getString(R.string.progressdialog_add_to_schedule_msg) : res.getString(R.string.progressdialog_remove_from_schedule_msg));
        switch(item.getItemId()) {
            case R.id.browseAddToSchedule:
                currentData.moveToPosition(info.position); 
                int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));	                    

                // The callback gets the paper id and false, then runs on the shared adapter in the
                // background.
                DBCallbackTask addTask = new DBCallbackTask(adapter.new AddScheduleItemCallback(paperID, false));
                addTask.addListener(new IDBQueryListener<Boolean>() {
                    @Override
                    public void onQueryFinished(Boolean result) {
                        progressBar.dismiss();
                        Toast.makeText(parent, result ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed, Toast.LENGTH_SHORT).show();
                        // Requerying refreshes the in_schedule values the list shows, after the
                        // dialog is dismissed and the outcome toasted.
                        currentData.requery();
                    }
                });
                addTask.execute(new DBAdapter[]{adapter});
                
                // Alarm scheduling starts right after the task is launched and does not wait for
                // its result.
                Alarm.schedulePaperAlarm(parent, adapter, paperID+"", null);
                
                returnValue = true;
                break;
            case R.id.browseRemoveFromSchedule:
                currentData.moveToPosition(info.position); 
                paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));                      
                
                // Mirrors the add case, with the remove callback and the alarm cancelled.
                DBCallbackTask removeTask = new DBCallbackTask(adapter.new RemoveScheduleItemCallback(paperID, false));
                removeTask.addListener(new IDBQueryListener<Boolean>() {
                    @Override
                    public void onQueryFinished(Boolean result) {
                        progressBar.dismiss();
                        Toast.makeText(parent, result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, Toast.LENGTH_SHORT).show();
                        currentData.requery();
                    }
                });
                removeTask.execute(new DBAdapter[]{adapter});
                
                Alarm.cancelPaperAlarm(parent, adapter, paperID+"", null);
                                    
                returnValue = true;
                break;
        }

        // True only for the two schedule items, which tells the caller the selection was handled.
        return returnValue;
    }
	
	/**
	 * Hands the new cursor to the activity to manage, after releasing and closing the previous
	 * one.
	 */
	private void resetCursor(Cursor newCursor) {
        clearCursor();
        currentData = newCursor;
        parent.startManagingCursor(currentData);
    }

    /**
     * Does nothing before the first query, while currentData is still null.
     */
    private void clearCursor() {
        if(currentData != null) {
            parent.stopManagingCursor(currentData);
            currentData.close();
        }
    }
	
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	        // This tab adds nothing to the options menu, so every menu hook returns false.
	        return false;
	}

    @Override
    public boolean onPrepareMenu(final Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        return false;	        
    }
	        
    
	/**
	 * Runs the query again when it has never finished or its cursor was closed, for instance by
	 * the activity's cursor management.
	 */
	@Override
	public void onStart() {
	    if(adapter == null) {
	        adapter = parent.getDBAdapter();
	    }
	    // A live cursor is kept as it is, so returning to the tab does not query again.
	    if(currentData == null || currentData.isClosed()) {
	        fetchHighlights();
	    }
	}

    /**
     * The other lifecycle hooks have nothing to release or save, because the activity manages the
     * cursor.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
    
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

}
