/*
 * Edits a message-like record in an ObEditText and offers a shared save, send, delete or cancel
 * dialog that passes the record to mAgent. The edit menu's find, replace, link and picture items
 * go to the editor. A picture runs through getRefFile, which opens a file picker with request code
 * 71. onActivityResult then turns the result into a path, and setRefFile puts it in the editor
 * only when the file is under the mail size limit. Subclasses must assign mText and mAgent before
 * the menu or the dialog is used.
 */
package no.ob.mail.task;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import no.ob.common.edit.IEditContainer;
import no.ob.common.edit.ObEditText;
import no.ob.mail.Agents;
import no.ob.mail.ObActivity;
import no.ob.mail.R;
import no.ob.mail.calendar.RxdAction;
import no.ob.mail.service.crypto.CryptoUtils;

public class ObMessageActivity extends ObActivity implements IEditContainer {
    //-------------------------------------------------------------------------------------------
    protected ObEditText mText;
    /**
     * Storage agent for the record; the dialog calls its save, delete, getId and
     * getOwnCertificate.
     */
    protected NTAgents mAgent;

    //-------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The edit items are inflated first; super may then add its own items and decides whether
        // the menu is shown.
        getMenuInflater().inflate(R.menu.edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    //-------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the item was handled here; only the default branch hands the decision to the
        // superclass.
        boolean retval = true;
        switch (item.getItemId()) {
        case R.id.next:
            mText.findNext();
            break;
        case R.id.find:
            mText.findReplaceDialog(false);
            break;
        case R.id.replace:
            mText.findReplaceDialog(true);
            break;
        case R.id.picture:
            // The picker result returns through onActivityResult under the same code 71. The
            // selection is cleared and the view redrawn right away, before any file is chosen.
            getRefFile(null, 71);
            mText.selectNone();
            mText.invalidate();
            break;
        case R.id.link:
            mText.linkDialog(null, null);
            mText.invalidate();
            break;
        default:
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
    
    //-------------------------------------------------------------------------------------------
    // General save/send dialog
    protected void quitDialog(final int position, final String name, final int category, 
            final int priority, final Calendar start, final Calendar stop, final String text) {
        // Every button dismisses the dialog and finishes the activity. Save and send both store
        // the record first, so send hands RxdAction the id after the save.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.eventdlg);
        dialog.setTitle("Send");
        dialog.setCancelable(true);

        ImageButton saveBtn = (ImageButton) dialog.findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View btn) {
                // The position is passed on unchanged; with TaskAgent a negative position makes
                // save insert a new row instead of updating one.
                mAgent.save(position, name, category, priority, start, stop, text);
                dialog.dismiss();
                finish();
            }
        });
        ImageButton sendBtn = (ImageButton) dialog.findViewById(R.id.send);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mAgent.save(position, name, category, priority, start, stop, text);
                // RxdAction gets the mapped row id, the subject, and R.id.send as the action to
                // perform.
                Intent intent = new Intent().setClass(ObMessageActivity.this, RxdAction.class);
                intent.putExtra("selected", mAgent.getId(position));
                intent.putExtra("subject", name);
                intent.putExtra("action", R.id.send);
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mAgent.delete(position);
                dialog.dismiss();
                finish();
            }
        });
        ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        // Any exception here skips the remaining steps, whether from a missing certificate or from
        // checkValidity on an expired or not yet valid one. The dialog is shown either way, but
        // the signed box is disabled and info is filled only for a currently valid certificate.
        try {
            X509Certificate cert = mAgent.getOwnCertificate();
            String subj = cert.getSubjectDN().getName();
            // The E, CN, O and C parts of the subject DN go to the email, name, organization and
            // country widgets.
            CryptoUtils.setDN(subj, "E", (TextView)dialog.findViewById(R.id.email));
            CryptoUtils.setDN(subj, "CN", (EditText)dialog.findViewById(R.id.name));
            CryptoUtils.setDN(subj, "O", (EditText)dialog.findViewById(R.id.organization));
            CryptoUtils.setDN(subj, "C", (EditText)dialog.findViewById(R.id.countrycode));
            // This runs after the DN fields are set, so those fields keep their values even when
            // the certificate is out of its validity period.
            cert.checkValidity();
            CheckBox signed = (CheckBox) dialog.findViewById(R.id.signed);
            signed.setEnabled(false);

            TextView info = (TextView) dialog.findViewById(R.id.info);
            info.setText(Agents.certInfo(this, cert));
        } catch(Exception ex) {
            // No certificate installed?
        }
        dialog.show();
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent carries no file, so nothing is attached.
        if (data != null) {
            if (requestCode == 71) {
                Uri uri = data.getData();
                // The URI path is preferred; pickers that return a plain path in the "file" extra
                // are handled as a fallback.
                String path = uri != null ? uri.getPath() : null;
                if (path == null) {
                    path = data.getStringExtra("file");
                }
                if (path != null) {
                    setRefFile(path, 71);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void getRefFile(String filename, int type) {
        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.setType("file/*");
        // The type doubles as the request code; filename is not used.
        startActivityForResult(fileIntent, type);
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public boolean setRefFile(String filename, int type) {
        boolean retval;
        // File.length() returns 0 for a missing file, so such a path passes the size check below.
        File file = new File(filename);
        long length = file.length();
        // The comparison is strict, so a file of exactly the maximum size is rejected.
        if (length < Agents.getMaxMailSize()) {
            retval = true;
        } else {
            retval = false;
        }
        if (retval) {
            mText.setRefFile(filename, type);
            mText.postInvalidate();
        } else {
            // The LargeAttach string is formatted with the file length in bytes.
            String message = getResources().getString(R.string.LargeAttach, length);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        return retval;
    }
}
