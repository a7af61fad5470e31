/*
 * Agents is the shared SQLite helper behind mail.db. It defines the schema for accounts, contacts,
 * events, mail, projects, messages and attenders, and keeps process-wide state in static fields:
 * user name and email, sort settings, the keystore handle and lookup arrays read from resources.
 * getInstance builds one instance, and its constructor fills those static arrays, so it must run
 * before findWarning, findRepeat, findCategory or getMaxMailSize. Incoming calendar or contact
 * payloads enter through handleMail, which parses them and routes each component type to the
 * contacts, task, note or event agent. A single Control row with Id 0 holds the login user,
 * password and hint: setUser writes it, accept checks credentials against it, and activate reads
 * it before loading the keystore.
 */
package no.ob.mail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import no.ob.common.util.DbTool;
import no.ob.common.util.IcalReader;
import no.ob.common.util.Icalendar;
import no.ob.common.util.IcalWriter;
import no.ob.common.util.VcardReader;
import no.ob.mail.calendar.EventAgent;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.service.ObMail;
import no.ob.mail.service.crypto.CryptoUtils;
import no.ob.mail.service.crypto.ObKeyStore;
import no.ob.mail.task.NoteAgent;
import no.ob.mail.task.TaskAgent;

public class Agents extends DbTool {
    private static final String ACCOUNT_TABLE = //
	    "CREATE TABLE IF NOT EXISTS Account (" //
		    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
		    + "Name VARCHAR(40), " //
		    + "Email VARCHAR(50), " //
		    + "InType INTEGER DEFAULT 0, " //
		    + "InServer VARCHAR(40), " //
		    + "InUser VARCHAR(20), " //
		    + "InPassWord VARCHAR(20), " //
		    + "OutType INTEGER DEFAULT 0, " //
		    + "OutServer VARCHAR(40), " //
		    + "OutUser VARCHAR(20), " //
		    + "OutPassWord VARCHAR(20), " //
		    + "Date TIMESTAMP DEFAULT (date('now'))" //
		    + ")";
    /**
     * Links a contact to a message, keyed by the pair, so a contact has at most one Response per
     * message; Response presumably takes the ResponseTypes values.
     */
    private static final String ATTENDER_TABLE = //
	    "CREATE TABLE IF NOT EXISTS Attender (" //
		    + "ContactId INTEGER NOT NULL, " //
		    + "MessageId INTEGER NOT NULL, " //
		    + "Response INTEGER DEFAULT 0, " //
		    + "PRIMARY KEY (ContactId, MessageId))"; //

    private static final String CONTACT_TABLE = // Vcard/Business card
	    "CREATE TABLE IF NOT EXISTS Contact (" //
		    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
		    + "Type INTEGER DEFAULT 0, " //
		    + "Email VARCHAR(50) NOT NULL, " //
		    + "GivenName VARCHAR(50) DEFAULT '', " // Fritt Navn
		    + "FamilyName VARCHAR(50) DEFAULT '', " // Slekkt
		    + "Title VARCHAR(15), " // Tittel
		    + "Organization VARCHAR(50), " //
		    + "Photo VARCHAR(40), " //
		    + "Date TIMESTAMP DEFAULT (date('now'))" //
		    + ")";

    /**
     * Unique index on Email, so inserting a second Contact row with the same address fails instead
     * of creating a duplicate.
     */
    private static final String CONTACT_EMAILINDEX = //
	    "CREATE UNIQUE INDEX IF NOT EXISTS ContactEmailIndex ON Contact (Email)";

    /**
     * Only the row with Id 0 is ever read or written here; both default periods are spliced in
     * from DEFAULT_PERIOD when the statement is built.
     */
    private static final String CONTROL_TABLE = "CREATE TABLE IF NOT EXISTS Control (" //
	    + "Id Integer PRIMARY KEY, " //
	    + "User VARCHAR(20), " //
	    + "Password VARCHAR(15), " //
	    + "Hint VARCHAR(30), " //
	    + "AccountId INTEGER, " //
	    + "LeaveOnServer INTEGER default 1, " //
	    + "Sound INTEGER default 1," //
	    + "AddContact INTEGER DEFAULT 1, " //
	    + "NoSubject INTEGER DEFAULT 1, " //
	    + "Queue INTEGER DEFAULT 1, " //
	    + "ServerPeriod INTEGER DEFAULT  " + Agents.DEFAULT_PERIOD + ", " //
	    + "WarnTime INTEGER DEFAULT " + Agents.DEFAULT_PERIOD + ", " //
	    + "EventRepeat DEFAULT 0" //
	    + ")";

