/*
 * Shows one stored mail and acts on it. onCreate reads the list position from the "selected" extra
 * and fetches that row from MailAgent. It hands the cursor to updateDisplay, which loads the
 * ObMail into mMail, fills the header fields and starts UpdateTask. The task fetches the body off
 * the UI thread, then loads it into the WebView and builds the attachment list. The task, the
 * attachment handlers and the MailWebView cid: image lookups all read mMail, so they only work
 * once it is set. Menu actions pass mPosition on to the agent or to MailCompose.
 */
package no.ob.mail.mail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import no.ob.common.util.FileUtils;
import no.ob.mail.Agents;
import no.ob.mail.AmailActivity;
import no.ob.mail.ObControl;
import no.ob.mail.R;
import no.ob.mail.contacts.ArrayImgAdapter;
import no.ob.mail.contacts.ImgText;
import no.ob.mail.service.ObMail;
import no.ob.mail.service.crypto.CryptoMail;

/**
 * A view of one mail. Show all the mail items as a scrollable 
 * view with menu items
 * - Cancel
 * - Delete
 * - Security
 * - Reply
 * - Reply All
 * - Forward
 * - Print
 * - Archive
 * 
 *
 */
@SuppressLint("SetJavaScriptEnabled") 
public class MailView extends MailActivity implements ObControl {
    /**
     * Chunk size in bytes used by saveAttachment when copying an attachment to a file.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Shared agent that supplies the selected row and the parsed mail, and carries out trash and
     * archive.
     */
    private MailAgent mAgent;
    /**
     * Parsed mail for the row on show; stays null when the row has no file name or loading failed.
     */
    private ObMail mMail = null;
    /**
     * Row index from the "selected" extra, -1 when absent; used for trash and archive, and passed
     * as the "selected" extra to MailCompose.
     */
    private int mPosition;
    private WebView mBody;

