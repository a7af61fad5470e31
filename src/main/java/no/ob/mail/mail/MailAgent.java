/*
 * Singleton agent over the Mail and Account tables and the stored mail settings. fillAdapter loads
 * one box into a list adapter and records the row Ids in mId in the same order. Position-based
 * calls such as getSelected, saveMail, revert, trash and archive turn a list position back into a
 * row Id, so they match the list only after that list's box was filled. fillAccount builds
 * mAccountId the same way for findAccount and getAccountSelected. mailHandling receives mail,
 * posts a list refresh, sends queued outbox mail and returns the delay before the next check.
 */
package no.ob.mail.mail;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

import no.ob.common.edit.HtmlUtil;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.Splash;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.service.ObMail;

/** Agent class for all mails */
public class MailAgent extends Agents {
	/** Used for logging */
   protected static final String TAG = "MailAgent";
   
   /** Types of mailboxes */ 
   public static final int ID = 0;
   /**
    * Box codes stored in the Mail Type column. trash and deleteInbox copy the old Type into
    * Status, so revert can restore it.
    */
   public static final int INBOX = 1;
   public static final int OUTBOX = 2;
   public static final int SENT = 3;
   public static final int DRAFT = 4;
   public static final int TRASH = 5;
   public static final int ARCHIVED = 6;
   
   public static final int MESSAGE_ID=0;
   public static final int MESSAGE_SUBJECT=1;
   
   /**
    * Column indexes in the order of the Mail SELECTs below, with ID at 0. fillAdapter selects no
    * FileName, so FILENAME is valid only with the full selects.
    */
   public static final int TYPE=1;
   public static final int STATUS=2;
   public static final int ACCOUNTID=3;
   public static final int EMAIL=4;
   public static final int SUBJECT=5;
   public static final int DATE=6;
   public static final int FILENAME=7;
   
   /**
    * Column indexes in the order of the Account SELECTs in findAccount and getAccount.
    */
   public static final int ACCOUNT_ID=0;
   public static final int ACCOUNT_NAME=1;
   public static final int ACCOUNT_EMAIL=2;
   public static final int ACCOUNT_INTYPE=3;
   public static final int ACCOUNT_INSERVER=4;
   public static final int ACCOUNT_INUSER=5;
   public static final int ACCOUNT_INPASSWORD=6;
   public static final int ACCOUNT_OUTTYPE=7;
   public static final int ACCOUNT_OUTSERVER=8;
   public static final int ACCOUNT_OUTUSER=9;
   public static final int ACCOUNT_OUTPASSWORD=10;
   
   /** Currently selected mail box */
   public static int mBox = 0;
   
   /**
    * Static settings written by save and read by restore. mQueue false makes saveMail send outbox
    * mail at once, and mNoSubject makes an empty subject fail unless forced.
    */
   public static boolean mMultiAccount = true;
   public static boolean mSound = false;
   public static boolean mAddContact = true;
   public static boolean mNoSubject = true;
   public static boolean mQueue = true;
   public static String  mSignature = null;
   public static int mMailPeriod = DEFAULT_PERIOD;
   
   
   
   private static final String MULTIACCOUNT = "multiaccount";
   private static final String SOUND = "sound";
   private static final String ADDCONTACT = "addcontact";
   private static final String ACCOUNT = "account";
   private static final String MBOX = "mbox";
   private static final String NOSUBJECT = "nosubject";
   private static final String QUEUE = "queue";
   private static final String SIGNATURE = "signature";
   private static final String PERIOD = "period";
   private static final String SIZE = "size";
   
   

   /**
    * Single shared instance. After the first call, the context passed to getInstance is ignored.
    */
   private static MailAgent mAgent = null;
   
