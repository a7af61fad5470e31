package no.ob.mail.mail;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

/** Main class for list shown when menu Archived is selected */
public class ArchiveActivity extends MailList {

	/** Called when activity is ready for interaction. Initialize list from mail agent */
	@Override
	public void onResume() {
	   // If filling the list fails, the error is logged and the previous adapter stays.
	   // super.onResume still runs in every case.
	   try {
	      ArrayAdapter<ImgText> archive = mAgent.fillAdapter(MailAgent.ARCHIVED, false);
	      mList.setAdapter(archive);
      } catch (Exception e) {
         Log.e(getClass().getName(), "onResume: "+e.getMessage(), e);
      }
		
		super.onResume();
	}


	/** Called when user has selected item from list. Start View activity on selected mail */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent().setClass(this, MailView.class);
		// The extra is the row position, not the database Id. MailAgent.getSelected maps it
		// through the Id list built by the last fillAdapter call.
		intent.putExtra("selected", position);
		startActivity(intent);
	}

	/** Handle user menu selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		switch (item.getItemId()) {
        // Delete All is refused in this box with a notice. Returning true marks the item as
        // handled.
        case R.id.deleteall:
        	Toast.makeText(this, R.string.NoAllDelete, Toast.LENGTH_LONG).show();
        	ok=true;
        	break;
		default:
            ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	
}
