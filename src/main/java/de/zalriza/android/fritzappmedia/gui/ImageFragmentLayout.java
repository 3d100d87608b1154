/*
 * A RelativeLayout that calls one optional listener when its size changes while it is shown, and
 * when a visibility change reports VISIBLE. This lets the listener redo size-dependent work once
 * real dimensions exist. Each call to the setter replaces the previous listener, and null removes
 * it.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ImageFragmentLayout extends RelativeLayout {

    private OnSizeChangedListener sizeChangedListener = null;

    public interface OnSizeChangedListener {
        void onLayoutChanged();
    }

    public ImageFragmentLayout(Context context) {
        super(context);
    }

    public ImageFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageFragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // isShown() is false if this view or any ancestor is not visible, or if it is not attached
        // to a window, so size changes of a hidden layout are not reported.
        if (sizeChangedListener != null && isShown()) {
            sizeChangedListener.onLayoutChanged();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The visibility belongs to changedView, which may be this view or an ancestor; INVISIBLE
        // and GONE never trigger the callback.
        if (sizeChangedListener != null && visibility == VISIBLE) {
            sizeChangedListener.onLayoutChanged();
        }
    }
}
