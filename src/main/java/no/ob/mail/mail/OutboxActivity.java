/*
 * Lists mail from the agent's OUTBOX folder. On every resume the list adapter is refilled before
 * the base class resumes. If the fill fails, it is logged and the previous adapter stays.
 * Delete-all is refused with a toast, and the context menu uses the sent_context layout.
 */
package no.ob.mail.mail;

import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

public class OutboxActivity extends MailList {

    /**
     * Refresh list
     */
    @Override
    public void onResume() {
    	try {
        	ArrayAdapter<ImgText> outbox = mAgent.fillAdapter(MailAgent.OUTBOX, false);
    		mList.setAdapter(outbox);
        } catch (Exception e) {
        	Log.e(getClass().getName(), "onResume: " + e.getMessage(), e);
        }

	    super.onResume();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
        case R.id.deleteall:
            Toast.makeText(this, R.string.NoAllDelete, Toast.LENGTH_LONG).show();
            retval = true;
        	break;
        default:
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.sent_context, menu);
	}

}
