/*
 * Shows one session, chosen by the id string passed under ID, and lets the user add it to or
 * remove it from the schedule. onCreate reads the id, sets the layout and starts three independent
 * database tasks. One fills the session fields, one builds a clickable row per paper that opens
 * PaperDetailActivity, and one sets the schedule button image and addedToSchedule from whether a
 * schedule row exists. The add and remove paths, reached from the button or the options menu, flip
 * that flag and the button image at once and report the database result later in a toast.
 * onPrepareOptionsMenu reads the same flag to show only the matching menu item.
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.Alarm;
import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBCallbackTask;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;

public class SessionDetailActivity extends SherlockFragmentActivity
{
	/**
	 * Intent extra key under which callers pass the session id as a string.
	 */
	public static final String ID = "ID";
	
	/**
	 * False until checkScheduleTask answers; add and remove set it before their task finishes, so
	 * it tracks the last request rather than a confirmed stored state.
	 */
	private boolean addedToSchedule;
	/**
	 * Integer.parseInt in the schedule methods throws NumberFormatException unless this is a
	 * decimal integer string, null included.
	 */
	private String id;
	private DBAdapter adapter;
	/**
	 * Each add or remove replaces this dialog, and that task's listener dismisses it.
	 */
	private ProgressDialog progressBar;
	
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		Util.setActionBarTitle (this, getSupportActionBar (), R.string.details_session_title);
		// The adapter must exist before fetchData, which hands it to each task.
		validateAdapter();
		
		Intent intent = getIntent ();
		id = intent.getStringExtra (ID);
		// The layout is set before fetchData and addButtonListeners because both look up its
		// views.
		setContentView (R.layout.session_detail);
		fetchData ();
		addButtonListeners();
	}

	private void validateAdapter ()
	{
		// Only the first call assigns the shared instance; later calls keep it.
		if(adapter==null)
			adapter = DBAdapter.getInstance();
	}

	private void fetchData ()
	{
		// Reads the session row whose _id equals id, for the header fields.
		DBQueryTask eventTask = 
				new DBQueryTask(
						true,
						"event", 
						new String[] {
								"title",
								"type",
								"time_text", 
								"chair_name", 
								"location"
						}, 
						"_id =  ? ",
						new String[] {id}, 
						null, 
						null, 
						null, 
						null);
		eventTask.addListener(new IDBQueryListener<Cursor>() {
			public void onQueryFinished(Cursor result) {
				// An empty cursor, as for an unknown id, leaves every field at its layout default.
				if(result.moveToFirst()) {
					
					((TextView) findViewById(R.id.detailTitle)).setText(
							result.getString(result.getColumnIndexOrThrow("title")));
					
					// Each optional field is overwritten only when non-null and non-empty, so the
					// layout's own text stays otherwise.
					String res = result.getString(result.getColumnIndexOrThrow("type"));
					if(Util.isNotNullOrEmpty(res))
						((TextView) findViewById(R.id.detailTypeValue)).setText(res);
	
					res = result.getString(result.getColumnIndexOrThrow("time_text"));
					if(Util.isNotNullOrEmpty(res))
						((TextView) findViewById(R.id.detailTimeValue)).setText(res);
	
					res = result.getString(result.getColumnIndexOrThrow("location"));
					if(Util.isNotNullOrEmpty(res))
						((TextView) findViewById(R.id.detailLocationValue)).setText(res);
	
					res = result.getString(result.getColumnIndexOrThrow("chair_name"));
					if(Util.isNotNullOrEmpty(res))
						((TextView) findViewById(R.id.detailChairValue)).setText(res);
					else {
						// With no chair, both label and value are removed rather than showing an
						// empty line.
						findViewById(R.id.detailChairLabel).setVisibility(View.GONE);
						findViewById(R.id.detailChairValue).setVisibility(View.GONE);
					}
				}
				// Closed on both paths, so the cursor is released even when no row matched.
				result.close();
			}
		});
		eventTask.execute(adapter);
		
		// Captured so the row click handlers inside the anonymous listener can start activities
		// from this activity.
		final SessionDetailActivity activity = this;
		
		// Lists the papers whose event_id is this session, ordered by number_in_session.
		DBQueryTask papersTask = 
				new DBQueryTask(
						true,
						"paper", 
						new String[] {
								"_id",
								"title",
								"authors_names", 
								"in_schedule", 
								"in_readlist",
								"winner",
								"nominee"
						}, 
						"event_id =  ? ",
						new String[] {id},
						null, 
						null, 
						"number_in_session ASC ", 
						null);
		papersTask.addListener(new IDBQueryListener<Cursor>() {

			public void onQueryFinished(Cursor result) {
				if(result.moveToFirst()) {
					LayoutInflater inflater = getLayoutInflater();
					// One row per paper; the loop ends once moveToNext passes the last row.
					while(!result.isAfterLast()) {
						RelativeLayout item = 
								(RelativeLayout)inflater.inflate (R.layout.two_row_list_item, null);
						
						((TextView) item.findViewById(
								R.id.listItemTitle)).setText(
										result.getString(result.getColumnIndexOrThrow("title")));
						
						((TextView) item.findViewById(R.id.listItemSubtitle)).setText(
								result.getString(
										result.getColumnIndexOrThrow(
												"authors_names")) + " " + getString(R.string.etal));
						// Flags are read as ints; any positive value sets the icon, otherwise the
						// layout's default image remains.
						if(result.getInt(result.getColumnIndexOrThrow("in_schedule")) > 0) {
							((ImageView) item.findViewById(R.id.listItemRightIcon)).setImageResource(
									R.drawable.ic_in_schedule);
						}
						if(result.getInt(result.getColumnIndexOrThrow("in_readlist")) > 0) {
							((ImageView) item.findViewById(R.id.listItemLeftIcon)).setImageResource(
									R.drawable.ic_in_readlist);
						}
						// The paper _id doubles as the view id so the shared click handler can
						// read it back: _id 42 gives view id 42 and the extra "42".
						item.setId(result.getInt(result.getColumnIndexOrThrow("_id")));
						item.setClickable (true);
						item.setOnClickListener (new OnClickListener() {
							
							public void onClick (View v)
							{
								// This local shadows the session id field; it holds the clicked
								// paper's id.
								String id = "" + v.getId();
								Intent intent = new Intent (activity, PaperDetailActivity.class);
								intent.putExtra ("ID", id);
								activity.startActivity (intent);
							}
						});
						((LinearLayout)findViewById(
								R.id.detailPapersList)).addView(item);
						result.moveToNext();
					}
				} else {
					((TextView)findViewById(
							R.id.detailPapersLabel)).setText(R.string.details_no_papers_label);
					// With no papers, the label switches to the no-papers text and the divider is
					// hidden.
					findViewById(R.id.detailPapersDivider).setVisibility(View.GONE);
				}
				result.close();

			}
		});

		papersTask.execute(adapter);

		
		// Checks whether a schedule row exists for this session; only the row count is used.
		DBQueryTask checkScheduleTask = 
				new DBQueryTask(
						true,
						"schedule", 
						new String[] {
								"event_id"
						}, 
						"event_id =  ? ",
						new String[] {id}, 
						null,
						null, 
						null, 
						null);
		checkScheduleTask.addListener(new IDBQueryListener<Cursor> () {
			public void onQueryFinished(Cursor result) {
				// Any matching row, duplicates included, counts as scheduled.
				if(result.getCount()>0) {
					((ImageView)findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.remove_from_schedule_btn);
					addedToSchedule = true;
				} else {
					((ImageView)findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.add_to_schedule_btn);
					addedToSchedule = false;
				}
				result.close();
				
			}
		});
		checkScheduleTask.execute(adapter);
		
	}
	
	private void addButtonListeners() {
		final Activity activity = this; 
		findViewById(R.id.detailShowMapBtn).setOnClickListener(
				new OnClickListener() {
					
					public void onClick(View v) {
						// Passes whatever the location view shows, which is the layout default if
						// the query gave no location.
						startActivity(new Intent(activity, MapActivity.class).putExtra(
								"room",
								((TextView)findViewById(R.id.detailLocationValue)).getText()));						
					}
		});
		
		View addRemoveBtn = findViewById(R.id.detailAddRemoveScheduleBtn);
		addRemoveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The choice follows the flag, so a press before checkScheduleTask answers takes
				// the add path.
				if(addedToSchedule) {
					removeFromSchedule();
				} else {
					addToSchedule();
				}
			}
		});

	}
	
	private void removeFromSchedule() {
		Resources res = getResources();
		DBCallbackTask removeTask =
				new DBCallbackTask(adapter.new RemoveScheduleItemCallback(Integer.parseInt(id),true));
		final Activity activity = SessionDetailActivity.this;  
		removeTask.addListener(new IDBQueryListener<Boolean>() {
			
			// Called when the database call ends; result picks the success or failure toast, while
			// the button and flag set below stay as they are either way.
			public void onQueryFinished(Boolean result) {
				progressBar.dismiss();
				Toast.makeText(activity, 
						result ? R.string.toast_remove_from_schedule : R.string.toast_remove_from_schedule_failed, 
								Toast.LENGTH_SHORT).show();
				Log.i("SessionDetail","Adapter closed");
				
			}
		});
		removeTask.execute(adapter);
		// The dialog is created after execute is called; the listener above dismisses it.
		progressBar = ProgressDialog.show(this, 
				res.getString(R.string.progressdialog_add_remove_schedule_title), 
				res.getString(R.string.progressdialog_remove_session_from_schedule_msg));
		((ImageView)findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.add_to_schedule_btn);
		addedToSchedule = false;
	}

	public void addToSchedule() {
		Resources res = getResources();
		DBCallbackTask addTask =
				new DBCallbackTask(adapter.new AddScheduleItemCallback(Integer.parseInt(id),true));
		final Activity activity = SessionDetailActivity.this; 

		addTask.addListener(new IDBQueryListener<Boolean>() {
			
			public void onQueryFinished(Boolean result) {
				progressBar.dismiss();
				Toast.makeText(activity, 
						result ? R.string.toast_add_to_schedule : R.string.toast_add_to_schedule_failed, 
								Toast.LENGTH_SHORT).show();
				// The session alarm is scheduled after the toast whatever the result was.
				Alarm.scheduleSessionAlarm(
						activity, 
						adapter,
						id, 
						null);
				Log.i("PaperDetail","Adapter closed");
			}
		});
		addTask.execute(adapter);
		progressBar = ProgressDialog.show(this, 
				res.getString(R.string.progressdialog_add_remove_schedule_title), 
				res.getString(R.string.progressdialog_add_session_to_schedule_msg));
		((ImageView)findViewById(R.id.detailAddRemoveScheduleBtn)).setImageResource(R.drawable.remove_from_schedule_btn);
		addedToSchedule = true;
	}
	
	//menu
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater ();
		inflater.inflate (R.menu.session_detail_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Exactly one of the two items is visible, chosen by the flag.
		if (addedToSchedule)
		{
			menu.findItem (R.id.addToSchedule).setVisible (false);
			menu.findItem (R.id.removeFromSchedule).setVisible (true);
		}
		else
		{
			menu.findItem (R.id.removeFromSchedule).setVisible (false);
			menu.findItem (R.id.addToSchedule).setVisible (true);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId ())
		{
			case R.id.menu_home:
				// CLEAR_TOP returns to an existing HomeActivity in the task and finishes the
				// activities above it.
				startActivity (new Intent (this, HomeActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;

			case R.id.removeFromSchedule:
				removeFromSchedule ();
				break;

			case R.id.addToSchedule:
				addToSchedule ();
				break;
			
			default:
				// Unhandled items go to the superclass, whose answer is returned; the handled
				// cases return true.
				return super.onOptionsItemSelected (item);
		}
		return handled;
	}
}
