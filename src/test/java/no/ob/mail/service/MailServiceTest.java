/*
 * Tests that MailService checks mail on its own HandlerThread: once right after the start command,
 * again after the period, and that it stops itself once the period is 0. The test reads the
 * private mThread field by reflection to get that thread's looper, then drives it with
 * Robolectric's idle and idleFor, so the delays pass without real waiting.
 */
package no.ob.mail.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.HandlerThread;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import no.ob.mail.Agents;
import no.ob.mail.TestMail;
import no.ob.mail.mail.MailAgent;

/** MailService checks mail off the UI thread at once, again after the period, and stops at 0 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailServiceTest {
	private GreenMail mServer;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		MailAgent.mMultiAccount = true;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void checksPeriodically() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MailAgent ma = TestMail.account(ctx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// Period 1 gives a delay of 300000 ms before the next check.
		ma.setMailPeriod(1);
		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "First", "1", mServer.getSmtp().getServerSetup());
		ServiceController<MailService> sc = Robolectric.buildService(MailService.class).create().startCommand(0, 1);
		Field f = MailService.class.getDeclaredField("mThread");
		f.setAccessible(true);
		HandlerThread thread = (HandlerThread) f.get(sc.get());
		// Runs only the tasks already due on the service thread, which is the first check.
		shadowOf(thread.getLooper()).idle();
		assertEquals(1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
		// The sound option is off: the new-mail notice is silent
		assertNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2).sound);

		GreenMailUtil.sendTextEmail("me@localhost", "you@localhost", "Second", "2", mServer.getSmtp().getServerSetup());
		// The period is set to 0 before the second check; that check still fetches the mail, and
		// the service then stops itself.
		ma.setMailPeriod(0);
		// 299000 ms is 1 second short of the 300000 ms delay, so the second mail is not fetched
		// yet and the service is still running; the further 1000 ms reaches it.
		shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(299000));
		assertEquals(1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
		assertFalse(shadowOf(sc.get()).isStoppedBySelf());
		shadowOf(thread.getLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, ma.fillAdapter(MailAgent.INBOX, false).getCount());
		assertTrue(shadowOf(sc.get()).isStoppedBySelf());
		sc.destroy();
	}
}
