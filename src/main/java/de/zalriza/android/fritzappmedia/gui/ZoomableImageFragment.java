/*
 * Adds pinch zoom, double-tap zoom steps and one-finger panning to the parent image fragment. The
 * image matrix is a fit scale times a zoom factor, centred on a point in drawable pixels. A touch
 * listener feeds each event to a GestureDetector, a ScaleGestureDetector and a TouchPanHelper.
 * Their callbacks change zoomScale and center through zoomTo and pan, which then call the
 * inherited updateMatrix. computeFitMatrix overrides the parent's matrix calculation to apply the
 * zoom and the clamped center. Zoom and center survive recreation through the saved instance state
 * and are reset when the layout size changes.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import de.zalriza.android.fritzappmedia.prefs.DownloadImagesTask;

/**
 * An extension of ImageFragment with zooming and panning added.
 */
public class ZoomableImageFragment extends ImageFragment {
    
    /** Image scale to fill the ImageView's layout rectangle without distortion */
    private float fitScale = 1.0f;
    
    /** Factor to respond to gestures (1.0 = fill, 2.0 = showing half of the pixels */
    private float zoomScale = 1.0f;
    
    /** Image point (in drawable pixels) shown at the center of the view */
    private PointF center = null;
    
    /** Remember if zooming has been recognized, currently for double-tap */
    private boolean scaledSinceTouch = false;
    
    /** Listener to detect some clicks */
    private GestureDetector gestureDetector;
    
    /** Zoom gesture recognizer */
    private ScaleGestureDetector scaleDetector;
    
    /** Pan gesture recognizer */
    private TouchPanHelper panHelper;
    
    /**
     * Only the default image id goes into the arguments, under the key shared with the parent
     * fragment.
     */
    public static ImageFragment newInstance(final int resId) {
        ZoomableImageFragment fragment = new ZoomableImageFragment();
        Bundle args = new Bundle();
        args.putInt("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_DEFAULT_IMAGE_ID", resId);
        fragment.setArguments(args);
        return fragment;
    }
    
    public static ImageFragment newInstanceWithUri(final int defaultId, final String uri, final DownloadImagesTask.Priority prio) {
        ImageFragment fragment = newInstance(defaultId);
        fragment.getArguments().putString("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_URI", uri);
        // The priority is stored as its toString text.
        fragment.getArguments().putString("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_PRIO", prio.toString());
        return fragment;
    }
    
    /**
     * Preview variant: no default image id is set, only the preview and full image URIs.
     */
    public static ImageFragment newInstanceWithPreview(final String previewUri, final String uri, final DownloadImagesTask.Priority prio) {
        ZoomableImageFragment fragment = new ZoomableImageFragment();
        Bundle args = new Bundle();
        args.putString("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_PREVIEW_IMAGE_URI", previewUri);
        args.putString("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_URI", uri);
        args.putString("de.zalriza.android.fritzappmedia.gui.ImageFragment.ARG_IMAGE_PRIO", prio.toString());
        fragment.setArguments(args);
        return fragment;
    }
    
    private static final String SAVED_SCALE = "de.zalriza.android.fritzappmedia.gui.ZoomableImageFragment.SAVED_SCALE";
    
    private static final String SAVED_CENTER_X = "de.zalriza.android.fritzappmedia.gui.ZoomableImageFragment.SAVED_CENTER_X";
    
