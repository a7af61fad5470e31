package no.ob.common.util;

import android.os.StrictMode;

public class ObUtils {

	/**
	 * Lets network calls run on the UI thread.
	 */
	public static void allowNetworkOnUi() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
