package android.databinding.generated.callback;

import android.view.View;

/**
 * The click listener that a data-binding build generates for bindings with click handlers: it
 * hands each click to its binding together with the id of the view's handler.
 */
public final class OnClickListener implements View.OnClickListener {

	/**
	 * All handlers share one callback method, so this id tells the binding which handler of its
	 * layout the click belongs to.
	 */
	final Listener mListener;
	final int mSourceId;

	public OnClickListener(Listener listener, int sourceId) {
		mListener = listener;
		mSourceId = sourceId;
	}

	@Override
	public void onClick(View view) {
		mListener._internalCallbackOnClick(mSourceId, view);
	}

	public interface Listener {
		void _internalCallbackOnClick(int sourceId, View view);
	}
}
