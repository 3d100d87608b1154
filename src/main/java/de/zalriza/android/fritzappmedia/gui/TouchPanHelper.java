package de.zalriza.android.fritzappmedia.gui;

import android.view.MotionEvent;

/**
 * Turns one-finger drags into pan steps. The steps are scroll distances in view pixels: the last
 * position minus the new one, so dragging to the right gives a negative dx.
 */
public class TouchPanHelper {

    public interface PanListener {
        void onPan(TouchPanHelper panHelper, float dx, float dy);
    }

    private final PanListener listener;
    private float lastX;
    private float lastY;

    public TouchPanHelper(PanListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true for the moves it reported. A finger going down or up restarts from the
     * remaining finger, so the image does not jump; moves with more than one finger (pinch) are
     * not reported.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // a finger that is being lifted no longer counts
        int index = (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
        // When the first of two fingers lifts, index 1 is the finger that stays. Otherwise index 0
        // is used.
        float x = event.getX(index);
        float y = event.getY(index);
        boolean consumed = false;
        // Example: a finger moving from x=100 to x=130 reports dx = -30.
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            listener.onPan(this, lastX - x, lastY - y);
            consumed = true;
        }
        // Updated on every event, including down and pointer up, so the next move is measured from
        // the current finger.
        lastX = x;
        lastY = y;
        return consumed;
    }
}
