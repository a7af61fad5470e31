/*
 * Drives AccountActivity and MailSignature through Robolectric and checks the outcome in
 * MailAgent's Account table, in its static option fields and in GreenMail's mailboxes. Helpers
 * open the activity, fill its form, confirm the latest alert and list accounts as id:name:server
 * text, so each step is checked with one string comparison. The options test sets MailAgent's
 * static flags directly, and those fields are shared by every test in the run. Tests that need a
 * mail server start GreenMail on loopback and stop it in a finally block.
 */
package no.ob.mail.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.common.edit.ComboBox;
import no.ob.common.edit.ObEdBox;
import no.ob.common.edit.ObEditText;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;

/** AccountActivity and MailSignature: accounts, options, signature, autodetect, check now. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountActivityTest {
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/**
	 * setup() takes the activity through create, start and resume, so views and the options menu
	 * exist when the test touches them.
	 */
	private static AccountActivity open() {
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	/**
	 * Sets only the account name, the email, the incoming type as a spinner position, and the
	 * incoming server; other fields keep what the activity loaded.
	 */
	private static void fill(AccountActivity a, String name, String email, int inType, String in) {
		((ComboBox) a.findViewById(R.id.account)).setText(name);
		((EditText) a.findViewById(R.id.email)).setText(email);
		((Spinner) a.findViewById(R.id.intype)).setSelection(inType);
		((EditText) a.findViewById(R.id.incoming)).setText(in);
	}

	private static String text(AccountActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the most recent AlertDialog, then idles the main looper so
	 * work posted by the click runs before the next assertion.
	 */
	private static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lists accounts in Id order as id:name:InServer joined by spaces, for example
	 * 1:Work:localhost:1143 2:Home:localhost:1110.
	 */
	private String accounts(MailAgent agent) {
		Cursor rs = agent.query("SELECT Id, Name, InServer FROM Account ORDER BY Id");
		String s = "";
		while (rs.moveToNext())
			s += rs.getInt(0) + ":" + rs.getString(1) + ":" + rs.getString(2) + " ";
		rs.close();
		return s.trim();
	}

	@Test
	public void addPickEditCurrentDelete() throws Exception {
		MailAgent agent = MailAgent.getInstance(mCtx);
		agent.setUser("user", "", "", null);
		AccountActivity a = open();
		fill(a, "Work", "me@localhost", 4, "localhost:1143");
		// Back on the filled form brings up a dialog; its save button stores the account as row 1,
		// toasts Saved and finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		assertEquals(mCtx.getString(R.string.Saved), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		a = open();
		// The form named W is refused, and so is Home with the bare address me, by save and by
		// current alike. Each toasts EmptyAccount, and Work stays the only row.
		fill(a, "W", "me@localhost", 0, "x");
		shadowOf(a).clickMenuItem(R.id.save);
		assertEquals(mCtx.getString(R.string.EmptyAccount), ShadowToast.getTextOfLatestToast());
		fill(a, "Home", "me", 0, "x");
		shadowOf(a).clickMenuItem(R.id.current);
		assertEquals(mCtx.getString(R.string.EmptyAccount), ShadowToast.getTextOfLatestToast());
		assertEquals("1:Work:localhost:1143", accounts(agent));
		// A name typed and entered in the account box starts a new account.
		ObEdBox box = (ObEdBox) ((ComboBox) a.findViewById(R.id.account)).getChildAt(0);
		box.setText("Home");
		// IME_ACTION_DONE with a new name clears the form, as the empty email field shows.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("", text(a, R.id.email));
		fill(a, "Home", "home@localhost", 0, "localhost:1119");
		// current stores Home as row 2 and makes it the current account, which getControl reports
		// below.
		shadowOf(a).clickMenuItem(R.id.current);
		// Once stored, the form edits that row: the corrected server goes into it
		((EditText) a.findViewById(R.id.incoming)).setText("localhost:1110");
		// This save updates row 2 instead of adding a row 3, as the account list shows.
		shadowOf(a).clickMenuItem(R.id.save);
		assertEquals("1:Work:localhost:1143 2:Home:localhost:1110", accounts(agent));
		// The MAIL column of getControl holds the current account's address, Home's after the
		// current command.
		Cursor rs = agent.getControl();
		assertTrue(rs.moveToFirst());
		assertEquals("home@localhost", rs.getString(Agents.MAIL));
		rs.close();

		a = open();
		// A fresh activity loads the current account, so the form opens on Home.
		assertEquals("home@localhost", text(a, R.id.email));
		box = (ObEdBox) ((ComboBox) a.findViewById(R.id.account)).getChildAt(0);
		TextView row = new TextView(a);
		row.setText("Work");
		// Picking the row with text Work loads that account into the form, including the spinner
		// position 4 it was saved with.
		box.onItemClick(null, row, 0, 0);
		assertEquals("me@localhost", text(a, R.id.email));
		assertEquals(4, ((Spinner) a.findViewById(R.id.intype)).getSelectedItemPosition());
		((EditText) a.findViewById(R.id.incoming)).setText("localhost:2143");
		shadowOf(a).clickMenuItem(R.id.save);
		assertEquals("1:Work:localhost:2143 2:Home:localhost:1110", accounts(agent));
		// Delete asks for confirmation. After ok the Work row is gone, Home keeps id 2, and the
		// activity finishes.
		shadowOf(a).clickMenuItem(R.id.delete);
		ok();
		assertEquals("2:Home:localhost:1110", accounts(agent));
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsAndSignatureKept() throws Exception {
		// Fixed starting values make each single toggle below predictable. The reload further down
		// expects multiaccount, addcontact, nosubject and queue false and sound true. The
		// signature starts null, so its item is unchecked.
		MailAgent.mMultiAccount = MailAgent.mAddContact = MailAgent.mNoSubject = MailAgent.mQueue = true;
		MailAgent.mSound = false;
		MailAgent.mSignature = null;
		ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class).setup();
		AccountActivity a = c.get();
		Menu menu = shadowOf(a).getOptionsMenu();
		for (int id : new int[] {R.id.multiaccount, R.id.sound, R.id.addcontact, R.id.nosubject, R.id.queue})
			a.onOptionsItemSelected(menu.findItem(id));
		assertTrue(menu.findItem(R.id.sound).isChecked() && menu.findItem(R.id.queue).isChecked());
		assertFalse(menu.findItem(R.id.multiaccount).isChecked() || menu.findItem(R.id.signature).isChecked());
		// The period and size dialogs each store a spinner position on ok; the reload expects
		// mMailPeriod 1 and mMailSize 2.
		shadowOf(a).clickMenuItem(R.id.period);
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner)).setSelection(1);
		d.findViewById(R.id.ok).performClick();
		shadowOf(a).clickMenuItem(R.id.size);
		d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinner)).setSelection(2);
		d.findViewById(R.id.ok).performClick();

		shadowOf(a).clickMenuItem(R.id.signature);
		// The signature item starts MailSignature for a result. The test builds that activity from
		// the same intent and later hands its result back.
		Intent sig = shadowOf(a).getNextStartedActivityForResult().intent;
		MailSignature s = Robolectric.buildActivity(MailSignature.class, sig).setup().get();
		((ObEditText) s.findViewById(R.id.body)).setHtml("<b>Ola</b>");
		// Back on the changed signature brings up an alert; ok stores the HTML in mSignature and
		// finishes MailSignature.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ok();
		assertTrue(s.isFinishing());
		assertTrue(MailAgent.mSignature, MailAgent.mSignature.contains("<b>Ola</b>"));
		// Delivering MailSignature's result back to AccountActivity is what turns the signature
		// item checked.
		shadowOf(a).receiveResult(sig, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertTrue(menu.findItem(R.id.signature).isChecked());
		c.pause().stop().destroy();

		// The statics are overwritten with other values and the agent is recreated after
		// TestMail.reset, so the asserts prove that the values come back from storage and not from
		// memory.
		String signature = MailAgent.mSignature;
		MailAgent.mMultiAccount = MailAgent.mSound = true;
		MailAgent.mMailPeriod = MailAgent.mMailSize = 0;
		MailAgent.mSignature = null;
		TestMail.reset();
		MailAgent.getInstance(mCtx);
		assertFalse(MailAgent.mMultiAccount || MailAgent.mAddContact || MailAgent.mNoSubject || MailAgent.mQueue);
		assertTrue(MailAgent.mSound);
		assertEquals(1, MailAgent.mMailPeriod);
		assertEquals(2, MailAgent.mMailSize);
		assertEquals(signature, MailAgent.mSignature);
		// Size position 2 gives a maximum mail size of 5000000 through Agents.getMaxMailSize.
		assertEquals(5000000, Agents.getMaxMailSize());

		// Opened without an intent, MailSignature shows the stored signature in its body.
		s = Robolectric.buildActivity(MailSignature.class).setup().get();
		assertTrue(((ObEditText) s.findViewById(R.id.body)).getText().toString().contains("Ola"));
		// A picker may give the picture as a "file" extra only; Cancel keeps the stored signature
		s.onActivityResult(71, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/p.png"));
		assertTrue(((ObEditText) s.findViewById(R.id.body)).getHtml().contains("/sdcard/p.png"));
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(signature, MailAgent.mSignature);
		// The reload left these four flags false; they are static and outlive this test, so they
		// are set true again.
		MailAgent.mQueue = MailAgent.mAddContact = MailAgent.mNoSubject = MailAgent.mMultiAccount = true;
	}

	@Test
	public void checkNowSendsQueueAndReceives() throws Exception {
		GreenMail server = TestMail.start();
		// The finally block stops GreenMail even when an assertion fails, so the next test can
		// start its own server.
		try {
			// With queueing on, the OUTBOX mail waits for the check-now command, which is expected
			// to send it to you@localhost and count it once in SENT.
			MailAgent.mQueue = true;
			MailAgent agent = TestMail.account(mCtx, server, "me@localhost", "pw", Agents.InTypes.POP3);
			agent.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "Queued", "text", null, false, false, true, false);
			// Puts one mail into me@localhost's mailbox, so the check also has something to
			// receive.
			GreenMailUtil.sendTextEmail("me@localhost", "a@localhost", "Waiting", "Body", server.getSmtp().getServerSetup());
			AccountActivity a = open();
			shadowOf(a).clickMenuItem(R.id.manualaccount);
			// The test waits with TestMail.await until INBOX holds the one mail, then checks SENT
			// and the server.
			TestMail.await(() -> agent.fillAdapter(MailAgent.INBOX, false).getCount() == 1);
			assertEquals(1, agent.fillAdapter(MailAgent.SENT, false).getCount());
			assertEquals("Queued", server.getReceivedMessagesForDomain("you@localhost")[0].getSubject());
		} finally {
			server.stop();
		}
	}

	@Test
	public void autodetect() throws Exception {
		AccountActivity a = open();
		// With no email typed, autodetect only toasts a request for one.
		a.onAutodetect(null);
		assertEquals("You must specifiy email first!", ShadowToast.getTextOfLatestToast());
		fill(a, "Work", "me@localhost", 0, "");
		a.onAutodetect(null);
		// Before this test starts any server, detection is expected to report Mailserver not found
		// and leave incoming empty.
		TestMail.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Mailserver not found"));
		assertEquals("", text(a, R.id.incoming));

		// The probes use the standard ports: IMAP 143 and SMTP 25 on the address's own host.
		GreenMail server = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", "imap"),
				new ServerSetup(25, "127.0.0.1", "smtp")});
		server.start();
		try {
			a.onAutodetect(null);
			TestMail.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Mail is set automatically"));
			// IMAP found on 143 selects incoming position 4, and SMTP on 25 selects outgoing
			// position 0. Both hosts are the part of me@localhost after @, and the user name is
			// the whole address.
			assertEquals(4, ((Spinner) a.findViewById(R.id.intype)).getSelectedItemPosition());
			assertEquals(0, ((Spinner) a.findViewById(R.id.outtype)).getSelectedItemPosition());
			assertEquals("localhost", text(a, R.id.incoming));
			assertEquals("localhost", text(a, R.id.outgoing));
			assertEquals("me@localhost", text(a, R.id.inusername));
		} finally {
			server.stop();
		}
	}
}
