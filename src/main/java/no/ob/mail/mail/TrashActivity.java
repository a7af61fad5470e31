package no.ob.mail.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

/** Main class for list shown when menu Trash is selected */
public class TrashActivity extends MailList {

	/** Called when activity is ready for interaction. Initialize list from mail agent */
	@Override
	public void onResume() {
	   try {
	      ArrayAdapter<ImgText> trash = mAgent.fillAdapter(MailAgent.TRASH, false);
	      mList.setAdapter(trash);
      } catch (Exception e) {
         Log.e(getClass().getName(), "onResume: "+e.getMessage(), e);
      }
		
		super.onResume();
	}

	/** Called when user has selected item from list. Offer to open the mail or put it back */
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.Trash)
			.setIcon(R.drawable.revert)
			.setPositiveButton(R.string.Undo, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					// The mail goes back to the box kept in its Status.
					mAgent.revert(position);
					mList.setAdapter(mAgent.fillAdapter(MailAgent.TRASH, true));
				}
			})
			.setNeutralButton(R.string.Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					Intent intent = new Intent().setClass(TrashActivity.this, MailView.class);
					intent.putExtra("selected", position);
					startActivity(intent);
				}
			})
			.setNegativeButton(R.string.Cancel, null)
			.show();
	}

	/** No context menu here: its delete would trash the mail again and lose the box to revert to */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	/** Inflate menu contents. Show Delete All of the base menu as Empty Trash */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		super.onCreateOptionsMenu(menu);
		// Index 4 is the Delete All item of the base menu, as in InboxActivity.
		MenuItem item = menu.getItem(4);
		item.setTitle(R.string.EmptyTrash);
		item.setVisible(true);
		return true;
	}

	/** Handle user menu selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		switch (item.getItemId()) {
        case R.id.deleteall:
			showDialog(EMPTY_TRASH);
		    ok = true;
        	break;
		default:
            ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/** Create the empty trash dialog */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != EMPTY_TRASH)
			return super.onCreateDialog(id);
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.deletedlg);
		dialog.setTitle(R.string.EmptyTrash);
		dialog.setCancelable(true);

		ImageButton deleteBtn = (ImageButton) dialog.findViewById(R.id.delete);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mAgent.emptyTrash();
				mList.setAdapter(mAgent.fillAdapter(MailAgent.TRASH, true));
				dialog.dismiss();
			}
		});

		ImageButton cancelBtn = (ImageButton) dialog.findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
}
