/*
 * Lets the user gather receivers and then mail either a calendar event or a contact card. The mode
 * comes from the "vcard" extra. At 0 or above, the receivers are rows in an adapter that this
 * activity owns. Otherwise they are stored on the event through EventAgent, and the adapter is
 * rebuilt from there. The add button and the contact picker both end in addContact and then
 * setReceivers. Back and home open a send dialog that builds the message for the current mode, may
 * sign it, and sends it. The event id is kept in default shared preferences across pause and
 * resume.
 */
package no.ob.mail.calendar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import no.ob.common.util.ObUtils;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ContactList;
import no.ob.mail.contacts.ContactsAgent;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.mail.MailActivity;
import no.ob.mail.mail.MailAgent;
import no.ob.mail.service.ObMail;

public class RxdAction extends MailActivity {
	private static final String EVENT = "event";
	/**
	 * Request code that links onActivityResult to the contact picker started by the add button.
	 */
	private static final int PICK_CONTACT = 67;
	private EventAgent mAgent;
	private EditText mReceiver;
	private TextView mSubject;
	private TextView mFrom;
	private ListView mList;
	/**
	 * True from onCreate until the first onResume, so the event id from the intent is not
	 * overwritten by the stored one; every later resume reloads it.
	 */
	private boolean mInhibit;
	/**
	 * Taken from the "vcard" extra; 0 or above selects vcard mode, and the default of -1 selects
	 * event mode.
	 */
	private int mVcard;
	/**
	 * A value of 0 or less means no event is chosen, so setReceivers falls back to the agent's
	 * last event.
	 */
	private int mEvent;
	ArrayAdapter<ImgText> mReceiverAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ObUtils.allowNetworkOnUi();
		setContentView(R.layout.rxdaction);
		Intent intent = getIntent();
		// mEvent is still 0 on a new instance, so a missing "selected" extra leaves it 0.
		mEvent = intent.getIntExtra("selected", mEvent);
		mVcard = intent.getIntExtra("vcard", -1);		
		String subject = intent.getStringExtra("subject");
		mInhibit = true;
		
		mSubject = (TextView) findViewById(R.id.subject);
		if (subject != null)
			mSubject.setText(subject);
		mReceiver = (EditText) findViewById(R.id.receiver);
		mAgent = EventAgent.getInstance(this);
		mFrom = (TextView) findViewById(R.id.from);
		mFrom.setText(MailAgent.getInstance(this).getName());
		
		mList = (ListView) findViewById(R.id.list);

