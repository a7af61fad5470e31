/*
 * Robolectric tests of the contact editing screen, each starting from TestMail.reset() and the
 * ContactsAgent singleton. A test opens ContactCompose with a "selected" extra holding a contact
 * Id, or -1 for a new contact, types into its fields, then presses Back and picks save, cancel,
 * delete or send in the quit dialog. The stored row is read back through getSelected. Other tests
 * show a certificate from ObKeyStore and a photo from a fake contacts provider, and send a card
 * through RxdAction to a GreenMail server, where a second account receives it.
 */
package no.ob.mail.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStoreException;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.service.crypto.CryptoUtils;
import no.ob.mail.service.crypto.ObKeyStore;
import no.ob.mail.task.Received;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactComposeTest {
	private Context mCtx;
	private ContactsAgent mAgent;
	/**
	 * Only the card test starts a mail server; tearDown stops it through this field.
	 */
	private GreenMail mMail;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		mAgent = ContactsAgent.getInstance(mCtx);
	}

	@After
	public void tearDown() {
		// The null check is needed because most tests never start a server.
		if (mMail != null)
			mMail.stop();
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views can be found and
	 * typed into at once.
	 */
	private ContactCompose open(int id) {
		Intent intent = new Intent(mCtx, ContactCompose.class).putExtra("selected", id);
		return Robolectric.buildActivity(ContactCompose.class, intent).setup().get();
	}

	/** Back opens the quit dialog; clicks the button with the given id there. */
	private void quit(android.app.Activity activity, int button) {
		// Back is sent straight to onKeyDown; the dialog it opens is the latest one, and idling
		// the main looper runs the work the button posts before the caller asserts.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String[] row(int id) {
		// Returns given name, family name, email, company and title (columns 1 to 5, skipping
		// column 0), or null when no row has that Id, which is how a delete is checked.
		Cursor rs = mAgent.getSelected(id);
		String[] s = null;
		if (rs.moveToFirst())
			s = new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) };
		rs.close();
		return s;
	}

	private void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void editSaveAndDelete() {
		// A new contact without names takes them from the address.
		ContactCompose compose = open(-1);
		type(compose, R.id.email, "ola@example.no");
		quit(compose, R.id.save);
		assertTrue(compose.isFinishing());
		mAgent.fillAdapter();
		// fillAdapter must run before getId, and the one saved contact sits at position 0.
		int id = mAgent.getId(0);
		assertArrayEquals(new String[] { "ola", "example.no", "ola@example.no", "", "" }, row(id));

		compose = open(id);
		assertEquals("ola", ((EditText) compose.findViewById(R.id.givenname)).getText().toString());
		type(compose, R.id.givenname, "Ola");
		type(compose, R.id.familyname, "Nordmann");
		type(compose, R.id.company, "Firma AS");
		type(compose, R.id.title, "Boss");
		quit(compose, R.id.save);
		assertArrayEquals(new String[] { "Ola", "Nordmann", "ola@example.no", "Firma AS", "Boss" }, row(id));

		// A second contact with the same address is refused with a toast and the screen stays.
		compose = open(-1);
		type(compose, R.id.email, "ola@example.no");
		quit(compose, R.id.save);
		assertFalse(compose.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));

		// Cancel keeps, delete removes.
		compose = open(id);
		type(compose, R.id.givenname, "Changed");
		quit(compose, R.id.cancel);
		assertEquals("Ola", row(id)[0]);
		quit(open(id), R.id.delete);
		assertNull(row(id));
	}

	@Test
	public void storedCertificateIsShown() throws Exception {
		ObKeyStore ks = ObKeyStore.getInstance();
		ks.load(mCtx, "secret");
		// Polls up to 100 times, 50 ms apart (about 5 s), until getCertificate stops throwing
		// KeyStoreException, so the store is usable before a certificate is set.
		for (int i = 0; i < 100; i++) {
			try {
				ks.getCertificate("x");
				break;
			} catch (KeyStoreException e) {
				Thread.sleep(50);
			}
		}
		// The same key pair and name serve as subject and issuer, making the certificate
		// self-signed.
		KeyPair kp = CryptoUtils.generateKeypair(1024);
		ks.setCertificate("kari@example.no", CryptoUtils.makeCertificate(kp, "CN=Kari Nordmann", kp, "CN=Kari Nordmann", 30L));
		mAgent.addContact("kari@example.no");
		mAgent.addContact("ola@example.no");
		// Kari was added just before Ola, so subtracting one from the last inserted Id opens Kari,
		// assuming consecutive Ids.
		TextView cert = (TextView) open((int) mAgent.getLastInserted() - 1).findViewById(R.id.certificate);
		assertTrue(cert.getText().toString(), cert.getText().toString().startsWith("Subject: CN=Kari Nordmann"));
		// Ola's address has no certificate in the store, so the screen shows the not-found text.
		cert = (TextView) open((int) mAgent.getLastInserted()).findViewById(R.id.certificate);
		assertEquals("Not found: Certificate", cert.getText().toString());
	}

	/** Stands in for the device's contacts: contact 7 has kari@example.no and a 4x4 photo. */
	public static class Phone extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			if (uri.getPath().equals("/contacts/7/photo"))
				c.addRow(new Object[] { png.toByteArray() });
			else if (uri.getLastPathSegment().equals("kari@example.no"))
				c.addRow(new Object[] { 7 });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoOfTheContactsAddress() {
		// Registering under the contacts authority routes the screen's lookups to Phone.
		Robolectric.buildContentProvider(Phone.class).create(ContactsContract.AUTHORITY);
		mAgent.addContact("kari@example.no");
		ImageView image = (ImageView) open((int) mAgent.getLastInserted()).findViewById(R.id.image);
		// A width of 4 proves the background came from Phone's 4x4 PNG.
		assertEquals(4, ((BitmapDrawable) image.getBackground()).getBitmap().getWidth());
	}

	@Test
	public void cardSentByOneAccountIsReceivedByAnother() throws Exception {
		mMail = TestMail.start();
		TestMail.account(mCtx, mMail, "a@localhost", "pwa", Agents.InTypes.POP3);
		ContactCompose compose = open(-1);
		type(compose, R.id.givenname, "Kari");
		type(compose, R.id.familyname, "Nordmann");
		type(compose, R.id.email, "kari@example.no");
		type(compose, R.id.company, "Firma AS");
		type(compose, R.id.title, "Boss");
		// Send in the quit dialog does not mail directly; it starts RxdAction to choose receivers.
		quit(compose, R.id.send);
		Intent next = shadowOf(compose).getNextStartedActivity();
		assertEquals(RxdAction.class.getName(), next.getComponent().getClassName());

		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, next).setup().get();
		for (String to : new String[] { "b@localhost", "feil@localhost" }) {
			((EditText) rxd.findViewById(R.id.receiver)).setText(to);
			rxd.findViewById(R.id.add).performClick();
		}
		// A receiver deleted from the list does not get the card.
		ListView list = (ListView) rxd.findViewById(R.id.list);
		// Position 1 is feil@localhost, the second receiver added; its dialog's delete leaves only
		// b@localhost.
		list.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		quit(rxd, R.id.send);
		// Waits up to 5000 ms for one message to reach the server.
		assertTrue(mMail.waitForIncomingEmail(5000, 1));
		assertEquals("b@localhost", mMail.getReceivedMessages()[0].getHeader("To", ","));

		// The receiver is another device: a fresh database with account b.
		Received.reset(mCtx);
		// The account is added between reset and open, so the reopened database holds account b.
		// The agent is fetched again because the one held belonged to the old database.
		TestMail.account(mCtx, mMail, "b@localhost", "pwb", Agents.InTypes.POP3);
		Received.open(mCtx);
		mAgent = ContactsAgent.getInstance(mCtx);
		Cursor rs = mAgent.query("SELECT GivenName, FamilyName, Organization, Title FROM Contact WHERE Email = 'kari@example.no'");
		assertTrue(rs.moveToFirst());
		assertEquals("Kari Nordmann Firma AS Boss", rs.getString(0) + " " + rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		rs.close();
	}
}
