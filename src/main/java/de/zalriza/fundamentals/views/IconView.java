package de.zalriza.fundamentals.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.zalriza.fundamentals.AppResources;

public class IconView extends AppCompatTextView {

	private String icon;
	private boolean rotating;
	private boolean autoFit;

	public IconView(Context context) {
		super(context);
		// Without attributes, no icon, rotation or auto-fit is read, so all of them keep their
		// defaults.
		initTypeface(context);
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
	}

	/**
	 * Reads the attributes from the layout file and initializes the view depending on the attributes
	 *
	 * @param context the current context
	 * @param attrs   the attributes from the layout file
	 */
	private void initAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
		readAttributes(context, attrs);
		// The typeface is set before the text so the icon string is drawn with the icon font.
		initTypeface(context);
		setText(icon);
		if (rotating) {
			final Animation animation = AnimationUtils.loadAnimation(getContext(), AppResources.Anim.rotate_animation);
			startAnimation(animation);
		}
	}

	/**
	 * Sets the avm icon font for the current view
	 *
	 * @param context the current context
	 */
	private void initTypeface(Context context) {
		final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "avm_icon_font.ttf");
		setTypeface(typeface, Typeface.NORMAL);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, AppResources.Styleable.IconView, 0, 0);

		try {
			// Null when the layout sets no icon; setText then shows empty text.
			icon = typedArray.getString(AppResources.Styleable.IconView_iconn);
			rotating = typedArray.getBoolean(AppResources.Styleable.IconView_rotating, false);
			autoFit = typedArray.getBoolean(AppResources.Styleable.IconView_autoFit, false);
		} finally {
			// The TypedArray is recycled even if reading fails, because it belongs to a shared
			// pool.
			typedArray.recycle();
		}
	}

	/**
	 * Does not update the field returned by getIcon.
	 */
	public void setIcon(String icon) {
		setText(icon);
	}

	public void setIcon(int string) {
		setText(getContext().getString(string));
	}

	public static void setWidth(View view, float width) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = (int) width;
		view.setLayoutParams(lp);
	}

	public static void setHeight(View view, float height) {
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.height = (int) height;
		view.setLayoutParams(lp);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (autoFit) {
			// Takes the view's own bounds as the space to fill, so the size follows every layout
			// pass.
			autoFitText(right - left, bottom - top);
		}
	}

	/**
	 * Fill as much space of the parent layout as possible since the font is infinitely scalable
	 *
	 * @param parentWidth  width of the parent layout
	 * @param parentHeight height of the parent layout
	 */
	private void autoFitText(int parentWidth, int parentHeight) {
		// A view that has not been laid out yet has no width to fit into, so it is left alone.
		if (parentWidth <= 0) {
			return;
		}

		final Paint.FontMetrics metrics = getPaint().getFontMetrics();
		final float textWidth = getPaint().measureText(getText().toString());
		final float fontSize = metrics.descent - metrics.ascent;

		// Wider-than-tall text is scaled to the width, otherwise to the height. For example, text
		// 40 px wide at a 20 px text size in a 120 px parent gets ratio 3, so the size becomes 60 px.
		if (textWidth >= fontSize) {
			// Zero size or empty text would divide by zero, so no resize is done.
			if (fontSize > 0 && textWidth > 0) {
				// The 0.1 px tolerance stops setTextSize from triggering another layout pass and
				// resizing again once the text already fits.
				if (Math.abs(textWidth - parentWidth) > 0.1f) {
					final float ratio = parentWidth / textWidth;
					setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * ratio);
				}
			}
		} else {
			if (fontSize > 0 && textWidth > 0) {
				if (Math.abs(fontSize - parentHeight) > 0.1f) {
					final float ratio = parentHeight / fontSize;
					setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * ratio);
				}
			}
		}
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * Takes effect only for the animation started at inflation; changing it later neither starts
	 * nor stops an animation.
	 */
	public void setRotating(boolean rotating) {
		this.rotating = rotating;
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
	}

	public void setColor(int color) {
		setTextColor(color);
	}
}
