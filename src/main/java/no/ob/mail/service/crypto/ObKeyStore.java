/*
 * Keeps one process-wide PKCS12 key store from the Spongy Castle provider, saved to a private app
 * file, plus a set of trust anchors taken from the platform's default trust manager. getInstance
 * creates the single instance lazily, and the constructor registers the provider and starts a
 * thread that fills the anchor set. load and store each run on their own low-priority thread and
 * lock on the class, so they never overlap. A load has to finish before entries are read or
 * written; until then the KeyStore methods throw KeyStoreException. Private keys use a fixed entry
 * password that is separate from the master password protecting the file.
 */
package no.ob.mail.service.crypto;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ObKeyStore {
	private final static String PKCS12 = "PKCS12";
	private static final String TAG = ObKeyStore.class.getName();
	/**
	 * Static, so every thread works on the same store; each construction replaces it with a new,
	 * uninitialized one.
	 */
	private static KeyStore mKs;
	/**
	 * Filled by the thread started in the constructor; until that thread ends, callers of
	 * getTrustedAncors may see a set that is still growing.
	 */
	private static Set<TrustAnchor> mTrustAnchors = new HashSet<TrustAnchor>();
	/**
	 * Protects the saved file. load and store replace it only when given a non-null value, so
	 * store(null) reuses the last one.
	 */
	private static String mMasterpwd = "";
	/**
	 * Password of each private key entry; setKeyEntry and getPrivateKey must use the same value or
	 * the key cannot be read back.
	 */
	private static String mEnotPwd = "abdg";
	protected static final String KEYSTORENAME = "keystore.p12";
	private Context mContext = null;
	public final static int INSTALL_KEYSTORE_CODE = 0x390;

	protected ObKeyStore() throws KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// Registration lets the "SC" lookup below find the provider; adding an already installed
		// provider is ignored, so a repeated construction does no harm.
		Security.addProvider(new BouncyCastleProvider());
		// The store exists but holds no data until load() initializes it.
		mKs = KeyStore.getInstance(PKCS12, "SC");
		loadTrusted();
	}

	/*
	 * Connection of trusted certificates Gathered from current platform
	 * certificate store
	 */
	private void loadTrusted() {
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
				try {
					TrustManagerFactory trustedFactory = TrustManagerFactory
							.getInstance(TrustManagerFactory
									.getDefaultAlgorithm());
					// A null KeyStore makes the factory use the platform's default CA
					// certificates.
					trustedFactory.init((KeyStore) null);
					// The first manager is assumed to be the X509 one; any other type ends in the
					// catch below.
					X509TrustManager xtm = (X509TrustManager) trustedFactory
							.getTrustManagers()[0];
					// No name constraints, so each anchor may vouch for any subject name.
					byte[] nameConstraints = null;
					for (X509Certificate x509 : xtm.getAcceptedIssuers()) {
						TrustAnchor ta = new TrustAnchor(x509, nameConstraints);
						mTrustAnchors.add(ta);
					}
				} catch (Exception e) {
					// On failure the anchor set stays empty or partly filled, and the failure is
					// only logged.
					Log.e("loadTrusted", e.getMessage(), e);
				}
			}
		}).start();
	}

	/*
	 * Attempt to save data on destruction
	 */
	public void finalize() {
		try {
			// Writes with the last master password and the context kept by the last load call.
			store(null);
		} catch (Exception e) {
			Log.e(TAG, "finalize: " + e.getMessage());
		}
	}

	public void load(Context context, String masterpwd) {
		// Kept for later store calls, which need it to open the file.
		mContext = context;
		if (masterpwd != null)
			mMasterpwd = masterpwd;
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
				synchronized (ObKeyStore.class) {
					try {
						InputStream is = mContext
								.openFileInput(KEYSTORENAME);
						// The master password both checks and decrypts the file, so a wrong one
						// throws here.
						mKs.load(is, mMasterpwd.toCharArray());
						is.close();
					} catch (FileNotFoundException e) {
						/* created if not exists */
						try {

							// A missing file leaves an empty store protected by the current
							// master password, and the next store() writes it.
							mKs.load(null, mMasterpwd.toCharArray());
						} catch (Exception ex) {
							Log.e(TAG, "Keystore load failure: " + e.getMessage(),
									e);
						}
					} catch (Exception e) {
						// An unreadable file (a wrong password) loads nothing, so no empty store
						// is written over it.
						Log.e(TAG, "Keystore load failure: " + e.getMessage(), e);
					}
				}
			}
		}).start();
	}

	/**
	 * Returns at once; the write happens later on another thread and failures are only logged.
	 */
	public void store(String masterpwd) {
		if (masterpwd != null)
			mMasterpwd = masterpwd;
		new Thread(new Runnable() {
			public void run() {
				synchronized (ObKeyStore.class) { // one load or store at a time
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
						// written in memory first: a store that is not loaded fails before the
						// file is opened (and emptied)
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						mKs.store(bytes, mMasterpwd.toCharArray());
						OutputStream os = mContext
								.openFileOutput(KEYSTORENAME,
										Context.MODE_PRIVATE);
						bytes.writeTo(os);
						os.close();
					} catch (Exception e) {
						Log.e(TAG, "Keystore store failure: " + e.getMessage(), e);
					}
				}
			}
		}).start();
	}

	private static ObKeyStore mKeyStore = null;

	/**
	 * Not synchronized. If construction fails, null is returned and the next call tries again.
	 */
	public static ObKeyStore getInstance() {
		try {
			if (mKeyStore == null)
				mKeyStore = new ObKeyStore();
		} catch (Exception e) {
			Log.e(TAG, "getInstance" + e.getMessage(), e);
		}
		return mKeyStore;
	}

	public void setKeyEntry(Activity activity, String alias, Key privkey,
			Certificate[] certs) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, NoSuchProviderException {
		try {
			// Replaces any entry already held under the same alias; the store must already be
			// loaded.
			mKs.setKeyEntry(alias, privkey, mEnotPwd.toCharArray(), certs);
			store(null); /* anyhow */
		} catch (KeyStoreException e) {
			// Adds the alias to the message so the caller can tell which key failed.
			throw new KeyStoreException("Key not stored for " + alias + "("
					+ e.getMessage() + ")");
		}
	}

	public Certificate getPrivateCertificate(Context dcontext, String alias)
			throws KeyStoreException {
		String msg = "";
		// A null chain (no key entry) skips the return and reaches the exception below.
		try { /* if intermediates, first is applicable */
			Certificate[] chain = getCertificateChain(alias);
			if (chain != null)
				return (chain[0]);
		} catch (Exception e) {
			msg = "(" + e.getMessage() + ")";
		}
		throw new KeyStoreException("Missing private certificate for " + alias
				+ msg);
	}

	public PrivateKey getPrivateKey(Context dcontext, String alias)
			throws KeyStoreException {
		try {
			// getKey returns null for an unknown alias, so that case gives null, not an exception;
			// a key that is not private fails the cast and is rethrown.
			return (PrivateKey) mKs.getKey(alias,
					mEnotPwd.toCharArray());
		} catch (Exception e) {
			throw new KeyStoreException("Missing private key for " + alias
					+ "(" + e.getMessage() + ")");
		}
	}

	public Certificate[] getCertificateChain(String alias)
			throws KeyStoreException {
		try {
			// Returns null for an alias with no key entry, such as a certificate-only entry.
			return (mKs.getCertificateChain(alias));
		} catch (KeyStoreException e) {
			Certificate cert = mKs.getCertificate(alias);
			return (new Certificate[] { cert });
		}
	}

	public X509Certificate getCertificate(String alias)
			throws KeyStoreException {
		// Null for an unknown alias; the caller gets no exception in that case.
		X509Certificate cert = (X509Certificate) mKs.getCertificate(alias);
		if (cert == null)
			return null;
		try {
			// Checks against the current time, so a certificate that has expired or is not yet
			// valid throws.
			cert.checkValidity();
		} catch (Exception e) {
			throw new KeyStoreException("Invalid certificate for " + alias
					+ "(" + e.getMessage() + ")");
		} /* will be invalid after expiry date */
		return cert;
	}

	public boolean isKeyEntry(Context dcontext, String alias)
			throws KeyStoreException {
		try {
			// True when a chain exists; otherwise the store itself is asked.
			if (getCertificateChain(alias) != null)
				return (true);
		} catch (Exception e) {}
		return (mKs.isKeyEntry(alias));
	}

	/**
	 * Returns false when the new certificate is not valid now, or when a valid stored one starts
	 * later than it; in every other case it stores and saves the new one. For example, a stored
	 * certificate valid from a later start than the new one is kept.
	 */
	public boolean setCertificate(String alias, X509Certificate aCert) {
		try {
			aCert.checkValidity(); /* should be valid */
		} catch (Exception e) {
			return (false);
		}
		/* verify if valid Certificate exists in Keystore */
		try {
			X509Certificate cert = getCertificate(alias);
			cert.checkValidity();
			if (cert.getNotBefore().compareTo(aCert.getNotBefore()) > 0)
				return (false);
		} catch (Exception e) {} /* none exists */
		try {
			mKs.setCertificateEntry(alias, aCert);
			store(null);
			return (true);
		} catch (Exception e) {
			return (false);
		}
	}

	/*
	 * Connection of trusted certificates Gathered from current platform
	 * certificate store
	 */
	public static Set<TrustAnchor> getTrustedAncors() {
		// Returns the shared set itself, not a copy.
		return (mTrustAnchors);
	}
}
