package no.ob.mail.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import no.ob.mail.calendar.EventAgent;
import no.ob.mail.mail.MailAgent;

/**
 * Background mail check, started by AmailActivity and by ScreenReceiver when the screen comes on.
 * On its own thread it receives, notifies and sends mail and warns of events, then again after
 * the period MailAgent.mailHandling returns (ms, from R.array.periodV); 0 ends the service.
 */
public class MailService extends Service {
	private HandlerThread mThread;
	private Handler mHandler;

	private final Runnable mCheck = new Runnable() {
		public void run() {
			int period = MailAgent.getInstance(MailService.this).mailHandling();
			EventAgent.getInstance(MailService.this).eventHandling();
			if (period > 0)
				mHandler.postDelayed(this, period);
			else
				stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new HandlerThread("MailService");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/** Each start checks at once; a pending later check is replaced by it */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mCheck);
		mHandler.post(mCheck);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
