package no.ob.common.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * iCalendar written by IcalWriter (EventAgent, Agents) is read back by IcalReader as Agents.handleMail does.
 */
@RunWith(RobolectricTestRunner.class)
public class IcalTest {
	private static IcalReader read(ByteArrayOutputStream os, int type) throws Exception {
		IcalReader icr = new IcalReader();
		assertEquals(type, icr.read(new ByteArrayInputStream(os.toByteArray())));
		return icr;
	}

	@Test
	public void requestAndFreeBusyReplyReadBack() throws Exception {
		// A request as EventAgent.createRequest writes it: attendees ';'-joined, one line each
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IcalWriter icw = new IcalWriter(os);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(1700000000000L);
		icw.putMethod("REQUEST");
		icw.putSeqNo(3);
		icw.put("UID", "uid-1");
		icw.putCalendar("DTSTART", start);
		icw.put("SUMMARY", "Meeting");
		icw.put("DESCRIPTION", "<p>Agenda</p>\n<p>Lunch</p>\n");
		icw.put("ATTENDEE", "a@example.com;b@example.com");
		icw.write(Icalendar.VEVENT);
		IcalReader icr = read(os, Icalendar.VEVENT);
		assertEquals("REQUEST", icr.getMethod());
		assertEquals(3, icr.getInt("SEQUENCE"));
		assertEquals("Meeting", icr.get("SUMMARY"));
		assertEquals("<p>Agenda</p>\n<p>Lunch</p>\n", icr.get("DESCRIPTION"));
		assertEquals(start.getTimeInMillis(), icr.getCalendar("DTSTART").getTimeInMillis());
		assertEquals("a@example.com;b@example.com", icr.getRaw("ATTENDEE"));
		assertEquals("b@example.com", icr.get("ATTENDEE"));

		// The free/busy reply (Agents.handleFreeBusy) carries every busy period of its list
		os = new ByteArrayOutputStream();
		icw = new IcalWriter(os);
		icw.reply(icr);
		ArrayList<String> busy = new ArrayList<String>();
		busy.add(icw.dtFormat(start) + "/" + icw.dtFormat(start));
		start.add(Calendar.HOUR, 2);
		busy.add(icw.dtFormat(start) + "/" + icw.dtFormat(start));
		icw.put("FREEBUSY", busy);
		icw.write(Icalendar.VFREEBUSY);
		icr = read(os, Icalendar.VFREEBUSY);
		assertEquals("REPLY", icr.getMethod());
		assertEquals(4, icr.getInt("SEQUENCE"));
		Calendar[] periods = icr.getCalendars("FREEBUSY");
		assertEquals(4, periods.length);
		assertEquals(start.getTimeInMillis(), periods[3].getTimeInMillis());
	}

	@Test
	public void toDoWithAlarmAndFoldedLines() throws Exception {
		// A to-do always carries its nested alarm; it still reads as a to-do (Agents.handleMail case 2)
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IcalWriter icw = new IcalWriter(os);
		icw.put("SUMMARY", "Task");
		icw.put("TRIGGER", "-PT15M");
		icw.write(Icalendar.VTODO);
		assertEquals("Task", read(os, Icalendar.VTODO).get("SUMMARY"));

		// Folded lines from other clients lose only the folding space; parameters after ';' in a name are dropped
		os = new ByteArrayOutputStream();
		os.write(("BEGIN:VCALENDAR\r\nMETHOD:CANCEL\r\nBEGIN:VJOURNAL\r\nDESCRIPTION:a long\r\n  note\r\n text\r\n"
				+ "DTSTART;TZID=Europe/Oslo:20240102T030405\r\nEND:VJOURNAL\r\nEND:VCALENDAR\r\n").getBytes());
		IcalReader icr = read(os, Icalendar.VJOURNAL);
		assertEquals("CANCEL", icr.getMethod());
		assertEquals("a long notetext", icr.get("DESCRIPTION"));
		assertEquals(2, icr.getCalendar("DTSTART").get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void otherClientsFreeBusy() throws Exception {
		// A period may end in a duration, an offset west of GMT is negative, a blank line may trail
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(("BEGIN:VCALENDAR\r\nBEGIN:VFREEBUSY\r\nTZOFFSETFROM:-0500\r\nFREEBUSY:20240102T030405Z/PT1H\r\n"
				+ "END:VFREEBUSY\r\nEND:VCALENDAR\r\n\r\n").getBytes());
		IcalReader icr = read(os, Icalendar.VFREEBUSY);
		assertEquals(-500, icr.getInt("TZOFFSETFROM"));
		assertEquals(2, icr.getCalendars("FREEBUSY")[1].get(Calendar.DAY_OF_MONTH));
	}
}
