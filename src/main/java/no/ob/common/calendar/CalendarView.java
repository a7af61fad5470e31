/*
 * Shows one month as a 6-by-7 grid of Cell objects filled from an android MonthDisplayHelper, and
 * reports touched cells to a listener. initCells is the central step: it asks the helper for each
 * row's day numbers, colors each cell by whether it falls in the shown month and by its column,
 * records where day 1 sits, and marks today. Month navigation moves or replaces the helper, then
 * reruns initCells and invalidates. onLayout sizes the cells from the view size and onDraw paints
 * the background and then every cell. setNotification marks a date's cell through the same row and
 * column arithmetic used for today.
 */
package no.ob.common.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.sql.Timestamp;
import java.util.Calendar;

import no.ob.common.R;

/**
 * A view that displays one month at a time.
 */
public class CalendarView extends ImageView {
    /**
     * Background fill for onDraw, set in the three-argument constructor, which the other two
     * constructors reach through this(...).
     */
    private int mBkColor;
    /**
     * Holds the displayed year and month; every read of year, month and day digits comes from it,
     * and navigation moves or replaces it.
     */
    MonthDisplayHelper mHelper;
    /**
     * Row and column of day 1 of the displayed month, found by initCells; setAlarm counts dates
     * forward from this cell.
     */
    private int mFirstWeek;
    private int mFirstDay;
    
    private OnCellTouchListener mOnCellTouchListener=null;
    /**
     * One slot of the grid: the digit to show and whether it belongs to the displayed month rather
     * than a neighbouring one.
     */
    class _calendar {
        public _calendar(int day, boolean thisMonth) {
            this.day=day;
            this.thisMonth=thisMonth;
        }
        /**
         * Used for days that spill in from the previous or next month.
         */
        public _calendar(int day) {
            this (day, false);
        }
        public int day;
        public boolean thisMonth;
    }
    /**
     * Six rows of seven match the six rows asked of getDigitsForRow; the cells are created once
     * and reused for every month.
     */
    private Cell mCells[][] = new Cell[6][7];
    
