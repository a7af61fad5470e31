/*
 * Serialises the properties held by AbstractCalWriter into one iCalendar object. write opens
 * VCALENDAR, emits one component chosen by an Icalendar type code, closes the object and then
 * closes mWriter. Each component method passes a fixed list of names to testWrite, so output order
 * follows those lists. reply pre-loads reply fields from a parsed IcalReader and must run before
 * write.
 */
package no.ob.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class IcalWriter extends AbstractCalWriter implements Icalendar
{
    public IcalWriter ( final OutputStream os )
      {
      super(os);
      }

    public IcalWriter ( final OutputStreamWriter osw )
      {
      super(osw);
      }

    @Override
	public void write(final int aType) throws IOException
    {
    writeHeader();
    // Codes with no case here, such as VCALENDAR, VALARM or VTIMEZONE, fall through and give a
    // VCALENDAR with only header and end lines.
    switch ( aType )
      {
      case Icalendar.VEVENT:
        writeEvent();
        break;
      case Icalendar.VTODO:
        writeToDo();
        break;
      case Icalendar.VJOURNAL:
        writeJournal();
        break;
      case Icalendar.VFREEBUSY:
        writeFreeBusy();
        break;
      }
    writeEnd();

    // Closing here ends the output, so one instance produces one calendar, and a second write call
    // would target a writer already closed.
    mWriter.close();
    }

  private void writeHeader () throws IOException
    {
    mWriter.write("BEGIN:VCALENDAR\r\n");
    mWriter.write("VERSION:2.0\r\n");
    mWriter.write("PRODID://www.calendar-vendor.example/V1.0\r\n");
    // METHOD appears only when one was set, for example through putMethod in reply, which sets
    // REPLY.
    if (mMethod!=null)
      mWriter.write("METHOD:"+mMethod+"\r\n");
    }

  private void writeEnd () throws IOException
    {
    mWriter.write("END:VCALENDAR\r\n");
    }

  private void writeEvent () throws IOException
    {
    mWriter.write("BEGIN:VEVENT\r\n");

    testWrite("UID");
    testWrite("SEQUENCE");
    testWrite("DTSTAMP");
    testWrite("ORGANIZER");
    testWrite("ATTENDEE");
    testWrite("LOCATION");
    testWrite("DTSTART");
    testWrite("DTEND");
    testWrite("SUMMARY");
    testWrite("DESCRIPTION");

    mWriter.write("END:VEVENT\r\n");
    }

  private void writeToDo () throws IOException
    {
    mWriter.write("BEGIN:VTODO\r\n");

    testWrite("DTSTAMP");
    testWrite("SEQUENCE");
    testWrite("UID");
    testWrite("ORGANIZER");
    testWrite("ATTENDEE");
    testWrite("DTSTART");
    testWrite("DTEND");
    testWrite("DUE");
    testWrite("STATUS");
    testWrite("PROGRESS");
    testWrite("SUMMARY");
    testWrite("DESCRIPTION");

    // The VALARM block is nested before END:VTODO, and its BEGIN and END lines are written for
    // every to-do.
    writeAlarm();

    mWriter.write("END:VTODO\r\n");
    }

  private void writeJournal () throws IOException
    {
    mWriter.write("BEGIN:VJOURNAL\r\n");

    testWrite("DTSTAMP");
    testWrite("SEQUENCE");
    testWrite("UID");
    testWrite("ORGANIZER");
    testWrite("STATUS");
    testWrite("CLASS");
    testWrite("CATEGORIES");
    testWrite("SUMMARY");
    testWrite("DESCRIPTION");

    mWriter.write("END:VJOURNAL\r\n");
    }

  private void writeFreeBusy () throws IOException
    {
    mWriter.write("BEGIN:VFREEBUSY\r\n");

    testWrite("DTSTAMP");
    testWrite("SEQUENCE");
    testWrite("ORGANIZER");
    testWrite("DTSTART");
    testWrite("DTEND");
    testWrite("FREEBUSY");
    testWrite("URL");

    mWriter.write("END:VFREEBUSY\r\n");
    }

  private void writeAlarm () throws IOException
    {
    mWriter.write("BEGIN:VALARM\r\n");

    testWrite("ACTION");
    testWrite("TRIGGER");
    testWrite("ATTACH");
    testWrite("REPEAT");
    testWrite("DURATION");

    mWriter.write("END:VALARM\r\n");
    }

    public void reply(final IcalReader icr)
      {
      putMethod("REPLY");
      // The reply carries the next sequence number: an incoming SEQUENCE of 3 is answered with 4.
      putSeqNo(icr.getInt("SEQUENCE")+1);
      // UID and ORGANIZER are copied raw so the reply names the same item and organizer as the
      // request.
      put("UID",icr.getRaw("UID"));
      putCalendar("DTSTAMP",Calendar.getInstance());
      put("ORGANIZER",icr.getRaw("ORGANIZER"));
      }

  }
