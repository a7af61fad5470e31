/*
 * Lets the user edit the mail signature as HTML and writes it back to the static
 * MailAgent.mSignature. onCreate loads the current signature into an ObEditText. The Back key is
 * intercepted, and a dialog decides whether to store the edited text and finish with RESULT_OK or
 * to finish with RESULT_CANCELED. The picture item starts a content picker, and onActivityResult
 * passes the chosen path to setRefFile, which inserts it only if the file is smaller than the mail
 * size limit from Agents.
 */
package no.ob.mail.mail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

import no.ob.common.edit.IEditContainer;
import no.ob.common.edit.ObEditText;
import no.ob.mail.Agents;
import no.ob.mail.R;

public class MailSignature extends MailActivity implements IEditContainer {

  private ObEditText mBody;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mailsignature);

    mBody = (ObEditText) findViewById(R.id.body);
    String signature = MailAgent.mSignature;
    // A null signature leaves the editor empty.
    if (signature != null) {
      mBody.setHtml(signature);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean retValue = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        quitDialog("Terminate", "Save data?", 0);
        // Returning true consumes Back, so Back alone does not close the activity; the dialog
        // buttons do.
        retValue = true;
        break;
      default:
        retValue = super.onKeyDown(keyCode, event);
        break;
    }
    return retValue;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.edit, menu);
    // Items from the edit menu are added first, then the parent's, and the parent's return value
    // decides whether the menu is shown.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      case R.id.next:
        mBody.findNext();
        break;
      case R.id.find:
        mBody.findReplaceDialog(false);
        break;
      case R.id.replace:
        mBody.findReplaceDialog(true);
        break;
      case R.id.picture:
        // 71: request code for picking a picture
        getRefFile(null, 71);
        mBody.selectNone();
        mBody.invalidate();
        break;
      case R.id.link:
        mBody.linkDialog(null, null);
        mBody.invalidate();
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  protected void quitDialog(String title, String text, int icon) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);

    dialog.setTitle(title);
    dialog.setMessage(text);
    // An icon id of 0 means no icon is set.
    if (icon != 0) dialog.setIcon(icon);

    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        String signature = mBody.getHtml();
        // Empty text becomes null before any stripping. Otherwise the html wrapper tags are
        // removed and whitespace trimmed, e.g. "<html><p>Hi</p></html> " is stored as "<p>Hi</p>".
        // Text holding only the wrapper tags is stored as an empty string, not null.
        if (signature.length() == 0)
          signature = null;
        MailAgent.mSignature = (signature != null) ? signature
            .replace("<html>", "").replace("</html>", "").trim() : signature;

        Intent mIntent = new Intent();
        setResult(RESULT_OK, mIntent);
        finish();
      }
    });

    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Cancel keeps the stored signature as it was.
        Intent mIntent = new Intent();
        setResult(RESULT_CANCELED, mIntent);
        finish();
      }
    });

    dialog.show();
  }

  public void getRefFile(String filename, int action) {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("file/*");
      // The request code comes back in onActivityResult, where only 71 is handled.
      startActivityForResult(intent, action);
  }

  public boolean setRefFile(String fileName, int action) {
    File f = new File(fileName);
    // File.length returns 0 for a missing file, so such a path passes the size check and goes on
    // to the editor.
    long fileSize = f.length();
    // The limit is strict: a file of exactly the maximum size is rejected with a toast showing its
    // byte count.
    boolean isShort = fileSize < Agents.getMaxMailSize();

    if (isShort) {
      mBody.setRefFile(fileName, action);
    } else {
      String msg = getResources().getString(R.string.LargeAttach, fileSize);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
    return isShort;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker or a result without data leaves the body unchanged.
    if ((data == null) || (resultCode != RESULT_OK)) return;

    switch (requestCode) {
      case 71: {
        Uri uri = data.getData();
        // When there is no URI or it has no path, the "file" extra is used instead.
        String path = (uri != null) ? uri.getPath() : null;
        if (path == null) {
          path = data.getStringExtra("file");
        }
        // The return value of setRefFile is ignored, so a file that is too large only produces its
        // toast, and the body is redrawn either way.
        if (path != null) setRefFile(path, 71);
        mBody.invalidate();
        break;
      }
    }
  }
  
}
