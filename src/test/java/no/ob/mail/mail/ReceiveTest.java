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
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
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
		MailAgent.mQueue = true;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Each in-type stores the new mail as a file and an inbox row, and deletes it on the server */
	@Test
	public void receivesEachInType() throws Exception {
		SSLContext old = SSLContext.getDefault();
		SSLContext.setDefault(trustGreenMail());
		try {
			int[] types = { Agents.InTypes.POP3, Agents.InTypes.IMAP, Agents.InTypes.POP3_TLS,
					Agents.InTypes.IMAP_TLS };
			for (int i = 0; i < types.length; i++) {
				String me = "me" + types[i] + "@localhost";
				MailAgent ma = TestMail.account(mCtx, mServer, me, "pw", types[i]);
				GreenMailUtil.sendTextEmail(me, "you@localhost", "Type " + types[i], "Hello " + types[i],
						mServer.getSmtp().getServerSetup());
				ma.mailHandling();
				assertEquals(i + 1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
				Cursor rs = ma.query("SELECT eMail, Subject, FileName FROM Mail WHERE Subject = ?",
						new String[] { "Type " + types[i] });
				assertTrue(rs.moveToFirst());
				assertEquals("you@localhost", rs.getString(0));
				assertTrue(new String(java.nio.file.Files.readAllBytes(
						mCtx.getFileStreamPath(rs.getString(2)).toPath())).contains("Hello " + types[i]));
				rs.close();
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
		ma.setMaxMailSize(0);
		StringBuilder big = new StringBuilder();
		while (big.length() < 1100000)
			big.append("0123456789012345678901234567890123456789012345678901234567890123456789\r\n");
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Big", big.toString(),
				mServer.getSmtp().getServerSetup());
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Small", "small",
				mServer.getSmtp().getServerSetup());
		ma.mailHandling();
		Cursor rs = ma.query("SELECT Subject, FileName, Date FROM Mail WHERE Type = 1 ORDER BY Subject");
		assertTrue(rs.moveToNext());
		assertEquals("Big", rs.getString(0));
		assertEquals("", rs.getString(1));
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
		ma.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "Queued", "Out", null, false, false, false, false);
		assertEquals(1, ma.fillAdapter(MailAgent.OUTBOX, false).getCount());
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "In", "In body",
				mServer.getSmtp().getServerSetup());
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		ma.setMailPeriod(1);
		assertEquals(300000, ma.mailHandling());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, inbox.mList.getAdapter().getCount());

		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals(mCtx.getString(R.string.NewMail) + "!", shadowOf(n).getContentTitle());
		assertEquals(0, ma.fillAdapter(MailAgent.OUTBOX, false).getCount());
		assertEquals(1, ma.fillAdapter(MailAgent.SENT, false).getCount());
		assertEquals("Queued", mServer.getReceivedMessagesForDomain("you@localhost")[0].getSubject());

		ma.setMailPeriod(0);
		assertEquals(0, ma.mailHandling());
	}

	/** Trusts the certificate of GreenMail's own keystore */
	static SSLContext trustGreenMail() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(GreenMail.class.getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		return ssl;
	}
}
