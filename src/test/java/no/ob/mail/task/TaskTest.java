/*
 * Runs the task screens under Robolectric. TasksList starts Task activities, fields are set
 * through the widgets and the date picker, and the tests check both the list rows and the Event
 * rows through TaskAgent. The static helpers `quit`, `date` and `text` are shared with NoteTest.
 * Each test first resets the app's singletons and then takes a fresh TaskAgent. The tests cover
 * create, edit, cancel and delete; sorting and deleting by position; CSV export and import through
 * the external "ob/task.csv"; parsing a received to-do; and sending a task to a second account
 * over GreenMail, where the receiver's Event and Message rows are checked.
 */
package no.ob.mail.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import no.ob.common.util.FileUtils;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.contacts.ImgText;

/** TasksList and Task as a user runs them, and a task sent to another account. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = TestMail.PublicDir.class)
public class TaskTest {
	private Context mCtx;
	private TaskAgent mAgent;
	/**
	 * Only the sending test starts the server. tearDown checks for null.
	 */
	private GreenMail mMail;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		// Taken after the reset, so this agent belongs to the fresh singleton set. The send test
		// takes it again after Received.reset for the same reason.
		mAgent = TaskAgent.getInstance(mCtx);
	}

	@After
	public void tearDown() {
		if (mMail != null)
			mMail.stop();
	}

	/** Back opens the save/send/delete/cancel dialog; clicks the button with the given id there. */
	static void quit(Activity activity, int button) {
		// The back key does not close the activity at once. It opens the dialog that holds save,
		// send, delete and cancel.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The dialog is taken as the most recent one shown, so no other dialog may open between
		// the key press and this line.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Runs the work the click posted, so saves and finishing are done before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the date button and sets the date in the picker it opens. */
	static void date(Activity activity, int button, int year, int month, int day) {
		activity.findViewById(button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based: month 0 is January and month 4 is May.
		picker.updateDate(year, month, day);
		// The positive button hands the date to the activity. Without it the picker's value is not
		// applied.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Task task(Intent intent) {
		assertEquals(Task.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Task.class, intent).setup().get();
	}

	private String row(TasksList list, int position) {
		return ((ImgText) list.mList.getAdapter().getItem(position)).getText();
	}

	private Object[] stored(int id) {
		// The id is appended to the SQL directly. Rows are limited to Type 6 with that Id, and the
		// assertion fails when none match.
		Cursor rs = mAgent.query("SELECT Subject, Category, Priority, Start, Stop, Body FROM Event WHERE Type = 6 AND Id = " + id);
		assertTrue(rs.moveToFirst());
		// Start and Stop are cut to their first 10 characters, the yyyy-MM-dd part, so time of day
		// never affects the comparisons.
		Object[] o = { rs.getString(0), rs.getInt(1), rs.getInt(2), rs.getString(3).substring(0, 10), rs.getString(4).substring(0, 10), rs.getString(5) };
		rs.close();
		return o;
	}

	@Test
	public void createEditAndDelete() {
		ActivityController<TasksList> ctl = Robolectric.buildActivity(TasksList.class).setup();
		TasksList list = ctl.get();
		shadowOf(list).clickMenuItem(R.id.taskcompose);
		Task task = task(shadowOf(list).getNextStartedActivity());
		((EditText) task.findViewById(R.id.name)).setText("Report");
		((Spinner) task.findViewById(R.id.category)).setSelection(1);
		((Spinner) task.findViewById(R.id.priority)).setSelection(2);
		// January 15 as start and February 20 as stop, stored later as 2030-01-15 and 2030-02-20.
		date(task, R.id.start, 2030, 0, 15);
		date(task, R.id.stop, 2030, 1, 20);
		((EditText) task.findViewById(R.id.text)).setText("Write it");
		quit(task, R.id.save);
		// Saving through the dialog finishes the Task activity.
		assertTrue(task.isFinishing());

		ctl.pause().resume();
		assertEquals("Report\t15.01.2030", row(list, 0));
		// Maps list position 0 to its database id, so the same row can be read back after later
		// edits.
		int id = mAgent.getId(0);
		Object[] s = stored(id);
		assertEquals("Report 1 2 2030-01-15 2030-02-20", s[0] + " " + s[1] + " " + s[2] + " " + s[3] + " " + s[4]);
		assertTrue((String) s[5], ((String) s[5]).contains("Write it"));

		list.onItemClick(list.mList, null, 0, 0);
		task = task(shadowOf(list).getNextStartedActivity());
		assertEquals("Report", text(task, R.id.name));
		assertEquals(2, ((Spinner) task.findViewById(R.id.priority)).getSelectedItemPosition());
		((EditText) task.findViewById(R.id.name)).setText("Final report");
		// Month 2 is March, so the stop date becomes 2030-03-01 while the start stays unchanged.
		date(task, R.id.stop, 2030, 2, 1);
		quit(task, R.id.save);
		s = stored(id);
		assertEquals("Final report 2030-03-01", s[0] + " " + s[4]);

		// Cancel leaves the task as it was; delete in the dialog removes it.
		task = task(new Intent(mCtx, Task.class).putExtra("selected", 0));
		((EditText) task.findViewById(R.id.name)).setText("Changed");
		quit(task, R.id.cancel);
		// Cancel dropped the typed name "Changed", so the stored subject is still the edited one.
		assertEquals("Final report", stored(id)[0]);
		quit(task(new Intent(mCtx, Task.class).putExtra("selected", 0)), R.id.delete);
		ctl.pause().resume();
		assertEquals(0, list.mList.getAdapter().getCount());
	}

	@Test
	public void sortDeleteExportAndImport() throws Exception {
		java.util.Calendar c = java.util.Calendar.getInstance();
		String[] subjects = { "Bravo", "Alfa", "Charlie" };
		for (int i = 0; i < 3; i++) {
			// Dates go 10, 9, 8 January: Bravo is on the 10th, Alfa on the 9th and Charlie on the
			// 8th.
			c.set(2030, 0, 10 - i);
			// Id -1 makes a new task. The category i / 2 gives 0, 0, 1, so only Charlie is in
			// category 1. Start and stop share the same date.
			mAgent.save(-1, subjects[i], i / 2, 0, c, c, "");
			// A new task's Message Uid is the millisecond clock.
			Thread.sleep(2);
		}
		ActivityController<TasksList> ctl = Robolectric.buildActivity(TasksList.class).setup();
		TasksList list = ctl.get();
		assertTrue(row(list, 0).startsWith("Charlie"));
		// One press of the direction item reverses the order.
		shadowOf(list).clickMenuItem(R.id.sorting);
		assertTrue(row(list, 0).startsWith("Alfa"));
		// A row opens the task it shows, in the order last sorted.
		shadowOf(list).clickMenuItem(R.id.sortcategory);
		// Under the category sort, Charlie, the only task in category 1, is at position 2.
		list.onContextItemSelected(TestMail.contextItem(R.id.open, 2));
		assertEquals("Charlie", text(task(shadowOf(list).getNextStartedActivity()), R.id.name));
		shadowOf(list).clickMenuItem(R.id.sortday);
		// By day, the order is Charlie on the 8th, Alfa on the 9th and Bravo on the 10th.
		assertEquals("Charlie\t08.01.2030", row(list, 0));

		// Deleting by position refills at once, so the next positions match the rows again.
		list.onContextItemSelected(TestMail.contextItem(R.id.delete, 1));
		// Position 1 was Alfa. After the refill Bravo moves up to position 1, so the next delete
		// at position 1 removes Bravo.
		assertEquals(2, list.mList.getAdapter().getCount());
		assertTrue(row(list, 1).startsWith("Bravo"));
		list.onContextItemSelected(TestMail.contextItem(R.id.delete, 1));
		assertEquals(1, list.mList.getAdapter().getCount());

		// Export, then import what was exported: the task comes back with its dates and category.
		File csv = FileUtils.externalPath("ob/task.csv");
		assertTrue(shadowOf(list).clickMenuItem(R.id.exportFile));
		assertTrue(csv.length() > 0);
		// The last task is removed, so the import below is the only source of the row that comes
		// back.
		list.onContextItemSelected(TestMail.contextItem(R.id.delete, 0));
		assertTrue(shadowOf(list).clickMenuItem(R.id.importFile));
		ctl.pause().resume();
		assertEquals(1, list.mList.getAdapter().getCount());
		assertEquals("Charlie\t08.01.2030", row(list, 0));
		Object[] s = stored(mAgent.getId(0));
		// Category 1 and both dates survive the round trip through the CSV file.
		assertEquals("1 2030-01-08 2030-01-08", s[1] + " " + s[3] + " " + s[4]);
	}

	/** A task whose name has a comma comes back whole from export and import. */
	@Test
	public void importsCommaInQuotedField() throws Exception {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(2030, 0, 8);
		// The comma in the name would split an unquoted CSV field into two.
		mAgent.save(-1, "Kjope maling, pensler", 0, 0, c, c, "");
		ActivityController<TasksList> ctl = Robolectric.buildActivity(TasksList.class).setup();
		assertTrue(shadowOf(ctl.get()).clickMenuItem(R.id.exportFile));
		ctl.get().onContextItemSelected(TestMail.contextItem(R.id.delete, 0));
		assertTrue(shadowOf(ctl.get()).clickMenuItem(R.id.importFile));
		ctl.pause().resume();
		// The whole name is back, so export quoted the field and import kept the comma inside the
		// quotes.
		assertEquals("Kjope maling, pensler\t08.01.2030", row(ctl.get(), 0));
	}

	/** A hand-written CSV with plain fields is imported; completion and cost go out again on export. */
	@Test
	public void importsPlainFieldsAndExportsCompletion() throws Exception {
		File csv = FileUtils.externalPath("ob/task.csv");
		csv.getParentFile().mkdirs();
		// A header line, then one unquoted row with 12 fields: the name, start, stop, category,
		// empty fields, 50, more empty fields, 120 and 1. The apostrophe in the name needs no
		// quoting.
		Files.write(csv.toPath(), "Subject\nTom's list,2030-01-08 10:00:00,2030-01-09 10:00:00,1,,,,50,,,120,1\n".getBytes());
		ActivityController<TasksList> ctl = Robolectric.buildActivity(TasksList.class).setup();
		assertTrue(shadowOf(ctl.get()).clickMenuItem(R.id.importFile));
		ctl.pause().resume();
		assertEquals("Tom's list\t08.01.2030", row(ctl.get(), 0));
		assertTrue(shadowOf(ctl.get()).clickMenuItem(R.id.exportFile));
		// Export writes each field in double quotes, empty ones as "", so the 50, 120 and final 1
		// read in reappear in the same order.
		assertTrue(new String(Files.readAllBytes(csv.toPath())).contains("\"1\",\"\",\"\",\"\",\"50\",\"\",\"\",\"120\",\"1\""));
	}

	/** A to-do from another program, with no METHOD: a quoted name with a colon before the address, an alarm after the start. */
	@Test
	public void receivedToDoKeepsOrganizerAndTrigger() throws Exception {
		// The ORGANIZER's CN is quoted and holds a colon, so the value has to be found after the
		// quoted part. TRIGGER is an absolute time one hour after DTSTART.
		Agents.handleMail(mCtx, "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nUID:t1\r\n"
				+ "ORGANIZER;CN=\"Ola: Sales\":MAILTO:ola@example.no\r\nDTSTART:20300101T100000Z\r\nSUMMARY:Plan\r\n"
				+ "BEGIN:VALARM\r\nTRIGGER;VALUE=DATE-TIME:20300101T110000Z\r\nEND:VALARM\r\nEND:VTODO\r\nEND:VCALENDAR\r\n", "text/calendar");
		Cursor rs = mAgent.query("SELECT M.Organizer, E.Notify FROM Event E, Message M WHERE M.Id = E.MsgId");
		assertTrue(rs.moveToFirst());
		// Only the bare address from MAILTO is kept as organizer, not the CN text.
		assertEquals("ola@example.no 1", rs.getString(0) + " " + rs.getInt(1));
		rs.close();
	}

	/** The picture picker answering without a file leaves the task open. */
	@Test
	public void pictureResultWithoutFile() {
		Task task = task(new Intent(mCtx, Task.class));
		assertTrue(shadowOf(task).clickMenuItem(R.id.picture));
		// RESULT_OK with an empty Intent that carries no data or file.
		shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		// The task is still open, so the missing file did not end the activity.
		assertFalse(task.isFinishing());
	}

	@Test
	public void taskSentByOneAccountIsReceivedByAnother() throws Exception {
		mMail = TestMail.start();
		TestMail.account(mCtx, mMail, "a@localhost", "pwa", 0);
		Task task = task(new Intent(mCtx, Task.class));
		((EditText) task.findViewById(R.id.name)).setText("Budget");
		((EditText) task.findViewById(R.id.text)).setText("Numbers for 2031 i år");
		date(task, R.id.start, 2030, 4, 2);
		// Month 4 is May, so the dates are 2 May and 9 May, checked later as 2030-05-02 and
		// 2030-05-09.
		date(task, R.id.stop, 2030, 4, 9);
		quit(task, R.id.send);
		Intent next = shadowOf(task).getNextStartedActivity();
		assertEquals(RxdAction.class.getName(), next.getComponent().getClassName());
		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, next).setup().get();
		((EditText) rxd.findViewById(R.id.receiver)).setText("b@localhost");
		rxd.findViewById(R.id.add).performClick();
		quit(rxd, R.id.send);
		assertTrue(mMail.waitForIncomingEmail(5000, 1));

		String ics = GreenMailUtil.getBody(mMail.getReceivedMessages()[0]);
		// In DOTALL mode, this keeps only the text after "ORGANIZER:MAILTO:" up to the line end,
		// that is, the address the sender put in the calendar data.
		String organizer = ics.replaceAll("(?s).*ORGANIZER:MAILTO:([^\r\n]*).*", "$1");

		// The receiver is another device: a fresh database with account b.
		Received.reset(mCtx);
		TestMail.account(mCtx, mMail, "b@localhost", "pwb", 0);
		Received.open(mCtx);
		// Taken again because Received.reset cleared the singletons, so the old agent would point
		// at the state from before the reset.
		mAgent = TaskAgent.getInstance(mCtx);
		Cursor rs = mAgent.query("SELECT E.Subject, E.Type, M.Pending, E.Start, E.Stop, E.Body, M.Organizer FROM Event E, Message M WHERE M.Id = E.MsgId");
		assertTrue(rs.moveToFirst());
		assertEquals("Budget", rs.getString(0));
		// Listed as a pending invitation until accepted; accepting gives it the task type.
		assertEquals(4, rs.getInt(1));
		assertEquals(6, rs.getInt(2));
		assertTrue(rs.getString(3).startsWith("2030-05-02"));
		assertTrue(rs.getString(4).startsWith("2030-05-09"));
		// The stored body holds å as the HTML entity &#229;, while the ASCII text around it is
		// unchanged.
		assertTrue(rs.getString(5).contains("Numbers for 2031 i &#229;r"));
		// The receiver keeps the same organizer address the sender wrote into the sent calendar
		// data.
		assertEquals(organizer, rs.getString(6));
		assertFalse(rs.moveToNext());
		rs.close();
	}
}