    /**
     * Set to the current time at startup and changed only by setTimeInMillis; it does not decide
     * which month is shown.
     */
    private Calendar mRightNow;
    Drawable mDecoration=null;

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBkColor=Color.argb(255, 128, 128, 204);
        initCalendarView(context);
    }

    public CalendarView(Context context) {
        this(context, null);
        initCalendarView(context);
    }
    
    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initCalendarView(context);
    }

    private void initCalendarView(Context context) {
        // Drawable that initCells places on today's cell.
        mDecoration=context.getResources().getDrawable(R.drawable.today);

        mRightNow = Calendar.getInstance();
        mHelper=new MonthDisplayHelper(mRightNow.get(Calendar.YEAR),
                mRightNow.get(Calendar.MONTH));
        setupCells();
        initCells();
    }
    private void setupCells() {
        for (int i=0; i<mCells.length; i++)
            for(int j=0; j<mCells[i].length; j++)
                mCells[i][j] = new Cell();
    }
    private void initCells() {
        _calendar[][] slots = new _calendar[6][7];
        for (int week=0; week<slots.length; ++week) {
            int[] days=mHelper.getDigitsForRow(week); // 1-31
            
            for (int j=0; j<days.length; ++j) {
                if (mHelper.isWithinCurrentMonth(week, j)) {
                   slots[week][j]=new _calendar(days[j], true);
                }
                else {
                    slots[week][j]=new _calendar(days[j]);
                }
            }
        }
        for (int i=0; i<mCells.length; i++)
            for(int j=0; j<mCells[i].length; j++) {
                // A helper built from just a year and month starts weeks on Sunday, so column 0 is
                // Sunday (red) and column 6 Saturday (blue); days from other months are light grey
                // in any column.
                if (slots[i][j].thisMonth) {
                    if (j==0)
                        mCells[i][j].setDate(slots[i][j].day, Color.RED, false);
                    else if (j==6)
                        mCells[i][j].setDate(slots[i][j].day, Color.BLUE, false);
                    else
                    mCells[i][j].setDate(slots[i][j].day, Color.GREEN, false);
                }
                else
                    mCells[i][j].setDate(slots[i][j].day, Color.LTGRAY, false);
                // Only the in-month 1 counts, since a grey slot from the next month can also show
                // 1.
                if (1==slots[i][j].day && slots[i][j].thisMonth) {
                    mFirstWeek=i;
                    mFirstDay=j;  
                }
            }
        // Marks today only when today lies in the displayed month; setAlarm ignores any other
        // date.
        setAlarm(Calendar.getInstance(), mDecoration, true);
    }
    
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Width is measured after the 2-pixel shift and 12 pixels are kept off the height. For
        // example, 702 wide gives 700/7 = 100 per cell, and a 100-high cell gets a 40-pixel font
        // (2/5). The cells are drawn and hit in the view's own coordinates, not the parent's.
        right-=left;
        bottom-=top;
        left=2;
        top=-2;
        
        int cellWidth=(right-left)/7;
        int cellHeight=(bottom-top-12)/6;
        int fontheight=cellHeight*2/5;
        final Rect Bound=new Rect(left, top, left+cellWidth, top+cellHeight);
        for (int i=0; i<mCells.length; i++) {
            for(int j=0; j<mCells[i].length; j++) {
                // Each cell gets its own copy because Bound is moved on after every cell.
                mCells[i][j].setBounds(new Rect(Bound), fontheight);
                Bound.offset(cellWidth, 0);
            }
            // After seven cells, move one row down and return to the left edge.
            Bound.offset(0, cellHeight);
            Bound.left=left;
            Bound.right=left+cellWidth;
        }
                
        super.onLayout(true, left, top, left+cellWidth*7, top+cellHeight*6);
    }
    
    /**
     * Only mRightNow changes; the shown month stays whatever mHelper holds, and initCells rebuilds
     * the cells for it.
     */
    public void setTimeInMillis(long time) {
        mRightNow.setTimeInMillis(time);
        initCells();
        this.invalidate();
    }
    
    
    public int getYear() {
        return mHelper.getYear();
    }
    
    public int getMonth() {
        return mHelper.getMonth();
    }
    
    public void nextMonth() {
        mHelper.nextMonth();
        initCells();
        this.invalidate();
    }
    
    public void previousMonth() {
        mHelper.previousMonth();
        initCells();
        this.invalidate();
    }    
    public boolean firstDay(int day) {
        return day==1;
    }
    
    /**
     * Compares against the length of the displayed month, for example 29 for February of a leap
     * year.
     */
    public boolean lastDay(int day) {
        return mHelper.getNumberOfDaysInMonth()==day;
    }
    
    /**
     * Jumps the display to the current month by building a new helper; mRightNow is left as it
     * was.
     */
    public void goToday() {
        final Calendar cal=Calendar.getInstance();
        mHelper=new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
        initCells();
        this.invalidate();
    }

    /**
     * Returns the view's own Calendar object, so a caller changing it changes mRightNow.
     */
    public Calendar getDate() {
        return mRightNow;
    }

    public int getViewMonth() {
        return mHelper.getMonth();
    }
    
    public int getViewYear() {
        return mHelper.getYear();
    }

    /**
     * Implement this to allow cell hits
     * @param hit is the cell being hit
     */
    public interface OnCellTouchListener {
        public void onTouch(Cell hit);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the event goes straight to the ImageView; otherwise every cell is
        // hit-tested and each one containing the point is reported, on every event action and not
        // only on press.
        if (null!=mOnCellTouchListener) {
            for(Cell[] x : mCells) {
                for(Cell cell : x) {
                    if (cell.hitTest((int)event.getX(), (int)event.getY()))
                        mOnCellTouchListener.onTouch(cell);
                }
            }
        }
        return super.onTouchEvent(event);
    }
    /**
     * Assign a new callback for OnCellTouch events
     * 
     * @param newListener the new callback
     */
    public void setOnCellTouchListener(OnCellTouchListener newListener) {
        mOnCellTouchListener=newListener;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
            // Fills the whole canvas with mBkColor over the image drawn by super, then the cells
            // paint on top.
            canvas.drawColor(mBkColor);
        for(final Cell[] x : mCells) {
            for(final Cell cell : x) {
                cell.draw(canvas, true);
            }
        }
    }
    /**
     * Converts the timestamp through a Calendar in the default time zone; dates outside the
     * displayed month are dropped by setAlarm, and the mark is set without decoration.
     */
    public void setNotification(Timestamp date, Drawable boxcolor) {
        final Calendar cal=Calendar.getInstance();

        cal.setTimeInMillis(date.getTime());
        setAlarm(cal, boxcolor, false);
    }
    private void setAlarm(Calendar date, Drawable boxcolor, boolean decorate) {
        if ((date.get(Calendar.YEAR)==mHelper.getYear()) &&
                (date.get(Calendar.MONTH)==mHelper.getMonth())) {
                // dd is the date's zero-based offset from the start of row mFirstWeek. With day 1
                // in column 3 of row 0, the 15th gives dd = 15 + 3 - 1 = 17, so row 17/7 = 2 and
                // column 17 % 7 = 3.
                final int dd=date.get(Calendar.DAY_OF_MONTH)+mFirstDay-1;
                final int r=mFirstWeek+dd/7;
                final int c=dd % 7;
                mCells[r][c].setAlarm(boxcolor, decorate);
            }
    }
}
