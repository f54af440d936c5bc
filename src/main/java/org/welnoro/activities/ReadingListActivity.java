/*
 * Shows the papers marked for the reading list (in_readlist = 1) in a lettered list and lets the
 * user filter them with a search box and sort them by title or by author. Every list refresh goes
 * through fetchData, which chooses a query from the two state fields currentState (MAIN or SEARCH)
 * and currentOrder. It runs that query as a DBQueryTask, and the listener swaps in the result
 * cursor and a new ThreeRowCursorAdapter. The menu, the back and search keys and the search box
 * only change those two fields and call fetchData again. onItemClick reads the paper id from the
 * cursor that resetCursor last stored.
 */
package org.welnoro.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.adapters.CustomCursorAdapter.DIVIDER;
import org.welnoro.adapters.ThreeRowCursorAdapter;
import org.welnoro.db.DBAdapter;
import org.welnoro.db.DBQueryTask;
import org.welnoro.interfaces.IDBQueryListener;
import org.welnoro.util.Util;
import org.welnoro.views.SuperBrowseView.State;

public class ReadingListActivity extends SherlockFragmentActivity implements OnItemClickListener {
	/************ ACTIVITY ***********/
	private State currentState = State.MAIN;
	private enum Order{AUTHOR, TITLE}
	private Order currentOrder = Order.TITLE;
	/**
	 * Holds the text last typed in the search box, so a change of sort order while searching can
	 * repeat the same search.
	 */
	private String searchTerm = "";
	/**
	 * Names the column that the adapter uses for its letter dividers; it must match the column
	 * that the current query sorts by.
	 */
	private String orderDividerCol;
	
