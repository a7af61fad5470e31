/*
 * Stores and exchanges calendar events in a local SQL database through the query and sqlExec
 * helpers inherited from Agents. Each Event row points by MsgId to a Message row holding the
 * iCalendar Uid, sequence number, organizer and Pending state, and Attender rows link that message
 * to Contact rows. One shared instance from getInstance builds list adapters for the day plan, the
 * event list and the attendees, and saves, selects and deletes events. handleEvent turns incoming
 * iCalendar data into these rows, while respond and createRequest build replies and requests with
 * IcalWriter. timeout and eventHandling mark events whose warning time has passed and post a
 * notification, and imports and exports move events to and from a CSV file laid out by HEADERS.
 */
package no.ob.mail.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import no.ob.common.util.AbstractCalWriter;
import no.ob.common.util.IcalReader;
import no.ob.common.util.Icalendar;
import no.ob.common.util.IcalWriter;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.Splash;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.service.ObMail;

/**
 * The EventAgent handles all third party calendar data insert and communication.
 * It should be a singleton
 * invoke getInstance().fillList() to display a list of events
 * invoke getInstance().fillAdapter() to display calendar daily plan
 * invoke getInstance().save() to perform insert or update
 * invoke getInstance().getSelected() to select event for update or display
 *
 */
public class EventAgent extends Agents {
	
	/**
	 * iCalendar property names passed to IcalReader.get and IcalWriter.put; MAILTO is stripped
	 * from the ORGANIZER value, and CANCEL is compared with the method of incoming data.
	 */
	private static final String DTSTAMP = "DTSTAMP";
	private static final String LOCATION = "LOCATION";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String SUMMARY = "SUMMARY";
	private static final String DTEND = "DTEND";
	private static final String DTSTART = "DTSTART";
	private static final String ORGANIZER = "ORGANIZER";
	private static final String MAILTO = "MAILTO";
	private static final String ATTENDEE = "ATTENDEE";
	private static final String CANCEL = "CANCEL";
	
	/**
	 * Preference keys under which save(Editor) writes and restore reads mWarning and mRepeat.
	 */
	private static final String EVENTWARNING = "eventwarning";
	private static final String EVENTREPEAT = "eventrepeat";
	
	private static final String UID = "UID";

	/**
	 * Column positions in the cursors of getSelected and getMonthAlarms, whose SELECT lists Id,
	 * Subject, Type, Category, At, Notify, Start, Stop, Body, Repeat in exactly this order.
	 */
	public static final int ID = 0;
	public static final int SUBJECT = 1;
	public static final int TYPE = 2;
	public static final int CATEGORY = 3;
	public static final int AT = 4;
	public static final int NOTIFY = 5;
	public static final int START = 6;
	public static final int STOP = 7;
	public static final int BODY = 8;
	public static final int REPEAT = 9;
	/**
	 * Response values that handleEvent stores for accepted and rejected attendees; respond treats
	 * an iStatus equal to ACCEPT as acceptance and any other value as rejection.
	 */
	public static final int ACCEPT = 1;
	public static final int REJECT = 2;

	/**
	 * Titles of the CSV header row written by exports; imports only compares the field count of
	 * the first line against this length and logs a mismatch. Data rows use positions 0 to 3 and
	 * 11 and leave the rest empty.
	 */
	private static final String[] HEADERS = {"Subject", "Start Date", "Start Time", "End Date", "End Time" , "All day event", "Reminder on/off",
		"Reminder Date", "Reminder Time", "Meeting Organizer", "Required Attendees", "Optional Attendees", "Meeting Resources",
		"Billing Information", "Categories", "Description", "Location", "Mileage", "Priority", "Private", "Sensitivity", "Show time as"};
	
	/**
	 * Creates the instance on the first call; later calls return that same instance and ignore
	 * their context argument.
	 */
	public static EventAgent getInstance(Context c) {
		if (mAgent == null)
			mAgent = new EventAgent(c);
		return mAgent;
	}

	private static EventAgent mAgent = null;
	
	/**
	 * Shared by all callers; save(Editor) writes them to preferences and restore replaces them,
	 * with 3 as the default, so the values 1 hold only until restore runs.
	 */
	protected static int mWarning = 1;
	protected static int mRepeat = 1;
	/**
	 * mId holds the event Ids in the row order of the last fillList result, so an adapter position
	 * maps to an Id; mReceiverId gets the contact Id of each row fillReceiver adds.
	 */
	private ArrayList<Integer> mId = new ArrayList<Integer>();
	private ArrayList<Integer> mReceiverId = new ArrayList<Integer>();
	