		// Needs mAgent and mList to be set first.
		setReceivers();
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View list, int position, long id) {
					deleteDialog(position);
			}
		});
		ImageButton add = (ImageButton) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String receiver = mReceiver.getText().toString();
				// A typed address is saved as a new contact and that contact is added; an empty
				// field opens the contact list to pick one instead.
				if (receiver.length() > 0) {
					try {
						ContactsAgent contactAgent = ContactsAgent.getInstance(getBaseContext());						
						contactAgent.addContact(receiver);
						// Read straight after addContact so it is the id of the contact just
						// created.
						long id = contactAgent.getLastInserted();
						addContact((int)id);
						setReceivers();
						// The field is cleared only if every step above succeeded.
						mReceiver.setText("");						
					} catch (Exception e) {
						Log.e(getClass().getName(), "onCreate " + e.getMessage(), e);
					}
					
				} else {
					Intent intent = new Intent().setClass(RxdAction.this,
							ContactList.class);
					intent.putExtra("action", R.id.send);
					startActivityForResult(intent, PICK_CONTACT);
				}
			}
		});
	}

	
	/**
	 * In vcard mode the same adapter is kept, created empty on first use, so its rows last across
	 * refreshes. In event mode a new adapter is built from the event's stored receivers on each
	 * call. Both paths re-attach the adapter to the list.
	 */
	private void setReceivers() {
		if (mVcard >= 0) {
			if (mReceiverAd == null) {
				mReceiverAd = new ArrayImgAdapter<ImgText>(this, R.layout.imgtextrow);
			}
			
		} else {
			if (mEvent <= 0) {
				mEvent = mAgent.getLastEvent();				
			}
			mReceiverAd = mAgent.fillReceiver(mEvent);
		}
		mReceiverAd.notifyDataSetChanged();		
		mList.setAdapter(mReceiverAd);
		mList.invalidate();
	}
	
    /**
     * Agent state and the event id go into one editor and are committed together.
     */
    protected void onPause() {
    	super.onPause();
 		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
 		EventAgent.getInstance(this).save(preferences);
		preferences.putInt(EVENT, mEvent);
		preferences.commit();
    }

    
    /**
     * The agent state is restored on every resume, including the first one.
     */
    protected void onResume() {
    	super.onResume();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!mInhibit)
			mEvent = preferences.getInt(EVENT, 0); 
		mInhibit = false;
		EventAgent.getInstance(this).restore(preferences);
    }

    
    /**
     * Position is the tapped row's index in the current adapter.
     */
    protected void deleteDialog(final int position) {
    	final Dialog dialog = new Dialog(this);
        
        dialog.setContentView(R.layout.deletedlg);
        dialog.setTitle(R.string.delete);
        dialog.setCancelable(true);
 
        ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// In vcard mode the row leaves the local adapter; in event mode the receiver is
        		// deleted by its text, taken from the adapter position at the moment of the click.
        		if (mVcard >= 0)
        			mReceiverAd.remove(mReceiverAd.getItem(position));
        		else
        			mAgent.deleteReceiver(mEvent, mReceiverAd.getItem(position).getText());
    			setReceivers();
        		dialog.dismiss();
        	}
         });
        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		dialog.dismiss();
            }
        });
        dialog.show();
    }    
    
    
 	/**
 	 * Back does not close the activity directly; it opens the send dialog, whose buttons finish
 	 * it.
 	 */
 	public boolean onKeyDown(int keyCode, KeyEvent msg) {
  		if (keyCode == KeyEvent.KEYCODE_BACK) {
  			rxdDialog();
 			return true;
  		} else {
  			return super.onKeyDown(keyCode, msg);  			
  		}
  	}
 	
	public boolean onOptionsItemSelected(MenuItem item) {
 		if (item.getItemId() == android.R.id.home) {
			rxdDialog();
			return true;
		} else {
 	        return super.onOptionsItemSelected(item);
		}
	}
 	

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK
				&& data != null) {
			try {
				// The picker returns the contact id in "contact"; it is 0 when missing.
				int contactId = data.getIntExtra("contact", 0);
				addContact(contactId);
			} catch (Exception e) {
				Log.e(getClass().getName(), "onActivityResult: " + e.getMessage());
			}
		}
	}

	/**
	 * In event mode the contact is stored as a receiver of mEvent. In vcard mode the contact's
	 * icon-and-text row is appended to the local adapter.
	 */
	private void addContact(int contactId) {
		if (mVcard < 0) {			
			mAgent.addReceiver(mEvent, contactId);
		} else {
			ContactsAgent contactAgent = ContactsAgent.getInstance(getBaseContext());
			if (mReceiverAd == null) {
				mReceiverAd = new ArrayImgAdapter<ImgText>(this, R.layout.imgtextrow);				
			}
			mReceiverAd.add(contactAgent.getImageTxt(contactId));
		}
		setReceivers();		
	}

		
	/**
	 * The own certificate is read before the dialog is wired, so the sign checkbox is clickable
	 * only when one exists.
	 */
	private void rxdDialog() {
    	final Dialog dialog = new Dialog(this);
        
        dialog.setContentView(R.layout.rxddlg);
        dialog.setTitle("Send");
        dialog.setCancelable(true);
        
        X509Certificate cert = null;
		try {
			cert = mAgent.getOwnCertificate();				
		} catch (KeyStoreException e) {
			Log.e(getClass().getName(), "rxdDialog: " + e.getMessage());
		}

        ImageButton sendBtn = (ImageButton) dialog.findViewById(R.id.send);
        CheckBox signBtn = (CheckBox) dialog.findViewById(R.id.signed);
        signBtn.setClickable(cert != null);
        sendBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View btn) {
        		try {
        			String to = mReceiver.getText().toString();
        			String[] msg;
        			// Vcard mode builds the request from the subject text and the adapter rows;
        			// event mode uses the typed receiver text and the event id.
        			if (mVcard >= 0) {
        				ContactsAgent contactAgent = ContactsAgent.getInstance(RxdAction.this);
        				
        				msg = contactAgent.createRequest(mSubject.getText().toString(),
        						mReceiverAd);        				
        			} else {
        				msg = mAgent.createRequest(to, mEvent);
        			}
            		// The first four parts must be present; the fifth is passed on unchecked.
            		if (msg != null && msg[0] != null && msg[1] != null &&
            				msg[2] != null && msg[3] != null) {
		        		ObMail mail = new ObMail();
		    	    	mail.create(RxdAction.this, msg[0], msg[1], msg[2], msg[3], msg[4]);
		    	    	if (signBtn.isChecked())
		    	    		mail.sign();
		    	        mail.sendDirect();	    	        
		    	        dialog.dismiss();
		    	        // The activity closes only after a send; when parts are missing, the toast
		    	        // shows and the dialog stays open.
		    	        finish();
            		} else {
            			Toast.makeText(RxdAction.this, R.string.EventItemSend, Toast.LENGTH_LONG).show();            			
            		}			        	        
        		} catch (Exception e) {
        			String str = getResources().getString(R.string.SendFail, e.getMessage());
        			Toast.makeText(RxdAction.this, str, Toast.LENGTH_LONG).show();
        			Log.e(getClass().getName(), "Send " + e.getMessage(), e);
        		}
        	}
        });
        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View btn) {
        		dialog.dismiss();
        		finish();
            }
        });
		// The certificate info and the enabled checkbox appear only while the certificate is
		// currently valid. checkValidity throws when it is expired or not yet valid, which leaves
		// the dialog as laid out.
		if (cert != null) {
			try {
				cert.checkValidity();
				CheckBox signDlg = (CheckBox) dialog.findViewById(R.id.signed);
				signDlg.setEnabled(true);
				TextView info = (TextView) dialog.findViewById(R.id.info);
		        info.setText(Agents.certInfo(this, cert));

			} catch (Exception e) {
				
			}
 		}
        dialog.show();
	}
	
}
