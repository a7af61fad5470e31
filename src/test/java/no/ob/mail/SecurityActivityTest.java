/*
 * Drives SecurityActivity's security form. The first test enforces the password rules through
 * toasts and saves user, password and hint so that Agents.accept checks them. Reopening the form
 * shows the saved values, and emptying the user removes the protection. The second test saves an
 * account and creates the own certificate through a dialog, then sets a password. It expects the
 * private file "keystore.p12" to open with that password and to hold the key under the account
 * address, and after a reset an unlock through Splash makes the certificate readable again.
 */
package no.ob.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.mail.mail.MailAgent;

/** The security form: user, password twice, hint, removal, and the own certificate in the key store. */
@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest {
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/**
	 * Fills the four fields of the form without submitting it.
	 */
	private static void type(SecurityActivity sa, String user, String pwd, String pwd1, String hint) {
		((EditText)sa.findViewById(R.id.user)).setText(user);
		((EditText)sa.findViewById(R.id.password)).setText(pwd);
		((EditText)sa.findViewById(R.id.password1)).setText(pwd1);
		((EditText)sa.findViewById(R.id.hint)).setText(hint);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	@Test
	public void passwordRules() {
		Agents agent = Agents.getInstance(mCtx);
		ActivityController<SecurityActivity> c = Robolectric.buildActivity(SecurityActivity.class).setup();
		SecurityActivity sa = c.get();
		type(sa, "ola", "abcd", "abcd", "my cat");
		sa.findViewById(R.id.ok).performClick();
		// A four-letter password is refused with the SecurityPwd toast.
		assertEquals(mCtx.getString(R.string.SecurityPwd), ShadowToast.getTextOfLatestToast());
		type(sa, "ola", "secret1", "secret2", "my cat");
		sa.findViewById(R.id.ok).performClick();
		assertEquals(mCtx.getString(R.string.SecurityPwd2), ShadowToast.getTextOfLatestToast());
		// Passwords that differ give SecurityPwd2 and leave the form open.
		assertFalse(sa.isFinishing());
		// With no password saved, accept lets anyone in.
		assertTrue(agent.accept(null, null));
		type(sa, "ola", "secret1", "secret1", "my cat's name");
		// The GO action on the hint field submits the form just as OK does.
		sa.onEditorAction((TextView)sa.findViewById(R.id.hint), EditorInfo.IME_ACTION_GO, null);
		assertTrue(sa.isFinishing());
		// Once saved, only the matching user and password are accepted.
		assertFalse(agent.accept(null, null));
		assertFalse(agent.accept("ola", "secret2"));
		assertTrue(agent.accept("ola", "secret1"));
		assertEquals("my cat's name", agent.getHint());
		c.pause().stop().destroy();

		sa = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		assertEquals("ola", text(sa, R.id.user));
		assertEquals("secret1", text(sa, R.id.password1));
		assertEquals("my cat's name", text(sa, R.id.hint));
		((EditText)sa.findViewById(R.id.user)).setText("");
		sa.findViewById(R.id.ok).performClick();
		assertEquals(mCtx.getString(R.string.SecurityRemoved), ShadowToast.getTextOfLatestToast());
		assertTrue(agent.accept(null, null));
	}

	/** True when the key store file opens with the password and holds the key of the alias. */
	private boolean stored(String pwd, String alias) {
		// Any failure, such as a missing file or a wrong password, yields false, which lets await
		// poll this as a condition.
		try (FileInputStream in = mCtx.openFileInput("keystore.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12", "SC");
			ks.load(in, pwd.toCharArray());
			return ks.isKeyEntry(alias);
		}
		catch (Exception e) {
			return false;
		}
	}

	@Test
	public void ownCertificateKeptUnderPassword() throws Exception {
		MailAgent agent = MailAgent.getInstance(mCtx);
		agent.saveAccount(-1, "Ola", "ola@localhost", 0, "localhost", "ola", "pw", 0, "localhost", "ola", "pw");
		agent.setAccountSelected(-1, "ola@localhost");
		android.content.SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCtx).edit();
		agent.save(prefs); // as the mail list does when the account screen opens over it
		prefs.commit();
		// Unlocking with null lets the certificate be made and stored before any password exists.
		agent.activate(null); // unlock without a password, as Splash does

		ActivityController<SecurityActivity> c = Robolectric.buildActivity(SecurityActivity.class).setup();
		SecurityActivity sa = c.get();
		// The info text stays empty until a certificate exists.
		assertEquals("", text(sa, R.id.info));
		sa.findViewById(R.id.certificate).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("ola@localhost", ((TextView)dlg.findViewById(R.id.email)).getText().toString());
		((EditText)dlg.findViewById(R.id.name)).setText("Ola Nordmann");
		((EditText)dlg.findViewById(R.id.countrycode)).setText("NO");
		dlg.findViewById(R.id.ok).performClick();
		// The certificate is made in the background, so the test waits until the info text fills
		// in.
		TestMail.await(() -> text(sa, R.id.info).length() > 0);
		assertTrue(text(sa, R.id.info).contains("CN=Ola Nordmann"));
		// The generated key is 2048-bit RSA.
		assertEquals(2048, ((RSAPublicKey)agent.getOwnCertificate().getPublicKey()).getModulus().bitLength());
		// The certificate button is disabled once a certificate exists.
		assertFalse(sa.findViewById(R.id.certificate).isEnabled());
		type(sa, "ola", "secret1", "secret1", "");
		sa.findViewById(R.id.ok).performClick();
		c.pause().stop().destroy();
		// The key store may be rewritten after the form is gone, so the check polls. The empty
		// password must no longer open it.
		TestMail.await(() -> stored("secret1", "ola@localhost"));
		assertFalse(stored("", "ola@localhost"));

		// Started anew: the key store opens with the password given at unlock
		TestMail.reset();
		ActivityController<Splash> sc = Robolectric.buildActivity(Splash.class).setup();
		EditText pwd = sc.get().findViewById(R.id.password);
		pwd.setText("secret1");
		sc.get().onEditorAction(pwd, EditorInfo.IME_ACTION_DONE, null);
		sc.pause().stop().destroy();
		// getOwnCertificate may throw until the unlock has finished; catching the exception keeps
		// the poll going.
		TestMail.await(() -> {
			try {
				return MailAgent.getInstance(mCtx).getOwnCertificate() != null;
			}
			catch (Exception e) {
				return false;
			}
		});
		SecurityActivity again = Robolectric.buildActivity(SecurityActivity.class).setup().get();
		assertTrue(text(again, R.id.info).contains("CN=Ola Nordmann"));
	}
}
