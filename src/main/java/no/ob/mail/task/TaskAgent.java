/*
 * Stores tasks as Event rows of Type 6 behind a single shared instance. fillAdapter lists those
 * rows and records each row's Id in mId, so list positions used by Task, save, delete, getSelected
 * and getId map back to Event ids. fillAdapter must therefore run before any position-based call.
 * A new task inserts a Message row and then an Event linked to the newest Message id. handleToDo
 * applies incoming iCalendar CANCEL, REPLY or other methods to the Message and Event tables.
 * imports and exports move a CSV with the HEADERS columns into and out of Event and Project rows.
 */
package no.ob.mail.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import no.ob.common.util.IcalReader;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.calendar.EventAgent;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailAgent;

public class TaskAgent extends NTAgents {

    //-------------------------------------------------------------------------------------------
    public static final int ID = 0;
    public static final int SUBJECT = 1;
    public static final int CATEGORY = 2;
    public static final int PRIORITY = 3;
    public static final int START = 4;
    public static final int STOP = 5;
    public static final int BODY = 6;
    /**
     * The 22-column CSV header. Column 0 is the subject; 1, 2 and 3 are start, due and reminder
     * on/off; 7 is completion, 10 is billing and 11 is categories. The other columns are written
     * empty on export and ignored on import.
     */
    private static final String[] HEADERS = {"Subject", "Start Date","Due Date","Reminder On/Off","Reminder Date","Reminder Time","Date Completed",
        "% Complete","Total Work","Actual Work","Billing Information","Categories","Companies","Contacts","Mileage",
        "Notes","Priority","Private","Role","Schedule+ Priority","Sensitivity","Status"};

    //-------------------------------------------------------------------------------------------
    private static TaskAgent mAgent = null;
    /**
     * Maps adapter position to Event.Id. It is rebuilt by each fillAdapter, and an out-of-range
     * position makes get throw IndexOutOfBoundsException.
     */
    private ArrayList<Integer> mId = new ArrayList<Integer>();
    
    //-------------------------------------------------------------------------------------------
    protected TaskAgent(Context context) {
        super(context);
    }

    //-------------------------------------------------------------------------------------------
    public static TaskAgent getInstance(Context context) {
        if (mAgent == null) {
            mAgent = new TaskAgent(context);
        }
        return mAgent;
    }
    