    private static final String EVENT_TABLE = //
	    "CREATE TABLE IF NOT EXISTS Event (" //
		    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
		    + "Type INTEGER DEFAULT 0, " //
		    + " Status INTEGER DEFAULT 0," //
		    + "MsgId INTEGER DEFAULT 0, " //
		    + "ProjectId INTEGER, " //
		    + "Subject VARCHAR(50) DEFAULT '', " //
		    + "Priority INTEGER DEFAULT 0, " //
		    + "Repeat INTEGER DEFAULT 0, " // Repeat unit
		    + "Notify INTEGER DEFAULT 0, " // Notified
		    + "Start TIMESTAMP DEFAULT (date('now')), " // Start Time
		    + "Stop TIMESTAMP DEFAULT (date('now')), " // Stop time
		    + "Category INTEGER DEFAULT 0, " // Private/ Business
		    + "At VARCHAR(30) DEFAULT '', " // Location
		    + "Body CLOB, " //
		    + "Date TIMESTAMP DEFAULT (date('now'))" //
		    + ")";

    private static final String LOCATION_TABLE = "CREATE TABLE IF NOT EXISTS Location (" //
	    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
	    + "ContactId INTEGER, " //
	    + "Type INTEGER DEFAULT 0, " //
	    + "Address1 VARCHAR(50) DEFAULT '',"
	    + "Address2 VARCHAR(50) DEFAULT '', "
	    + "Zip VARCHAR(10) DEFAULT '', " //
	    + "City VARCHAR(30) DEFAULT '', "
	    + "State VARCHAR(30) DEFAULT '', "
	    + "Country VARCHAR(30) DEFAULT '', "
	    + "Email VARCHAR(50) DEFAULT '', "
	    + "Phone VARCHAR(25) DEFAULT '', "
	    + "MobPhone VARCHAR(25) DEFAULT ''" //
	    + ")";

    private static final String MAIL_TABLE = "CREATE TABLE IF NOT EXISTS Mail (" //
	    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
	    + "Type INTEGER DEFAULT 0, " //
	    + "Status INTEGER DEFAULT 0, " //
	    + "AccountId Integer DEFAULT 0, " //
	    + "eMail VARCHAR(50), " //
	    + "Subject VARCHAR(50) DEFAULT '', " //
	    + "FileName VARCHAR(30), " //
	    + "Date TIMESTAMP DEFAULT (datetime('now'))" //
	    + ")";

    private static final String PROJECT_TABLE = "CREATE TABLE IF NOT EXISTS Project (" //
	    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
	    + "Name VARCHAR(40) DEFAULT '', " //
	    + "Start DATE DEFAULT (date('now')), " //
	    + "Stop DATE DEFAULT (date('now')), " //
	    + "Completion INTEGER DEFAULT 0, " //
	    + "Cost DECIMAL(7.0), " //
	    + "Date TIMESTAMP DEFAULT (date('now'))" //
	    + ")";

    private static final String MESSAGE_TABLE = //
	    "CREATE TABLE IF NOT EXISTS Message (" //
		    + "Id INTEGER PRIMARY KEY AUTOINCREMENT, " //
		    + "Uid VARCHAR(100), " //
		    + "SeqNo INTEGER DEFAULT 0, " //
		    + "Organizer INTEGER, " //
		    + "Pending INTEGER, " //
		    + "Date TIMESTAMP DEFAULT (date('now'))" //
		    + ")";

    /**
     * Unique Uid lets a Message row be found again by its iCalendar UID rather than by its numeric
     * Id.
     */
    private static final String MESSAGEUID_INDEX = //
	    "CREATE UNIQUE INDEX IF NOT EXISTS MessageUid ON Message (Uid)";

