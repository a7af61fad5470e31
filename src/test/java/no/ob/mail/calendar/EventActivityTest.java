/*
 * Runs EventActivity through Robolectric on events kept by EventAgent and checks what lands in the
 * Event, Message and Contact tables with plain SQL. The activity opens on the day and hour given
 * in the var and time extras, where var's month counts from 0. Back, or the up button, brings up
 * the event dialog, whose save, delete and cancel buttons decide what is written before the
 * activity finishes. The tests cover a repeated event with a warning, editing and deleting one
 * event in place, a type choice after a restart, and a picture result going into the body.
 */
package no.ob.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import no.ob.common.edit.ObEditText;
import no.ob.mail.R;
import no.ob.mail.TestMail;

/** EventActivity creates, edits and deletes events, with repeats and warning time. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
	private Context mCtx;
	private EventAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		mAgent = EventAgent.getInstance(mCtx);
	}

	private EventActivity open(String var, String time) {
		Intent intent = new Intent(mCtx, EventActivity.class).putExtra("var", var).putExtra("time", time);
		// var is day.month.year with a zero-based month; time is H:MM.
		return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
	}

	/** Back opens the event dialog */
	private static Dialog back(EventActivity activity) {
		// Back does not close the screen; it raises the dialog, returned here as the latest one
		// shown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(EventActivity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** A new event at the chosen day and hour, repeated 3 times weekly, warned an hour before */
	@Test
	public void createsRepeatedEventWithWarning() throws Exception {
		EventActivity activity = open("20.5.2027", "9:00");
		// Month 5 in var is shown as 06, since var's month counts from 0.
		assertEquals("Start 20.06.2027", text(activity, R.id.startdate));
		assertEquals("09:00", text(activity, R.id.starttime));
		// A new event ends one hour after its start by default.
		assertEquals("10:00", text(activity, R.id.endtime));
		((EditText) activity.findViewById(R.id.subject)).setText("Dentist");
		((EditText) activity.findViewById(R.id.where)).setText("Main street");
		((Spinner) activity.findViewById(R.id.category)).setSelection(1);
		((CheckBox) activity.findViewById(R.id.repeat)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.notify)).setChecked(true);
		Dialog dialog = back(activity);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.repeatctl).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.prewarnctl).getVisibility());
		// The accept or reject choice is shown only for a pending invitation, not for one's own
		// new event.
		assertEquals(View.GONE, dialog.findViewById(R.id.pending).getVisibility());
		((Spinner) dialog.findViewById(R.id.repeats)).setSelection(3);
		((Spinner) dialog.findViewById(R.id.delay)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.prewarn)).setSelection(4);
		// Repeats position 3 must yield three rows, delay position 2 a weekly period, and prewarn
		// position 4 one hour, as the stored values below show.
		dialog.findViewById(R.id.save).performClick();
		assertTrue(activity.isFinishing());

		// Ordered by start, so row k is the k-th repeat.
		Cursor rs = mAgent.query("SELECT Subject, Type, Category, At, Repeat, Notify, Start, Stop, MsgId FROM Event ORDER BY Start");
		assertEquals(3, rs.getCount());
		long first = 0;
		for (int k = 0; rs.moveToNext(); k++) {
			assertEquals("Dentist", rs.getString(0));
			assertEquals(0, rs.getInt(1));
			assertEquals(1, rs.getInt(2));
			assertEquals("Main street", rs.getString(3));
			// Repeat is stored in seconds: 604 800 = 7 × 24 × 3600; Notify is 3600 s, one hour.
			assertEquals(604800, rs.getInt(4));
			assertEquals(3600, rs.getInt(5));
			// Start and Stop are stored as text in a form Timestamp.valueOf parses.
			long start = Timestamp.valueOf(rs.getString(6)).getTime();
			if (k == 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(start);
				assertEquals(20, cal.get(Calendar.DAY_OF_MONTH));
				assertEquals(Calendar.JUNE, cal.get(Calendar.MONTH));
				assertEquals(9, cal.get(Calendar.HOUR_OF_DAY));
				first = start;
			}
			// Each repeat starts exactly 604 800 000 ms after the first, and each ends 3 600 000
			// ms after its start.
			assertEquals(first + k * 604800000L, start);
			assertEquals(start + 3600000L, Timestamp.valueOf(rs.getString(7)).getTime());
			// All three repeats share the one message row with id 1.
			assertEquals(1, rs.getInt(8));
		}
		rs.close();

		// Opened again, the event shows its values: repeat and warning boxes ticked
		activity = open("27.5.2027", "9:00");
		assertEquals("Dentist", text(activity, R.id.subject));
		assertEquals(1, ((Spinner) activity.findViewById(R.id.category)).getSelectedItemPosition());
		assertTrue(((CheckBox) activity.findViewById(R.id.repeat)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.notify)).isChecked());
		assertEquals("Start 27.06.2027", ((Button) activity.findViewById(R.id.startdate)).getText().toString());
		// and its dialog its weekly period, which saving keeps
		dialog = back(activity);
		// The dialog restores the weekly delay, so saving again keeps 604 800 and no other Repeat
		// value.
		assertEquals(2, ((Spinner) dialog.findViewById(R.id.delay)).getSelectedItemPosition());
		dialog.findViewById(R.id.save).performClick();
		rs = mAgent.query("SELECT DISTINCT Repeat FROM Event");
		assertEquals(1, rs.getCount());
		rs.moveToFirst();
		assertEquals(604800, rs.getInt(0));
		rs.close();
	}

	/** Editing updates the same row; delete removes the event with its message and attenders only */
	@Test
	public void editsAndDeletes() throws Exception {
		Calendar start = Calendar.getInstance();
		// Month index 2 here matches var "3.2.2027" below, since both count months from 0.
		start.set(2027, Calendar.MARCH, 3, 14, 0);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 2);
		mAgent.save(0, "Meeting", 0, 0, "Office", "", start, end, 0, 0, 1);
		// getLastEvent gives the id of the row just saved, used later to check that an edit keeps
		// it.
		int meeting = mAgent.getLastEvent();
		Thread.sleep(2); // the message Uid is the millisecond clock
		start.add(Calendar.DAY_OF_MONTH, 1);
		mAgent.save(0, "Other", 0, 0, "", "", start, end, 0, 0, 1);
		int other = mAgent.getLastEvent();
		// The first contact in this fresh database gets id 1, the id passed to addReceiver.
		mAgent.sqlExec("INSERT INTO Contact (Email) VALUES ('ann@localhost')");
		mAgent.addReceiver(meeting, 1);
		mAgent.addReceiver(other, 1);

		EventActivity activity = open("3.2.2027", "14:00");
		assertEquals("Meeting", text(activity, R.id.subject));
		assertEquals("Office", text(activity, R.id.where));
		// The event was saved without a warning, so the notify box stays unticked.
		assertFalse(((CheckBox) activity.findViewById(R.id.notify)).isChecked());
		((EditText) activity.findViewById(R.id.subject)).setText("Board meeting");
		back(activity).findViewById(R.id.save).performClick();
		Cursor rs = mAgent.query("SELECT Id, Subject, At FROM Event ORDER BY Id");
		// Saving an edit updates the existing row, so there are still two events and the first
		// keeps its id and location.
		assertEquals(2, rs.getCount());
		rs.moveToFirst();
		assertEquals(meeting, rs.getInt(0));
		assertEquals("Board meeting", rs.getString(1));
		assertEquals("Office", rs.getString(2));
		rs.close();

		activity = open("3.2.2027", "14:00");
		shadowOf(activity).clickMenuItem(android.R.id.home); // the up button opens the same dialog
		// Delete removes only this event: the other keeps its one receiver and its message,
		// leaving one row in Message.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertTrue(activity.isFinishing());
		rs = mAgent.query("SELECT Id FROM Event");
		assertEquals(1, rs.getCount());
		rs.moveToFirst();
		assertEquals(other, rs.getInt(0));
		rs.close();
		assertEquals(1, mAgent.fillReceiver(other).getCount());
		rs = mAgent.query("SELECT COUNT(*) FROM Message");
		rs.moveToFirst();
		assertEquals(1, rs.getInt(0));
		rs.close();

		// Cancel leaves the event as it was
		activity = open("4.2.2027", "14:00");
		((EditText) activity.findViewById(R.id.subject)).setText("Changed");
		back(activity).findViewById(R.id.cancel).performClick();
		assertTrue(activity.isFinishing());
		// start now lies on the other event's day, so getSelected returns that event with its
		// subject unchanged by the cancelled edit.
		rs = mAgent.getSelected(start, -1);
		rs.moveToFirst();
		assertEquals("Other", rs.getString(EventAgent.SUBJECT));
		rs.close();
	}

	/** Back from another screen, the type chosen next loads its event */
	@Test
	public void typeSpinnerLoadsAfterRestart() throws Exception {
		Calendar start = Calendar.getInstance();
		start.set(2027, Calendar.MARCH, 5, 10, 0);
		// Two events at the same moment with types 1 and 2; the type spinner chooses between them.
		mAgent.save(0, "Holiday", 1, 0, "", "", start, start, 0, 0, 1);
		Thread.sleep(2); // the message Uid is the millisecond clock
		mAgent.save(0, "Trip", 2, 0, "", "", start, start, 0, 0, 1);
		Intent intent = new Intent(mCtx, EventActivity.class).putExtra("var", "5.2.2027").putExtra("time", "10:00");
		ActivityController<EventActivity> c = Robolectric.buildActivity(EventActivity.class, intent).setup().visible();
		// The first load runs through the looper and has to finish before the lifecycle restart.
		shadowOf(c.get().getMainLooper()).idle();
		// After the full stop and restart cycle, a spinner change must still load the event of the
		// chosen type.
		c.pause().stop().restart().start().resume();
		shadowOf(c.get().getMainLooper()).idle();
		((Spinner) c.get().findViewById(R.id.type)).setSelection(2);
		// The spinner's listener runs only when the looper idles.
		shadowOf(c.get().getMainLooper()).idle();
		assertEquals("Trip", text(c.get(), R.id.subject));
	}

	/** A picked picture that comes as a "file" extra without a data URI goes into the body */
	@Test
	public void picksPictureFromFileExtra() throws Exception {
		EventActivity activity = open("1.0.2027", "9:00");
		shadowOf(activity).clickMenuItem(R.id.picture);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// The result carries only the file path extra and no data URI.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/map.png"));
		String html = ((ObEditText) activity.findViewById(R.id.body)).getHtml();
		// The html is the failure message, so a mismatch shows the body.
		assertTrue(html, html.contains("map.png"));
	}
}
