/*
 * Shows the settings screen from an XML preference resource, with an action-bar home item that
 * closes it.
 */
package org.welnoro.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.WelnoroApp;
import org.welnoro.util.Util;

public class ChiPreferenceActivity extends SherlockPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.settings_title);

        // the readers of these settings use MainPrefs
        getPreferenceManager().setSharedPreferencesName(WelnoroApp.PREFS_MAIN);
        // Called after the storage name is set so the inflated preferences read and write that
        // named file.
        addPreferencesFromResource(R.xml.chi_preferences);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the home item from this shared default menu is handled below.
        getSupportMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }



    /**
     * Home closes the screen and reports the item as handled; any other item returns false without
     * reaching the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_home:
                finish();
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }
}
