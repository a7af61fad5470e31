package no.ob.mail.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import no.ob.mail.R;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactListTest {

	@Test
	public void pickModeReturnsTheEmail() throws Exception {
		Field f = ContactsAgent.class.getDeclaredField("mAgent");
		f.setAccessible(true);
		f.set(null, null);
		ContactsAgent agent = ContactsAgent.getInstance_2(RuntimeEnvironment.getApplication());
		agent.addContact("Ola Nordmann <ola@example.no>");
		int id = (int) agent.getLastInserted();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactList.class);
		intent.putExtra("action", R.id.send);
		ContactList list = Robolectric.buildActivity(ContactList.class, intent).setup().get();
		assertEquals(1, list.mList.getAdapter().getCount());
		list.onItemClick(list.mList, null, 0, 0);

		ShadowActivity shadow = shadowOf(list);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("ola@example.no", shadow.getResultIntent().getStringExtra("email"));
		assertEquals(id, shadow.getResultIntent().getIntExtra("contact", -1));
		assertTrue(list.isFinishing());
	}
}