    //-------------------------------------------------------------------------------------------
    // Doubles apostrophes so the value can be used inside an SQL string literal
    private static String quote(String value) {
        // A value such as O'Neil becomes O''Neil. A null passes through, and Java concatenation
        // then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    //-------------------------------------------------------------------------------------------
    public ArrayImgAdapter<ImgText> fillAdapter() {
        ArrayImgAdapter<ImgText> ad = new ArrayImgAdapter<ImgText>(mContext, R.layout.imgtextrow);
        // mSort and mDirection are appended as-is to the WHERE clause. Each row shows the subject,
        // a tab, then the start date from column 4.
        Cursor rs = query("SELECT Id, Subject, Category, Priority, Start FROM Event WHERE Type = 6" + mSort + mDirection);
        // The list is cleared before refilling so each index lines up with the adapter row added
        // in the same loop pass.
        mId.clear();
        while (rs.moveToNext()) {
            ad.add(new ImgText(rs.getString(1) + "\t" + dateStr(rs, 4), R.drawable.task3));
            mId.add(rs.getInt(0));
        }
        rs.close();
        return ad;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void save(int position, String name, int category, int priority, Calendar start, Calendar stop, String text) {
        // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form that is stored in Start
        // and Stop.
        Timestamp tstart = new Timestamp(start.getTimeInMillis());
        Timestamp tstop = new Timestamp(stop.getTimeInMillis());

        // For a position of 0 or more, the existing Event found through mId is updated.
        if (position >= 0) {
            sqlExec("UPDATE Event SET Subject = '" + quote(name) + "', Category = " + category + ", Priority = " + priority + 
                    ", Start = '" + tstart.toString() + "', Stop = '" + tstop.toString() + "', Body = '" + quote(text) + "' WHERE Id = " + mId.get(position));
        } else {
            // A new task first gets a Message row with a random Uid, the selected account as
            // organizer and Pending 0. The Event insert must come after it, since its MsgId is
            // (SELECT MAX(Id) FROM Message).
            sqlExec("INSERT INTO Message (Uid, Organizer, Pending) VALUES ('" + MailAgent.getRandom() + "', '" + MailAgent.getInstance(mContext).getAccountSelected() + "', 0)");
            sqlExec("INSERT INTO Event (Notify, Subject, Type, Priority, Category, Start, Stop, Body, MsgId) VALUES (1,'" +
                    quote(name) + "',6, " + priority + "," + category + ",'" + tstart.toString() + "','" + tstop.toString()
                    + "','" + quote(text) + "', (SELECT MAX(Id) FROM Message))");
        }
    }

    //-------------------------------------------------------------------------------------------
    // Get the full task for the selected position
    public Cursor getSelected(int position) {
        Cursor rs = null;
        if (position >= 0) {
            // The columns come back in the order of the index constants above. Null is returned
            // for a negative position, and the caller closes the cursor.
            rs = query("SELECT Id, Subject, Category, Priority, Start, Stop, Body FROM Event WHERE Id = " + mId.get(position));
        }
        return rs;
    }
    
    //-------------------------------------------------------------------------------------------
    // Delete selected task
    @Override
    public void delete(int position) {
        if (position >= 0) {
            sqlExec("DELETE FROM Event WHERE Id = " + mId.get(position));
        }
    }

    //-------------------------------------------------------------------------------------------
    // Creates notification(status reply) / event
    public boolean handleToDo(IcalReader icr) {
        // With method CANCEL, the Message with this Uid gets Pending 8. With REPLY, its SeqNo is
        // stored and the linked Event becomes Type 5. Any other method inserts a Message with
        // Pending 6 and an Event of Type 4.
        String method = icr.getMethod();
        int seqNo = icr.getInt("SEQUENCE");
        String uid = icr.get("UID");
        String summary = icr.get("SUMMARY");
        // The raw DESCRIPTION is kept whole, and an empty string is used when the property is
        // absent.
        String description = icr.getRaw("DESCRIPTION") != null ? icr.getRaw("DESCRIPTION") : ""; // all its ';'-parts
        Calendar thrigger = icr.getCalendar("TRIGGER");
        int repeat = icr.getInt("REPEAT");
        Calendar dtstamp = icr.getCalendar("DTSTAMP");
        Calendar dtstart = icr.getCalendar("DTSTART");
        Calendar dtend = icr.getCalendar("DTEND");
        String organizer = icr.get("ORGANIZER");
		// When MAILTO is found, 7 characters are skipped past its start, which is the six letters
		// and the separator after them. The match is case sensitive.
		int idx = organizer.indexOf("MAILTO");
		if (idx >= 0) {
		    organizer = organizer.substring(idx + 7);
		}
        String category = icr.get("CATEGORIES");
        if ("CANCEL".equals(method)) {
            sqlExec("UPDATE Message SET Pending = 8 WHERE Uid = '" + quote(uid) + "'");
        } else if ("REPLY".equals(method)) {
            sqlExec("UPDATE Message SET SeqNo = " + seqNo + " WHERE Uid = '" + quote(uid) + "'");
            sqlExec("UPDATE Event SET Type = 5 WHERE EXISTS (SELECT M.Id FROM Message M WHERE M.Id = Event.MsgId AND M.Uid = '" + quote(uid) + "')");
        } else {
            int thrig = 0;
            if (thrigger != null && dtstart != null) {
                // Only the sign of compareTo matters. A trigger before the start gives a negative
                // value, and that value is stored as Notify.
                thrig = thrigger.compareTo(dtstart);
            }
            sqlExec("INSERT INTO Message (Uid, SeqNo, Organizer, Pending, Date) VALUES ('" + quote(uid) + "', " + seqNo + ",'" 
                    + quote(organizer) + "', 6, '" + calendar2Timestamp(dtstamp) +"')");
            // INSERT ... SELECT MAX(Id) FROM Message ties the new Event to the Message inserted
            // just before.
            sqlExec("INSERT INTO Event (MsgId, Subject, Type, Repeat, Notify, Category, Start, Stop, Body) "
                    + "SELECT MAX(Id), '" + quote(summary) + "',4, " + repeat + "," + thrig + "," + findCategory(category) + ",'" 
                    + calendar2Timestamp(dtstart) + "','" + calendar2Timestamp(dtend) + "','" + quote(description) + "' FROM Message");
        }
        // The result is false on every path.
        return false;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public int getId(int position) {
        // A negative position is returned unchanged, e.g. -1 stays -1, so callers get the same
        // new-task marker back.
        if (position >= 0) {
            position = mId.get(position);
        }
        return position;
    }

    //-------------------------------------------------------------------------------------------
    public void imports(File table) throws IOException {
        // The first line is the header. A column count differing from HEADERS is only logged, and
        // reading continues.
        BufferedReader br = new BufferedReader(new FileReader(table), 4096);
        String line;
        int lineCount = 0;
        while ((line = br.readLine()) != null) {
            String[] s = line.split(CSV_SPLIT);
            if (lineCount++ != 0) {
                // CSV columns 0, 1, 2, 3 and 11 bind in that order to Subject, Start, Stop, Notify
                // and Category, as parameters. A row with fewer fields yields fewer values than
                // columns, so execSQL throws and the catch below logs it.
                String update = "INSERT INTO Event (Type, Subject, Start, Stop, Notify, Category) VALUES (6";
                ArrayList<String> args = new ArrayList<String>();
                for (int i = 0; i < s.length; i++) {
                    s[i] = EventAgent.csvValue(s[i]);
                    switch (i) {
                    case 0: 
                        update += ",?"; 
                        args.add(s[i]);
                        break;
                    case 1: 
                        update += ",?"; 
                        args.add(s[i]);
                        break;
                    case 2: 
                        update += ",?"; 
                        args.add(s[i]);
                        break;
                    case 3: 
                        update += ",?"; 
                        args.add(s[i]);
                        break;
                    case 11: 
                        update += ",?"; 
                        args.add(s[i]);
                        break;
                    }
                }
                try {
                    mDb.execSQL(update + ")", args.toArray());
                    args.clear();
                    // The Project row binds column 0 as Name, then 1, 2, 7 and 10 as Start, Stop,
                    // Completion and Cost. A row with 10 or fewer fields throws on s[10] and is
                    // caught below.
                    args.add(s[0]);
                    update = "INSERT INTO Project (Name, Start, Stop, Completion, Cost) VALUES (?";
                    for (int i = 0; i < HEADERS.length; i++) {
                        switch (i) {
                        case 1: 
                            update += ",?"; 
                            args.add(s[i]);
                            break;
                        case 2: 
                            update += ",?"; 
                            args.add(s[i]);
                            break;
                        case 7: 
                            update += ",?"; 
                            args.add(s[i]);
                            break;
                        case 10: 
                            update += ",?"; 
                            args.add(s[i]);
                            break;
                        }
                    }
                    mDb.execSQL(update + ")", args.toArray());
                    // The newest Event is linked to the newest Project, which relies on the two
                    // inserts just made on this line.
                    mDb.execSQL("UPDATE Event SET ProjectId = (SELECT MAX(Id) FROM Project) WHERE Id = (SELECT MAX(Id) FROM Event)");
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "Import CSV: " + ex.getMessage());
                }
            } else {
                if (s.length != HEADERS.length) {
                    Log.e(getClass().getName(), "Column mismatch " + s.length + "<>" + HEADERS.length);
                }
            }
        }
        br.close();
    }

    //-------------------------------------------------------------------------------------------
    public void exports(File table) throws IOException {
        Cursor rs;
        // The ob folder is there only once something has made it.
        table.getParentFile().mkdirs();
        // FileWriter replaces any existing file at this path.
        FileWriter writer = new FileWriter(table);

        // LEFT JOIN keeps tasks that have no Project; their completion and cost come back null.
        rs = query("Select E.Subject, E.Start, E.Stop, E.Notify, E.Category, P.Completion, P.Cost FROM Event E LEFT JOIN Project P ON P.Id = E.ProjectId"
                + " WHERE E.Type =6");
        appendString(writer, HEADERS[0], '\0');
        int i;
        for (i = 1; i < HEADERS.length; i++) {
            appendString(writer, HEADERS[i], ',');
        }
        writer.append('\n');
        // Each row writes all 22 fields, using the same column positions that imports reads, so an
        // export can be imported back.
        while (rs.moveToNext()) {
            appendString(writer, rs.getString(0), '\0');
            for (i = 1; i < HEADERS.length; i++) {
                switch (i) {
                case 1: // Start date
                    appendString(writer, rs.getString(1), ',');
                    break;
                case 2: // Due date
                    appendString(writer, rs.getString(2), ',');
                    break;
                case 3: // Notify
                    appendString(writer, rs.getString(3), ',');
                    break;
                case 7: // Completion
                    appendString(writer, rs.getString(5), ',');
                    break;
                case 10: // Cost
                    appendString(writer, rs.getString(6), ',');
                    break;
                case 11: // Categories
                    appendString(writer, rs.getString(4), ',');
                    break;
                default:
                    appendString(writer, "", ',');
                }
            }
            writer.append("\n");
        }
        rs.close();
        writer.close();
    }
}
