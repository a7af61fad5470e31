/*
 * Stores notes as Event rows of Type 7, each tied to a Message row, and builds the list shown by
 * NotesList. mId maps a list position to an Event Id; fillAdapter refills it, so getSelected, save
 * (update), delete and getId are only correct after a fillAdapter whose order matches the list on
 * screen. handleJournal brings iCalendar journal items into the same tables.
 */
package no.ob.mail.task;

import android.content.Context;
import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import no.ob.common.util.IcalReader;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailAgent;

public class NoteAgent extends NTAgents
{
	/**
	 * Column indexes in SELECT order; fillAdapter selects the first four columns and getSelected
	 * selects all five.
	 */
	public final static int ID = 0;
	public final static int SUBJECT = 1;
	public final static int CATEGORY = 2;
	public final static int START = 3;
	public final static int BODY = 4;
	
	/**
	 * Event Ids in the order of the last fillAdapter, one per list row.
	 */
	private ArrayList<Integer> mId = new ArrayList<Integer>();
	
	private static NoteAgent mAgent = null;

	protected NoteAgent(Context context)
	{
		super(context);		
	}
	
	public static NoteAgent getInstance(Context context)
	{
		// The first context passed in is kept for the life of the singleton.
		if (mAgent == null) mAgent = new NoteAgent(context);
		return (mAgent);
	}

	/* doubles single quotes so values can be placed inside SQL string literals */
	private static String escape(String value)
	{
		// A value such as it's becomes it''s, so it stays inside one SQL string literal.
		return (value == null ? null : value.replace("'", "''"));
	}

	public void save(int position, String name, int category,
										int priority, Calendar start, Calendar stop, String text)
	{
		Timestamp tstart = new Timestamp(start.getTimeInMillis());
		// A position of 0 or more updates an existing row; a negative one inserts a new note. The
		// update leaves priority, stop and the Message row untouched.
		if (position >= 0)
			sqlExec("UPDATE Event SET Subject = '" + escape(name) +
																				"', Category = " + category +
																				", Start = '" + tstart.toString() +
																				"', Body = '" + escape(text) + 
							  "' WHERE Id = " + String.valueOf(mId.get(position)));
		else
		{
			// The Message row goes first, with a random Uid and the selected account as organizer,
			// so the Event below can link to it.
			sqlExec("INSERT INTO Message (Uid, Organizer, Pending) " +
					" VALUES ('" + MailAgent.getRandom() + "'" +
									 ", '" + MailAgent.getInstance(mContext).getAccountSelected() + "'" +
					         ", 0)");
			// Type 7 marks a note; MsgId takes the largest Message Id, which is taken to be the
			// row just inserted.
			sqlExec("INSERT INTO Event (Subject, Type, Category, Start, Body, MsgId) " +
					    " VALUES ('" + escape(name) + "'" +
					    				",7, " + category +
					    				",'" + tstart.toString()+ "'" +
					    				",'" + escape(text) + "'" +
					    			  ", (SELECT MAX(Id) FROM Message)" +
					    				")");			
		}
	}

	public ArrayImgAdapter<ImgText> fillAdapter()
	{
		ArrayImgAdapter<ImgText> ad = new ArrayImgAdapter<ImgText>(mContext, R.layout.imgtextrow);
		Cursor rs = query("SELECT Id, Subject, Category, Start" +
				              " FROM Event" +
				              " WHERE Event.Type = 7" + mSort + mDirection);
		// Cleared so that list positions and mId indexes stay in step.
		mId.clear();
		while (rs.moveToNext())
		{
			// The tab separates the subject from the date in the row text.
			ad.add(new ImgText(rs.getString(SUBJECT) + "\t" + dateStr(rs, START), R.drawable.note3));
			mId.add(rs.getInt(ID));
		}
		rs.close();
		return (ad);
	}
	
	public Cursor getSelected(int position)
	{
		// Null for a negative position, which Note treats as a new note.
		return (position >= 0 ? 
						query("SELECT Id, Subject, Category, Start, Body" +
								          " FROM Event" +
								          " WHERE Id = " + String.valueOf(mId.get(position))) : null);
	}

  public void delete(int position)
  {
  	// Only the Event row is deleted; its Message row stays.
  	if (position >= 0) sqlExec("DELETE FROM Event WHERE Id = " + String.valueOf(mId.get(position)));
  }
  
  /**
   * CANCEL sets the Message's Pending to 8; REPLY stores the sequence number and turns the linked
   * Events into Type 5; any other method, null included, adds a Message with Pending 7 and a Type
   * 4 Event dated by DTSTAMP. The return value is always false.
   */
  public boolean handleJournal(IcalReader icr)
	{
		boolean ret = false;
		String method = icr.getMethod();
		int seqNo = icr.getInt("SEQUENCE");
		String uid = icr.get("UID"); 
		String summary = icr.get("SUMMARY"); 
		// An item with no DESCRIPTION gets an empty body instead of null.
		String description = icr.getRaw("DESCRIPTION") != null ? icr.getRaw("DESCRIPTION") : ""; // all its ';'-parts
		Calendar dtstamp = icr.getCalendar("DTSTAMP");
		String organizer = icr.get("ORGANIZER");
		String category = icr.get("CATEGORIES");
		if ("CANCEL".equals(method))
			sqlExec("UPDATE Message SET Pending = 8" +
							" WHERE Uid = '" + escape(uid) + "'");
		else
		if ("REPLY".equals(method))
		{
			sqlExec("UPDATE Message SET SeqNo = " + seqNo + " WHERE Uid = '" + escape(uid) + "'");
			sqlExec("UPDATE Event SET Type = 5" + 
								" WHERE EXISTS (SELECT M.Id FROM Message M WHERE M.Id = Event.MsgId AND M.Uid = '" + escape(uid) + "')");
		}
		else
		{
			sqlExec("INSERT INTO Message (Uid, SeqNo, Organizer, Pending, Date)" +
													 " VALUES ('" + escape(uid) + "'," + " " + seqNo + 
													 				 ",'" + escape(organizer) + "'" +
													 				 ", 7, '" + calendar2Timestamp(dtstamp) + "')");
			// INSERT ... SELECT MAX(Id) links the Event to the Message inserted just above.
			sqlExec("INSERT INTO Event (MsgId, Subject, Type, Category, Start, Body) " + 
													"SELECT MAX(Id), '" + escape(summary) + "'" +
													         ",4, " + findCategory(category) +
													         ",'" + calendar2Timestamp(dtstamp) + "'" +
													         ",'" + escape(description) + "' FROM Message");
		}
		return (ret);
	}

  public int getId(int position)
  {
  	// A negative position is returned as it is, e.g. -1 gives -1.
  	return (position >= 0 ? mId.get(position) : position);
  }
}
