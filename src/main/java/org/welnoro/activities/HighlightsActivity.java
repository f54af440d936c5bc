/*
 * Shows winner and nominee highlights as two tabs in the tab-holder base class, opens the paper
 * detail screen for a chosen id, and closes on the back key or the home item.
 */
package org.welnoro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.db.DBAdapter;
import org.welnoro.interfaces.TabView;
import org.welnoro.views.NomineeHighlightView;
import org.welnoro.views.WinnerHighlightView;

public class HighlightsActivity extends TabsHolderActivity {
	private DBAdapter adapter;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched before the tab views are built so getDBAdapter returns a non-null adapter from
		// then on.
		validateAdapter();
		
		TabView[] tabViews = new TabView[] { new WinnerHighlightView(this), new NomineeHighlightView(this)};
		this.setViews(tabViews);
		
		for (int i = 0; i < tViews.length; i++)
			registerForContextMenu((View) tViews[i]);
	}
	
	/**
	 * The id travels under the extra key "ID", so the receiving screen has to read it under that
	 * same key.
	 */
	public void startDetailActivity(String id) {
		Intent i = new Intent(this, PaperDetailActivity.class);
		i.putExtra("ID", id);
		this.startActivity(i);
	}
	
	public void exit(View v) {
		finish();
	}

	public DBAdapter getDBAdapter() {
		return adapter;
	}
	
	private void validateAdapter() {
		if (adapter == null) adapter = DBAdapter.getInstance();
	}

    /**
     * The back key finishes the activity, yet every key, back included, returns false, so the
     * event is reported as not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_home:
                finish();
                result = true;
                break;
            default:
                // Items other than home go to the superclass.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