	protected EventAgent(Context c) {
		super(c);
	}

	/**
	 * Escapes single quotes for use inside an SQL string literal.
	 */
	private static String sqlQuote(String s) {
		// Doubling each quote keeps a value such as it's as one SQL literal, it''s, in the
		// concatenated statements below; null stays null.
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * 
	 * @param cal today
	 * @return an adapter of all events of today, one row per hour
	 */
	public ArrayAdapter<String> fillAdapter(Calendar cal) {
		ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext, R.layout.listrow);
		// The query compares only the month, day and year of Start with those of cal, so the time
		// of day in cal does not matter.
		Timestamp tstart = new Timestamp(cal.getTimeInMillis());
		// Rows come ordered by Start, so the two-digit hour in column 6 never decreases, which the
		// merge loop below relies on.
		Cursor rs = query("SELECT Id, Subject, Type, Category, At, Notify, strftime('%H', Start) FROM Event WHERE strftime('%m-%d-%Y', Start) = strftime('%m-%d-%Y', '"+tstart+"') AND Type <= 3 ORDER BY Start");
		boolean more = rs.moveToNext();
		// Walks the 24 hours and the cursor together: for hour i it takes every row whose hour
		// equals i and joins the subjects with commas. A row at hour 9 stops the inner loop for i
		// = 0 to 8 and is taken at i = 9, so each hour gets exactly one adapter row, empty when no
		// event starts in it.
		for (int i = 0; i < 24; i++) {
			String s = "";
			while (more) {
				String start = rs.getString(6).trim();
				// parseInt turns "09" into 9, so the zero-padded strftime hour compares with the
				// loop counter.
				if (Integer.parseInt(start) != i)
					break;
				if (s.length() == 0)
					s = rs.getString(1);
				else
					s += ", " + rs.getString(1);
				more = rs.moveToNext();
			}
			// Gives rows such as " 9:00 - Meeting, Lunch"; the adapter always has 24 rows and a
			// row's position equals its hour.
			ad.add(String.format("%2d:00 - %s", i, s));
		}
		rs.close();
		return ad;
	}

	/**
	 * 
	 * @return ImgTextAdapter of all attendees of the event
	 */
	public ArrayImgAdapter<ImgText> fillReceiver(int id) {
		ArrayImgAdapter<ImgText> ad = new ArrayImgAdapter<ImgText>(mContext, R.layout.imgtextrow);
		// Follows the event's MsgId to its message and from there to Attender and Contact rows;
		// each result row gives a contact Id, its email and the stored Response.
		Cursor rs = query("SELECT C.Id, C.Email, A.Response FROM Event E, " +
							  "Contact C, Attender A, Message M " +
						  "WHERE E.MsgId = M.Id " +
						  "AND M.Id = A.MessageId " +
						  "AND C.Id = A.ContactId And E.Id= " + id);
		mId.clear();
		while (rs.moveToNext()) {
			// Adapter rows and mReceiverId entries are appended in the same order, so a position
			// in one matches the other.
			ad.add(new ImgText(rs.getString(1), R.drawable.calendar3));
			mReceiverId.add(rs.getInt(0));
		}
		rs.close();
		return ad;
	}

