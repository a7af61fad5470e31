/*
 * Exercises MailCompose end to end. A form is filled through its views and menu items, sent or
 * saved through the back-key dialog, and the outcome is read from the Mail and Contact tables, the
 * stored mail file and the messages GreenMail received. Each test gets a new GreenMail, an account
 * for me@localhost, no signature, and the contact, subject and queue flags switched on; tests
 * change these static flags as needed. rows gives Type:Subject per mail in Id order, so 3:Hello
 * 1:Hello is a type 3 row followed by a type 1 row.
 */
package no.ob.mail.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.edit.ObEditText;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.contacts.ContactList;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.service.ObMail;

/** MailCompose against GreenMail on loopback: new mail, reply, reply all, forward, send, queue, draft. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailComposeTest {
	/**
	 * Base64 text decoded into pic.png for the picture step; only the file's path is checked in
	 * the sent mail.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";
	@Rule
	public TemporaryFolder mDir = new TemporaryFolder();
	private GreenMail mServer;
	private MailAgent mAgent;
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
		mAgent = TestMail.account(mCtx, mServer, "me@localhost", "pw", 0);
		MailAgent.mSignature = null;
		MailAgent.mAddContact = true;
		MailAgent.mNoSubject = true;
		MailAgent.mQueue = true;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static MailCompose open(Intent intent) {
		return Robolectric.buildActivity(MailCompose.class, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Back opens the send dialog; one of its buttons is pressed and the save thread awaited. */
	private static void press(MailCompose c, int button, boolean finishes) throws Exception {
		// The toast is cleared after the key press and before the click, so any toast that await
		// sees comes from the button.
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowToast.reset();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// When the button should finish the activity, the test waits for isFinishing; otherwise it
		// waits for the first toast, which carries the failure text.
		TestMail.await(finishes ? c::isFinishing : () -> ShadowToast.getTextOfLatestToast() != null);
	}

	private String rows() {
		Cursor rs = mAgent.query("SELECT Type, Subject FROM Mail ORDER BY Id");
		String s = "";
		while (rs.moveToNext())
			s += rs.getInt(0) + ":" + rs.getString(1) + " ";
		rs.close();
		return s.trim();
	}

	private String contacts() {
		Cursor rs = mAgent.query("SELECT Email FROM Contact ORDER BY Email");
		String s = "";
		while (rs.moveToNext())
			s += rs.getString(0) + " ";
		rs.close();
		return s.trim();
	}

	@Test
	public void newMailSentAtOnceAndFetchedBack() throws Exception {
		MailAgent.mQueue = false;
		// Stores me@localhost as a contact, so the ContactList picker has a row 0 to choose.
		ContactsAgent.getInstance(mCtx).addContact("me@localhost");
		File pic = mDir.newFile("pic.png");
		Files.write(pic.toPath(), Base64.getDecoder().decode(PNG));
		File att = mDir.newFile("att.txt");
		Files.write(att.toPath(), "attached".getBytes());
		// gammel.txt is attached and then removed, and the sent mail is checked for its absence.
		File old = mDir.newFile("gammel.txt");
		Files.write(old.toPath(), "old".getBytes());

		MailCompose c = open(new Intent(mCtx, MailCompose.class));
		ShadowActivity sc = shadowOf(c);
		// onAddTo starts ContactList for a result. The test runs that list, taps row 0 and returns
		// its result, which fills To with the contact's address.
		c.onAddTo(null);
		ShadowActivity.IntentForResult pick = sc.getNextStartedActivityForResult();
		assertEquals(ContactList.class.getName(), pick.intent.getComponent().getClassName());
		ContactList list = Robolectric.buildActivity(ContactList.class, pick.intent).setup().get();
		list.onItemClick(list.mList, null, 0, 0);
		sc.receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("me@localhost", text(c, R.id.to));
		type(c, R.id.cc, "cc@localhost");
		type(c, R.id.subject, "Hello");
		ObEditText body = c.findViewById(R.id.body);
		body.setHtml("<p>Body text</p>");
		body.setSelection(body.length());
		sc.clickMenuItem(R.id.link);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.caption)).setText("site");
		((EditText) d.findViewById(R.id.edit)).setText("localhost/x");
		d.findViewById(R.id.ok).performClick();
		body.setSelection(body.length());
		sc.clickMenuItem(R.id.picture);
		// The picture is given as a file URI. The sent mail refers to it by cid: with the file
		// path as Content-ID.
		sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		sc.clickMenuItem(R.id.attach);
		sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(att)));
		// A file tapped off the list is not sent
		sc.clickMenuItem(R.id.attach);
		sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(old)));
		((ListView) c.findViewById(R.id.attachments)).performItemClick(null, 1, 0);
		// Tapping position 1, the gammel.txt row, removed it, so att.txt is the only attachment.
		assertEquals(1, ((ListView) c.findViewById(R.id.attachments)).getAdapter().getCount());

		// With mQueue off, send finishes the activity, and the Mail table holds one row of type 3.
		press(c, R.id.send, true);
		assertEquals("3:Hello", rows());
		// cc@localhost is added next to the already stored me@localhost, and me is not stored
		// twice.
		assertEquals("cc@localhost me@localhost", contacts());
		MimeMessage[] got = mServer.getReceivedMessages();
		// GreenMail keeps one copy per recipient, To and Cc, which makes two messages.
		assertEquals(2, got.length);
		String whole = GreenMailUtil.getWholeMessage(got[0]);
		assertTrue(whole, whole.contains("src=\"cid:" + pic.getPath() + "\"") && whole.contains("Content-ID: <" + pic.getPath() + ">"));
		assertTrue(whole, whole.contains("filename=att.txt") && whole.contains("attached") && !whole.contains("gammel.txt"));
		assertTrue(whole, whole.contains("Body text") && whole.contains("<a href=\"http://localhost/x\">site</a>"));

		// Receiving through ObMail brings in the copy for me@localhost as a row of type 1.
		new ObMail().receive(mCtx, mAgent);
		assertEquals("3:Hello 1:Hello", rows());
	}

	@Test
	public void queuedDraftAndRefusals() throws Exception {
		MailAgent.mAddContact = false;
		// private.txt lies in the app's own files directory and shared.txt in a temporary folder.
		// The content URI is resolved through the stubbed cursor.
		File inside = mCtx.getFileStreamPath("private.txt");
		Files.write(inside.toPath(), "private".getBytes());
		File outside = mDir.newFile("shared.txt");
		File media = mDir.newFile("media.txt");
		Uri content = Uri.parse("content://files/7");
		// The cursor answers every getString with media.txt's path, so the content URI resolves to
		// that file.
		shadowOf(mCtx.getContentResolver()).setCursor(content, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public String getString(int column) { return media.getPath(); }
			public void close() {}
		});
		ArrayList<Uri> shared = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(inside), Uri.fromFile(outside), content));
		MailCompose c = open(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
		ListAdapter listed = ((ListView) c.findViewById(R.id.attachments)).getAdapter();
		// Of the three shared URIs only the outside file and the resolved media file are listed;
		// the private file is left out.
		assertEquals(2, listed.getCount());
		assertEquals(outside.getPath(), ((ImgText) listed.getItem(0)).getText());
		assertEquals(media.getPath(), ((ImgText) listed.getItem(1)).getText());
		// Nor is a private file that the picker returns attached
		ShadowActivity sc = shadowOf(c);
		sc.clickMenuItem(R.id.attach);
		// The same private file returned by the attach picker is not listed either, so the count
		// stays 2.
		sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(inside)));
		assertEquals(2, listed.getCount());
		type(c, R.id.subject, "Nobody");
		// Without a To address, send toasts SendFail and save toasts Failed, both with No
		// receivers. The activity stays open and no row is stored.
		press(c, R.id.send, false);
		assertEquals(mCtx.getString(R.string.SendFail, "No receivers"), ShadowToast.getTextOfLatestToast());
		press(c, R.id.save, false);
		assertEquals(mCtx.getString(R.string.Failed, "No receivers"), ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		assertEquals("", rows());

		type(c, R.id.to, "you@localhost");
		type(c, R.id.subject, "");
		// With To filled, an empty subject sent from the form is stored as 2: with no subject.
		press(c, R.id.send, true);
		c = open(new Intent(mCtx, MailCompose.class));
		type(c, R.id.to, "you@localhost");
		type(c, R.id.subject, "Later");
		// Save stores Later as a type 4 row. Neither mail reaches GreenMail, and with mAddContact
		// off no contact is stored.
		press(c, R.id.save, true);
		assertEquals("2: 4:Later", rows());
		assertEquals(0, mServer.getReceivedMessages().length);
		assertEquals("", contacts());

		try {
			// Called directly with an empty subject while mNoSubject is true, saveMail throws
			// IllegalArgumentException. After mNoSubject is set false, the same call stores a
			// third row.
			mAgent.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "", "x", null, false, false, false, false);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Subject is empty", e.getMessage());
		}
		MailAgent.mNoSubject = false;
		mAgent.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "", "x", null, false, false, false, false);
		assertEquals("2: 4:Later 2:", rows());
	}

	@Test
	public void replyReplyAllForward() throws Exception {
		// The incoming mail has To me and b, Cc c, and an HTML body, so reply, reply all and
		// forward each fill different recipients.
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(mServer.getSmtp().getServerSetup()));
		m.setFrom(new InternetAddress("a@localhost"));
		m.setRecipients(Message.RecipientType.TO, "me@localhost, b@localhost");
		m.setRecipients(Message.RecipientType.CC, "c@localhost");
		m.setSubject("Question");
		m.setContent("<html><body><p>Line one</p></body></html>", "text/html");
		GreenMailUtil.sendMimeMessage(m);
		new ObMail().receive(mCtx, mAgent);

		// Each row holds the action id as text, the expected subject, To, Cc, and a marker that
		// the quoted body must contain.
		String[][] expect = {{"" + R.id.reply, "Re:Question", "a@localhost", "", "wrote:"},
				{"" + R.id.replyall, "Re:Question", "a@localhost, b@localhost", "c@localhost", "wrote:"},
				{"" + R.id.forward, "Fwd:Question", "", "", "Forwarded message"}};
		for (String[] e : expect) {
			// Reloads the INBOX list before each open; the selected extra names position 0 in it.
			mAgent.fillAdapter(MailAgent.INBOX, false);
			Intent i = new Intent(mCtx, MailCompose.class).putExtra("selected", 0).putExtra("action", Integer.parseInt(e[0]));
			MailCompose c = open(i);
			// The test waits until the subject appears before reading the other fields.
			TestMail.await(() -> text(c, R.id.subject).startsWith(e[1]));
			assertEquals(e[1], text(c, R.id.subject));
			assertEquals(e[2], text(c, R.id.to));
			assertEquals(e[3], text(c, R.id.cc));
			String body = ((ObEditText) c.findViewById(R.id.body)).getHtml();
			assertTrue(body, body.contains(e[4]) && body.contains("Line one"));
			// Forward leaves To empty, so an address is typed before sending.
			if (e[2].length() == 0)
				type(c, R.id.to, "d@localhost");
			press(c, R.id.send, true);
		}
		// The received Question row is followed by one type 2 row per pass.
		assertEquals("1:Question 2:Re:Question 2:Re:Question 2:Fwd:Question", rows());
	}

	@Test
	public void signatureAddedOnce() throws Exception {
		// The signature is set before the form opens, so the new mail is composed with it.
		MailAgent.mSignature = "<b>Ola</b>";
		MailCompose c = open(new Intent(mCtx, MailCompose.class));
		type(c, R.id.to, "you@localhost");
		type(c, R.id.subject, "Signed");
		((ObEditText) c.findViewById(R.id.body)).setHtml("<p>Hi</p>");
		press(c, R.id.send, true);
		String first = stored();
		// In the stored file the signature follows a paragraph holding --.
		assertTrue(first, first.contains("<p>--</p><b>Ola</b>"));

		mAgent.fillAdapter(MailAgent.OUTBOX, false);
		// Reopens the stored outbox mail at position 0 and sends it again. This updates the same
		// row and must not add the signature a second time.
		MailCompose again = open(new Intent(mCtx, MailCompose.class).putExtra("selected", 0));
		TestMail.await(() -> ((ObEditText) again.findViewById(R.id.body)).getText().toString().contains("Ola"));
		assertEquals("you@localhost", text(again, R.id.to));
		press(again, R.id.send, true);
		assertEquals("2:Signed", rows());
		String second = stored();
		// split with limit -1 keeps trailing empty parts, so each count is one more than the
		// number of Ola occurrences, and equal counts mean no extra signature.
		assertEquals(first.split("Ola", -1).length, second.split("Ola", -1).length);
	}

	/**
	 * Reads FileName from the first Mail row and returns that file's content from the app's files
	 * directory.
	 */
	private String stored() throws Exception {
		Cursor rs = mAgent.query("SELECT FileName FROM Mail");
		rs.moveToFirst();
		String name = rs.getString(0);
		rs.close();
		return new String(Files.readAllBytes(mCtx.getFileStreamPath(name).toPath()));
	}
}
