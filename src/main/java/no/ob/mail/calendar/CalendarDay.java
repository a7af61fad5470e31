/*
 * Shows the event list for a single day held in mCalendar, which starts at now or at a "var" extra
 * of the form year-month-day. EventAgent.fillAdapter builds the rows for that day, and the list is
 * rebuilt whenever the day changes or the screen resumes. The arrows move the day by one. Tapping
 * a row opens EventActivity with the date as "day.month.year" and the row's hour as "HH:00".
 * Tapping the caption switches to the month view.
 */
package no.ob.mail.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import no.ob.mail.Agents;
import no.ob.mail.R;

public class CalendarDay extends CalendarActivity
{
	private Calendar mCalendar = Calendar.getInstance();
	
	private EventAgent mAgent;
	private ListView mList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.calendarday);      	
    	//--------------------------------------------------	 	
		Intent i = getIntent();
		String date = i.getStringExtra("var");           
		
        if(date != null) {
			String[] token = date.split("-");
			
			// The middle token goes straight into Calendar.set, so it must already be zero-based;
			// a middle token of 01 means February. The time of day stays at the current time.
			mCalendar.set(Integer.parseInt(token[0]), Integer.parseInt(token[1]), Integer.parseInt(token[2]));
        }
        //--------------------------------------------------
        mAgent = EventAgent.getInstance(this);
        mList = (ListView)findViewById(R.id.list);        
        //--------------------------------------------------
        mList.setAdapter(mAgent.fillAdapter(mCalendar));
      	// Scrolls so the row three before the current hour is at the top; at 10 o'clock row 7 is
      	// shown first.
      	mList.setSelection(mCalendar.get(Calendar.HOUR_OF_DAY) - 3);
      		
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
   		{
   			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
   			{
   				Intent i = new Intent().setClass(CalendarDay.this, EventActivity.class);
   				String time = (String)parent.getItemAtPosition(position);
   												
				String[] token = time.split(":");
   				
   				// The month is sent zero-based as Calendar stores it, with dots as separators
   				// instead of the dashes used by the incoming "var".
   				i.putExtra("var", mCalendar.get(Calendar.DAY_OF_MONTH) + "." + mCalendar.get(Calendar.MONTH) + "." + mCalendar.get(Calendar.YEAR));  
   				// Keeps only the hour of the tapped row; a row of " 14:30" gives "14:00".
   				i.putExtra("time", String.format("%s:00", token[0].trim()));
   				startActivity(i);
   			}
   		});
        //--------------------------------------------------
   		TextView p = (TextView)findViewById(R.id.name);
        p.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	calendarMonth();
            }
        });
	}	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// An offset of zero only redraws the caption and leaves the date as it is.
		setCaption(0);		
	}
	/*
	 * Change day
	 */
	public void onForward(View view) 
	{
		// setCaption moves mCalendar first, so the adapter is built for the new day.
		setCaption(1);		 
		mList.setAdapter(mAgent.fillAdapter(mCalendar));
	}    	
	public void onBack(View view) 
	{
		setCaption(-1);		 
		mList.setAdapter(mAgent.fillAdapter(mCalendar));
	}    		
	/*
	 * Android lifecycle
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		SharedPreferences.Editor e = PreferenceManager
			.getDefaultSharedPreferences(this).edit();							
			
		mAgent.save(e);		
		e.commit();	
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		
		SharedPreferences p = PreferenceManager
			.getDefaultSharedPreferences(this);
		
		mAgent.restore(p);		
		
		// Rebuilds the list after restore so the rows reflect the restored agent state.
		mList.setAdapter(mAgent.fillAdapter(mCalendar));
		mList.setSelection(mCalendar.get(Calendar.HOUR_OF_DAY) - 3);
	}	
	/*
	 * Display day and month
	 */
	private void setCaption(int number)
	{
		// add carries across month and year ends; adding one day to the 31st of a 31-day month
		// gives the 1st of the next month.
		mCalendar.add(Calendar.DAY_OF_MONTH, number);

		TextView p = (TextView)findViewById(R.id.name);
		
		// Sundays are shown in red, and every other day in black.
		if(mCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			p.setTextColor(Color.rgb(255, 51, 51));
		else
			p.setTextColor(Color.BLACK);
		
    	p.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + " - " + Agents.getMonthName(this, mCalendar.get(Calendar.MONTH)));
	}	
}
