/*
 * Stands in for the StartApp ad SDK (com.startapp.android.publish.adsCommon.StartAppSDK),
 * which is not served. Ads are not rebuilt: init does nothing.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
