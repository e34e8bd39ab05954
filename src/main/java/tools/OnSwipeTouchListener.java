/*
 * Turns touches on a view into swipe callbacks: onTouch passes each event to a GestureDetector
 * whose inner listener sorts flings by main axis, distance and speed. onSwipeLeft and onSwipeRight
 * are public no-ops that a subclass can override. onSwipeTop and onSwipeBottom are private and
 * empty, so vertical swipes have no effect.
 */
package tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

// on swipe vertical et horizontal sur un objet
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestDetc;

    public OnSwipeTouchListener(Context ctx) {
        gestDetc = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestDetc.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private void onSwipeTop() {
    }

    private void onSwipeBottom() {
    }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float DiffY = e2.getY() - e1.getY();
                float DiffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis. With dx=150, dy=-40 and velocityX=500,
                // both thresholds (100 px, 100 px/s) pass and dx>0 calls onSwipeRight; a dx of 80
                // calls nothing.
                if (Math.abs(DiffX) > Math.abs(DiffY)) {
                    if (Math.abs(DiffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (DiffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(DiffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (DiffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }
                    }
                }
                // true is returned even when no threshold is met; only an exception, such as a
                // null start event, returns false.
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
