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

	private static JSONObject insertUser(String username) {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("username", username);
		fields.put("password", "secret");
		RemoteDBQueryTask task = new RemoteDBQueryTask(RemoteDBAdapter.Method.INSERT_USER, fields);
		final List<JSONObject> answers = new ArrayList<JSONObject>();
		task.addListener(result -> answers.add(result));
		task.execute(new RemoteDBAdapter());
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
		assertTrue(insertUser("anna").getString("error").contains("taken"));

		standIn.stop();
		assertNull(insertUser("lena"));
	}
}
