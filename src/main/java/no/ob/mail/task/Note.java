/*
 * Screen that edits one note: it reads a list position from the intent, loads that row through
 * NoteAgent, lets the user pick a date, and on back or home passes the fields to quitDialog. A
 * position of -1 means a new note with empty fields and today's date. mDate holds the chosen day;
 * the date dialog updates it and updateDisplay redraws the button label from it.
 */
package no.ob.mail.task;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Calendar;

import no.ob.common.edit.HtmlStr;
import no.ob.common.edit.ObEditText;
import no.ob.common.util.DbTool;
import no.ob.mail.Agents;
import no.ob.mail.R;

public class Note extends ObMessageActivity
{
	private EditText mName;
	private Spinner mCategory;
	private Button mDateBtn;
	/**
	 * Updates mDate and then the button label, so both always match.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mDate.set(year, monthOfYear, dayOfMonth);
			updateDisplay();
		}
	};
	
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Index into NoteAgent's list of row ids; -1 means a new note.
	 */
	private int mPosition = -1;
	/**
	 * Starts at the current time for a new note and is replaced by the row's Start when a note is
	 * loaded.
	 */
	protected Calendar mDate = Calendar.getInstance();
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
			// The dialog opens on the day currently held in mDate.
			case DATE_DIALOG_ID:   dlg = new DatePickerDialog(this, mDateSetListener, mDate.get(Calendar.YEAR),  
																				mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH)); 
														 break;
		}
		return dlg;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		mAgent = NoteAgent.getInstance(this);
	  DisplayMetrics dmm = new DisplayMetrics();
	  getWindowManager().getDefaultDisplay().getMetrics(dmm);
	  HtmlStr.timeouts(3 * 1000, 3 * 1000);
	  HtmlStr.setMetrics(this);
    HtmlStr.setPictureDir(Agents.getMailPictureDir());
		Intent intent = getIntent(); 
		// The position comes from the list filled by NoteAgent.fillAdapter, so it is only valid
		// against that same filling.
		mPosition = intent.getIntExtra("selected", -1);
		mName = (EditText)findViewById(R.id.name);
		mCategory = (Spinner)findViewById(R.id.category);
		mText = (ObEditText)findViewById(R.id.text);
		// Cleared first so a new note starts with an empty body.
		mText.setHtml("");
		mDateBtn = (Button)findViewById(R.id.date);
		// getSelected returns null for -1, so only the date label is drawn.
		updateDisplay(((NoteAgent)mAgent).getSelected(mPosition));
		
		mDateBtn.setOnClickListener(new View.OnClickListener() 
		{
				public void onClick(View v) 
				{
					showDialog(DATE_DIALOG_ID);
				}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{ /* always end when pressing back */
			// Cloned so adding to the end time does not move mDate; the end is 24 hours after the
			// start, e.g. a 09:00 start ends at 09:00 the next day.
			Calendar ecal = (Calendar)mDate.clone();
			ecal.add(Calendar.HOUR, 24);
			// Priority is always 0 and the category is the spinner's selected id; the back key is
			// consumed, so the superclass never sees it.
			quitDialog(mPosition, mName.getText().toString(), (int)mCategory.getSelectedItemId(), 0,
									mDate, ecal, mText.getHtml());
			ret = true;
		}
		else ret = super.onKeyDown(keyCode, event);
		return (ret);
	}
	
	@Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean res = false;
    if (item.getItemId() == android.R.id.home)
    { /* always end when pressing back */
    		Calendar ecal = (Calendar)mDate.clone();
    		ecal.add(Calendar.HOUR, 24);
    		// Same save-and-leave path as the back key, so both ways out behave alike.
    		quitDialog(mPosition, mName.getText().toString(), (int)mCategory.getSelectedItemId(), 0,
										mDate, ecal, mText.getHtml());
        res = true;
    }
    else res = super.onOptionsItemSelected(item);
    return res;
  }
	
	private void updateDisplay(Cursor rs)
	{
		if (rs != null)
		{
			// Only the first row is read, and the cursor is closed whether or not a row was found.
			if (rs.moveToNext())
			{
				mName.setText(rs.getString(NoteAgent.SUBJECT));
				mCategory.setSelection(rs.getInt(NoteAgent.CATEGORY));
				mDate.setTimeInMillis(DbTool.getTimeStamp(rs, NoteAgent.START).getTime());
				mText.setHtml(rs.getString(NoteAgent.BODY));
			}
			rs.close();
		}
		updateDisplay();
	}
	
	protected void updateDisplay()
	{
    // Calendar months are zero-based, hence the +1: day 5 with MONTH 2 shows as "5.03." followed
    // by the year.
    mDateBtn.setText(String.format("%d.%02d.%d",
																	 mDate.get(Calendar.DAY_OF_MONTH), mDate.get(Calendar.MONTH) + 1, mDate.get(Calendar.YEAR)));
	}
	
	protected void print() throws IOException
	{
		// The title line is the note name, then "from:" and the formatted start date.
		super.print(mName.getText().toString() + "\r\n" + "from: " + mDateFormat.format(mDate.getTime()), mText.getText());
	}
}
