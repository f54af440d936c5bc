package org.welnoro.views;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import org.welnoro.R;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.db.DBAdapter;
import org.welnoro.interfaces.TabView;

/**
 * This is the base ListView for browse tabs. It keeps the navigation state, the current cursor and
 * the search term, and subclasses supply the queries.
 */
public abstract class SuperBrowseView extends ListView implements TabView,
		AdapterView.OnItemClickListener {

	/**
	 * States of the current ListView of the browse tab. Used to alter navigation
	 * and context behavior.
	 * 
	 * PRE = Content not fully instantiated by user action -> for example: 
	 * session selection based on days
	 * 
	 * MAIN = Main - Content fully instantiated -> for example session list
	 * is being shown
	 * 
	 * DETAIL = details are being shown
	 * 
	 * SEARCH = Superstate : sub-state of all defined states
	 * 
	 */
	
	public enum State {
		PRE, MAIN, DETAIL, SEARCH
	}
	
	protected final BrowseActivity parent;
	protected State currentState;
	/**
	 * The term stays empty until the watcher first fires. A non-empty term is what switches
	 * SessionView into SEARCH.
	 */
	protected String searchTerm = "";
	protected Cursor currentData;
	protected DBAdapter adapter;
	protected TextWatcher watcher;
	protected int scrollPosY; 
	protected boolean searchVisible;
	
	public SuperBrowseView(BrowseActivity activity) {
		super(activity);
		
		this.parent = activity;
		currentState = State.PRE; // initial state
		
		setBackgroundResource(R.drawable.app_background);
		// No divider and a transparent selector and cache color hint let the background drawable
		// show through while scrolling.
		setDivider(null);
		setSelector(android.R.color.transparent);
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		adapter = activity.getDBAdapter();
		setOnItemClickListener(this);
		searchVisible = false;
		
		watcher = new TextWatcher() {
			
			// Every edit starts a new fetch with the full text.
			public void afterTextChanged(Editable s) {
				Log.d("SuperBrowseView", "text changed in " + getResources().getString(getTitleResource()));
				searchTerm = s.toString();
				fetchData(searchTerm);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		};
		
		// scroll fast
		setFastScrollEnabled(true);
	}
	
	// Empty default implementations of the listener and TabView callbacks.
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {};
	public void onSaveInstanceState(Bundle savedInstanceState) {};
	public void onRestoreInstanceState(Bundle savedInstanceState) {};
	public void onDestroy() {};
	public void onPause() {};
	
	public void onStop() {
		// This pairs with addSearchBoxWatcher in onStart, so the watcher is registered once per
		// start.
		parent.removeSearchBoxWatcher(watcher); // if active..
	}
	
	public void onResume() { };
	
	public void onStart() {
		
		// first start
		
		if(adapter == null)  { // first time view is shown
			
			adapter = parent.getDBAdapter();
		}
		// or when it was stopped, if the cursor died
		// on stop()
		if(currentData == null || currentData.isClosed()) {
			
			fetchData(null);
		}
		
		parent.addSearchBoxWatcher(watcher);
	}
	
	/**
	 * Resets the cursor, works in 3 steps:
	 * <ol>
	 * 	<li>Clears the old cursor</li>
	 *  <li>Sets the new one</li>
	 *  <li>Registers it to be managed by the activity</li>
	 * </ol>
	 * 
	 * @param newCursor
	 */
	protected void resetCursor(Cursor newCursor) {
		// The old cursor is released before the field is replaced, so no reference to it is lost.
		clearCursor() ;
		
		currentData = newCursor;
		parent.startManagingCursor(currentData) ;
		// the menu follows the state that the new data belongs to
		parent.supportInvalidateOptionsMenu();
	}
	
	/**
	 * Clears the current cursor (if not null)
	 */
	private void clearCursor() {
		if(currentData != null) {
			// Managing stops before close, so the activity does not act on a closed cursor.
			parent.stopManagingCursor(currentData);
			currentData.close();
		}
	}
	
	protected void animateIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_in));
		startAnimation(getAnimation()) ;
	}
	
	
	/**
	 * The out variants only attach the animation and do not start it.
	 */
	protected void animateOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_out));
	}
	
	protected void animateRightIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_in));
		startAnimation(getAnimation()) ;
	}
	
	protected void animateLeftIn() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_in));
		startAnimation(getAnimation()) ;
	}
	
	protected void animateLeftOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_left_out));
	}
	
	protected void animateRightOut() {
		setAnimation(AnimationUtils.loadAnimation(parent, R.anim.slide_right_out));
	}
	
	protected void showSearchBox() {
		parent.showSearchBox();
		// searchVisible mirrors the box only for calls made through these two methods.
		searchVisible = true;
	}
	
	protected void hideSearchBox() {
		parent.hideSearchBox();
		searchVisible = false;
	}
	
	/******************************************************
	 * ABSTRACT METHODS
	 *****************************************************/
	
	protected abstract void fetchData(final Object data);
	
	/**
	 * These methods are for easy resource access.
	 * 
	 * @return resource id
	 */
	public abstract int getBigIconResource() ;
	
	public abstract int getTinyIconResource() ;
	
	public abstract int getTabIconResource() ;
	
	public abstract int getTitleResource() ;
	
	/*****************************************************
	 * LIFECYCLE				
	 ****************************************************/
	
	
	@Override
	public abstract void keypadSwitchedOff(final int viewHeight) ;
	
	@Override
	public abstract void keypadSwitchedOn(final int viewHeight) ; 	
	
	
	/****************************************************
	 * INTERACTION
	 ***************************************************/
	
	@Override
	public abstract boolean onCreateOptionsMenu(final Menu menu) ;
	
	@Override
	public abstract boolean onPrepareMenu(final Menu menu) ;

	@Override
	public abstract boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) ;
	
	@Override
	public abstract boolean onKeyDown(final int keyCode, final KeyEvent event) ;
	
	protected abstract void startDetailActivity(final String dbID) ;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
    		android.view.ContextMenu.ContextMenuInfo menuInfo) {

    	// In PRE no data row is listed, so there is no item menu.
    	if(currentState != State.PRE) {
    		MenuInflater inflater = parent.getMenuInflater();
    		inflater.inflate(R.menu.browse_item_context_menu, menu);
    	}
    }
	
	public abstract boolean onContextItemSelected(final MenuItem item);
}