    /** Top texts */
    private TextView mSubject;
    private TextView mFrom;
    private TextView mTo;
    private TextView mCc;
    private ListView mAttachments;
	/**
	 * Error from loading the mail, shown by the security dialog when CryptoMail reports none.
	 */
	private String mLocalError;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false); 
    	
        this.setContentView(R.layout.mailview);

        /* Start showing BLANK display, fill in later */
        mPosition = getIntent().getIntExtra("selected",-1);

        mAgent = MailAgent.getInstance(this);
        mFrom = (TextView)findViewById(R.id.from);
        mTo = (TextView)findViewById(R.id.to);
        mCc = (TextView)findViewById(R.id.cc);
        mSubject = (TextView)findViewById(R.id.subject);
        mBody = (WebView)findViewById(R.id.body);
        // Scripts in mail bodies are not run, and MailWebView is installed so inline cid: images
        // come from the mail's own parts.
        mBody.getSettings().setJavaScriptEnabled(false);
        mBody.setWebViewClient(new MailWebView());
        mBody.setClickable(true);

        mAttachments = (ListView)findViewById(R.id.attachments);
        // A tap first offers the attachment to eventMail: a handled contact or calendar part opens
        // AmailActivity, and any other file is saved to Downloads and reported in attachDialog.
        // The list position is used as the attachment index.
        mAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		ImgText row = (ImgText)parent.getItemAtPosition(position);
        		String name = row.getText();
        		
				try {
					if (eventMail(position, name)) {
				        Intent pendintent = new Intent().setClass(MailView.this, AmailActivity.class);
				        pendintent.putExtra("view", 3);
				        pendintent.putExtra("viewtab", 1);
				        startActivity(pendintent);				
					} else {
						boolean saved = saveAttachment(position, name);
						attachDialog(name, saved);
					}
				} catch (SQLException e) {
                    // An SQLException from handling the attachment is logged and reported with the
                    // EventHandled text; any other failure shows the attachment name and the
                    // message.
                    Log.e(getClass().getName(), "Add attachment, SQL: " + e.getMessage());					
					Toast.makeText(MailView.this, R.string.EventHandled, Toast.LENGTH_LONG).show();
				}
				catch (Exception e) {
					Toast.makeText(MailView.this, "Attchment " + name + ", " + e.getMessage(),
				               Toast.LENGTH_LONG).show();
				}
			}
        });
        // updateDisplay reads only the first row and closes the cursor itself.
        Cursor rs = mAgent.getSelected(mPosition, true);
        updateDisplay(rs);
    }

    /** Hand a contact or calendar attachment to the agents.
     * @return true if the attachment was handled as an event or contact
     */
    protected boolean eventMail(int pos, String name) throws IOException, MessagingException {
    	// The kind comes from the name: "card.vcf" gives contact, while "calendar" or "x.ics"
    	// gives invitation. Any other name leaves the kind empty, so the part is never opened and
    	// false is returned.
    	String type = "";
    	if (name.endsWith(".vcf")) {
    		type = "contact";
    	}
    	else if (name.equals("calendar") || name.endsWith(".ics")) {
    		type = "invitation";
    	}
    	boolean retval = false;
    	if (type.length() != 0) {
	        Part part = mMail.getAttachment(pos);
	        InputStream is = part.getInputStream();
	        // The stream is closed even when Agents.handleMail throws, and that exception still
	        // reaches the caller.
	        try {
	        	retval = Agents.handleMail(this, is, type);
	        } finally {
	        	is.close();
	        }
    	}
    	return retval;
	}

	/**
	 * Fills the header fields from the first cursor row and starts the body fetch. A null or empty
	 * cursor leaves the blank layout as it is, and a non-null cursor is closed here in every case.
	 */
	private void updateDisplay(Cursor rs) {
    	if (rs != null) {
    		if (rs.moveToNext()) {
				try {
	    			String fileName = rs.getString(MailAgent.FILENAME);
	    			// An empty file name means there is no local copy. The TooLarge text,
	    			// formatted with the row's date, replaces the body, mMail stays null and
	    			// UpdateTask is not started.
	    			if (fileName.length() > 0) {
		    			mMail = mAgent.getMail(fileName);

		    			mFrom.setText(Agents.toAddr(mMail.getFrom()));
		    			mTo.setText(Agents.toAddr(mMail.getReceiver(Message.RecipientType.TO)));
		    			String ccAddress = mMail.getReceiver(Message.RecipientType.CC);
		    			// A CC string shorter than 4 characters, such as "" or "a@b", hides the
		    			// whole CC row instead of showing it empty.
		    			if (ccAddress.length() < 4) {
		    				LinearLayout ll = (LinearLayout)findViewById(R.id.ccctl);
		    				ll.setVisibility(View.GONE);
		    			}
		    			else {
		    				mCc.setText(Agents.toAddr(ccAddress));
		    			}
		    			mSubject.setText(rs.getString(MailAgent.SUBJECT));
		    			UpdateTask tsk = new UpdateTask();
		    			// The header fields above are already filled; only the body and
		    			// attachments wait for the task.
		    			tsk.execute((Void[])null);
	    			} else {
		                Resources res = getResources();
		                String eMail = rs.getString(MailAgent.EMAIL);
		                String subject = rs.getString(MailAgent.SUBJECT);
		                String date = rs.getString(MailAgent.DATE);
		                String text = res.getString(R.string.TooLarge, date);
		                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		                mMail = null;
		                mFrom.setText(eMail);
		                mSubject.setText(subject);
		                mBody.loadDataWithBaseURL("", text, "text/html", "utf-8", "");
	    			}
	    		} catch (Exception e) {
	    			// Any load failure blanks every field and keeps the message in mLocalError for
	    			// the security dialog.
	    			mMail = null;
	    			mFrom.setText("");
	    			mTo.setText("");
	    			mCc.setText("");
	    			mSubject.setText("");
	    			mBody.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
	                String error = getResources().getString(R.string.NotFound, e.getMessage());
	    			mLocalError = error;
	                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	            	Log.e(getClass().getName(), "Save: " + e.getMessage(), e);
	    		}
    		}
    		rs.close();
    	}
	}

	/** Add <html>, etc */
    private String htmlstr(String s) {
		// Wraps plain text as HTML and turns CRLF into line breaks, so "Hi\r\nBye" becomes
		// "<html>Hi<br>Bye</html>"; a bare \n is left as is.
		return "<html>" + s.replace("\r\n", "<br>") + "</html>";
	}


    /** Create attachment adapter from mail */
    private ArrayImgAdapter<ImgText> attachmentAdapter() {
		ArrayImgAdapter<ImgText> adapter = new ArrayImgAdapter<ImgText>(this, R.layout.imgtextrow);
		int i = 0;
		// Asks for parts by index from 0 until getAttachment returns null. Parts with a null or
		// empty file name are left out, and a part whose name can't be read is logged and skipped.
		while (true) {
			Part a = mMail.getAttachment(i++);
			if (a == null) {
				break;
			}
			try {
				String name = a.getFileName();
				if (name != null && name.length() > 0) {
					adapter.add(new ImgText(name, R.drawable.binder3));
				}
			} catch (MessagingException e) {
				Log.e(getClass().getName(), "attachmentAdapter: " + e.getMessage(), e);
			}
		}
		return adapter;
	}	

    /* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mail_view, menu);
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item handled here returns true; delete and archive act on mPosition and then close
		// the view.
		boolean retval = true;
		switch (item.getItemId()) {
		case R.id.cancel:
			finish();
			break;
		case R.id.delete:
			mAgent.trash(mPosition);
			finish();
			break;
		case R.id.security:
			showSecurityDialog();
			break;
		case R.id.reply:
			compose(R.id.reply);
			break;
		case R.id.replyall:
			compose(R.id.replyall);
			break;
		case R.id.forward:
			compose(R.id.forward);
			break;
		case R.id.print:
			// PrintManager and WebView print adapters need API 19, so older devices get a
			// NotImplemented toast instead.
			if (android.os.Build.VERSION.SDK_INT >= 19) {
				print();
			}
			else {
				Toast.makeText(this, R.string.NotImplemented, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.archive:
			mAgent.archive(mPosition);
			finish();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}
    
	/** 
	 * Display attachment dialog 
	 */
	protected void attachDialog(final String name, boolean saved) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.attachdlg);

        // The path part is stripped as saveAttachment does, so this is the file it saved
        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name.substring(name.lastIndexOf('/')+1));

        Resources resources = getResources();
        String title;
        // The title names the saved file, or shows the NoSdCard text when saveAttachment returned
        // false; the buttons are wired the same either way.
        if (saved) {
        	title = resources.getString(R.string.AttachmentSaved, name);
        } else {
        	title = resources.getString(R.string.NoSdCard);
        }
    	dialog.setTitle(title);

		ImageButton openBtn = (ImageButton) dialog.findViewById(R.id.open);
		openBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
            	Intent intent;
            	// A directory is offered with ACTION_SEND_MULTIPLE and a file with ACTION_VIEW.
            	// The MIME type is worked out from the path, and a chooser lets the user pick the
            	// app.
            	if (file.isDirectory()) {
            		intent =  new Intent(Intent.ACTION_SEND_MULTIPLE);
            	} else {
            		intent = new Intent(Intent.ACTION_VIEW);
            	}
                String mime = FileUtils.getMime(file.getAbsolutePath(), true);
                intent.setDataAndType(Uri.fromFile(file), mime);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "Browse ..."));
			}
		});

		ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// If the file can't be removed now, it is scheduled for removal when the VM exits;
				// the dialog closes in both cases.
				if (!file.delete()) {
					file.deleteOnExit();
				}
				dialog.dismiss();
			}
		});
		ImageButton okBtn = (ImageButton) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	/** 
	 * Display security dialog 
	 */
	private void showSecurityDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.securitydlg);
        dialog.setTitle(R.string.MailSecurity);
        
        TextView warning = (TextView) dialog.findViewById(R.id.warning);
        // Check errors both at crypto level, and earlier
        String errors = CryptoMail.getError();
        if (errors == null) {
        	errors = mLocalError;
        }
        // With no error at either level, the warning keeps its layout text.
        if (errors != null) {
            warning.setText(errors);
        }

        // Encrypted and signed states, and the signing certificate, come from static CryptoMail
        // getters, not from mMail.
        CheckBox encrypted = (CheckBox)dialog.findViewById(R.id.encrypted);
        encrypted.setChecked(CryptoMail.getEncrypted());

		CheckBox signed = (CheckBox)dialog.findViewById(R.id.signed);
        signed.setChecked(CryptoMail.getSigned());
        X509Certificate cert = CryptoMail.getSignCertificate();
        if (cert != null) {
	        TextView info = (TextView) dialog.findViewById(R.id.info);
	        info.setText(Agents.certInfo(this, cert));
	        // The self-signed warning only appears when no other error has already filled the
	        // warning field.
	        if (errors == null && selfSigned(cert)) {
	        	warning.setText(R.string.SelfSigned);
	        }
        }
        
        dialog.setCancelable(true);
		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Treats a certificate as self-signed when its issuer and subject DN names are equal strings,
	 * for example both "CN=Me".
	 */
	private boolean selfSigned(X509Certificate cert) {
		boolean retval = false;
        Principal issuer = cert.getIssuerDN();
        Principal subject = cert.getSubjectDN();
        retval = issuer.getName().equals(subject.getName());
		return retval;
	}

	/**
    * Save attachment in downloads folder 
    * @param pos
    * @param name file name to be
    * @throws IOException
    * @throws MessagingException
    */
   private boolean saveAttachment(int pos, String name) throws IOException, MessagingException {
   	   // Returns false only when the Downloads folder is missing and can't be created; I/O and
   	   // MIME failures are thrown to the caller.
   	   boolean saved = false;
	   File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	   if (!dir.exists()) {
		  dir.mkdirs();
	   }
	   if (dir.exists()) {
		   /** Strip path part */
		   int slash = name.lastIndexOf('/');
		   // Only the part after the last '/' is kept, so "dir/a.pdf" is saved as "a.pdf".
		   String s = slash > 0 ? name.substring(slash+1) : name;
		   File f = new File(dir, s);
		   // An existing file with the same name is overwritten, because the output stream
		   // truncates it.
		   f.createNewFile();
		   FileOutputStream fos = new FileOutputStream(f);
	       Part part = mMail.getAttachment(pos);
	       InputStream is = part.getInputStream();
	       
	       byte[] buffer = new byte[BUFFER_SIZE];
	       // Copies in BUFFER_SIZE chunks until read returns -1.
	       while (true) {
	    	   int b = is.read(buffer);
	    	   if (b < 0) {
	    		   break;
	    	   }
	    	   fos.write(buffer, 0, b);
	       }
	       is.close();
	       fos.close();
	       saved = true;
	   }
	   return saved;
   }	

    private void compose(int kind) {
        // Reply, reply all and forward all open MailCompose with the row position, and with the
        // menu id as the action.
        Intent pendintent = new Intent().setClass(this, MailCompose.class);
        pendintent.putExtra("selected", mPosition);
        pendintent.putExtra("action", kind);
        startActivity(pendintent);
    }

	@TargetApi(19)
    @SuppressLint("NewApi")
    @Override
	protected void print() {
        PrintManager printManager = (PrintManager) 
         this.getSystemService(Context.PRINT_SERVICE); 
        // The job name is the app name followed directly by the subject. From API 21 the adapter
        // also gets the subject as the document name.
        String jobName = getString(R.string.app_name) + mSubject.getText().toString();         
        PrintDocumentAdapter printAdapter;
        if (android.os.Build.VERSION.SDK_INT >= 21) {
        	printAdapter = mBody.createPrintDocumentAdapter(mSubject.getText().toString());
        } else {
        	printAdapter = mBody.createPrintDocumentAdapter();
        }
		printManager.print(jobName, printAdapter,
        new PrintAttributes.Builder().build()); 
	}

	/**
	 * Serves "cid:" images from the mail's own parts
	 */
	public class MailWebView extends WebViewClient {
		/**
		 * Both overloads send cid: URLs to getImage and give other URLs the default handling. The
		 * String form serves older platforms and the WebResourceRequest form serves API 21 and up.
		 */
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        	WebResourceResponse rsp;
        	if (url.startsWith("cid:")) {
    			rsp = getImage(url);
        	}
        	else {
        		rsp =  super.shouldInterceptRequest(view, url);
        	}
			return rsp;
		}

		@SuppressLint("NewApi")
		@TargetApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        	String url = request.getUrl().toString();
        	WebResourceResponse rsp;
        	if (url.startsWith("cid:")) {
    			rsp = getImage(url);
        	}
        	else {
        		rsp =  super.shouldInterceptRequest(view, request);
        	}
			return rsp;
		}
		
		@SuppressLint("NewApi")
		private WebResourceResponse getImage(String url) {
			WebResourceResponse rsp = null;
			try {
				// Strips "cid:" and wraps the rest in angle brackets to match a Content-ID, so
				// "cid:logo@x" looks up "<logo@x>".
				String name = url.substring(4);
			    Part part = mMail.getPicture('<' + name + '>');
				String type = part.getContentType();
				String enc = null;
			    String[] headers = part.getHeader("Content-Transfer-Encoding");
			    // Only the first Content-Transfer-Encoding header is used.
			    if (headers != null) {
			    	enc = headers[0];
			    }
				Object obj = part.getContent();
				InputStream is;
				// Content that JavaMail already returns as a BASE64DecoderStream is passed
				// through; otherwise the raw stream is decoded with the header's encoding.
				if (obj instanceof BASE64DecoderStream) {
					enc = "base64";
					is = (BASE64DecoderStream)obj;
				}
				else {
				    is = MimeUtility.decode((InputStream)obj, enc);
				}
				// The WebView reads and closes the stream itself
				rsp = new WebResourceResponse(type, enc, is);
			} catch (Exception e) {
				// On any failure null is returned, which leaves the request to the WebView's own
				// loading.
				Log.e(getClass().getName(), "shouldInterceptRequest " + e.getMessage(), e);
			}
			return rsp;
		}
    }
    
	/**
	 * Fetches the mail body in the background while a progress dialog is shown, then hands the
	 * body or the error to the UI thread. The dialog is built when the task is constructed, which
	 * happens on the UI thread in updateDisplay.
	 */
	class UpdateTask extends AsyncTask<Void, Void, String> {
	    ProgressDialog mDialog = new ProgressDialog(MailView.this);
	    /**
	     * Message for the toast shown when no body could be fetched.
	     */
	    String mError = null;
	    
	    @Override
	    protected void onPreExecute() {
	    	mDialog.setTitle(R.string.ReadMail);
	    	mDialog.show();
	    }
	    
		@Override
		protected String doInBackground(Void... params) {
			String str = null;
			try {
				// Pool threads can be reused, and preparing a second Looper on a thread throws, so
				// that failure is only logged.
				Looper.prepare();
			}
			catch (Exception e) {
				Log.e(getClass().getName(), "Looper failed");
			}
			try {
			    str = mMail.getBody(MailView.this, null, false);
			    // A body without "<html" is treated as plain text and wrapped by htmlstr.
			    if (str.indexOf("<html") < 0) {
			    	str = htmlstr(str);
			    }
			} catch (SQLException e) {
				// An SQL error whose message contains "19" after its first character is reported
				// with the Handled text; other SQL messages are shown as they are.
				if (e.getMessage().indexOf("19") > 0) {
					mError = getResources().getString(R.string.Handled);
				} else {
					mError = e.getMessage();
				}
			} catch (Exception e) {
				mError = e.getMessage();
				Log.e(getClass().getName(), "fetch mail: " + e.getMessage(), e);
			}
			// Null marks failure, and onPostExecute then shows mError.
			return str;
		}
	    
		@Override
		protected void onPostExecute(String result) {
			mDialog.dismiss();
			// The attachment list is built only after a body was fetched, so a failed fetch shows
			// no attachments.
			if (result != null) {
				mBody.loadDataWithBaseURL("", result, "text/html", "utf-8", "");
		        mAttachments.setAdapter(attachmentAdapter());
			}
			else {
				Toast.makeText(MailView.this, mError, Toast.LENGTH_LONG).show();
			}
		}
		
	}

}
