package org.welnoro;

import android.graphics.Point;

/**
 * Floorplan lookup
 */
public class Floorplan {

	/**
	 * Floor relation.
	 */
	public enum FLOOR {
		/**
		 * Palazzo dei Congressi.
		 */
		PALAZZO_DEI_CONGRESSI
	}

	/**
	 * Gets drawable by floor.
	 * 
	 * @param floor
	 *            the floor
	 * @return the drawable resource id by floor
	 */
	public static int getDrawableByFloor(final FLOOR floor) {
		// Only one floor exists, so the argument is ignored and every floor gives the same
		// drawable.
		return R.drawable.palazzo_dei_congressi;
	}

	/**
	 * Get string resource by floor.
	 * 
	 * @param floor
	 *            the floor
	 * @return the string resource id by floor
	 */
	public static int getStringResourceByFloor(final FLOOR floor) {
		// Like the drawable lookup, this ignores the floor and returns the single floor name.
		return R.string.palazzo_dei_congressi;
	}

	/**
	 * Get room coordinates.
	 * 
	 * @param room
	 *            the room
	 * @return point with x and y coordinates
	 */
	public static Point getCoordinateByRoom(final String room) {
		final Point p = WelnoroApp.getRoomCoords(room);
		// A room without stored pin coordinates gets (0,0) instead of null, so callers need no
		// null check.
		return (p == null) ? new Point(0, 0) : p;
	}

	/**
	 * Get floor drawable resource by room.
	 * 
	 * @param room
	 *            the room
	 * @return the floor drawable resource by room
	 */
	public static int getFloorDrawableByRoom(final String room) {
		// FIXME ROOM -> FLOOR
		return Floorplan.getDrawableByFloor(Floorplan.FLOOR.PALAZZO_DEI_CONGRESSI);
	}

	/**
	 * Get floor string resource by room.
	 * 
	 * @param room
	 *            the room
	 * @return the floor string resource by room
	 */
	public static int getFloorStringResourceByRoom(final String room) {
		// FIXME ROOM -> FLOOR
		return Floorplan.getStringResourceByFloor(Floorplan.FLOOR.PALAZZO_DEI_CONGRESSI);
	}

}
