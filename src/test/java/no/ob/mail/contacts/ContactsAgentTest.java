/*
 * Checks ContactsAgent against its Contact table. vCards parsed by VcardReader are stored, or
 * update the row with the same Email. Address strings add each address once, and createRequest
 * builds a message only for a stored contact. The helpers contact and count read back through the
 * agent's own query, so each assertion sees what the agent wrote.
 */
package no.ob.mail.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.ob.common.util.VcardReader;
import no.ob.mail.R;
import no.ob.mail.TestMail;

@RunWith(RobolectricTestRunner.class)
public class ContactsAgentTest {
	private ContactsAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mAgent = ContactsAgent.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns GivenName, FamilyName, Email, Organization and Title of the row with this Email, in
	 * that order, and fails the test when no row matches.
	 */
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
		// COUNT(*) always yields exactly one row, so the result of moveToFirst is not checked.
		rs.moveToFirst();
		int n = rs.getInt(0);
		rs.close();
		return n;
	}

	private VcardReader read(String lines) throws Exception {
		VcardReader vcr = new VcardReader();
		// Wraps the property lines, each ending in CRLF, in a version 3.0 BEGIN and END envelope,
		// so a test writes only the properties it cares about.
		vcr.read(new ByteArrayInputStream(("BEGIN:VCARD\r\nVERSION:3.0\r\n" + lines + "END:VCARD\r\n").getBytes()));
		return vcr;
	}

	@Test
	public void handleVcardStoresOrUpdates() throws Exception {
		// A card from elsewhere: N on one line, parameters on EMAIL.
		assertTrue(mAgent.handleVcard(read("N:Nordmann;Kari;;;\r\nORG:Firma AS;Sales\r\nEMAIL;TYPE=INTERNET:kari@example.no\r\n")));
		// N is family;given, so Nordmann;Kari gives Kari and Nordmann. Only the first ORG
		// component, Firma AS, is kept, and with no TITLE the title is null.
		assertArrayEquals(new String[] { "Kari", "Nordmann", "kari@example.no", "Firma AS", null }, contact("kari@example.no"));
		// Without N the names come from FN; the same address is updated, not added.
		assertTrue(mAgent.handleVcard(read("FN:Kari Berg Nordmann\r\nTITLE:Boss\r\nEMAIL:kari@example.no\r\n")));
		// FN Kari Berg Nordmann splits at the last space into Kari Berg and Nordmann. Organization
		// is now null, so fields missing from the new card are overwritten rather than kept.
		assertArrayEquals(new String[] { "Kari Berg", "Nordmann", "kari@example.no", null, "Boss" }, contact("kari@example.no"));
		assertEquals(1, count());
		// A card without an address is not stored.
		assertFalse(mAgent.handleVcard(read("FN:Nobody\r\n")));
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
		// Adding a known address again adds no row, and getLastInserted still leads to the per
		// row.
		Cursor rs = mAgent.getSelected((int) mAgent.getLastInserted());
		assertTrue(rs.moveToFirst());
		assertEquals("per@example.no", rs.getString(ContactsAgent.EMAIL));
		rs.close();
	}

	@Test
	public void createRequestNeedsTheContact() throws Exception {
		mAgent.save(-1, "Kari", "Nordmann", "kari@example.no", "Firma AS", "Boss");
		ArrayImgAdapter<ImgText> receivers = new ArrayImgAdapter<ImgText>(RuntimeEnvironment.getApplication(), R.layout.imgtextrow);
		// No receivers yet: no "to", which RxdAction refuses to send.
		String[] msg = mAgent.createRequest("kari@example.no", receivers);
		assertNull(msg[0]);
		// Index 4 holds contact.vcf, the name the card is attached under.
		assertEquals("contact.vcf", msg[4]);
		// An address with no stored contact gives null instead of an array.
		assertNull(mAgent.createRequest("nobody@example.no", receivers));
	}
}
