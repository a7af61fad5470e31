package no.ob.mail.mail;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

/** Main class for list shown when menu Inbox is selected */
public class InboxActivity extends MailList {

	/**
	 * Trash count above which the user is warned after Delete All. Nothing is removed
	 * automatically.
	 */
	public static final int MAXMAILS = 200;

	/** Called when activity is ready for interaction. Initialize list from mail agent */
	@Override
	public void onResume() {
	   try {
	      ArrayAdapter<ImgText> inbox = mAgent.fillAdapter(MailAgent.INBOX, false);
	      mList.setAdapter(inbox);
      } catch (Exception e) {
         Log.e(getClass().getName(), "onResume: "+e.getMessage(), e);
      }
		
		super.onResume();
	}


	/** Called when user has selected item from list. Start View activity on selected mail */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent().setClass(this, MailView.class);
		intent.putExtra("selected", position);
		startActivity(intent);
	}

	/** Inflate menu contents. Update base menu items to show Delete All */
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare. Without clear() the base items would be added
		// again each time the menu opens.
		menu.clear();
		super.onCreateOptionsMenu(menu);
		// Index 4 must be the Delete All item of the base menu. Reordering that menu would make a
		// different item visible.
		MenuItem item = menu.getItem(4);
		item.setVisible(true);
		return true;
	}

	/** Handle user menu selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		switch (item.getItemId()) {
        case R.id.deleteall:
			deleteDialog();
		    ok = true;
        	break;
		default:
            ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
	
	

	/** Create and show delete dialog when user menu selection */
	protected void deleteDialog() {
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.deletedlg);
		dialog.setTitle(R.string.delete);
		// Back dismisses the dialog without deleting anything.
		dialog.setCancelable(true);

		ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			/** Delete mails from in box. If trash box > 200, warn user */
			public void onClick(View arg0) {
				// Inbox mails move to trash first, then the current box (mBox) is refilled. The
				// trash count is taken after the move, so it includes them.
				mAgent.deleteInbox();
				ArrayAdapter<ImgText> mails = mAgent.fillAdapter(true);
				mList.setAdapter(mails);
                dialog.dismiss();
                int cnt = mAgent.maxTrash();
                // The comparison is strict: 201 trashed mails warn, 200 do not.
                if (cnt > MAXMAILS) {
    					String description = getResources().getString(R.string.MaxTrash, Integer.valueOf(cnt));
    					messageBox(R.string.Warning, description);
                }

			}
		});

		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
                dialog.dismiss();
			}
		});

		
		dialog.show();
	}

	/**
	 * Shown max trash warning to user
	 */
	protected void messageBox(int title, String description) {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.messagedlg);
		dialog.setTitle(title);
		dialog.setCancelable(true);
		
		TextView descriptionView = (TextView) dialog.findViewById(R.id.description);
		descriptionView.setText(description);

		ImageButton okBtn = (ImageButton) dialog.findViewById(R.id.ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	

}
