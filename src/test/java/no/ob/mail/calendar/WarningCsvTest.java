package no.ob.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.HandlerThread;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import no.ob.common.util.FileUtils;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.service.MailService;

/** Calendar: event warnings (timeout, eventHandling, MailService) and the
 *  CSV export and import from the calendar menu. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = TestMail.PublicDir.class)
public class WarningCsvTest {
	private Context mCtx;
	private EventAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		mAgent = EventAgent.getInstance(mCtx);
	}

	/** Saves an event starting this many minutes from now with the warning at this index */
	private void event(String subject, int minutes, int warning) throws Exception {
		Thread.sleep(2); // the message Uid is the millisecond clock
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, minutes);
		mAgent.save(0, subject, 0, 1, "", "", start, start, 0, warning, 1);
	}

	/** An event whose warning time (start minus warning) has come is marked once and notified; one
	 *  without warning or not yet due is not; MailService runs the check. */
	@Test
	public void warnsOnceWhenWarningTimeHasCome() throws Exception {
		event("Due", 30, 4); // warned an hour before, starts in half an hour
		event("Later", 180, 4);
		event("Silent", 30, 0);
		assertEquals(1, mAgent.timeout());
		assertEquals(0, mAgent.timeout());
		Cursor rs = mAgent.query("SELECT Subject FROM Event WHERE Status = 5");
		rs.moveToFirst();
		assertEquals(1, rs.getCount());
		assertEquals("Due", rs.getString(0));
		rs.close();

		event("Soon", 10, 2);
		mAgent.eventHandling();
		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("1 event warning(s)", shadowOf(posted.get(0)).getContentTitle().toString());
		nm.cancelAll();

		GreenMail server = TestMail.start();
		try {
			TestMail.account(mCtx, server, "me@localhost", "pw", Agents.InTypes.POP3);
			event("Next", 1, 1);
			ServiceController<MailService> sc = Robolectric.buildService(MailService.class).create().startCommand(0, 1);
			Field f = MailService.class.getDeclaredField("mThread");
			f.setAccessible(true);
			shadowOf(((HandlerThread) f.get(sc.get())).getLooper()).idle();
			assertEquals(1, shadowOf(nm).getAllNotifications().size());
			sc.destroy();
		} finally {
			server.stop();
		}
	}

	/** Export writes the calendar's events to ob/Calendar.csv; import reads them back, quotes
	 *  removed; a line with too few fields is skipped. */
	@Test
	public void exportsAndImportsCsv() throws Exception {
		event("Say \"hi\"", 60, 4);
		CalendarMonth month = Robolectric.buildActivity(CalendarMonth.class).setup().get();
		shadowOf(month).clickMenuItem(R.id.exportFile);
		File file = FileUtils.externalPath("ob/Calendar.csv");
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(2, lines.size());
		assertEquals(22, lines.get(0).split(",").length);
		assertTrue(lines.get(0).startsWith("\"Subject\",\"Start Date\",\"Start Time\","));
		Cursor rs = mAgent.query("SELECT Subject, Start, Stop, Notify, Category FROM Event");
		rs.moveToFirst();
		String start = rs.getString(1);
		assertTrue(lines.get(1).startsWith("\"Say \"hi\"\",\"" + start + "\",\"" + rs.getString(2) + "\",\"3600\",\"\","));
		assertEquals("\"1\"", lines.get(1).split(",")[11]);
		rs.close();

		Files.write(file.toPath(), (lines.get(0) + "\n" + lines.get(1) + "\n'It''s',\"2027-01-02 10:00:00.0\",x,0,,,,,,,,0\n"
				+ "\"Short\",\"2027-01-03 10:00:00.0\"\n").getBytes());
		mAgent.sqlExec("DELETE FROM Event");
		shadowOf(month).clickMenuItem(R.id.importFile);
		rs = mAgent.query("SELECT Subject, Start, Notify, Category, Type FROM Event ORDER BY Start");
		assertEquals(2, rs.getCount());
		rs.moveToFirst();
		assertEquals("Say \"hi\"", rs.getString(0));
		assertEquals(start, rs.getString(1));
		assertEquals(3600, rs.getInt(2));
		assertEquals(1, rs.getInt(3));
		assertEquals(0, rs.getInt(4));
		rs.moveToNext();
		assertEquals("It's", rs.getString(0));
		assertEquals("2027-01-02 10:00:00.0", rs.getString(1));
		rs.close();
	}

	/** A subject with a comma is exported quoted and read back whole by the import. */
	@Test
	public void importsCommaInQuotedField() throws Exception {
		event("Budsjett, Q1", 60, 4);
		CalendarMonth month = Robolectric.buildActivity(CalendarMonth.class).setup().get();
		shadowOf(month).clickMenuItem(R.id.exportFile);
		mAgent.sqlExec("DELETE FROM Event");
		shadowOf(month).clickMenuItem(R.id.importFile);
		Cursor rs = mAgent.query("SELECT Subject, Notify FROM Event");
		assertTrue(rs.moveToFirst());
		assertEquals("Budsjett, Q1", rs.getString(0));
		assertEquals(3600, rs.getInt(1));
		rs.close();
	}
}
