/*
 * Shows a zoomable floor map. The floor comes from an optional room-name extra in the starting
 * intent, or a default floor when the extra is absent, and a passed room's coordinates are drawn
 * as an overlay on the floor image. The action-bar title is set to the floor's name.
 */
package org.welnoro.activities;

import android.content.Intent;
import android.os.Bundle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.welnoro.Floorplan;
import org.welnoro.WelnoroApp;
import org.welnoro.R;
import org.welnoro.util.Util;
import org.welnoro.views.FloorDrawable;
import org.welnoro.views.TouchImageViewFroyo;

public class MapActivity extends SherlockFragmentActivity {


    /**
     * Intent extra key holding the room name; callers put the room under this key to get its floor
     * and overlay.
     */
    public static final String INTENT_EXTRA_ROOM = "room";
    private ImageView mapImage;
    private static final int DEFAULT_FLOOR_DRAWABLE = R.drawable.palazzo_dei_congressi;
    private static final int DEFAULT_FLOOR_STRING = R.string.palazzo_dei_congressi;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.map);
        Util.setActionBarTitle(this, getSupportActionBar(), R.string.map_title);

        mapImage = (ImageView) findViewById(R.id.mapview);

        // The cast relies on the layout supplying the touch image view class on these versions;
        // zoom is capped at four times.
        if (WelnoroApp.IS_FROYO_OR_ABOVE) {
            ((TouchImageViewFroyo) mapImage).setMaxZoom(4f);
        }
        String room = getIntent().getStringExtra(INTENT_EXTRA_ROOM);
        if (room != null) {
            // Both lookups use the same room name, so the drawable and the title describe one
            // floor.
            setNewMapImage(Floorplan.getFloorDrawableByRoom(room),Floorplan.getFloorStringResourceByRoom(room));
        } else {
            // if no specific room extra is given display first floor
            setNewMapImage(DEFAULT_FLOOR_DRAWABLE, DEFAULT_FLOOR_STRING);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_home:
                // FLAG_ACTIVITY_CLEAR_TOP returns to an existing home screen in the task and
                // closes the activities above it, this one included.
                startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setNewMapImage(final int floorDrawable, final int floorString){
        final FloorDrawable newDrawable = new FloorDrawable(getResources(), floorDrawable);
        // The overlay is added only when a room was passed; the default floor is shown without
        // one.
        if (getIntent().hasExtra(INTENT_EXTRA_ROOM)) {
            newDrawable.setOverlay(WelnoroApp.getRoomCoords(getIntent().getStringExtra(INTENT_EXTRA_ROOM)));
        }
        mapImage.setImageDrawable(newDrawable);
        mapImage.invalidate();
        Util.setActionBarTitle(this, getSupportActionBar(), floorString);
    }
}
