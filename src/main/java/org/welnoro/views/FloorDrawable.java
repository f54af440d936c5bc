/*
 * Draws a floor-plan bitmap and, once a point is set, a shared room-marker bitmap on top of it.
 * setOverlay stores the point and requests a redraw; draw paints the floor and then the marker.
 */
package org.welnoro.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import org.welnoro.WelnoroApp;
import org.welnoro.R;

public class FloorDrawable extends BitmapDrawable {
    
    private final static int OVERLAY_DRAWABLE = R.drawable.room_marker;
    /**
     * Decoded once when the class loads and shared by every instance, so the application context
     * must already be available at that time.
     */
    private final static Bitmap OVERLAY_BITMAP = BitmapFactory.decodeResource(WelnoroApp.getContext().getResources(), OVERLAY_DRAWABLE);
    private Point overlayCoords = null;
    
    public FloorDrawable(Resources res, int resource) {
        super(res, BitmapFactory.decodeResource(res, resource));
    }
    
    public void setOverlay(Point coords) {
        overlayCoords = coords;
        invalidateSelf();
    }
    
    public void removeOverlay() {
        overlayCoords = null;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(hasOverlay()) {
            // The marker's left edge sits at x and it is vertically centred on y. For example, a
            // 40-pixel-high marker at (100, 200) is drawn from (100, 180).
            canvas.drawBitmap(OVERLAY_BITMAP, overlayCoords.x, overlayCoords.y - OVERLAY_BITMAP.getHeight()/2 , null);
        }
    }
    
    private boolean hasOverlay() {
        return overlayCoords != null;
    }
}
