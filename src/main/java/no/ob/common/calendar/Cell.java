package no.ob.common.calendar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * One day of CalendarView: the day number in its colour, today's decoration behind it and an
 * event indicator in its upper right corner.
 */
public class Cell {
    private int mDayOfMonth=1;
    private Rect mBound=new Rect();
    private final Paint mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable mDecoration=null;
    private Drawable mAlarm=null;

    public Cell() {
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Without keepMarks the decoration and indicator of the previous day in this slot are dropped.
     */
    public void setDate(int dayOfMonth, int color, boolean keepMarks) {
        mDayOfMonth=dayOfMonth;
        mPaint.setColor(color);
        if (!keepMarks) {
            mDecoration=null;
            mAlarm=null;
        }
    }

    public void setBounds(Rect bound, int fontHeight) {
        mBound=bound;
        mPaint.setTextSize(fontHeight);
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public boolean hitTest(int x, int y) {
        return mBound.contains(x, y);
    }

    /**
     * decorate: today's decoration, drawn over the whole cell; otherwise an event indicator.
     */
    public void setAlarm(Drawable drawable, boolean decorate) {
        if (decorate)
            mDecoration=drawable;
        else
            mAlarm=drawable;
    }

    /**
     * The decoration and indicator are drawn only with marks.
     */
    public void draw(Canvas canvas, boolean marks) {
        if (marks && mDecoration!=null) {
            mDecoration.setBounds(mBound);
            mDecoration.draw(canvas);
        }
        final float y=mBound.centerY()-(mPaint.ascent()+mPaint.descent())/2;
        canvas.drawText(Integer.toString(mDayOfMonth), mBound.centerX(), y, mPaint);
        if (marks && mAlarm!=null) {
            final int size=Math.min(mBound.width(), mBound.height())/3;
            mAlarm.setBounds(mBound.right-size, mBound.top, mBound.right, mBound.top+size);
            mAlarm.draw(canvas);
        }
    }
}
