package org.welnoro.db;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.welnoro.interfaces.IDBCallback;
import org.welnoro.interfaces.IDBQueryListener;

/**
 * Runs an {@link IDBCallback} in the background against the database of each
 * given adapter and reports the combined result to the registered listeners.
 */
public class DBCallbackTask extends AsyncTask<DBAdapter, Void, Boolean> {
	
	private ArrayList<IDBQueryListener<Boolean>> listeners = new ArrayList<IDBQueryListener<Boolean>>();
	private IDBCallback dbCallback;
	
	public DBCallbackTask(IDBCallback callback) {
		this.dbCallback = callback;
	}
	
	@Override
	protected Boolean doInBackground(DBAdapter... params) {
		boolean result = true;
		for (DBAdapter adapter : params) {
			// Once a callback returns false, && skips the callbacks for the remaining adapters,
			// and the task reports false.
			result = (result && dbCallback.callback(adapter.getDB()));
		}
		return result;
	}
	
	/**
	 * AsyncTask runs this on the main thread, so listeners may touch views.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		for (IDBQueryListener<Boolean> listener : this.listeners) {
			listener.onQueryFinished(result);
		}
	}
	
	/**
	 * Add a listener on query completion. Must be called before {@link #execute(Object...)}!
	 */
	public void addListener(IDBQueryListener<Boolean> newListener) {
		if (newListener != null) {
			this.listeners.add(newListener);
		}
	}
}