    /**
     * Passed to the helper base class; raising it makes the platform call onUpgrade on databases
     * created with a lower number.
     */
    protected static final int DATABASE_VERSION = 5;
    /**
     * USER, PASSWORD, HINT and MAIL are column positions in the cursor from getControl and must
     * follow its SELECT order: User, Password, Hint, Email.
     */
    public static final int USER = 0;
    public static final int PASSWORD = 1;
    public static final int HINT = 2;
    public static final int MAIL = 3;
    protected final int BUFFER = 4096;
    protected String mDirection = " DESC";
    protected String mSort = "";
    private String mDefaultSort = "";
    public static final int DEFAULT_PERIOD = 3;
    protected static ObKeyStore mKs;
    public static final String EMTY_BODY = "<html><body></body></html>";
    /**
     * Instance-visible but static, so every agent sharing this class sees the same account,
     * keystore, name and email.
     */
    protected static int mAccount = -1;
    /**
     * The default is far larger than SIZEV, so getMaxMailSize clamps it to the last index, i.e.
     * the largest configured size.
     */
    public static final int DEFAULT_SIZE = 20000000;
    protected static boolean mAutoRespond = true;
    protected static Agents mAgent = null;
    private static final String TAG = Agents.class.getName();
    protected static int[] RXPERIODV;
    protected static int[] WARNINGTIMEV;
    protected static int[] REPEATPERIODV;
    protected static String mName = "";
    protected static String mEmail = "";
    public static boolean mSound;
    public static int mMailSize = DEFAULT_SIZE;
    public static int[] SIZEV;
    final static private String OB = "ob";
    final static private String EMAIL = "email";
    final static private String NAME = "name";
    final static private String SORT = "sort";
    final static private String DIRECTION = "direction";
    public final static int EVENT_ID = 1;
    public final static int MAIL_ID = 2;
    /**
     * Day-first display formats; SimpleDateFormat is not thread-safe, so these shared static
     * instances assume callers on one thread.
     */
    protected static final SimpleDateFormat localFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    protected static final SimpleDateFormat localDayFormat = new SimpleDateFormat("dd.MM.yyyy");
    protected static String[] CATEGORIES;

    /**
     * Each construction overwrites the static keystore handle and the resource arrays, so the
     * static lookups reflect the latest context.
     */
    protected Agents(final Context context) {
	super(context, "mail.db", null, DATABASE_VERSION);
	mContext = context;
	mKs = ObKeyStore.getInstance();
	RXPERIODV = context.getResources().getIntArray(R.array.periodV);
	SIZEV = context.getResources().getIntArray(R.array.maxsize);
	WARNINGTIMEV = context.getResources().getIntArray(R.array.warningtimeV);
	REPEATPERIODV = context.getResources().getIntArray(R.array.repeatperiodV);
	CATEGORIES = context.getResources().getStringArray(R.array.categories);
    }

    /**
     * Lazily creates the single instance; later calls ignore their context and return the first
     * instance.
     */
    public static Agents getInstance(final Context context) {
	if (mAgent == null) {
	    mAgent = new Agents(context);
	}
	return mAgent;
    }

    /**
     * Runs every CREATE ... IF NOT EXISTS statement, so it also works on a database where some
     * tables already exist, and creates the picture directory under the app's files dir.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
	db.execSQL(CONTROL_TABLE);
	db.execSQL(MAIL_TABLE);
	db.execSQL(EVENT_TABLE);
	db.execSQL(CONTACT_TABLE);
	db.execSQL(CONTACT_EMAILINDEX);
	db.execSQL(LOCATION_TABLE);
	db.execSQL(PROJECT_TABLE);
	db.execSQL(ACCOUNT_TABLE);
	db.execSQL(MESSAGE_TABLE);
	db.execSQL(MESSAGEUID_INDEX);
	db.execSQL(ATTENDER_TABLE);
	getMailPictureDir().mkdirs();
    }

    /**
     * Keeps the passed database in mDb and reruns onCreate on it; the IF NOT EXISTS statements add
     * only missing tables and indexes and leave existing rows in place.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	Log.w(SQLiteDatabase.class.getName(), "Upgrading database from version " +
		oldVersion + " to " + newVersion + ", which will destroy all old data");
	try {
	    mDb = db;
	} catch (final Exception e) {
	    Log.e(SQLiteDatabase.class.getName(), e.getMessage());
	}
	onCreate(mDb);
    }

    /**
     * Scans WARNINGTIMEV from the end and returns the highest index whose value is at most idx,
     * assuming the array is ascending; with values {0, 5, 15} and idx 10 the result is 1, and
     * anything below the first value gives 0.
     */
    public static int findWarning(final int idx) {
	for (int i = WARNINGTIMEV.length - 1; i >= 0; i--) {
	    if (WARNINGTIMEV[i] <= idx)
		return i;
	}
	return 0;
    }

