package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's MediaRouteSelector (mediarouter-v7, not served): the control
 * categories for which a router callback wants routes.
 */
public final class MediaRouteSelector {
	private final List<String> controlCategories;

	private MediaRouteSelector(List<String> controlCategories) {
		this.controlCategories = controlCategories;
	}

	/** A route matches if it supports any of the selector's categories. */
	boolean matchesControlFilters(MediaRouter.RouteInfo route) {
		for (String category : controlCategories) {
			if (route.supportsControlCategory(category)) {
				return true;
			}
		}
		return false;
	}

	public static final class Builder {
		private final List<String> controlCategories = new ArrayList<>();

		public Builder addControlCategory(String category) {
			// A null category is added here; the support library throws.
			if (!controlCategories.contains(category)) {
				controlCategories.add(category);
			}
			return this;
		}

		public MediaRouteSelector build() {
			return new MediaRouteSelector(new ArrayList<>(controlCategories));
		}
	}
}
