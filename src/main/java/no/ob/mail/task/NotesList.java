/*
 * Shows the note list and opens Note for a tapped, chosen or new entry. The adapter is rebuilt by
 * NoteAgent.fillAdapter in onResume and after each change of sort or deletion, because list
 * positions index straight into the agent's id list and would point at the wrong rows otherwise.
 * Ordering starts as by Subject on each onStart, and the menu can switch it to date or category.
 */
package no.ob.mail.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import no.ob.mail.ObListActivity;
import no.ob.mail.R;
import no.ob.mail.contacts.ImgText;

public class NotesList extends ObListActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Same key that Note reads to find the chosen position.
	 */
	public static final String SELECTED = "selected";
	/**
	 * Toggled by the sorting menu item; it starts false each time the activity is created.
	 */
	protected boolean mSorting = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mList.setOnItemClickListener(this);
		registerForContextMenu(mList);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs each time the screen becomes visible, so another chosen order lasts only until the
		// activity is stopped and started again.
		NoteAgent.getInstance(this).setSortby(" ORDER BY Subject");		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refilled here so changes saved in Note show up when the user comes back.
		ArrayAdapter<ImgText> notes = NoteAgent.getInstance(this).fillAdapter();
		mList.setAdapter(notes);
	}
	
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
  	Intent intent = new Intent().setClass(this, Note.class);
		// The position matches the agent's id index because the adapter was built in the same
		// order.
		intent.putExtra(SELECTED, position);
		startActivity(intent);   
  }

  /* Menu handling */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = false;
		NoteAgent agent = NoteAgent.getInstance(this);
		switch (item.getItemId())
		{
			case R.id.sortname  	:	agent.setSortby(" ORDER BY Subject");
				                      // The sort clause must be set before the refill so that the
				                      // rows and the id list follow the new order together.
				                      ArrayAdapter<ImgText> notes = agent.fillAdapter();
				                      mList.setAdapter(notes);
				                      res = true; break;
			case R.id.sortday		:	agent.setSortby(" ORDER BY Start");
																ArrayAdapter<ImgText> notesByDay = agent.fillAdapter();
																mList.setAdapter(notesByDay);
		                            res = true; break;
			case R.id.sortcategory			:	agent.setSortby(" ORDER BY Category");
																				ArrayAdapter<ImgText> notesByCategory = agent.fillAdapter();
																				mList.setAdapter(notesByCategory);
								                                res = true; break;
			// No position extra, so Note reads -1 and opens an empty new note.
			case R.id.notecompose			:	Intent intent = new Intent().setClass(this, Note.class);
		                                startActivity(intent);
		                                res = true; break;
			// The flag is passed to the agent, then the list is rebuilt and the menu check mark is
			// set to match.
			case R.id.sorting     : mSorting = !mSorting; 
			                        agent.setSorting(mSorting);			                      
				                      ArrayAdapter<ImgText> sortedNotes = agent.fillAdapter();
				                      mList.setAdapter(sortedNotes);
				                      item.setChecked(mSorting);
				                      res = true; break;
			default  : res = super.onOptionsItemSelected(item); break;	
		}
		return (res);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.note_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	  try
		{
		  boolean ret = false;
		  
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch (item.getItemId())
			{
				// Cancel closes the whole list activity, not only the menu.
				case R.id.cancel		:
					                        finish();
                                  return true;
				case R.id.open			:	Intent intent = new Intent().setClass(this, Note.class);
															intent.putExtra(SELECTED, info.position);
															startActivity(intent);   
					                        ret = true; break;
				case R.id.delete    : NoteAgent agent = NoteAgent.getInstance(this);
															// After the delete the adapter is rebuilt so
															// positions line up with the rows that remain.
															agent.delete(info.position);
		                          	ListAdapter notes = agent.fillAdapter();
		                          	mList.setAdapter(notes);
				   	                    ret = true; break;
			}
			return (ret);
		}
		catch (Exception e)
		{
			// Any exception becomes a long toast with its message, and the menu event is reported
			// as not handled.
			Toast.makeText(this, getResources().getString(R.string.Failed, e.getMessage()), Toast.LENGTH_LONG).show();
		}
		return (false);
	}
}
