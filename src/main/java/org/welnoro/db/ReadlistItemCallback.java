/*
 * Marks one paper row as in or out of the read list by setting its in_readlist column to 1 or 0,
 * and reports whether any row matched.
 */
package org.welnoro.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.welnoro.interfaces.IDBCallback;

public class ReadlistItemCallback implements IDBCallback
{
	private int itemId;
	private Operation operation;

	public enum Operation
	{
		ADD,
		REMOVE
	}

	public ReadlistItemCallback(int itemId, Operation operation)
	{
		this.itemId = itemId;
		this.operation = operation;
	}

	public synchronized boolean callback(SQLiteDatabase db)
	{
		ContentValues cv = new ContentValues();
		// Put in_readlist column with value 1 if Operation operation is Operation.ADD,
		// else 0
		cv.put("in_readlist",
			(this.operation == Operation.ADD) ? 1 : 0);

		boolean result = false;
		DBAdapter dbAdapter = DBAdapter.getInstance();
		// The update goes through DBAdapter.getInstance(), not the db argument; for itemId 7 with
		// ADD it sets in_readlist = 1 where _id = '7', and the method returns false when no row
		// has that id.
		int updatedItems = dbAdapter.getDB().update(
			"paper",
			cv,
			"_id =  ? ",
			new String[] { Integer.toString(this.itemId) });

		if(updatedItems > 0)
			result = true;

		return result;
	}
}
