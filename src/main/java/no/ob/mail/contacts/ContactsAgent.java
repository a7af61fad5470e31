package no.ob.mail.contacts;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import no.ob.common.util.VcardReader;
import no.ob.common.util.VcardWriter;
import no.ob.mail.Agents;
import no.ob.mail.R;

/**
 * Keeps the Contact table. Contacts are found by their Email, which the unique index
 * ContactEmailIndex holds once.
 */
public class ContactsAgent extends Agents {
	/**
	 * Indexes match the column order of the SELECT in getSelected.
	 */
	public static final int ID = 0;
	public static final int GIVENNAME = 1;
	public static final int FAMILYNAME = 2;
	public static final int EMAIL = 3;
	public static final int ORGANIZATION = 4;
	public static final int TITLE = 5;

	private static ContactsAgent mAgent = null;
	/**
	 * Maps list positions to Contact Ids; rebuilt by every fillAdapter.
	 */
	private ArrayList<Integer> mId = new ArrayList<Integer>();
	private long mLastInserted = -1;

	protected ContactsAgent(Context context) {
		super(context);
	}

	public static ContactsAgent getInstance(Context context) {
		if (mAgent == null) {
			mAgent = new ContactsAgent(context);
		}
		return mAgent;
	}

	public ArrayImgAdapter<ImgText> fillAdapter() {
		ArrayImgAdapter<ImgText> ad = new ArrayImgAdapter<ImgText>(mContext, R.layout.imgtextrow);
		Cursor rs = query("SELECT Id, GivenName, FamilyName, Email, Organization, Title FROM Contact" + mSort + mDirection);
		mId.clear();
		while (rs.moveToNext()) {
			// "Given Family<tab>email", then company and job title when there are any.
			String txt = (nvl(rs.getString(GIVENNAME)) + " " + nvl(rs.getString(FAMILYNAME))).trim() + "\t" + rs.getString(EMAIL);
			String job = (nvl(rs.getString(ORGANIZATION)) + " " + nvl(rs.getString(TITLE))).trim();
			if (job.length() > 0)
				txt += "\t" + job;
			ad.add(new ImgText(txt, R.drawable.male3));
			mId.add(rs.getInt(ID));
		}
		rs.close();
		return ad;
	}

	public int getId(int position) {
		return mId.get(position);
	}

