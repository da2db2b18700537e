/*
 * A white surface in each event row that draws a red marker while the event is running today. The
 * marker's height matches how much of the event has passed. The adapter sets the date and time
 * strings and calls invalidate, and onDraw compares them with today's date as captured when the
 * view was created.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventCellView extends SurfaceView {
    public String dateStr;
    public String fromStr;
    public String toStr;
    private Paint lineColor;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private SimpleDateFormat datetimef = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * This is captured once at construction, so a view kept past midnight still compares against
     * the day it was created.
     */
    String todayStr = sdf.format(new Date());

    public EventCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EventCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventCellView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        lineColor = new Paint();
        lineColor.setColor(Color.RED);
        lineColor.setStrokeWidth(3.0f);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn unless the row's date equals today, which also covers a dateStr that is
        // still null.
        if (todayStr.equals(dateStr)) {
            try {
                long time;
                Date fromDate;
                Date toDate;

                // The event strings carry only hours and minutes, so both are joined to today's
                // date, and times that cannot be parsed just skip the marker.
                fromDate = datetimef.parse(todayStr + " " + fromStr);
                toDate = datetimef.parse(todayStr + " " + toStr);
                time = new Date().getTime();
                if (time >= fromDate.getTime() && time <= toDate.getTime()) {
                    Rect out = new Rect();
                    getDrawingRect(out);
                    // scale the elapsed part of the event to the view height
                    time -= fromDate.getTime();
                    time *= out.height();
                    time /= (toDate.getTime() - fromDate.getTime());
                    canvas.drawLine(0, time, out.width(), time, lineColor);
                    // The two slanted lines start 6 px above and below and meet the horizontal
                    // line at the right edge, forming an arrowhead.
                    canvas.drawLine(0, time - 6, out.width(), time, lineColor);
                    canvas.drawLine(0, time + 6, out.width(), time, lineColor);
                }
            } catch (ParseException e) {
            }
        }
    }
}
