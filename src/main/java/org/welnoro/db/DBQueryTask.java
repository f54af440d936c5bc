/*
 * Runs one SQLite statement off the main thread and hands the outcome to registered listeners.
 * Each constructor records the arguments of one statement kind and fixes queryType, leaving the
 * other fields null. doInBackground then picks the statement by queryType and runs it against the
 * database of the first adapter passed to execute, and onPostExecute forwards the result. Only
 * SELECT and RAW_SELECT produce a Cursor, so listeners of the other kinds always receive null.
 */
package org.welnoro.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.welnoro.interfaces.IDBAdapter;
import org.welnoro.interfaces.IDBQueryListener;

public class DBQueryTask extends AsyncTask<IDBAdapter, Void, Cursor>
{
	private String table;
	private String whereClause;
	private String[] whereArgs;
	private String nullColumnHack;
	private ContentValues values;
	private String rawSql;
	private String[] columns;
	private String selection;
	private String[] selectionArgs;
	private String groupBy;
	private String having;
	private String orderBy;
	private String limit;
	private boolean distinct;
	private Object[] bindArgs;
	/**
	 * Set once by the constructor; it decides which of the fields above doInBackground reads.
	 */
	private QueryType queryType;
	/**
	 * Filled through addListener and read on the main thread in onPostExecute.
	 */
	private ArrayList<IDBQueryListener<Cursor>> listeners;

	public enum QueryType
	{
		SELECT,
		INSERT,
		UPDATE,
		DELETE,
		RAW_SELECT,
		RAW_NONQUERY
	}

	public DBQueryTask(boolean distinct, String table, String[] columns, String selection,
		String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.distinct = distinct;
		this.table = table;
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
		this.queryType = QueryType.SELECT;
	}

	public DBQueryTask(String table, String nullColumnHack, ContentValues values)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.table = table;
		this.nullColumnHack = nullColumnHack;
		this.values = values;
		this.queryType = QueryType.INSERT;
	}

	public DBQueryTask(String table, ContentValues values, String whereClause,
		String[] whereArgs)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.table = table;
		this.values = values;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
		this.queryType = QueryType.UPDATE;
	}

	public DBQueryTask(String table, String whereClause, String[] whereArgs)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.table = table;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
		this.queryType = QueryType.DELETE;
	}

	/**
	 * A String[] second argument binds to the RAW_SELECT constructor below, because that is the
	 * more specific overload; to run execSQL with string arguments, pass them typed as Object[].
	 */
	public DBQueryTask(String rawSql, Object []bindArgs)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.rawSql = rawSql;
		this.bindArgs = bindArgs;
		this.queryType = QueryType.RAW_NONQUERY;
	}

	public DBQueryTask(String rawSql, String[] selectionArgs)
	{
		listeners = new ArrayList<IDBQueryListener<Cursor>>();
		this.rawSql = rawSql;
		this.selectionArgs = selectionArgs;
		this.queryType = QueryType.RAW_SELECT;
	}

	protected Cursor doInBackground(IDBAdapter... dbAdapter)
	{
		Cursor result = null;

		// With no adapter there is no database to use, so the task finishes with a null result.
		if(dbAdapter.length == 0)
			return result;

		switch(this.queryType)
		{
			case SELECT:
				result = dbAdapter[0].getDB().query(
					this.distinct,
					this.table,
					this.columns,
					this.selection,
					this.selectionArgs,
					this.groupBy,
					this.having,
					this.orderBy,
					this.limit);
				break;

			case INSERT:
				// The row id returned by insert is dropped, as are the counts from update and
				// delete, so result stays null on these branches.
				dbAdapter[0].getDB().insert(
					this.table,
					this.nullColumnHack,
					this.values);
				break;

			case UPDATE:
				dbAdapter[0].getDB().update(
					this.table,
					this.values,
					this.whereClause,
					this.whereArgs);
				break;

			case DELETE:
				dbAdapter[0].getDB().delete(
					this.table,
					this.whereClause,
					this.whereArgs);
				break;

			case RAW_SELECT:
				result = dbAdapter[0].getDB().rawQuery(this.rawSql, this.selectionArgs);
				break;

			case RAW_NONQUERY:
				dbAdapter[0].getDB().execSQL(this.rawSql, this.bindArgs);
				break;
		}

		return result;
	}

	/**
	 * Runs on the main thread after doInBackground; every listener gets the same Cursor, and
	 * nothing here closes it.
	 */
	protected void onPostExecute(Cursor result)
	{
		for(IDBQueryListener<Cursor> listener : this.listeners)
		{
			listener.onQueryFinished(result);
		}
	}

	/**
	 * A listener added after the task has finished is never called; a null listener is ignored.
	 */
	public void addListener(IDBQueryListener<Cursor> newListener)
	{
		if(newListener != null)
			this.listeners.add(newListener);
	}
}
