/*
 * Callback through which a finished database task delivers its typed result.
 */
package org.welnoro.interfaces;

/**
 * Receives the result of a database task once it has finished.
 */
public interface IDBQueryListener<T> {

	public void onQueryFinished(T result);
}
