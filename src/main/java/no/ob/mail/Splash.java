/*
 * Login gate shown before the main screen: it checks the typed user and password with the agent,
 * or accepts a fingerprint when SecurityActivity saved that choice. On success, startMain
 * activates the agent and either forwards a shared text or image intent to MailCompose or opens
 * AmailActivity, then the splash finishes. The static mActive flag is set in onStart and cleared
 * in onStop, and a new instance created while it is set finishes itself. Fingerprint listening
 * starts in onStart and is cancelled in onStop.
 */
package no.ob.mail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import no.ob.common.widget.HelpActivity;
import no.ob.mail.mail.MailCompose;

public class Splash extends Activity implements OnEditorActionListener {
	/**
	 * Fingerprint success is posted through this handler rather than run inside the callback.
	 */
	protected static Handler mHandler = new Handler();
	private static boolean mActive = false;
	private EditText mUser;
	private EditText mPwd;
	private Intent mIntent;
	private Agents mAgent;
	private CancellationSignal mCancellationSignal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish does not return from onCreate, so the setup below still runs.
		if (mActive) {
			finish();
		}
		setContentView(R.layout.splash);
		mIntent = getIntent();
		mUser = (EditText)findViewById(R.id.user);
		mUser.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mUser.setOnEditorActionListener(this);
		mPwd = (EditText)findViewById(R.id.password);
		mPwd.setOnEditorActionListener(this);
		LinearLayout login = (LinearLayout)findViewById(R.id.login);
		mAgent = Agents.getInstance(this);
		// When accept(null, null) is true the login fields are hidden; the screen still only moves
		// on through chkPwd or a fingerprint.
		if (mAgent.accept(null, null)) {
	    	login.setVisibility(View.INVISIBLE);
	    }
	    else {
	    	login.setVisibility(View.VISIBLE);
    	}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			handleFingerPrint();
		}
		mActive = true;
	}

	@Override
	public void onStop() {
		// Stops any pending fingerprint authentication before the flag is cleared.
		cancelFingerprint();
		mActive = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		String user = mAgent.getName();
		if (user != null) {
			mUser.setText(user);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId==EditorInfo.IME_ACTION_DONE) {
			chkPwd();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch release not handled by any view also triggers a credential check.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			chkPwd();
		}
		return true;
	}

	private void chkPwd() {
		if (mAgent.accept(mUser.getText().toString(), mPwd.getText().toString())) {
			startMain(mPwd.getText().toString());
			finish();
		}
		else {
			// On a failed check the agent's hint is shown instead.
			Toast.makeText(this, mAgent.getHint(), Toast.LENGTH_LONG).show();
		}
	}

	private void startMain(String pwd) {
		mAgent.activate(pwd);
		String email = mIntent.getStringExtra(Intent.EXTRA_EMAIL);
		String subject = mIntent.getStringExtra(Intent.EXTRA_SUBJECT);
		String text = mIntent.getStringExtra(Intent.EXTRA_TEXT);
		String type = mIntent.getType();
		Uri stream = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		// A share is forwarded only with a type starting with text or image and at least one
		// extra, e.g. "image/png" with only a stream goes to MailCompose, while "application/pdf"
		// opens AmailActivity.
		if (type != null && (email != null || subject != null || text != null || stream != null)
				&& (type.startsWith("text") || type.startsWith("image"))) {
			Intent intent = new Intent().setClass(this, MailCompose.class);
			intent.putExtra(Intent.EXTRA_EMAIL, email);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_STREAM, stream);
			intent.setDataAndType(mIntent.getData(), mIntent.getType());
			startActivity(intent);
		}
		else {
			Intent intent = new Intent().setClass(this, AmailActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.quit:
			finish();
			break;
		case R.id.help:
			HelpActivity.showHelp(this, R.string.HelpPg);
			break;
		case R.id.about:
			HelpActivity.showHelp(this, R.string.AboutPg);
			break;
		case R.id.hint:
			Cursor rs = mAgent.getControl();
			// No toast appears when there is no control row.
			if (rs.moveToFirst()) {
				String hintStr = rs.getString(Agents.HINT);
				Toast.makeText(this, hintStr, Toast.LENGTH_LONG).show();
			}
			rs.close();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void handleFingerPrint() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Runs only when the checkbox was saved as checked. authenticate gets no crypto object and
		// flags 0; the signal is kept so cancelFingerprint can stop it.
		if (preferences.getBoolean(SecurityActivity.FINGER, false)) {
			TextView info=(TextView)findViewById(R.id.inform);
			info.setText(R.string.TouchFingerContinue);
			mCancellationSignal = new CancellationSignal();
			getSystemService(FingerprintManager.class).authenticate(null, mCancellationSignal, 0, mFingerprintHandler, null);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	FingerprintManager.AuthenticationCallback mFingerprintHandler = new FingerprintManager.AuthenticationCallback() {
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
			mHandler.post(new Runnable() {
				public void run() {
					startMain(null);
					finish();
				}});
		}

		@Override
		public void onAuthenticationHelp (int helpCode, CharSequence helpString) {
			Toast.makeText(Splash.this, helpString, Toast.LENGTH_LONG).show();
		}

		};

	/**
	 * Clearing the field makes repeated calls harmless.
	 */
	private void cancelFingerprint() {
		if (mCancellationSignal != null)
			mCancellationSignal.cancel();
		mCancellationSignal = null;
	}

}
