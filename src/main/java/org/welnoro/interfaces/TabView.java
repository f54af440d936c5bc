/*
 * Per-tab callbacks: four resource ids for the tab's icons and title, then hooks that mirror the
 * activity's lifecycle, state saving, options and context menus and key presses. Boolean results
 * tell whether the tab handled the event. The keypad hooks receive the frame's new height as
 * CustomFrameLayout measures it.
 */
package org.welnoro.interfaces;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * A view shown as one tab of a {@link org.welnoro.activities.TabsHolderActivity}. The holder
 * passes its lifecycle, menu, key and context-menu events on to the visible tab.
 */
public interface TabView {

	public int getBigIconResource();

	public int getTabIconResource();

	public int getTinyIconResource();

	public int getTitleResource();

	public void onStart();

	public void onStop();

	public void onResume();

	public void onPause();

	public void onDestroy();

	public void onSaveInstanceState(Bundle savedInstanceState);

	public void onRestoreInstanceState(Bundle savedInstanceState);

	public void onSearchBoxClosed();

	public void keypadSwitchedOn(int viewHeight);

	public void keypadSwitchedOff(int viewHeight);

	public boolean onCreateOptionsMenu(Menu menu);

	public boolean onPrepareMenu(Menu menu);

	public boolean onOptionsItemSelected(MenuItem item);

	public boolean onKeyDown(int keyCode, KeyEvent event);

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

	public boolean onContextItemSelected(android.view.MenuItem item);
}
