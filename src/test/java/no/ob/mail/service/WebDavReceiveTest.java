/*
 * Runs an HTTPS WebDAV server on loopback with the JDK's HttpsServer and a freshly generated
 * self-signed certificate, with two mails held in a map, and checks that MailAgent fetches both.
 * handle answers PROPFIND with a listing built from the map, GET with a file's bytes and DELETE by
 * removing the map entry, so the map's size shows what the client deleted. The test replaces
 * HttpsURLConnection's default socket factory with one that trusts that certificate, and in
 * finally it restores the old factory and stops the server. mailHandling runs twice, first with
 * the multi-account flag off and then on, and the inbox must list the same two mails after each
 * run.
 */
package no.ob.mail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An account with in-type 8 receives from a WebDAV server on loopback over https: both mails land
 * in the inbox, and with the multi-account option on they are deleted on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavReceiveTest {
	/**
	 * The only Authorization value accepted: Basic with the base64 of the user and password given
	 * to saveAccount; any other value gets 401.
	 */
	private static final String AUTH = "Basic "
			+ Base64.getEncoder().encodeToString("me:secret".getBytes());
	/**
	 * The collection path that PROPFIND lists and that GET and DELETE act under; a file's name is
	 * whatever follows it.
	 */
	private static final String DIR = "/me/inbox/";

	/** Messages on the server by name */
	private final Map<String, byte[]> mFiles = new ConcurrentSkipListMap<String, byte[]>();

	@Test
	public void receivesAndDeletes() throws Exception {
		no.ob.mail.TestMail.reset();
		// Keys are file names; the map is concurrent because the server's handler thread removes
		// entries while the test thread reads the size.
		mFiles.put("1.eml", mail("1", "First over WebDAV"));
		mFiles.put("2.eml", mail("2", "Second over WebDAV"));
		SSLContext ssl = selfSigned();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		// Keeps the previous default to restore it in finally, since the setting is global for
		// every HttpsURLConnection.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			MailAgent ma = MailAgent.getInstance(ctx);
			// In-type 8 with the host and the server's ephemeral port.
			ma.saveAccount(-1, "WebDAV", "me@example.com", 8, "127.0.0.1:"
					+ server.getAddress().getPort(), "me", "secret", 0, "127.0.0.1:25", "", "");
			ma.setAccountSelected(-1, "me@example.com");

			// First run with the flag off: both mails are expected in the inbox while both files
			// stay on the server.
			MailAgent.mMultiAccount = false;
			ma.mailHandling();
			assertInbox(ma);
			assertEquals(2, mFiles.size());

			// Second run with the flag on: the inbox still holds exactly two rows, so the same
			// mails are not added twice, and both files are deleted.
			MailAgent.mMultiAccount = true;
			ma.mailHandling();
			assertInbox(ma);
			assertEquals(0, mFiles.size());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
			server.stop(0);
		}
	}

	private static void assertInbox(MailAgent ma) {
		ArrayImgAdapter<ImgText> inbox = ma.fillAdapter(MailAgent.INBOX, false);
		assertEquals(2, inbox.getCount());
		// The test does not fix the row order, so both texts are joined and searched.
		String rows = inbox.getItem(0).getText() + inbox.getItem(1).getText();
		assertTrue(rows, rows.contains("First over WebDAV"));
		assertTrue(rows, rows.contains("Second over WebDAV"));
	}

	private static byte[] mail(String id, String subject) {
		// The Date header uses ObMail.mailFormat, and the Message-ID is built from id, so the two
		// mails have distinct ids.
		return ("From: Sender <sender@example.com>\r\nTo: me@example.com\r\n"
				+ "Subject: " + subject + "\r\nDate: " + ObMail.mailFormat.format(new Date())
				+ "\r\nMessage-ID: <" + id + ".webdav@example.com>\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nHello " + id + "\r\n").getBytes();
	}

	/** The WebDAV server: PROPFIND, GET and DELETE on /me/inbox/ with basic auth */
	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		byte[] body = null;
		int code = 404;
		// Authentication is checked first, so without the right header every request gets 401
		// whatever its method or path.
		if (!AUTH.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
		} else if (method.equals("PROPFIND") && path.equals(DIR)
				&& "1".equals(ex.getRequestHeaders().getFirst("Depth"))) {
			// Only a Depth 1 PROPFIND on the collection gets an answer: a 207 multistatus listing
			// the collection itself first, then one entry per file in key order.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><D:multistatus xmlns:D=\"DAV:\">"
					+ response(DIR, "<D:collection/>"));
			for (String name : mFiles.keySet())
				xml.append(response(DIR + name, ""));
			body = xml.append("</D:multistatus>").toString().getBytes("UTF-8");
			code = 207;
		} else if (path.startsWith(DIR) && mFiles.containsKey(path.substring(DIR.length()))) {
			// For a known file under DIR, GET returns its bytes with 200 and DELETE removes it
			// with 204; any other method, and any unknown path, keeps 404.
			if (method.equals("GET")) {
				body = mFiles.get(path.substring(DIR.length()));
				code = 200;
			} else if (method.equals("DELETE")) {
				mFiles.remove(path.substring(DIR.length()));
				code = 204;
			}
		}
		// A length of -1 tells HttpExchange there is no body, as for 401, 404 and 204.
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * One multistatus response element; type is "<D:collection/>" for the folder and empty for a
	 * file.
	 */
	private static String response(String href, String type) {
		return "<D:response><D:href>" + href + "</D:href><D:propstat><D:prop><D:resourcetype>"
				+ type + "</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status>"
				+ "</D:propstat></D:response>";
	}

	/** TLS context of a self-signed certificate for 127.0.0.1, trusted by itself */
	private static SSLContext selfSigned() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair kp = gen.generateKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 3600000), name, kp.getPublic());
		b.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// An empty keystore of the default type holds the key and certificate; the same store
		// feeds the server's key managers and the client's trust managers, so the certificate is
		// trusted by itself.
		ks.load(null, null);
		ks.setKeyEntry("server", kp.getPrivate(), "pw".toCharArray(),
				new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "pw".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ssl;
	}
}
