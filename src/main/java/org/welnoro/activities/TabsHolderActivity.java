/*
 * Hosts an array of tab views, showing one at a time inside tabContent and forwarding menus,
 * context menus, key presses and lifecycle callbacks to the one at visibleViewIndex. setViews must
 * be called after onCreate and before the lifecycle forwards run, because getView returns null
 * while the array is unset. changeView swaps the displayed view, stops the old one and starts the
 * new one. A search box sits above the content: showing it pads the content down and raises the
 * keyboard, while hiding it clears the text and notifies the visible view. The keypad callbacks
 * hide or restore the tab slider and pass the new height to the visible view.
 */
package org.welnoro.activities;

import android.content.Context;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.CustomFrameLayout;
import org.welnoro.R;
import org.welnoro.TabSlider;
import org.welnoro.interfaces.TabView;
import org.welnoro.util.Util;

public class TabsHolderActivity extends SherlockFragmentActivity {
	protected CustomFrameLayout tabContent;
	/**
	 * Views in tab order; an index into this array is the tab index used by changeView and
	 * getView.
	 */
	protected TabView[] tViews;
	/**
	 * Starts at 0, so setViews first shows the first view.
	 */
	protected int visibleViewIndex = 0;
	protected TabSlider tabSlider;
	/**
	 * Top padding applied to tabContent while the search box shows, read once from resources.
	 */
	protected int searchBoxHeight;
	protected View searchBox;
	protected EditText searchBoxText;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        	    
        setContentView(R.layout.tabs_holder);

