package android.support.v7.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Stand-in for the support library's MediaRouter (mediarouter-v7, not served). One router per
 * application; its only routes are the Cast devices of {@link CastDevice}, found while a callback
 * requests discovery. Callbacks are told on the main thread about routes that match their
 * selector: added, removed, selected, unselected and volume changes. Control requests are sent to
 * a route's device, whose answer comes back on the main thread.
 */
public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static final WeakHashMap<Context, MediaRouter> routers = new WeakHashMap<>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<CallbackRecord> callbacks = new ArrayList<>();
	private final List<RouteInfo> routes = new ArrayList<>();
	private RouteInfo selectedRoute;

	private MediaRouter(Context context) {
		this.context = context;
	}

	/** The router of the context's application. */
	public static MediaRouter getInstance(Context context) {
		// Any thread is accepted here; the library throws IllegalStateException when called off
		// the main thread.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (routers) {
			MediaRouter router = routers.get(app);
			if (router == null) {
				router = new MediaRouter(app);
				routers.put(app, router);
			}
			return router;
		}
	}

	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		synchronized (this) {
			// The library merges the new selector and flags into an existing record; here they
			// replace it.
			for (CallbackRecord record : callbacks) {
				if (record.callback == callback) {
					callbacks.remove(record);
					break;
				}
			}
			callbacks.add(new CallbackRecord(selector, callback, flags));
		}
		if ((flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
			discover();
		}
	}

	public synchronized void removeCallback(Callback callback) {
		for (CallbackRecord record : callbacks) {
			if (record.callback == callback) {
				callbacks.remove(record);
				return;
			}
		}
	}

	/** The routes known now; while discovery is requested, the devices are looked for again first. */
	public List<RouteInfo> getRoutes() {
		boolean discovering = false;
		synchronized (this) {
			for (CallbackRecord record : callbacks) {
				discovering |= (record.flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0;
			}
		}
		// The library's getRoutes only returns the known routes and never starts a search.
		if (discovering) {
			discover();
		}
		synchronized (this) {
			return new ArrayList<>(routes);
		}
	}

	public void selectRoute(RouteInfo route) {
		RouteInfo unselected;
		synchronized (this) {
			// A null route is ignored here; the library throws IllegalArgumentException.
			if (route == selectedRoute || !routes.contains(route)) {
				return;
			}
			unselected = selectedRoute;
			selectedRoute = route;
		}
		if (unselected != null) {
			dispatch(Callback.UNSELECTED, unselected);
		}
		dispatch(Callback.SELECTED, route);
	}

	/** Publishes the devices found now as routes and drops the routes of devices gone. */
	private void discover() {
		List<String> names = CastDevice.findNames();
		List<RouteInfo> added = new ArrayList<>();
		List<RouteInfo> removed = new ArrayList<>();
		RouteInfo lostSelected = null;
		synchronized (this) {
			for (RouteInfo route : new ArrayList<>(routes)) {
				if (!names.remove(route.device.name)) {
					routes.remove(route);
					removed.add(route);
					if (route == selectedRoute) {
						selectedRoute = null;
						lostSelected = route;
					}
				}
			}
			for (String name : names) {
				RouteInfo route = new RouteInfo(this, new CastDevice(context, handler, name));
				routes.add(route);
				added.add(route);
			}
		}
		for (RouteInfo route : removed) {
			if (route == lostSelected) {
				dispatch(Callback.UNSELECTED, route);
			}
			dispatch(Callback.REMOVED, route);
		}
		for (RouteInfo route : added) {
			dispatch(Callback.ADDED, route);
		}
	}

	private void updateVolume(RouteInfo route, int delta) {
		if (route.device.setVolume(route.device.getVolume() + delta)) {
			dispatch(Callback.VOLUME_CHANGED, route);
		}
	}

	/** Tells every callback whose selector matches the route, on the main thread. */
	private void dispatch(final int what, final RouteInfo route) {
		final List<Callback> targets = new ArrayList<>();
		synchronized (this) {
			for (CallbackRecord record : callbacks) {
				if (record.selector.matchesControlFilters(route)) {
					targets.add(record.callback);
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Callback callback : targets) {
					synchronized (MediaRouter.this) {
						if (!isRegistered(callback)) {
							continue;
						}
					}
					callback.dispatch(what, MediaRouter.this, route);
				}
			}
		});
	}

	private boolean isRegistered(Callback callback) {
		for (CallbackRecord record : callbacks) {
			if (record.callback == callback) {
				return true;
			}
		}
		return false;
	}

	private static final class CallbackRecord {
		final MediaRouteSelector selector;
		final Callback callback;
		final int flags;

		CallbackRecord(MediaRouteSelector selector, Callback callback, int flags) {
			this.selector = selector;
			this.callback = callback;
			this.flags = flags;
		}
	}

	/** Receives the route changes; subclasses override what they need. */
	public abstract static class Callback {
		static final int ADDED = 1, REMOVED = 2, SELECTED = 3, UNSELECTED = 4, VOLUME_CHANGED = 5;

		public Callback() {
		}

		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
		}

		void dispatch(int what, MediaRouter router, RouteInfo route) {
			switch (what) {
				case ADDED: onRouteAdded(router, route); break;
				case REMOVED: onRouteRemoved(router, route); break;
				case SELECTED: onRouteSelected(router, route); break;
				case UNSELECTED: onRouteUnselected(router, route); break;
				case VOLUME_CHANGED: onRouteVolumeChanged(router, route); break;
			}
		}
	}

	/** The answer to a control request. */
	public abstract static class ControlRequestCallback {
		public void onResult(Bundle data) {
		}

		public void onError(String error, Bundle data) {
		}
	}

	/** One route: a Cast device with the control requests it takes and its volume. */
	public static class RouteInfo {
		public static final int PLAYBACK_VOLUME_FIXED = 0;
		public static final int PLAYBACK_VOLUME_VARIABLE = 1;

		private final MediaRouter router;
		final CastDevice device;

		RouteInfo(MediaRouter router, CastDevice device) {
			this.router = router;
			this.device = device;
		}

		public String getId() {
			return device.id;
		}

		public String getName() {
			return device.name;
		}

		public String getDescription() {
			return device.description;
		}

		public boolean supportsControlCategory(String category) {
			for (IntentFilter filter : device.controlFilters) {
				if (filter.hasCategory(category)) {
					return true;
				}
			}
			return false;
		}

		/** True if one of the route's control filters takes the request's action and categories. */
		public boolean supportsControlRequest(Intent intent) {
			for (IntentFilter filter : device.controlFilters) {
				if (filter.matchAction(intent.getAction()) && filter.matchCategories(intent.getCategories()) == null) {
					return true;
				}
			}
			return false;
		}

		public void sendControlRequest(Intent intent, ControlRequestCallback callback) {
			device.control(intent, callback);
		}

		public int getVolumeHandling() {
			// Always variable here; the library reports what the route's provider publishes.
			return PLAYBACK_VOLUME_VARIABLE;
		}

		public int getVolume() {
			return device.getVolume();
		}

		public int getVolumeMax() {
			return CastDevice.VOLUME_MAX;
		}

		/** Changes the volume by delta; the change is reported through onRouteVolumeChanged. */
		public void requestUpdateVolume(int delta) {
			router.updateVolume(this, delta);
		}

		@Override
		public String toString() {
			return "RouteInfo{id=" + getId() + ", name=" + getName() + ", volume=" + getVolume() + "}";
		}
	}
}