    /**
     * Same highest-index-not-above search as findWarning, over REPEATPERIODV.
     */
    public static int findRepeat(final int idx) {
	for (int i = REPEATPERIODV.length - 1; i >= 0; i--) {
	    if (REPEATPERIODV[i] <= idx)
		return i;
	}
	return 0;
    }

    /**
     * Case-insensitive lookup in CATEGORIES; null or an unknown name falls back to index 0.
     */
    protected static int findCategory(final String category) {
	if (category != null) {
	    for (int i = 0; i < CATEGORIES.length; i++) {
		if (category.equalsIgnoreCase(CATEGORIES[i])) {
		    return i;
		}
	    }
	}
	return 0;
    }

    public void setMaxMailSize(final int size) {
	mMailSize = size;
    }

    /**
     * mMailSize is an index into SIZEV, not a byte count; an out-of-range value is clamped in
     * place to the last index, so with four sizes the default 20000000 becomes 3 and SIZEV[3] is
     * returned.
     */
    public static int getMaxMailSize() {
	if (mMailSize >= SIZEV.length) {
	    mMailSize = SIZEV.length - 1;
	}
	return SIZEV[mMailSize];
    }

    public static String[] getMonthArray(Context context) {
	return context.getResources().getStringArray(R.array.monthname);
    }

    /**
     * Both formatters read the column through DbTool.getTimeStamp, giving "dd.MM.yyyy" here and
     * "dd.MM.yyyy HH:mm" below.
     */
    public final static String dateStr(Cursor rs, int index) {
	final Timestamp t = DbTool.getTimeStamp(rs, index);
	return localDayFormat.format(t);
    }

    public final static String timestampStr(Cursor rs, int index) {
	final Timestamp t = DbTool.getTimeStamp(rs, index);
	return localFormat.format(t);
    }

    public Calendar timestamp2Calendar(Cursor rs, int index) {
	final Calendar cal = Calendar.getInstance();
	cal.setTimeInMillis(DbTool.getTimeStamp(rs, index).getTime());
	return cal;
    }

    /**
     * Produces java.sql.Timestamp text (yyyy-mm-dd hh:mm:ss.fffffffff), the form compared against
     * Start in the free/busy query.
     */
    public String calendar2Timestamp(Calendar cal) {
	final Timestamp t = new Timestamp(cal.getTimeInMillis());
	return t.toString();
    }

    public static int bool2Int(boolean bool) {
	return bool ? 1 : 0;
    }

    /**
     * Has no effect until a sort column is set; true selects ascending (empty suffix) and false
     * appends " DESC".
     */
    public void setSorting(final boolean sorting) {
	if (mSort.length() > 0) {
	    if (sorting) {
		mDirection = "";
	    } else {
		mDirection = " DESC";
	    }
	}
    }

    public void setDefaultSortby(final String sort) {
	mDefaultSort = sort;
    }

    public void setSortby(final String sort) {
	mSort = sort;
    }

    public static void terminate() {

    }

    /**
     * month is a zero-based index into the monthname resource array.
     */
    public static String getMonthName(final Context ctx, final int month) {
	String[] months = ctx.getResources().getStringArray(R.array.monthname);
	return months[month];
    }

    public static boolean isSound() {
	return mSound;
    }

