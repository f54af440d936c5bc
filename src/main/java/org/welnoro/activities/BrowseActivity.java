/*
 * Hosts three tabs, for sessions, persons and papers, inside the tab-holder base class, and keeps
 * a database adapter for them; the public view ID constants match the order of the tab array.
 */
package org.welnoro.activities;

import android.os.Bundle;
import android.view.View;

import org.welnoro.db.DBAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.views.PaperView;
import org.welnoro.views.PersonView;
import org.welnoro.views.SessionView;

public class BrowseActivity extends TabsHolderActivity {


    /**
     * Each value is the position of its view in the array passed to setViews in onCreate.
     */
    public static final int SESSION_VIEW_ID = 0;
    public static final int PERSON_VIEW_ID = 1;
    public static final int PAPER_VIEW_ID = 2;

	private DBAdapter adapter;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The adapter is fetched before the tab views are built, so getDBAdapter no longer returns
        // null from then on.
        validateAdapter();

		TabView[] tabViews = new TabView[] { new SessionView(this), new PersonView(this), new PaperView(this) };
		setViews(tabViews);
		
		for (int i = 0; i < tViews.length; i++)
			registerForContextMenu((View) tViews[i]);
	}

    private void validateAdapter(){
        if (adapter == null) adapter = DBAdapter.getInstance();
    }

	public DBAdapter getDBAdapter() {
		return adapter;
	}
}
