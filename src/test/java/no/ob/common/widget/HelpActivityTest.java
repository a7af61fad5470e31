/*
 * Checks that HelpActivity.showHelp starts HelpActivity from a caller activity. It also checks
 * that the started activity, built from that same intent, shows the named string resource rendered
 * as HTML in its text view.
 */
package no.ob.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.ob.mail.R;

/**
 * The help and about items open HelpActivity on the page they name.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void showHelpOpensGivenPage() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		HelpActivity.showHelp(caller, R.string.AboutPg);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		// Building HelpActivity from the captured intent carries the page id over as a real start
		// would.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		TextView text = help.findViewById(no.ob.common.R.id.text);
		assertEquals(Html.fromHtml(help.getString(R.string.AboutPg)).toString(), text.getText().toString());
	}
}
