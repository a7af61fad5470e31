/*
 * Robolectric tests of ContactList over three contacts saved in setUp (Kari, Ola, Per), each with
 * a distinct company and title. One test checks the menu sort orders and that clicking a row opens
 * ContactCompose with the Id of the contact shown there, including after a delete and a refill.
 * The other uses ContactList as a picker started for a result by MailCompose and RxdAction,
 * handing the picked address back through receiveResult.
 */
package no.ob.mail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.mail.MailCompose;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
	private Context mCtx;
	private ContactsAgent mAgent;

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
		mCtx = RuntimeEnvironment.getApplication();
		mAgent = ContactsAgent.getInstance(mCtx);
		mAgent.save(-1, "Kari", "Nordmann", "kari@example.no", "Bedrift", "Boss");
		mAgent.save(-1, "Ola", "Hansen", "ola@example.no", "Alfa", "Clerk");
		mAgent.save(-1, "Per", "Berg", "per@example.no", "Calor", "Assistant");
	}

	private String first(ContactList list) {
		return ((ImgText) list.mList.getAdapter().getItem(0)).getText();
	}

	/** A row opens ContactCompose with the Id of the contact that row shows. */
	private int opened(ContactList list, int position) {
		list.onItemClick(list.mList, null, position, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ContactCompose.class.getName(), next.getComponent().getClassName());
		// The Id travels in the SELECTED extra; -1 is returned if it is absent.
		return next.getIntExtra(ContactList.SELECTED, -1);
	}

	/**
	 * The tests compare this with the Id sent to ContactCompose, so they rely on addContact of a
	 * saved address leaving getLastInserted at that contact's Id.
	 */
	private int id(String email) {
		mAgent.addContact(email);
		return (int) mAgent.getLastInserted();
	}

	@Test
	public void sortsAndOpensByPosition() {
		ActivityController<ContactList> ctl = Robolectric.buildActivity(ContactList.class).setup();
		ContactList list = ctl.get();
		assertEquals(3, list.mList.getAdapter().getCount());
		assertEquals("Per Berg\tper@example.no\tCalor Assistant", first(list));
		assertEquals(id("per@example.no"), opened(list, 0));

		// By company (Alfa Ola, Bedrift Kari, Calor Per), Per first means Calor leads. After the
		// direction item, Alfa leads and Ola comes first. By job in that direction, Assistant
		// (Per) comes before Boss (Kari).
		shadowOf(list).clickMenuItem(R.id.sortcompany);
		assertTrue(first(list).startsWith("Per"));
		// One press of the direction item reverses the order.
		shadowOf(list).clickMenuItem(R.id.sorting);
		assertTrue(first(list).startsWith("Ola"));
		assertEquals(id("ola@example.no"), opened(list, 0));
		shadowOf(list).clickMenuItem(R.id.sortjob);
		assertEquals(id("per@example.no"), opened(list, 0));
		assertEquals(id("kari@example.no"), opened(list, 1));

		// After a contact is deleted the list is refilled on return, and the positions follow.
		mAgent.delete(id("per@example.no"));
		// Pausing and resuming refills the list from the database, so Per's row is gone and Kari
		// (Boss) moves to position 0.
		ctl.pause().resume();
		assertEquals(2, list.mList.getAdapter().getCount());
		assertEquals(id("kari@example.no"), opened(list, 0));

		shadowOf(list).clickMenuItem(R.id.contactnew);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ContactCompose.class.getName(), next.getComponent().getClassName());
		// A new contact is opened with -1 as its Id.
		assertEquals(-1, next.getIntExtra(ContactList.SELECTED, -1));
	}

	/** Starts the picker that activity asked for, picks the row and hands the result back. */
	private void pick(Activity activity, int position) {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		// The picker is recognised by its "action" extra being R.id.send.
		assertEquals(R.id.send, asked.intent.getIntExtra("action", 0));
		ContactList list = Robolectric.buildActivity(ContactList.class, asked.intent).setup().get();
		// Clicking a row in picker mode sets a result and finishes instead of opening
		// ContactCompose.
		list.onItemClick(list.mList, null, position, 0);
		assertTrue(list.isFinishing());
		ShadowActivity picker = shadowOf(list);
		shadowOf(activity).receiveResult(asked.intent, picker.getResultCode(), picker.getResultIntent());
	}

	@Test
	public void pickedContactFillsToCcAndReceivers() {
		MailCompose compose = Robolectric.buildActivity(MailCompose.class).setup().get();
		compose.onAddTo(null);
		// In the default order rows 0, 1 and 2 are Per, Ola and Kari. Two picks for To are joined
		// with ", ", and the third pick goes to Cc.
		pick(compose, 0);
		compose.onAddTo(null);
		pick(compose, 1);
		compose.onAddCc(null);
		pick(compose, 2);
		assertEquals("per@example.no, ola@example.no", ((EditText) compose.findViewById(R.id.to)).getText().toString());
		assertEquals("kari@example.no", ((EditText) compose.findViewById(R.id.cc)).getText().toString());

		// RxdAction sending a card: an empty receiver field opens the picker.
		Intent intent = new Intent(mCtx, RxdAction.class).putExtra("vcard", id("kari@example.no"))
				.putExtra("subject", "kari@example.no");
		RxdAction rxd = Robolectric.buildActivity(RxdAction.class, intent).setup().get();
		// The receiver field is empty, so add starts the picker instead of adding a receiver.
		rxd.findViewById(R.id.add).performClick();
		pick(rxd, 1);
		ListView receivers = (ListView) rxd.findViewById(R.id.list);
		assertEquals(1, receivers.getAdapter().getCount());
		assertEquals("ola@example.no", ((ImgText) receivers.getAdapter().getItem(0)).getText());
	}
}
