/*
 * Turns swipe gestures on a view into clicks on a pair of previous and next buttons. attach
 * installs a touch listener that records where a press goes down and measures the displacement on
 * release; attachToPager gives two views the same buttons. A long enough move whose axis clearly
 * dominates picks next (leftward or upward) or previous, and that button is clicked only while it
 * is shown and enabled. Each listener keeps its own down-point state between the down and up
 * events.
 */
package controles;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import pos.bralato.AppLog;

public final class BotoneraSwipeNavigator {
    private static boolean show_log = false;
    /**
     * Minimum swipe length in density-independent pixels, converted to pixels once per listener.
     */
    private static final int MIN_DISTANCE_DP = 48;
    /**
     * The longer axis must exceed the shorter by this factor; e.g. dx 100 and dy 90 fail because
     * 100 is below 103.5.
     */
    private static final float DOMINANT_AXIS_RATIO = 1.15f;

    private BotoneraSwipeNavigator() {
    }

    /**
     * Replaces any touch listener already set on targetView; a null target is skipped.
     */
    public static void attach(String tag, View targetView, View previousButton, View nextButton) {
        if (targetView == null) return;
        targetView.setOnTouchListener(new SwipeTouchListener(tag, previousButton, nextButton));
    }

    /**
     * Each view gets its own listener instance, so their tracking state stays separate.
     */
    public static void attachToPager(String tag, View pagerView, View gridView, View previousButton, View nextButton) {
        attach(tag, pagerView, previousButton, nextButton);
        attach(tag, gridView, previousButton, nextButton);
    }

    private static void logD(String tag, String msg) {
        if (show_log) AppLog.d(tag, msg);
    }

    private static class SwipeTouchListener implements View.OnTouchListener {
        private final String tag;
        private final View previousButton;
        private final View nextButton;
        private final int minDistancePx;
        private float downX;
        private float downY;
        private boolean tracking = false;

        SwipeTouchListener(String tag, View previousButton, View nextButton) {
            this.tag = tag == null ? "BotoneraSwipe" : tag;
            this.previousButton = previousButton;
            this.nextButton = nextButton;
            // Display density comes from the previous button, else the next; with neither, 48 is
            // used directly as pixels.
            View referenceView = previousButton != null ? previousButton : nextButton;
            int distancePx = MIN_DISTANCE_DP;
            if (referenceView != null && referenceView.getContext() != null) {
                distancePx = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        MIN_DISTANCE_DP,
                        referenceView.getResources().getDisplayMetrics());
            }
            minDistancePx = distancePx;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tracking = true;
                    downX = event.getX();
                    downY = event.getY();
                    // Returning false lets the view's own touch handling run as well.
                    return false;
                case MotionEvent.ACTION_UP:
                    // An up without a matching down, or one after a cancel, is ignored.
                    if (!tracking) return false;
                    tracking = false;
                    return handleSwipe(event.getX() - downX, event.getY() - downY);
                case MotionEvent.ACTION_CANCEL:
                    tracking = false;
                    return false;
                default:
                    return false;
            }
        }

        private boolean handleSwipe(float deltaX, float deltaY) {
            float absDx = Math.abs(deltaX);
            float absDy = Math.abs(deltaY);
            // E.g. at density 2 the threshold is 96 px, so a 90 px move is not a swipe.
            if (Math.max(absDx, absDy) < minDistancePx) return false;

            boolean horizontalMove = absDx >= absDy;
            if (horizontalMove && absDx < absDy * DOMINANT_AXIS_RATIO) return false;
            if (!horizontalMove && absDy < absDx * DOMINANT_AXIS_RATIO) return false;

            // Left or up means next; right or down means previous.
            boolean moveNext = horizontalMove ? deltaX < 0 : deltaY < 0;
            View target = moveNext ? nextButton : previousButton;
            boolean clicked = clickIfAvailable(target);
            logD(tag, (clicked ? "BotoneraSwipe " : "BotoneraSwipe ignored ") + (moveNext ? "next" : "previous"));
            // The up event is consumed once a swipe is recognized, even when the button could not
            // be clicked.
            return true;
        }

        private boolean clickIfAvailable(View button) {
            if (button == null || !button.isShown() || !button.isEnabled()) return false;
            button.performClick();
            return true;
        }
    }
}
