package no.ob.mail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import no.ob.common.util.VcardReader;
import no.ob.common.util.VcardWriter;
import no.ob.mail.R;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactsAgentTest {
	private ContactsAgent mAgent;

	@Before
	public void setUp() throws Exception {
		// The agent is a singleton holding the database of an earlier test's application.
		Field f = ContactsAgent.class.getDeclaredField("mAgent");
		f.setAccessible(true);
		f.set(null, null);
		mAgent = ContactsAgent.getInstance(RuntimeEnvironment.getApplication());
	}

	private String[] contact(String email) {
		Cursor rs = mAgent.query("SELECT GivenName, FamilyName, Email, Organization, Title FROM Contact WHERE Email = ?",
				new String[] { email });
		assertTrue("no contact " + email, rs.moveToFirst());
		String[] s = { rs.getString(0), rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
		rs.close();
		return s;
	}

	private int count() {
		Cursor rs = mAgent.query("SELECT COUNT(*) FROM Contact");
		rs.moveToFirst();
		int n = rs.getInt(0);
		rs.close();
		return n;
	}

	@Test
	public void handleVcardStoresTheCardsContact() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		VcardWriter vcw = new VcardWriter(os);
		vcw.put("N", "Nordmann;Kari");
		vcw.put("FN", "Kari Nordmann");
		vcw.put("ORG", "Firma AS");
		vcw.put("TITLE", "Boss");
		vcw.put("EMAIL;TYPE=PREF,INTERNET", "kari@example.no");
		vcw.write(0);
		VcardReader vcr = new VcardReader();
		vcr.read(new ByteArrayInputStream(os.toByteArray()));

		assertTrue(mAgent.handleVcard(vcr));
		String[] c = contact("kari@example.no");
		assertEquals("Kari", c[0]);
		assertEquals("Nordmann", c[1]);
		assertEquals("Firma AS", c[3]);
		assertEquals("Boss", c[4]);
		// The same card again updates, it does not add.
		vcr = new VcardReader();
		vcr.read(new ByteArrayInputStream(os.toByteArray()));
		assertTrue(mAgent.handleVcard(vcr));
		assertEquals(1, count());
	}

	@Test
	public void addContactsAddsEachAddressOnce() {
		mAgent.addContacts("Ola Nordmann <ola@example.no>, per@example.no", "ola@example.no, per@example.no", null);
		assertEquals(2, count());
		String[] ola = contact("ola@example.no");
		assertEquals("Ola", ola[0]);
		assertEquals("Nordmann", ola[1]);
		assertEquals("per", contact("per@example.no")[0]);

		mAgent.addContact("Per <per@example.no>");
		assertEquals(2, count());
		Cursor rs = mAgent.getSelected((int) mAgent.getLastInserted());
		assertTrue(rs.moveToFirst());
		assertEquals("per@example.no", rs.getString(ContactsAgent.EMAIL));
		rs.close();
	}

	@Test
	public void createRequestGivesVcardMail() throws Exception {
		mAgent.save(-1, "Kari", "Nordmann", "kari@example.no", "Firma AS", "Boss");
		mAgent.addContact("ola@example.no");
		ArrayImgAdapter<ImgText> receivers = new ArrayImgAdapter<ImgText>(RuntimeEnvironment.getApplication(), R.layout.imgtextrow);
		receivers.add(mAgent.getImageTxt((int) mAgent.getLastInserted()));

		String[] msg = mAgent.createRequest("kari@example.no", receivers);
		assertEquals("ola@example.no", msg[0]);
		assertEquals("kari@example.no", msg[1]);
		assertTrue(msg[2].startsWith("BEGIN:VCARD"));
		assertTrue(msg[3].contains("vcard"));
		assertTrue(msg[4].endsWith(".vcf"));
		VcardReader vcr = new VcardReader();
		vcr.read(new ByteArrayInputStream(msg[2].getBytes()));
		assertEquals("kari@example.no", vcr.get("EMAIL"));
		assertEquals("Boss", vcr.get("TITLE"));

		assertNull(mAgent.createRequest("nobody@example.no", receivers));
	}
}
