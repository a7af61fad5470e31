/*
 * Exercises calendar invitations against a GreenMail server on loopback. EventActivity and
 * RxdAction build and send a text/calendar REQUEST through the current account's SMTP. REQUEST
 * mails fetched by MailAgent and opened from MailView become pending events, which the event
 * dialog accepts or rejects with a REPLY. Agents.handleMail applies REPLY, CANCEL and free/busy
 * bodies to the Event and Message tables. Each test resets the app's statics, starts a fresh
 * server and stops it afterwards. ConscryptMode OFF keeps the JVM's own security providers for the
 * SSL connections.
 */
package no.ob.mail.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.mail.MailView;

/** Events: invitations sent through the current account to GreenMail on
 *  loopback, received ones accepted or rejected with a REPLY mail, REPLY/CANCEL/VFREEBUSY handled. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InvitationTest {
	private GreenMail mServer;
	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		// Statics are cleared before the server starts, so the account created later belongs to
		// this test's database.
		TestMail.reset();
		mServer = TestMail.start();
		mCtx = RuntimeEnvironment.getApplication();
		// A static flag switched on for every test here; TestMail.reset does not touch it.
		MailAgent.mMultiAccount = true;
	}

	@After
	public void tearDown() {
		// Stopping frees the dynamic ports before the next test starts its own server.
		mServer.stop();
	}

	private static String body(MimeMessage m) throws Exception {
		// GreenMail keeps CRLF line ends; turning them into LF lets the assertions below match on
		// \n.
		return GreenMailUtil.getBody(m).replace("\r\n", "\n");
	}

	/** Save-and-send in EventActivity opens RxdAction: receivers typed or picked, one removed by a
	 *  touch; send mails the event as a text/calendar REQUEST organised by the current account. */
	@Test
	public void sendsInvitation() throws Exception {
		TestMail.account(mCtx, mServer, "alice@localhost", "pw", Agents.InTypes.IMAP);
		// The receivers get mailboxes so the sent invitation is stored for them.
		mServer.setUser("bob@localhost", "pw");
		mServer.setUser("dave@localhost", "pw");
		EventActivity event = Robolectric.buildActivity(EventActivity.class,
				new Intent(mCtx, EventActivity.class).putExtra("var", "2.3.2027").putExtra("time", "10:00")).setup().get();
		((EditText) event.findViewById(R.id.subject)).setText("Planning");
		((EditText) event.findViewById(R.id.where)).setText("Room 1");
		event.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The dialog's send button moves from EventActivity to RxdAction rather than mailing
		// directly.
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		Intent send = shadowOf(event).getNextStartedActivity();
		assertEquals(RxdAction.class.getName(), send.getComponent().getClassName());

		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, send).setup().get();
		assertEquals("Planning", ((TextView) rxd.findViewById(R.id.subject)).getText().toString());
		ListView list = (ListView) rxd.findViewById(R.id.list);
		EditText receiver = (EditText) rxd.findViewById(R.id.receiver);
		for (String r : new String[] { "bob@localhost", "carl@localhost" }) {
			receiver.setText(r);
			rxd.findViewById(R.id.add).performClick();
		}
		assertEquals(2, list.getCount());
		// Touching the second row opens a dialog whose delete removes that receiver, leaving one.
		shadowOf(list).performItemClick(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(1, list.getCount());

		ContactsAgent contacts = ContactsAgent.getInstance(mCtx);
		contacts.addContact("Dave <dave@localhost>");
		// This add click starts the contact picker, whose result intent carries the picked
		// contact's id.
		rxd.findViewById(R.id.add).performClick();
		Intent pick = shadowOf(rxd).getNextStartedActivity();
		// The picker is told that it was started for sending.
		assertEquals(R.id.send, pick.getIntExtra("action", 0));
		shadowOf(rxd).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("contact", (int) contacts.getLastInserted()));
		assertEquals(2, list.getCount());

		rxd.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		assertTrue(rxd.isFinishing());
		assertTrue(mServer.waitForIncomingEmail(30000, 1)); // one mail, stored for each receiver
		MimeMessage[] got = mServer.getReceivedMessages();
		// GreenMail stores one copy for each receiver's mailbox, so two messages arrive for one
		// send.
		assertEquals(2, got.length);
		List<String> to = new ArrayList<String>();
		for (javax.mail.Address a : got[0].getRecipients(Message.RecipientType.TO))
			to.add(a.toString());
		// The TO header keeps the receivers in the order they were added, the picked contact last.
		assertEquals(List.of("bob@localhost", "dave@localhost"), to);
		assertEquals("alice@localhost", got[0].getFrom()[0].toString());
		assertEquals("Planning", got[0].getSubject());
		assertTrue(got[0].getContentType().startsWith("text/calendar; method=REQUEST"));
		String ics = body(got[0]);
		assertTrue(ics, ics.contains("METHOD:REQUEST\n"));
		assertTrue(ics, ics.contains("ORGANIZER:MAILTO:alice@localhost\n"));
		assertTrue(ics, ics.contains("ATTENDEE:bob@localhost\nATTENDEE:dave@localhost\n"));
		assertTrue(ics, ics.contains("SUMMARY:Planning\n"));
		assertTrue(ics, ics.contains("LOCATION:Room 1\n"));
		// Month index 3 in var becomes 04 in DTSTART, and the start hour stays 10.
		assertTrue(ics, ics.contains("DTSTART:20270402T10"));
	}

	/** Removing a receiver in RxdAction removes them from that event only. */
	@Test
	public void removesReceiverFromOneEventOnly() throws Exception {
		EventAgent agent = EventAgent.getInstance(mCtx);
		RxdAction[] rxd = new RxdAction[2];
		// Each event is saved and gets its own RxdAction, with the same receiver added to both.
		for (int i = 0; i < 2; i++) {
			Thread.sleep(2); // the message Uid is the millisecond clock
			agent.save(0, i == 0 ? "Foreldremote" : "Dugnad", 0, 0, "", "", java.util.Calendar.getInstance(), java.util.Calendar.getInstance(), 0, 0, 1);
			rxd[i] = Robolectric.buildActivity(RxdAction.class, new Intent(mCtx, RxdAction.class).putExtra("selected", agent.getLastEvent())).setup().get();
			((EditText) rxd[i].findViewById(R.id.receiver)).setText("kari@localhost");
			rxd[i].findViewById(R.id.add).performClick();
		}
		shadowOf((ListView) rxd[0].findViewById(R.id.list)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals(0, ((ListView) rxd[0].findViewById(R.id.list)).getCount());
		// Deleting from the first event's list leaves the second event's receiver in place.
		assertEquals(1, agent.fillReceiver(agent.getLastEvent()).getCount());
	}

	/** Send with no receiver sends nothing and says so; the dialog stays open. */
	@Test
	public void saysNotSentWithoutReceiver() throws Exception {
		EventAgent.getInstance(mCtx).save(0, "Alone", 0, 0, "", "", java.util.Calendar.getInstance(), java.util.Calendar.getInstance(), 0, 0, 1);
		// No selected extra is passed, and no receiver is added before send.
		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, new Intent(mCtx, RxdAction.class)).setup().get();
		rxd.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();
		assertEquals("The event was not sent: it has no receiver", ShadowToast.getTextOfLatestToast());
		// The activity stays open so receivers can still be added.
		assertFalse(rxd.isFinishing());
	}

	/**
	 * The placeholders are the UID, the start day, the end day and the summary. The VALARM trigger
	 * is fixed half an hour after the first invitation's 09:00 start and a day before the
	 * second's, which gives Notify 1 and -1 below.
	 */
	private static final String REQUEST = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n"
			+ "UID:%s\r\nSEQUENCE:3\r\nDTSTAMP:20270101T080000Z\r\nORGANIZER;CN=Carol:MAILTO:carol@localhost\r\n"
			+ "ATTENDEE:MAILTO:bob@localhost\r\nATTENDEE:MAILTO:erik@localhost\r\nLOCATION:Hall\r\n"
			+ "DTSTART:202703%02dT090000Z\r\nDTEND:202703%02dT100000Z\r\nSUMMARY:%s\r\nDESCRIPTION:Bring slides\r\n"
			+ "BEGIN:VALARM\r\nTRIGGER;VALUE=DATE-TIME:20270310T093000Z\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

	/** A received invitation lands as pending with its attenders; accept sends a REPLY to the
	 *  organizer and keeps the event as an appointment, reject sends a REPLY with FREEBUSY and
	 *  removes the event, its attenders and its message. */
	@Test
	public void acceptsAndRejectsReceivedInvitations() throws Exception {
		// Bob's account uses POP3, so mailHandling fetches the invitations from the server.
		TestMail.account(mCtx, mServer, "bob@localhost", "pw", Agents.InTypes.POP3);
		mServer.setUser("carol@localhost", "pw");
		EventAgent agent = EventAgent.getInstance(mCtx);
		String[] subjects = { "Launch", "Party" };
		for (int i = 0; i < 2; i++) {
			GreenMailUtil.sendAttachmentEmail("bob@localhost", "carol@localhost", subjects[i], "See invitation",
					String.format(REQUEST, "uid-" + i, 10 + i, 10 + i, subjects[i]).getBytes(), "text/calendar",
					"invitation.ics", "Invitation", mServer.getSmtp().getServerSetup());
			openAttachment(subjects[i]);
			// Joins each event to its message through the UID taken from the calendar body.
			Cursor rs = agent.query("SELECT E.Type, E.At, M.Organizer, E.Notify FROM Event E, Message M WHERE E.MsgId = M.Id AND M.Uid = 'uid-" + i + "'");
			assertTrue(rs.moveToFirst());
			// Type 4 marks a received invitation still waiting for an answer.
			assertEquals(4, rs.getInt(0));
			assertEquals("Hall", rs.getString(1));
			assertEquals("carol@localhost", rs.getString(2));
			assertEquals(i == 0 ? 1 : -1, rs.getInt(3)); // the alarm after or before the start
			rs.close();

			// List type 3 shows pending invitations only; there is one row each time because the
			// earlier invitation was accepted or removed.
			EventList list = Robolectric.buildActivity(EventList.class, new Intent(mCtx, EventList.class).putExtra("type", 3)).setup().get();
			ListView rows = (ListView) list.findViewById(R.id.list);
			assertEquals(1, rows.getCount());
			shadowOf(rows).performItemClick(0);
			EventActivity event = Robolectric.buildActivity(EventActivity.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
			// The event loads through the main looper before its fields are read.
			ShadowLooper.idleMainLooper();
			assertEquals(subjects[i], ((TextView) event.findViewById(R.id.subject)).getText().toString());
			// The invitation just stored is the last event, with both ATTENDEE lines kept as
			// receivers.
			int id = agent.getLastEvent();
			assertEquals(2, agent.fillReceiver(id).getCount());
			event.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only for a pending invitation does the dialog show the accept and reject choice.
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.pending).getVisibility());
			((RadioButton) dialog.findViewById(i == 0 ? R.id.accept : R.id.reject)).setChecked(true);
			dialog.findViewById(R.id.save).performClick();
			assertTrue(mServer.waitForIncomingEmail(30000, 1));
			MimeMessage reply = mServer.getReceivedMessagesForDomain("carol@localhost")[0];
			assertEquals("carol@localhost", reply.getAllRecipients()[0].toString());
			assertTrue(reply.getContentType().startsWith("text/calendar; method=REPLY"));
			String ics = body(reply);
			// An accept echoes the VEVENT with its UID; a reject answers with a VFREEBUSY block.
			assertTrue(ics, ics.contains("METHOD:REPLY\nBEGIN:" + (i == 0 ? "VEVENT\nUID:uid-0\n" : "VFREEBUSY\n")));
			assertTrue(ics, ics.contains("ORGANIZER:MAILTO:carol@localhost\n"));
			// The reply carries the invitation's SEQUENCE unchanged.
			assertTrue(ics, ics.contains("SEQUENCE:3\n"));
			rs = agent.query("SELECT Type FROM Event WHERE Id = " + id);
			if (i == 0) {
				assertTrue(rs.moveToFirst());
				// An accepted invitation becomes an ordinary appointment of type 0.
				assertEquals(0, rs.getInt(0));
			} else {
				// The rejected event's own start and end form the busy period.
				assertTrue(ics, ics.contains("FREEBUSY:20270311T090000Z/20270311T100000Z\n"));
				assertFalse(rs.moveToFirst());
				Cursor m = agent.query("SELECT Uid FROM Message WHERE Uid = 'uid-1'");
				assertEquals(0, m.getCount());
				m.close();
				assertEquals(0, agent.fillReceiver(id).getCount());
			}
			rs.close();
			// Purging empties every mailbox and the received list, so the next pass's wait and
			// index 0 see only its own reply.
			mServer.purgeEmailFromAllMailboxes();
		}
		assertEquals(2, agent.fillReceiver(agent.getLastEvent()).getCount());
	}

	/** A reply that cannot be sent is reported, and the rejected invitation stays */
	@Test
	public void keepsInvitationWhenReplyFails() throws Exception {
		TestMail.account(mCtx, mServer, "bob@localhost", "pw", Agents.InTypes.POP3);
		// The calendar body is handed straight to handleMail, without fetching mail, and is taken
		// as handled.
		assertTrue(Agents.handleMail(mCtx, String.format(REQUEST, "uid-9", 12, 12, "Fair"), "invitation"));
		// With the server down, sending the reply must fail.
		mServer.stop();
		EventList list = Robolectric.buildActivity(EventList.class, new Intent(mCtx, EventList.class).putExtra("type", 3)).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		EventActivity event = Robolectric.buildActivity(EventActivity.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
		ShadowLooper.idleMainLooper();
		event.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.reject)).setChecked(true);
		dialog.findViewById(R.id.save).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sending failed"));
		// The rejected invitation is still listed as pending, type 4.
		assertEquals(1, EventAgent.getInstance(mCtx).fillList(4).getCount());
	}

	/** A free/busy REQUEST mailed in and opened in MailView is answered with a REPLY mail to the
	 *  organizer, with the FREEBUSY times of the events in the asked span. */
	@Test
	public void repliesToFreeBusyRequestByMail() throws Exception {
		TestMail.account(mCtx, mServer, "bob@localhost", "pw", Agents.InTypes.POP3);
		mServer.setUser("carol@localhost", "pw");
		java.util.Calendar start = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		start.clear();
		// clear() zeroes the seconds and milliseconds, so the event's start and end are exactly
		// 09:00 UTC.
		start.set(2027, 2, 1, 9, 0);
		EventAgent.getInstance(mCtx).save(0, "Busy", 0, 0, "", "", start, start, 0, 0, 1);
		// Asks for the free/busy times over one whole day that contains the saved event.
		String request = "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VFREEBUSY\r\nUID:fb-2\r\n"
				+ "ORGANIZER;CN=Carol:MAILTO:carol@localhost\r\nDTSTART:20270301T000000Z\r\nDTEND:20270302T000000Z\r\n"
				+ "END:VFREEBUSY\r\nEND:VCALENDAR\r\n";
		GreenMailUtil.sendAttachmentEmail("bob@localhost", "carol@localhost", "Free?", "Free/busy request",
				request.getBytes(), "text/calendar", "freebusy.ics", "Free/busy", mServer.getSmtp().getServerSetup());
		MailAgent ma = MailAgent.getInstance(mCtx);
		ma.mailHandling();
		// The request mail is the only message in the inbox.
		assertEquals(1, ma.fillAdapter(MailAgent.INBOX, false).getCount());
		MailView view = Robolectric.buildActivity(MailView.class, new Intent(mCtx, MailView.class).putExtra("selected", 0)).setup().get();
		ListView attachments = (ListView) view.findViewById(R.id.attachments);
		// MailView fills the attachment list asynchronously, so the looper runs until an adapter
		// is set.
		TestMail.await(() -> attachments.getAdapter() != null);
		// Touching the calendar attachment handles the request and mails the REPLY.
		shadowOf(attachments).performItemClick(0);
		assertTrue(mServer.waitForIncomingEmail(30000, 1)); // the request was fetched and deleted
		MimeMessage reply = mServer.getReceivedMessagesForDomain("carol@localhost")[0];
		String ics = body(reply);
		assertTrue(ics, ics.contains("METHOD:REPLY\nBEGIN:VFREEBUSY\n"));
		// The saved event has equal start and end, so its busy period has zero length.
		assertTrue(ics, ics.contains("FREEBUSY:20270301T090000Z/20270301T090000Z\n"));
	}

	/** Receives the current account's mail, opens the inbox mail with this subject in MailView and
	 *  touches its attachment */
	private void openAttachment(String subject) throws Exception {
		MailAgent ma = MailAgent.getInstance(mCtx);
		ma.mailHandling();
		// The inbox order is not fixed, so the mail is found by its subject text.
		no.ob.mail.contacts.ArrayImgAdapter<no.ob.mail.contacts.ImgText> inbox = ma.fillAdapter(MailAgent.INBOX, false);
		int pos = 0;
		while (!inbox.getItem(pos).getText().contains(subject))
			pos++;
		MailView view = Robolectric.buildActivity(MailView.class, new Intent(mCtx, MailView.class).putExtra("selected", pos)).setup().get();
		ListView attachments = (ListView) view.findViewById(R.id.attachments);
		// Waits up to 100 × 50 ms, about 5 s, for the attachment list to be filled.
		for (int i = 0; i < 100 && attachments.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		shadowOf(attachments).performItemClick(0);
		// Opening the invitation asks AmailActivity for view 3, the pending list, as the calendar
		// menu does.
		assertEquals(3, shadowOf(view).getNextStartedActivity().getIntExtra("view", -1));
	}

	/** A REPLY raises the sequence and marks the event replied (type 5); a CANCEL marks its
	 *  message (8) and is not taken as handled; a VFREEBUSY request stores nothing. */
	@Test
	public void handlesReplyCancelAndFreeBusy() throws Exception {
		TestMail.account(mCtx, mServer, "alice@localhost", "pw", Agents.InTypes.POP3);
		EventAgent agent = EventAgent.getInstance(mCtx);
		java.util.Calendar start = java.util.Calendar.getInstance();
		agent.save(0, "Own", 0, 0, "", "", start, start, 0, 0, 1);
		// The own event's message Uid is used as the UID, so the REPLY and CANCEL below refer to
		// this event.
		Cursor rs = agent.query("SELECT Uid FROM Message");
		rs.moveToFirst();
		String uid = rs.getString(0);
		rs.close();
		String ics = "BEGIN:VCALENDAR\r\nMETHOD:%s\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nSEQUENCE:2\r\n"
				+ "ORGANIZER:MAILTO:alice@localhost\r\nDTSTART:20270301T090000Z\r\nSUMMARY:Own\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		// A REPLY to one's own event is handled and marks it as type 5.
		assertTrue(Agents.handleMail(mCtx, String.format(ics, "REPLY"), "invitation"));
		rs = agent.query("SELECT E.Type, M.SeqNo, M.Pending FROM Event E, Message M WHERE E.MsgId = M.Id");
		rs.moveToFirst();
		assertEquals(5, rs.getInt(0));
		// After a reply that carries SEQUENCE 2, SeqNo reads 3.
		assertEquals(3, rs.getInt(1));
		rs.close();
		// CANCEL returns false, yet it sets the message's Pending to 8.
		assertFalse(Agents.handleMail(mCtx, String.format(ics, "CANCEL"), "invitation"));
		rs = agent.query("SELECT Pending FROM Message");
		rs.moveToFirst();
		assertEquals(8, rs.getInt(0));
		rs.close();

		String freebusy = "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VFREEBUSY\r\nUID:fb-1\r\n"
				+ "ORGANIZER:MAILTO:carol@localhost\r\nDTSTART:20270301T000000Z\r\nDTEND:20270302T000000Z\r\n"
				+ "END:VFREEBUSY\r\nEND:VCALENDAR\r\n";
		// A VFREEBUSY request returns false and adds no row: both tables still hold only the own
		// event and its message.
		assertFalse(Agents.handleMail(mCtx, freebusy, "invitation"));
		rs = agent.query("SELECT (SELECT COUNT(*) FROM Event), (SELECT COUNT(*) FROM Message)");
		rs.moveToFirst();
		assertEquals(1, rs.getInt(0));
		assertEquals(1, rs.getInt(1));
		rs.close();
	}
}
