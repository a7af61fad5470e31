/*
 * Resolves the package's single MAIN/LAUNCHER activity through the package manager and starts it
 * with Robolectric using that intent. It then prints a tree of the first screen's visible text
 * views, with text and hint, and its clickable views, indented by depth. Apart from requiring
 * exactly one launcher match, the only check is that the screen holds R.id.user.
 */
package no.ob.mail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start command: starts the MAIN/LAUNCHER activity of AndroidManifest.xml as Android does and
 *  prints the texts and controls of its first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void startsLauncherActivity() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertTrue(found.size() == 1);
		String name = found.get(0).activityInfo.name;
		Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
		// setClassName makes the resolved intent explicit, so it starts exactly the activity
		// found.
		Activity activity = Robolectric.buildActivity(cls, main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
		StringBuilder screen = new StringBuilder("Started " + name + " (" + activity.getTitle() + ")\n");
		print(activity.getWindow().getDecorView(), screen, "");
		System.out.println(screen);
		assertNotNull(activity.findViewById(R.id.user));
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
	 * children, and each level adds two spaces of indent.
	 */
	private static void print(View v, StringBuilder out, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			out.append(indent).append(v.getClass().getSimpleName()).append(": \"")
				.append(((TextView)v).getText()).append("\"");
			CharSequence hint = ((TextView)v).getHint();
			out.append(hint != null ? " (" + hint + ")\n" : "\n");
		}
		else if (v.isClickable())
			out.append(indent).append(v.getClass().getSimpleName()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				print(((ViewGroup)v).getChildAt(i), out, indent + "  ");
	}
}
