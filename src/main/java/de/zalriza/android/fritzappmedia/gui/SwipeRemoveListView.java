/*
 * A ListView whose rows can be swiped sideways to remove them: callers attach
 * getOnItemTouchListener() to each row view, and configure() must run first because the touch code
 * uses the background strip and colors it sets. A drag past the touch slop starts a swipe, shows a
 * strip behind the row and moves and fades the row. On release the row either flies off or slides
 * back. A removal caches the top of every other visible child by stable adapter ID, removes the
 * item through the adapter and, on the next pre-draw, slides each child from its old top to its
 * new one. The list stays disabled until the shared swiping state is reset.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LongSparseArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.zalriza.android.fritzappmedia.prefs.DrawableLoader;
import de.zalriza.fundamentals.logger.Logger;

public class SwipeRemoveListView extends ListView {

	/**
	 * Colour values resolved in configure(); 0 until then.
	 */
	private int defaultBackground = 0;

	private int swipeBackground = 0;

	/**
	 * Shared by all rows: set once a drag passes the slop, cleared by a cancel, SwipeEndRunnable,
	 * a reset listener or the pre-draw pass.
	 */
	private boolean swiping = false;

	/**
	 * Blocks a second ACTION_DOWN, for instance on another row, while one touch is still in
	 * progress.
	 */
	private boolean touching = false;

	private OffsetCache offsetCache = new OffsetCache();

	private SwipeRemoveBackground background = null;

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		private float downX;

		// Negative marks the slop as not loaded yet; it is read once from ViewConfiguration on the
		// first event.
		private int touchSlop = -1;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (touchSlop < 0) {
				touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			}

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					if (touching) {
						return false;
					}

					touching = true;

					downX = event.getX();

					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// getX() is relative to the moved row, so adding the current translation gives
					// a position that stays fixed: down at 100 with the row moved 30 and the
					// finger at local 100 gives 130, a drag of 30.
					float translationX = event.getX() + view.getTranslationX();
					float dx = Math.abs(translationX - downX);

					if (!swiping && dx > touchSlop) {
						swiping = true;

						// Keeps the ListView from taking the gesture over as a vertical scroll
						// once a horizontal swipe has begun.
						requestDisallowInterceptTouchEvent(true);

						background.show(view.getTop(), view.getHeight());

						view.setBackgroundColor(swipeBackground);
					}

					if (swiping) {
						view.setTranslationX(translationX - downX);
						// Fades linearly with distance: a 100 px drag on a 400 px row gives alpha
						// 0.75.
						view.setAlpha(1f - dx / (float) view.getWidth());
					}

					break;
				}

				case MotionEvent.ACTION_UP: {
					if (swiping) {
						float translationX = event.getX() + view.getTranslationX() - downX;
						float dx = Math.abs(translationX);

						float alpha;
						float translation;
						long duration;
						boolean remove;

						// Integer division: a 400 px row needs more than 100 px of drag to count
						// as a removal.
						if (dx > view.getWidth() / 4) {
							float ratioDragged = dx / (float) view.getWidth();

							alpha = 0;
							translation = translationX < 0 ? -view.getWidth() : view.getWidth();
							// The time left shrinks with the distance already covered: 300 px
							// dragged on 400 px gives 250 * 0.25 = 62 ms to fly off.
							duration = (int) (250 * (1 - ratioDragged));
							remove = true;
						} else {
							float ratioLeft = 1 - dx / (float) view.getWidth();

							alpha = 1;
							translation = 0;
							// Here 1 - ratioLeft is the distance already dragged, so a 50 px drag on
							// 400 px gives 250 * 0.125 = 31 ms back to rest.
							duration = (int) (250 * (1 - ratioLeft));
							remove = false;
						}

						// Input stays off until the row is put back or the removal slide ends and
						// re-enables the list.
						setEnabled(false);

						view.animate()
								.setDuration(duration)
								.alpha(alpha)
								.translationX(translation)
								.setListener(new RunnableAnimatorListener(new SwipeEndRunnable(view, remove)));
					} else {
						// No swipe happened, so the gesture counts as a tap on the row.
						view.performClick();
					}

					touching = false;

					break;
				}

				case MotionEvent.ACTION_CANCEL: {
					// A cancel snaps the row back at once, with no animation.
					view.setAlpha(1);
					view.setTranslationX(0);
					view.setBackgroundColor(defaultBackground);

					if (swiping) {
						background.hide();
						swiping = false;
					}

					touching = false;

					break;
				}

				default: {
					// Other actions, such as extra pointers, are left unconsumed.
					return false;
				}
			}

			return true;
		}

	};

	public SwipeRemoveListView(Context context) {
		super(context);
	}

	public SwipeRemoveListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeRemoveListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void configure(SwipeRemoveBackground background, int backgroundDrawableResId, int defaultBackgroundResId, int swipeBackgroundResId) {
		// The old strip is hidden first so it cannot stay drawn after being replaced.
		if (this.background != null) {
			this.background.hide();
		}

		this.background = background;

		Resources resources = getContext().getResources();

		if (this.background != null) {
			this.background.setDrawable(DrawableLoader.loadDrawable(resources, backgroundDrawableResId));
		}

		defaultBackground = resources.getColor(defaultBackgroundResId);

		swipeBackground = resources.getColor(swipeBackgroundResId);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter is allowed and simply clears the list.
		if (adapter != null) {
			// Stable IDs are needed because row offsets are cached by item ID across the removal.
			if (!adapter.hasStableIds()) {
				throw new IllegalArgumentException("Argument adapter has to have stable IDs.");
			}

			// animateRemoval casts the adapter to SwipeRemoveAdapter to call removeItem.
			if (!SwipeRemoveAdapter.class.isAssignableFrom(adapter.getClass())) {
				throw new IllegalArgumentException("Argument adapter has implement SwipeRemoveListView.SwipeRemoveListViewAdapter.");
			}
		}

		super.setAdapter(adapter);
	}

	@Override
	public int getPositionForView(View view) {
		try {
			return super.getPositionForView(view);
		} catch (Exception e) {
			// Any failure is logged and mapped to INVALID_POSITION, so animateRemoval treats the
			// row as not found.
			Logger.error("SwipeRemoveListView", "View not found found in ListView: " + view, e);

			return INVALID_POSITION;
		}
	}

	public View.OnTouchListener getOnItemTouchListener() {
		return touchListener;
	}

	/**
	 * Returns true only when the row was found and its item removed; on false the caller resets
	 * the swipe state itself.
	 */
	private boolean animateRemoval(View viewRemoved) {
		boolean hasAnimations = false;

		int positionToRemove = getPositionForView(viewRemoved);

		if (positionToRemove != INVALID_POSITION) {
			hasAnimations = true;

			int firstVisiblePosition = getFirstVisiblePosition();

			// Child i shows adapter position firstVisiblePosition + i.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);

				// The removed row is skipped, so its ID has no cached offset.
				if (child != viewRemoved) {
					long id = getAdapter().getItemId(firstVisiblePosition + i);

					offsetCache.putOffset(id, child.getTop());
				}
			}

			((SwipeRemoveAdapter) getAdapter()).removeItem(positionToRemove);

			ViewTreeObserver observer = getViewTreeObserver();

			// The list lays out again after the adapter change, before the next draw, and the
			// pre-draw listener compares the old tops with the new ones there.
			observer.addOnPreDrawListener(new PreDrawListener(observer));
		}

		return hasAnimations;
	}

	public interface SwipeRemoveAdapter extends ListAdapter {
		Object removeItem(int position);
	}

	/**
	 * Old child tops keyed by item ID: filled before a removal, then read and cleared in the next
	 * pre-draw pass.
	 */
	private static class OffsetCache {
		private LongSparseArray<Integer> offsets = new LongSparseArray<>();

		private synchronized void putOffset(long id, Integer offset) {
			offsets.put(id, offset);
		}

		private synchronized Integer getOffset(long id) {
			return offsets.get(id);
		}

		private void clearOffsets() {
			offsets.clear();
		}
	}

	private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

		private ViewTreeObserver observer;

		private PreDrawListener(ViewTreeObserver observer) {
			this.observer = observer;
		}

		@Override
		public boolean onPreDraw() {
			// Removes itself so that it runs only for the first frame after the removal.
			observer.removeOnPreDrawListener(this);

			// Stays true until one child is animated; only that child gets the swipe colour and
			// the listener that ends the swipe.
			boolean firstAnimation = true;

			int firstVisiblePosition = getFirstVisiblePosition();

			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);

				long id = getAdapter().getItemId(firstVisiblePosition + i);

				Integer previousOffset = offsetCache.getOffset(id);

				int offset = child.getTop();

				if (previousOffset != null) {
					if (previousOffset != offset) {
						// Starts the child at its old place and slides it to the new one: old top
						// 300 and new top 200 give translationY 100, animated to 0.
						child.setTranslationY(previousOffset - offset);

						if (firstAnimation) {
							child.setBackgroundColor(swipeBackground);
						}

						child.animate()
								.setDuration(150)
								.translationY(0)
								.setListener(null);

						if (firstAnimation) {
							child.animate()
									.setListener(new ResetAnimationListener(child));

							firstAnimation = false;
						}
					}
				} else {
					// A child with no cached top was not visible before, so it slides in from one
					// row plus divider away: an 80 px row with a 2 px divider at i = 3 starts 82
					// px lower.
					int delta = child.getHeight() + getDividerHeight();

					// The child at index 0 comes in from above instead.
					if (i <= 0) {
						delta = -delta;
					}

					int startOffset = offset + delta;

					child.setTranslationY(startOffset - offset);

					if (firstAnimation) {
						child.setBackgroundColor(swipeBackground);
					}

					child.animate()
							.setDuration(150)
							.translationY(0)
							.setListener(null);

					if (firstAnimation) {
						child.animate()
								.setListener(new ResetAnimationListener(child));

						firstAnimation = false;
					}
				}
			}

			// No child moved, so no reset listener was attached and the swipe must end here.
			if (firstAnimation) {
				background.hide();

				swiping = false;

				setEnabled(true);
			}

			// Cleared so stale tops cannot affect a later removal.
			offsetCache.clearOffsets();

			return true;
		}
	}

	private class SwipeEndRunnable implements Runnable {

		private View view;

		private boolean removing;

		private SwipeEndRunnable(View view, boolean removing) {
			this.view = view;
			this.removing = removing;
		}

		@Override
		public void run() {
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setBackgroundColor(defaultBackground);

			// The swipe is reset here unless a removal slide started, whose reset listener then
			// does it.
			boolean resetImmediately = true;

			if (removing) {
				resetImmediately = !tryRemove();
			}

			if (resetImmediately) {
				background.hide();

				swiping = false;

				setEnabled(true);
			}
		}

		private boolean tryRemove() {
			boolean animating = false;

			try {
				animating = animateRemoval(view);
			} catch (Exception e) {
				// A failed removal is logged and treated as no slide, so the list resets at once.
				Logger.warn("SwipeRemoveListView", "", e);
			}

			return animating;
		}

	}

	/**
	 * Runs on the first animated child's slide: hides the strip, restores that child's colour,
	 * ends the swipe and re-enables the list.
	 */
	private class ResetAnimationListener extends RunnableAnimatorListener {

		private ResetAnimationListener(final View view) {
			super(new Runnable() {
				@Override
				public void run() {
					background.hide();

					view.setBackgroundColor(defaultBackground);

					swiping = false;

					setEnabled(true);
				}
			});
		}

	}

	/**
	 * A separate view that draws the configured drawable as a strip at the row position given to
	 * show().
	 */
	public static class SwipeRemoveBackground extends FrameLayout {

		private Drawable drawable = null;

		private int top;

		private int height;

		private boolean visible = false;

		private boolean boundsSet = false;

		public SwipeRemoveBackground(Context context) {
			super(context);
		}

		public SwipeRemoveBackground(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SwipeRemoveBackground(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
		}

		private void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public void show(int top, int height) {
			// Turns drawing on; while willNotDraw is set the view skips onDraw.
			setWillNotDraw(false);

			this.top = top;
			this.height = height;

			this.visible = true;
			this.boundsSet = true;
		}

		public void hide() {
			// Turns drawing off again, so the strip is no longer painted.
			setWillNotDraw(true);

			visible = false;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (visible && drawable != null) {
				if (boundsSet) {
					drawable.setBounds(0, 0, getWidth(), height);
				}

				canvas.save();
				// The drawable spans 0 to height locally and is shifted down by the row's top.
				canvas.translate(0, top);

				drawable.draw(canvas);

				canvas.restore();
			}
		}
	}

}
