/*
 * Checks the calendar screens in Robolectric against events saved directly through EventAgent. It
 * covers the month grid's caption, its per-day alarm drawables and paging, and a touched day
 * handing off to AmailActivity. It also covers the day list with one row per hour, EventList
 * filtered by type, and the calendar menu's dialogs and items. The grid's private state is read by
 * reflection, because the tests compare cell drawables and bounds that the view does not expose.
 * Events are placed in the current month through at(), so the month-end case shifts the default
 * time zone.
 */
package no.ob.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import no.ob.common.calendar.CalendarView;
import no.ob.common.calendar.Cell;
import no.ob.mail.AmailActivity;
import no.ob.mail.R;
import no.ob.mail.TestMail;

/** The month, day and list views of the calendar tab and the calendar menu. */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {
	private Context mCtx;
	private EventAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		// Fetched after reset, so this is a fresh agent on this test's database.
		mAgent = EventAgent.getInstance(mCtx);
	}

	/**
	 * Only day, hour and minute are set, so the month and year stay the current ones. Seconds and
	 * milliseconds keep the clock's values, which the views never print.
	 */
	static Calendar at(int day, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		return cal;
	}

	private void event(String subject, int type, Calendar start) throws Exception {
		Thread.sleep(2); // the message Uid is the millisecond clock
		// Each event lasts one hour; the third argument of save is the type that picks the bell
		// and the list filtering.
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		mAgent.save(0, subject, type, 0, "", "", start, end, 0, 0, 1);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own runtime class, so the
		// object passed must be of the class that declares the field.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static Cell cell(CalendarView view, int day) throws Exception {
		// Returns the first cell in row order whose day number matches, or null. Days 15 and up
		// appear only once in the six-by-seven grid. The leading cells hold only the last days of
		// the previous month, and trailing next-month days reach at most 14 (42 cells minus at
		// least 28). So the first match for day 10 or 15 is always this month's cell.
		for (Cell[] row : (Cell[][]) field(view, "mCells"))
			for (Cell c : row)
				if (c.getDayOfMonth() == day)
					return c;
		return null;
	}

	/** Month: caption, a bell per event day coloured by type, next/previous, a touched day opens that
	 *  day; day: one row per hour with the events, next/previous, a touched hour opens the event. */
	@Test
	public void monthOpensDayAndDayOpensEvent() throws Exception {
		// Four events on days 15 to 18 with types 0, 1, 6 and 3; the bells array below lists the
		// drawable each type must produce, in the same order.
		event("Standup", 0, at(15, 10));
		event("Holiday", 1, at(16, 8));
		event("Review", 6, at(17, 12));
		event("Late", 3, at(18, 23));
		CalendarMonth month = Robolectric.buildActivity(CalendarMonth.class).setup().visible().get();
		CalendarView view = (CalendarView) month.findViewById(R.id.calendar);
		TextView caption = (TextView) month.findViewById(R.id.name);
		Calendar now = Calendar.getInstance();
		String[] names = mCtx.getResources().getStringArray(R.array.monthname);
		// The caption is the month name from the monthname array, a dash and the four-digit year.
		assertEquals(names[now.get(Calendar.MONTH)] + "-" + now.get(Calendar.YEAR), caption.getText().toString());
		int[] bells = { R.drawable.bell7red, R.drawable.bell7, R.drawable.bell7green, R.drawable.bell7red };
		for (int i = 0; i < 4; i++)
			assertEquals(bells[i], shadowOf((Drawable) field(cell(view, 15 + i), "mAlarm")).getCreatedFromResId());
		// Day 19 has no event, so its cell holds no alarm drawable at all.
		assertNull(field(cell(view, 19), "mAlarm"));

		month.onForward(null);
		// now moves with the view so the caption can be recomputed for the next month.
		now.add(Calendar.MONTH, 1);
		assertEquals(names[now.get(Calendar.MONTH)] + "-" + now.get(Calendar.YEAR), caption.getText().toString());
		assertNull(field(cell(view, 15), "mAlarm"));
		month.onBack(null);
		// Paging back rebuilds this month's cells, and their bells reappear.
		assertTrue(field(cell(view, 15), "mAlarm") != null);

		// Every row lies inside the view: the first week's top and the last week's bottom
		Cell[][] cells = (Cell[][]) field(view, "mCells");
		// A top of -2 or more allows two pixels of slack above the first week; index 5,6 is the
		// last cell of the sixth row.
		assertTrue(((Rect) field(cells[0][0], "mBound")).top >= -2);
		assertTrue(((Rect) field(cells[5][6], "mBound")).bottom <= view.getHeight());
		Rect r = (Rect) field(cell(view, 15), "mBound");
		// An ACTION_DOWN at the cell's centre is enough to pick the day; no ACTION_UP follows.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		Intent tab = shadowOf(month).getNextStartedActivity();
		assertEquals(AmailActivity.class.getName(), tab.getComponent().getClassName());
		// View 1 is the day view and viewtab 1 the calendar tab, matching the menu mapping tested
		// in calendarMenu.
		assertEquals(1, tab.getIntExtra("view", -1));
		assertEquals(1, tab.getIntExtra("viewtab", -1));
		// view.getMonth() counts from 0, as the month-name lookup below shows, so in a June view
		// var ends in -05-15.
		String var = String.format("%d-%02d-15", view.getYear(), view.getMonth());
		assertEquals(var, tab.getStringExtra("var"));
		assertTrue(month.isFinishing());

		// AmailActivity opens the calendar tab with this intent
		Intent dayIntent = new Intent(mCtx, CalendarDay.class).putExtra("var", var).putExtra("type", 1);
		CalendarDay day = Robolectric.buildActivity(CalendarDay.class, dayIntent).setup().get();
		TextView dayCaption = (TextView) day.findViewById(R.id.name);
		ListView hours = (ListView) day.findViewById(R.id.list);
		assertEquals("15 - " + names[view.getMonth()], dayCaption.getText().toString());
		// One row per hour, from 0 to 23, each an hour label followed by the events that start in
		// that hour.
		assertEquals(24, hours.getCount());
		assertEquals("10:00 - Standup", hours.getItemAtPosition(10));
		// Hours below 10 are padded with a space to two characters, so hour 9 shows as " 9:00 - "
		// with nothing after the dash.
		assertEquals(" 9:00 - ", hours.getItemAtPosition(9));
		// Two steps forward move from the 15th to the 17th.
		day.onForward(null);
		day.onForward(null);
		assertEquals("17 - " + names[view.getMonth()], dayCaption.getText().toString());
		assertEquals("12:00 - ", hours.getItemAtPosition(12)); // a task (type 6) is not listed
		day.onForward(null);
		assertEquals("23:00 - Late", hours.getItemAtPosition(23));
		// From the 18th two steps back land on the 16th, the Holiday row at 8.
		day.onBack(null);
		day.onBack(null);
		assertEquals(" 8:00 - Holiday", hours.getItemAtPosition(8));

		shadowOf(hours).performItemClick(8);
		Intent open = shadowOf(day).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
		// EventActivity gets var as day.month.year with the same zero-based month, and time
		// unpadded as 8:00.
		assertEquals("16." + view.getMonth() + "." + view.getYear(), open.getStringExtra("var"));
		assertEquals("8:00", open.getStringExtra("time"));
		EventActivity event = Robolectric.buildActivity(EventActivity.class, open).setup().get();
		assertEquals("Holiday", ((TextView) event.findViewById(R.id.subject)).getText().toString());
		// Spinner position 1 is the stored event type of Holiday.
		assertEquals(1, ((Spinner) event.findViewById(R.id.type)).getSelectedItemPosition());
	}

	/** Month bells when today is the 30th or 31st. Calendar.getInstance() follows the JVM clock, not
	 *  Robolectric's, so a zone up to 24 days off the clock moves "today" there (not from 25
	 *  February to 5 March); February, shorter, must show its own bells. */
	@Test
	public void monthBellsAtMonthEnd() throws Exception {
		// The default zone is kept so the finally block can restore it for later tests.
		TimeZone zone = TimeZone.getDefault();
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int shift = 0;
		// Walks the UTC date outward by +1, -2, +3, -4 ... days, which gives the net offsets +1,
		// -1, +2, -2 and so on, up to ±24. It stops at the first day 30 or 31. For example, on the
		// 28th of a 31-day month: k=1 gives the 29th, k=2 the 27th, and k=3 the 30th, where it
		// stops with shift 2.
		for (int k = 1; k < 49 && utc.get(Calendar.DAY_OF_MONTH) < 30; k++) {
			utc.add(Calendar.DAY_OF_MONTH, k % 2 == 1 ? k : -k); // now +1, -1, +2, -2, ... days
			shift += k % 2 == 1 ? k : -k;
		}
		try {
			// A raw offset of whole days moves Calendar.getInstance()'s local date by shift days;
			// the widest shift, 24 × 86 400 000 ms, still fits in an int.
			TimeZone.setDefault(new SimpleTimeZone(shift * 86400000, "shifted"));
			// Day 10 exists in every month, so adding months never clamps it; steps counts how
			// many onForward calls reach February from the month shown first.
			Calendar feb = at(10, 9);
			int steps = 0;
			for (; feb.get(Calendar.MONTH) != Calendar.FEBRUARY; steps++)
				feb.add(Calendar.MONTH, 1);
			event("Ski", 0, feb);
			CalendarMonth month = Robolectric.buildActivity(CalendarMonth.class).setup().visible().get();
			while (steps-- > 0)
				month.onForward(null);
			// February has no 30th, yet its own 10th must still carry the bell.
			assertTrue(field(cell((CalendarView) month.findViewById(R.id.calendar), 10), "mAlarm") != null);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** EventList: "type" 3 lists the received invitations (type 4), 4 the replies (type 5); a row
	 *  opens EventActivity at its time with the list type, whose low bits pick the type spinner. */
	@Test
	public void eventListsPendingAndReplies() throws Exception {
		// Type 4 is a received invitation and type 5 a reply; the type 0 event must appear in
		// neither list.
		event("Invited", 4, at(20, 9));
		Calendar answered = at(21, 14);
		answered.set(Calendar.MINUTE, 35);
		event("Answered", 5, answered);
		event("Own", 0, at(22, 11));
		// Each pair is the EventList type asked for and the event type its one row must open with.
		int[][] cases = { { 3, 4 }, { 4, 5 } };
		String[] subjects = { "Invited", "Answered" };
		for (int i = 0; i < 2; i++) {
			Intent intent = new Intent(mCtx, EventList.class).putExtra("type", cases[i][0]);
			EventList list = Robolectric.buildActivity(EventList.class, intent).setup().get();
			ListView rows = (ListView) list.findViewById(R.id.list);
			assertEquals(1, rows.getCount());
			// A row is the time, a tab and the subject; only the subject end is compared.
			assertTrue(((String) rows.getItemAtPosition(0)).endsWith("\t" + subjects[i]));
			shadowOf(rows).performItemClick(0);
			Intent open = shadowOf(list).getNextStartedActivity();
			assertEquals(cases[i][1], open.getIntExtra("type", -1));
			// Unlike the day view, the list passes the time zero-padded, including the minutes.
			assertEquals(i == 0 ? "09:00" : "14:35", open.getStringExtra("time"));
			EventActivity event = Robolectric.buildActivity(EventActivity.class, open).setup().visible().get();
			// The activity loads the event through the looper, so it must idle before the fields
			// are read.
			shadowOf(event.getMainLooper()).idle();
			assertEquals(subjects[i], ((TextView) event.findViewById(R.id.subject)).getText().toString());
			assertEquals(cases[i][1], ((Spinner) event.findViewById(R.id.type)).getSelectedItemPosition());
		}
		Intent masked = new Intent(mCtx, EventActivity.class).putExtra("type", 12);
		EventActivity event = Robolectric.buildActivity(EventActivity.class, masked).setup().get();
		// 12 is 8 + 4 and the spinner shows 4, so the bit worth 8 is not taken as part of the
		// type.
		assertEquals(4, ((Spinner) event.findViewById(R.id.type)).getSelectedItemPosition());
	}

	/** calendar_mnu: repeat and warning dialogs (OK keeps the choice, cancel not), pending, new event,
	 *  today and month. */
	@Test
	public void calendarMenu() throws Exception {
		CalendarMonth month = Robolectric.buildActivity(CalendarMonth.class).setup().get();
		shadowOf(month).clickMenuItem(R.id.repeat);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		// The repeat dialog opens on the stored repeats value.
		assertEquals(EventAgent.getRepeats(), spinner.getSelectedItemPosition());
		spinner.setSelection(2);
		dialog.findViewById(R.id.ok).performClick();
		// OK stores the spinner's position as the new repeats value.
		assertEquals(2, EventAgent.getRepeats());

		shadowOf(month).clickMenuItem(R.id.warning);
		dialog = ShadowDialog.getLatestDialog();
		spinner = (Spinner) dialog.findViewById(R.id.spinner);
		int warning = EventAgent.getWarning();
		spinner.setSelection(5);
		dialog.findViewById(R.id.cancel).performClick();
		// Cancel leaves the stored warning as it was even though the spinner moved.
		assertEquals(warning, EventAgent.getWarning());
		shadowOf(month).clickMenuItem(R.id.warning);
		dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner)).setSelection(5);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(5, EventAgent.getWarning());

		shadowOf(month).clickMenuItem(R.id.calendarevent);
		assertEquals(EventActivity.class.getName(), shadowOf(month).getNextStartedActivity().getComponent().getClassName());
		// Each pair is a menu item and the view it asks AmailActivity for: pending list 3, today
		// 1, month 0, all on calendar tab 1.
		int[][] views = { { R.id.pending, 3 }, { R.id.calendartoday, 1 }, { R.id.calendarmonth, 0 } };
		for (int[] v : views) {
			shadowOf(month).clickMenuItem(v[0]);
			// Each click's intent is taken off the queue, so the next loop pass sees only its own
			// start.
			Intent tab = shadowOf(month).getNextStartedActivity();
			assertEquals(AmailActivity.class.getName(), tab.getComponent().getClassName());
			assertEquals(v[1], tab.getIntExtra("view", -1));
			assertEquals(1, tab.getIntExtra("viewtab", -1));
		}
		// Switching to one of these views finishes the month screen.
		assertTrue(month.isFinishing());
	}
}
