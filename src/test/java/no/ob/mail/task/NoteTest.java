/*
 * Runs the notes screens through Robolectric. NotesList starts Note activities, which `write`
 * fills in and TaskTest's `quit` closes through the back-key dialog, and the tests check the list
 * rows and the rows NoteAgent reads from the database. The first test creates two notes, edits
 * one, re-sorts the list and deletes by position. The second starts a GreenMail server, sends a
 * note from account a, and opens it on a fresh database as account b through Received.
 */
package no.ob.mail.task;

import static no.ob.mail.task.TaskTest.date;
import static no.ob.mail.task.TaskTest.quit;
import static no.ob.mail.task.TaskTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.contacts.ImgText;

/** NotesList and Note as a user runs them, and a note sent to another account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NoteTest {
	private Context mCtx;
	/**
	 * Started only by the sending test, which is why tearDown stops it only when it is not null.
	 */
	private GreenMail mMail;

	@Before
	public void setUp() throws Exception {
		// Runs before any agent or activity is built, so each test gets fresh app singletons
		// instead of state left by an earlier test.
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (mMail != null)
			mMail.stop();
	}

	private Note note(Intent intent) {
		// Checks the started intent's target first, so a wrong screen fails here with a clear
		// mismatch.
		assertEquals(Note.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Note.class, intent).setup().get();
	}

	private Note write(Note note, String name, int category, int day, String body) {
		((EditText) note.findViewById(R.id.name)).setText(name);
		((Spinner) note.findViewById(R.id.category)).setSelection(category);
		// The month is zero-based, as DatePickerDialog takes it, so month 5 with day 12 is shown
		// as 12.06.2030.
		date(note, R.id.date, 2030, 5, day);
		((EditText) note.findViewById(R.id.text)).setText(body);
		return note;
	}

	private String row(NotesList list, int position) {
		// A row's text is the name, a tab, then the date as dd.MM.yyyy, for example
		// "Minutes\t12.06.2030".
		return ((ImgText) list.mList.getAdapter().getItem(position)).getText();
	}

	@Test
	public void createEditSortAndDelete() throws Exception {
		ActivityController<NotesList> ctl = Robolectric.buildActivity(NotesList.class).setup();
		NotesList list = ctl.get();
		shadowOf(list).clickMenuItem(R.id.notecompose);
		quit(write(note(shadowOf(list).getNextStartedActivity()), "Minutes", 1, 12, "We met"), R.id.save);
		// Keeps the two saves on different millisecond ticks, as the task tests do where a new
		// item's Uid is the clock.
		Thread.sleep(2);
		quit(write(note(new Intent(mCtx, Note.class)), "Ideas", 0, 3, "Many"), R.id.save);
		// Pausing and resuming makes the list refill with the second note included.
		ctl.pause().resume();
		assertEquals("Minutes\t12.06.2030", row(list, 0));

		list.onItemClick(list.mList, null, 0, 0);
		Note note = note(shadowOf(list).getNextStartedActivity());
		assertEquals("Minutes", text(note, R.id.name));
		assertEquals(1, ((Spinner) note.findViewById(R.id.category)).getSelectedItemPosition());
		assertEquals("12.06.2030", text(note, R.id.date));
		assertTrue(text(note, R.id.text).contains("We met"));
		quit(write(note, "Minutes 12 June", 1, 13, "We met twice"), R.id.save);
		// Reads row 0 straight from the database. START holds the ISO form 2030-06-13, not the
		// 13.06.2030 the screen shows.
		Cursor rs = NoteAgent.getInstance(mCtx).getSelected(0);
		assertTrue(rs.moveToFirst());
		assertEquals("Minutes 12 June", rs.getString(NoteAgent.SUBJECT));
		assertTrue(rs.getString(NoteAgent.START).startsWith("2030-06-13"));
		assertTrue(rs.getString(NoteAgent.BODY).contains("We met twice"));
		rs.close();

		// Sorted by date and one press of the direction item the rows swap; open and delete go by
		// the new positions.
		shadowOf(list).clickMenuItem(R.id.sortday);
		shadowOf(list).clickMenuItem(R.id.sorting);
		assertTrue(row(list, 0).startsWith("Ideas"));
		// Ideas, dated 3 June, is now row 0, so position 1 must open the edited Minutes note.
		assertTrue(list.onContextItemSelected(TestMail.contextItem(R.id.open, 1)));
		assertEquals("Minutes 12 June", text(note(shadowOf(list).getNextStartedActivity()), R.id.name));
		// Deleting position 0 removes Ideas and refills at once, leaving only Minutes.
		assertTrue(list.onContextItemSelected(TestMail.contextItem(R.id.delete, 0)));
		assertEquals(1, list.mList.getAdapter().getCount());
		assertTrue(row(list, 0).startsWith("Minutes"));
		// Deletes the last note from its own screen through the dialog. The list shows the change
		// only after the pause and resume that follow.
		quit(note(new Intent(mCtx, Note.class).putExtra("selected", 0)), R.id.delete);
		ctl.pause().resume();
		assertEquals(0, list.mList.getAdapter().getCount());
	}

	@Test
	public void noteSentByOneAccountIsReceivedByAnother() throws Exception {
		mMail = TestMail.start();
		// Account a on the loopback server with incoming type 0. It is the sender.
		TestMail.account(mCtx, mMail, "a@localhost", "pwa", 0);
		Note note = write(note(new Intent(mCtx, Note.class)), "Recipe", 0, 1, "Flour and water");
		quit(note, R.id.send);
		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, shadowOf(note).getNextStartedActivity()).setup().get();
		((EditText) rxd.findViewById(R.id.receiver)).setText("b@localhost");
		rxd.findViewById(R.id.add).performClick();
		quit(rxd, R.id.send);
		// Waits up to 5000 ms for the one mail to reach the server.
		assertTrue(mMail.waitForIncomingEmail(5000, 1));

		// Acts as another device: a fresh database with only account b, which then fetches the
		// mail and opens its attachment.
		Received.reset(mCtx);
		TestMail.account(mCtx, mMail, "b@localhost", "pwb", 0);
		Received.open(mCtx);
		Cursor rs = NoteAgent.getInstance(mCtx).query("SELECT E.Subject, E.Type, M.Pending, E.Body FROM Event E, Message M WHERE M.Id = E.MsgId");
		assertTrue(rs.moveToFirst());
		assertEquals("Recipe", rs.getString(0));
		// Pending until accepted, which gives it the note type.
		assertEquals(4, rs.getInt(1));
		assertEquals(7, rs.getInt(2));
		assertTrue(rs.getString(3).contains("Flour and water"));
		// Exactly one Event row must come from the received note.
		assertFalse(rs.moveToNext());
		rs.close();
	}
}
