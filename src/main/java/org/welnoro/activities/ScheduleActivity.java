/*
 * Builds the conference schedule screen as one DayView tab per day given by WelnoroApp.getDays.
 * The tabs are handed to the inherited setViews. The activity keeps the DBAdapter singleton and
 * exposes it through getDBAdapter. The action bar home item closes the screen. Context-menu
 * creation and item selection are passed on to the tab at visibleViewIndex.
 */
package org.welnoro.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.WelnoroApp;
import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.date.Day;
import org.welnoro.views.DayView;

/**
 * Activity to display the conference schedule, one tab per day
 */
public class ScheduleActivity extends TabsHolderActivity {
	private DBAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		validateAdapter();
		Day days[] = WelnoroApp.getDays(this);
		TabView[] tabViews = new TabView[days.length];
		// One DayView tab is created for each day, in the order WelnoroApp.getDays returns them.
		for(int i=0; i<tabViews.length; i++)
			tabViews[i] = new DayView(this, days[i]);
		this.setViews(tabViews);
	}

	
	private void validateAdapter()
	{
		// The singleton is looked up only when no adapter has been stored yet.
		if(adapter == null) adapter = DBAdapter.getInstance();
	}
	public DBAdapter getDBAdapter(){return this.adapter;}
	
	/**
	 * Actionbar Buttons are handled by this two methods
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.default_menu, menu);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_home:
	        	finish();
	            return true;
	        default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The context menu is built by the tab that is currently visible, so each day view
		// provides its own entries.
		tViews[visibleViewIndex].onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The selection goes back to the same visible tab, and its result becomes the return
		// value.
		return tViews[visibleViewIndex].onContextItemSelected(item);
	}
		
}
