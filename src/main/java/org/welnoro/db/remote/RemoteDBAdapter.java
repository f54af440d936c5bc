/*
 * Sends form-encoded POST requests to one fixed HTTP endpoint and returns the response body as a
 * string. The only state is currentConnection. open creates a fresh connection set for output,
 * isOpen tests for one, and post closes it after every request whether or not the request
 * succeeded. Each post therefore works on a new connection. No local database stands behind this
 * adapter.
 */
package org.welnoro.db.remote;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

import org.welnoro.db.SuperDBAdapter;
import org.welnoro.interfaces.IDBAdapter;

public class RemoteDBAdapter extends SuperDBAdapter implements IDBAdapter
{
	public static final String BASE_URL = "https://www.remote-db.example/chi2011/";
	private URLConnection currentConnection;

	public enum Method
	{
		INSERT_USER
	}

	public RemoteDBAdapter()
	{
		super();
	}

	public void close()
	{
		// Only drops the reference; the next open or post creates a new connection object.
		this.currentConnection = null;
	}

	public SQLiteDatabase getDB()
	{
		// Always null, since requests go over HTTP rather than to SQLite.
		return null;
	}

	public boolean isOpen()
	{
		return (this.currentConnection != null &&
			this.currentConnection.getDoOutput() == true);
	}

	public void open()
	{
		try
		{
			URL url = new URL(RemoteDBAdapter.BASE_URL);
			this.currentConnection = url.openConnection();
			// isOpen keys on this flag, so a connection counts as open only once this line has
			// run; if an exception is thrown earlier, the field keeps its previous value.
			this.currentConnection.setDoOutput(true);
		}
		catch (MalformedURLException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	public String post(Method method, HashMap<String, String> postData)
	{
		// Builds the body as key=value pairs joined by &, with method first. INSERT_USER with
		// {name: "a b"} gives method=INSERT_USER&name=a+b. The other keys follow HashMap iteration
		// order, which is unspecified.
		StringBuffer dataToSend = new StringBuffer();
		// Serialize method as String
		dataToSend.append(URLEncoder.encode("method"));
		dataToSend.append("=");
		dataToSend.append(URLEncoder.encode(method.toString()));

		if(postData != null)
		{
			// Serialize post data hashmap
			for(String key : postData.keySet())
			{
				dataToSend.append("&");
				dataToSend.append(URLEncoder.encode(key));
				dataToSend.append("=");
				dataToSend.append(URLEncoder.encode(postData.get(key)));
			}
		}

		// Check if connection is open
		if(!this.isOpen())
		{
			this.open();
		}

		String receivedData = null;
		try
		{
			// Write to open URLConnection
			OutputStreamWriter out =
				new OutputStreamWriter(this.currentConnection.getOutputStream());
			out.write(dataToSend.toString());
			out.flush();

			// Read response from opened URL
			BufferedReader in = new BufferedReader(
				new InputStreamReader(this.currentConnection.getInputStream()));

			StringBuffer responeData = new StringBuffer();
			String line;
			// readLine strips line endings, so a multi-line response comes back joined without
			// newlines.
			while ((line = in.readLine()) != null)
			{
				responeData.append(line);
			}

			out.close();
			in.close();

			receivedData = responeData.toString();
		}
		catch (IOException e)
		{
		}
		finally
		{
			// A connection carries one request; the next post opens a new one
			this.close();
		}

		// Null when writing or reading failed with an IOException.
		return receivedData;
	}
}
