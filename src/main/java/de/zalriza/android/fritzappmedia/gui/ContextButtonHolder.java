/*
 * Wraps a row view with an optional context button that is visible only while a listener is set
 * and the holder is not hidden; a click passes both the button and the row view to the listener.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.view.View;

import de.zalriza.android.fritzappmedia.R;

public class ContextButtonHolder extends ViewBoundsHolder {

	protected View contextButton;

	private boolean hidden = false;

	private boolean hasListener = false;

	public ContextButtonHolder(View view) {
		super(view);

		this.contextButton = view.findViewById(R.id.context);
	}

	public void setActionListener(final ViewPairListener listener) {
		if (contextButton != null) {
			// A null listener also hides the button, so clearing the listener collapses it.
			hasListener = listener != null;

			updateVisibility();

			contextButton.setOnClickListener(listener == null ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onViewPair(v, view);
				}
			});
		}
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;

		if (contextButton != null) {
			updateVisibility();
		}
	}

	private void updateVisibility() {
		// GONE rather than INVISIBLE frees the button's space when either flag rules it out.
		contextButton.setVisibility(hasListener && !hidden ? View.VISIBLE : View.GONE);
	}

}
