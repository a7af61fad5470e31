/*
 * Gives access to the Android calendar content provider. On construction it probes the provider
 * hosts and keeps the host that answers, then builds every table URI from that host for query,
 * insert, update and delete. Insert and update both send one shared ContentValues buffer that is
 * filled through the put overloads and never emptied afterwards, so callers should clear it, put
 * the columns, then call insertCalendar or updateCalendar. A single instance is kept in a static
 * field, so the context given on the first getInstance call serves every later call.
 */
package no.ob.common.google;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Simple calendar interface
 */
public class ObCalendar {
	/** Column names */
	public static final String DESCRIPTION = "description";
	public static final String DT_START = "dtstart";
	public static final String DT_END = "dtend";
	public static final String DT_START2 = "dtstart2";
	public static final String DT_END2 = "dtend2";
	public static final String DURATION = "duration";
	public static final String DELETED = "deleted"; 
	public static final String ALLDAY = "allDay";
	public static final String ALARM = "hasAlarm";
	public static final String EXTENDED_PROPERTY = "hasExtendedProperties";
	public static final String REMINDERS = "reminders";
	public static final String ALERTS = "calendar_alerts";
	public static final String LOCATION = "eventLocation";	
	public static final String TITLE = "title";
	public static final String ORGANIZER = "organizer";
	public static final String STATUS = "eventStatus";
	public static final String SYNCSTATE = "_sync_state";
	public static final String TIMEZONE = "eventTimezone";
	public static final String VALUE = "value";
	public static final String MINUTES = "minutes";
	public static final String METHOD = "method";
	public static final String PROPERTIES = "extended_properties";
	public static final String TRANSPARENCY = "transparency";
	
	public static final String COMMENTS_URI = "commentsUri";
	public static final String HTML_URI = "htmlUri";
	
	/** Table names */
	public static final String ATTENDEES = "attendees";
	public static final String CACHE = "calendar_cache";
	public static final String CALENDARS = "calendars";
	public static final String EVENTS = "events";
	public static final String INSTANCES = "instances";
	public static final String METADATA = "calendar_meta_data";
	public static final String RAWTIME = "events_raw_times";
	
	/** Attendee constants */
	public static final String ID =  "_id";
	public static final String ATTENDEE_STATUS =  "attendeeStatus";
	public static final String ATTENDEE_EMAIL = "attendeeEmail";
	public static final String ATTENDEE_RELATIONSHIP = "attendeeRelationship";
	public static final String ATTENDEE_TYPE = "attendeeType";
	public static final String ATTENDEE_NAME_ = "attendeeName";
	public static final String ATTENDEE_DATA = "hasAttendeeData";
	public static final String SELF_ATTENDE_STATUS = "selfAttendeeStatus";
	
	/** Some specific names from calender-tables */
	public static final String CALENDAR_ID = "calendar_id";
	public static final String NAME = "name";

	public static final String EX_RULE = "exrule";
	public static final String EX_DATE = "exdate";
	public static final String R_RULE = "rrule";
	public static final String R_DATE = "rdate";
	
	public static final String EVENT_ID = "event_id";
	public static final String LAST_DATE = "lastDate";
	
	// Possible values for STATUS
	public static final int STATUS_TENTATIVE = 0;
	public static final int STATUS_CONFIRMED = 1;
	public static final int TATUS_CANCELED = 2;

	// Availability values
	public static final int AVAILABILITY_FREE = 1;
	public static final int AVAILABILITY_TENTATIVE = 2;
	public static final int AVAILABILITY_BUSY = 0;
	
	public static final String ORIGINAL_EVENT = "originalEvent";
	public static final String ORIGINAL_TIME = "originalInstanceTime";
	public static final String ORIGINAL_ALLDAY = "originalAllDay";
	public static final String GEST_CAN_MODIFY = "guestsCanModify";
	public static final String GEST_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
	public static final String GEST_CAN_SEE_GUAST = "guestsCanSeeGuests";
	