    private static final String SAVED_CENTER_Y = "de.zalriza.android.fritzappmedia.gui.ZoomableImageFragment.SAVED_CENTER_Y";
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Missing center keys read as 0, but a scale of 1 is not zoomed, so that center is not
            // used.
            zoomScale = savedInstanceState.getFloat(SAVED_SCALE, 1.0f);
            center = new PointF(savedInstanceState.getFloat(SAVED_CENTER_X), savedInstanceState.getFloat(SAVED_CENTER_Y));
        }
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Unzoomed views save nothing, so recreation starts at the fitting scale.
        if (isZoomed() && center != null) {
            outState.putFloat(SAVED_SCALE, zoomScale);
            outState.putFloat(SAVED_CENTER_X, center.x);
            outState.putFloat(SAVED_CENTER_Y, center.y);
        }
    }
    
    /**
     * Interpret gestures: tap, pan and zoom
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            boolean result = false;
            // While zoomed, the parent (for example a pager) is told not to take over the drag, so
            // the drag pans the image.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isZoomed()) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (gestureDetector.onTouchEvent(event)) result = true;
            if (scaleDetector.onTouchEvent(event)) result = true;
            // Pan events are used only while zoomed; otherwise drags go on to the parent.
            if (isZoomed() && panHelper.onTouchEvent(event)) result = true;
            // While zoomed, every event is consumed; otherwise only those a detector handled.
            return result || isZoomed();
        }
    };
    
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            onImageClick(imageView);
            return false;
        }
        
        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            // Steps on each double tap: below 1.75 go to 1.75, below 3 go to 3, from 3 up go back
            // to 1, which resets the zoom in zoomTo.
            float scale = 1.0f;
            if (scaledSinceTouch) {
                // after a pinch zoom, a double tap goes back to the fitting scale
                scaledSinceTouch = false;
            } else if (zoomScale < 1.75f) {
                scale = 1.75f;
            } else if (zoomScale >= 1.75f && zoomScale < 3.0f) {
                scale = 3.0f;
            }
            // The tap point is the focus, so the tapped spot moves toward the view centre.
            zoomTo(scale, new PointF(event.getX(), event.getY()));
            return true;
        }
    };
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        imageView.setOnTouchListener(touchListener);
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight,
                                       final int oldBottom) {
                // The matrix is recomputed after a layout only while the image is in its VIEW
                // state.
                if (getState() == ImageState.VIEW) {
                    updateMatrix();
                }
            }
        });
        
        gestureDetector = new GestureDetector(imageView.getContext(), gestureListener);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // The pinch factor is relative, so it multiplies the current zoom; zoomTo caps the
                // result at 5.
                zoomTo(zoomScale * detector.getScaleFactor(), null);
                scaledSinceTouch = true;
                return true;
            }
        });
        panHelper = new TouchPanHelper(new TouchPanHelper.PanListener() {
            @Override
            public void onPan(final TouchPanHelper panHelper, final float dx, final float dy) {
                pan(dx, dy);
            }
        });
        return result;
    }
    
    @Override
    protected void onLayoutSizeChanged() {
        // Zoom is reset before the parent reacts, so the new layout starts unzoomed.
        zoomScale = 1.0f;
        center = null;
        super.onLayoutSizeChanged();
    }
    
    /**
     * Is the image currently zoomed?
     */
    private boolean isZoomed() {
        // An exact compare works because every reset writes 1.0f itself.
        return zoomScale != 1.0f;
    }
    
    private void zoomTo(float scale, final PointF focus) {
        Drawable drawable = imageView.getDrawable();
        // A scale of 1 or less, or no drawable, returns to the fitting view; updateMatrix runs
        // only if something was zoomed.
        if (scale <= 1.0f || drawable == null) {
            if (isZoomed()) {
                zoomScale = 1.0f;
                center = null;
                updateMatrix();
            }
            return;
        }
        
        if (center == null) {
            // The default center is the image middle, with integer division, e.g. width 801 gives
            // 400.
            center = new PointF(drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
        }
        
        if (focus != null) {
            // The focus offset from the view centre is turned into drawable pixels by the old
            // total scale. For example, with fit 0.5 and zoom 1, a tap 200 px right of centre
            // moves the center 400 px right.
            center.offset((focus.x - imageView.getWidth() / 2.0f) / (zoomScale * fitScale), (focus.y - imageView.getHeight() / 2.0f) / (zoomScale * fitScale));
        }
        
        // Zoom is capped at 5 times the fitting scale.
        zoomScale = scale > 5.0f ? 5.0f : scale;
        updateMatrix();
    }
    
    private void pan(final float dx, final float dy) {
        if (zoomScale <= 1.0f) {
            // Panning only makes sense when zoomed in.
            // Note: the scroll distance needs to be reduced by the zoom factor!
            return;
        }
        // Screen distance divided by the total scale gives drawable pixels.
        center.offset(dx / (zoomScale * fitScale), dy / (zoomScale * fitScale));
        updateMatrix();
    }
    
    @Override
    protected Matrix computeFitMatrix(final Drawable drawable, final ViewGroup.LayoutParams params) {
        if (imageView == null || drawable == null) {
            return null;
        }
        
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // The smaller axis ratio fits the whole image. E.g. a 1000x800 layout and a 2000x1000
        // image give 0.5 and 0.8, so the image is fitted by width at 0.5.
        float scaleW = (float) imageLayout.getWidth() / width;
        float scaleH = (float) imageLayout.getHeight() / height;
        float scale;
        float w;
        float h;
        if (scaleW < scaleH) {
            fitScale = scaleW;
            scale = scaleW * zoomScale;
            w = imageLayout.getWidth();
            // The view's other side grows with the zoom, up to the layout's size on that side.
            h = Math.min(imageLayout.getHeight(), height * scale);
            if (params != null) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // Adding 0.5 rounds the view size to the nearest pixel.
                params.height = (int) (h + 0.5f);
            }
        } else {
            fitScale = scaleH;
            scale = scaleH * zoomScale;
            w = Math.min(imageLayout.getWidth(), width * scale);
            h = imageLayout.getHeight();
            if (params != null) {
                params.width = (int) (w + 0.5f);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        
        Matrix matrix = new Matrix();
        if (scale > 0) {
            // scaled is inherited state that records whether a positive scale was computed.
            scaled = true;
            
            if (!isZoomed() || center == null) {
                // not zoomed: plain scaling below
            } else {
                // left and top are half the visible area, in drawable pixels.
                float left = (w / 2.0f) / scale;
                float top = (h / 2.0f) / scale;
                
                // Clamping keeps the view inside the image. E.g. w 1000 at scale 1 gives left 500,
                // so for a 2000 px wide image the center stays between 500 and 1500.
                center.x = Math.max(center.x, left);
                center.x = Math.min(center.x, width - left);
                center.y = Math.max(center.y, top);
                center.y = Math.min(center.y, height - top);
                
                matrix.postScale(scale, scale);
                // The translation moves the center point to the view centre: a point at center.x
                // lands at left * scale, which is w / 2.
                matrix.postTranslate((left - center.x) * scale, (top - center.y) * scale);
                return matrix;
            }
        } else {
            scaled = false;
        }
        // When unzoomed, the image is only scaled from the top-left corner. A scale of 0 or less,
        // e.g. from an empty layout, sets scaled to false but still returns this matrix.
        matrix.setScale(scale, scale);
        return matrix;
    }
}
