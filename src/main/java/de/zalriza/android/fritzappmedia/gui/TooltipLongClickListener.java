/*
 * Shows a view's content description as a short toast placed beside that view on long press,
 * choosing a top or bottom anchor by which half of the visible window the view sits in.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import de.zalriza.fundamentals.logger.Logger;

/**
 * Listener, der sich um die Aktivierung des Tooltips kümmert.
 */
public class TooltipLongClickListener implements View.OnLongClickListener
{
	/*
	 * @see android.widget.View$OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	@SuppressLint("InlinedApi")
	public boolean onLongClick(View v)
	{
		// If getContentDescription returns null, toString throws and the catch logs it, so no
		// toast appears.
		try
		{
			// Inhalt des Tooltips setzen
			final String labelText = v.getContentDescription().toString();
			if (!TextUtils.isEmpty(labelText))
			{
				// Position des Elements
				final int[] location = new int[] { 0, 0 };
				final Rect windowDimension = new Rect();
				v.getLocationOnScreen(location);
				v.getWindowVisibleDisplayFrame(windowDimension);

				final Context context = v.getContext();
				final int height = v.getHeight();
				final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
				final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
				final Toast tooltip = Toast.makeText(context, labelText, Toast.LENGTH_SHORT);
				// Example: a top y of 100, a height of 40 and a frame height of 1000 give 120 <
				// 500, so the top anchor is used; the x offset from the right edge puts the
				// toast's end at the view's horizontal center.
				if (location[1] + height / 2 < windowDimension.height() / 2)
				{
					// Eintrag steht in der oberen Bildschirmhälfte -> Anker oben bestimmen
					tooltip.setGravity(Gravity.TOP | Gravity.END, screenWidth - location[0] - v.getWidth() / 2, location[1] + (height / 2));
				}
				else if (location[1] - height / 2 < windowDimension.height())
				{
					// Eintrag steht in der unteren Bildschirmhälfte -> Anker unten bestimmen
					tooltip.setGravity(Gravity.BOTTOM | Gravity.END, screenWidth - location[0] - v.getWidth() / 2, screenHeight - location[1]);
				}

				// Where neither branch matched, the toast keeps its default placement.
				tooltip.show();
			}
		}
		catch (Exception exception)
		{
			Logger.error(this.getClass().getName(), "", exception);
		}

		return false;
	}
}