	/**
	 * @return Id, GivenName, FamilyName, Email, Organization, Title of the contact; null for a
	 *         negative id (a new contact)
	 */
	public Cursor getSelected(int id) {
		if (id < 0)
			return null;
		return query("SELECT Id, GivenName, FamilyName, Email, Organization, Title FROM Contact WHERE Id = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * A negative id inserts a new contact (getLastInserted then gives its Id); an Email already
	 * stored makes the insert fail.
	 */
	public void save(int id, String given, String family, String email, String company, String title) {
		if (id >= 0) {
			sqlExec("UPDATE Contact SET GivenName = ?, FamilyName = ?, Email = ?, Organization = ?, Title = ? WHERE Id = ?",
					given, family, email, company, title, id);
		} else {
			sqlExec("INSERT INTO Contact (GivenName, FamilyName, Email, Organization, Title) VALUES (?, ?, ?, ?, ?)",
					given, family, email, company, title);
			mLastInserted = findId(email);
		}
	}

	public void delete(int id) {
		if (id >= 0)
			sqlExec("DELETE FROM Contact WHERE Id = ?", id);
	}

	/**
	 * Adds every address of the comma separated lists that is not stored yet. Any list may be
	 * null.
	 */
	public void addContacts(String to, String cc, String bcc) {
		for (String list : new String[] { to, cc, bcc }) {
			if (list != null) {
				for (String s : list.split(",")) {
					if (s.trim().length() > 0)
						addContact(s);
				}
			}
		}
	}

	/**
	 * Adds "addr" or "Name <addr>" unless the address is stored; getLastInserted then gives the
	 * Id of that address's contact, old or new. Without a name the names are taken from the
	 * address as ContactCompose does: the part before '@' and the part after it.
	 */
	public void addContact(String address) {
		String email = address.trim();
		String given;
		String family = "";
		int idx = email.indexOf('<');
		if (idx >= 0) {
			String name = email.substring(0, idx).replace("\"", "").trim();
			int end = email.indexOf('>', idx);
			email = email.substring(idx + 1, end > idx ? end : email.length()).trim();
			int sp = name.lastIndexOf(' ');
			if (sp > 0) {
				given = name.substring(0, sp).trim();
				family = name.substring(sp + 1);
			} else {
				given = name;
			}
		} else {
			String[] s = email.split("@");
			given = s[0];
			if (s.length > 1)
				family = s[1];
		}
		sqlExec("INSERT OR IGNORE INTO Contact (Email, GivenName, FamilyName) VALUES (?, ?, ?)", email, given, family);
		mLastInserted = findId(email);
	}

	public long getLastInserted() {
		return mLastInserted;
	}

	private long findId(String email) {
		long id = -1;
		Cursor rs = query("SELECT Id FROM Contact WHERE Email = ?", new String[] { email });
		if (rs.moveToFirst())
			id = rs.getLong(0);
		rs.close();
		return id;
	}

	/**
	 * @return the contact's email as a receiver row; an empty text when the id is not stored
	 */
	public ImgText getImageTxt(int contactId) {
		String email = "";
		Cursor rs = getSelected(contactId);
		if (rs != null) {
			if (rs.moveToFirst())
				email = rs.getString(EMAIL);
			rs.close();
		}
		return new ImgText(email, R.drawable.male3);
	}

	/**
	 * Stores the contact of a received vCard (N or FN, EMAIL, ORG, TITLE); a contact with the
	 * same email is updated.
	 *
	 * @return false when the card has no email
	 */
	public boolean handleVcard(VcardReader vcr) {
		String email = vcr.get("EMAIL").trim();
		if (email.length() == 0)
			return false;
		String given = "";
		String family = "";
		String n = vcr.getRaw("N");
		if (n != null) {
			// N is "Family;Given;..."
			String[] s = n.split(";");
			family = s[0].trim();
			if (s.length > 1)
				given = s[1].trim();
		} else {
			String fn = vcr.get("FN").trim();
			int sp = fn.lastIndexOf(' ');
			if (sp > 0) {
				given = fn.substring(0, sp).trim();
				family = fn.substring(sp + 1);
			} else {
				given = fn;
			}
		}
		String org = vcr.getRaw("ORG");
		if (org != null)
			org = org.split(";")[0].trim();
		String title = vcr.getRaw("TITLE");
		sqlExec("INSERT OR IGNORE INTO Contact (Email) VALUES (?)", email);
		sqlExec("UPDATE Contact SET GivenName = ?, FamilyName = ?, Organization = ?, Title = ? WHERE Email = ?",
				given, family, org, title, email);
		return true;
	}

	/**
	 * Builds the mail that sends the card of the contact whose email is subject:
	 * [0] receivers (null when none), [1] subject, [2] vCard text, [3] content type, [4] file name;
	 * null when no contact has that email.
	 */
	public String[] createRequest(String subject, ArrayAdapter<ImgText> receivers) throws IOException {
		Cursor rs = query("SELECT Id, GivenName, FamilyName, Email, Organization, Title FROM Contact WHERE Email = ?",
				new String[] { subject.trim() });
		if (!rs.moveToFirst()) {
			rs.close();
			return null;
		}
		String[] retval = new String[5];
		String to = "";
		for (int i = 0; i < receivers.getCount(); i++) {
			String r = receivers.getItem(i).getText();
			if (r.length() > 0)
				to += (to.length() > 0 ? "," : "") + r;
		}
		if (to.length() > 0)
			retval[0] = to;
		retval[1] = subject;
		String given = nvl(rs.getString(GIVENNAME));
		String family = nvl(rs.getString(FAMILYNAME));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		VcardWriter vcw = new VcardWriter(os);
		vcw.put("N", family + ";" + given);
		vcw.put("FN", (given + " " + family).trim());
		vcw.put("ORG", rs.getString(ORGANIZATION));
		vcw.put("TITLE", rs.getString(TITLE));
		vcw.put("EMAIL;TYPE=PREF,INTERNET", rs.getString(EMAIL));
		rs.close();
		vcw.write(0);
		retval[2] = os.toString();
		retval[3] = "text/vcard";
		retval[4] = "contact.vcf";
		return retval;
	}

	/**
	 * @return Agents.certInfo of the certificate stored for email, or a short "not found" text
	 */
	public String getCertificateInfo(String email) {
		try {
			X509Certificate cert = getCertificate(email);
			if (cert != null)
				return certInfo(mContext, cert);
		} catch (KeyStoreException e) {
		}
		return mContext.getResources().getString(R.string.NotFound, mContext.getResources().getString(R.string.Certificate));
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
