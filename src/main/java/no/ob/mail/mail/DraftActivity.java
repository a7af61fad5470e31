/*
 * Shows the Drafts box. Each resume reloads the shared list from the mail agent before the base
 * resume runs. The Delete All menu choice is refused with a message, and other choices go to the
 * base class. Long-pressing an item opens the sent-mail context menu.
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

/**
 * Main class for list shown when menu Drafts is selected
 */
public class DraftActivity extends MailList {

    /**
     * Called when activity is ready for interaction. Initialize list from mail agent
     */
    @Override
    public void onResume() {
        try {
            // Filling also makes DRAFT the agent's current box, so later position-based agent
            // calls act on draft rows.
            ArrayAdapter<ImgText> drafts = mAgent.fillAdapter(MailAgent.DRAFT, false);
            mList.setAdapter(drafts);
        } catch (Exception e) {
            // On failure the list keeps its previous adapter, and the base resume still runs.
            Log.e(getClass().getName(), "onResume: " + e.getMessage(), e);
        }

        super.onResume();
    }


    /** Handle user menu selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            case R.id.deleteall:
                Toast.makeText(this, R.string.NoAllDelete, Toast.LENGTH_LONG).show();
                // Returning true marks the choice as handled, so the base class never receives it.
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sent_context, menu);
    }
}
