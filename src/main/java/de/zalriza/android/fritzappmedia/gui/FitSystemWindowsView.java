package de.zalriza.android.fritzappmedia.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import de.zalriza.fundamentals.logger.Logger;

/**
 * This view inserts additional margins if the system window insets would overlap the contents inside this view.
 */
public class FitSystemWindowsView extends FrameLayout {

    /**
     * Constructs a Panel
     *
     * @param context Context
     * @param attrs   AttributeSet
     * @param defStyle Default style attribute
     */
    public FitSystemWindowsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyInsetsListener();
    }

    /**
     * Constructs a Panel
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public FitSystemWindowsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyInsetsListener();
    }

    /** Constructs a Panel
     *
     * @param context Context
     */
    public FitSystemWindowsView(Context context) {
        super(context);
        applyInsetsListener();
    }

    private void applyInsetsListener() {
        // On API 21 and later the insets listener replaces fitSystemWindows handling; below that,
        // fitSystemWindows applies the margins instead, so each path runs on only one platform
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Apply the system window insets (or none) as margins of this view
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // With no system window insets the margins are reset to zero, so margins from
                    // an earlier inset pass do not stay behind.
                    if (insets.hasSystemWindowInsets()) {
                        applyInsetsMargins(
                                new Rect(
                                        insets.getSystemWindowInsetLeft(),
                                        insets.getSystemWindowInsetTop(),
                                        insets.getSystemWindowInsetRight(),
                                        insets.getSystemWindowInsetBottom()
                                )
                        );
                    } else {
                        applyInsetsMargins(new Rect(0,0,0,0));
                    }
                    // The insets are returned unchanged, so children and siblings still receive
                    // them; this view only shifts itself by margins.
                    return insets;
                }
            });
        }
    }

    // Simply apply system windows insets to our margins.
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The superclass result is still returned, so consumption behaves as in FrameLayout while
        // the margins are added on top.
        boolean consumed = super.fitSystemWindows(insets);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            applyInsetsMargins(insets);
        } // else: handled by the listener set in applyInsetsListener
        return consumed;
    }

    /* Apply insets as margins to this view based on its layout params */
    private void applyInsetsMargins(Rect insets) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Margins can only be set when the parent gives MarginLayoutParams; under any other parent
        // the insets are ignored and only a warning is logged.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.leftMargin = insets.left;
            marginParams.topMargin = insets.top;
            marginParams.rightMargin = insets.right;
            marginParams.bottomMargin = insets.bottom;
            // Setting the params again is needed to request a new layout; changing the margin
            // fields alone does not relayout the view.
            setLayoutParams(marginParams);
        } else {
            Logger.warn(FitSystemWindowsView.this.getClass().getName(), "No MarginLayoutParams. Can't adopt to system window insets.");
        }
    }

}
