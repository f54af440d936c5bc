/*
 * Launcher screen: a set of buttons shares one click listener that starts the matching feature
 * activity, and an options menu offers settings, credits and sending the app to the background. On
 * creation it reads a first-run flag from the main preferences. When the flag is missing or false,
 * it runs the application's firstRun and then initialize on a worker thread behind a progress
 * dialog. Otherwise it calls initialize directly on the main thread.
 */
package org.welnoro.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.WelnoroApp;
import org.welnoro.R;
import org.welnoro.util.Util;

/**
 * The main launcher activity, which displays a start menu with buttons to jump to the other activities.
 */
public class HomeActivity extends SherlockFragmentActivity implements View.OnClickListener {

    /**
     * Fragment tag that lets showCredits find and replace a credits dialog that is already shown.
     */
    private static final String CREDITS_DIALOG = "credits";
	private View browseBtn;
	private View scheduleBtn;
	private View readingListBtn;
    private View quickSessionsBtn;
	private View mapBtn;
	private View socialBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.app_name);
		// Requests a 32-bit RGBA window format, set before the layout is inflated.
		getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.home);
        browseBtn = findViewById(R.id.browseBtn);
        browseBtn.setOnClickListener(this);

        scheduleBtn = findViewById(R.id.scheduleBtn);
        scheduleBtn.setOnClickListener(this);

        readingListBtn = findViewById(R.id.readingListBtn);
        readingListBtn.setOnClickListener(this);

        quickSessionsBtn = findViewById(R.id.quickSessionsBtn);
        quickSessionsBtn.setOnClickListener(this);

        mapBtn = findViewById(R.id.mapBtn);
        mapBtn.setOnClickListener(this);

        socialBtn = findViewById(R.id.socialBtn);
        socialBtn.setOnClickListener(this);

		// The flag defaults to false, so a fresh install with no stored value takes the first-run
		// path.
		if (!getSharedPreferences(WelnoroApp.PREFS_MAIN, MODE_PRIVATE).getBoolean(WelnoroApp.PREFS_KEY_FIRSTRUN, false)){
			startFirstRun();
		} else {
			((WelnoroApp)getApplication()).initialize();
		}
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

	/**
	 * firstRun must finish before initialize, and both run off the main thread so the progress
	 * dialog can stay on screen; the dialog is dismissed only after both return.
	 */
	private void startFirstRun() {
		// show a progress dialog while the first run data is prepared
		final ProgressDialog firstRunDialog = ProgressDialog.show(this, 
			getResources().getString(R.string.progressdialog_firstrun_title), 
			getResources().getString(R.string.progressdialog_firstrun_msg));

		new Thread(new Runnable() {
			@Override
			public void run() {
				((WelnoroApp)getApplication()).firstRun();
				((WelnoroApp)getApplication()).initialize();
				firstRunDialog.dismiss();				
			}
		}).start();
	}

	/**
	 * Compares identity with the button fields stored in onCreate, so any view not among them is
	 * ignored.
	 */
	@Override public void onClick(View v) {
		if (v == browseBtn)
			startActivity(new Intent(this, BrowseActivity.class));
		else if (v == scheduleBtn)
			startActivity(new Intent(this, ScheduleActivity.class));
		else if (v == readingListBtn)
			startActivity(new Intent(this, ReadingListActivity.class));
        else if (v == quickSessionsBtn)
            startActivity(new Intent(this, QuickSessionActivity.class));
		else if (v == socialBtn)
            startActivity(new Intent(this, TwitterActivity.class));
        else if (v == mapBtn)
            startActivity(new Intent(this, MapActivity.class));
	}

    /**
     * Back finishes the activity, and false is returned for every key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

	


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences:
                startActivity(new Intent(this, ChiPreferenceActivity.class));
                break;
            case R.id.credits_item:
                startActivity(new Intent(this, CreditsActivity.class));
                break;
            case R.id.exit_app:
                // Sends the whole task to the background without finishing any activity, so
                // returning later resumes where the user left off.
                moveTaskToBack(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
	*Shows a DialogFragment which displays the credits layout.
	*/
    private void showCredits(){
        // Removing the old dialog and adding the new one in the same transaction keeps at most one
        // credits dialog, and addToBackStack lets the back key dismiss it by popping the
        // transaction.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final Fragment prev = getSupportFragmentManager().findFragmentByTag(CREDITS_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newFragment = new DialogFragment() {
            @Override
            public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
                return inflater.inflate(R.layout.credits, container, false);
            }
        };

        // show adds the fragment under the tag and commits the transaction itself, so no commit
        // call is needed here.
        newFragment.setShowsDialog(true);
        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        newFragment.show(ft, CREDITS_DIALOG);
    }

}
