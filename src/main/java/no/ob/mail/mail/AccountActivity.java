/*
 * Provides the Android screen for editing one mail account and the app-wide mail options. The
 * account combo box loads a stored row into the form through updateDisplay. The menu, the back
 * key, the IME Go action and the quit dialog all write the form back through
 * MailAgent.saveAccount. Options are static MailAgent fields toggled by menu checkboxes and
 * written to the default preferences in onPause. Two AsyncTasks do network work: ReceiveTask
 * fetches mail after a synchronous send, and AutodetectTask probes guessed host names and fills
 * the server fields.
 */
package no.ob.mail.mail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Socket;
import java.sql.SQLException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import no.ob.common.edit.ComboBox;
import no.ob.common.edit.ITextChangeListener;
import no.ob.common.util.ObUtils;
import no.ob.mail.Agents;
import no.ob.mail.R;
import no.ob.mail.service.ObMail;

/**
 * Implements the editor-action listener so that the IME Go action on the registered fields opens
 * the same quit dialog as the back key.
 */
public class AccountActivity extends MailActivity implements TextView.OnEditorActionListener {
    /**
     * Positions of the receive and send option submenus inside the accountmnu resource. They are
     * indexes for menu.getItem, so reordering that menu resource changes which checkboxes get set.
     */
    private static final int RXOPT_MNU = 2;
    private static final int TXOPT_MNU = 3;
    /**
     * Request code passed to startActivityForResult when the signature screen is opened.
     */
    private static final int SIGNATURE_ID = 63;
    /**
     * Id of the account row shown in the form, or -1 when the form holds an unsaved new account.
     * It is passed to saveAccount and deleteAccount, and -1 makes a save reload the newest row.
     */
    private int mSelection = -1;
    private Spinner mInType, mOutType;
    private ComboBox mAccount;
    protected EditText mEmail;
    private EditText mIncoming, mInusername, mInpassword;
    private EditText mOutgoing, mOutusername, mOutpassword;
    private MailAgent mAgent;

