/*
 * Covers the app's start. A touch on Splash with no password set starts AmailActivity.
 * AmailActivity's setup clears pending notifications, shows the no-account toast and starts
 * MailService. The test then walks the five tabs in order, checking each tag, a menu item prepared
 * for that tab, the activity its content intent names, and that this activity shows a list adapter
 * or a calendar view. Destroying AmailActivity removes the mail picture files asynchronously, so
 * the test polls for that. A second test checks that exit without that directory raises no
 * uncaught exception.
 */
package no.ob.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import no.ob.common.calendar.CalendarView;
import no.ob.mail.calendar.CalendarMonth;
import no.ob.mail.contacts.ContactList;
import no.ob.mail.mail.InboxActivity;
import no.ob.mail.service.MailService;
import no.ob.mail.task.NotesList;
import no.ob.mail.task.TasksList;

/** The start: Splash opens the tabs, built in their fixed order with a list and a menu each;
 *  notifications cleared, the no-account warning, MailService started, pictures removed on exit. */
@RunWith(RobolectricTestRunner.class)
public class AmailActivityTest {

	@Before
	public void setUp() throws Exception {
		TestMail.reset();
	}

	@Test
	public void touchWithoutPasswordOpensTabs() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// An ACTION_UP at (10, 10) serves as the tap.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AmailActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tabsInFixedOrderEachShowingItsList() throws Exception {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before setup; a count of zero afterwards shows that setup cleared
		// it.
		nm.notify(2, new Notification());
		ActivityController<AmailActivity> controller = Robolectric.buildActivity(AmailActivity.class).setup();
		AmailActivity main = controller.get();
		assertEquals(0, shadowOf(nm).size());
		assertEquals(main.getString(R.string.NoAccount), ShadowToast.getTextOfLatestToast());
		assertEquals(MailService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		String[] tags = {"mail", "calendar", "contacts", "tasks", "notes"};
		Class<?>[] order = {InboxActivity.class, CalendarMonth.class, ContactList.class, TasksList.class, NotesList.class};
		int[] menuItems = {R.id.deleteall, R.id.calendartoday, R.id.contactnew, R.id.taskcompose, R.id.notecompose};
		for (int i = 0; i < tags.length; i++) {
			host.setCurrentTab(i);
			assertEquals(tags[i], host.getCurrentTabTag());
			// A fresh menu for each tab, so items prepared for an earlier tab cannot satisfy the
			// check.
			Menu menu = new MenuBuilder(main);
			main.onPrepareOptionsMenu(menu);
			assertNotNull(menu.findItem(menuItems[i]));
			Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(order[i].getName(), intent.getComponent().getClassName());
			Activity tab = Robolectric.buildActivity(order[i].asSubclass(Activity.class), intent).setup().get();
			// List tabs must have an adapter set; the calendar tab is expected to hold a
			// CalendarView instead.
			if (tab instanceof ObListActivity)
				assertNotNull(((ListView) tab.findViewById(android.R.id.list)).getAdapter());
			else
				assertNotNull(((CalendarView) tab.findViewById(R.id.calendar)));
		}
		File picture = new File(Agents.getMailPictureDir(), "p.png");
		picture.createNewFile();
		controller.pause().stop().destroy();
		// Polls for at most 100 × 20 ms, that is 2 s, for the asynchronous removal.
		for (int i = 0; i < 100 && picture.exists(); i++)
			Thread.sleep(20);
		assertFalse(picture.exists());
	}

	@Test
	public void exitWithoutPictureDir() throws Exception {
		Throwable[] failed = new Throwable[1];
		// Records any uncaught exception thrown on a background thread during exit.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failed[0] = e);
		ActivityController<AmailActivity> controller = Robolectric.buildActivity(AmailActivity.class).setup();
		// File.delete succeeds on a directory only when it exists and is empty, so this also
		// checks what setup left behind.
		assertTrue(Agents.getMailPictureDir().delete());
		controller.pause().stop().destroy();
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull(failed[0]);
	}
}
