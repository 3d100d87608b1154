/*
 * Attaches itself to a view as its tag so that boundsOf can find it and use getBounds, which
 * subclasses may override. Bounds are the view's rectangle on screen, inside its padding.
 * applyBold sets one shared bold or normal typeface on several text views and keeps italics.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class ViewBoundsHolder {

	protected View view;

	public View getView() {
		return view;
	}

	public ViewBoundsHolder(View view) {
		this.view = view;
		this.view.setTag(this);
	}

	public Rect getBounds() {
		return computeBounds(view);
	}

	public static Rect boundsOf(View view) {
		Object tag = view.getTag();

		// A tag of any other type falls back to the plain computation.
		if (tag != null && ViewBoundsHolder.class.isAssignableFrom(tag.getClass())) {
			ViewBoundsHolder viewBoundsHolder = (ViewBoundsHolder) tag;

			return viewBoundsHolder.getBounds();
		}

		return computeBounds(view);
	}

	protected static Rect computeBounds(View view) {
		int[] location = new int[2];

		view.getLocationOnScreen(location);

		// A view at (10, 20), 100 x 50, with 5 px padding all round gives (15, 25, 105, 65).
		return new Rect(location[0] + view.getPaddingLeft(), location[1] + view.getPaddingTop(), location[0] + view.getWidth()
				- view.getPaddingRight(), location[1] + view.getHeight() - view.getPaddingBottom());
	}

	protected static void applyBold(boolean bold, TextView... views) {
		if (views == null || views.length == 0) {
			return;
		}

		Typeface typeface = null;

		int i = 0;

		// The first non-null typeface among the views becomes the base for all of them.
		while (typeface == null && i < views.length) {
			typeface = views[i].getTypeface();

			i++;
		}

		// With no typeface found and bold false, nothing is changed.
		if (typeface != null || bold) {
			if (typeface == null) {
				typeface = Typeface.defaultFromStyle(Typeface.BOLD);
			} else {
				if (typeface.isBold() != bold) {
					typeface = Typeface.create(typeface, (bold ? Typeface.BOLD : Typeface.NORMAL) | (typeface.isItalic() ? Typeface.ITALIC : Typeface.NORMAL));
				}
			}

			for (TextView textView : views) {
				textView.setTypeface(typeface);
			}
		}
	}

}
