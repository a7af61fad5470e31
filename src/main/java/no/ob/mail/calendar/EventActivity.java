/*
 * Edits one calendar event. onCreate reads the day, month and time from the intent into mCalendar
 * and copies it into mStart and mEnd. It then wires the type spinner and four picker buttons.
 * onStart asks EventAgent for the event at mCalendar, and updateDisplay either fills the fields
 * from that row or sets defaults. Back or home opens eventDialog. Its save and send buttons first
 * copy the dialog spinners into mRepeated, mDelay and mWarnings, then either answer an invitation
 * or store the event through the agent. Agent settings and the sound flag go to shared preferences
 * in onPause and come back in onResume.
 */
package no.ob.mail.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import no.ob.common.edit.IEditContainer;
import no.ob.common.edit.ObEditText;
import no.ob.common.util.DbTool;
import no.ob.common.util.ObUtils;
import no.ob.mail.Agents;
import no.ob.mail.ObActivity;
import no.ob.mail.R;

///////////////////////////////////////////////////////////////////////////
/**
 * An activity for calendaring and scheduling.
 */
///////////////////////////////////////////////////////////////////////////
public class EventActivity extends ObActivity
						   implements IEditContainer
{
	/**
	 * Ids handed to showDialog and resolved in onCreateDialog; each picker is first filled from
	 * mStart or mEnd when Android creates that dialog.
	 */
	protected static final int DATE_START_DIALOG_ID = 1;
	protected static final int TIME_START_DIALOG_ID = 2;
	protected static final int DATE_STOP_DIALOG_ID  = 3;
	protected static final int TIME_STOP_DIALOG_ID  = 4;

  // Request code for picking a referenced file.
  private static final int PICK_FILE = 71;

  /**
   * Agent from EventAgent.getInstance; it loads, saves, deletes and answers events for this
   * screen.
   */
  private EventAgent    mAgent;
  /**
   * Intent "type" extra, -1 when absent; masked with LISTMASK before it selects a type spinner
   * position.
   */
  private int           mListType;
  private EditText      mSubject;
  private EditText      mWhere;
  private Spinner       mType;
  private Spinner       mCategory;
  private ObEditText    mBody;
  private Button        mStartDateBtn;
  private Button        mStartTimeBtn;
  private Calendar      mStart;
  private Button        mEndDateBtn;
  private Button        mEndTimeBtn;
  private Calendar      mEnd;
  /**
   * Set by updateDisplay when it moves the type spinner itself, so the spinner's listener skips
   * one reload and then clears it.
   */
  protected boolean     mInhibit;
  /**
   * The requested day and time; it stays the lookup key for the agent and the base from which new
   * events get their defaults.
   */
  private Calendar      mCalendar = Calendar.getInstance();
  /**
   * Id of the loaded event, reset to 0 by updateDisplay when no row is found.
   */
  private int           mSelected;
  /**
   * Spinner position for the pre-warning; starts at -1 and is then set from a loaded row, the
   * agent default or the dialog.
   */
  private int     			mWarnings = -1;
  private int     			mDelay;
  /**
   * Repeat count chosen in the dialog; every reload resets it to 1.
   */
  private int     			mRepeated = 1;
  private CheckBox      mRepeat;
  private CheckBox      mNotify;

  /**
   * Keeps the low three bits of the list type, so 5 stays 5 and 13 becomes 5.
   */
  private static final int    LISTMASK   = 7;
  /**
   * Shared-preferences key for the global Agents.mSound flag.
   */
  private static final String EVENTSOUND = "eventSound";

	///////////////////////////////////////////////////////////////////////////
	protected Dialog onCreateDialog( int aId )
	{
		// Stays null for any id not handled below.
		Dialog lDialog = null;

		switch( aId )
		{
			case DATE_START_DIALOG_ID:
				// The chosen date is written back into mStart by mStartDateSetListener.
				lDialog = new DatePickerDialog( this, 
          mStartDateSetListener, mStart.get( Calendar.YEAR ), mStart.get( Calendar.MONTH ), mStart.get( Calendar.DAY_OF_MONTH ) );
				break;

			case TIME_START_DIALOG_ID:
				// The final true asks for a 24-hour clock.
				lDialog = new TimePickerDialog( this, 
          mStartTimeSetListener, mStart.get( Calendar.HOUR_OF_DAY ), mStart.get( Calendar.MINUTE ), true );
				break;

			case DATE_STOP_DIALOG_ID:
				lDialog = new DatePickerDialog( this, 
          mEndDateSetListener, mEnd.get( Calendar.YEAR ), mEnd.get( Calendar.MONTH ), mEnd.get( Calendar.DAY_OF_MONTH ) );
				break;

			case TIME_STOP_DIALOG_ID:
				lDialog = new TimePickerDialog( this, 
          mEndTimeSetListener, mEnd.get( Calendar.HOUR_OF_DAY ), mEnd.get( Calendar.MINUTE ), true );
				break;
		}
		return lDialog;
	}

  ///////////////////////////////////////////////////////////////////////////
  @Override
  public void onCreate( Bundle aSavedInstanceState )
  {
    super.onCreate( aSavedInstanceState );
    // An accepted or rejected invitation sends its reply from the save button.
    ObUtils.allowNetworkOnUi();
    setContentView( R.layout.event );

	  // Assigned before updateDisplay can run from onStart or the spinner listener, since both use
	  // it.
	  mAgent = EventAgent.getInstance( this );
		// The action bar exists only from API 11, so the up arrow is enabled only there.
		if( Build.VERSION.SDK_INT >= 11 )
		{
			setUpEnabled();
 		}
 
    Intent lIntent = getIntent();
    String lVar    = lIntent.getStringExtra( "var" );
    if( lVar != null )
    {
      // The "var" parts are day, zero-based month and year, in the order Calendar.set(year, month,
      // day) needs below. A short or non-numeric string throws here.
      String[] lValues = lVar.split( "\\." );
      // Only the date changes; the hour and minute stay those of the current time unless "time"
      // follows.
      mCalendar.set( Integer.parseInt( lValues[ 2 ] ),
                     Integer.parseInt( lValues[ 1 ] ),
                     Integer.parseInt( lValues[ 0 ] ) );
    }
    String lTime = lIntent.getStringExtra( "time" );
    if( lTime != null )
    {
      // Expects "HH:mm", e.g. "09:30" gives hour 9, minute 30; seconds stay from the current time.
      String[] lValues = lTime.split( ":" );
      mCalendar.set( Calendar.HOUR_OF_DAY, Integer.parseInt( lValues[ 0 ] ) );
      mCalendar.set( Calendar.MINUTE, Integer.parseInt( lValues[ 1 ] ) );
    }

    mListType = lIntent.getIntExtra( "type", -1 );
    // Clones, so picker edits to start or end never move mCalendar, the key used to reload the
    // event.
    mStart    = (Calendar) mCalendar.clone();
    mEnd      = (Calendar) mCalendar.clone();
    
    mType = (Spinner) findViewById( R.id.type );
    // With no "type" extra (-1) the spinner keeps its layout default.
    if( mListType >= 0 )
    {
    	mType.setSelection( mListType & LISTMASK );
    }
    mType.setOnItemSelectedListener( new OnItemSelectedListener()
    {
      public void onItemSelected( AdapterView<?> aParent, View aView, int aPos, long aId )
      {
        // A user's type choice reloads the event at mCalendar for that position. A change made by
        // updateDisplay is skipped once through mInhibit.
        if( !mInhibit )
        {
          updateDisplay( mAgent.getSelected( mCalendar, aPos ) );
        }
        mInhibit = false;
      }

      public void onNothingSelected( AdapterView<?> aParent )
      {
        // Do nothing.
      }
    } );
    mSubject = (EditText) findViewById( R.id.subject );
    mStartDateBtn = (Button) findViewById( R.id.startdate );
    mStartTimeBtn = (Button) findViewById( R.id.starttime );
    mEndDateBtn = (Button) findViewById( R.id.enddate );
    mEndTimeBtn = (Button) findViewById( R.id.endtime );
    mCategory   = (Spinner) findViewById( R.id.category );
    mWhere      = (EditText) findViewById( R.id.where );
    mBody       = (ObEditText) findViewById( R.id.body );
    // Starts with an empty HTML body until updateDisplay fills it.
    mBody.setHtml( "" );
    mRepeat     = (CheckBox) findViewById( R.id.repeat );
    mNotify     = (CheckBox) findViewById( R.id.notify );

    mStartDateBtn.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
        showDialog( DATE_START_DIALOG_ID );
      }
    } );
    mStartTimeBtn.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
        showDialog( TIME_START_DIALOG_ID );
      }
    } );

    mEndDateBtn.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
        showDialog( DATE_STOP_DIALOG_ID );
      }
    } );
    mEndTimeBtn.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
        showDialog( TIME_STOP_DIALOG_ID );
      }
    } );
  }

  ///////////////////////////////////////////////////////////////////////////
  private DatePickerDialog.OnDateSetListener mStartDateSetListener =
      new DatePickerDialog.OnDateSetListener()
    {
      public void onDateSet( DatePicker aView, int aYear, int aMonth, int aDay )
      {
        // Changes only the date; the hour and minute already in mStart are kept.
        mStart.set( aYear, aMonth, aDay );

				updateStartDateDisplay();
       }
    };

  ///////////////////////////////////////////////////////////////////////////
  private TimePickerDialog.OnTimeSetListener mStartTimeSetListener =
      new TimePickerDialog.OnTimeSetListener()
    {
      public void onTimeSet( TimePicker aView, int aHourOfDay, int aMinute )
      {
        // Changes only hour and minute; the date in mStart is kept.
        mStart.set( Calendar.HOUR_OF_DAY, aHourOfDay );
        mStart.set( Calendar.MINUTE, aMinute );

				updateStartTimeDisplay();
      }
    };

  ///////////////////////////////////////////////////////////////////////////
  private DatePickerDialog.OnDateSetListener mEndDateSetListener =
      new DatePickerDialog.OnDateSetListener()
    {
      public void onDateSet( DatePicker aView, int aYear, int aMonth, int aDay )
      {
        // Changes only the date of mEnd, keeping its time.
        mEnd.set( aYear, aMonth, aDay );

				updateEndDateDisplay();
      }
    };

  ///////////////////////////////////////////////////////////////////////////
  private TimePickerDialog.OnTimeSetListener mEndTimeSetListener =
      new TimePickerDialog.OnTimeSetListener()
    {
      public void onTimeSet( TimePicker aView, int aHourOfDay, int aMinute )
      {
        // Changes only the time of mEnd, keeping its date.
        mEnd.set( Calendar.HOUR_OF_DAY, aHourOfDay );
        mEnd.set( Calendar.MINUTE, aMinute );

				updateEndTimeDisplay();
      }
    };

  ///////////////////////////////////////////////////////////////////////////
  @Override
  public void onStart()
  {
    super.onStart();
    // Refills every field each time the activity starts. -1 is passed in place of a spinner
    // position.
    updateDisplay( mAgent.getSelected( mCalendar, -1 ) );
  }

  ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onPause()
  {
    super.onPause();

    // commit writes the agent settings and the sound flag synchronously.
    SharedPreferences.Editor lPrefs = PreferenceManager.getDefaultSharedPreferences( this ).edit();
    mAgent.save( lPrefs );
    lPrefs.putBoolean( EVENTSOUND,  Agents.mSound );
    lPrefs.commit();
  }

  ///////////////////////////////////////////////////////////////////////////
  @Override
  protected void onResume()
  {
    super.onResume();
    SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences( this );
    // The sound flag defaults to false when never saved.
    mAgent.restore( lPrefs );
  	Agents.mSound = lPrefs.getBoolean( EVENTSOUND, false );
  }

  ///////////////////////////////////////////////////////////////////////////
  public boolean onCreateOptionsMenu( Menu aMenu )
  {
    MenuInflater lInflater = getMenuInflater();
    lInflater.inflate( R.menu.edit, aMenu );
    return super.onCreateOptionsMenu( aMenu );
  }

  ///////////////////////////////////////////////////////////////////////////
  public boolean onOptionsItemSelected( MenuItem aItem )
  {
    boolean lResult = true;

    switch( aItem.getItemId() )
    {
      // The action bar's up arrow opens the same save dialog as the back key.
      case android.R.id.home:
		  	eventDialog();
		  	break;

      case R.id.next:
      	mBody.findNext();
      	break;

      case R.id.find:
      	mBody.findReplaceDialog( false );
      	break;

      case R.id.replace:
      	mBody.findReplaceDialog( true );
      	break;

      case R.id.picture:
				// Only starts the picker; the file is added later in onActivityResult. The body's
				// selection is cleared and redrawn right away.
				getRefFile( null, PICK_FILE );
				mBody.selectNone();
				mBody.invalidate();
      	break;

      case R.id.link:
				mBody.linkDialog( null, null );
				mBody.invalidate();
      	break;

      default:
        lResult = super.onOptionsItemSelected( aItem );
    }
    return lResult;
  }

	///////////////////////////////////////////////////////////////////////////
  @Override
  public void onActivityResult( int aRequestCode, int aResultCode, Intent aIntent )
  {
    super.onActivityResult( aRequestCode, aResultCode, aIntent );

    // A picker that returns no intent leaves the body untouched.
    if( aIntent != null )
    {
    	if( aRequestCode == PICK_FILE )
    	{
				// E.g. a file URI whose path is "/sdcard/a.png" yields that path.
				Uri    lUri    = aIntent.getData();
				String lFile   = ( lUri != null ) ? lUri.getPath() : null;
				// Falls back to a "file" extra when there is no URI or it has no path; with neither
				// the body is left unchanged.
				if( lFile == null )
				{
					lFile = aIntent.getStringExtra( "file" );
				}
				if( lFile != null )
				{
					// setRefFile applies the size limit before the file reaches the body.
					setRefFile( lFile, aRequestCode );
				}
			}
    }
  }

	///////////////////////////////////////////////////////////////////////////
	public boolean onKeyDown( int aKeyCode, KeyEvent aEvent )
	{
		boolean lResult = true;
		// Handle presses on the back button.

		if( aKeyCode == KeyEvent.KEYCODE_BACK )
		{
		  // The key is consumed (true is returned), so the activity closes only through a dialog
		  // button.
		  eventDialog();
		}
		else
		{
			lResult = super.onKeyDown( aKeyCode, aEvent );
		}
		return lResult;
	}

  ///////////////////////////////////////////////////////////////////////////
  private void eventDialog()
  {
    // A new dialog is built on every call, so its controls always reflect the current checkboxes
    // and fields.
    final Dialog lDialog = new Dialog( this );
    lDialog.setContentView( R.layout.eventdlg );
    lDialog.setCancelable( true );

    // The repeat controls are shown and preset only when the repeat box is ticked.
    if( mRepeat.isChecked() )
    {
    	LinearLayout lCtl = (LinearLayout) lDialog.findViewById( R.id.repeatctl );
    	lCtl.setVisibility( View.VISIBLE );

      ArrayAdapter<CharSequence> lAdapter =
        ArrayAdapter.createFromResource( this, R.array.repeatperiod, android.R.layout.simple_spinner_item );
      Spinner lRepeats = (Spinner) lDialog.findViewById( R.id.repeats );
      lRepeats.setAdapter( lAdapter );
      // mRepeated picks the repeat period entry and mDelay the delay entry.
      lRepeats.setSelection( mRepeated );
      ( (Spinner) lDialog.findViewById( R.id.delay ) ).setSelection( mDelay );
    }

    // The pre-warning spinner is shown and preset only when the notify box is ticked.
    if( mNotify.isChecked() )
    {
    	LinearLayout lCtl = (LinearLayout) lDialog.findViewById( R.id.prewarnctl );
    	lCtl.setVisibility( View.VISIBLE );

      ArrayAdapter<CharSequence> lAdapter =
        ArrayAdapter.createFromResource( this, R.array.warningtime, android.R.layout.simple_spinner_item );
      Spinner lPreWarn  = (Spinner) lDialog.findViewById( R.id.prewarn );
      lPreWarn.setAdapter( lAdapter );
      lPreWarn.setSelection( mWarnings );
    }

    RadioGroup lUpdate  = (RadioGroup) lDialog.findViewById( R.id.pending );
    int        lTypePos = mType.getSelectedItemPosition();
    // The pending-answer radio group is shown for type positions 4, 5 and 6, but pendingHandled
    // acts only on position 4.
    if( ( lTypePos == 4 ) || ( lTypePos == 5 ) || ( lTypePos == 6 ) )
    {
    	lUpdate.setVisibility( View.VISIBLE );
    }

    ImageButton lSave = (ImageButton)lDialog.findViewById( R.id.save );
    lSave.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
		    // Runs first so that preSave and the save call see the values just chosen in the
		    // dialog.
		    setControl( lDialog );
		    if( !pendingHandled( lDialog ) )
		    {
	        // preSave returns {pre-warning, delay}; save takes the delay (index 1) before the
	        // pre-warning (index 0).
	        int[] lData = preSave();
	        mAgent.save( mSelected, mSubject.getText().toString(), (int)mType.getSelectedItemId(),
	                     (int)mCategory.getSelectedItemId(), mWhere.getText().toString(),
	                     mBody.getHtml(),
	         
	                     mStart, mEnd, lData[ 1 ], lData[ 0 ], mRepeated );
		    }
	      lDialog.dismiss();
        // The activity closes whether or not anything was saved.
        finish();
      }
    } );
    ImageButton lSend = (ImageButton)lDialog.findViewById( R.id.send );
    lSend.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
		    setControl( lDialog );
		    if( !pendingHandled( lDialog ) )
		    {
	        int[] lData = preSave();
	        mAgent.save( mSelected, mSubject.getText().toString(), (int)mType.getSelectedItemId(),
	                     (int)mCategory.getSelectedItemId(), mWhere.getText().toString(),
	                     mBody.getHtml(),
	         
	                     mStart, mEnd, lData[ 1 ], lData[ 0 ], mRepeated );
	        // After saving, RxdAction is started with the event id, its subject and R.id.send as
	        // the action.
	        Intent lIntent = new Intent().setClass( EventActivity.this, RxdAction.class );
	        lIntent.putExtra( "selected", mSelected );
	        lIntent.putExtra( "subject", mSubject.getText().toString() );
	        lIntent.putExtra( "action", R.id.send );
	        startActivity( lIntent );
		    }
	      lDialog.dismiss();
        finish();
      }
    } );
    ImageButton lDelete = (ImageButton)lDialog.findViewById( R.id.delete );
    lDelete.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
      	lDialog.dismiss();
        // Removes the event by mSelected and closes without saving field edits.
        mAgent.delete( mSelected );
        finish();
      }
    } );
    ImageButton lCancel = (ImageButton)lDialog.findViewById( R.id.cancel );
    lCancel.setOnClickListener( new OnClickListener()
    {
      public void onClick( View aView )
      {
      	// Discards all edits.
      	lDialog.dismiss();
        finish();
      }
    } );
  	lDialog.show();
  }

	///////////////////////////////////////////////////////////////////////////
	protected boolean pendingHandled( Dialog aDialog )
	{
		// Returns true when the invitation answer replaced the normal save, so callers skip their
		// own save.
		boolean lPending = false;
		int     lType    = mType.getSelectedItemPosition();

		// Only type position 4 is treated as a pending invitation.
		if( lType == 4 )
		{
      RadioGroup lUpdate = (RadioGroup) aDialog.findViewById( R.id.pending );
      int        lRadio  = lUpdate.getCheckedRadioButtonId();
      // Accept first stores the event with type -1 and a repeat count of 1, then sends ACCEPT. Any
      // other state, including no radio checked (-1), sends REJECT without saving.
      if( lRadio == R.id.accept )
      {
        int[] lData  = preSave();
        mAgent.save( mSelected, mSubject.getText().toString(), -1,
                     (int)mCategory.getSelectedItemId(), mWhere.getText().toString(),
                     mBody.getHtml(), mStart, mEnd, lData[ 1 ], lData[ 0 ], 1 );
        mAgent.respond( mSelected, EventAgent.ACCEPT );
      }
      else
      {
        mAgent.respond( mSelected, EventAgent.REJECT );
      }
      lPending = true;
		}
		return lPending;
	}

	///////////////////////////////////////////////////////////////////////////
	protected void setControl( Dialog aDialog )
	{
    // Copies the three dialog spinner positions into mRepeated, mDelay and mWarnings, for preSave
    // and save to read.
    Spinner lRepeats = (Spinner) aDialog.findViewById( R.id.repeats );
    setRepeated( lRepeats.getSelectedItemPosition() );

    Spinner lDelay = (Spinner) aDialog.findViewById( R.id.delay );
    setDelay( lDelay.getSelectedItemPosition() );

    Spinner lPreWarn = (Spinner) aDialog.findViewById( R.id.prewarn );
    setWarning( lPreWarn.getSelectedItemPosition() );
	}

  ///////////////////////////////////////////////////////////////////////////
  private void updateDisplay( Cursor aCursor )
  {
    // Stays false for a null cursor or one with no rows; either case falls through to the defaults
    // below.
    boolean lFilled = false;

    if( aCursor != null )
    {
      if( aCursor.moveToFirst() )
      {
        // Columns are read by the index constants on EventAgent.
        int lTypePos = aCursor.getInt( EventAgent.TYPE );
        mSelected    = aCursor.getInt( EventAgent.ID );

        // Marks a type change by this fill, so the spinner listener does not reload; an unchanged
        // type brings no selection call, so nothing is marked.
        mInhibit = ( mType.getSelectedItemPosition() != lTypePos );
        mType.setSelection( lTypePos );
        mSubject.setText( aCursor.getString( EventAgent.SUBJECT ) );
        // Stored timestamps are turned into millis for the two calendars.
        Date lTemp = DbTool.getTimeStamp( aCursor, EventAgent.START );
        mStart.setTimeInMillis( lTemp.getTime() );
        lTemp   = DbTool.getTimeStamp( aCursor, EventAgent.STOP );
        mEnd.setTimeInMillis( lTemp.getTime() );
        mCategory.setSelection( aCursor.getInt( EventAgent.CATEGORY ) );
        mWhere.setText( aCursor.getString( EventAgent.AT ) );
        mBody.setHtml( aCursor.getString( EventAgent.BODY ) );
        // Stored notify and repeat values pass through EventAgent.findWarning and findRepeat
        // before being kept.
        mWarnings = EventAgent.findWarning( aCursor.getInt( EventAgent.NOTIFY ) );
        mDelay    = EventAgent.findRepeat( aCursor.getInt( EventAgent.REPEAT ) );
        mRepeated = 1;
        // A box is ticked only for a value above 0, so position 0 counts as off.
        mRepeat.setChecked( ( mDelay > 0 ) );
        mNotify.setChecked( ( mWarnings > 0 ) );
        lFilled = true;
      }
      // Closed whether or not a row was read.
      aCursor.close();
    }
    if( !lFilled )
    {
      // 0 marks a new event for the later save.
      mSelected = 0;

      mSubject.setText( "" );
      int lTypePos = mType.getSelectedItemPosition();

      // Fresh clones drop any picker edits, so a new event starts at the requested time.
      mStart = (Calendar) mCalendar.clone();
      mEnd   = (Calendar) mCalendar.clone();
      // Type positions 1 and 2 span 08:00 to 18:00 on the requested day. Any other type lasts one
      // hour; e.g. 14:30 ends at 15:30, and 23:30 ends at 00:30 the next day.
      if( ( lTypePos == 1 ) || ( lTypePos == 2 ) )
      {
        mStart.set( Calendar.HOUR_OF_DAY, 8 );
        mStart.set( Calendar.MINUTE, 0 );
        mEnd.set( Calendar.HOUR_OF_DAY, 18 );
        mEnd.set( Calendar.MINUTE, 0 );
      }
      else
      {
	    	mEnd.add( Calendar.HOUR_OF_DAY, 1 );
      }
      mCategory.setSelection( 0 );
      mWhere.setText( "" );
      mBody.setHtml( "" );
  		mRepeat.setChecked( false );
  		mNotify.setChecked( false );
  		// A new event takes the pre-warning and repeat defaults from EventAgent.
  		mWarnings = EventAgent.getWarning();
  		mDelay    = EventAgent.getRepeats();
  		mRepeated = 1;
    }
    // The button labels are refreshed in both cases.
    updateStartDateDisplay();
    updateStartTimeDisplay();
    updateEndDateDisplay();
    updateEndTimeDisplay();
  }

  ///////////////////////////////////////////////////////////////////////////
	protected void updateStartDateDisplay()
	{
		// Calendar months start at 0, so 1 is added; StartButton gets day, month and year in that
		// order.
		mStartDateBtn.setText( String.format( getResources().getString( R.string.StartButton ),
								mStart.get( Calendar.DAY_OF_MONTH ),
								mStart.get( Calendar.MONTH ) + 1,
								mStart.get( Calendar.YEAR ) ) );
	}

  ///////////////////////////////////////////////////////////////////////////
	protected void updateStartTimeDisplay()
	{
		// TimeButton gets hour of day and minute.
		mStartTimeBtn.setText( String.format( getResources().getString( R.string.TimeButton ),
								mStart.get( Calendar.HOUR_OF_DAY ),
								mStart.get( Calendar.MINUTE ) ) );
	}

  ///////////////////////////////////////////////////////////////////////////
	protected void updateEndDateDisplay()
	{
		mEndDateBtn.setText( String.format( getResources().getString( R.string.StopButton ),
								mEnd.get( Calendar.DAY_OF_MONTH ),
								mEnd.get( Calendar.MONTH ) + 1,
								mEnd.get( Calendar.YEAR ) ) );
	}

  ///////////////////////////////////////////////////////////////////////////
	protected void updateEndTimeDisplay()
	{
		mEndTimeBtn.setText( String.format( getResources().getString( R.string.TimeButton ),
								mEnd.get( Calendar.HOUR_OF_DAY ),
								mEnd.get( Calendar.MINUTE ) ) );
	}

  ///////////////////////////////////////////////////////////////////////////
  private int[] preSave()
  {
    // Returns {pre-warning, delay}: 0 for an unticked box, the agent default when ticked with a
    // value of 0 or less, else the stored value. E.g. notify ticked with mWarnings 0 gives
    // EventAgent.getWarning().
    int[]    lData   =new int[ 2 ];
		int      lDelay  = 0;
		int      lPreWarn= 0;
		// Looked up again by id; these are the same views as mRepeat and mNotify.
		CheckBox lRepeat = (CheckBox) findViewById( R.id.repeat );
		CheckBox lNotify = (CheckBox) findViewById( R.id.notify );

		if( lNotify.isChecked() )
		{
			if( mWarnings <= 0 )
			{
				lPreWarn = EventAgent.getWarning();
			}
			else
			{
				lPreWarn = mWarnings;
			}
		}
		if( lRepeat.isChecked() )
		{
			if( mDelay <= 0 )
			{
				lDelay = EventAgent.getRepeats();
			}
			else
			{
				lDelay = mDelay;
			}
		}
		lData[ 0 ] = lPreWarn;
		lData[ 1 ] = lDelay;
    return lData;
  }

  ///////////////////////////////////////////////////////////////////////////
  protected void setWarning( int aPos )
  {
    // Stores a spinner position from setControl, not a time.
    mWarnings = aPos;
  }

  ///////////////////////////////////////////////////////////////////////////
  protected void setDelay( int aPos )
  {
    mDelay = aPos;
  }

  ///////////////////////////////////////////////////////////////////////////
  protected void setRepeated( int aPos )
  {
    mRepeated = aPos;
  }

  ///////////////////////////////////////////////////////////////////////////
	public void getRefFile( String aFile, int aType )
	{
		// aType becomes the request code, so the result returns to onActivityResult as PICK_FILE.
		Intent lPicture = new Intent( Intent.ACTION_GET_CONTENT );
		lPicture.setType( "file/*" );
		startActivityForResult( lPicture, aType );
	}

  ///////////////////////////////////////////////////////////////////////////
	public boolean setRefFile( String aFile, int aType )
	{
		boolean lOk     = true;
		File    lImage  = new File( aFile );
		// File.length gives 0 for a missing file, so such a path passes the size check.
		long    lLength = lImage.length();

		// A file equal to or larger than the mail size limit is refused, and its length is shown
		// in a toast.
		if( lLength >= Agents.getMaxMailSize() )
		{
			lOk = false;
		}
		if( lOk )
		{
			mBody.setRefFile( aFile, aType );
		}
		else
		{
			String lText = getResources().getString( R.string.LargeAttach, lLength );
			Toast lToast = Toast.makeText( this, lText, Toast.LENGTH_LONG );
			lToast.show();
		}
		return lOk;
	}

  ///////////////////////////////////////////////////////////////////////////
  public void print()
       throws IOException
  {
    // Prints a header of subject, a "from: …, to: …" line and the location, joined with CRLF,
    // followed by the body's plain text.
    super.print( mSubject.getText().toString() + "\r\n" +
                 "from: " + mDateFormat.format( mStart.getTime() ) +
                 ", to: " + mDateFormat.format( mEnd.getTime() ) + "\r\n" +
                 mWhere.getText().toString(),
                 mBody.getText() );
  }

  ///////////////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void setUpEnabled()
	{
		// The annotations allow this API 11 call; onCreate calls it only when SDK_INT is 11 or
		// higher.
		getActionBar().setDisplayHomeAsUpEnabled( true );
	}
}
