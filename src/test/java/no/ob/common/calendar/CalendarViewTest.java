/*
 * Checks that CalendarView draws the drawable given for an event day, and that a touch inside that
 * day's cell reaches the cell touch listener with the right day. A ColorDrawable that counts its
 * draw calls serves as the event mark.
 */
package no.ob.common.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The month view marks an event day and reports the cell that is touched.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {
    static class Mark extends ColorDrawable {
        int draws;
        @Override
        public void draw(Canvas canvas) {
            draws++;
            super.draw(canvas);
        }
    }

    @Test
    public void marksDayAndReportsTouchedCell() {
        CalendarView view=new CalendarView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 702, 612);
        Calendar cal=Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 15);
        Mark mark=new Mark();
        // Day 15 exists in every month, so setting it never rolls the date into another month,
        // whatever today's date is.
        view.setNotification(new Timestamp(cal.getTimeInMillis()), mark);
        view.draw(new Canvas(Bitmap.createBitmap(702, 612, Bitmap.Config.ARGB_8888)));
        assertTrue(mark.draws>0);

        final List<Integer> touched=new ArrayList<Integer>();
        view.setOnCellTouchListener(cell -> touched.add(cell.getDayOfMonth()));
        // The mark's bounds are where it was last drawn, inside day 15's cell, so their centre is
        // a point of that cell.
        Rect r=mark.getBounds();
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        assertEquals(List.of(15), touched);
    }
}
