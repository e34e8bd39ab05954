/*
 * Draws the calendar day grid with two extra layers on top of the default grid. One is a
 * translucent dark band over the first hour rows of every day column. The other is a set of dashed
 * lines halfway between hour lines, drawn only when hours are tall enough.
 */
package tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.google.code.yadview.DayViewRenderer;
import com.google.code.yadview.DayViewResources;
import com.google.code.yadview.impl.DefaultDayViewRenderer;

public class AgdAlternateDayViewRenderer extends DefaultDayViewRenderer implements DayViewRenderer {

	public AgdAlternateDayViewRenderer(DayViewResources dayViewResources) {
		super(dayViewResources);
	}
	
	@Override
	  public void drawGridLines(Canvas canvas, Paint paint, int[] columnBoundaries, float startX, float startY, int hourHeight) {
		super.drawGridLines(canvas, paint, columnBoundaries, startX, startY, hourHeight);
		
		// Each hour row spans its height plus the gap, e.g. an hourHeight of 60 with a gap of 1
		// gives 61.
		float heightPerHour = hourHeight + mDayViewResources.getHourGap();
		
		// Shade the night hours (0h to 6h) of each day column
		for (int j=0; j<columnBoundaries.length - 1; j++) {
			int left = columnBoundaries[j];
			int right = columnBoundaries[j+1];
			float y = 0;
		    
			for (int i=0; i <= 24; i++) {
				// y advances in truncated integer steps, so every row starts on a whole pixel.
				int nextY = (int) (y + heightPerHour);
			
				// Rows 0 through 6 are shaded, which is seven rows, e.g. at 50 per hour the band
				// runs from y 0 to 350.
				if(i <= 6) {
					Paint nightPaint = new Paint();
					nightPaint.setColor(Color.BLACK);
					nightPaint.setStyle(Paint.Style.FILL);
					nightPaint.setAlpha(25);
					canvas.drawRect(new Rect(left, (int) y, right, nextY), nightPaint);
				}
				y = nextY;
			}
		}
		
		// Dashed half-hour lines when hours are tall enough
		if(heightPerHour > 70) {
			int start_x = columnBoundaries[0];
			int end_x = columnBoundaries[columnBoundaries.length - 1];
			float y = 0;
			
			Paint dashPaint = new Paint();
			dashPaint.setColor(Color.LTGRAY);
			dashPaint.setStyle(Paint.Style.STROKE);
			dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
			
			for (int i = 0; i <= 24; i++) {
				int nextY = (int) (y + heightPerHour);
				// This is the midpoint of the hour row, e.g. y 0 and nextY 80 give 40.
				float current = (y + nextY)/(float) 2.0;
				Path dashPath = new Path();
				dashPath.moveTo(start_x, current);
				dashPath.lineTo(end_x, current);
				dashPath.close();
				canvas.drawPath(dashPath, dashPaint);
				y = nextY;
			}
		}
	}

}
