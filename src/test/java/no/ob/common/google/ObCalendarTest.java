/*
 * Registers an in-memory SQLite content provider under the calendar authority. It then checks that
 * ObCalendar.getInstance finds that provider, reads the seeded calendar, inserts and updates an
 * event from the values held through put, and reports an unknown table. The provider uses each
 * URI's last path segment as its table name, so ObCalendar's CALENDARS and EVENTS must resolve to
 * URIs ending in "calendars" and "events".
 */
package no.ob.common.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ObCalendar finds the system calendar provider and queries and inserts through it.
 */
@RunWith(RobolectricTestRunner.class)
public class ObCalendarTest {
	/** Stands in for the system's calendar provider (com.android.calendar): one SQLite table per path. */
	public static class CalendarProvider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens a new in-memory database. The single seeded row
			// "Home" therefore gets id 1.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT)");
			mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER)");
			mDb.execSQL("INSERT INTO calendars (name) VALUES ('Home')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A path naming no table makes the SQLite query fail. The test below expects
			// ObCalendar to surface that failure as an IllegalArgumentException whose message
			// starts with the table name.
			return mDb.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// insertOrThrow returns the new row id, which is appended to the request URI; the
			// first event therefore comes back as ".../events/1".
			return Uri.withAppendedPath(uri, "" + mDb.insertOrThrow(uri.getLastPathSegment(), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return mDb.update(uri.getLastPathSegment(), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return mDb.delete(uri.getLastPathSegment(), selection, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void queriesAndInsertsThroughProvider() {
		// Binds the provider to the authority that ObCalendar is expected to find and report
		// through getFilter.
		Robolectric.buildContentProvider(CalendarProvider.class).create("com.android.calendar");
		ObCalendar cal = ObCalendar.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("com.android.calendar", cal.getFilter());

		Cursor rs = cal.getCalendar(ObCalendar.CALENDARS, new String[] { ObCalendar.ID, ObCalendar.NAME }, null, null, null);
		assertTrue(rs.moveToFirst());
		int calendarId = rs.getInt(0);
		assertEquals("Home", rs.getString(1));
		rs.close();

		// clear empties the held values, put adds to them, and insertCalendar writes them as one
		// row.
		cal.clear();
		cal.put(ObCalendar.CALENDAR_ID, calendarId);
		cal.put(ObCalendar.TITLE, "Dentist");
		cal.put(ObCalendar.DT_START, 1700000000000L);
		Uri uri = cal.insertCalendar(ObCalendar.EVENTS);
		assertEquals("content://com.android.calendar/events/1", uri.toString());
		cal.put(ObCalendar.TITLE, "Doctor");
		// With selection "_id = ?" and argument "1", exactly one row is updated to the new title.
		assertEquals(1, cal.updateCalendar(ObCalendar.EVENTS, ObCalendar.ID + " = ?", new String[] { "1" }));
		rs = cal.getCalendar(ObCalendar.EVENTS, new String[] { ObCalendar.TITLE, ObCalendar.DT_START },
				ObCalendar.CALENDAR_ID + " = ?", new String[] { "" + calendarId }, null);
		assertTrue(rs.moveToFirst());
		assertEquals("Doctor", rs.getString(0));
		assertEquals(1700000000000L, rs.getLong(1));
		rs.close();

		// A table the provider does not have comes back as IllegalArgumentException naming it
		try {
			cal.getCalendar("nosuch", null, null, null, null);
			// Fails the test if no exception is thrown.
			assertTrue(false);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("nosuch "));
		}
	}
}
