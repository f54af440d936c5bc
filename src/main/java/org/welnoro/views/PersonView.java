/*
 * Shows a list of people from the "person" table, sorted by last name, first name or affiliation,
 * with a search mode. Menu choices and key presses change currentOrder and currentState and then
 * call fetchData. fetchData builds a DBQueryTask whose listener swaps in the new cursor and a
 * TwoRowCursorAdapter once the query finishes. Tapping a row reads that row's _id from currentData
 * and opens PersonDetailActivity. resetStateMachine restores last-name order, MAIN state and an
 * empty search term; it runs on construction and when the search box closes.
 */
package org.welnoro.views;

import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.activities.BrowseActivity;
import org.welnoro.activities.PersonDetailActivity;
import org.welnoro.adapters.CustomCursorAdapter;
import org.welnoro.adapters.TwoRowCursorAdapter;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;

public class PersonView extends SuperBrowseView implements AdapterView.OnItemClickListener {

	private static final int	bigIconResource					= R.drawable.people_icon_big;
	private static final int	tabIconResource					= R.drawable.people_tab;
	private static final int	tinyIconResource				= R.drawable.people_icon_tiny;
	private static final int	titleResource					= R.string.browse_people_title;

	/**
	 * Sets the SQL sort column and the divider column in fetchData, and which order item is
	 * checked in onPrepareMenu.
	 */
	private Order				currentOrder;
	/**
	 * Set by onItemClick from the tapped row and sent to the detail activity as the "ID" extra.
	 */
	private String				currentPersonID;
	/**
	 * Column the main list's letter dividers group by, kept equal to the sort column; for
	 * AFFILIATION both are "affiliation".
	 */
	private String				orderDividerCol;


