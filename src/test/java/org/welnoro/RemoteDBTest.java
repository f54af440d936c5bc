/*
 * Sends INSERT_USER requests through RemoteDBQueryTask and checks the JSONObject that the task
 * hands its listener. insertUser fills in the username and password fields, registers a listener
 * that collects results, executes against an adapter and requires exactly one callback. Ids count
 * up even across different adapters, a repeated username answers with an error, and once standIn
 * is stopped the single result is null.
 */
package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.welnoro.db.remote.RemoteDBAdapter;
import org.welnoro.db.remote.RemoteDBQueryTask;

/**
 * A caller of the remote DB, with the stand-in up and down.
 */
public class RemoteDBTest extends AppTestCase {

	/**
	 * Uses a fresh RemoteDBAdapter for each call.
	 */
	private static JSONObject insertUser(String username) {
		return insertUser(username, new RemoteDBAdapter());
	}

	private static JSONObject insertUser(String username, RemoteDBAdapter adapter) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("username", username);
		fields.put("password", "secret");
		RemoteDBQueryTask task = new RemoteDBQueryTask(RemoteDBAdapter.Method.INSERT_USER, fields);
		final List<JSONObject> answers = new ArrayList<JSONObject>();
		// Collecting into a list proves there is exactly one callback, including when the result
		// is null.
		task.addListener(result -> answers.add(result));
		task.execute(adapter);
		idle();
		assertEquals(1, answers.size());
		return answers.get(0);
	}

	@Test
	public void insertUsersDuplicateAndServerDown() throws Exception {
		JSONObject anna = insertUser("anna");
		JSONObject marco = insertUser("marco");
		assertEquals("anna", anna.getString("username"));
		assertEquals(1, anna.getInt("id"));
		assertEquals(2, marco.getInt("id"));
		// A taken username gives an error field instead of an id.
		assertTrue(insertUser("anna").getString("error").contains("taken"));
		// one adapter serves one request after another
		RemoteDBAdapter adapter = new RemoteDBAdapter();
		// Reusing one adapter for two inserts still yields the next ids, 3 and then 4.
		assertEquals(3, insertUser("paola", adapter).getInt("id"));
		assertEquals(4, insertUser("luca", adapter).getInt("id"));

		standIn.stop();
		assertNull(insertUser("lena"));
	}
}
