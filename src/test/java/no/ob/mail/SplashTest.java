/*
 * Drives the launcher activity through Robolectric to check how it unlocks. With no stored user a
 * tap goes straight on to AmailActivity. With a stored user the login fields show: a wrong
 * password toasts the hint, and the right one opens the main screen. Once fingerprint is ticked in
 * SecurityActivity, a simulated sensor success does the same. A second test checks that shared
 * text or an image passes through the splash into MailCompose. Every controller is paused, stopped
 * and destroyed before the next start.
 */
package no.ob.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import no.ob.mail.mail.MailCompose;

/** Unlocking at the launcher screen: user and password, hint, fingerprint, shared text or image. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		// Clears the app's static agents first, so the agents fetched below belong to this test's
		// application and not the previous one.
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/** Starts Splash with the intent; the controller is closed (as Android does after finish) by the caller. */
	private ActivityController<Splash> start(Intent intent) {
		// setup() runs create, start and resume, so the splash has already decided between login,
		// fingerprint and plain tap. Callers pass null when no share intent is tested.
		return Robolectric.buildActivity(Splash.class, intent).setup();
	}

	private static void touch(Splash splash) {
		// A lone ACTION_UP stands for a tap on the splash; it is handed straight to onTouchEvent
		// rather than dispatched through the view tree.
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String next(Splash splash) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so a second call only
		// sees activities started after the first call.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void unlock() {
		// No user is stored yet, so the login panel stays hidden and a tap is enough to go on.
		ActivityController<Splash> c = start(null);
		Splash splash = c.get();
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.login).getVisibility());
		touch(splash);
		assertEquals(AmailActivity.class.getName(), next(splash));
		c.pause().stop().destroy();

		// The arguments are the user, the password and the hint that a wrong password shows.
		Agents.getInstance(mCtx).setUser("ola", "secret1", "my cat", null);
		c = start(null);
		splash = c.get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login).getVisibility());
		assertEquals("ola", ((EditText)splash.findViewById(R.id.user)).getText().toString());
		EditText pwd = splash.findViewById(R.id.password);
		pwd.setText("secret2");
		touch(splash);
		assertEquals("my cat", ShadowToast.getTextOfLatestToast());
		// A wrong password starts nothing and leaves the splash open for another try.
		assertNull(next(splash));
		assertFalse(splash.isFinishing());
		// The toast is cleared so that the next assertion proves the hint menu item shows the hint
		// itself, not the toast left by the failed login.
		ShadowToast.reset();
		splash.onOptionsItemSelected(new RoboMenuItem(R.id.hint));
		assertEquals("my cat", ShadowToast.getTextOfLatestToast());
		pwd.setText("secret1");
		// The keyboard's Done action submits the password just as a tap does.
		splash.onEditorAction(pwd, EditorInfo.IME_ACTION_DONE, null);
		assertEquals(AmailActivity.class.getName(), next(splash));
		assertTrue(splash.isFinishing());
		c.pause().stop().destroy();

		// fingerprint unlock switched on in the security settings
		ShadowFingerprintManager sensor = Shadow.extract(mCtx.getSystemService(FingerprintManager.class));
		// The sensor must report hardware and an enrolled fingerprint, or the security screen's
		// checkbox would not be enabled.
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ActivityController<SecurityActivity> sc = Robolectric.buildActivity(SecurityActivity.class).setup();
		CheckBox finger = sc.get().findViewById(R.id.fingerprint);
		assertTrue(finger.isEnabled());
		finger.performClick();
		sc.pause().stop().destroy();

		// This is a fresh splash, so the fingerprint setting is read from what SecurityActivity
		// stored.
		c = start(null);
		splash = c.get();
		assertEquals(mCtx.getString(R.string.TouchFingerContinue), ((TextView)splash.findViewById(R.id.inform)).getText().toString());
		assertNull(next(splash));
		sensor.authenticationSucceeds();
		// The authentication callback is posted to the main looper, so it runs only when the
		// looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AmailActivity.class.getName(), next(splash));
		assertTrue(splash.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void sharedTextOrImageOpensCompose() {
		// Shared plain text ends up as the compose subject.
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		ActivityController<Splash> c = start(text);
		touch(c.get());
		Intent compose = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MailCompose.class.getName(), compose.getComponent().getClassName());
		// The compose screen is built from the exact intent the splash started, so the assertion
		// checks what its extras produce.
		MailCompose mc = Robolectric.buildActivity(MailCompose.class, compose).setup().get();
		assertEquals("Look at this", ((EditText)mc.findViewById(R.id.subject)).getText().toString());
		c.pause().stop().destroy();

		// The file need not exist; only the attachment count is checked.
		Uri picture = Uri.parse("file:///sdcard/DCIM/cat.jpg");
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture);
		c = start(image);
		touch(c.get());
		compose = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MailCompose.class.getName(), compose.getComponent().getClassName());
		mc = Robolectric.buildActivity(MailCompose.class, compose).setup().get();
		assertEquals(1, ((ListView)mc.findViewById(R.id.attachments)).getAdapter().getCount());
		c.pause().stop().destroy();
	}
}
