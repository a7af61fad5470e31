/*
 * Tests the mail box lists (inbox, sent, trash, archive and outbox) on mail that GreenMail
 * delivers to me@localhost. setUp sends three mails from a, b and c, then mailHandling brings them
 * into INBOX, so every test starts with three rows. The helper senders turns a list into the first
 * letters of its rows, so a sort or a move is checked as a short string such as abc or cab. Each
 * test gets its own GreenMail, which tearDown stops.
 */
package no.ob.mail.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.ob.mail.Agents;
import no.ob.mail.AmailActivity;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.contacts.ImgText;

/** The mail boxes on mails received from GreenMail: sort, search, open, trash, archive, revert */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BoxesTest {
	private GreenMail mServer;
	private Context mCtx;
	private MailAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
		// These statics are shared across tests, so they are set here before any activity reads
		// them.
		MailAgent.mMultiAccount = true;
		MailAgent.mBox = MailAgent.INBOX;
		mAgent = TestMail.account(mCtx, mServer, "me@localhost", "pw", Agents.InTypes.POP3);
		// By date the order is c, a, b. By subject it is Alpha from b, Mid from c, Zeta from a.
		put("a@localhost", "Zeta", "2024-03-02");
		put("b@localhost", "Alpha", "2024-03-03");
		put("c@localhost", "Mid", "2024-03-01");
		mAgent.mailHandling();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Sort by sender, date, subject and the direction toggle; search; open */
	@Test
	public void sortSearchOpen() throws Exception {
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		// All three mails from setUp are listed before any sort.
		assertEquals(3, inbox.mList.getAdapter().getCount());
		// sortname orders by sender into abc, and sortday orders by date into cab.
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.sortname));
		assertEquals("abc", senders(inbox));
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.sortday));
		assertEquals("cab", senders(inbox));
		// sortcategory gives bca, which is the subject order Alpha, Mid, Zeta.
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.sortcategory));
		assertEquals("bca", senders(inbox));
		// The checked toggle sorts ascending, unchecked descending; the first press reverses
		MenuItem sorting = new RoboMenuItem(R.id.sorting);
		// The first press leaves the toggle unchecked and reverses the subject order bca into acb.
		inbox.onOptionsItemSelected(sorting);
		assertFalse(sorting.isChecked());
		assertEquals("acb", senders(inbox));

		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.text)).setText("Nothing");
		// A text found in no row keeps the search dialog open.
		search.findViewById(R.id.ok).performClick();
		assertTrue(search.isShowing());
		((EditText) search.findViewById(R.id.text)).setText("Mid");
		// Mid is the subject of c, at row 1 of acb, so the dialog closes with row 1 selected.
		search.findViewById(R.id.ok).performClick();
		assertFalse(search.isShowing());
		assertEquals(1, inbox.mList.getSelectedItemPosition());
		// The same text again selects the next row; past the last one a miss starts over
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.text)).setText("localhost");
		// localhost matches every sender, and the search goes on after the selected row 1, so it
		// selects row 2.
		search.findViewById(R.id.ok).performClick();
		assertEquals(2, inbox.mList.getSelectedItemPosition());
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.search));
		search = ShadowDialog.getLatestDialog();
		// From row 2 there is no later match, so the first ok misses and the dialog stays open;
		// the second ok starts over and selects row 0.
		search.findViewById(R.id.ok).performClick();
		assertTrue(search.isShowing());
		search.findViewById(R.id.ok).performClick();
		assertEquals(0, inbox.mList.getSelectedItemPosition());

		// Opening row 2 starts MailView and passes the list position in the selected extra.
		inbox.onItemClick(inbox.mList, null, 2, 0);
		Intent open = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MailView.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("selected", -1));
	}

	/** Context menu archive and delete, the trash's put back and empty, box change by menu */
	@Test
	public void trashArchiveRevert() throws Exception {
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.sortname));
		// In sender order, archiving row 0 moves a out, and deleting the new row 0 trashes b,
		// leaving c in the inbox and a in the archive.
		inbox.onContextItemSelected(TestMail.contextItem(R.id.archive, 0));
		inbox.onContextItemSelected(TestMail.contextItem(R.id.delete, 0));
		assertEquals("c", senders(inbox));
		assertEquals("a", senders(Robolectric.buildActivity(ArchiveActivity.class).setup().get()));

		// A mail sent at once lands in Sent; trashed from there it goes back there
		MailAgent.mQueue = false;
		// With mQueue off this mail goes straight to Sent, where its row text starts with m from
		// me@localhost.
		mAgent.saveMail(-1, MailAgent.OUTBOX, "you@localhost", "", "Sent one", "Text", null, false, false, false, false);
		SentActivity sent = Robolectric.buildActivity(SentActivity.class).setup().get();
		assertEquals("m", senders(sent));
		sent.onItemClick(sent.mList, null, 0, 0);
		// The delete button in the dialog shown for the row empties Sent.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(0, mAgent.fillAdapter(MailAgent.SENT, false).getCount());

		TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
		// The trash holds b from the inbox and m from Sent, in that order.
		assertEquals("bm", senders(trash));
		// Each pass opens row 0 and confirms the alert, which puts that mail back; idling runs the
		// posted work before the next pass.
		for (int i = 0; i < 2; i++) {
			trash.onItemClick(trash.mList, null, 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, trash.mList.getAdapter().getCount());
		assertEquals("m", senders(Robolectric.buildActivity(SentActivity.class).setup().get()));
		inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		// Each mail went back to the box it came from: m to Sent, and b to the inbox next to c.
		assertEquals("bc", senders(inbox));

		inbox.onContextItemSelected(TestMail.contextItem(R.id.delete, 0));
		trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
		// A PopupMenu supplies a real Menu for onPrepareOptionsMenu. In the trash, deleteall is
		// visible and titled EmptyTrash.
		Menu menu = new PopupMenu(trash, null).getMenu();
		trash.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.deleteall).isVisible());
		assertEquals(mCtx.getString(R.string.EmptyTrash), menu.findItem(R.id.deleteall).getTitle());
		// Confirming deletes everything in the trash, after which maxTrash reports 0.
		trash.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(0, trash.mList.getAdapter().getCount());
		assertEquals(0, mAgent.maxTrash());

		// Choosing inbox from the trash starts AmailActivity with view 0, sets mBox to INBOX and
		// finishes the trash.
		trash.onOptionsItemSelected(new RoboMenuItem(R.id.inbox));
		Intent box = shadowOf(trash).getNextStartedActivity();
		assertEquals(AmailActivity.class.getName(), box.getComponent().getClassName());
		assertEquals(0, box.getIntExtra("view", -1));
		assertEquals(MailAgent.INBOX, MailAgent.mBox);
		assertTrue(trash.isFinishing());
	}

	/** A list sorts in the box it shows, also after the trash was shown and a restart */
	@Test
	public void listKeepsItsBox() throws Exception {
		ActivityController<InboxActivity> c = Robolectric.buildActivity(InboxActivity.class).setup();
		// The trash command changes the shown box before the pause. After the reset, a new inbox
		// must still sort its own three rows into abc.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.trash));
		c.pause();
		TestMail.reset();
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.sortname));
		assertEquals("abc", senders(inbox));
	}

	/** Delete all moves the inbox to trash; more than 200 in trash brings the MaxTrash warning */
	@Test
	public void deleteAllWarnsAbove200() throws Exception {
		// 197 fillers plus the three mails from setUp make 200 rows in the inbox.
		for (int i = 0; i < 197; i++)
			mAgent.insertReceiveMail("x@localhost", "Filler " + i, new Date(), "");
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		Menu menu = new PopupMenu(inbox, null).getMenu();
		inbox.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.deleteall).isVisible());
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.delete).performClick();
		assertEquals(0, inbox.mList.getAdapter().getCount());
		// Delete all moves the 200 rows into the trash. At exactly 200 no warning opens, so the
		// latest dialog is still the delete dialog.
		assertEquals(200, mAgent.maxTrash());
		assertEquals(dialog, ShadowDialog.getLatestDialog());

		// One more mail and a second delete all raise the trash to 201, which opens the MaxTrash
		// dialog with that count.
		mAgent.insertReceiveMail("x@localhost", "One more", new Date(), "");
		inbox.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		TextView warning = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description);
		assertEquals(mCtx.getString(R.string.MaxTrash, 201), warning.getText().toString());

		// The other boxes refuse delete all
		OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class).setup().get();
		outbox.onOptionsItemSelected(new RoboMenuItem(R.id.deleteall));
		assertEquals(mCtx.getString(R.string.NoAllDelete), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Joins the first character of each row's text; senders a, b and c in that order give abc.
	 */
	private static String senders(MailList list) {
		String s = "";
		for (int i = 0; i < list.mList.getAdapter().getCount(); i++)
			s += ((ImgText) list.mList.getAdapter().getItem(i)).getText().charAt(0);
		return s;
	}

	/** An outside sender mails the user through GreenMail's SMTP */
	private void put(String from, String subject, String date) throws Exception {
		MimeMessage m = new MimeMessage(GreenMailUtil.getSession(mServer.getSmtp().getServerSetup()));
		m.setFrom(from);
		m.setRecipients(Message.RecipientType.TO, "me@localhost");
		m.setSubject(subject);
		// The sent date is parsed from the yyyy-MM-dd argument, so the order used by sortday is
		// fixed.
		m.setSentDate(new SimpleDateFormat("yyyy-MM-dd").parse(date));
		m.setText("Body of " + subject);
		GreenMailUtil.sendMimeMessage(m);
	}
}
