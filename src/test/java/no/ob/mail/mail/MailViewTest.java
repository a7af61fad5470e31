/*
 * Tests that a mail fetched over POP3 from a local GreenMail server opens in MailView with its
 * header fields, body and attachments, and that MailView's menu acts on it. Each test sends a
 * message over SMTP, calls mailHandling to fetch it into the app's store and fillAdapter to load
 * the inbox list, and only then calls open, which starts MailView with a list position as the
 * "selected" extra. setUp resets the shared test state and makes paused AsyncTasks run inline on
 * the calling thread, so background work is done before the assertions. tearDown undoes the
 * executor change and stops the server.
 */
package no.ob.mail.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import no.ob.mail.Agents;
import no.ob.mail.AmailActivity;
import no.ob.mail.R;
import no.ob.mail.TestMail;

/** Reading a mail received from GreenMail in MailView */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailViewTest {
	/**
	 * Bytes sent as the image/png part behind cid:pic1 and expected back unchanged from the
	 * WebView's intercepted request; only their identity matters to the test.
	 */
	private static final byte[] PICTURE = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
	private GreenMail mServer;
	private Context mCtx;
	private MailAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
		// A static flag shared by every MailAgent user, so each test class sets it itself rather
		// than relying on the value another test left behind.
		MailAgent.mMultiAccount = true;
		mAgent = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// Runs any AsyncTask started during a test directly on the thread that started it, so its
		// work is complete when that call returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Restores the AsyncTask executor so the inline one does not carry over into later test
		// classes.
		ShadowPausedAsyncTask.reset();
		mServer.stop();
	}

	/** Header fields, the HTML body with its cid: picture, attachments saved or imported */
	@Test
	public void showsHtmlMailAndAttachments() throws Exception {
		// Builds multipart/mixed holding a multipart/related part (HTML plus the picture it refers
		// to by cid) and three named attachments; the attachment list is expected to hold 3
		// entries, so the body part is not listed.
		MimeMultipart related = new MimeMultipart("related");
		related.addBodyPart(part("<html><body><p>Hi <img src=\"cid:pic1\"></p></body></html>", "text/html", null));
		MimeBodyPart pic = part(PICTURE, "image/png", null);
		// The Content-ID carries angle brackets, while the HTML refers to it without them as
		// cid:pic1, which is the URL the intercept check below asks for.
		pic.setContentID("<pic1>");
		related.addBodyPart(pic);
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(related);
		mixed.addBodyPart(body);
		mixed.addBodyPart(part("Some notes", "text/plain", "notes.txt"));
		// A vCard attachment; clicking it at list position 1 is expected to add a Contact row with
		// the given and family names split from its N field.
		mixed.addBodyPart(part("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Hansen;Kari\r\nEMAIL:kari@example.no\r\nEND:VCARD\r\n",
				"text/x-vcard", "kari.vcf"));
		// A calendar invite; clicking it at list position 2 is expected to store an Event row
		// whose Subject is the SUMMARY.
		mixed.addBodyPart(part("BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:uid-1@localhost\r\n"
				+ "SUMMARY:Meeting\r\nDTSTART:20300101T100000Z\r\nDTEND:20300101T110000Z\r\n"
				+ "ORGANIZER:MAILTO:you@localhost\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n", "text/calendar", "invite.ics"));
		MimeMessage m = message("Rich");
		m.setRecipients(Message.RecipientType.CC, "cc@localhost");
		m.setContent(mixed);
		GreenMailUtil.sendMimeMessage(m);
		// Fetches the sent mail into the app, then loads the inbox list that position 0 in open
		// refers to.
		mAgent.mailHandling();
		mAgent.fillAdapter(MailAgent.INBOX, false);

		MailView view = open(0);
		assertEquals("you@localhost", text(view, R.id.from));
		assertEquals("me@localhost", text(view, R.id.to));
		assertEquals("cc@localhost", text(view, R.id.cc));
		assertEquals("Rich", text(view, R.id.subject));
		WebView web = (WebView) view.findViewById(R.id.body);
		// The HTML reaches the WebView with the cid: reference left as it is; the picture is
		// served through the WebViewClient instead.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Hi <img src=\"cid:pic1\"></p>"));
		// Asks the view's client for cid:pic1 as the WebView would, and expects the part's content
		// type and bytes.
		WebResourceResponse rsp = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "cid:pic1");
		assertEquals("image/png", rsp.getMimeType());
		assertArrayEquals(PICTURE, read(rsp.getData()));

		ListView list = (ListView) view.findViewById(R.id.attachments);
		assertEquals(3, list.getAdapter().getCount());
		// Item 0 is the notes attachment: clicking it saves the file into the public Downloads
		// folder and shows a dialog titled with the AttachmentSaved string.
		list.performItemClick(null, 0, 0);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("Some notes", new String(Files.readAllBytes(saved.toPath())));
		assertEquals(mCtx.getString(R.string.AttachmentSaved, "notes.txt"), shadowOf(ShadowDialog.getLatestDialog()).getTitle());

		// Item 1, the vCard, is imported as a contact, and an AmailActivity is started afterwards.
		list.performItemClick(null, 1, 0);
		Cursor rs = mAgent.query("SELECT GivenName, FamilyName FROM Contact WHERE Email = ?", new String[] { "kari@example.no" });
		assertTrue(rs.moveToFirst());
		assertEquals("Kari Hansen", rs.getString(0) + " " + rs.getString(1));
		rs.close();
		Intent tab = shadowOf(view).getNextStartedActivity();
		assertEquals(AmailActivity.class.getName(), tab.getComponent().getClassName());

		list.performItemClick(null, 2, 0);
		rs = mAgent.query("SELECT Subject FROM Event", null);
		assertTrue(rs.moveToFirst());
		assertEquals("Meeting", rs.getString(0));
		rs.close();
	}

	/** An attachment named with a folder is saved in Downloads under its own name, and deleted there */
	@Test
	public void attachmentWithFolderDeleted() throws Exception {
		MimeMultipart mixed = new MimeMultipart("mixed");
		mixed.addBodyPart(part("Text", "text/plain", null));
		// The attachment name includes a folder; the test expects only the last path segment to be
		// used, so the file lands directly in Downloads.
		mixed.addBodyPart(part("Some notes", "text/plain", "docs/notes.txt"));
		MimeMessage m = message("Docs");
		m.setContent(mixed);
		GreenMailUtil.sendMimeMessage(m);
		mAgent.mailHandling();
		mAgent.fillAdapter(MailAgent.INBOX, false);
		MailView view = open(0);
		((ListView) view.findViewById(R.id.attachments)).performItemClick(null, 0, 0);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertTrue(saved.exists());
		// The saved-attachment dialog has a delete button that removes the saved file again.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertFalse(saved.exists());
	}

	/** A plain text body is shown as HTML; archive, delete, reply, forward and print from the menu */
	@Test
	public void plainTextAndMenu() throws Exception {
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Plain", "Line one\r\nLine two",
				mServer.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Second", "2",
				mServer.getSmtp().getServerSetup());
		mAgent.mailHandling();
		// Sorting by subject makes Plain position 0 and Second position 1, whatever the order of
		// arrival.
		mAgent.setSortby(" ORDER BY Subject");
		mAgent.fillAdapter(MailAgent.INBOX, false);

		MailView view = open(0);
		// The mail has no Cc recipient, so the Cc row is hidden.
		assertEquals(View.GONE, view.findViewById(R.id.ccctl).getVisibility());
		WebView web = (WebView) view.findViewById(R.id.body);
		// CRLF line breaks in the plain body become <br>, including one after the last line: "Line
		// one\r\nLine two" gives "Line one<br>Line two<br>".
		assertEquals("<html>Line one<br>Line two<br></html>", shadowOf(web).getLastLoadDataWithBaseURL().data);

		// Reply starts MailCompose with the menu item id as the "action" extra and the same list
		// position as "selected".
		view.onOptionsItemSelected(new RoboMenuItem(R.id.reply));
		Intent reply = shadowOf(view).getNextStartedActivity();
		assertEquals(MailCompose.class.getName(), reply.getComponent().getClassName());
		assertEquals(R.id.reply, reply.getIntExtra("action", -1));
		assertEquals(0, reply.getIntExtra("selected", -1));
		view.onOptionsItemSelected(new RoboMenuItem(R.id.forward));
		assertEquals(R.id.forward, shadowOf(view).getNextStartedActivity().getIntExtra("action", -1));
		// Print is only called; nothing is checked after it.
		view.onOptionsItemSelected(new RoboMenuItem(R.id.print));

		view.onOptionsItemSelected(new RoboMenuItem(R.id.archive));
		assertTrue(view.isFinishing());
		// The final counts expect one mail in ARCHIVED and one in TRASH, so this delete must act
		// on a different mail from the archived one.
		view = open(1);
		view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
		assertTrue(view.isFinishing());
		assertEquals(1, mAgent.fillAdapter(MailAgent.ARCHIVED, false).getCount());
		assertEquals(1, mAgent.fillAdapter(MailAgent.TRASH, false).getCount());
	}

	/**
	 * Starts MailView for a list position, then idles the main looper so that work posted during
	 * setup has run before the caller asserts.
	 */
	private MailView open(int position) {
		Intent intent = new Intent(mCtx, MailView.class).putExtra("selected", position);
		MailView view = Robolectric.buildActivity(MailView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static String text(MailView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * A message from the sender to the account's address with the given subject, in a session for
	 * GreenMail's SMTP setup so that sendMimeMessage can deliver it.
	 */
	private MimeMessage message(String subject) throws Exception {
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(mServer.getSmtp().getServerSetup()));
		m.setFrom("you@localhost");
		m.setRecipients(Message.RecipientType.TO, "me@localhost");
		m.setSubject(subject);
		return m;
	}

	/**
	 * Makes a part from String or byte[] content; String content is turned into bytes with the
	 * platform charset. A non-null name makes it an attachment with that file name, and null
	 * leaves it an inline body part.
	 */
	private static MimeBodyPart part(Object content, String type, String name) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new ByteArrayDataSource(content instanceof byte[] ? (byte[]) content
				: ((String) content).getBytes(), type)));
		if (name != null) {
			p.setFileName(name);
			p.setDisposition(Part.ATTACHMENT);
		}
		return p;
	}

	private static byte[] read(InputStream is) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GreenMailUtil.copyStream(is, out);
		return out.toByteArray();
	}
}
