package tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.code.yadview.DayViewResources;
import com.google.code.yadview.Event;
import com.google.code.yadview.EventRenderer;
import com.google.code.yadview.impl.DefaultDayViewFactory;

/**
 * Draws each agenda event as a rounded block in the event's own colour, with its title in white
 * on the first line, cut at the block's edges.
 */
public class AgdAlternateEventRenderer implements EventRenderer {

    private final DayViewResources mDayViewResources;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AgdAlternateEventRenderer(Context context, DayViewResources dayViewResources, DefaultDayViewFactory factory) {
        mDayViewResources = dayViewResources;
        // 4dp corners: 4 px at mdpi, 8 px at xhdpi.
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void drawEvent(Canvas canvas, Event event, Rect rect) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(event.getColor());
        canvas.drawRoundRect(new RectF(rect), mRadius, mRadius, mPaint);

        mPaint.setColor(mDayViewResources.getEventTextColor());
        mPaint.setTextSize(mDayViewResources.getTextSize());
        canvas.save();
        canvas.clipRect(rect);
        canvas.drawText(event.getTitle(), rect.left + mRadius, rect.top + mDayViewResources.getTextSize(), mPaint);
        canvas.restore();
    }

    /**
     * The default sizes, with white event titles to read on the coloured blocks.
     */
    public static class AlternateRendererDayViewResources extends DayViewResources {

        public AlternateRendererDayViewResources(Context context) {
            super(context);
        }

        @Override
        public int getEventTextColor() {
            return Color.WHITE;
        }
    }
}
