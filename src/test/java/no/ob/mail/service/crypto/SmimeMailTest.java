package no.ob.mail.service.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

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
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedData;

import no.ob.common.edit.ObEditText;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.mail.MailCompose;
import no.ob.mail.mail.MailView;

/** S/MIME between two accounts on a loopback GreenMail, each on its own device (key store). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmimeMailTest {
	private static final String A = "a@localhost", B = "b@localhost";
	private GreenMail mServer;
	private Context mCtx;
	private MailAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** True while ObKeyStore still loads or writes the key store in the background. */
	private static boolean keyStoreBusy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith(ObKeyStore.class.getName() + "$"))
					return true;
		return false;
	}

	private X509Certificate cert(String alias) {
		try {
			return mAgent.getCertificate(alias);
		}
		catch (Exception e) {
			return null;
		}
	}

	/** Starts the app of the device of email: this device's key store file is put aside, the
	 *  other's (none the first time) unlocked. Both devices share the database. */
	private void device(String email, String out, String in) throws Exception {
		TestMail.await(() -> !keyStoreBusy());
		File ks = mCtx.getFileStreamPath("keystore.p12");
		assertTrue(ks.renameTo(mCtx.getFileStreamPath(out)));
		mCtx.getFileStreamPath(in).renameTo(ks);
		TestMail.reset();
		mAgent = MailAgent.getInstance(mCtx);
		MailAgent.mQueue = false;
		MailAgent.mMultiAccount = true;
		mAgent.setAccountSelected(email.equals(A) ? 2 : 1, email); // the account ids
		unlock();
	}

	/** Unlocks as Splash does and waits until the key store is loaded. */
	private void unlock() throws Exception {
		mAgent.activate(null);
		TestMail.await(() -> {
			try {
				mAgent.getCertificate(A);
				return !keyStoreBusy();
			}
			catch (Exception e) {
				return false;
			}
		});
	}

	/** Writes a mail in MailCompose and opens its send dialog (the back key). */
	private Dialog compose(String to, String subject, String body, String... cc) {
		MailCompose c = Robolectric.buildActivity(MailCompose.class).setup().get();
		((EditText)c.findViewById(R.id.to)).setText(to);
		for (String address : cc)
			((EditText)c.findViewById(R.id.cc)).setText(address);
		((EditText)c.findViewById(R.id.subject)).setText(subject);
		((ObEditText)c.findViewById(R.id.body)).setHtml(body);
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return ShadowDialog.getLatestDialog();
	}

	/** Sends from the dialog; the mail as the receiver's mailbox on the server holds it. */
	private MimeMessage send(Dialog dlg, String to) throws Exception {
		dlg.findViewById(R.id.send).performClick();
		TestMail.await(() -> mServer.getReceivedMessagesForDomain(to).length == 1);
		return mServer.getReceivedMessagesForDomain(to)[0];
	}

	/** Fetches the current account's mail, opens the one with the subject in MailView and checks
	 *  that the body shows the text. */
	private MailView open(String subject, String text) throws Exception {
		mAgent.mailHandling();
		android.widget.ArrayAdapter<ImgText> inbox = mAgent.fillAdapter(MailAgent.INBOX, false);
		int pos = 0;
		while (!inbox.getItem(pos).getText().contains(subject))
			pos++;
		Intent intent = new Intent(mCtx, MailView.class).putExtra("selected", pos);
		MailView view = Robolectric.buildActivity(MailView.class, intent).setup().get();
		WebView body = view.findViewById(R.id.body);
		TestMail.await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains(text));
		return view;
	}

	private Dialog security(MailView view) {
		view.onOptionsItemSelected(new RoboMenuItem(R.id.security));
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void signedThenEncryptedMail() throws Exception {
		TestMail.account(mCtx, mServer, B, "pwb", Agents.InTypes.POP3);
		mAgent = TestMail.account(mCtx, mServer, A, "pwa", Agents.InTypes.POP3);
		MailAgent.mQueue = false;
		MailAgent.mMultiAccount = true;
		unlock();
		mAgent.generateOwnCertificate(null, A, "E=" + A + ",CN=Anne");
		X509Certificate certA = mAgent.getOwnCertificate();

		// A signs a mail to B, whose certificate A does not have: no encryption offered
		Dialog dlg = compose(B, "Signed", "<html><body>Hello from A</body></html>");
		assertTrue(((CheckBox)dlg.findViewById(R.id.signed)).isChecked());
		assertFalse(dlg.findViewById(R.id.encrypted).isClickable());
		MimeMessage signed = send(dlg, B);
		assertTrue(signed.isMimeType("multipart/signed"));
		assertEquals("sha-256", new ContentType(signed.getContentType()).getParameter("micalg"));

		// a copy changed on the way also reaches B
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		signed.writeTo(raw);
		MimeMessage changed = new MimeMessage(signed.getSession(), new ByteArrayInputStream(raw.toString("US-ASCII")
				.replace("Subject: Signed", "Subject: Changed").replace("Message-ID: <", "Message-ID: <x")
				.replace("from A", "from X").getBytes("US-ASCII")));
		mServer.getUserManager().getUserByEmail(B).deliver(changed);

		// B reads both: the changed one fails, the other checks out and A's certificate is kept
		device(B, "a.p12", "b.p12");
		assertNull(cert(A));
		mAgent.generateOwnCertificate(null, B, "E=" + B + ",CN=Bjorn");
		dlg = security(open("Changed", "Hello from X"));
		String warning = ((TextView)dlg.findViewById(R.id.warning)).getText().toString();
		assertTrue(warning.length() > 0 && !warning.equals(mCtx.getString(R.string.SelfSigned)));
		assertNull(cert(A));
		dlg = security(open("Signed", "Hello from A"));
		assertEquals(certA, cert(A));
		assertTrue(((CheckBox)dlg.findViewById(R.id.signed)).isChecked());
		assertFalse(((CheckBox)dlg.findViewById(R.id.encrypted)).isChecked());
		assertEquals(mCtx.getString(R.string.SelfSigned), ((TextView)dlg.findViewById(R.id.warning)).getText().toString());
		assertTrue(((TextView)dlg.findViewById(R.id.info)).getText().toString().contains("CN=Anne"));

		// the signature against trust anchors: A's certificate trusted, or not
		assertTrue(CryptoMail.verifySignedMail(signed, new PKIXParameters(Collections.singleton(new TrustAnchor(certA, null)))));
		assertFalse(CryptoMail.verifySignedMail(signed, new PKIXParameters(Collections.singleton(new TrustAnchor(mAgent.getOwnCertificate(), null)))));
		assertFalse(CryptoMail.verifySignedMail(changed, new PKIXParameters(Collections.singleton(new TrustAnchor(certA, null)))));

		// no certificate for the receiver: encryption refused
		try {
			CryptoMail.encryptMail(signed, "c@localhost", new ByteArrayOutputStream());
			assertTrue(false);
		}
		catch (CertificateException e) {
			assertEquals("No Encrypt Certificate for c@localhost", e.getMessage());
		}

		// B answers A signed and encrypted with A's certificate
		dlg = compose(A, "Secret", "<html><body>Only for A</body></html>");
		CheckBox encrypt = dlg.findViewById(R.id.encrypted);
		assertTrue(encrypt.isClickable());
		encrypt.performClick();
		MimeMessage enveloped = send(dlg, A);
		assertTrue(enveloped.isMimeType("application/pkcs7-mime"));
		assertEquals(CMSAlgorithm.AES128_CBC.getId(), new CMSEnvelopedData(enveloped.getInputStream()).getEncryptionAlgOID());
		raw.reset();
		enveloped.writeTo(raw);
		assertFalse(raw.toString("US-ASCII").contains("Only for A"));

		// A opens it with its own key, and keeps B's certificate from the signature inside
		X509Certificate certB = mAgent.getOwnCertificate();
		device(A, "b.p12", "a.p12");
		dlg = security(open("Secret", "Only for A"));
		assertTrue(((CheckBox)dlg.findViewById(R.id.encrypted)).isChecked());
		assertTrue(((CheckBox)dlg.findViewById(R.id.signed)).isChecked());
		assertEquals(certB, cert(B));

		// A writes to itself with B in Cc, encrypted: B gets its own copy and opens it
		dlg = compose(A, "Copy", "<html><body>Also for B</body></html>", B);
		((CheckBox)dlg.findViewById(R.id.encrypted)).performClick();
		send(dlg, B);
		device(B, "a.p12", "b.p12");
		open("Copy", "Also for B");

		// a receiver in Cc without a certificate: the send fails and says so
		dlg = compose(A, "Unsent", "<html><body>Not for C</body></html>", "c@localhost");
		((CheckBox)dlg.findViewById(R.id.encrypted)).performClick();
		dlg.findViewById(R.id.send).performClick();
		TestMail.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("c@localhost"));

		// a card sent from the receiver screen with Sign ticked goes signed
		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, new Intent(mCtx, RxdAction.class)
				.putExtra("vcard", 0).putExtra("subject", A)).setup().get();
		((EditText)rxd.findViewById(R.id.receiver)).setText(A);
		rxd.findViewById(R.id.add).performClick();
		rxd.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		dlg = ShadowDialog.getLatestDialog();
		((CheckBox)dlg.findViewById(R.id.signed)).performClick();
		dlg.findViewById(R.id.send).performClick();
		TestMail.await(() -> mServer.getReceivedMessagesForDomain(A).length == 3);
		assertTrue(mServer.getReceivedMessagesForDomain(A)[2].isMimeType("multipart/signed"));
	}
}