	// Access levels
	public final static int ACCESS_DEFAULT = 0;
	public final static int ACCESS_CONFIDENTIAL = 1;
	public final static int ACCESS_PRIVATE = 2;
	public final static int ACCESS_PUBLIC = 3;
	// Possible values for ATTENDEE_RELATIONSHIP
	public final static int RELATIONSHIP_NONE = 0;
	public final static int RELATIONSHIP_ATTENDEE = 1;
	public final static int RELATIONSHIP_ORGANIZER = 2;
	public final static int RELATIONSHIP_PERFORMER = 3;
	public final static int RELATIONSHIP_SPEAKER = 4; 
	// Possible values for METHOD
	public final static int METHOD_DEFAULT = 0;
	public final static int METHOD_ALERT = 1;
	public final static int METHOD_EMAIL = 2;
	public final static int METHOD_SMS = 3;
	public final static int METHOD_ALARM = 4;

	// Possible values for ATTENDEE_TYPE
	public final static int TYPE_NONE = 0;
	public final static int TYPE_REQUIRED = 1;
	public final static int TYPE_OPTIONAL = 2;
	public final static int TYPE_RESOURCE = 3;


	/**
	 * Captured at construction; every resolver lookup in this class goes through it.
	 */
	private Context mContext;
	/**
	 * Shared row buffer: filled by the put overloads, sent by insertCalendar and updateCalendar,
	 * and kept until clear is called.
	 */
	private ContentValues mValues = new ContentValues ();
	/**
	 * Host authority chosen by setCalendarUriBase and used in every URI this class builds; if all
	 * three probes fail it stays "com.android.calendar", because the later attempts assign that
	 * value before querying.
	 */
	private String mCalendarHost;

	/**
	 * Created on the first getInstance call and returned unchanged afterwards.
	 */
	private static ObCalendar mInstance = null;
	
	// Make extendable
	protected ObCalendar (Context context) {
		// The context must be assigned before the probe, because setCalendarUriBase needs its
		// content resolver; building an instance therefore runs provider queries.
		mContext = context;
		setCalendarUriBase ();
	}
	
	public static ObCalendar getInstance (Context context) {
		// Once an instance exists, the context passed to later calls is ignored.
		if (mInstance == null)
			mInstance = new ObCalendar (context);
		
		return mInstance;
	}
	
	private final static String CONTENT = "content://";
	
