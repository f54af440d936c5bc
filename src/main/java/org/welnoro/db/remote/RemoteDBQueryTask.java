/*
 * Posts one request on a background thread and passes the reply, parsed as a JSON object, to
 * listeners on the main thread. Adapters passed to execute are tried in order, but only those that
 * cannot be opened are skipped; the first one that opens decides the result.
 */
package org.welnoro.db.remote;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnoro.interfaces.IDBQueryListener;

public class RemoteDBQueryTask extends AsyncTask<RemoteDBAdapter, Void, JSONObject>
{
	private ArrayList<IDBQueryListener<JSONObject>> listeners;
	private HashMap<String, String> postParams;
	private RemoteDBAdapter.Method method;

	public RemoteDBQueryTask(RemoteDBAdapter.Method method,
		HashMap<String, String> postParams)
	{
		this.listeners = new ArrayList<IDBQueryListener<JSONObject>>();
		this.method = method;
		this.postParams = postParams;
	}

	protected JSONObject doInBackground(RemoteDBAdapter... params)
	{
		for(RemoteDBAdapter adapter : params)
		{
			// Open connection if adapter is not open yet
			if(!adapter.isOpen())
				adapter.open();

			// Moves on to the next adapter only when opening failed.
			if(!adapter.isOpen())
				continue;

			String responseData = adapter.post(this.method, this.postParams);

			// post returns null when the request failed
			if(responseData == null)
				return null;

			try
			{
				// A reply that is not a JSON object yields null. Running with no adapter that
				// opens also yields null.
				return new JSONObject(responseData);
			}
			catch (JSONException e)
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Every listener gets the same result, including null.
	 */
	protected void onPostExecute(JSONObject result)
	{
		for(IDBQueryListener<JSONObject> listener : this.listeners)
		{
			listener.onQueryFinished(result);
		}
	}

	public void addListener(IDBQueryListener<JSONObject> newListener)
	{
		if(newListener != null)
			this.listeners.add(newListener);
	}
}
