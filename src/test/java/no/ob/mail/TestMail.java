package no.ob.mail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import no.ob.mail.mail.MailAgent;

/** Test helpers: a GreenMail server on loopback, an account of the app pointing at it, and the
 *  app's singletons cleared so that each test starts on its own database. */
public final class TestMail {
	/** As on Android, asking for a public directory does not make it (Robolectric's does). */
	@Implements(Environment.class)
	public static class PublicDir extends ShadowEnvironment {
		@Implementation
		protected static File getExternalStoragePublicDirectory(String type) {
			return new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files").toFile(), type);
		}
	}

	/** Clears the static agents and keystore that the previous test's application left. */
	public static void reset() throws Exception {
		for (String name : new String[] {"no.ob.mail.Agents", "no.ob.mail.mail.MailAgent",
				"no.ob.mail.calendar.EventAgent", "no.ob.mail.task.TaskAgent", "no.ob.mail.task.NoteAgent",
				"no.ob.mail.contacts.ContactsAgent"})
			clear(Class.forName(name), "mAgent");
		clear(no.ob.mail.service.crypto.ObKeyStore.class, "mKeyStore");
		clear(Agents.class, "mAccount", -1);
	}

	private static void clear(Class<?> cls, String field, Object... value) throws Exception {
		Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value.length > 0 ? value[0] : null);
	}

	/** Starts GreenMail with SMTP, POP3, IMAP and their SSL forms on free loopback ports. */
	public static GreenMail start() {
		ServerSetup[] setups = ServerSetup.dynamicPort(new ServerSetup[] {
				new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3"),
				new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3s"),
				new ServerSetup(0, "127.0.0.1", "imaps"), new ServerSetup(0, "127.0.0.1", "smtps")});
		for (ServerSetup setup : setups)
			setup.setServerStartupTimeout(30000); // a busy build machine starts them slowly
		GreenMail mail = new GreenMail(setups);
		mail.start();
		return mail;
	}

	/** Stores an account as AccountActivity does and makes it the current one; the server fields
	 *  are "localhost:port" of the GreenMail service for the in-type. Returns the agent. */
	public static MailAgent account(Context ctx, GreenMail mail, String email, String password, int inType) {
		mail.setUser(email, email, password);
		int inPort = inType == Agents.InTypes.POP3 ? mail.getPop3().getPort()
				: inType == Agents.InTypes.POP3_TLS ? mail.getPop3s().getPort()
				: inType == Agents.InTypes.IMAP ? mail.getImap().getPort() : mail.getImaps().getPort();
		MailAgent agent = MailAgent.getInstance(ctx);
		agent.saveAccount(-1, email, email, inType, "localhost:" + inPort, email, password,
				Agents.OutTypes.SMTP, "localhost:" + mail.getSmtp().getPort(), email, password);
		agent.setAccountSelected(-1, email);
		return agent;
	}

	/** Runs the main looper until done holds (at most about 20 s), then asserts it. */
	public static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	/** A context menu item with the id for the list row at position. */
	public static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}
}
