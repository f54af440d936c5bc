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
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.interfaces.TabView;

/**
 * List tab of papers flagged as nominees, ordered by start time. Tapping a row opens that paper's
 * detail view. Long-pressing a row offers adding it to or removing it from the schedule.
 */
public class NomineeHighlightView extends ListView implements TabView, AdapterView.OnItemClickListener {

	private static final int bigIconResource = R.drawable.nominees_icon_big;
	private static final int titleResource = R.string.highlights_nominees_title;
	private static final int tinyIconResource = R.drawable.nominees_icon_tiny;
	private static final int tabIconResource = R.drawable.nominees_tab;
	protected Cursor currentData;
	//The HighlightsActivity that is launching this view
	private HighlightsActivity parent;
	//The database adapter for querying the paper data
	private DBAdapter adapter;
	private ListView targetList;
	
	/**
	 * Creates the list of nominated papers and starts loading them.
	 * 
	 * @param activity The HighlightActivity that will be presenting this view
	 */
    public NomineeHighlightView(HighlightsActivity activity) {
    	super(activity);
    	parent = activity;
    	
    	//Use the app background
    	this.setBackgroundResource(R.drawable.app_background);
    	//Remove divider lines from the list
    	this.setDivider(null);
    	//Make selection of item transparent
    	this.setSelector(android.R.color.transparent);
    	//Use transparent hint as cache
    	this.setCacheColorHint(this.getResources().getColor(android.R.color.transparent));
    	
    	// SqlLite Database for Cursor to grab the data
    	adapter = activity.getDBAdapter();
    	// The query listener below is an anonymous class, so it reaches this list through
    	// targetList.
    	targetList = this;
    	
    	this.setOnItemClickListener(this);
		fetchHighlights();
    }
    
