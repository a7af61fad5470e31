/*
 * Month grid screen built on a CalendarView. Each refresh sets the caption to month-year, queries
 * EventAgent for that month's alarms and places a bell drawable on the cell of each alarm's start
 * time, with the bell chosen by the alarm's type. The arrows step one month at a time, and tapping
 * the caption opens a new event. Tapping a cell opens AmailActivity's day view for that date with
 * a "var" of year-MM-dd, then finishes this screen.
 */
package no.ob.mail.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import no.ob.common.calendar.CalendarView;
import no.ob.common.calendar.Cell;
import no.ob.common.util.DbTool;
import no.ob.mail.Agents;
import no.ob.mail.AmailActivity;
import no.ob.mail.R;

public class CalendarMonth extends CalendarActivity implements CalendarView.OnCellTouchListener
{
	private CalendarView mView;

	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.calendarmonth);      
        //--------------------------------------------------
    	mView = (CalendarView)findViewById(R.id.calendar);    	
    	// The activity itself receives cell taps through onTouch.
    	mView.setOnCellTouchListener(this); // Add our selection listener
    	//--------------------------------------------------	
       	TextView p = (TextView)findViewById(R.id.name);
    	p.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	calendarEvent();
            }
        });        
    }
    @Override
	public void onStart()
	{
		super.onStart();
		
		// Runs on every start with no offset, so the indicators are redrawn when the user returns
		// from editing an event.
		setCaption(0);		
	}
	/*
	 * Change month
	 */
	public void onForward(View view) 
	{
		setCaption(1);		 
	}    	
	public void onBack(View view) 
	{
		setCaption(-1);		 
	}    	
    /*
     * Android activity lifecycle
     */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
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
		
		EventAgent.getInstance(this).restore(sp);		
	}
	/*
	 * Display month and event indicators
	 */
	private void setCaption(int number)
	{
		// Only the sign matters: any positive value moves one month forward, any negative value
		// one month back, and zero only refreshes.
		if(number > 0)
			mView.nextMonth();
		else if (number < 0)
			mView.previousMonth();
		
		TextView p = (TextView)findViewById(R.id.name);
		
    	p.setText(Agents.getMonthName(this, mView.getViewMonth()) + "-" +   mView.getViewYear());
    	//-----------------------------------------------  		    	
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1); // today's 29th-31st would roll a shorter month into the next
		
		// Aligns the query calendar with the month and year the view shows, not with today.
		cal.set(Calendar.MONTH, mView.getViewMonth());
		cal.set(Calendar.YEAR, mView.getViewYear());
		
		// get the month's alarms
    	Cursor c = EventAgent.getInstance(this).getMonthAlarms(cal);
    	
    	// Each row's START timestamp selects the cell and its TYPE column selects the bell.
    	while(c.moveToNext()) {
    		java.sql.Timestamp date = DbTool.getTimeStamp(c, EventAgent.START);
			
    		mView.setNotification(date, eventStatus(c.getInt(EventAgent.TYPE)));
    	}
    	// Closes the cursor once every row has been read.
    	c.close();
	}
	/*
	 * Calendar event status
	 */
	private Drawable eventStatus(int state)
	{
		Resources res = getResources();
		Drawable indicator = null;
		
		// Types 0 and 3 get the red bell, 1 and 2 the plain bell, 6 green and 7 yellow; any other
		// value returns null.
		switch(state) {
			case 0  	: 
			case 3  	: indicator = res.getDrawable(R.drawable.bell7red); 	break;
			case 1  	: 
			case 2  	: indicator = res.getDrawable(R.drawable.bell7);    	break;
			case 6     	: indicator = res.getDrawable(R.drawable.bell7green);   break;
			case 7     	: indicator = res.getDrawable(R.drawable.bell7yellow);  break;
		}
		return indicator;
	}    	
    public void onTouch(Cell cell) //  Cell touch event handler
    {
    	Intent i = new Intent().setClass(this, AmailActivity.class);
    	
    	i.putExtra("view", 1);
    	i.putExtra("viewtab", 1);
    	// Zero-pads month and day into the same dash layout that CalendarDay reads from its "var"
    	// extra, for example day 5 becomes "05".
    	i.putExtra("var", String.format("%d-%02d-%02d", mView.getYear(), mView.getMonth(), cell.getDayOfMonth()));    	
    	startActivity(i);
    	
    	// Finishing keeps the month grid from staying underneath the day view.
    	finish();
	}
}