	/**
	 * Constructor called from BrowseActivity
	 * 
	 * @param activity
	 */
	public PersonView(final BrowseActivity activity) {
		super(activity);
		// Must run before any fetch or menu preparation, because the switches on currentOrder and
		// currentState throw NullPointerException while those fields are null.
		resetStateMachine();
		setId(BrowseActivity.PERSON_VIEW_ID);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		parent.getSupportMenuInflater().inflate(R.menu.person_view_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareMenu(Menu menu) {
		// The menu is cleared and re-inflated each time, so check marks and the disabled search
		// item from an earlier state do not carry over.
		menu.clear();
		this.onCreateOptionsMenu(menu);

		switch (currentOrder) {
			case FIRSTNAME:
				menu.findItem(R.id.personOrderByFirstname).setChecked(true);
				break;
			case LASTNAME:
				menu.findItem(R.id.personOrderByFamilyname).setChecked(true);
				break;
			case AFFILIATION:
				menu.findItem(R.id.personOrderByAffiliation).setChecked(true);
				break;
		}
		
		// While searching, the search item is disabled so it cannot be chosen again while the box
		// is open.
		if(currentState == State.SEARCH){
			menu.findItem(R.id.personSearch).setEnabled(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retValue = true;

		switch (item.getItemId()) {
			case R.id.menu_home:
				parent.finish();
				break;
			case R.id.personSearch:
				currentState = State.SEARCH;
				showSearchBox();
				break;
			case R.id.personOrderByFamilyname:
				currentOrder = Order.LASTNAME;
				// fetchData reads the stored searchTerm, not its argument, so passing null changes
				// nothing.
				fetchData(null);
				break;
			case R.id.personOrderByFirstname:
				currentOrder = Order.FIRSTNAME;
				fetchData(null);
				break;
			case R.id.personOrderByAffiliation:
				currentOrder = Order.AFFILIATION;
				fetchData(null);
				break;

			default:
				retValue = false;
				break;
		}
		return retValue;
	}

	@Override
	protected void fetchData(Object searchTerms) {

		// a pending search term forces search mode
		if (Util.isNotNullOrEmpty(searchTerm)) {
			currentState = State.SEARCH;
			// Search results are therefore always sorted by first name, and order_string becomes
			// "firstname ASC ".
			currentOrder = Order.FIRSTNAME;
		}

		String order_string = null;

		switch (currentOrder) {
			case FIRSTNAME:
				order_string = "firstname ASC ";
				orderDividerCol = "firstname";
				break;
			case AFFILIATION:
				orderDividerCol = "affiliation";
				order_string = "affiliation ASC ";
				break;
			// Covers LASTNAME, the order that resetStateMachine sets.
			default:
				orderDividerCol = "lastname";
				order_string = "lastname ASC ";
				break;
		}

		switch (currentState) {
			// PRE falls through to MAIN, so both show the full unfiltered list.
			case PRE:
			case MAIN:
				// The computed "name" column joins first and last name with a space; for example
				// "Ann" and "Lee" become "Ann Lee", shown as the top row with affiliation below
				// it.
				final DBQueryTask task = new DBQueryTask(true, "person",
						new String[] { "_id",
						"affiliation",
						"firstname",
						"lastname",
						"firstname || ' ' || lastname AS name" }, null, null, null, null, order_string, null);

				task.addListener(new IDBQueryListener<Cursor>() {
					public void onQueryFinished(Cursor result) {
						// The new result replaces the held cursor before the adapter is rebuilt on
						// it.
						resetCursor(result);
						setAdapter(new TwoRowCursorAdapter(parent, result,
								CustomCursorAdapter.DIVIDER.LETTER, orderDividerCol, "name", "affiliation", false, null, null, null, null));
					}
				});

				task.execute(adapter);

				break;
			case SEARCH:
				// The stored search term is bound twice, matching last name or the full "first last"
				// name. For example "ann" becomes "%ann%".
				final DBQueryTask searchTask = new DBQueryTask(true, "person", new String[] {
						"_id", "firstname || ' ' || lastname AS name", "affiliation" }, "lastname LIKE  ? " + " OR " + "(firstname || ' ' || lastname)" + " LIKE  ? ", new String[] {
								'%' + searchTerm + '%',
								'%' + searchTerm + '%' }, null, null, order_string, null);

				searchTask.addListener(new IDBQueryListener<Cursor>() {
					public void onQueryFinished(Cursor result) {
						resetCursor(result);
						// Search results group their dividers on "name", which begins with the
						// first name and so matches the forced first-name order.
						setAdapter(new TwoRowCursorAdapter(parent, result,
								CustomCursorAdapter.DIVIDER.LETTER, "name", "name", "affiliation", false, null, null, null, null));
					}
				});

				searchTask.execute(adapter);

				break;

		}

	}

	
	public int getBigIconResource() {
		return bigIconResource;
	}

	public int getTabIconResource() {
		return tabIconResource;
	}

	public int getTinyIconResource() {
		return tinyIconResource;
	}

	public int getTitleResource() {
		return titleResource;
	}

	public void keypadSwitchedOff(int viewHeight) {}

	public void keypadSwitchedOn(int viewHeight) {}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}

	public boolean onContextItemSelected(android.view.MenuItem item) {
		return false;
	}

	@Override
	public void onSearchBoxClosed() {
		// Clearing searchTerm first stops fetchData from switching straight back into search mode,
		// so the full list reloads.
		resetStateMachine();
		fetchData(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first leaves search mode; a second back finishes the activity.
			switch (currentState) {
				case SEARCH:
					this.hideSearchBox();
					break;
				default:
					parent.finish();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			currentState = State.SEARCH;
			showSearchBox();
		} else {
			ret = false;
		}

		return ret;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The cursor is moved to the tapped position to read its _id; getColumnIndexOrThrow throws
		// IllegalArgumentException if the column is missing.
		currentData.moveToPosition(position);
		currentPersonID = currentData.getString(currentData
				.getColumnIndexOrThrow("_id"));

		// In PRE state a tap records the id but opens nothing.
		switch (currentState) {
			case MAIN:
				startDetailActivity(currentPersonID);
				break;
			case SEARCH:
				startDetailActivity(currentPersonID);
				break;
		}

	}

	private void resetStateMachine() {
		currentOrder = Order.LASTNAME;
		currentState = State.MAIN;
		searchTerm = "";
	}

	@Override
	protected void startDetailActivity(String id) {
		final Intent intent = new Intent(parent, PersonDetailActivity.class);
		intent.putExtra("ID", currentPersonID);
		parent.startActivity(intent);
	}

	private enum Order {
		FIRSTNAME, LASTNAME, AFFILIATION
	}

}
