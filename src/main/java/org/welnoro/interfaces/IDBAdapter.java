/*
 * Hands database tasks the open SQLiteDatabase they run their work against.
 */
package org.welnoro.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * Gives database tasks the open database to run against.
 */
public interface IDBAdapter {

	public SQLiteDatabase getDB();
}