	/**
	 * Runs the query asynchronously and fills the list only in the listener. Each run replaces and
	 * closes the previous cursor.
	 */
	public void fetchHighlights (){
		
        //Retrieve the nominated papers
        String tableName = "paper";
        // "_id" has to stay in this projection, because onItemClick and both context menu methods
        // read it from currentData.
        String[] columns = new String[] {"_id", "title", "authors_names", "start_time", "end_time", "in_schedule", "in_readlist", "winner", "nominee"};
        String selection = "nominee = 1";
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String sortOrder = "start_time"+" ASC ";
        
    	DBQueryTask queryTask = new DBQueryTask(
            	true, 
            	tableName, 
            	columns, 
            	selection, 
            	selectionArgs, 
            	groupBy, 
            	having, 
            	sortOrder, 
            	null);

    	queryTask.addListener(new IDBQueryListener<Cursor>() {
			@Override
			public void onQueryFinished(Cursor result) {
				//clear data form previous view
				resetCursor(result);
				
				//Show the no-result layout if there are no nominated papers in the database,
				//as a header, the one way a list shows a view of its own
				if (currentData.getCount() == 0){
					LinearLayout item = (LinearLayout) parent.getLayoutInflater().inflate(R.layout.no_result, null);
					try {
						targetList.addHeaderView(item, null, false);
						targetList.setAdapter(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Move cursor back to first entry
				if (currentData.moveToFirst()) {
					// Populate target list
					targetList.setAdapter(new TwoRowCursorAdapter(
							parent, 			       // context
							currentData,             // cursor
							CustomCursorAdapter.DIVIDER.TIME_AND_DAYS,   // divider
							"start_time", // divider-key 
							"title", // bold
							"authors_names", // thin
							true, // color coding enable
							"in_schedule",
							"in_readlist",
							"winner",
							"nominee"));
				}				
			}
		});

    	queryTask.execute(adapter);
	}
    
	/**
	 * Handles a click of an item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Log.i("HighlightsActivity", "onItemClickReceived");
		currentData.moveToPosition(position);
		String paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));
		this.parent.startDetailActivity(paper_id);
		
		
	}
    
    @Override
    public int getTinyIconResource() {
    	return tinyIconResource;
    }
    
    @Override
    public int getTabIconResource() {
    	return tabIconResource;
    }
    
	@Override
	public int getBigIconResource() {
		return bigIconResource;
	}

	@Override
	public int getTitleResource() {
		return titleResource;
	}

	@Override
	public void keypadSwitchedOn(int visibleHeight) {
		
	}
	
	@Override
	public void keypadSwitchedOff(int visibleHeight) {
		
	}
	
	@Override
	public void onSearchBoxClosed() {
		//Nothing to do here...
	}
	
	/**
	 * When an item is being held onto for a longer period
	 * a context menu is presented, offering either the
	 * "Add to schedule" or the "Remove from schedule" entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = parent.getMenuInflater();
	    inflater.inflate(R.menu.browse_item_context_menu, menu);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    currentData.moveToPosition(info.position);
	    int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));

	    DBAdapter tmpAdapter = DBAdapter.getInstance();
    	SQLiteDatabase db = tmpAdapter.getDB();
    	// Looks up this paper in the schedule table. The numeric id is passed as a string
    	// selection argument.
    	Cursor result = db.query(true, "schedule", 
            		new String[] {"paper_id"}, 
            		"paper_id"+" =  ? ", 
            		new String[]{paperID+""}, null, null, null, null);

	    // A single schedule row with a positive paper_id counts as scheduled, so "add" is hidden.
	    // In every other case "remove" is hidden instead, so only one of the two entries is
	    // hidden.
	    if (result.getCount() == 1 && result.moveToFirst()){
	    	if (result.getInt(result.getColumnIndexOrThrow("paper_id")) > 0){
	    		menu.findItem(R.id.browseAddToSchedule).setVisible(false);
	    	}else{
	    		menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
	    	}
	    }else{
	    	menu.findItem(R.id.browseRemoveFromSchedule).setVisible(false);
	    }
	    // Always close the cursor
	    result.close();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 Resources res = parent.getResources();
		 //Show progress bar
		 final ProgressDialog progressBar = ProgressDialog.show(parent, 
				 res.getString(R.string.progressdialog_add_remove_schedule_title), 
				 item.getItemId() == R.id.browseAddToSchedule ? 
						 res.getString(R.string.progressdialog_add_to_schedule_msg) : 
						 res.getString(R.string.progressdialog_remove_from_schedule_msg));
		 
		 switch (item.getItemId()) {
	     case R.id.browseAddToSchedule:
	    	 // Moves to the long-pressed row before reading its _id.
	    	 currentData.moveToPosition(info.position);
	    	 int paperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));
	    	 //Add item to database
	    	 DBCallbackTask addTask = new DBCallbackTask(
	    			 adapter.new AddScheduleItemCallback(paperID,false));
	    	
	    	 addTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					progressBar.dismiss();
					 Toast.makeText(parent, result?R.string.toast_add_to_schedule:R.string.toast_add_to_schedule_failed,Toast.LENGTH_SHORT).show();
					 //Rerun query to reflect changes to database in list
					 currentData.requery();
				}
			});
	    	 
	        addTask.execute(adapter);
	        //create an alarm for the paper
	        Alarm.schedulePaperAlarm(parent, adapter, paperID+"", null);
	        return true;
	     case R.id.browseRemoveFromSchedule:
	    	 currentData.moveToPosition(info.position);
	    	 int PaperID = currentData.getInt(currentData.getColumnIndexOrThrow("_id"));
	    	 //remove item from database
	    	 DBCallbackTask removeTask = new DBCallbackTask(
	    			 adapter.new RemoveScheduleItemCallback(PaperID,false));
	    	 
	    	 removeTask.addListener(new IDBQueryListener<Boolean>() {
				@Override
				public void onQueryFinished(Boolean result) {
					progressBar.dismiss();
					 //Notify user of action on screen
					 Toast.makeText(
							 parent,result?
									 R.string.toast_remove_from_schedule:
									 R.string.toast_remove_from_schedule_failed,
								 Toast.LENGTH_SHORT).show();
					 //requery the cursor
					 currentData.requery();
				}
			});
	    	 
	        removeTask.execute(adapter);
	        
	        //Cancel the set alarms for this item
	        Alarm.cancelPaperAlarm(parent, adapter, PaperID+"", null);
	        return true;
	     default:
	         return false;
		 }
	}
	
	/**
	 * Stops managing and closes the old cursor before the new one is handed to the activity. This
	 * way this view never leaves an earlier cursor managed and open.
	 */
	private void resetCursor(Cursor newCursor){
		clearCursor();
		currentData = newCursor;
		parent.startManagingCursor(currentData);
	}
	
	private void clearCursor(){
		if (currentData != null){
			parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		// There are no unique menu items for this view
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// There are no unique menu items for this view
		return false;
	}

	@Override
	public void onStart() {
	}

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
