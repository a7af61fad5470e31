/*
 * Shows and edits one contact, loaded through ContactsAgent by the "selected" id, where -1 means a
 * new contact. The fields come from the agent's cursor, along with certificate info for the
 * address and the device's photo for the same address. Back and home open a dialog with four
 * choices: save, save and send the contact as a card through RxdAction, delete, or leave without
 * saving. Save and send both store the fields through checkName first.
 */
package no.ob.mail.contacts;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import no.ob.mail.ObActivity;
import no.ob.mail.R;
import no.ob.mail.calendar.RxdAction;

public class ContactCompose extends ObActivity {
	private ContactsAgent mAgent;
	private EditText mGivenName;
	private EditText mFamilyName;
	private EditText mEmail;
	private EditText mCompany;
	private EditText mTitle;
	private TextView mCertificate;
	private ImageView mImage;
	/**
	 * -1 stands for a new contact and is passed as is to the agent's save and delete.
	 */
	private int mSelected = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
	    Intent intent = getIntent();
	    mSelected = intent.getIntExtra("selected", -1);
	    
	    mAgent = ContactsAgent.getInstance(this);
	    mImage = (ImageView)findViewById(R.id.image);
	    mGivenName = (EditText)findViewById(R.id.givenname);
	    mFamilyName = (EditText)findViewById(R.id.familyname);
	    mEmail = (EditText)findViewById(R.id.email);
	    mCompany = (EditText)findViewById(R.id.company);
	    mTitle = (EditText)findViewById(R.id.title);
	    mCertificate = (TextView)findViewById(R.id.certificate);	    
		
	    // updateDisplay closes this cursor.
	    updateDisplay(mAgent.getSelected(mSelected));
	}

	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			composeDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, msg);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			composeDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	private void composeDialog() {
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.quitdlg);
		dialog.setTitle("Send");
		dialog.setCancelable(true);

		ImageButton saveBtn = (ImageButton) dialog.findViewById(R.id.save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				try {
					// On a failed save the dialog stays open so the fields can be corrected.
					if (checkName()) {
						dialog.dismiss();
						finish();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(),
							"Compose dlg Save: " + e.getMessage());
				}
			}
		});

		ImageButton sendBtn = (ImageButton) dialog.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				if (checkName()) {
					Intent intent = new Intent().setClass(ContactCompose.this,
							RxdAction.class);
					// A new contact goes by the id it was just saved under (vcard mode needs 0 or more).
					intent.putExtra("vcard", mSelected < 0 ? (int) mAgent.getLastInserted() : mSelected);
					// The contact's address becomes the subject shown in RxdAction.
					intent.putExtra("subject", mEmail.getText().toString());
					// With a vcard id set, RxdAction builds receivers from its own list and does
					// not use the event id.
					intent.putExtra("selected", -1);
					intent.putExtra("action", R.id.send);
					startActivity(intent);
					dialog.dismiss();
					finish();
				}
			}
		});

		ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// For a contact not yet saved, mSelected is -1.
				mAgent.delete(mSelected);
				dialog.dismiss();
				finish();
			}
		});

		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View btn) {
				// Leaves without storing any edits.
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	
	/**
	 * Stores the fields and returns true, or shows a toast and returns false if the agent throws.
	 * When both names are empty, they are taken from the address: "ann@host" gives given name
	 * "ann" and family name "host". An address without "@" becomes the given name whole, with an
	 * empty family name. The address itself is saved unchanged.
	 */
	protected boolean checkName() {
		String givenname = mGivenName.getText().toString();
		String familyname = mFamilyName.getText().toString();
		String email = mEmail.getText().toString();

		if (givenname.length() == 0 && familyname.length() == 0) {
			String[] s = email.split("@");
			givenname = s[0];
			if (s.length > 1)
				familyname = s[1];

		}
		try {
			mAgent.save(mSelected, givenname, familyname, mEmail.getText()
					.toString(), mCompany.getText().toString(), mTitle
					.getText().toString());
			return true;
		} catch (Exception e) {
			String str = getResources().getString(R.string.Failed, e.getMessage());
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(), "checkName: " + e.getMessage(), e);
			return false;
		}
	}

	
	/**
	 * Only the first row is shown; a null cursor or one with no rows leaves the fields as laid
	 * out.
	 */
	private void updateDisplay(Cursor rs) {
		if (rs != null) {
			if (rs.moveToNext()) {
				mGivenName.setText(rs.getString(ContactsAgent.GIVENNAME));
				mFamilyName.setText(rs.getString(ContactsAgent.FAMILYNAME));
				String email = rs.getString(ContactsAgent.EMAIL);
				mEmail.setText(email);
				mCompany.setText(rs.getString(ContactsAgent.ORGANIZATION));
				mTitle.setText(rs.getString(ContactsAgent.TITLE));
				
				mCertificate.setText(mAgent.getCertificateInfo(email));
				
				try {
					
					ContentResolver cr = getContentResolver();
				    // The photo is that of the device's contact with this address.
				    Cursor c = cr.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
				    		new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
				    // -1 when no device contact has this address.
				    long contact = c.moveToFirst() ? c.getLong(0) : -1;
				    c.close();
				    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact);
				    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
					// A null stream means no photo, so the image is left as it is.
					if (is != null) {
						Drawable photo = Drawable.createFromStream(is, "photo");
						is.close();
						mImage.setBackgroundDrawable(photo);	
					}
				} catch (Exception e) {
					// Any failure in the lookup falls back to the app icon.
					mImage.setBackgroundResource(R.drawable.icon);
				}
			}
			// Closed whether or not a row was found.
			rs.close();
		}
	}
}
