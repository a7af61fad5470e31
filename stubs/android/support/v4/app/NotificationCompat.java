/*
 * Stands in for the Android support library's android.support.v4.app.NotificationCompat
 * (not served): its Builder hands on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

	private static final String CHANNEL_ID = "notify";

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			// From API 26 up, this stub creates a channel named "notify" if none exists and builds
			// on it; the support library's NotificationCompat.Builder never creates notification
			// channels.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm.getNotificationChannel(CHANNEL_ID) == null)
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
							context.getApplicationInfo().loadLabel(context.getPackageManager()),
							NotificationManager.IMPORTANCE_DEFAULT));
				mBuilder = new Notification.Builder(context, CHANNEL_ID);
			} else
				mBuilder = new Notification.Builder(context);
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			return mBuilder.build();
		}
	}
}
