package no.ob.mail.service.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.ref.Reference;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.ob.mail.TestMail;

/**
 * The own certificate made as Agents.generateOwnCertificate does is stored by ObKeyStore and loaded
 * again under the master password.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {
	/** ObKeyStore loads and stores on threads of its own: waits for those started since before. */
	private static void settle(Set<Thread> before) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(20000);
	}

	private static Set<Thread> threads() {
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	@Test
	public void certificateStoredAndLoadedUnderMasterPassword() throws Exception {
		TestMail.reset();
		Context ctx = RuntimeEnvironment.getApplication();
		String dn = "E=me@example.com,CN=Me,O=Ob,C=NO";
		ObKeyStore ks = ObKeyStore.getInstance();
		Set<Thread> before = threads();
		ks.load(ctx, "master");
		settle(before);

		KeyPair kp = CryptoUtils.generateKeypair(1024);
		X509Certificate cert = CryptoUtils.makeCertificate(kp, dn, kp, dn, 365L);
		assertTrue(CryptoUtils.isValid(cert));
		assertEquals("SHA256WITHRSA", cert.getSigAlgName());
		assertEquals("me@example.com", CryptoUtils.findEntry(cert.getSubjectDN().getName()));
		before = threads();
		ks.setKeyEntry(null, "me@example.com", kp.getPrivate(), new Certificate[] { cert });
		settle(before);
		assertTrue(ctx.getFileStreamPath("keystore.p12").length() > 0);

		// Loaded afresh (as at the next start): a wrong password gives no store, and storing it then keeps the
		// file; the master password gives the entry
		ObKeyStore wrong = new ObKeyStore();
		before = threads();
		wrong.load(ctx, "wrong");
		settle(before);
		try {
			wrong.isKeyEntry(ctx, "me@example.com");
			fail();
		} catch (KeyStoreException e) {}
		before = threads();
		wrong.store(null);
		settle(before);
		ObKeyStore again = new ObKeyStore();
		before = threads();
		again.load(ctx, "master");
		settle(before);
		assertEquals(cert, again.getPrivateCertificate(ctx, "me@example.com"));
		assertEquals(cert, again.getCertificate("me@example.com"));
		assertNotNull(again.getPrivateKey(ctx, "me@example.com"));
		// The instances share one static store: none may be finalized (which stores it) before the end
		Reference.reachabilityFence(ks);
		Reference.reachabilityFence(wrong);
	}
}