    /**
     * Strings are turned into a stream of their default-charset bytes first; any other non-stream
     * object falls through and returns false. For streams contentType must be non-null: containing
     * "contact" or "vcard" it is read as a vCard, otherwise as iCalendar.
     */
    public static boolean handleMail(Context context, Object object, String contentType) throws IOException {
	boolean retval = false;
	if (object instanceof String) {
	    object = new ByteArrayInputStream(((String) object).getBytes());
	}
	if (object instanceof InputStream) {
	    InputStream is = (InputStream) object;
	    if ((contentType.indexOf("contact") >= 0) || (contentType.indexOf("vcard") >= 0)) {
		VcardReader vcr = new VcardReader();
		vcr.read(is);
		is.close();
		retval = ContactsAgent.getInstance(context).handleVcard(vcr);
		return retval;
	    } else {
		IcalReader icr = new IcalReader();
		int type = icr.read(is);
		is.close();
		// Component type reported by the iCalendar reader
		switch (type) {
		case Icalendar.VTODO:
		    retval = TaskAgent.getInstance(context).handleToDo(icr);
		    break;
		case Icalendar.VJOURNAL:
		    retval = NoteAgent.getInstance(context).handleJournal(icr);
		    break;
		case Icalendar.VFREEBUSY:
		    if (mAutoRespond) {
			retval = getInstance(context).handleFreeBusy(icr);
		    } else {
			retval = EventAgent.getInstance(context).handleFreeBusy(icr);
		    }
		    break;
		default:
		    retval = EventAgent.getInstance(context).handleEvent(icr);
		}
	    }
	}
	// Only logged; no notification is raised from here.
	if (retval) {
	    Log.e("EVENT!!!", "Should NOTIFY mail handled");
	}
	return retval;
    }

    /**
     * Acts only on METHOD REQUEST and returns false on every path, so the caller never treats a
     * free/busy message as handled.
     */
    private boolean handleFreeBusy(final IcalReader icr) throws IOException {
	final Calendar dtstart = icr.getCalendar("DTSTART");
	final Calendar dtend = icr.getCalendar("DTEND");
	if (icr.getMethod().equals("REQUEST")) {
	    // Builds a REPLY that echoes the requested DTSTART and DTEND and lists one "start/stop"
	    // FREEBUSY period per stored event whose Start falls within that window.
	    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    final IcalWriter writer = new IcalWriter(stream);
	    writer.reply(icr);
	    writer.putCalendar("DTSTART", dtstart);
	    writer.putCalendar("DTEND", dtend);
	    final Cursor rs = query("SELECT Start, Stop FROM Event WHERE Start BETWEEN '" //
		    + calendar2Timestamp(dtstart) //
		    + "' AND '" + calendar2Timestamp(dtend) + "'");
	    final ArrayList<String> freebusy = new ArrayList<String>();
	    while (rs.moveToNext()) {
		freebusy.add(writer.dtFormat(timestamp2Calendar(rs, 0)) + "/" //
			+ writer.dtFormat(timestamp2Calendar(rs, 1)));
	    }
	    rs.close();
	    writer.put("FREEBUSY", freebusy);
	    writer.write(Icalendar.VFREEBUSY);
	    stream.close();
	    try {
		final ObMail mail = new ObMail();
		// Sends the reply to the ORGANIZER value with its "MAILTO:" prefix removed; send failures
		// are logged and swallowed.
		mail.create(mContext, icr.get("ORGANIZER").replace("MAILTO:", ""), "Free/busy", stream.toString(), "text/calendar; method=REPLY", "freebusy.ics");
		mail.sendDirect();
	    } catch (final Exception e) {
		Log.e(TAG, "handleFreeBusy: " + e.getMessage(), e);
	    }
	    return false;
	}
	return false;

    }

    /**
     * With no Control row, anyone is accepted. A null reqPwd passes only when the stored password
     * is empty, an empty stored password accepts any pair, and otherwise user and password must
     * both match exactly.
     */
    public boolean accept(final String reqUser, final String reqPwd) {
	final Cursor rs = query("SELECT User, Password FROM Control Where Id = 0");
	if (!rs.moveToFirst()) {
	    rs.close();
	    return true;
	}
	final String user = rs.getString(0);
	final String pwd = rs.getString(1);
	rs.close();
	if (reqPwd == null) {
	    return (pwd.length() == 0);
	}
	if (pwd.length() == 0) {
	    return true;
	}
	if (user.equals(reqUser) && pwd.equals(reqPwd)) {
	    return true;
	}
	return false;
    }

