/*
 * Lets the user set the login user, password and hint that guard the app, choose fingerprint
 * unlock, and view or generate their own certificate. onCreate fills the fields from the agent's
 * control row, or with only the account name when no row exists, and then checks whether the
 * stored certificate is still valid. onOk validates the password and passes user, password, hint
 * and the saved mail string to the agent. The fingerprint choice is written to the default shared
 * preferences under FINGER on pause and read back on resume. Certificate generation runs in
 * CertificateTask from a distinguished name built in a dialog.
 */
package no.ob.mail;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.security.cert.X509Certificate;

import no.ob.mail.mail.MailAgent;
import no.ob.mail.service.crypto.CryptoUtils;

public class SecurityActivity extends ObActivity implements OnEditorActionListener {
	private EditText mUser;
	private EditText mPassword, mPassword1;
	private EditText mHint;
	private ImageButton mCert;
	private TextView mInfo;
	private CheckBox mFingerprint;
	private MailAgent mAgent;
	private String mMailStr;
	/**
	 * Stays null if getOwnCertificate throws in onCreate, and is replaced by CertificateTask after
	 * a successful generation.
	 */
	private X509Certificate mOwnCertificate = null;
	/**
	 * Preference key shared with Splash, which reads it to decide whether to start fingerprint
	 * authentication.
	 */
	public static final String FINGER="fingerprint";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAgent = MailAgent.getInstance(this);
		setContentView(R.layout.security);
		mUser = (EditText)findViewById(R.id.user);
		mUser.setOnEditorActionListener(this);
		mPassword = (EditText)findViewById(R.id.password);
		mPassword1 = (EditText)findViewById(R.id.password1);
		mHint = (EditText)findViewById(R.id.hint);
		mHint.setOnEditorActionListener(this);
		mCert = (ImageButton)findViewById(R.id.certificate);
		mInfo = (TextView)findViewById(R.id.info);
		mFingerprint=(CheckBox)findViewById(R.id.fingerprint);
		// The checkbox is disabled without usable fingerprint support, but onResume still restores
		// its checked state.
		mFingerprint.setEnabled(isFingerprintAvailable());
		// The first control row holds the saved user, password, hint and mail; without it only the
		// user is prefilled, and mMailStr stays null.
		Cursor rs = mAgent.getControl();
		if (rs.moveToFirst()) {
			String userStr = rs.getString(Agents.USER);
			mUser.setText(userStr);
			String pwd = rs.getString(Agents.PASSWORD);
			mPassword.setText(pwd);
			mPassword1.setText(pwd);
			String hintStr = rs.getString(Agents.HINT);
			mHint.setText(hintStr);
			mMailStr = rs.getString(Agents.MAIL);
		}
		else {
			rs.close();
			rs = mAgent.getAccount();
			if (rs.moveToNext()) {
				mUser.setText(rs.getString(MailAgent.ACCOUNT_NAME));
			}
		}
		rs.close();
		// A null certificate (NullPointerException) or an expired or not-yet-valid one
		// (checkValidity throws) both land in the catch, so mInfo is only filled for a valid
		// certificate.
		try {
			mOwnCertificate = mAgent.getOwnCertificate();
			mOwnCertificate.checkValidity();
			Toast.makeText(this, "Your certificate is still valid!", Toast.LENGTH_LONG).show();
			mInfo.setText(Agents.certInfo(this, mOwnCertificate));
		}
		catch (Exception e) {
			Toast.makeText(this, "You must renew your certificate!", Toast.LENGTH_LONG).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
    private boolean isFingerprintAvailable() {
        // The SDK check short-circuits first, so the M-only service is never requested on older
        // versions; the negated OR means hardware detected AND at least one fingerprint enrolled.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getSystemService(FingerprintManager.class) != null
                && !(!getSystemService(FingerprintManager.class).isHardwareDetected()
                || !getSystemService(FingerprintManager.class).hasEnrolledFingerprints());
    }

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
		mAgent.save(preferences);
		preferences.putBoolean(SecurityActivity.FINGER,mFingerprint.isChecked());
		// commit writes synchronously, so the flag is stored once onPause returns.
		preferences.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false when the flag was never saved.
		mFingerprint.setChecked(preferences.getBoolean(SecurityActivity.FINGER, false));
		mAgent.restore(preferences);
	}

