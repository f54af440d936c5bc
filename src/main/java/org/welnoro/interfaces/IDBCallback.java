package org.welnoro.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * A unit of database work run by a {@link org.welnoro.db.DBCallbackTask}.
 */
public interface IDBCallback {

	/**
	 * @return true when the work succeeded
	 */
	public boolean callback(SQLiteDatabase db);
}
