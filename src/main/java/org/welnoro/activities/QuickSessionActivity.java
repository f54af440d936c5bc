/*
 * Shows two random picks of up to four papers each: those running now and those starting within
 * the next 30 minutes. Each fetch method stamps the shared currentTime, clears its list and
 * queries the paper table with the time bounds written into the selection. Its listener then
 * rebuilds the list with clickable rows, or with a no-result view. onResume fills only lists that
 * are still empty, so returning from a detail screen keeps the same picks. The shuffle menu item
 * always refetches both lists. Rows open PaperDetailActivity with the paper id.
 */
package org.welnoro.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;

import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;
import org.welnoro.util.date.DateUtils;

public class QuickSessionActivity extends SherlockFragmentActivity {

	private DBAdapter adapter;

	private LinearLayout happeningNowList;
	private LinearLayout comingUpList;
	/**
	 * Epoch milliseconds written by updateCurrentTime at the start of each fetch and inlined into
	 * that fetch's selection.
	 */
	private long currentTime;
	private Calendar cal;
	
	/**
	 * Used as the row limit of both queries, so each list shows at most four rows.
	 */
	private static final String MAX_SESSIONS = "4";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.quick_sessions_btn);
		validateAdapter();
        setContentView(R.layout.quicksessions);
        
        happeningNowList = (LinearLayout) findViewById(R.id.happeningNowList);
        comingUpList = (LinearLayout) findViewById(R.id.comingUpList);
        
        // The Calendar must exist before onResume triggers the first fetch, which calls
        // updateCurrentTime.
        cal = Calendar.getInstance();
	}
	
	private void fetchHappeningNowData(){
		updateCurrentTime();
		clearList(happeningNowList);
		
		// Happening now means start_time <= now <= end_time, with both ends inclusive. RANDOM()
		// ordering combined with the limit picks up to four rows at random, so each shuffle can
		// show a different set.
		DBQueryTask task = new DBQueryTask(
				true,
				"paper",
				new String[]{ "_id",
						"title",
						"location",
						"start_time",
						"end_time"
				},
				"start_time <= " + currentTime + " AND " +
						"end_time >= " + currentTime,
				null,
				null, 
				null,
				" RANDOM() ",
				MAX_SESSIONS
				
				);
		
		task.addListener(
				new IDBQueryListener<Cursor>(){

					public void onQueryFinished(Cursor result) {
						LayoutInflater inflater = getLayoutInflater();
						RelativeLayout item=null;
						LinearLayout noresult=null;
						// a later shuffle may have filled the list since it was cleared
						clearList(happeningNowList);
						
						// An empty cursor gets the no-result view, and then moveToFirst fails so
						// no rows are added. That view counts as a child, so onResume does not
						// refetch this list.
						if (result.getCount()==0){
							noresult = (LinearLayout) inflater.inflate(R.layout.no_result, null);
							happeningNowList.addView(noresult);
						}
						
						if (result.moveToFirst()) {
							while (!result.isAfterLast()) {
								item = (RelativeLayout) inflater.inflate(R.layout.three_row_list_item, null);
								((TextView) item.findViewById(R.id.listItemTitle))
										.setText(result.getString(result.getColumnIndexOrThrow("title")));
								
								((TextView) item.findViewById(R.id.listItemSubtitle))
										.setText(result.getString(result.getColumnIndexOrThrow("location")));
									((TextView) item.findViewById(R.id.listItemDetailLeft))
										.setText(DateUtils.getHourString(
												result.getLong(result.getColumnIndexOrThrow("start_time")), 
												result.getLong(result.getColumnIndexOrThrow("end_time")),
												true,
												false));
		
								// The paper id becomes the view id, and onClick turns it back into
								// a decimal string for startDetailActivity.
								item.setId(result.getInt(
										result.getColumnIndexOrThrow("_id")));
								item.setClickable(true);
								item.setOnClickListener(new View.OnClickListener(){	
									public void onClick(View v) {
										String id = new StringBuilder().append(v.getId()).toString();
										startDetailActivity(id);								
									}	
								});
								
								happeningNowList.addView(item);

								result.moveToNext();
							}
							
						}
						result.close();

					}
			
		});
		
		task.execute(adapter);
	}
	

	private void fetchComingUpData(){
		updateCurrentTime();
		clearList(comingUpList);
		// 1800000 ms is 30 minutes. With now at 10:00, start_time must be strictly after 10:00 and
		// strictly before 10:30. A paper starting exactly at 10:00 therefore shows only under
		// happening now, provided its end_time is not earlier.
		final long maxStartTime = currentTime + 1800000; // add 30 minutes, that's our window of matching events
				
		DBQueryTask task = new DBQueryTask(
				true,
				"paper",
				new String[]{ "_id",
						"title",
						"location",
						"start_time",
						"end_time"
				},
				"start_time > " + currentTime + " AND " +
						"start_time < " + maxStartTime,
				null,
				null,
				null,
				" RANDOM() ",
				MAX_SESSIONS
				);
		
		task.addListener(
				new IDBQueryListener<Cursor>(){

					public void onQueryFinished(Cursor result) {
						LayoutInflater inflater = getLayoutInflater();
						RelativeLayout item=null;
						LinearLayout noresult=null;
						clearList(comingUpList);
						
						// Same empty-result handling as the happening-now list, including blocking
						// the onResume refetch.
						if (result.getCount()==0){
							noresult = (LinearLayout) inflater.inflate(R.layout.no_result, null);
							comingUpList.addView(noresult);
						}
						
						if (result.moveToFirst()) {
							while (!result.isAfterLast()) {
								item = (RelativeLayout) inflater.inflate(R.layout.three_row_list_item, null);
								((TextView) item.findViewById(R.id.listItemTitle))
										.setText(result.getString(result.getColumnIndexOrThrow("title")));
								
								((TextView) item.findViewById(R.id.listItemSubtitle))
										.setText(result.getString(result.getColumnIndexOrThrow("location")));
								((TextView) item.findViewById(R.id.listItemDetailLeft))
										.setText(DateUtils.getHourString(
												result.getLong(result.getColumnIndexOrThrow("start_time")), 
												result.getLong(result.getColumnIndexOrThrow("end_time")),
												true,
												false));
		
								item.setId(result.getInt(
										result.getColumnIndexOrThrow("_id")));
								item.setClickable(true);
								item.setOnClickListener(new View.OnClickListener(){	
									public void onClick(View v) {
										String id = new StringBuilder().append(v.getId()).toString();
										startDetailActivity(id);								
									}	
								});

								comingUpList.addView(item);

								result.moveToNext();
							}
							
						}
						result.close();

					}
			
		});
		
		task.execute(adapter);
	}
	
	private void clearList(LinearLayout list){

		list.removeAllViews();
	}
	
    /**
     * Shared by the click listeners of both lists. The id is passed on unchanged as the "ID"
     * string extra.
     */
    public void startDetailActivity(String id) {
        Intent intent = new Intent(this, PaperDetailActivity.class);
        intent.putExtra("ID", id);
        startActivity(intent);
    }
    
    private void updateCurrentTime(){
    	// The Calendar returns the millisecond value it was just set to, so currentTime equals the
    	// current system time.
    	cal.setTimeInMillis(System.currentTimeMillis());
    	currentTime = cal.getTimeInMillis();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.quick_session_menu, menu);
            
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            
            case R.id.menu_home: //When clicking on the action bar home button, you return to the previously loaded activity
            		// so you dont need to provide any intent
                    finish();
                    return true;
    
            // Refetches both lists regardless of their content. Each fetch clears its list before
            // querying and again when the results come back.
            case R.id.qs_shuffle:
                    fetchHappeningNowData();
                    fetchComingUpData(); 
                    return true;
                    
            default:
                    // Unhandled items return false without reaching the superclass.
                    return false;
            }
    }
    
    @Override
    public void onResume(){
    	super.onResume();

	    // If a list is empty, fetch some data for it
	    if (happeningNowList.getChildCount() < 1) {
	    	fetchHappeningNowData();
	    }
	    if (comingUpList.getChildCount() < 1) {
	    	fetchComingUpData(); 
	    }
	    
    }
    
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name,context,attrs);
    }
    
	/**
	 * Looks up the DBAdapter instance only when no adapter has been stored yet.
	 */
	private void validateAdapter() {
		if (adapter == null) {
			adapter = DBAdapter.getInstance();
		}
	}
	
}