	/** Not directly intantiable */
	protected MailAgent(Context context) {
		super(context);
	}

	
	/**
	 * Create or return singleton agent. Preferences are read only when the agent is first created and mAccount is negative at that
	 * moment.
	 */
	public static MailAgent getInstance(Context context) {
		if (mAgent == null) {
			mAgent = new MailAgent(context);
			if (mAccount < 0) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				mAgent.restore(preferences);
			}
		}
		return mAgent;
	}
	
	/**
	 * Row Ids of the last filled box, indexed by list position.
	 */
	private ArrayList<Integer > mId = new ArrayList<Integer>();

	/** Return select meail with FileName. Set status = 1 = read */
	public Cursor getSelected(int position, boolean first) {
		Cursor rs = null;
		// A position outside the last filled list returns null, so callers must handle a null
		// cursor.
		if (position >= 0 && position < mId.size()) {
			int id = mId.get(position).intValue();
			// The Status = 0 guard changes only unread mail. Rows whose Status holds a saved type,
			// such as trashed mail, keep it.
			if (first)
				sqlExec("UPDATE Mail SET Status = 1 WHERE Status = 0 AND Id  = "+id);
			rs = query("SELECT Id, Type, Status, AccountId, eMail, Subject, Date, FileName FROM Mail WHERE Id = "+id);
		}
		return rs;
	}

	private static ObMail mMail = null;
	/** Save mail and send/queue depending on user settings */
	public void saveMail(int position, int type, String to, String cc,  String subject, String aBody, String[] attachments,  boolean sign, boolean encrypt, boolean force, boolean save) throws MessagingException , IOException, Exception {
		// Fails when both to and cc are empty. A null to or cc throws NullPointerException here.
		if (to.length() == 0 && cc.length() == 0)
			throw new IllegalArgumentException("No receivers");
		
		// force skips only the empty-subject check, not the receiver check.
		if (!force && mNoSubject && subject.length() == 0)
			throw new IllegalArgumentException("Subject is empty");
		
		String body = aBody;
		if (type == OUTBOX && mSignature != null) {
			String signature = HtmlUtil.convertHTML(mSignature).trim();
			// The signature is added only if its converted, trimmed text is missing. An HTML body
			// "<html>hi</html>" becomes "<html>hi<br><br><p>--</p>SIG</html>", and a plain body
			// "hi" becomes "hi\n--\nSIG".
			if (body.lastIndexOf(signature) == -1) {
				int idx = body.lastIndexOf("</html>"); 
				if (idx != -1) {
					body = body.substring(0, idx) + "<br><br><p>--</p>"+mSignature+body.substring(idx);
				} else {
					body +="\n--\n"+mSignature;
				}
			}
			
		}
		// Not kept in mMail: a mail built here has no part streams, so getMail reads it back
		// from its file.
		ObMail mail = new ObMail();
		// Writes the mail to a file and returns its name. The sender address is read back from the
		// mail afterwards.
		String filename = mail.saveMail(getRandom(), to, cc,null,  subject, body, attachments, sign, encrypt);
		String email = mail.getFrom();
		
		Integer id=null;
		ContentValues cv = new ContentValues();
		cv.put("Type", Integer.valueOf(type));
		cv.put("AccountId", Integer.valueOf(mAccount));
		cv.put("Email", email);
		cv.put("Subject", subject);
		cv.put("FileName", filename);
		// A position of 0 or more overwrites the row at that position in the last filled box. A
		// negative position inserts a new row.
		if (position>=0) {
			id = mId.get(position);
			mDb.update("Mail", cv, "Id="+id, null);
		} else
			mDb.insert("Mail", null, cv);
		
		if (mAddContact) 
			ContactsAgent.getInstance(mContext).addContacts(to, cc, null);
		
		// With queueing off, outbox mail is sent now and its row moved to SENT (3). If send
		// throws, the row is not moved.
		if (!mQueue && type == OUTBOX) {
			new ObMail(filename).send();
			String update = "UPDATE Mail SET Type = 3 WHERE Id = ";
			// An inserted row's Id is not captured, so the highest Id in Mail is used for it.
			if (id == null) 
				update += "(SELECT Max(Id) FROM Mail)";
			else
				update += id;
			sqlExec(update);
		}
		
	}

	/** Insert into table called when retreive mails from Server */
	public void insertReceiveMail(String email, String subject, Date adate, String filename) {
		// Stored as Timestamp text, in the form yyyy-mm-dd hh:mm:ss.f.
		Timestamp date = new Timestamp(adate.getTime());
		ContentValues cv = new ContentValues();
		cv.put("Type", Integer.valueOf(INBOX));
		cv.put("AccountId", Integer.valueOf(mAccount));
		cv.put("Email", email);
		cv.put("Subject", subject);
		cv.put("FileName", filename);
		cv.put("Date",date.toString());
		mDb.insert("Mail", null, cv);
	}

	/** Fill adopter with mail records for mBox */
	public ArrayImgAdapter<ImgText> fillAdapter(boolean notify) {
		return fillAdapter(mBox, notify);
	}
	
	/** Fill adopter with mail records for box, which becomes the current box (mBox) */
	public ArrayImgAdapter<ImgText> fillAdapter(int box, boolean notify) {
		// Sets the current box, so fillAdapter(boolean) and the refresh in mailHandling reload
		// this box.
		mBox = box;
		ArrayImgAdapter<ImgText> ad = new ArrayImgAdapter<ImgText>(mContext, R.layout.imgtextrow);
		Cursor rs = query("SELECT Id, Type, Status, AccountId, eMail, Subject, Date FROM Mail where Type="+ box + mSort+mDirection);
		// mId is rebuilt in step with the adapter, so index i in both refers to the same row.
		mId.clear();
		while(rs.moveToNext()) {
			// The row text is "email: \tsubject- \tdate", and the icon comes from Status.
			ad.add(new ImgText(rs.getString(EMAIL)+": \t"+ rs.getString(SUBJECT)+"- \t"+timestampStr(rs, DATE), mailStatus(rs.getInt(STATUS))));
			mId.add(Integer.valueOf(rs.getInt(ID)));
		}
		rs.close();
		if (notify) 
			ad.notifyDataSetChanged();
		return ad;
   }
	
	/** Search forward from pos. Return position of next item containing search text. Return -1 if not found  */
	public int search(String s, int pos, ListAdapter ad) {
		// Case-sensitive linear scan from pos. For items "a", "bc", "b" and text "b": from 0 it
		// gives 1, from 2 it gives 2, and from 3 it gives -1.
		while (pos < ad.getCount()) {
			ImgText it = (ImgText) ad.getItem(pos);
			String item = it.getText(); 
			if (item.contains(s)) {
				break;
			}
			pos++;
		}
		if (pos >= ad.getCount())
			pos = -1;
		
		return pos;
	}


	private int mailStatus(int status) {
		// Any nonzero Status, whether read or a saved type, gives the blue icon. Only 0 gives the
		// plain icon.
		return status != 0 ? R.drawable.mailblue3 : R.drawable.mail3;
	}
	
	/**
	 * Account Ids in the order fillAccount listed them.
	 */
	private ArrayList<Integer > mAccountId = new ArrayList<Integer>();
	/** Return and array of Accounts */
	public ArrayAdapter<String> fillAccount() {
		ArrayAdapter<String> ad = new ArrayAdapter<String>(mContext, R.layout.listrow);
		Cursor rs = query("SELECT Id, Name FROM Account");
		mAccountId.clear();
		while(rs.moveToNext()) {
			ad.add(rs.getString(ACCOUNT_NAME));
			mAccountId.add(Integer.valueOf(rs.getInt(ACCOUNT_ID)));
		}
		rs.close();
		return ad;
	}

	/** Return account at list position */
	public Cursor findAccount(int position) {
		Cursor rs = null;
		// position must be below the size of mAccountId from the last fillAccount. A negative
		// position gives null.
		if (position >= 0) 
			rs = query("SELECT Id, Name, eMail, InType, InServer, InUser, InPassWord, OutType, OutServer, OutUser, OutPassWord FROM Account WHERE Id = "+String.valueOf(mAccountId.get(position)));
		return rs;
	}

	
	/** Return currently select Account */
	public Cursor getAccount() {
		return query("SELECT Id, Name, eMail, InType, InServer, InUser, InPassWord, OutType, OutServer, OutUser, OutPassWord FROM Account WHERE Id = "+mAccount);
	}

	/** Insert of update account. return true for success */
	public boolean saveAccount(int selected, String account, String eMail, long inType, String inServer, String inUser, String inPassword, long outType, String outServer, String outUser, String outPassword) {
		boolean ok = false;
		// A name under 2 characters or an email under 3 writes nothing and returns false.
		if (account.length() >= 2 && eMail.length() >= 3) {
			ContentValues cv = new ContentValues();
			cv.put("eMail", eMail);
			cv.put("Name", account);
			cv.put("InType", Long.valueOf(inType));
			cv.put("InServer", inServer);
			cv.put("InUser", inUser);
			cv.put("InPassWord", inPassword);
			cv.put("OutType", Long.valueOf(outType));
			cv.put("OutServer", outServer);
			cv.put("OutUser", outUser);
			cv.put("OutPassWord", outPassword);
			// Here selected is an account Id, not a list position.
			if (selected >= 0)
				mDb.update("Account", cv, "Id = "+selected, null);
			else 
				mDb.insert("Account", null, cv);
			ok = true;
		}
		return ok;
	}

	/** Delete Account with given Id */
	public void deleteAccount(int selected) {
		sqlExec("DELETE FROM Account WHERE Id = "+selected);
	}

	/** Maps current account Id to list position. */
	public int getAccountSelected() {
		int selected;
		// Returns 0 when no accounts are loaded or none is chosen. indexOf gives -1 when the
		// current account is not in the list.
		if (mAccountId.size() <= 0 || mAccount < 0) {
			selected = 0;
		} else {
			selected = mAccountId.indexOf(Integer.valueOf(mAccount));
		}
		return selected;
	}

	public void setAccountSelected(int account, String name) {
		mAccount = account;
		mEmail = name;
		
		// An account of 0 or less means a just-inserted account. sqlite_sequence holds the last
		// AUTOINCREMENT value for Account, so mAccount becomes the newest Id. With no sequence
		// row, the passed value stays.
		if (account <= 0) { // new account
			Cursor rs = query("SELECT seq FROM sqlite_sequence WHERE name='Account'");
			if (rs.moveToFirst()) {
				mAccount = rs.getInt(0);
			}
			rs.close();
		}
		
		// Stores the chosen account in the Control row with Id 0.
		sqlExec("UPDATE Control SET AccountId="+mAccount+" WHERE Id=0");
	}

	/** Set all mails in inbox to trash */
	public void deleteInbox() {
		// Status takes the old Type (1) before Type becomes TRASH (5), so revert can restore inbox
		// mail.
		sqlExec("UPDATE Mail SET Status = Type, Type = 5 WHERE Type ="+INBOX);
	}

	/** Return current max trash mails */
	public int maxTrash() {
		// The result is compared by InboxActivity with its MAXMAILS limit of 200.
		Cursor rs = query("SELECT COUNT(*) FROM Mail where Type="+TRASH);
		int cnt = 0;
		if (rs.moveToFirst()) 
			cnt = rs.getInt(0);
		rs.close();
		return cnt;
	}

	/** Empty trash box */
	public void emptyTrash() {
		sqlExec("DELETE FROM Mail WHERE Type = "+TRASH);
	}

	/** Return ObMail instance for filename, reusing the last loaded one if it matches */
	public ObMail getMail(String filename) throws Exception {
		// The cache is matched only by file name. A different name replaces the cached mail.
		if (mMail != null) {
			String name = mMail.getFilename();
			if (name != null && name.equals(filename)) 
				return mMail;
		} 
		
		mMail = new ObMail(filename);
		return mMail;
	}


	/** Return outbox mails */
	public Cursor getOutMails() {
		return query("SELECT Id, Type, Status, AccountId, eMail, Subject, Date, FileName FROM Mail WHERE Type = "+OUTBOX);
	}

	/** Reverts back mail to old type */
	public void revert(int position) {
		// Inverse of trash. Type 5 with Status 1 becomes Type 1 with Status 1, read.
		sqlExec("UPDATE Mail SET Type = Status, Status = 1 WHERE Id ="+String.valueOf(mId.get(position)));
	}

	/** Move mail to trash */
	public void trash(int position) {
		sqlExec("UPDATE Mail SET Status = Type, Type = "+TRASH+" WHERE Id ="+String.valueOf(mId.get(position)));
	}
	
	/** Move mail to archive */
	public void archive(int position) {
		// Unlike trash, the old Type is not kept in Status.
		sqlExec("UPDATE Mail SET Type = "+ARCHIVED+" WHERE Id ="+String.valueOf(mId.get(position)));
	}
	
	/** Update mail status to sent */
	public void sent(int id) {
		sqlExec("UPDATE Mail SET Type = "+SENT+" WHERE Id ="+id);
	}

	
	
	/** Return number taken from current time in milliseconds */
	public static int getRandom() {
	   // The int cast keeps only the low 32 bits of the millisecond time, so the value can be
	   // negative.
	   return (int)new Date().getTime();
	}
	
	
	@Override
	public void save(SharedPreferences.Editor preferences) {
		super.save(preferences);
		preferences.putInt(ACCOUNT, mAccount);
		preferences.putInt(MBOX, mBox);
		preferences.putBoolean(MULTIACCOUNT, mMultiAccount);
		preferences.putBoolean(SOUND, mSound);
		preferences.putBoolean(ADDCONTACT, mAddContact);
		preferences.putBoolean(NOSUBJECT, mNoSubject);
		preferences.putBoolean(QUEUE, mQueue);
		preferences.putString(SIGNATURE, mSignature);
		preferences.putInt(PERIOD, mMailPeriod);
		preferences.putInt(SIZE, mMailSize);
	}

	@Override
	public void restore(SharedPreferences preferences) {
		super.restore(preferences);
		// Defaults when nothing is stored: account 1, period index 3, size 20000000. mBox is not
		// read back: each list sets it when it fills its own box.
		mAccount = preferences.getInt(ACCOUNT, 1);
		mMultiAccount = preferences.getBoolean(MULTIACCOUNT, true);
		mSound = preferences.getBoolean(SOUND, false);
		mAddContact = preferences.getBoolean(ADDCONTACT, true);
		mNoSubject = preferences.getBoolean(NOSUBJECT,  true);
		mQueue = preferences.getBoolean(QUEUE, true);
		mSignature = preferences.getString(SIGNATURE, null);
		mMailPeriod = preferences.getInt(PERIOD, DEFAULT_PERIOD);
		mMailSize = preferences.getInt(SIZE, DEFAULT_SIZE);
	}
	
	/** Read all outgoing mails and send.
	 @return false if any mail failed to be sent */
	public boolean sendMails() {
		// Each outbox row is sent on its own. A failure is logged and the loop goes on, and only
		// rows that sent are moved to SENT.
		boolean ok = true;
		Cursor rs = getOutMails();
		while (rs.moveToNext()) {
			try {
				ObMail mail = new ObMail(rs.getString(FILENAME));
				mail.send();
				sent(rs.getInt(ID));
			} catch (Exception e) {
				Log.e("SendMails", e.getMessage(), e);
				ok = false;
			}
		}
		rs.close();
		return ok;
	}

	/** Set how often to check for mail */
	public void setMailPeriod(int period) {
		mMailPeriod = period;
	}

	/** Receive and send mails. Return the period until next check, 0 if none */
	public int mailHandling() {
		int period;
		try {
			ObMail mail = new ObMail();
			Message[] m = mail.receive(mContext, this);
			
			if (m.length > 0) {
				notifyMails(m.length);
   			// Update in box view if any new mail
   	    	MailList.mHandler.post(new Runnable() { 
   	    		public void run() {
   	    			MailList instance = MailList.getInstance();
   	    			if (instance != null) {
   	    				ListView list = instance.mList;
   	    				ArrayImgAdapter<ImgText> ad =  fillAdapter(true);
   			    		list.setAdapter(ad);
   			    		list.postInvalidate();
   	    			}
   	    		}
   	    	});
			}
      } catch (Exception e) {
         Log.e("MailTask-rxrun", e.getMessage(), e);
      }
   	// Queued mail is sent even when receiving threw.
   	sendMails();
   	// mMailPeriod indexes RXPERIODV. A value of 0 or one past the array end gives 0, meaning no
   	// further check.
   	period = (mMailPeriod>0 && mMailPeriod < RXPERIODV.length) ? RXPERIODV[mMailPeriod] : 0;
		return period;
	}

	
	/** notify user new mails */
	protected void notifyMails(int length) {
	   String title =  mContext.getResources().getString(R.string.NewMail);
      Intent notificationIntent = new Intent(mContext, Splash.class);
      // The current time as request code gives each pending intent its own code.
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), notificationIntent, 0);
      Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

      Notification notification = new NotificationCompat.Builder(mContext)
         .setContentTitle(title+"!")
         .setSmallIcon(R.drawable.mail3)
         .setSound(mSound ? sound : null)
         .setContentIntent(contentIntent)
         .setAutoCancel(true)
         .build();
      NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      // Fixed id 2, so a newer notification replaces the previous one instead of adding another.
      notificationManager.notify(2, notification);    
   }

	
	
}