	private DBAdapter adapter;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.setActionBarTitle(this, getSupportActionBar(), R.string.reading_list_btn);
		setContentView(R.layout.default_list_view);
		adapter = DBAdapter.getInstance();
		initSearchBox();
		
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
		fetchData(null);
	}
	

	private void initSearchBox() {
		searchBox = findViewById(R.id.searchBox);
		searchBoxText = (EditText) findViewById(R.id.searchBoxText);
		// Each edit of the search text starts a new query, so the list narrows while the user
		// types.
		searchBoxText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				searchTerm = s.toString();
				fetchData(searchTerm);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//Nothing to do here
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//Nothing to do here
			}
		});
		
		findViewById(R.id.searchBoxBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is set to MAIN before hideSearchBox clears the text, so the
				// text-change callback that the clearing fires already reloads the plain list.
				currentState = State.MAIN;
				hideSearchBox();
				fetchData(null);
							
			}
		});
	}
	
	
	protected void fetchData(Object searchTerms){
		// Switches to SEARCH only when an argument is passed and the stored searchTerm is not
		// empty; an empty search text leaves the state as it is.
		if(searchTerms != null && !"".equals(searchTerm))
			currentState = State.SEARCH;
		
		switch(currentState){
		case MAIN:
			String order_string = "";
			switch(currentOrder){
			case TITLE: 
				order_string = "paper.title ASC ";
				orderDividerCol = "title";
				break;
			case AUTHOR:
				order_string = "authors_names ASC ";
				orderDividerCol = "authors_names";
				break;
			default:
				return;
			
			}
			// The "?" in the selection is bound to "1", so only reading-list papers are fetched.
			DBQueryTask task = new DBQueryTask(
					true, "paper", 
					new String[]{
							"_id",
							"title",
							"authors_names",
							"event_title",
							"location",
							"in_schedule",
							"in_readlist",
							"winner",
							"nominee"
					},
					"in_readlist =  ? ", 
					new String[]{
							"1"
					}, 
					"title", 
					null, 
					order_string, 
					null);
			task.addListener(new IDBQueryListener<Cursor>(){

				@Override
				public void onQueryFinished(Cursor result) {
					// The old cursor is closed before the new one is shown, and the same cursor is
					// later read by onItemClick.
					resetCursor(result);
					list.setAdapter(new ThreeRowCursorAdapter(
							 ReadingListActivity.this, 
							 result, 
							 DIVIDER.LETTER, 
							 orderDividerCol, 
							 "title",
							 "event_title",
							 "location",
							 "authors_names",
							 "in_schedule",
							 null,
							 "winner",
							 "nominee"));
				}					
			});
			
			task.execute(adapter);
			break;
		case SEARCH: 
			order_string = "";
			switch(currentOrder){
			case TITLE: 
				order_string = "title ASC";
				orderDividerCol = "title";
				break;
			case AUTHOR:
				order_string = "person.lastname ASC";
				orderDividerCol = "lastname";
				break;
			default:
				return;
			}
			// The aliases keep "_id", "title" and "lastname" unqualified after the join, which the
			// adapter and onItemClick look up by name.
			String columns[] = new String[]{
					"paper._id AS _id",
					"paper.title AS title",
					"authors_names",	
					"event_title",
					"location",
					"in_schedule",
					"winner",
					"nominee",
					"person.lastname AS lastname"
			};
			// Starting the join from person gives one row per author of each paper; grouping on
			// paper.title folds these back to one row per title.
			task = new DBQueryTask(true,
					"person LEFT JOIN author_papers ON person._id = author_papers.person_id LEFT JOIN paper ON paper._id = author_papers.paper_id",
					columns,
					"(paper.title LIKE  ?  OR "+
						"paper.type LIKE  ?  OR "+
					"(person.firstname || ' ' || person.lastname) LIKE  ? ) AND "+
					"in_readlist = '1'",
					new String[]{
							"%"+searchTerms+"%",
							"%"+searchTerms+"%",
							"%"+searchTerms+"%"
					},
					"paper.title",
					null,
					order_string, 
					null);			
			
			task.addListener(new IDBQueryListener<Cursor>(){
				@Override
				public void onQueryFinished(Cursor result) {
					resetCursor(result);
					list.setAdapter(new ThreeRowCursorAdapter(
							 ReadingListActivity.this, 
							 result, 
							 DIVIDER.LETTER, 
							 orderDividerCol, 
							 "title",
							 "event_title",
							 "location",
							 "authors_names",
							 "in_schedule",
							 null,
							 "winner",
							 "nominee"));					
	
				}					
			});
			task.execute(adapter);
			break;
		default:
			break;
		}
	}

	
	/************* OPTIONS MENU **************/
	/**
	 * Inflates the Menu of the Actionbar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.paper_view_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The menu is cleared and inflated again each time it opens, so the checked sort item
		// always follows currentOrder.
		menu.clear();
		onCreateOptionsMenu(menu);
		switch(currentOrder){
		case TITLE: menu.findItem(R.id.paperOrderByTitle).setChecked(true); break;
		case AUTHOR: menu.findItem(R.id.paperOrderByAuthor).setChecked(true); break;
		}
		
		switch (currentState){
		case MAIN:
			menu.findItem(R.id.paperOrders).setEnabled(true);
			break;
		case SEARCH:
			menu.findItem(R.id.paperOrders).setEnabled(true);
			
			break;
		default:
			break;
		}
		
		return true;
	}
	
	
	/** Implement action bar buttons behavior **/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    switch(id){
		    case R.id.menu_home:
		    	finish();
		    	return true;
		    case R.id.paperSearch:
		    	currentState = State.SEARCH;
		    	showSearchBox();
		    	return true;
		    case R.id.paperOrderByTitle:
		    	// The list is queried again only when the order really changes; in SEARCH mode the
		    	// stored term is passed so the filter stays in place.
		    	if(currentOrder != Order.TITLE){
		    		currentOrder = Order.TITLE;
		    		switch(currentState){
		    		default: fetchData(null); break;
		    		case SEARCH: fetchData(searchTerm); break;
		    		}		    	
		    	}
		    	return true;
		    case R.id.paperOrderByAuthor:
		    	if(currentOrder != Order.AUTHOR){
		    		currentOrder = Order.AUTHOR;
		    		switch(currentState){
		    		default: fetchData(null); break;
		    		case SEARCH: fetchData(searchTerm); break;
		    		}
		    	}
		   
		   		return true;
		    default: return false;
	    }
	}
	
	
	/** Starts Paper Detail Activity*/
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
		switch(currentState){
		case MAIN:
		case SEARCH: 
			// The row position indexes currentData, the cursor behind the adapter, and its "_id"
			// column is handed on as the string extra "ID".
			currentData.moveToPosition(position);
			String paper_id = currentData.getString(currentData.getColumnIndexOrThrow("_id"));
			startDetailActivity(paper_id);
			break;
		default:
			break;
		}
	}
	public void startDetailActivity(String id){
		Intent intent = new Intent(this, PaperDetailActivity.class);
		intent.putExtra("ID", id);
		startActivity(intent);
	}


	/************* SEARCH BEHAVIOR **********/
	private EditText searchBoxText;
	private View searchBox;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back first leaves search mode and restores the full list; only a back press in MAIN
			// closes the activity.
			switch(currentState){
			case SEARCH: 
				currentState = State.MAIN;
				hideSearchBox();
				fetchData(null);
				break;
			default: finish();
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			currentState = State.SEARCH;
			showSearchBox();	
		}
		else return false;
		return true;
		
	}
	
	
	private Cursor currentData;
	/**
	 * Only one cursor is held at a time: the previous one stops being managed and is closed before
	 * the new one is registered.
	 */
	protected void resetCursor(Cursor newCursor){
		clearCursor();		
		currentData = newCursor;
		startManagingCursor(currentData);	
	}
	private void clearCursor(){
		if(currentData != null){
			stopManagingCursor(currentData);
			currentData.close();
		}
	}
	
	
	public void showSearchBox()
	{
		searchBox.setVisibility(View.VISIBLE);
		// The field is made focusable again here because hideSearchBox turns focus off; then the
		// soft keyboard is toggled on.
		searchBoxText.setFocusableInTouchMode(true);
		searchBoxText.setFocusable(true);
		searchBoxText.requestFocus();
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);		
	}
	
	public void hideSearchBox()
	{
		searchBox.setVisibility(View.GONE);
		searchBoxText.setFocusableInTouchMode(false);
		searchBoxText.setFocusable(false);
		// Clearing the text fires afterTextChanged, which sets searchTerm to "" and calls
		// fetchData with it.
		searchBoxText.setText("");
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBoxText.getWindowToken(), 0);
	}

	
	
}
