/*
 * Shows the static credits layout and offers an action-bar contact item that opens an email
 * composer, while the home item closes the screen.
 */
package org.welnoro.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.R;
import org.welnoro.util.Util;

public class CreditsActivity extends SherlockFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.credits);

        setContentView(R.layout.credits );
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.credits_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true so neither handled item needs an assignment; only unknown items set it to
        // false.
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_home:
                finish();
                break;
            case R.id.contact:
                openSendToIntent();
                break;
            default:
                result = false;
        }
        return result;
    }

    private void openSendToIntent(){
		// ACTION_SENDTO with a mailto URI limits the choices to apps that handle email addresses,
		// and the chooser lets the user pick one each time.
		final Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:developers@mail.example"));
		startActivity(Intent.createChooser(mailIntent, "Contact Developers"));
    }
}