    /** Called when the activity is first created. */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);

        ObUtils.allowNetworkOnUi();
        
        mAgent = MailAgent.getInstance(this);
        mIncoming = (EditText)findViewById(R.id.incoming);
        mIncoming.setOnEditorActionListener(this);
        mInusername = (EditText)findViewById(R.id.inusername);
        mInpassword = (EditText)findViewById(R.id.inpassword);
        mInpassword.setOnEditorActionListener(this);
        mOutgoing = (EditText)findViewById(R.id.outgoing);
        mOutgoing.setOnEditorActionListener(this);
        mOutusername = (EditText)findViewById(R.id.outusername);
        mOutpassword = (EditText)findViewById(R.id.outpassword);
        mOutpassword.setOnEditorActionListener(this);
        mEmail = (EditText)findViewById(R.id.email);
        mEmail.setOnEditorActionListener(this);
        
        // Adapter of stored accounts from the agent. The position chosen in the combo box is what
        // findAccount receives.
        ArrayAdapter<String> accountAd = mAgent.fillAccount();
        mAccount = (ComboBox)findViewById(R.id.account);
        mAccount.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mAccount.setAdapter(accountAd);
        // Picking or typing in the account combo reloads every field from the row at that
        // position. updateDisplay closes the cursor that findAccount returns.
        mAccount.setTextChangeListener(new ITextChangeListener() {
            public void onNothingSelected() {}

            public void onTextChanged(View view, Adapter adapter, CharSequence text, int position, long id) {
                updateDisplay(mAgent.findAccount(position));
            }});
        mInType = (Spinner)findViewById(R.id.intype);
        mInType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting any incoming type may prefill Gmail settings, but only while the
                // outgoing server is still empty.
                checkGmail();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                if (checkGmail())
                    mInType.setSelection(Agents.InTypes.POP3_TLS);
            }

            private boolean checkGmail() {
                String email = mEmail.getText().toString();
                if (email.endsWith("gmail.com") && mOutgoing.getText().length() == 0) {
                    mInusername.setText(email);
                    mOutType.setSelection(Agents.OutTypes.SMTP_TLS);
                    mIncoming.setText("pop.gmail.com");
                    mOutgoing.setText("smtp.gmail.com:465");
                    Toast.makeText(AccountActivity.this, R.string.Gmail, Toast.LENGTH_LONG).show();
                }
                return false;
            }});
        mOutType = (Spinner)findViewById(R.id.outtype);
        mOutType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean useCred = position == Agents.OutTypes.SMTP_AUTH_TLS; // only this outgoing type uses user and password
                // Disabling the fields keeps their text, so the stored values are still passed to
                // saveAccount.
                mOutusername.setEnabled(useCred);
                mOutpassword.setEnabled(useCred);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }});
        // Restores the combo position of the selected account, then fills the form from the
        // agent's current account cursor.
        mAccount.setSelection(mAgent.getAccountSelected());
        updateDisplay(mAgent.getAccount());
    }
    
    /**
     * Shows the first row of the cursor and takes ownership of it, closing it in every case. A
     * null or empty cursor clears all fields, resets both spinners to position 0 and sets
     * mSelection to -1. Columns are read at the positions named by MailAgent's ACCOUNT_ constants,
     * so any query passed in must return its columns in that order, as the SELECT in
     * onOptionsItemSelected does.
     */
    protected void updateDisplay(Cursor rs) {
        boolean filled = false;
        if (rs != null) {
            // A fresh cursor starts before the first row, so a single moveToNext lands on the
            // first row; any further rows are ignored.
            if (rs.moveToNext()) {
                mSelection = rs.getInt(MailAgent.ACCOUNT_ID);
                mEmail.setText(rs.getString(MailAgent.ACCOUNT_EMAIL));
                mInType.setSelection(rs.getInt(MailAgent.ACCOUNT_INTYPE));
                mIncoming.setText(rs.getString(MailAgent.ACCOUNT_INSERVER));
                mInusername.setText(rs.getString(MailAgent.ACCOUNT_INUSER));
                mInpassword.setText(rs.getString(MailAgent.ACCOUNT_INPASSWORD));
                mOutType.setSelection(rs.getInt(MailAgent.ACCOUNT_OUTTYPE));
                mOutgoing.setText(rs.getString(MailAgent.ACCOUNT_OUTSERVER));
                mOutusername.setText(rs.getString(MailAgent.ACCOUNT_OUTUSER));
                mOutpassword.setText(rs.getString(MailAgent.ACCOUNT_OUTPASSWORD));
                filled = true;
            }
            rs.close();
        }
        if (!filled) {
            mEmail.setText("");
            mInType.setSelection(0);
            mIncoming.setText("");
            mInusername.setText("");
            mInpassword.setText("");
            mOutType.setSelection(0);
            mOutgoing.setText("");
            mOutusername.setText("");
            mOutpassword.setText("");
            mSelection = -1;
        }
    }
    
	/**
	 * Kept so that onActivityResult can refresh the signature checkbox; it stays null until the
	 * options menu has been created.
	 */
	private Menu mMenu = null;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.accountmnu, menu);
        mMenu = menu;
        // Receive submenu item 0 mirrors multi-account and item 1 sound. In the send submenu,
        // items 0 to 3 mirror add-contact, no-subject, the inverse of the queue flag, and whether
        // a signature exists.
        SubMenu sm = menu.getItem(RXOPT_MNU).getSubMenu();
        sm.getItem(0).setChecked(MailAgent.mMultiAccount);
        sm.getItem(1).setChecked(MailAgent.mSound);
        sm = menu.getItem(TXOPT_MNU).getSubMenu();
        sm.getItem(0).setChecked(MailAgent.mAddContact);
        sm.getItem(1).setChecked(MailAgent.mNoSubject);
        sm.getItem(2).setChecked(!MailAgent.mQueue);
        sm.getItem(3).setChecked(MailAgent.mSignature != null);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; only unknown items take the superclass result.
        boolean onItem = true;
        switch (item.getItemId()) {
        case R.id.save:
            // saveAccount returning false is treated as an empty or incomplete account, and the
            // form is left as it is.
            if (!mAgent.saveAccount(mSelection, mAccount.getSelectedItem(),
                    mEmail.getText().toString(), mInType.getSelectedItemId(), mIncoming.getText().toString(),
                    mInusername.getText().toString(), mInpassword.getText().toString(), mOutType.getSelectedItemId(),
                    mOutgoing.getText().toString(), mOutusername.getText().toString(),
                    mOutpassword.getText().toString()))
                Toast.makeText(this, R.string.EmptyAccount, Toast.LENGTH_LONG).show();
            else if (mSelection < 0) // a new row: the form now edits it
                updateDisplay(mAgent.query("SELECT Id, Name, eMail, InType, InServer, InUser, InPassWord, OutType, OutServer, OutUser, OutPassWord FROM Account WHERE Id = (SELECT Max(Id) FROM Account)"));
            break;
        case R.id.cancel:
            finish();
            break;
        case R.id.delete:
            deleteDialog(R.string.DeleteAccount);
            break;
        case R.id.current:
            if (mAgent.saveAccount(mSelection, mAccount.getSelectedItem(),
                    mEmail.getText().toString(), mInType.getSelectedItemId(), mIncoming.getText().toString(),
                    mInusername.getText().toString(), mInpassword.getText().toString(),
                    mOutType.getSelectedItemId(), mOutgoing.getText().toString(),
                    mOutusername.getText().toString(), mOutpassword.getText().toString())) {
                mAgent.setAccountSelected(mSelection, mEmail.getText().toString());
                updateDisplay(mAgent.getAccount()); // the form now edits the current account's row
            } else
                Toast.makeText(this, R.string.EmptyAccount, Toast.LENGTH_LONG).show();
            break;
        case R.id.multiaccount:
                // Toggled static options take effect at once in memory and reach the preferences
                // in onPause through mAgent.save.
                MailAgent.mMultiAccount = !MailAgent.mMultiAccount;
                item.setChecked(MailAgent.mMultiAccount);
            break;
        case R.id.sound:
            MailAgent.mSound = !MailAgent.mSound;
            item.setChecked(MailAgent.mSound);
            break;
        case R.id.manualaccount:
            checkManualMail();
            break;
        case R.id.period:
            periodDialog();
            break;
        case R.id.size:
            sizeDialog();
            break;
        case R.id.addcontact:
                MailAgent.mAddContact = !MailAgent.mAddContact;
                item.setChecked(MailAgent.mAddContact);
            break;
        case R.id.nosubject:
                MailAgent.mNoSubject = !MailAgent.mNoSubject;
                item.setChecked(MailAgent.mNoSubject);
            break;
        case R.id.queue:
                MailAgent.mQueue = !MailAgent.mQueue;
                // The checkbox shows the inverse of mQueue, matching how onCreateOptionsMenu sets
                // it.
                item.setChecked(!MailAgent.mQueue);
            break;
        case R.id.signature: {
            Intent intent = new Intent().setClass(this, MailSignature.class);
            // The signature checkbox is refreshed in onActivityResult when this screen returns.
            startActivityForResult(intent, SIGNATURE_ID);
            } break;
        default:
            onItem = super.onOptionsItemSelected(item);
        }
        return onItem;
    }
	
	/**
	 * Re-reads MailAgent.mSignature for any returning activity that supplies result data. Nothing
	 * happens when no data comes back or the menu has not been created yet.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && mMenu != null) {
		    SubMenu sm = mMenu.getItem(TXOPT_MNU).getSubMenu();
            sm.getItem(3).setChecked(MailAgent.mSignature != null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The mail lists restore the options and the current account from the preferences when
		// they resume, so they are stored here.
		SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// The agent writes its options and current account into the editor. commit then writes
		// them synchronously before the pause completes.
		mAgent.save(preferences);
		preferences.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not leave directly. The quit dialog offers save, save as default, or discard,
        // and each of those finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    // Only the Go action is consumed; returning false for other actions leaves their default
	    // IME handling in place.
	    if (actionId == EditorInfo.IME_ACTION_GO) {
            quitDialog();
            return true;
        }
        return false;
        
	}
	
	/**
	 * Public with a View parameter so a layout button can name it as its click handler.
	 */
	public void onQuit(View view) {
        quitDialog();
    }

	/**
	 * Builds the save dialog from the accountdlg layout. The activity finishes only after a
	 * successful save or an explicit discard; a failed save keeps both the dialog and the form
	 * open.
	 */
	private void quitDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.accountdlg);
		dialog.setTitle(R.string.Save);
		dialog.setCancelable(true);
		ImageButton saveBtn = (ImageButton)dialog.findViewById(R.id.save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn) {
                // On failure the toast is shown and the dialog stays up so the fields can be
                // corrected.
                if (mAgent.saveAccount(mSelection, mAccount.getSelectedItem(),
                        mEmail.getText().toString(), mInType.getSelectedItemId(), mIncoming.getText().toString(),
                        mInusername.getText().toString(), mInpassword.getText().toString(), mOutType.getSelectedItemId(),
                        mOutgoing.getText().toString(), mOutusername.getText().toString(),
                        mOutpassword.getText().toString())) {
                    dialog.dismiss();
                    Toast.makeText(AccountActivity.this, R.string.Saved, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(AccountActivity.this, R.string.EmptyAccount, Toast.LENGTH_LONG).show();
                }
            }});
		ImageButton defBtn = (ImageButton)dialog.findViewById(R.id.def);
		defBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn) {
                if (mAgent.saveAccount(mSelection, mAccount.getSelectedItem(),
                        mEmail.getText().toString(), mInType.getSelectedItemId(), mIncoming.getText().toString(),
                        mInusername.getText().toString(), mInpassword.getText().toString(), mOutType.getSelectedItemId(),
                        mOutgoing.getText().toString(), mOutusername.getText().toString(),
                        mOutpassword.getText().toString())) {
                    // Besides saving, marks this account as the selected one, which onPause then
                    // persists.
                    mAgent.setAccountSelected(mSelection, mEmail.getText().toString());
                    dialog.dismiss();
                    Toast.makeText(AccountActivity.this, R.string.SavedDefault, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(AccountActivity.this, R.string.EmptyAccount, Toast.LENGTH_LONG).show();
                }
            }});
		ImageButton cancelBtn = (ImageButton)dialog.findViewById(R.id.cancel);
        // Discards unsaved edits; nothing is written to the account table.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();
                finish();
            }});
		dialog.show();
	}

	/**
	 * Asks for confirmation, then deletes the row in mSelection and closes the screen; the
	 * negative button only dismisses the alert.
	 */
	private void deleteDialog(int caption) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(caption);
        dialog.setPositiveButton(R.string.Ok,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dlg, int whichButton) {
                   mAgent.deleteAccount(mSelection);
                   finish();
              }}
        );
        dialog.setNegativeButton(R.string.Cancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int whichButton) {
                }}
        );
        dialog.show();
    }
	
	/**
	 * The spinner lists the rxperiod array, and the chosen position, not its text, is what
	 * setMailPeriod stores. mMailPeriod is therefore an index into that array.
	 */
	private void periodDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.spinnerdlg);
        dialog.setTitle(R.string.Interval);
        Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.rxperiod, android.R.layout.simple_spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(MailAgent.mMailPeriod);
        dialog.setCancelable(true);
        ImageButton okBtn = (ImageButton)dialog.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);
                mAgent.setMailPeriod(spinner.getSelectedItemPosition());
                dialog.dismiss();                
            }});
        ImageButton cancelBtn = (ImageButton)dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();                
            }});
        dialog.show();
    }

    /**
     * Lists the values of Agents.SIZEV but stores only the chosen position. With SIZEV holding,
     * say, three values, choosing the third passes 2 to setMaxMailSize.
     */
    private void sizeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.spinnerdlg);
        dialog.setTitle(R.string.Size);
        Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listrow);
        for (Integer v: Agents.SIZEV)
            adapter.add(v.toString());
        spinner.setAdapter(adapter);
        spinner.setSelection(MailAgent.mMailSize);
        dialog.setCancelable(true);
        ImageButton okBtn = (ImageButton)dialog.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Spinner spinner = (Spinner)dialog.findViewById(R.id.spinner);
                mAgent.setMaxMailSize(spinner.getSelectedItemPosition());
                dialog.dismiss();                
            }});
        ImageButton cancelBtn = (ImageButton)dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                dialog.dismiss();                
            }});
        dialog.show();
    }

    /**
     * Holds the most recently started task, so a progress dialog's cancel stops whichever task was
     * started last.
     */
    private AsyncTask<?, ?, ?> mTask = null;
	private void checkManualMail() {
	    // Sending runs synchronously on the calling thread before the receive task starts. A send
	    // failure only shows a toast, and receiving still goes ahead.
	    if (!mAgent.sendMails())
	        Toast.makeText(this, R.string.SendProblem, Toast.LENGTH_LONG).show();            
		ReceiveTask tsk = new ReceiveTask();
		mTask = tsk;
		tsk.execute((Void)null);
	}
	
	public void onAutodetect(View view) {
	    AutodetectTask tsk = new AutodetectTask();
        mTask = tsk;
	    String user = mEmail.getText().toString();
	    // Needs an '@' after at least one character: "@host" gives index 0 and is refused, like an
	    // address with no '@'.
	    if (user.indexOf('@') > 0) {
            String[] param = {user};
	        tsk.execute(param);
	    } else {
           Toast.makeText(this, "You must specifiy email first!", Toast.LENGTH_LONG).show();
	    }
	}
	
	 /**
	  * Toasts must be shown on the UI thread, so background code posts the message through
	  * runOnUiThread.
	  */
	 public void showToastFromBackground(final String message) {
	     runOnUiThread(new Runnable() {
	         public void run() {
                 Toast.makeText(AccountActivity.this, message, Toast.LENGTH_LONG).show();
	         }
	     });
	 }
	
    /**
     * Guesses server settings from the email domain by opening sockets. Results are kept in fields
     * written by doInBackground and read by onPostExecute, which AsyncTask runs on the UI thread
     * after the background step.
     */
    class AutodetectTask extends AsyncTask<String, Void, Void> {
        private String mTstMail;
        private int mTestInType;
        private int mTestOutType;
        private int mInPort, mOutPort;
        private String mInServer, mOutServer;
        /**
         * Created when the task object is built, so the task must be constructed on the UI thread,
         * as onAutodetect does.
         */
        ProgressDialog mDialog = new ProgressDialog(AccountActivity.this);

        protected void onPreExecute() {
            mDialog.setTitle("Automatic to ...");
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // After cancel, AsyncTask skips onPostExecute, so a cancelled probe leaves the
                    // form unchanged.
                    if (mTask != null)
                        mTask.cancel(true);
                }
            });
            mDialog.show();
        }

        protected void onPostExecute(final Void param) {
            mDialog.dismiss();
            // Fields change only when both an incoming and an outgoing server were found; a single
            // success is discarded.
            if (mTestInType >= 0 && mTestOutType >= 0) {
                mInType.setSelection(mTestInType);
                mOutType.setSelection(mTestOutType);
                mIncoming.setText(mInServer);
                mOutgoing.setText(mOutServer);
                // The full address becomes the incoming user name; passwords are left for the user
                // to enter.
                mInusername.setText(mTstMail);
                Toast.makeText(AccountActivity.this, "Mail is set automatically, set user and password", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AccountActivity.this, "Mailserver not found, set manually!", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs the incoming probes, then the outgoing probes. Each can take several connection
         * attempts, and the first success ends that search.
         */
        protected Void doInBackground(final String... mail) {
            mTstMail = mail[0];
            mTestInType = tryIncoming();
            mTestOutType = tryOutgoing();
            return null;
        }

        private int tryIncoming() {
            int idx = mTstMail.indexOf('@');
            if (idx > 0) {
                String server = mTstMail.substring(idx + 1);
                mInPort = ObMail.IMAP_TLS_PORT;
                mInServer = "mail." + server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.IMAP_TLS;
                mInServer = "imap." + server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.IMAP_TLS;
                mInServer = server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.IMAP_TLS;
                mInPort = ObMail.POP_TLS_PORT;
                mInServer = "mail." + server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.POP3_TLS;
                mInServer = "pop." + server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.POP3_TLS;
                mInServer = server;
                if (test(true, mInServer, mInPort)) return Agents.InTypes.POP3_TLS;
                mInPort = ObMail.IMAP_PORT;
                mInServer = "mail." + server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.IMAP;
                mInServer = "imap." + server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.IMAP;
                mInServer = server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.IMAP;
                mInPort = ObMail.POP3_PORT;
                mInServer = "mail." + server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.POP3;
                mInServer = "pop." + server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.POP3;
                mInServer = server;
                if (test(false, mInServer, mInPort)) return Agents.InTypes.POP3;
            }
            return -1;
        }

        /**
         * Counts a probe as a success when a socket to the host and port can be opened; no mail
         * protocol exchange is sent. Any exception, such as an unknown host or a refused
         * connection, gives false.
         */
        private boolean test(boolean tls, String server, int port) {
            boolean b = false;
            try {
                Socket socket;
                if (tls) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // default trust managers: certificates are verified
                    sc.init(null, null, null);
                    SSLSocketFactory ssf = sc.getSocketFactory();
                    socket = ssf.createSocket(server, port);
                } else {
                    socket = new Socket(server, port);
                }
                // The socket was connected by its constructor or createSocket, so this is true on
                // the non-exception path, and the socket is closed immediately.
                b = socket.isConnected();
                socket.close();
            } catch (Exception e) {
            }
            return b;
        }

        /**
         * Tries the TLS port on "smtp.", "mail." and the bare domain, then the plain SMTP port on
         * the same three hosts. It returns the matching OutTypes constant, or -1 when no '@' is
         * found or nothing connects.
         */
        private int tryOutgoing() {
            int idx = mTstMail.indexOf('@');
            if (idx > 0) {
                String server = mTstMail.substring(idx + 1);
                mOutPort = ObMail.SMTP_TLS_PORT;
                mOutServer = "smtp." + server;
                if (test(true, mOutServer, mOutPort)) return Agents.OutTypes.SMTP_TLS;
                mOutServer = "mail." + server;
                if (test(true, mOutServer, mOutPort)) return Agents.OutTypes.SMTP_TLS;
                mOutServer = server;
                if (test(true, mOutServer, mOutPort)) return Agents.OutTypes.SMTP_TLS;
                mOutPort = ObMail.SMTP_PORT;
                mOutServer = "smtp." + server;
                if (test(false, mOutServer, mOutPort)) return Agents.OutTypes.SMTP;
                mOutServer = "mail." + server;
                if (test(false, mOutServer, mOutPort)) return Agents.OutTypes.SMTP;
                mOutServer = server;
                if (test(false, mOutServer, mOutPort)) return Agents.OutTypes.SMTP;
            }
            return -1;
        }
    }
	
	/**
	 * Receives mail in the background behind a cancellable progress dialog. The String result is
	 * an error message for the UI, or null when there is nothing to show.
	 */
	class ReceiveTask extends AsyncTask<Void, Void, String> {
		ProgressDialog mDialog = new ProgressDialog(AccountActivity.this);
		Exception mError = null;
		
		protected void onPreExecute() {
			mDialog.setTitle("Receive mail ...");
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mTask != null) mTask.cancel(true);
				}
			});
			mDialog.show();
		}
		
		protected void onPostExecute(String result) {
			mDialog.dismiss();
			// A result is produced only for a general failure; a normal run or an SQL error shows
			// no toast.
			if (result != null){
				Toast.makeText(AccountActivity.this, result, Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * SQL errors are only logged and return null. Other exceptions are logged with their stack
		 * trace and turn into the ReceiveProblem string for the toast.
		 */
		protected String doInBackground(Void...param) {
            try {
                ObMail mail = new ObMail();
                // The receive is given this activity and the shared agent, so it runs against the
                // agent's current settings.
                mail.receive(AccountActivity.this, mAgent);
            } catch (SQLException e) {
                Log.e(getClass().getName(), "ReceiveTask sql: " + e.getMessage());
            } catch (Exception e) {
				Log.e(getClass().getName(), "ReceiveTask: " + e.getMessage(), e);
				return getResources().getString(R.string.ReceiveProblem);
			}

			return null;
		}
	}
    
}
