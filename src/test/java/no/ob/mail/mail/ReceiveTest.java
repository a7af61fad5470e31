/*
 * Tests receiving and sending through MailAgent against a local GreenMail server. Each test
 * creates an account with TestMail.account, puts mail on the server by SMTP or by direct delivery,
 * and calls mailHandling. It then checks the Mail table, the stored files, the inbox list and what
 * is left on the server. The SSL in-types and the STARTTLS send replace the JVM's default
 * SSLContext with one that trusts GreenMail's keystore, and each such test restores the old
 * default in finally. The STARTTLS test runs a scripted submission server on a second thread and
 * compares the lines it received over TLS.
 */
package no.ob.mail.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;

/**
 * Receiving through the app's own account settings from GreenMail on loopback (POP3, IMAP and
 * their SSL forms), the size limit, and mailHandling's notice and queue. GreenMail's SSL servers
 * need the JDK's TLS, so Conscrypt stays off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReceiveTest {
	private GreenMail mServer;
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
		MailAgent.mMultiAccount = true;
		// Static queue flag; sendsWithStartTls turns it off, and the mail is then expected to be
		// sent from saveMail without any mailHandling call.
		MailAgent.mQueue = true;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Each in-type stores the new mail as a file and an inbox row, and deletes it on the server */
	@Test
	public void receivesEachInType() throws Exception {
		// Keeps the JVM default so it can be restored in finally, since SSLContext.setDefault is
		// global and would otherwise affect later tests.
		SSLContext old = SSLContext.getDefault();
		SSLContext.setDefault(trustGreenMail());
		try {
			int[] types = { Agents.InTypes.POP3, Agents.InTypes.IMAP, Agents.InTypes.POP3_TLS,
					Agents.InTypes.IMAP_TLS };
			for (int i = 0; i < types.length; i++) {
				// Each type gets its own address built from its number, so every account has a
				// separate mailbox on the server.
				String me = "me" + types[i] + "@localhost";
				MailAgent ma = TestMail.account(mCtx, mServer, me, "pw", types[i]);
				GreenMailUtil.sendTextEmail(me, "you@localhost", "Type " + types[i], "Hello " + types[i],
						mServer.getSmtp().getServerSetup());
				ma.mailHandling();
				// The INBOX count is checked as i + 1, so the mails of earlier accounts stay
				// listed: after the third type the count is 3.
				assertEquals(i + 1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
				Cursor rs = ma.query("SELECT eMail, Subject, FileName FROM Mail WHERE Subject = ?",
						new String[] { "Type " + types[i] });
				assertTrue(rs.moveToFirst());
				assertEquals("you@localhost", rs.getString(0));
				// FileName names a file in the app's files directory, resolved with
				// getFileStreamPath, and that file holds the mail text.
				assertTrue(new String(java.nio.file.Files.readAllBytes(
						mCtx.getFileStreamPath(rs.getString(2)).toPath())).contains("Hello " + types[i]));
				rs.close();
				// The server mailbox for this address is empty afterwards, so receiving deleted
				// the message there.
				assertEquals(0, mServer.getReceivedMessagesForDomain(me).length);
			}
		} finally {
			SSLContext.setDefault(old);
		}
	}

	/** A mail over the size limit is listed without a file; MailView tells it is too large */
	@Test
	public void overSizeLimitOnlyARow() throws Exception {
		MailAgent ma = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// With setMaxMailSize(0), the body of over 1100000 characters is expected to be over the
		// limit, and the small mail under it.
		ma.setMaxMailSize(0);
		StringBuilder big = new StringBuilder();
		// Appends 72-character lines (70 digits plus CRLF) until the length reaches at least
		// 1100000.
		while (big.length() < 1100000)
			big.append("0123456789012345678901234567890123456789012345678901234567890123456789\r\n");
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Big", big.toString(),
				mServer.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Small", "small",
				mServer.getSmtp().getServerSetup());
		ma.mailHandling();
		// ORDER BY Subject puts Big before Small, which the two moveToNext steps rely on.
		Cursor rs = ma.query("SELECT Subject, FileName, Date FROM Mail WHERE Type = 1 ORDER BY Subject");
		assertTrue(rs.moveToNext());
		assertEquals("Big", rs.getString(0));
		// Big is stored as a row whose FileName is empty, and no file is written for it.
		assertEquals("", rs.getString(1));
		// The expected toast is the TooLarge string formatted with the row's Date value, read
		// before the cursor moves on.
		String tooLarge = mCtx.getString(R.string.TooLarge, rs.getString(2));
		assertTrue(rs.moveToNext());
		assertTrue(mCtx.getFileStreamPath(rs.getString(1)).exists());
		rs.close();

		ma.setSortby(" ORDER BY Subject");
		ma.fillAdapter(MailAgent.INBOX, false);
		MailView view = Robolectric.buildActivity(MailView.class,
				new Intent(mCtx, MailView.class).putExtra("selected", 0)).setup().get();
		assertEquals("Big", ((TextView) view.findViewById(R.id.subject)).getText().toString());
		assertEquals(tooLarge, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * mailHandling receives, refills the open box, posts the new-mail notice, sends the outbox and
	 * gives the period
	 */
	@Test
	public void mailHandlingNotifiesAndSendsQueue() throws Exception {
		MailAgent ma = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// Writes two one-byte files into the mail picture folder, named as the img src values in
		// the queued HTML.
		for (String pic : new String[] { "a.png", "b.png" })
			Files.write(new File(Agents.getMailPictureDir(), pic).toPath(), new byte[] { 1 });
		// Queues an outbox mail whose HTML refers to those pictures by bare file name.
		ma.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "Queued", "<html><body><img src=\"a.png\" alt=\"first\">"
				+ "<img src=\"b.png\" alt=\"second\"></body></html>", null, false, false, false, false);
		assertEquals(1, ma.fillAdapter(MailAgent.OUTBOX, false).getCount());
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "In", "In body",
				mServer.getSmtp().getServerSetup());
		// An open InboxActivity; its list is checked only after the main looper has been idled,
		// and it is then expected to show the new mail.
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ma.setMailPeriod(1);
		// setMailPeriod(1) makes mailHandling return 300000 ms here, and setMailPeriod(0) makes it
		// return 0 at the end of the test.
		assertEquals(300000, ma.mailHandling());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, inbox.mList.getAdapter().getCount());

		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 is the new-mail notice; its title is the NewMail string followed by
		// "!".
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals(mCtx.getString(R.string.NewMail) + "!", shadowOf(n).getContentTitle());
		assertEquals(0, ma.fillAdapter(MailAgent.OUTBOX, false).getCount());
		assertEquals(1, ma.fillAdapter(MailAgent.SENT, false).getCount());
		assertEquals("Queued", mServer.getReceivedMessagesForDomain("you@localhost")[0].getSubject());
		String sent = GreenMailUtil.getWholeMessage(mServer.getReceivedMessagesForDomain("you@localhost")[0]);
		// Each picture is sent as a part whose Content-ID is its file name in angle brackets.
		assertTrue(sent.contains("Content-ID: <a.png>") && sent.contains("Content-ID: <b.png>"));

		ma.setMailPeriod(0);
		assertEquals(0, ma.mailHandling());
	}

	/** With the multi-account option a mail that can't be stored (a Message-ID too long for a file name) stays on
	 *  the server */
	@Test
	public void unstoredMailKeptOnServer() throws Exception {
		MailAgent ma = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// Delivered straight into the mailbox because the headers are written by hand: a
		// Message-ID of 300 x's plus the domain.
		deliver("Subject: Long\r\nMessage-ID: <" + "x".repeat(300) + "@localhost>\r\n\r\nLong id\r\n");
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Short", "Short id", mServer.getSmtp().getServerSetup());
		ma.mailHandling();
		assertEquals(1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
		// The one mail left on the server is Long; Short was stored and removed.
		assertEquals("Long", mServer.getReceivedMessagesForDomain("me@localhost")[0].getSubject());
	}

	/** A text part that JavaMail gives as a stream (text/markdown, quoted-printable) is shown as the body */
	@Test
	public void streamedTextShown() throws Exception {
		MailAgent ma = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		deliver("Subject: Notes\r\nMessage-ID: <notes@localhost>\r\nContent-Type: text/markdown; charset=UTF-8\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\n\r\nMilk and bread\r\n");
		ma.mailHandling();
		ma.fillAdapter(MailAgent.INBOX, false);
		MailView view = Robolectric.buildActivity(MailView.class,
				new Intent(mCtx, MailView.class).putExtra("selected", 0)).setup().get();
		WebView body = view.findViewById(R.id.body);
		// This class sets no inline AsyncTask executor, so the test polls until the WebView has
		// been loaded instead of checking at once.
		TestMail.await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Milk and bread"));
	}

	/** Puts a mail from you@localhost straight into the mailbox of me@localhost */
	private void deliver(String rest) throws Exception {
		// From and To come first; rest must start with further headers and contain the blank line
		// that ends them.
		String raw = "From: you@localhost\r\nTo: me@localhost\r\n" + rest;
		// The session is null because parsing a message from a stream does not need one.
		mServer.getUserManager().getUserByEmail("me@localhost").deliver(new MimeMessage((Session) null,
				new ByteArrayInputStream(raw.getBytes())));
	}

	/** Out-type SMTP with TLS and authentication: STARTTLS on the submission port, then AUTH and the mail */
	@Test
	public void sendsWithStartTls() throws Exception {
		// Port 0 picks a free port on loopback, with a backlog of 1; only one connection is
		// accepted.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The session runs on its own thread because saveMail below connects to it from the test
		// thread; the future yields the lines received over TLS.
		FutureTask<String> session = new FutureTask<String>(() -> submission(server.accept()));
		new Thread(session).start();
		SSLContext old = SSLContext.getDefault();
		SSLContext.setDefault(trustGreenMail());
		try {
			MailAgent ma = MailAgent.getInstance(mCtx);
			ma.saveAccount(-1, "me@localhost", "me@localhost", Agents.InTypes.POP3, "localhost:110", "me", "pw",
					Agents.OutTypes.SMTP_AUTH_TLS, "127.0.0.1:" + server.getLocalPort(), "me", "pw");
			ma.setAccountSelected(-1, "me@localhost");
			// With the queue flag off, saveMail is expected to send at once, so the session can
			// finish without mailHandling.
			MailAgent.mQueue = false;
			ma.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "Over TLS", "Hello", null, false, false, false, false);
			// Waits up to 20 seconds for the session to end by QUIT or closed input.
			String tls = session.get(20, TimeUnit.SECONDS);
			// Only lines after STARTTLS are recorded, so these checks show that EHLO, AUTH PLAIN
			// and the message went over TLS, with the client sending EHLO again after the
			// handshake.
			assertTrue(tls, tls.startsWith("EHLO") && tls.contains("\nAUTH PLAIN") && tls.contains("Subject: Over TLS"));
		} finally {
			SSLContext.setDefault(old);
			server.close();
		}
	}

	/** One session of a submission server (GreenMail 1.6 has no STARTTLS) with GreenMail's key; gives the
	 *  lines it got over TLS */
	private static String submission(Socket s) throws Exception {
		// Loads GreenMail's bundled PKCS12 keystore so that the server side presents the
		// certificate that trustGreenMail makes the client trust.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		StringBuilder tls = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// The greeting goes out first, because an SMTP client waits for 220 before sending EHLO.
		s.getOutputStream().write("220 localhost\r\n".getBytes());
		boolean data = false;
		for (String line; (line = in.readLine()) != null;) {
			// A line is recorded only after the socket has been upgraded, so the plain exchange
			// before STARTTLS is left out.
			if (s instanceof SSLSocket)
				tls.append(line).append('\n');
			// While in data mode, message lines get no reply until the lone "." that ends the
			// data.
			if (data && !line.equals("."))
				continue;
			String reply = data ? "250 OK" : line.startsWith("EHLO") ? "250-localhost\r\n250-STARTTLS\r\n250 AUTH PLAIN"
					: line.equals("STARTTLS") ? "220 Go ahead" : line.startsWith("AUTH") ? "235 OK"
					: line.equals("DATA") ? "354 Go ahead" : line.equals("QUIT") ? "221 Bye" : "250 OK";
			s.getOutputStream().write((reply + "\r\n").getBytes());
			// Data mode starts only right after the DATA line, and the "." line sets it back to
			// false.
			data = line.equals("DATA");
			if (line.equals("QUIT"))
				break;
			if (line.equals("STARTTLS")) {
				// Wraps the connected socket as the server side of TLS, with autoClose on; the
				// reader is replaced because the old one reads the plain stream.
				s = ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
				((SSLSocket) s).setUseClientMode(false);
				in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			}
		}
		s.close();
		return tls.toString();
	}

	/** Trusts the certificate of GreenMail's own keystore */
	static SSLContext trustGreenMail() throws Exception {
		// Trust managers from GreenMail's keystore and no key managers: enough for a client that
		// must accept GreenMail's certificate.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}
}