        this.tabContent = (CustomFrameLayout) findViewById(R.id.tabContent);
        tabContent.setTabsHolder(this);
        this.searchBox = findViewById(R.id.searchBox);
        this.searchBoxText = (EditText) findViewById(R.id.searchBoxText);
        findViewById(R.id.searchBoxBtn).setOnClickListener(
        		new OnClickListener() {
					
					public void onClick(View v) {
						hideSearchBox();					
					}
				});
        this.searchBoxHeight = this.getResources().getDimensionPixelSize(R.dimen.search_box_height);
        this.tabSlider = (TabSlider) findViewById(R.id.tabSlider);
    }
    
    protected void setViews(TabView[] tViews) {
    	this.tViews = tViews;
    	
		Util.setActionBarTitle(this, getSupportActionBar(), tViews[visibleViewIndex].getTitleResource());
		tabContent.removeAllViews();
		// The cast requires each TabView to also be a View.
		tabContent.addView((View) tViews[visibleViewIndex]);
    	tabSlider.setTabs((RelativeLayout) findViewById(R.id.tabOverlay), tViews, this);
    }
    
    protected void addView(TabView tView) {
    	// Grows by copying: with 3 views the new array has length 4 and tView sits at index 3,
    	// while the displayed view and visibleViewIndex are unchanged.
    	int viewCount = tViews.length;
    	TabView[] newViews = new TabView[viewCount+1]; 
    	for(int i=0; i<viewCount; i++) {
    		newViews[i] = tViews[i];
    	}
    	newViews[viewCount] = tView;
    	tViews = newViews;
    	tabSlider.setTabs(
    			(RelativeLayout) findViewById(R.id.tabOverlay), 
    			tViews, 
    			this, 
    			visibleViewIndex);
    }
    
    public TabView getView(int index) {
    	// Returns null when the array is unset or index is past its end; a negative index still
    	// throws.
    	if(tViews != null && tViews.length > index)
    		return tViews[index];
    	return null;
    }
    
    public void changeView(int index) {
    	// Hiding runs first, while visibleViewIndex still names the outgoing view, so that view
    	// receives onSearchBoxClosed.
    	hideSearchBox();	
		View view = (View)tViews[index];
		Util.setActionBarTitle(this, getSupportActionBar(), tViews[index].getTitleResource());
		tabContent.removeAllViews();
		tabContent.addView(view);
		view.invalidate();
    	// Stops the old view, starts the new one, then records the index; if index equals the
    	// current one, the same view is stopped and restarted.
    	tViews[visibleViewIndex].onStop();
    	tViews[index].onStart();
    	visibleViewIndex = index;    	
    	// the action bar shows the menu of the visible view
    	supportInvalidateOptionsMenu();
	}
    
    public void addSearchBoxWatcher(TextWatcher tw) {
    	searchBoxText.addTextChangedListener(tw);
    }
    
    public void removeSearchBoxWatcher(TextWatcher tw) {
    	searchBoxText.removeTextChangedListener(tw);
    }
    
    public void showSearchBox() {
    	Log.d("TabsHolderActivity","showSearchBox");
    	searchBox.setVisibility(View.VISIBLE);
    	// Pads the content down by the box height so the box does not cover it.
    	tabContent.setPadding(0, searchBoxHeight, 0, 0);
    	
    	searchBoxText.setFocusableInTouchMode(true);
    	searchBoxText.setFocusable(true);
    	searchBoxText.requestFocus();
    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    	
    	imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
    
    public void hideSearchBox() {
    	Log.d("TabsHolderActivity","hideSearchBox");
    	tabContent.setPadding(0, 0, 0, 0);
    	searchBox.setVisibility(View.GONE);

    	searchBoxText.setFocusableInTouchMode(false);
    	searchBoxText.setFocusable(false);
    	// Clearing the text fires the registered TextWatchers with an empty string.
    	searchBoxText.setText("");

    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    	
    	imm.hideSoftInputFromWindow(searchBoxText.getWindowToken(), 0);
    	
    	getView(visibleViewIndex).onSearchBoxClosed();
    }
    
    public void keypadSwitchedOn(int viewHeight) {
    	// The slider is hidden while the keyboard is up, and the content's relayout is posted to
    	// run after the current pass.
    	tabSlider.setVisibility(View.GONE);
    	tabContent.post(new Runnable() {
			public void run() {
				tabContent.requestLayout();
			}
		});
    	// Child 0 is the single view added by setViews or changeView; it is toggled off,
    	// invalidated and shown again before it receives the new height.
    	tabContent.getChildAt(0).setVisibility(View.GONE);
    	tabContent.getChildAt(0).invalidate();
    	tabContent.getChildAt(0).setVisibility(View.VISIBLE);
    	((TabView)tabContent.getChildAt(0)).keypadSwitchedOn(viewHeight);
    }
    
    public void keypadSwitchedOff(int viewHeight) {
    	// The slider reappears only when the posted runnable runs, after the current pass.
    	tabContent.post(new Runnable() {
			public void run() {
				tabSlider.setVisibility(View.VISIBLE);
			}
		});
    	tabContent.getChildAt(0).setVisibility(View.GONE);
    	tabContent.getChildAt(0).invalidate();
    	tabContent.getChildAt(0).setVisibility(View.VISIBLE);
    	((TabView)tabContent.getChildAt(0)).keypadSwitchedOff(viewHeight);
    }
    
  //menu
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater ();
		inflater.inflate (R.menu.default_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Item handling is left entirely to the visible view; the superclass is never consulted.
        return getView(visibleViewIndex).onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return getView(visibleViewIndex).onPrepareMenu(menu);
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getView(visibleViewIndex).onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem item) {
		return getView(visibleViewIndex).onContextItemSelected(item);
	}
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	// The visible view sees each key first, and the activity's default handling runs only when
    	// it returns false.
    	boolean keyHandling = getView(visibleViewIndex).onKeyDown(keyCode, event);
    	return keyHandling ? true : super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart () {
    	super.onStart();
    	// Views start after super and stop before it in onStop; resume and pause follow the same
    	// order.
    	getView(visibleViewIndex).onStart();
    }
    
    @Override
    public void onStop () {
    	getView(visibleViewIndex).onStop();
    	super.onStop();
    }
    
    @Override
    public void onResume () {
    	super.onResume();
    	getView(visibleViewIndex).onResume();
    }
    
    @Override
    public void onPause () {
    	getView(visibleViewIndex).onPause();
    	super.onPause();
    }
    
    @Override
    public void onDestroy () {
    	// Every view is destroyed, not only the visible one.
    	for(int i=0; i<tViews.length; i++)
    		getView(i).onDestroy();
    	
    	super.onDestroy();
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// All views write into the same bundle, so their keys must not collide.
		for (int i = 0; i < tViews.length; i++)
			getView(i).onSaveInstanceState(savedInstanceState);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Views restore after super, so tViews must already be set when this runs.
		for (int i = 0; i < tViews.length; i++)
			getView(i).onRestoreInstanceState(savedInstanceState);
	}
}