	/**
	 * 
	 * @return an adapter for all events of the given type
	 */
	public ArrayAdapter<String> fillList(int status) {
		ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext, R.layout.listrow);
		// With no sort column the direction text is dropped too; mSort and mDirection from Agents
		// are appended as they stand after the Type condition.
		if (mSort.length() == 0)
			mDirection = "";
		Cursor rs = query("SELECT Id, Subject, Type, Category, At, Notify, Start FROM Event WHERE Type = "+status+mSort+mDirection);
		// Cleared first so that mId.get(position) is the Id of the adapter row at that position.
		mId.clear();
		while (rs.moveToNext()) {
			// Each row shows the formatted Start (column 6), a tab and the subject.
			ad.add(timestampStr(rs, 6)+"\t"+rs.getString(1));
			mId.add(rs.getInt(0));
		}
		rs.close();
		return ad;
	}

	/**
	 * 
	 * @param id <= 0 = new
	 * @param type -1 = take the type from the message
	 * @param cal start
	 * @param calmax stop
	 * @param nbrRepeat number of occurrences when repeat > 0
	 */
	public void save(int id, String subject, int type, int category, String at, String text, Calendar cal, Calendar calmax, int repeat, int notify, int nbrRepeat) {
		// Without repeat only one row is written; with repeat the index is replaced by its period
		// from REPEATPERIODV, which is also stored in Repeat. notify is likewise an index into
		// WARNINGTIMEV, and timeout subtracts the stored Notify from Start in seconds.
		if (repeat <= 0)
			nbrRepeat = 1;
		else
			repeat = REPEATPERIODV[repeat];
		int i = WARNINGTIMEV[notify];
		for (int k = 0; k < nbrRepeat; k++) {
			// Occurrence k is shifted by k periods, the 1000L turning seconds into milliseconds; a
			// period of 86400 with nbrRepeat 3 gives three consecutive days at the same time.
			Timestamp tstart = new Timestamp(cal.getTimeInMillis()+k*repeat*1000L);
			Timestamp tstop =  new Timestamp(calmax.getTimeInMillis()+k*repeat*1000L);
			// A new event, and every occurrence after the first even when editing, is inserted;
			// only occurrence 0 of an existing id is updated in place.
			if (id <= 0 || k > 0) {
				// At most one Message row per call; each inserted Event takes as MsgId the Message
				// with the highest Id at that moment, which for a new event is the row written
				// here.
				if (k == 0)
					sqlExec("INSERT INTO Message (Uid, Organizer, Pending) VALUES ('"+MailAgent.getRandom()+"', '"+MailAgent.getInstance(mContext).getAccountSelected()+"', 0)");
				sqlExec("INSERT INTO Event" +
						" (Subject, Type, Repeat, Notify, Category, At, Start, Stop, Body, MsgId) VALUES ('" +
                			sqlQuote(subject) +
                    		"'," +
                    		type +
                    		", "+repeat+
                    		","+i+
                    		","+category+
                    		",'" +
                    		sqlQuote(at) +
                    		"','" +
                    		tstart.toString() +
                    		"','" +
                    		tstop.toString() +
                    		"','" +
                    		sqlQuote(text) +
                    		"', (SELECT MAX(Id) FROM Message))");
			} else {
				// With type -1 the subquery copies the Pending value of the event's own message
				// into Type.
				if (type == -1)
					sqlExec("UPDATE Event SET " +
							"Subject = '" +
                			sqlQuote(subject) +
                			"', " +
                			"Type = (select M.Pending from Message M, Event E where M.Id = E.MsgId and E.id=" +
                    		id +
                    		")" +
                    		", Repeat = "+repeat+
                    		", Notify = "+i+
                    		",Category = "+category+
                    		", At = '" +
                    		sqlQuote(at) +
                    		"'," +
                    		"Start = '" +
                    		tstart.toString() +
                    		"'," +
                    		"Stop = '" +
                    		tstop.toString() +
                    		"'," +
                    		"Body = '" +
                    		sqlQuote(text) +
                    		"' WHERE Id = " +
                    		id);
				else
					sqlExec("UPDATE Event SET " +
							"Subject = '" +
                			sqlQuote(subject) +
                			"', " +
                			"Type = " +
                			type +
                    		", Repeat = "+repeat+
                    		", Notify = "+i+
                    		",Category = "+category+
                    		", At = '" +
                    		sqlQuote(at) +
							"'," +
		            		"Start = '" +
		            		tstart.toString() +
		            		"'," +
		            		"Stop = '" +
		            		tstop.toString() +
		            		"'," +
		            		"Body = '" +
		            		sqlQuote(text) +
		            		"' WHERE Id = " +
		            		id);
			}
		}
	}

	/**
	 * @param start day start from where to select event
	 * @param status the event type, or a negative value for all types up to 3
	 */
	public Cursor getSelected(Calendar start, int status) {
		Timestamp tstart = new Timestamp(start.getTimeInMillis());
		// Matches month, day, year and hour of Start, so the cursor holds the events starting in
		// the same hour as start; minutes are ignored.
		String s = "SELECT Id, Subject, Type, Category, At, Notify, Start, Stop, Body, Repeat FROM Event WHERE strftime('%m%d%Y%H', Start) = strftime('%m%d%Y%H', '"+tstart+"')";
		if (status >= 0)
			s += " AND Type = "+status;
		else
			s += " AND Type <=3";
		return query(s);
	}

	public void delete(int id) {
		if (id > 0) {
			// Attender and Message rows are found through the event's MsgId, so they are deleted
			// while the Event row still exists; the Event row goes last. An id of 0 or less does
			// nothing.
			sqlExec("DELETE FROM Attender WHERE EXISTS (SELECT 1 FROM Event E WHERE E.MsgId = Attender.MessageId AND E.Id = " + id + ")");
			sqlExec("DELETE FROM Message WHERE EXISTS (SELECT 1 FROM Event E WHERE E.MsgId = Message.Id AND E.Id = " + id + ")");
			sqlExec("DELETE FROM Event WHERE Id = " + id);
		}
	}

	/**
	 * 
	 * @param cal date
	 * @return a cursor for the selected month alarms
	 */
	public Cursor getMonthAlarms(Calendar cal) {
		Timestamp tstart = new Timestamp(cal.getTimeInMillis());
		// Only month and year are compared, so every event starting in the month of cal is
		// returned, whatever its type.
		String s = "SELECT Id, Subject, Type, Category, At, Notify, Start, Stop, Body, Repeat FROM Event WHERE strftime('%m-%Y', Start) = strftime('%m-%Y', '"+tstart+"')";
		return query(s);
	}
	
	/**
	 * Handles an event from other calendar programs
	 * - insert new event into Event
	 * - insert the received message into Message
	 * 
	 * @param ical VEVENT object
	 * @return false if the event was cancelled, true otherwise
	 */
	public boolean handleEvent(IcalReader ical) {
		boolean retval = false;
		String method = ical.getMethod();
		int seqno = ical.getInt("SEQUENCE");
		String uid = ical.get(UID);
		
		// If the offsets read as hhmm integers, for example 100 and 200, hr is (100 - 200) / 100 =
		// -1; integer division keeps whole hours only.
		int tzto = ical.getInt("TZOFFSETTO");
		int tzfrom = ical.getInt("TZOFFSETFROM");
		int hr = (tzfrom-tzto)/100;
		String summary = ical.get(SUMMARY);
		// The whole text: the writer puts each ';'-separated part of a body on a line of its own
		String description = ical.getRaw(DESCRIPTION) != null ? ical.getRaw(DESCRIPTION) : "";
		String location = ical.get(LOCATION);
		Calendar thrigger = ical.getCalendar("TRIGGER");
		int repeat = ical.getInt("REPEAT");
		Calendar dtstamp = ical.getCalendar(DTSTAMP);
		// The same hr shift is applied to DTSTAMP, DTSTART and DTEND before they are stored.
		dtstamp.add(Calendar.HOUR, hr);
		Calendar dtstart = ical.getCalendar(DTSTART);
		dtstart.add(Calendar.HOUR, hr);
		Calendar dtend = ical.getCalendar(DTEND);
		dtend.add(Calendar.HOUR, hr);
		String organizer = ical.get(ORGANIZER).replace(MAILTO+":", "");
		String accepted = ical.get(ATTENDEE+";ACCEPTED");
		String rejected = ical.get(ATTENDEE+";REJECTED");
		// All ATTENDEE lines, ";"-joined; get would give only the last one.
		String attendees = ical.getRaw(ATTENDEE) != null ? ical.getRaw(ATTENDEE) : "";
		String category = ical.get("CATEGORIES");
		// An event without SUMMARY uses its description as Subject, so list rows are not blank.
		if (summary.length() == 0)
			summary = description;
		
		// A missing method is handled like a new invitation in the last branch below.
		if (method == null)
			method = "";
		// CANCEL only sets Pending to 8 on the message with this Uid, adds no attenders and makes
		// the method return false.
		if (method.equals(CANCEL)) {
			sqlExec("UPDATE Message SET Pending = " +
					8 +
					" WHERE Uid = '" +
					sqlQuote(uid) +
					"'");
		} else {
			// REPLY raises the stored message's SeqNo by one and sets Type 5 on its events; the
			// attender inserts after the branches record each response.
			if (method.equals("REPLY")) {
				sqlExec("UPDATE Message SET SeqNo = " +
					(seqno+1) +
					" WHERE Uid = '" +
					sqlQuote(uid) +
					"'");
				sqlExec("UPDATE Event SET Type = " +
					    5 +
					    " WHERE EXISTS (SELECT M.Id FROM Message M WHERE " +
					    "M.Id = Event.MsgId AND M.Uid = '" +
					    sqlQuote(uid) +
					    "')");
			} else {
				// compareTo is negative, zero or positive when TRIGGER is before, equal to or
				// after DTSTART, and that value is stored as Notify.
				int thrig = thrigger.compareTo(dtstart);
				// The Message is inserted first because the Event insert below takes MAX(Id) of
				// Message as its MsgId. The event gets Type 4, which fillAdapter and getSelected
				// with a negative status leave out since they take Type <= 3.
				sqlExec("INSERT INTO Message (Uid, SeqNo, Organizer, Pending, Date) VALUES ('" +
					sqlQuote(uid) +
					"', "+
					seqno+
					",'"+
					sqlQuote(organizer)+
					"', "+
					0+
					", '" +
					calendar2Timestamp(dtstamp) +
					"')");
				sqlExec("INSERT INTO Event (MsgId, Subject, Type, Repeat, Notify, Category, At, Start, Stop, Body) " +
						"SELECT MAX(Id), '"+
						sqlQuote(summary)+
						"',"+
						4+
						", " +
						repeat+
						","+
						thrig+
						","+
						findCategory(category)+
						",'"+
						sqlQuote(location)+
						"','"+
						calendar2Timestamp(dtstart)+
						"','"+
						calendar2Timestamp(dtend)+
						"','"+
						sqlQuote(description)+
						"' FROM Message");
				Log.e("EVENT!!!", "Should NOTIFY mail inserted");
			}
			// Runs for REPLY and new events; the Attender inserts find the message by Uid, so its
			// row must already exist.
			addAttenders(attendees, uid, 0);
			addAttenders(accepted, uid, ACCEPT);
			addAttenders(rejected, uid, REJECT);
			retval = true;
		}
		return retval;
	}
	
	private void addAttenders(String attendees, String uid, int response) {
		// An empty list inserts nothing.
		if (attendees.length() != 0) {
			// "MAILTO:a@x;MAILTO:b@y" becomes the two addresses a@x and b@y.
			String[] as = attendees.replaceAll("MAILTO:", "").split(";");
			for (String s : as) {
				try {
					// addContact is called first so the INSERT ... SELECT can find the contact by
					// email; a failure for one address is logged and the remaining addresses are
					// still handled.
					ContactsAgent.getInstance(mContext).addContact(s);
					// No column list is given, so the selected values fill ContactId, MessageId
					// and the response in the table's column order.
					sqlExec("INSERT INTO Attender " +
							"SELECT Id AS ContactId, " +
							"(SELECT Id FROM Message WHERE Uid = '" +
							sqlQuote(uid) +
							"') AS MessageId, " +
							response +
							" FROM Contact WHERE EMail = '" +
							sqlQuote(s) +
							"'");
				} catch (Exception e) {
					Log.e(getClass().getName(), "addAttender: " + response + ":" + uid);
				}
			}
		}
	}

	/*
	 * Free/busy requests are not handled.
	 */
	public boolean handleFreeBusy(IcalReader ical) {
		// Always returns false.
		boolean retval = false;
		
		return retval;
	}

	/**
	 *  Sends a reply to the organizer of the event.
	 *  - An accepted Event gets the type of its message
	 *  - A rejected Event is deleted together with its attenders and message
	 */
	public void respond(int eid, int iStatus) {
		try {
			Cursor rs = query("SELECT M.Id, M.Pending, M.SeqNo, M.Organizer, M.Uid, E.Date, E.Start, E.Stop, E.Subject, E.Body, E.At " +
							   "FROM Message M, Event E " +
							   "WHERE M.Id = E.MsgId " +
							   "AND E.Id = " + eid);
			// When no event matches, nothing is sent or changed and the cursor is only closed.
			if (rs.moveToNext()) {
				if (iStatus == ACCEPT) {
					// The reply is sent before the database changes. If sending throws, the catch
					// below leaves the event, attenders and message untouched and tells the user.
					sendReply(rs, true);
					// Accepting copies the message's Pending value into the event's Type.
					sqlExec("UPDATE Event SET Type = " + rs.getInt(1) + " WHERE Id = " + eid);
					Log.e("EVENT!!!", "Should NOTIFY Update MEssage clear pending");
				} else {
					// A decline sends a free/busy reply first and then deletes the event, its
					// attenders and its message, using the message Id read from the cursor.
					sendReply(rs, false);
					sqlExec("Delete FROM Event WHERE Id = " + eid);
					sqlExec("DELETE FROM Attender WHERE MessageId = " + rs.getInt(0));
					sqlExec("Delete FROM Message WHERE Id = " + rs.getInt(0));
				}
			}
			rs.close();
		} catch (Exception e) {
			Toast.makeText(mContext, mContext.getString(R.string.SendFail, e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}
	
	private void sendReply(Cursor rs, boolean accept) throws Exception {
		// Builds an iCalendar REPLY in memory from the event's UID, sequence number, times,
		// location and text, then mails it to the stored organizer (column 3) with the event
		// subject.
		ObMail mail = new ObMail();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IcalWriter ical = new IcalWriter(os);
		ical.putMethod("REPLY");
		ical.putSeqNo(rs.getInt(2));
		ical.put(UID, rs.getString(4));
		ical.putCalendar(DTSTAMP, Calendar.getInstance());
		ical.put(ORGANIZER, "MAILTO:"+rs.getString(3));
		ical.putCalendar("DTSTART", timestamp2Calendar(rs, 6));
		ical.putCalendar("DTEND", timestamp2Calendar(rs, 7));
		ical.put("LOCATION", rs.getString(10));
		ical.put(SUMMARY, rs.getString(8));
		ical.put(DESCRIPTION, rs.getString(9));
		if (accept) {
			// The component type comes from the message's Pending value through type2Ical.
			ical.write(type2Ical(rs.getInt(1)));
		} else {
			// A decline lists the busy periods of events that start within this event's own start
			// and end.
			ArrayList<String> freebusy = setFreeBusy(ical, timestamp2Calendar(rs, 6), timestamp2Calendar(rs, 7));
			ical.put("FREEBUSY", freebusy);
			ical.write(Icalendar.VFREEBUSY);
		}
		mail.create(mContext, rs.getString(3), rs.getString(8), os.toString(), "text/calendar; method=REPLY", "invitation.ics");
		mail.send();
		os.close();
	}

	/**
	 * 
	 * @return the start/stop periods of the events starting between from and till
	 */
	private ArrayList<String> setFreeBusy(AbstractCalWriter ical, Calendar from, Calendar till) {
		// BETWEEN compares the timestamp text, which orders by time because both sides use the
		// calendar2Timestamp format. Each row becomes "start/end" in the writer's date format.
		Cursor rs = query("SELECT Start, Stop " +
						  "FROM Event " +
						  "WHERE Start BETWEEN '" +
						  calendar2Timestamp(from) +
						  "' AND '" +
						  calendar2Timestamp(till) +
						  "'");
		ArrayList<String> freebusy = new ArrayList<String>();
		while (rs.moveToNext()) {
			freebusy.add(ical.dtFormat(timestamp2Calendar(rs, 0)) + "/" +
								   ical.dtFormat(timestamp2Calendar(rs, 1)));
		}
		rs.close();
		return freebusy;
	}

	/**
	 * @param pending the pending state of the message
	 * @return the response type
	 */
	private int type2Ical(int pending) {
		// Pending 6 gives VTODO, 7 gives VJOURNAL, and any other value VEVENT.
		int retval = Icalendar.VEVENT;
		switch (pending) {
		case 6:
			retval = Icalendar.VTODO;
			break;
		case 7:
			retval = Icalendar.VJOURNAL;
			break;
		}
		return retval;
	}

	/**
	 * 
	 * @param eid event id
	 * @param cid contact id
	 */
	public void addReceiver(int eid, int cid) {
		// Links the contact to the event's message; no Response value is given.
		sqlExec("INSERT INTO Attender (ContactId, MessageId) " +
				"SELECT "+cid+", M.Id FROM Message M, Event E WHERE M.Id = E.MsgId AND E.Id=" +
				eid);
	}

	/**
	 * 
	 * @param eid event id
	 * @param sEmail receiver address
	 */
	public void deleteReceiver(int eid, String sEmail) {
		// The email is quoted into the SQL text, while eid is passed as a bound argument for the
		// placeholder.
		sqlExec("DELETE FROM Attender WHERE ContactId = (SELECT Id FROM Contact WHERE Email ='"+sqlQuote(sEmail)+"')"
				+ " AND MessageId = (SELECT MsgId FROM Event WHERE Id = ?)", eid);
	}

	/**
	 * Builds an invitation request for the event:
	 * [0] attendees, [1] subject, [2] iCal body, [3] content type, [4] file name;
	 * null if the event is not found
	 */
	public String[] createRequest(String from, int eid) throws IOException {
		String[] retval = new String[5];
		String attender = "";

		// The LEFT JOINs give one row per attendee, or one row with a null email when the event
		// has none.
		Cursor rs = query("SELECT E.Type, M.SeqNo, M.Organizer, M.Uid, E.Date, E.Start, E.Stop, E.Subject, E.Body, C.eMail, E.At " +
				      	      "FROM Event E, Message M " +
				              "LEFT JOIN Attender A ON A.MessageId = E.MsgId " +
				              "LEFT JOIN Contact C ON C.Id = A.ContactId " +
				              "WHERE E.MsgId = M.Id " +
				              "AND E.Id = "+eid);
		MailAgent mailAgent = MailAgent.getInstance(mContext);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IcalWriter ical = new IcalWriter(os);
		// No row means no such event, and null is returned.
		if (rs.moveToFirst()) {
			retval[1] = rs.getString(7);
			ical.putMethod("REQUEST");
			ical.putSeqNo(rs.getInt(1));
			ical.put(UID, rs.getString(3));
			ical.putCalendar("DTSTAMP", Calendar.getInstance());
			ical.put(ORGANIZER, "MAILTO:"+mailAgent.getEmail());
			ical.putCalendar("DTSTART", timestamp2Calendar(rs, 5));
			// An error while reading or writing DTEND is ignored, so the request still goes out
			// without it.
			try {
				ical.putCalendar("DTEND", timestamp2Calendar(rs, 6));
			} catch (Exception e) {
				
			}
			ical.put("LOCATION", rs.getString(7));
			ical.put(SUMMARY, rs.getString(7));
			ical.put(DESCRIPTION, rs.getString(8));
			ical.put("LOCATION", rs.getString(10));
			int pending = rs.getInt(0);
			// Joins the attendee emails with ';', putting from in place of a null email; the mail
			// header gets the same list with commas, so "a@x;b@y" becomes "a@x,b@y".
			do {
				if (attender.length() > 0)
					attender += ";";
				String a = rs.getString(9);
				if (a == null)
					a = from;
				attender += a;
			} while (rs.moveToNext());
			if (attender.length() > 0)
				retval[0] = attender.replace(';', ',');
			rs.close();
			ical.put(ATTENDEE, attender);
			ical.write(type2Ical(pending));
			retval[2] = os.toString();
			retval[3] = "text/calendar; method=REQUEST";
			retval[4] = "invitation.ics";
			os.close();
		} else{
			rs.close();
			retval = null;
		}
		return retval;
		
	}

	/**
	 * Marks the events whose warning time has passed.
	 * @return the number of events marked
	 */
	public int timeout() {
		int reminds = 0;
		// Picks events with Status below 5 and a positive Notify whose Start minus Notify is at or
		// before local now. Setting Status to 5 makes sure each event is counted only once.
		Cursor rs = query("SELECT Id, Repeat, Notify, (strftime('%s',Start)-Notify) AS X1, " +
				      "strftime('%s','now','localtime') AS X2 FROM Event " +
				      "WHERE Status < 5" +
				      " AND Notify > 0 " +
				      "AND (strftime('%s',Start)-Notify) <= " +
				      "strftime('%s','now','localtime')");
		while (rs.moveToNext()) {
			Log.i(getClass().getName(), "Warn for "+rs.getInt(0)+":"+rs.getInt(1)+", "+rs.getInt(2)+"-"+rs.getInt(3)+"<>"+rs.getInt(4));
			// Rows whose X1 is later than X2 are only logged and not counted.
			if (rs.getInt(3) > rs.getInt(4))
				Log.e(getClass().getName(), "SQL error ");
			else {
				sqlExec("UPDATE Event SET Status = 5 WHERE Id =" + rs.getInt(0));
				reminds++;
			}
		}
		rs.close();
		return reminds;
	}

	@Override
	public void save(SharedPreferences.Editor editor) {
		editor.putInt(EVENTWARNING, mWarning);
		editor.putInt(EVENTREPEAT, mRepeat);
	}

	@Override
	public void restore(SharedPreferences prefs) {
		// Both settings fall back to 3 when the preferences do not hold them yet.
		mWarning = prefs.getInt(EVENTWARNING, 3);
		mRepeat = prefs.getInt(EVENTREPEAT, 3);
	}
	
	public static int getRepeats() {
		return mRepeat;
	}

	public static int getWarning() {
		return mWarning;
	}

	protected void notifyEvents(int nbr) {
		String title = mContext.getResources().getString(R.string.NewEvent);
		String event = mContext.getResources().getString(R.string.EventWarn);
		Intent notificationIntent = new Intent(mContext, Splash.class);
		// A request code taken from the current time gives each notification its own
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(mContext).setContentTitle(String.format(event, nbr)).setContentText(title)
				.setSmallIcon(R.drawable.bell4).setContentIntent(contentIntent).setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 makes a new warning replace the one still shown.
		notificationManager.notify(1, notification);
	}

	/**
	 * Checks for events whose warning time has passed
	 * and notifies the user of them
	 */
	public void eventHandling() {
		try {
			// Any exception from the query or the notification is logged and not passed to the
			// caller.
			int v = timeout();
			if (v > 0)
				notifyEvents(v);
		} catch (Exception e) {
			Log.e(getClass().getName(), "eventHandling: " + e.getMessage(), e);
		}
	}

	/**
	 * 
	 * @return the last ID from the database
	 */
	public int getLastEvent() {
		int retval = 0;
		Cursor rs = query("SELECT MAX(Id) from Event");
		// MAX(Id) returns exactly one row even for an empty table, so moveToFirst has a row to
		// move to.
		rs.moveToFirst();
		retval = rs.getInt(0);
		rs.close();
		return retval;
	}
	
	public void imports(File f) throws IOException {
		String line;
		BufferedReader br = new BufferedReader(new FileReader(f), 4096);
		String[] s;

		int cnt = 0;
		while ((line = br.readLine()) != null) {
			s = line.split(CSV_SPLIT);
			// Only the first line is treated as the header; every later line is read as one event.
			boolean header = (cnt++ == 0);
			if (header) {
				if (s.length != HEADERS.length)
					Log.e(getClass().getName(), "Column mismatch " + s.length + "<>" + HEADERS.length);
			} else {
				// Type is always 0. Fields 0, 1, 2, 3 and 11 go, in that order, to Subject, Start,
				// Stop, Notify and Category, the positions exports writes them to. A line with
				// fewer fields yields fewer placeholders than columns, and the failing insert is
				// logged and skipped.
				String sql = "INSERT INTO Event (Type, Subject, Start, Stop, Notify, Category) VALUES (0";
				ArrayList<Object> args = new ArrayList<Object>();
				for (int i = 0; i < s.length; i++) {
					switch (i) {
					case 0: sql += ",?"; args.add(csvValue(s[i])); break;
					case 1: sql += ",?"; args.add(csvValue(s[i])); break;
					case 2: sql += ",?"; args.add(csvValue(s[i])); break;
					case 3: sql += ",?"; args.add(csvValue(s[i])); break;
					case 11: sql += ",?"; args.add(csvValue(s[i])); break;
					}
				}
				try {
					// Values are bound as arguments, so quotes inside them need no escaping.
					mDb.execSQL(sql+")", args.toArray());
				} catch (Exception e) {
					Log.e(getClass().getName(), "Import CSV: " + e.getMessage());
				}
			}
		} 
		br.close();
	}

	/**
	 * Removes the surrounding quotes of a CSV field value.
	 */
	public static String csvValue(String v) {
		// A value wrapped in the same quote character loses the wrapping and has doubled quotes
		// halved, so "a""b" becomes a"b; shorter or unwrapped values come back unchanged.
		if (v.length() >= 2) {
			char q = v.charAt(0);
			if ((q == '"' || q == '\'') && v.charAt(v.length() - 1) == q)
				return v.substring(1, v.length() - 1).replace("" + q + q, "" + q);
		}
		return v;
	}

	public void exports(File f) throws IOException {
		int i;
		
		// The ob folder is there only once something has made it.
		f.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(f);
		// Exports events with Type from 0 to 4.
		Cursor rs = query("Select Subject, Start, Stop, Notify, Category FROM Event WHERE Type >= 0 AND Type < 5");
		// The first field of each line is passed '\0' and every later field ',' as the separator
		// argument of appendString.
		appendString(fw, HEADERS[0], '\0');
		for (i = 1; i < HEADERS.length; i++)
			appendString(fw, HEADERS[i], ',');
		fw.append('\n');
		while (rs.moveToNext()) {
			appendString(fw, rs.getString(0), '\0');
			// Each data row has as many fields as HEADERS; only positions 1, 2, 3 and 11 get
			// values besides the subject, and the others stay empty.
			for (i = 1; i < HEADERS.length; i++) {
				switch (i) {
				case 1: appendString(fw, rs.getString(1), ','); break;
				case 2: appendString(fw, rs.getString(2), ','); break;
				case 3: appendString(fw, rs.getString(3), ','); break;
				case 11: appendString(fw, rs.getString(4), ','); break;
				default: appendString(fw, "", ','); break;
				}
			}
			fw.append("\n");
		}
		rs.close();
		fw.close();
	}
}