    public String getHint() {
	final Cursor rs = query("SELECT Hint FROM Control Where Id = 0");
	if (rs.moveToFirst()) {
	    final String hint = rs.getString(0);
	    rs.close();
	    return hint;
	}
	return "";
    }

    /**
     * Loads name and email from the Control row joined to its account; when pwd is null the stored
     * password unlocks the keystore, so callers may pass an explicit one instead.
     */
    public void activate(String pwd) {
	final Cursor rs = getControl();
	if (rs.moveToFirst()) {
	    mName = rs.getString(USER);
	    mEmail = rs.getString(MAIL);
	    if (pwd == null) {
		pwd = rs.getString(PASSWORD);
	    }
	}
	rs.close();
	mKs.load(mContext, pwd);
    }

    // Escapes single quotes for use inside an SQL string literal
    private static String quote(final String value) {
	return value == null ? null : value.replace("'", "''");
    }

    /**
     * When mail is null the first Account row supplies the AccountId link and mEmail. INSERT OR
     * REPLACE rewrites the whole Id 0 row, so columns not listed, such as Sound or Queue, go back
     * to their defaults and AccountId becomes NULL when no account was found.
     */
    public void setUser(final String user, final String pwd, final String hint, String mail) {
	int id = -1;
	if (mail == null) {
	    final Cursor rs = query("SELECT Id, eMail FROM Account");
	    if (rs.moveToFirst()) {
		id = rs.getInt(0);
		mEmail = rs.getString(1);
	    }
	    rs.close();
	}
	String update;
	if (id >= 0) {
	    update = "INSERT OR REPLACE INTO Control (Id, User, Password, Hint, AccountId) VALUES (0, '" //
		    + quote(user) + "','" + quote(pwd) + "','" + quote(hint) + "'," + id + ")";
	} else {
	    update = "INSERT OR REPLACE INTO Control (Id, User, Password, Hint) VALUES (0, '" //
		    + quote(user) + "','" + quote(pwd) + "','" + quote(hint) + "')";
	}
	sqlExec(update);
	mName = user;
	// The keystore is stored with the same password, keeping it in step with the login credential.
	mKs.store(pwd);
    }

    /**
     * LEFT JOIN keeps the Control row even with no linked account, in which case the Email column
     * is null.
     */
    public Cursor getControl() {
	return query("SELECT C.User, C.Password, C.Hint, A.Email FROM Control C LEFT JOIN Account A ON C.AccountId=A.Id WHERE C.Id = 0");
    }

    public String getEmail() {
	return mEmail;
    }

    public String getName() {
	return mName;
    }

    /**
     * Static, so it uses the context stored by the constructor and needs getInstance to have run.
     */
    public static File getMailPictureDir() {
	return new File(mContext.getFilesDir(), OB);
    }

    /**
     * Looks up only a public method taking a single boolean; failures are logged and null is
     * returned.
     */
    public static Method getMethod(final Class<?> classObject, final String methodName) {
	try {
	    return classObject.getMethod(methodName, new Class[] { boolean.class });
	} catch (NoSuchMethodException e) {
	    Log.e(TAG, "Can't get method " + classObject.toString() + "." + methodName);
	} catch (Exception e) {
	    Log.e(TAG, "Error while using reflection to get method " + classObject.toString() + "." + methodName, e);
	}
	return null;
    }

    /**
     * Returns the trimmed display part of "Name <addr>"; input with no '<', or more than one, is
     * returned unchanged.
     */
    public static CharSequence toAddr(String s) {
	final String ss[] = s.split("<");
	if (ss.length == 2) {
	    return ss[0].trim();
	} else {
	    return s;
	}
    }

