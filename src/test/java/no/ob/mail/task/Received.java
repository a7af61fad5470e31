package no.ob.mail.task;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import no.ob.mail.R;
import no.ob.mail.TestMail;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.mail.MailView;

/** The receiving side of a sent card, task or note. */
public final class Received {

	/** Another device: the app's singletons cleared and a fresh database. */
	public static void reset(Context ctx) throws Exception {
		TestMail.reset();
		ctx.deleteDatabase("mail.db");
	}

	/** Fetches the current account's mail and opens the attachment of the first inbox mail in
	 *  MailView, which hands it to Agents.handleMail. */
	public static void open(Context ctx) throws Exception {
		MailAgent ma = MailAgent.getInstance(ctx);
		ma.mailHandling();
		ma.fillAdapter(MailAgent.INBOX, false);
		MailView view = Robolectric.buildActivity(MailView.class,
				new Intent(ctx, MailView.class).putExtra("selected", 0)).setup().get();
		ListView attachments = (ListView) view.findViewById(R.id.attachments);
		for (int i = 0; i < 100 && attachments.getAdapter() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(attachments.getAdapter().getCount() == 1);
		shadowOf(attachments).performItemClick(0);
	}
}
