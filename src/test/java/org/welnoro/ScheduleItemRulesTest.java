/*
 * Calls DBAdapter's AddScheduleItemCallback and RemoveScheduleItemCallback directly on the open
 * database, then checks the schedule, event and paper tables with raw SQL counts. The boolean
 * argument picks a whole event (true) or a single paper (false). Every call returns true, even
 * when it changes nothing. The steps build on shared rows, so each check depends on the state the
 * step before it left.
 */
package org.welnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.welnoro.db.DBAdapter;

/**
 * The rules by which sessions and papers enter and leave the schedule.
 */
public class ScheduleItemRulesTest extends AppTestCase {

	@Test
	public void addAndRemoveEventsAndPapers() throws Exception {
		launch();
		DBAdapter db = DBAdapter.getInstance();
		SQLiteDatabase sql = db.getDB();

		// an event with papers: one row per paper, carrying the event's room, and no row of its own
		assertTrue(db.new AddScheduleItemCallback(3, true).callback(sql));
		assertEquals(3, count("SELECT * FROM schedule WHERE event_id = 3 AND paper_id IS NOT NULL AND location = 'Sala Blu'"));
		assertEquals(0, count("SELECT * FROM schedule WHERE paper_id IS NULL"));
		assertEquals(1, count("SELECT * FROM event WHERE _id = 3 AND in_schedule = 1"));
		assertEquals(3, count("SELECT * FROM paper WHERE event_id = 3 AND in_schedule = 1"));
		// adding it again adds nothing
		assertTrue(db.new AddScheduleItemCallback(3, true).callback(sql));
		assertEquals(3, count("SELECT * FROM schedule"));

		// removing one paper keeps the event flagged while another of its papers stays
		assertTrue(db.new RemoveScheduleItemCallback(4, false).callback(sql));
		assertEquals(1, count("SELECT * FROM event WHERE _id = 3 AND in_schedule = 1"));
		assertTrue(db.new RemoveScheduleItemCallback(5, false).callback(sql));
		assertTrue(db.new RemoveScheduleItemCallback(6, false).callback(sql));
		// The event loses its in_schedule flag only after its last paper (4, 5, then 6) is
		// removed.
		assertEquals(0, count("SELECT * FROM event WHERE in_schedule = 1"));

		// an event without papers gets its own row
		assertTrue(db.new AddScheduleItemCallback(4, true).callback(sql));
		assertEquals(1, count("SELECT * FROM schedule WHERE event_id = 4 AND paper_id IS NULL AND title = 'Coffee Break'"));
		assertTrue(db.new RemoveScheduleItemCallback(4, true).callback(sql));
		assertEquals(0, count("SELECT * FROM schedule"));

		// a single paper: its row only, and its event flagged
		assertTrue(db.new AddScheduleItemCallback(9, false).callback(sql));
		assertEquals(1, count("SELECT * FROM schedule WHERE paper_id = 9 AND event_id = 5 AND location = 'Sala Rossa'"
				+ " AND authors_names = 'Jonas Weber'"));
		assertEquals(1, count("SELECT * FROM event WHERE _id = 5 AND in_schedule = 1"));
		// removing the whole event takes its papers' rows too
		assertTrue(db.new RemoveScheduleItemCallback(5, true).callback(sql));
		// Removing event 5 also clears the in_schedule flag on paper 9.
		assertEquals(0, count("SELECT * FROM schedule"));
		assertEquals(0, count("SELECT * FROM paper WHERE in_schedule = 1"));

		// an unknown paper adds nothing, and removing an unscheduled one changes nothing
		assertTrue(db.new AddScheduleItemCallback(999, false).callback(sql));
		assertTrue(db.new RemoveScheduleItemCallback(1, false).callback(sql));
		assertEquals(0, count("SELECT * FROM schedule"));
	}
}