    /**
     * Creates a 2048-bit key pair and a certificate whose issuer equals its subject, signed with
     * the same pair and given a validity argument of 365, then stores the private key with a
     * one-element chain under alias.
     */
    public void generateOwnCertificate(final Activity activity, final String alias, final String nameDn) throws IOException, Exception {
	KeyPair keypair = null;
	keypair = CryptoUtils.generateKeypair(2048);
	Certificate certificate = CryptoUtils.makeCertificate(keypair, nameDn, // subject DN
		keypair, // issuer private key
		nameDn, // issuer name (yes, same one)
		365L);
	Certificate[] chain = { certificate };
	mKs.setKeyEntry(activity, alias, keypair.getPrivate(), chain);
    }

    /**
     * Looks the certificate up under mEmail, so activate, setUser or restore must have set the
     * email first.
     */
    public X509Certificate getOwnCertificate() throws KeyStoreException {
	return (X509Certificate) mKs.getPrivateCertificate(mContext, mEmail);
    }

    public X509Certificate getCertificate(final String alias) throws KeyStoreException {
	return mKs.getCertificate(alias);
    }

    /**
     * ResponseTypes, CategoryTypes, EventTypes, InTypes and OutTypes hold the integer codes kept
     * in the INTEGER columns of the tables above.
     */
    public static interface ResponseTypes {
	final int NONE = 0;
	final int ACCEPT = 1;
	final int REJECT = 2;
    }

    public static interface CategoryTypes {
	final int PRIVATE = 0;
	final int OFFICE = 1;
    }

    public static interface EventTypes {
	public static final int APPOINTMENT = 0;
	public static final int ALLDAY = 1;
	public static final int ANIVERSARY = 2;
	public static final int REMINDER = 3;
	public static final int PENDING = 4;
	public static final int REPLY = 5;
	public static final int TASK = 6;
	public static final int NOTE = 7;
	public static final int CANCEL = 8;
    }

    public static interface InTypes {
	public static final int POP3 = 0;
	public static final int POP3_TLS = 1;
	public static final int POP3_AUTH = 2;
	public static final int POP3_AUTH_TLS = 3;
	public static final int IMAP = 4;
	public static final int IMAP_TLS = 5;
	public static final int EXCHANGE = 6;
	public static final int EXCHANGE_TLS = 7;
	public static final int HTTPS = 8;
    }

    public static interface OutTypes {
	public static final int SMTP = 0;
	public static final int SMTP_TLS = 1;
	public static final int SMTP_AUTH_TLS = 2;
    }

    /**
     * Saves sort order and identity so restore can rebuild them after the process is recreated.
     */
    public void save(final SharedPreferences.Editor preferences) {
	preferences.putString(DIRECTION, mDirection);
	preferences.putString(SORT, mSort);
	preferences.putString(NAME, mName);
	preferences.putString(EMAIL, mEmail);
    }

    /**
     * Without saved values the direction becomes ascending and the sort falls back to
     * mDefaultSort, so setDefaultSortby must be called before this.
     */
    public void restore(final SharedPreferences preferences) {
	mDirection = preferences.getString(DIRECTION, "");
	mSort = preferences.getString(SORT, mDefaultSort);
	mName = preferences.getString(NAME, "");
	mEmail = preferences.getString(EMAIL, "");
    }

    /**
     * Writes one double-quoted field, preceded by a comma unless c is 0; null is written as an
     * empty quoted field.
     */
    protected void appendString(final FileWriter writer, final String string, final char c) throws IOException {
	if (c != 0) {
	    writer.append(',');
	}
	writer.append('"');
	writer.append(string == null ? "" : string);
	writer.append('"');
    }

    /**
     * Fills the CertInfo string with subject, issuer and the expiry date; the deprecated Date
     * getters are offset by 1900 for the year and by one for the zero-based month.
     */
    public static String certInfo(final Context context, final X509Certificate certificate) {
	final String subj = certificate.getSubjectDN().getName();
	final Date end = certificate.getNotAfter();
	return context.getResources().getString(R.string.CertInfo, subj, certificate.getIssuerDN().getName(), //
		end.getYear() + 1900, end.getMonth() + 1, end.getDate() + 1 //
		);
    }

}
