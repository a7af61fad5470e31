/*
 * Abstract base for the calendar screens, giving them one options menu, two spinner dialogs and
 * the saving of EventAgent state around pause and resume. onPause writes the agent's state into
 * the default shared preferences and commits it, and onResume reads it back, so each screen sees
 * the latest values. Menu items either start AmailActivity with "view" and "viewtab" extras, open
 * EventActivity, import or export a CSV file, or show a dialog. Each dialog writes the chosen
 * spinner position into a static EventAgent field. Any exception while handling an item becomes a
 * toast, and the item is reported as not handled.
 */
package no.ob.mail.calendar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import no.ob.common.util.FileUtils;
import no.ob.mail.AmailActivity;
import no.ob.mail.ObActivity;
import no.ob.mail.R;

/**
 * Calendar base class 
 */
public abstract class CalendarActivity extends ObActivity 
{
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// The agent writes into the editor first; nothing is stored until commit, which writes
		// synchronously before the activity leaves the foreground.
		SharedPreferences.Editor e = PreferenceManager
			.getDefaultSharedPreferences(this).edit();							
			
		EventAgent.getInstance(this).save(e);		
		e.commit();	
	}
    	
	@Override
	protected void onResume() 
	{
		super.onResume();

		SharedPreferences sp = PreferenceManager
			.getDefaultSharedPreferences(this);
		
		// Reloads what onPause committed, so the shared EventAgent instance matches the stored
		// preferences when the screen returns.
		EventAgent.getInstance(this).restore(sp);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_mnu, menu);
		return true;
	}
	/*
	 * Handle menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
		// Stays true for every item handled here; only the default branch asks the superclass.
		boolean ret = true;
		
		try {
			switch (item.getItemId()) 
			{
				case R.id.repeat:
					// Skips the dialog while the activity is finishing, because a dialog needs a
					// live window to attach to.
					if(!isFinishing())
						repeatDialog(EventAgent.mRepeat);
					break;
				case R.id.pending:
					// Unlike calendarToday and calendarMonth, this leaves the current screen on
					// the back stack.
					Intent intPending = new Intent().setClass(this, AmailActivity.class);
					intPending.putExtra("view", 3);
					intPending.putExtra("viewtab", 1);
					startActivity(intPending);
					break;					
				case R.id.warning:
					if(!isFinishing())
							warningDialog(EventAgent.getWarning());
					break;
				case R.id.calendarevent:
					calendarEvent();
					break;					
				case R.id.calendartoday:
					calendarToday();
					break;					
				case R.id.calendarmonth:
					calendarMonth();
					break;					
				case R.id.importFile:
					// Import and export use the same external path, so a file written by export
					// can be read back by import.
					EventAgent.getInstance(this).imports(
						FileUtils.externalPath("ob/Calendar.csv")
					);
					break;					
				case R.id.exportFile:
					EventAgent.getInstance(this).exports(
						FileUtils.externalPath("ob/Calendar.csv")
					);
					break;					
				default:
					ret = super.onOptionsItemSelected(item);
					
					break;
			}
		} catch (Exception e) {
			// The Failed string is formatted with the exception message and the exception itself
			// as its arguments.
			String x = getResources().getString(R.string.Failed, e.getMessage(), e);
			Toast.makeText(this, x, Toast.LENGTH_LONG).show();
			
			// Returning false marks the item as not handled after a failure.
			ret = false;
		}
		return( ret );	
	}
	
	protected void calendarEvent() 
	{
		Intent i = new Intent().setClass(this, EventActivity.class);

		startActivity(i);
	}		
	
	protected void calendarToday() 
	{
		Intent i = new Intent().setClass(this, AmailActivity.class);

		i.putExtra("view", 1);
		i.putExtra("viewtab", 1);
		startActivity(i);
		// Finishing replaces this screen with the new one instead of stacking the two.
		finish();
	}
	protected void calendarMonth() 
	{
		Intent i = new Intent().setClass(this, AmailActivity.class);

		i.putExtra("view", 0);
		i.putExtra("viewtab", 1);
		startActivity(i);
		finish();
	}	
	/*
	 * warning dialog
	 */
	protected void warningDialog(int time)
	{
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.spinnerdlg);
		dialog.setTitle(R.string.WarningTime);

	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.warningtime, android.R.layout.simple_spinner_item);

		Spinner sp = (Spinner)dialog.findViewById(R.id.spinner);
	        
	    sp.setAdapter(adapter);
		// The value is a spinner index into the warningtime array, so it must lie within that
		// array's range.
		sp.setSelection(time);
		dialog.setCancelable(true);
		
		ImageButton button = (ImageButton)dialog.findViewById(R.id.ok);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Spinner sp = (Spinner)dialog.findViewById(R.id.spinner);
	        
				// Stores the position rather than the label; the next warningDialog call gets the
				// same index back through getWarning and preselects it.
				EventAgent.mWarning = sp.getSelectedItemPosition();

				dialog.dismiss();
			}
		});		
		button = (ImageButton)dialog.findViewById(R.id.cancel);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
				
		dialog.show();	
		
		return;
	}
	/*
	 * repeat dialog
	 */
	protected void repeatDialog(int repeat)
	{
		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.spinnerdlg);
		dialog.setTitle(R.string.Repeat);

	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.repeatperiod, android.R.layout.simple_spinner_item);

		Spinner sp = (Spinner)dialog.findViewById(R.id.spinner);
	        
	    sp.setAdapter(adapter);
		// The value is an index into the repeatperiod array, taken from EventAgent.mRepeat when
		// opened from the menu.
		sp.setSelection(repeat);
		dialog.setCancelable(true);
		
		ImageButton button = (ImageButton)dialog.findViewById(R.id.ok);

		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Spinner sp = (Spinner)dialog.findViewById(R.id.spinner);
	        
				// Saves the chosen index in the static field that the next repeat dialog starts
				// from.
				EventAgent.mRepeat = sp.getSelectedItemPosition();
  
				dialog.dismiss();
			}
		});		
		button = (ImageButton)dialog.findViewById(R.id.cancel);
		
		button.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
		dialog.show();	
		
		return;
	}
}
