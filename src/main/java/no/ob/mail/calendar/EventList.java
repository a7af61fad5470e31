/*
 * Lists events from EventAgent and opens a tapped one in EventActivity. The intent "type" picks
 * list type 5 for 4 and list type 4 otherwise. A row's text begins with "day.month.year time" and
 * is parsed into the "var", "time" and "type" extras. onStart sets the sort order before onResume
 * restores the agent settings and refills the list, and onPause saves those settings.
 */
package no.ob.mail.calendar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import no.ob.mail.R;

///////////////////////////////////////////////////////////////////////////
/**
 * An activity for calendaring and scheduling.
 */
///////////////////////////////////////////////////////////////////////////
public class EventList extends CalendarActivity
{
  private EventAgent mAgent;
  private ListView   mList;
  private int        mListType;

  ///////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate( Bundle aSavedInstanceState )
  {
    super.onCreate( aSavedInstanceState );
    setContentView( R.layout.eventlist );

    // Default 3 when absent; e.g. type 4 lists type 5, while 3 or any other value lists type 4.
    int lType = getIntent().getIntExtra( "type", 3 );
    if( lType == 4 )
    {
    	mListType = 5;
    }
    else
    {
    	mListType = 4;
    }
	  mAgent = EventAgent.getInstance( this );
    mList = (ListView) findViewById( R.id.list );
    // Filled here and again in onResume, so the list shows the agent's data after settings are
    // restored.
    mList.setAdapter( mAgent.fillList( mListType ) );
    mList.setOnItemClickListener( new OnItemClickListener()
    {
      public void onItemClick( AdapterView<?> aParent, View aView, int aPos, long aId )
      {
        Intent lIntent = new Intent().setClass( EventList.this, EventActivity.class );
	      // Splits the row text at spaces: the first token is the dotted date, the second the
	      // time.
	      String[] lText = ((String)aParent.getItemAtPosition( aPos ) ).split( " " );
	      String[] lDate = lText[ 0 ].split( "\\." );
	      // EventActivity passes the month to Calendar.set, which counts from 0, so "07.03.…"
	      // sends month 2.
	      int lMonth = Integer.parseInt( lDate[ 1 ] ) - 1;
      	lIntent.putExtra( "var", String.format( "%s.%02d.%s", lDate[ 0 ],
	      	                                                    lMonth,
	      	                                                    lDate[ 2 ] ) );
      	// Only the "HH:mm" start of the time token is sent; EventActivity splits it at ':'.
      	lIntent.putExtra( "time", lText[ 1 ].substring( 0, 5 ) );
        // EventActivity masks this with 7, so 4 or 5 becomes the type spinner position.
        lIntent.putExtra( "type", mListType );
        
        startActivity( lIntent );
      }
    } );
  }

  ///////////////////////////////////////////////////////////////////////////
  @Override
  public void onStart()
  {
    super.onStart();
  	// onStart runs before onResume, so the fillList there already uses this sort clause.
  	mAgent.setSortby( " ORDER BY Subject" );
  }

  ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onPause()
  {
    super.onPause();

    SharedPreferences.Editor lPrefs = PreferenceManager.getDefaultSharedPreferences( this ).edit();
    mAgent.save( lPrefs );
    lPrefs.commit();
  }

  ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onResume()
  {
    super.onResume();
    SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences( this );
    mAgent.restore( lPrefs );
    mList.setAdapter( mAgent.fillList( mListType ) );
  }

  ///////////////////////////////////////////////////////////////////////////
	protected void setRepeats( int aPos )
	{
		// Writes the static EventAgent.mRepeat, which is shared by every user of that class.
		EventAgent.mRepeat = aPos;
	}
}
