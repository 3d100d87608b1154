/*
 * Binds to the media service while the page is resumed and unbinds on pause. A fresh
 * DevicesConnection is made on each resume. Every service callback (bound, and server or renderer
 * added, removed or changed) calls reload, which posts a full rebuild of the adapter rows onto the
 * UI thread. Taps and Refresh go through the current binder; they do nothing while it is not yet
 * bound.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;
import de.zalriza.android.fritzappmedia.service.MediaService;
import de.zalriza.android.fritzappmedia.service.MediaServiceConnection;
import de.zalriza.android.fritzappmedia.service.Renderer;
import de.zalriza.android.fritzappmedia.service.Server;

/**
 * First page of the main screen: lists the media servers and the renderers that the media service
 * knows, the selected ones in bold, and selects the one tapped. Refresh searches the network
 * again, as does binding while no server is known.
 */
public class DevicesFragment extends ListFragment {

	/**
	 * Created on the fragment's thread, the main thread, so its posts run where the adapter may be
	 * touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until the first resume; afterwards it keeps the last connection, even after unbind.
	 */
	private DevicesConnection serviceCallback = null;
	private DevicesAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new DevicesAdapter();
		setListAdapter(adapter);
		// Needed so onOptionsItemSelected is called for the refresh action that the activity shows
		// for this section.
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).setRefreshVisible(MainActivity.SECTION_DEVICES, true, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The service is null before the first bind completes; Refresh then falls through to the
		// default handling.
		MediaService.MediaBinder service = serviceCallback == null ? null : serviceCallback.getService();
		if (item.getItemId() == R.id.action_refresh && service != null) {
			service.resetServices();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new connection per resume, because the previous one was unbound in onPause.
		serviceCallback = new DevicesConnection();
		serviceCallback.bind(getActivity().getApplicationContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		if (serviceCallback != null) serviceCallback.unbind();
	}

	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		MediaService.MediaBinder service = serviceCallback == null ? null : serviceCallback.getService();
		// The heading rows are Strings and disabled by isEnabled, so a tap on them matches neither
		// branch.
		Object device = adapter.getItem(position);
		if (service != null) {
			if (device instanceof Server) {
				// Servers and renderers are selected by id; the list shows the new selection once
				// the service reports the change.
				service.selectServer(((Server) device).getId());
			} else if (device instanceof Renderer) {
				service.selectRenderer(((Renderer) device).getId());
			}
		}
	}

	/**
	 * Reads the devices from the service on the UI thread; the service's callbacks come from its
	 * own threads.
	 */
	private void reload() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reads the connection when the runnable runs, not when it was posted, so it uses
				// whichever connection is current then.
				MediaService.MediaBinder service = serviceCallback == null ? null : serviceCallback.getService();
				if (service != null && adapter != null) {
					adapter.setDevices(service);
				}
			}
		});
	}

	/**
	 * Rows: a heading, the servers, a heading, the renderers (the first one is this device).
	 */
	private class DevicesAdapter extends ItemListAdapter<Object> {

		private Server selectedServer;
		private Renderer selectedRenderer;

		void setDevices(MediaService.MediaBinder service) {
			// Rebuilds all rows every time instead of patching them. Items are added directly so
			// the heading Strings can sit among the devices.
			clear();
			items.add(getString(R.string.devices_servers));
			addAll(service.getServers());
			items.add(getString(R.string.devices_renderers));
			addAll(service.getRenderers());
			// The selection is copied at rebuild time, so it only changes on screen with the next
			// reload.
			selectedServer = service.getSelectedServer();
			selectedRenderer = service.getRenderer();
			notifyDataSetChanged();
		}

		@Override
		public boolean isEnabled(int position) {
			// Only the two headings are Strings, so only they can't be tapped.
			return !(getItem(position) instanceof String);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled as TextViews; the row layout must have a TextView as its root.
			TextView view = (TextView) (convertView != null ? convertView
					: View.inflate(getActivity(), R.layout.playlist_chooser_listitem, null));
			Object item = getItem(position);
			boolean selected = false;
			if (item instanceof Server) {
				view.setText(((Server) item).getName());
				// Server.equals compares ids, so a Server object rebuilt with the same id still
				// shows as selected.
				selected = item.equals(selectedServer);
			} else if (item instanceof Renderer) {
				view.setText(((Renderer) item).getName());
				// Renderers are matched by id with TextUtils.equals, which also copes with a null
				// id.
				selected = selectedRenderer != null && TextUtils.equals(((Renderer) item).getId(), selectedRenderer.getId());
			} else {
				view.setText((String) item);
			}
			// Headings are always bold; a device is bold only when it is the selected one.
			view.setTypeface(null, selected || item instanceof String ? Typeface.BOLD : Typeface.NORMAL);
			view.setEnabled(!(item instanceof String));
			return view;
		}
	}

	private class DevicesConnection extends MediaServiceConnection {

		@Override
		public void onBound() {
			// Starts a network search on first bind when the service knows no servers yet; reload
			// still runs so the headings appear at once.
			if (getService().getServers().isEmpty()) getService().resetServices();
			reload();
		}

		@Override
		public void onServerAdded(Server server) {
			reload();
		}

		@Override
		public void onServerRemoved(Server server) {
			reload();
		}

		@Override
		public void onServerChanged(Server server) {
			reload();
		}

		@Override
		public void onRendererAdded(Renderer renderer) {
			reload();
		}

		@Override
		public void onRendererRemoved(Renderer renderer) {
			reload();
		}

		@Override
		public void onRendererChanged(Renderer renderer) {
			reload();
		}
	}
}
