/*
 * Draws a blurred rounded-rectangle shadow behind each visible child of a RelativeLayout.
 * initShadow renders one shadow bitmap at construction; onDraw stretches it to each child's size,
 * shifts it down and right in proportion to shadowDepth and applies the child's transform matrix.
 * setShadowDepth changes both the offset and the paint alpha, then redraws.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ShadowLayout extends RelativeLayout {

    // Some constants
    final static RectF baseRect = new RectF(0.f, 0.f, 200.f, 200.f);
    final static float SHADOW_SIZE = 6f;
    final static int SHADOW_OFFSET = (int)SHADOW_SIZE;
    /**
     * The bitmap is 212 by 212: the 200-pixel base shape plus 6 pixels of padding on each side so
     * the blur is not clipped.
     */
    final static Rect bitmapRect = new Rect(0,0, (int)(baseRect.width() + SHADOW_OFFSET*2), (int)(baseRect.height() + SHADOW_OFFSET*2));
    /**
     * Shared by all instances; onDraw changes only right and bottom, so left and top stay 0.
     */
    static RectF destRect = new RectF(0.f,0.f,0.f,0.f);

    Paint   shadowPaint;
    Bitmap  shadowBitmap;
    float   shadowDepth;

    public ShadowLayout(Context context) {
        super(context);
        initShadow();
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initShadow();
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initShadow();
    }

    private void initShadow() {
        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.BLACK);
        shadowPaint.setStyle(Paint.Style.FILL);
        // A ViewGroup skips onDraw unless this flag is cleared, so without it no shadow would be
        // painted.
        setWillNotDraw(false);

        shadowBitmap = Bitmap.createBitmap(bitmapRect.width(), bitmapRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);
        shadowPaint.setMaskFilter(new BlurMaskFilter(SHADOW_SIZE, BlurMaskFilter.Blur.NORMAL));
        canvas.translate(SHADOW_OFFSET, SHADOW_OFFSET);
        // Corner radii are 200/40 = 5 pixels in bitmap space.
        canvas.drawRoundRect(baseRect, baseRect.width()/40, baseRect.height()/40, shadowPaint);
    }

    public void setShadowDepth(float shadowDepth) {
        if(shadowDepth != this.shadowDepth) {
            this.shadowDepth = shadowDepth;
            // Depth 0 gives alpha 250, depth 0.5 gives 175, depth 1 gives 100.
            shadowPaint.setAlpha((int) (100.f + (1.f - this.shadowDepth) * 150.f));
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for(int i=0;i<getChildCount();++i) {
            View child = getChildAt(i);

            if(child.getVisibility() == View.VISIBLE) {
                // Comparing the raw bits with zero skips only a child whose alpha is exactly
                // +0.0f.
                int alpha = Float.floatToRawIntBits(child.getAlpha());
                if(alpha != 0) {
                    // Depth 0.5 shifts the shadow 40 pixels right and down.
                    int offset = (int)(80.f * shadowDepth);
                    canvas.save();
                    canvas.translate(child.getLeft() + offset, child.getTop() + offset);
                    canvas.concat(child.getMatrix());
                    destRect.right  = child.getWidth();
                    destRect.bottom = child.getHeight();
                    // The whole padded bitmap is scaled into the child's bounds, so the blurred
                    // edge falls inside the child's size.
                    canvas.drawBitmap(shadowBitmap, bitmapRect, destRect, shadowPaint);
                    canvas.restore();
                }
            }
        }
    }
}