	/* Probe the known provider hosts and keep the first that answers */
	private void setCalendarUriBase ()
	throws IllegalArgumentException {
		Cursor mCur = null;
		// The probe only needs to know whether a cursor comes back, so it asks for the id column
		// alone.
		String [] field = {"_id"};

		ContentResolver cr = mContext.getContentResolver ();
		
		// --- Legacy host ---
		try {
			// The host is assigned before the query so that, if this query yields a cursor, the
			// field already names the matching host.
			mCalendarHost = "calendar";
			mCur = cr.query (
				Uri.parse (CONTENT + mCalendarHost + "/calendars")
			  , field, null, null, null);
		}
		catch (Exception ex) { }
	
		// --- Newer host ---
		if (mCur == null) {
			try {
				mCalendarHost = "com.android.calendar";
				mCur = cr.query (
					Uri.parse (CONTENT + mCalendarHost + "/calendars")
				  , field, null, null, null);
			}
			catch (Exception ex2) { }
		}
		
		// --- Newer host without table path ---
		if (mCur == null) {
			// Last attempt queries the bare authority with no table path.
			try {
				mCalendarHost = "com.android.calendar";
				mCur = cr.query (
					Uri.parse (CONTENT + mCalendarHost)
				  , field, null, null, null);
			}
			catch (Exception ex) { }
		}
	
		// The cursor served only to test the host, so it is closed here to release it.
		if (mCur != null)
			mCur.close ();
	} /* setCalendarUriBase */

	
	public Cursor getCalendar (
		String mTableName
	  , String[] mColumnNames
	  , String whereClause
	  , String[] whereValue
	  , String mOrderBy) 
	throws IllegalArgumentException {
		ContentResolver cr = mContext.getContentResolver ();
		
		try {
			Uri mUri = Uri.parse (CONTENT + mCalendarHost + "/" + mTableName);
			return cr.query (mUri, mColumnNames, whereClause, whereValue, mOrderBy);
		}
		catch (Exception ex) {
			// Any failure is rethrown with the table name prefixed to the message, so callers
			// catch only IllegalArgumentException.
			throw new IllegalArgumentException (mTableName + " " + ex.getMessage ());
		}
	} /* getCalendar */
	
	
	/**
	 * Get the calendar uri base of the phone
	 */
	private String getCalendarUriBase (
		Activity activity) {
		// Same two-host probe as setCalendarUriBase, but done through the activity's managed
		// query. It returns the base URI with a trailing slash, or null when neither host answers,
		// and it does not touch mCalendarHost.
		Uri calendars = null;
		String calendarUriBase = null;
		Cursor managedCursor = null;
		calendars = Uri.parse ("content://calendar/" + CALENDARS);
		try {
			managedCursor = activity.managedQuery (calendars, null, null, null, null);
		} 
		catch (Exception e) { }
	
		// A managed cursor's lifetime follows the activity, so it is not closed here.
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
		} 
		else {
			calendars = Uri.parse ("content://com.android.calendar/" + CALENDARS);
			try {
				managedCursor = activity.managedQuery (calendars, null, null, null, null);
			} 
			catch (Exception e) { }
		
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
			} 
			else {
				calendarUriBase = null;
			}
		}
		return calendarUriBase;
	} /* getCalendarUriBase */


	/* ========== CONTENT VALUES METHODS ========== */
	 
	public void clear () {
		// Call before building a new row; otherwise columns from the previous insert or update are
		// sent again.
		mValues.clear ();
	} /* clear */
	
	public void put (String mColumn, String value) {
		// Putting a column that is already present replaces its earlier value, since ContentValues
		// is keyed by column name.
		mValues.put (mColumn, value);
	} /* put */
	
	public void put (String mColumn, int value) {
		mValues.put (mColumn, value);
	} /* put */
	
	public void put (String mColumn, long value) {
		mValues.put (mColumn, value);
	} /* put */
	
	public void put (String mColumn, float value) {
		mValues.put (mColumn, value);
	} /* put */
	
	/* ========== DATABASE METHODS ========== */

	public Uri insertCalendar (
		String mTableName) {
		ContentResolver cr = mContext.getContentResolver ();
		
		// Uses the host chosen at construction, so every table is addressed under the same
		// authority.
		Uri mUri = Uri.parse (CONTENT + mCalendarHost + "/" + mTableName);
		
		// Sends every column currently in the shared buffer and returns the URI the provider gives
		// for the new row.
		return cr.insert (mUri, mValues);
	}
	
	public int updateCalendar (String mTableName, String whereClause, String[] args) { 
		ContentResolver cr = mContext.getContentResolver ();
		Uri mUri = Uri.parse (CONTENT + mCalendarHost + "/" + mTableName);
		// Writes every column in the shared buffer to all rows matched by the selection and
		// returns the provider's count of changed rows.
		return cr.update (mUri, mValues, whereClause, args);
	}
	
	/* Delete rows */
	public void deleteCalendar (String mTableName, String whereClause, String[] whereValues) {
		ContentResolver cr = mContext.getContentResolver ();
		
		Uri mUri = Uri.parse (CONTENT + mCalendarHost + "/" + mTableName);
		// The count of deleted rows returned by the resolver is discarded.
		cr.delete (mUri,  whereClause, whereValues);
	}

	/* Delete rows */
	public void deleteCalendar (String mTableName, String whereClause) {
		ContentResolver cr = mContext.getContentResolver ();
		
		Uri mUri = Uri.parse (CONTENT + mCalendarHost + "/" + mTableName);
		// Passes no selection arguments, so the where clause must hold literal values rather than
		// ? placeholders.
		cr.delete (mUri,  whereClause, null);
	}
	
	public String getFilter () {
		// Returns the probed host authority, either "calendar" or "com.android.calendar", not a
		// filter expression.
		return mCalendarHost;
	}
	
}
