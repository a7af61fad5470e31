/*
 * Edits one task: a subject, category and priority spinners, start and due dates, and an HTML
 * body. onCreate takes the TaskAgent singleton and the "selected" position from the intent. For a
 * position of 0 or more, updateDisplay copies the agent's row into the widgets; otherwise the
 * fields stay empty and both dates are the current time. The date buttons open DatePickerDialogs
 * through showDialog and onCreateDialog; their listeners write into mStart or mStop and relabel
 * the button. The back key and the home action both gather the widget values and open the
 * inherited quitDialog.
 */
package no.ob.mail.task;

import android.app.DatePickerDialog;
import android.app.Dialog;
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

public class Task extends ObMessageActivity {
    //-------------------------------------------------------------------------------------------
    protected static final int DATE_START_DIALOG_ID = 0;
    /**
     * These ids are passed to showDialog by the date buttons and matched in onCreateDialog.
     */
    protected static final int DATE_STOP_DIALOG_ID = 1;
    private Button mStartBtn;
    private Button mStopBtn;

    private EditText mName;
    private Spinner mCategory;    
    private Spinner mPriority;    
    
    /**
     * A value of -1 marks a new task, and TaskAgent.save then inserts instead of updating.
     */
    private int mPosition = -1;
    
    /**
     * Both calendars start at the current time and are overwritten only when an existing row is
     * loaded.
     */
    Calendar mStart = Calendar.getInstance();
    Calendar mStop = Calendar.getInstance();
    
    //-------------------------------------------------------------------------------------------
    private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Calendar.set(year, month, day) keeps the hour and minute. The picker's month is
            // 0-based, like Calendar.MONTH.
            mStart.set(year, monthOfYear, dayOfMonth);
            updateStartDisplay();
        }
    };

    //-------------------------------------------------------------------------------------------
    private DatePickerDialog.OnDateSetListener mStopDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mStop.set(year, monthOfYear, dayOfMonth);
            updateStopDisplay();
        }
    };

    //-------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Null is returned for any id other than the two date ids.
        Dialog D = null;
        switch (id) {
        case DATE_START_DIALOG_ID:
            // Android caches dialogs created here, so later showDialog calls reuse this picker
            // instead of reading mStart again.
            D = new DatePickerDialog(this, mStartDateSetListener,
                    mStart.get(Calendar.YEAR), mStart.get(Calendar.MONTH),
                    mStart.get(Calendar.DAY_OF_MONTH));
            break;
            
        case DATE_STOP_DIALOG_ID:
            D = new DatePickerDialog(this, mStopDateSetListener,
                    mStop.get(Calendar.YEAR), mStop.get(Calendar.MONTH),
                    mStop.get(Calendar.DAY_OF_MONTH));
            break;
        }
        return D;
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task);
        // mAgent must be set before updateDisplay below and before quitDialog runs.
        mAgent = TaskAgent.getInstance(this);
        
        DisplayMetrics outMetrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        // HtmlStr is configured before mText.setHtml is first called a few lines down.
        HtmlStr.timeouts(3000, 3000);
        HtmlStr.setMetrics(this);
        HtmlStr.setPictureDir(Agents.getMailPictureDir());
        
        mPosition = getIntent().getIntExtra("selected", -1);

        mName = (EditText)findViewById(R.id.name);
        mCategory = (Spinner)findViewById(R.id.category);
        mPriority = (Spinner)findViewById(R.id.priority);
        mText = (ObEditText)findViewById(R.id.text);
        // The body starts empty for a new task; updateDisplay replaces it when a row is loaded.
        mText.setHtml("");
        
        mStartBtn = (Button)findViewById(R.id.start);
        mStopBtn = (Button)findViewById(R.id.stop);
        // The cast is needed because mAgent is declared as NTAgents. getSelected returns null for
        // -1, and updateDisplay still labels both buttons, so the buttons must be looked up before
        // this call.
        updateDisplay(((TaskAgent)mAgent).getSelected(mPosition));
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(DATE_START_DIALOG_ID);
            }
        });
        mStopBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDialog(DATE_STOP_DIALOG_ID);
            }
        });
    }

    //-------------------------------------------------------------------------------------------
    // General quit/save dialog
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        boolean retval = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not finish the activity directly; only the buttons in quitDialog finish
            // it.
            quitDialog(mPosition, mName.getText().toString(), (int)mCategory.getSelectedItemId(),
                    (int)mPriority.getSelectedItemId(), mStart, mStop, mText.getHtml());
        } else {
            retval = super.onKeyDown(keyCode, msg);
        }
        return retval;
    }

    //-------------------------------------------------------------------------------------------
    // Handles item selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            quitDialog(mPosition, mName.getText().toString(), (int)mCategory.getSelectedItemId(),
                    (int)mPriority.getSelectedItemId(), mStart, mStop, mText.getHtml());
            break;
        default:
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
        
    //-------------------------------------------------------------------------------------------
    // Fill the fields from the selected row and update the date buttons
    private void updateDisplay(Cursor rs) {
        if (rs != null) {
            // The first moveToNext lands on the single row for the id; if there is none, every
            // field keeps its current value.
            if (rs.moveToNext()) {
                mName.setText(rs.getString(TaskAgent.SUBJECT));
                mCategory.setSelection(rs.getInt(TaskAgent.CATEGORY));
                mPriority.setSelection(rs.getInt(TaskAgent.PRIORITY));
                // START and STOP are converted from stored timestamps into milliseconds for the
                // calendars.
                mStart.setTimeInMillis(DbTool.getTimeStamp(rs, TaskAgent.START).getTime());
                mStop.setTimeInMillis(DbTool.getTimeStamp(rs, TaskAgent.STOP).getTime());
                String body = rs.getString(TaskAgent.BODY);
                if (body == null) {
                    body = "";
                }
                mText.setHtml(body);
            }
            // The cursor is closed here whether or not a row was found, so the caller must not
            // reuse it.
            rs.close();
        }
        updateStartDisplay();
        updateStopDisplay();
    }
    
    //-------------------------------------------------------------------------------------------
    protected void updateStartDisplay() {
        // The format receives day, month and year in that order. Calendar.MONTH is 0-based, so a
        // month index of 2 is shown as 3.
        mStartBtn.setText(String.format(getResources().getString(R.string.StartButton), 
                mStart.get(Calendar.DAY_OF_MONTH) , mStart.get(Calendar.MONTH) + 1, mStart.get(Calendar.YEAR) ));
    }

    //-------------------------------------------------------------------------------------------
    protected void updateStopDisplay() {
        mStopBtn.setText(String.format(getResources().getString(R.string.StopButton), 
                mStop.get(Calendar.DAY_OF_MONTH) , mStop.get(Calendar.MONTH) + 1, mStop.get(Calendar.YEAR) ));
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void print() throws IOException {
        // The printout title is the subject, a CRLF, then the from and to dates in the inherited
        // mDateFormat; the body text follows as the second argument.
        super.print(mName.getText().toString() + "\r\nfrom: " +  mDateFormat.format(mStart.getTime())
                + ", to: " + mDateFormat.format(mStop.getTime()), mText.getText());
    }
}