	/**
	 * Empty user removes protection: password and hint stay empty, but setUser is still called. A
	 * non-empty password needs at least 5 characters, e.g. "abcd" is rejected while "" and "abcde"
	 * pass, and it must equal the confirmation; failures return without finishing.
	 */
	public void onOk(View view) {
		EditText user = (EditText)findViewById(R.id.user);
		String userStr = user.getText().toString();
		String pwdStr = "";
		String hintStr = "";
		if (user.length() > 0) {
			EditText password = (EditText)findViewById(R.id.password);
			pwdStr = password.getText().toString();
			EditText password1 = (EditText)findViewById(R.id.password1);
			String pwd1Str = password1.getText().toString();
			int len = pwdStr.length();
			if (len > 0 && len<5) {
				Toast.makeText(this, R.string.SecurityPwd, Toast.LENGTH_LONG).show();
				return;
			}
			if (!pwdStr.equals(pwd1Str)) {
				Toast.makeText(this, R.string.SecurityPwd2, Toast.LENGTH_LONG).show();
				return;
			}
			EditText hint = (EditText)findViewById(R.id.hint);
			hintStr = hint.getText().toString();
		}
		else {
			Toast.makeText(this, R.string.SecurityRemoved, Toast.LENGTH_LONG).show();
		}
		// mMailStr may be null when onCreate found no control row.
		mAgent.setUser(userStr, pwdStr, hintStr, mMailStr);
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	public void onCertificate(View view) {
		certificateDialog();
	}

	private void certificateDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.certificatedlg);
		dialog.setTitle("Certificate");
		final String eMail = mAgent.getEmail();
		// Without an email the dialog is never shown.
		if (eMail == null) {
			Toast.makeText(this, R.string.NoAccount, Toast.LENGTH_LONG).show();
			return;
		}
		TextView email = (TextView)dialog.findViewById(R.id.email);
		email.setText(eMail);
	 	EditText name = (EditText)dialog.findViewById(R.id.name);
	 	String theName = mAgent.getName();
	 	if (theName != null) name.setText(theName);
	 	final ImageButton okBtn = (ImageButton)dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
		 		// The DN always starts with E= and the email; getDN appends the CN, O and C parts
		 		// from the dialog views.
		 		String nameDn = "E=" + eMail;
		        nameDn += CryptoUtils.getDN("CN", dialog.findViewById(R.id.name));
		        nameDn += CryptoUtils.getDN("O", dialog.findViewById(R.id.organization));
		        nameDn += CryptoUtils.getDN("C", dialog.findViewById(R.id.countrycode));
				dialog.dismiss();
				// A new task is made on each click because an AsyncTask instance can only be
				// executed once.
				CertificateTask certificateTsk = new CertificateTask();
				String[] params = new String[] {eMail, nameDn};
				certificateTsk.execute(params);
				Toast.makeText(SecurityActivity.this, "Remember to inform contacts of your new certificate", Toast.LENGTH_LONG).show();
			}
		});
		dialog.setCancelable(true);
		final ImageButton cancelBtn = (ImageButton)dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// Prefills the fields from the existing subject DN. If the certificate is still valid, OK
		// is disabled so no new one is generated. Any exception, including a null or expired
		// certificate, skips the remaining steps and leaves OK enabled, though fields already set
		// stay filled.
		try {
			String subj = mOwnCertificate.getSubjectDN().getName();
			CryptoUtils.setDN(subj, "E", (TextView)dialog.findViewById(R.id.email));
			CryptoUtils.setDN(subj, "CN", (EditText)dialog.findViewById(R.id.name));
			CryptoUtils.setDN(subj, "O", (EditText)dialog.findViewById(R.id.organization));
			CryptoUtils.setDN(subj, "C", (EditText)dialog.findViewById(R.id.countrycode));
			mOwnCertificate.checkValidity();
			okBtn.setEnabled(false);
		    TextView info = (TextView)dialog.findViewById(R.id.info);
			info.setText(Agents.certInfo(this, mOwnCertificate));
		}
	    catch (Exception e) {}
		dialog.show();

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The Go action on the user or hint field acts like the OK button.
		if (actionId==EditorInfo.IME_ACTION_GO) {
			onOk(v);
			handled = true;
		}
		return handled;
	}

	/**
	 * params[0] is the email and params[1] the DN; doInBackground returns null on success or an
	 * error message, which onPostExecute turns into the UI update or a toast.
	 */
	protected class CertificateTask extends AsyncTask<String, Void, String> {
		ProgressDialog mProgDialog = new ProgressDialog(SecurityActivity.this);

		@Override
        protected void onPreExecute() {
			mProgDialog.setTitle(R.string.GenCertificate);
            mProgDialog.show();
        }

		@Override
		protected String doInBackground(String... params) {
			String error = null;
			try {
				mAgent.generateOwnCertificate(SecurityActivity.this, params[0], params[1]);
				// Assigned on the background thread and read in onPostExecute on the UI thread.
				mOwnCertificate = mAgent.getOwnCertificate();
			}
			catch (Exception e) {
				Log.e("Gen certificate: ", e.getMessage(), e);
				// The message is the CertificateFailed text followed directly by the exception
				// message.
				error = getResources().getString(R.string.CertificateFailed)+e.getMessage();
			}
			return error;
		}

		@Override
		protected void onPostExecute(String error) {
  			mProgDialog.dismiss();
			if (error == null) {
				String message = getResources().getString(R.string.CertificateGenerated, mAgent.getName());
	   			Toast.makeText(SecurityActivity.this, message, Toast.LENGTH_LONG).show();
				// Disables the certificate button after a successful generation.
				mCert.setEnabled(false);
				mInfo.setText(Agents.certInfo(SecurityActivity.this, mOwnCertificate));
  				mInfo.postInvalidate();
			}
			else {
				Toast.makeText(SecurityActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}
	}

}
