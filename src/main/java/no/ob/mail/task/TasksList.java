/*
 * Shows the task list and lets the user open, create, delete, sort, import and export tasks. Every
 * refresh asks the shared TaskAgent for a freshly filled adapter and sets it on mList, so the
 * agent's current sort settings decide the row order. onStart resets the sort to Subject before
 * onResume reloads the list, so a return from the Task screen shows changes under that default
 * order. Failures in menu actions become a long toast instead of propagating.
 */
package no.ob.mail.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import no.ob.common.util.FileUtils;
import no.ob.mail.ObListActivity;
import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

public class TasksList extends ObListActivity implements AdapterView.OnItemClickListener {
    /**
     * Extra key for the row's adapter position, not a stored id, passed to Task by both a tap and
     * the context menu's open.
     */
    private static final String SELECTED = "selected";
	protected boolean mSorting = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList.setOnItemClickListener(this);
        registerForContextMenu(mList);
	}

	@Override
	public void onStart() {
		super.onStart();
		TaskAgent mgr = TaskAgent.getInstance(this);
		// Runs before onResume, so the fill there uses this order; an order chosen from the menu
		// is reset whenever the activity restarts.
		mgr.setSortby(" ORDER BY Subject");
	}

	@Override
	public void onResume() {
		super.onResume();
		TaskAgent mgr = TaskAgent.getInstance(this);
		ArrayAdapter<ImgText> adapter = mgr.fillAdapter();
		mList.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent().setClass(this, Task.class);
		intent.putExtra(SELECTED, position);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		TaskAgent mgr = TaskAgent.getInstance(this);
		
		// Agent calls, such as import or export file access, may throw; the message is formatted
		// into R.string.Failed and the handler returns false.
		try {
		switch (item.getItemId()) {
		case R.id.sorting:
			// mSorting starts false, so the first press turns it on; the check mark follows it.
			mSorting = !mSorting;
			mgr.setSorting(mSorting);
			ArrayAdapter<ImgText> adapter = mgr.fillAdapter();
			mList.setAdapter(adapter);
			item.setChecked(mSorting);
			break;
		case R.id.sortname:
			mgr.setSortby(" ORDER BY Subject");
			adapter = mgr.fillAdapter();
			mList.setAdapter(adapter);
			break;
		case R.id.sortday:
			mgr.setSortby(" ORDER BY Start");
			adapter = mgr.fillAdapter();
			mList.setAdapter(adapter);
			break;
		case R.id.sortcategory:
			mgr.setSortby(" ORDER BY Category");
			adapter = mgr.fillAdapter();
			mList.setAdapter(adapter);
			break;
		case R.id.taskcompose:
    		Intent intent = new Intent().setClass(TasksList.this, Task.class);
			startActivity(intent);
			break;
		case R.id.importFile:
			// Import and export use the same external-storage path, so an exported file can be
			// imported back; the list is refilled to show imported rows.
			mgr.imports(FileUtils.externalPath("ob/task.csv"));
			adapter = mgr.fillAdapter();
			mList.setAdapter(adapter);
			break;
		case R.id.exportFile:
			mgr.exports(FileUtils.externalPath("ob/task.csv"));
			break;
		default:
			ok = super.onOptionsItemSelected(item);
		}
		} catch (Exception e) {
			String msg = getResources().getString(R.string.Failed, e.getMessage());
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			ok = false;
		}
		return ok;
	}

    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
      super.onCreateContextMenu(menu, v, menuInfo); 
      MenuInflater inflater = getMenuInflater(); 
      // Only the cancel, open and delete ids from this menu are handled below.
      inflater.inflate(R.menu.note_context, menu); 
    } 

    // this is called when a context menu item is selected
    // and handles the selection
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
      boolean ok = false;
      try {
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
          switch (item.getItemId()) { 
          case R.id.cancel:
            // Cancel ends the whole activity, not just the menu.
            finish();
            return true;
          case R.id.open:
            Intent intent = new Intent().setClass(TasksList.this, Task.class);
            intent.putExtra(SELECTED, info.position);
            startActivity(intent);
            return true; 
          case R.id.delete: 
            TaskAgent agent = TaskAgent.getInstance(this);
            // Rows are deleted by position, so the list is refilled right after to keep positions
            // matching the agent's data.
            agent.delete(info.position);
            ListAdapter adapter = agent.fillAdapter();
            mList.setAdapter(adapter);
            return true;
          }
      } catch (Exception e) {
          Toast.makeText(this, getResources().getString(R.string.Failed, e.getMessage()), Toast.LENGTH_LONG).show();
      }
      // Stays false for unhandled ids and after an exception; the superclass handler is not
      // consulted.
      return ok;
    }
}
