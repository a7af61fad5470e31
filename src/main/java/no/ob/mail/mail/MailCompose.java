/*
 * Builds the mail compose screen and fills it either from the launching intent (mailto data,
 * subject and text extras, one or more shared streams) or from a stored mail row chosen by the
 * "selected" and "action" extras. For a stored row, updateDisplay sets recipients and subject,
 * then UpdateTask loads the body off the UI thread and inserts a reply or forward header.
 * Attachments come from the file picker or shared streams and must pass the app-private path check
 * in isAppPrivate and the size limit in setRefFile. The back key or the home item opens
 * sendDialog, which saves to the outbox or drafts on a worker thread and posts back through the
 * static handler to close the screen.
 */
package no.ob.mail.mail;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.mail.Message;

import no.ob.common.edit.HtmlStr;
import no.ob.common.edit.IEditContainer;
import no.ob.common.edit.ObEditText;
import no.ob.common.util.ObUtils;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ContactList;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.service.ObMail;
import no.ob.mail.service.crypto.CryptoUtils;

public class MailCompose extends MailActivity 
	implements IEditContainer, Serializable
{
	private static final long serialVersionUID = 2513841394530445655L;	
	/**
	 * Request codes for the contact picker; they must differ from 70 (attachment) and 71
	 * (picture), which onActivityResult also uses as request codes.
	 */
	private static final int PICK_CONTACT_TO = 68;
	private static final int PICK_CONTACT_CC = 69;
	/**
	 * Marker that insertAction searches for; the match is case-sensitive, so a body starting with
	 * "<HTML>" gets no header.
	 */
	private static final String HTML="<html>";
	
	/**
	 * Static, so every instance shares it; worker threads in sendDialog post their results through
	 * it.
	 */
	private static Handler mComposeHandler = new Handler();
	protected ProgressDialog mProgressDialog;

	/**
	 * Row position of the stored mail, or -1 for none; it is passed to saveMail, so it decides
	 * which row gets written.
	 */
	private int mPosition=-1;
	/**
	 * 0 means editing the stored mail itself; otherwise it holds a menu id such as reply, replyall
	 * or forward.
	 */
	private int mAction=0;

	private MailAgent mAgent;

	private EditText mTo;
	private EditText mCc;
	private EditText mSubject;
	private ObEditText mBody;
	private ListView mAttachments;
	protected boolean mEncrypted;
	protected boolean mSigned;
	private ArrayImgAdapter<ImgText> mAttachAdapter;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String to=null;
		String subject=null;
		String body=null;
		Object attach=null;
		
		ObUtils.allowNetworkOnUi();
		setContentView(R.layout.mailcompose);

		mAgent = MailAgent.getInstance(this);

		// Set similar editview sizes for HtmlStr
		HtmlStr.timeouts(3000, 3000);
		HtmlStr.setMetrics(this);
		HtmlStr.setPictureDir(Agents.getMailPictureDir());

		Intent intent = getIntent();
		if (intent != null) {
			to = intent.getStringExtra(Intent.EXTRA_EMAIL);
			
			// A multiple share carries a list of stream Uris; any other intent may carry a single
			// Uri or a plain string path.
			if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
				attach = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}
			else {
				Bundle extras = intent.getExtras();
				if (extras != null)
					attach = extras.get(Intent.EXTRA_STREAM);
				else 
					attach = intent.getStringExtra(Intent.EXTRA_STREAM);
			}
			// A Uri with no scheme is dropped here, so the intent data below may take its place as
			// the attachment.
			if (attach != null && attach instanceof Uri && ((Uri)attach).getScheme()==null) {
				attach = null;
			}
			Uri uri = intent.getData();
			// A mailto Uri fills To only when no EXTRA_EMAIL was given; any other data Uri becomes
			// the attachment if no stream was found.
			if (uri!=null) {
				String scheme = uri.getScheme();
				if (to==null && scheme.equals("mailto")) {
					// Typically mailto:<address>
					to = uri.getSchemeSpecificPart();
				}
				else if (attach==null)
					attach = uri;
			}
			
			subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			
			// With no subject extra, EXTRA_TEXT is used as the subject; with one, EXTRA_TEXT is
			// the body. E.g. a share with only text "Hello" gives subject "Hello" and an empty
			// body.
			if (subject==null)
				subject = intent.getStringExtra(Intent.EXTRA_TEXT);
			else
				body = intent.getStringExtra(Intent.EXTRA_TEXT);
			
			mPosition=intent.getIntExtra("selected", -1);
			mAction=intent.getIntExtra("action", 0);
		}

		mTo = (EditText)findViewById(R.id.to);
		if (to != null)
			mTo.setText(to);

		mCc = (EditText)findViewById(R.id.cc);

		mSubject = (EditText)findViewById(R.id.subject);
		if (subject!=null)
			mSubject.setText(subject);

		mBody = (ObEditText)findViewById(R.id.body);
		// The body is always given HTML, an empty string if nothing came in, so the editor starts
		// in a known state.
		if (body!=null)
			mBody.setHtml(body);
		else
			mBody.setHtml("");

		mAttachments = (ListView)findViewById(R.id.attachments);
		mAttachAdapter = new ArrayImgAdapter<ImgText>(this, R.layout.imgtextrow);

		if (attach!=null) {
			if (attach instanceof String) {
				addAttachments((String)attach, 70);
			}
			else if (attach instanceof Uri) {
				String path, scheme = ((Uri)attach).getScheme();
				path = ((Uri)attach).getPath();
				// On API 16 and above a content Uri is resolved through MediaStore to a file path;
				// below that, the raw Uri path is used.
				if (Build.VERSION.SDK_INT>=16 && scheme.equals("content"))
					path = imageLookup((Uri)attach);
				addAttachments(path, 70);
			}
			else if (attach instanceof ArrayList<?>) {
				for (Object it : (ArrayList<?>)attach) {
					if (it instanceof String) {
						addAttachments((String)it, 70);
					}
					else if (it instanceof Uri) {
						// Unlike the single-Uri case, this path resolves content Uris without
						// checking the SDK level.
						addAttachments("content".equals(((Uri)it).getScheme()) ? imageLookup((Uri)it) : ((Uri)it).getPath(), 70);
					}
				}
			}
			// The adapter is attached only when something was added at start; later additions in
			// onActivityResult attach it again.
			mAttachments.setAdapter(mAttachAdapter);
		}

		// Tapping an attachment row removes it from the list and from the body's attachment set,
		// matched by the path text.
		mAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long pid) {
				ImgText item = mAttachAdapter.getItem(position);
				mAttachAdapter.remove(item);
				mBody.removeAttachment(item.getText());
				mAttachments.setAdapter(mAttachAdapter);
				mAttachments.postInvalidate();
			}
		});

		// The cursor is closed inside updateDisplay once the row has been read.
		updateDisplay(mAgent.getSelected(mPosition, false));
		// A reply or forward is a new mail: it must not overwrite the row it was made from.
		if (mAction != 0)
			mPosition = -1;
	}

	/**
	 * Reads the MediaStore DATA column for the Uri and returns the first row's path, or null when
	 * the query has no rows; the cursor is closed before returning.
	 */
	@TargetApi(16)
	private String imageLookup(Uri uri)
	{
		String path=null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cr = getContentResolver().query(uri, proj, null, null, null, null);
		if (cr.moveToFirst()) {
			path = cr.getString(0);
		}
		cr.close();		
		return path;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.compose, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
        switch(item.getItemId()) {
            // The home item asks to send, just as the back key does in onKeyDown.
            case android.R.id.home:
        		sendDialog(mTo.getText().toString());
        		break;
			case R.id.next:
				mBody.findNext();
				break;
			case R.id.find:
				mBody.findReplaceDialog(false);
				break;
			case R.id.replace:
				mBody.findReplaceDialog(true);
				break;
			case R.id.attach:
				getRefFile(null, 70);
				break;
			case R.id.picture:
				// Request code 71 marks a picture; clearing the selection and redrawing keeps the
				// body view current after the picker closes.
				getRefFile(null, 71);
				mBody.selectNone();
				mBody.invalidate();
				break;
			case R.id.link:
				mBody.linkDialog(null, null);
				mBody.invalidate();
				break;
			case R.id.print:
				try {
					print(mSubject.getText().toString(), mBody.getText());
				} catch (IOException e) {					
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	// addAttachments adds a single file (or all files in a directory)
	//
	private void addAttachments(String to, int referenceCode) {
		if (to !=null) {
			File f;
			f = new File(to);
			try {
				// Files inside the app's data directory are logged and skipped, never attached.
				if (isAppPrivate(f)) {
					Log.e(getClass().getName(), "Invalid file "+to);
				}
				else if (f.isDirectory()) {
					// Only the direct children are added; subdirectories are not walked, and each
					// child is checked and size-limited on its own.
					String[] source = f.list();
					// add all files
					for (String it : source) {
						File child = new File(f, it);
						if (isAppPrivate(child)) {
							Log.e(getClass().getName(), "Invalid file "+child.getPath());
							continue;
						}
						String path = child.getPath();
						if (setRefFile(path, referenceCode))
							mAttachAdapter.add(new ImgText(path, R.drawable.binder3));
					}
				}
				else {
					if (setRefFile(to, referenceCode))
						mAttachAdapter.add(new ImgText(to, R.drawable.binder3));
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Invalid file "+to);
			}
		}
	}

	// isAppPrivate tells whether a file lies inside this application's data directory
	private boolean isAppPrivate(File f) throws IOException {
		// Canonical paths resolve ".." and links, and the added separator stops a sibling from
		// matching. E.g. with data dir /data/data/app, the file /data/data/app2/f gives
		// "/data/data/app2/f/", which does not start with "/data/data/app/"; the data dir itself
		// does match.
		String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
		return (f.getCanonicalPath() + File.separator).startsWith(base);
	}
	
	public void onAddTo(View view) {
		// The picked address comes back through onActivityResult under PICK_CONTACT_TO.
		Intent intent = new Intent().setClass(this, ContactList.class);
		intent.putExtra("action", R.id.send);		
		startActivityForResult(intent, PICK_CONTACT_TO);
	}

	public void onAddCc(View view) {
		Intent intent = new Intent().setClass(this, ContactList.class);
		intent.putExtra("action", R.id.send);		
		startActivityForResult(intent, PICK_CONTACT_CC);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String to;
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data change nothing.
        if (data != null && resultCode == RESULT_OK) {
        	switch(requestCode) {
	        	case PICK_CONTACT_TO:
	        		to = mTo.getText().toString();
	        		// A picked address is appended with a comma, e.g. To "a@x" plus pick "b@y"
	        		// gives "a@x, b@y"; an empty field just takes the address.
	        		if (to.length()==0)
	        			to = data.getStringExtra("email");
	        		else
	        			to = to + ", " + data.getStringExtra("email");
	        		mTo.setText(to);
	        		break;
	        	case PICK_CONTACT_CC:
	        		to = mCc.getText().toString();
	        		if (to.length()==0)
	        			to = data.getStringExtra("email");
	        		else
	        			to = to + ", " + data.getStringExtra("email");
	        		mCc.setText(to);
	        		break;
	        	// Pictures and attachments take the same path, but only an attachment (70) is
	        	// shown in the list; a picture is only handed to the body.
	        	case 71: // picture
	        	case 70: // attachment
	        	{
					Uri u = data.getData();
					String path = (u != null) ? u.getPath() : null;
					// Falls back to a "file" extra when no Uri or a Uri without path is returned.
					if (path==null)
						path = data.getStringExtra("file");						
					try {
						// A file inside the app's own data directory is neither inserted nor attached
						if (path==null || isAppPrivate(new File(path)))
							break;
					} catch (IOException e) {
						break;
					}
					// setRefFile shows a toast and returns false when the file is too large, so
					// the list is left unchanged.
					if (setRefFile(path, requestCode)) {
						if (requestCode==70) {
							mAttachAdapter.add(new ImgText(path, R.drawable.binder3));
							mAttachments.setAdapter(mAttachAdapter);
							mAttachments.postInvalidate();
						}
					}
					break;
				}
			}
        }
	}

	/**
	 * Reads only the first row of the cursor, loads the mail named by its FILENAME column, sets
	 * recipients by mAction and the subject, then starts UpdateTask for the body; any failure
	 * clears the fields and shows a toast.
	 */
	private void updateDisplay(Cursor rs) {
		if (rs != null) {
	        if (rs.moveToNext()) {
	        	try {
	        		ObMail m = mAgent.getMail(rs.getString(MailAgent.FILENAME));
				
	        		// Set receivers based on action type
	        		switch (mAction) {
	        		case 0: // Original
	        			// Editing the stored mail itself restores both its To and Cc lists.
	        			mTo.setText(m.getReceiver(Message.RecipientType.TO));
	        			mCc.setText(m.getReceiver(Message.RecipientType.CC));
	        			break;
	        		case R.id.reply:
	        			mTo.setText(m.getFrom());
	        			mCc.setText("");
	        			break;
	        		case R.id.replyall:
	        		{
	        			String accountMail = mAgent.getEmail();
	
	        			String to = m.getReceiver(Message.RecipientType.TO);
		        		String cc = m.getReceiver(Message.RecipientType.CC);
		        		// Reply-all drops the account's own address so the reply does not go back
		        		// to it. The sender is then put first in To. The separators left where
		        		// an address was removed are cleaned up.
		        		if (accountMail.length()>0) {
			        		// E.g. account "me@x", To "a@y, me@x, b@z" becomes "a@y, , b@z", then
			        		// "a@y, b@z"; To "me@x, a@y" becomes ", a@y" and the regex trims it to
			        		// "a@y". With sender s, the To field is "s, a@y".
			        		to = to.replace(accountMail, "");
			        		cc = cc.replace(accountMail, "");
			        		
			        		to = to.replace(", ,", ",").replaceAll("^[, ]+|[, ]+$", "");
			        		cc = cc.replace(", ,", ",").replaceAll("^[, ]+|[, ]+$", "");
		        		}
	        			mTo.setText(to.length() > 0 ? m.getFrom() + ", " + to : m.getFrom());
	        			mCc.setText(cc);
	        			break;
	        		}
	        		// Forward and any other action start with empty recipients.
	        		default:
	        			mTo.setText("");
	        			mCc.setText("");
	        			break;
	        		}
	        		
	        		// Set subject from the stored mail
	        		mSubject.setText(rs.getString(MailAgent.SUBJECT));

	        		HtmlStr.setPictureDir(Agents.getMailPictureDir());
	        		UpdateTask tsk = new UpdateTask();
	        		ObMail[] param = {m};
	        		tsk.execute(param);
	        	} catch (Exception e) {
	    			mTo.setText("");
	    			mCc.setText("");
	    			mSubject.setText("");
	    			Toast.makeText(this, "Failed, not found: "+e.getMessage(), Toast.LENGTH_LONG).show();
	    			Log.e(getClass().getName(), "Save: "+e.getMessage(), e);	        					
	        	}
	        }
	        rs.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret=true;
		// Returning true consumes the back key, so leaving the screen goes through the dialog's
		// send, save or discard buttons.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
    		sendDialog(mTo.getText().toString());
		}
		else
			ret = super.onKeyDown(keyCode, msg);
		return ret;
	}

	// insertAction inserts the selected action string after the <html> tag
	public String insertAction(String bd, ObMail m) {
		String act = getActionString(m);
		if (act!=null) {
			int pos = bd.indexOf(HTML);
			if (pos!=-1) {
				pos += HTML.length();
				bd = bd.substring(0, pos) + "<br><p>" + act + "</p>" + bd.substring(pos);
			}
		}
		return bd;
	}
	
	/**
	 * Besides returning the header text built from date and sender, this sets the subject prefix,
	 * e.g. "Hi" becomes "Re:Hi"; it returns null for other actions, including 0.
	 */
	private String getActionString(ObMail msg) {
		String act=null;
		Resources res = getResources();
		switch (mAction) {
		case R.id.reply:
		case R.id.replyall:
			mSubject.setText("Re:" + msg.getSubject());
			act = res.getString(R.string.ReplyMsg, msg.getDate(), msg.getFrom());
			break;
		case R.id.forward:
			mSubject.setText("Fwd:" + msg.getSubject());
			act = res.getString(R.string.ForwardMsg, msg.getDate(), msg.getFrom());
			break;
		}
		return act;
	}
	
	/**
	 * The sign box becomes clickable when the account has its own certificate, and is pre-checked
	 * only if that certificate is valid now; the encrypt box becomes clickable only when a valid
	 * certificate is found for the To text and is never pre-checked.
	 */
	private void sendDialog(String to)
	{
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.senddlg);
        dialog.setTitle("Send");
        dialog.setCancelable(true);
        //set up button
        ImageButton button = (ImageButton) dialog.findViewById(R.id.send);

        CheckBox signed = (CheckBox) dialog.findViewById(R.id.signed);
		try {
			X509Certificate cert = mAgent.getOwnCertificate();
			if (cert!=null) {
				signed.setClickable(true);
				// checkValidity throws for an expired or not yet valid certificate, which skips
				// setChecked but leaves the box clickable.
				cert.checkValidity();
				signed.setChecked(true);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "SendDialog, OwnCertificate: "+e.getMessage());
		}
		
        try {
        	TextView info = (TextView)dialog.findViewById(R.id.info);
			// The whole To field is passed through cleanAddress; certificate info is shown even if
			// the validity check below then fails.
			X509Certificate cert = mAgent.getCertificate(CryptoUtils.cleanAddress(to));
			if (cert!=null) {
	        	info.setText(Agents.certInfo(this, cert));
				
				cert.checkValidity();
				CheckBox encrypted = (CheckBox) dialog.findViewById(R.id.encrypted);
				// Reached only after checkValidity passes, so an invalid recipient certificate
				// leaves encryption unavailable.
				encrypted.setClickable(true);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "SendDialog, EncryptCertificate: "+e.getMessage());
		}

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mProgressDialog = new ProgressDialog(MailCompose.this);
            	mProgressDialog.setTitle(R.string.Send);
            	mProgressDialog.show();
               Thread thread = new Thread(new Runnable() {
					public void run()
					{
						try {
							CheckBox signed = (CheckBox) dialog.findViewById(R.id.signed);
							CheckBox encrypted = (CheckBox) dialog.findViewById(R.id.encrypted);
							// Send stores the mail in OUTBOX at mPosition; it differs from the
							// save button only in the folder and the last flag.
							mAgent.saveMail(mPosition, MailAgent.OUTBOX, 
								mTo.getText().toString(), 
								mCc.getText().toString(), 
								mSubject.getText().toString(), 
								mBody.getHtml(), mBody.getAttachments(),
								signed.isChecked(), encrypted.isChecked(), true, false);
								
							// UI work must go back to the handler; the screen finishes only on
							// success, so a failed send leaves the draft open for another try.
							mComposeHandler.post(new Runnable() {
								public void run() {
									mProgressDialog.dismiss();
									finish();
								}});
						} catch (Exception e) {						
							mComposeHandler.post(new Runnable() {
								public void run() {
					            	mProgressDialog.dismiss();
									Resources res = getResources();
				            		Toast.makeText(MailCompose.this, res.getString(R.string.SendFail, e.getMessage()),
				            				Toast.LENGTH_LONG).show();
				        		}});
							Log.e(getClass().getName(), "Send: "+e.getMessage(), e);
						}
					}
               });
               thread.start();
               // The choice dialog closes at once while the progress dialog stays up until the
               // worker posts back.
               dialog.dismiss();
            }});

        //set up button
        button = (ImageButton) dialog.findViewById(R.id.save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mProgressDialog = new ProgressDialog(MailCompose.this);
            	mProgressDialog.setTitle(R.string.Save);
            	mProgressDialog.show();
               Thread thread = new Thread(new Runnable() {
					public void run()
					{
						try {
							CheckBox signed = (CheckBox) dialog.findViewById(R.id.signed);
							CheckBox encrypted = (CheckBox) dialog.findViewById(R.id.encrypted);
							// Save writes the same fields to DRAFT instead of the outbox.
							mAgent.saveMail(mPosition, MailAgent.DRAFT, 
									mTo.getText().toString(), 
									mCc.getText().toString(), 
									mSubject.getText().toString(), 
									mBody.getHtml(), mBody.getAttachments(), 
									signed.isChecked(), encrypted.isChecked(), true, true);
							mComposeHandler.post(new Runnable() {
								public void run() {
									mProgressDialog.dismiss();
									finish();
								}});
						}
						catch (Exception e) {
	        				mComposeHandler.post(new Runnable() {
	        					public void run() {
	        						mProgressDialog.dismiss();
	        						Toast.makeText(MailCompose.this, getResources().getString(R.string.Failed, e.getMessage()),
	        								Toast.LENGTH_LONG).show();
								}});
						}
	        		}
               });
               thread.start();
               dialog.dismiss();
            }});

        //set up button
        button = (ImageButton) dialog.findViewById(R.id.delete);
        button.setOnClickListener(new View.OnClickListener() {
            // Discards the composed mail: the screen closes without saving anything.
            public void onClick(View v) {
               dialog.dismiss();
               finish();
            }});
        //set up button
        button = (ImageButton) dialog.findViewById(R.id.cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Cancel only closes the dialog and returns to editing.
            	dialog.dismiss();
        }});
        
        dialog.show();
    }

	public void getRefFile(String filename, int type)
	{
		// The request code is the type (70 or 71), which tells onActivityResult whether to attach
		// the file or insert it as a picture.
		Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		fileIntent.setType("file/*");
		startActivityForResult(fileIntent, type);
	}

	public boolean setRefFile(String filename, int type)
	{
		File f = new File(filename);
		// File.length gives 0 for a missing file, so a missing path passes the check. The limit is
		// strict: a file of exactly the maximum size is rejected.
		long len = f.length();
		boolean ret = len<Agents.getMaxMailSize();
		if (ret==true) 
			mBody.setRefFile(filename, type);
		else {
			String s = getResources().getString(R.string.LargeAttach, len);		
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
		return ret;
	}
	/**
	 * Shows a progress dialog on the UI thread, reads the mail body in the background, then sets
	 * the body HTML with the action header inserted, or shows the stored error.
	 */
	class UpdateTask extends AsyncTask<ObMail, Void, String> {
		ProgressDialog mDialog = new ProgressDialog(MailCompose.this);
		private ObMail mMail;
		Exception mError = null;
		protected void onPreExecute() {  
			mDialog.setTitle("Read mail ...");
			mDialog.show();
	    }
		 
		protected void onPostExecute(String result) {  
			mDialog.dismiss();
			// A null result without an error leaves the empty body set in onCreate.
			if (result!=null) {				
				mBody.setHtml(insertAction(result, mMail));
			}
			else if (mError!=null)
				Toast.makeText(MailCompose.this, mError.getMessage(), Toast.LENGTH_LONG).show();
 		 }  

		protected String doInBackground(ObMail... params) {
    		String body=null;

    		mMail = params[0];
	    	try {
				// AsyncTask worker threads are reused, and Looper.prepare throws if the thread
				// already has a Looper, so one is prepared only when missing.
				if (Looper.myLooper() == null)
					Looper.prepare();
				body = params[0].getBody(MailCompose.this, null, false);
	    	} catch (Exception e) {
	    		mError = e;
	    	}
	        return body;
		}  
	}
}
