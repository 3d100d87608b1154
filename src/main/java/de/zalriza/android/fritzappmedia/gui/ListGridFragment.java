package de.zalriza.android.fritzappmedia.gui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.zalriza.android.fritzappmedia.R;

/**
 * Eigene Erweiterung des {@link Fragment Fragments}, damit Listen sowie Grids gemeinsam angezeigt werden können, ohne daß Code dupliziert
 * werden muß. Dabei kann zwischen ListView und GridView gewechselt werden; Adapter und Empty-View werden dabei übernommen.
 */
public class ListGridFragment extends Fragment
{

	/**
	 * ListView
	 */
	private ListView listView;

	/**
	 * gridView of fragment
	 */
	private GridView gridView;

	/**
	 * EmptyView
	 */
	private View emptyView;

	// Für Runnable
	private final Handler handler = new Handler();

	// Adapter
	private ListAdapter adapter = null;

	// Art der View
	private boolean gridMode = false;

	// Runnable
	private final Runnable focusRunnable = new Runnable() {
		// Posted after views are set up or switched, so focus is requested once the new view is
		// attached. It is removed in onDestroyView because getActiveView is null afterwards.
		@Override
		public void run()
		{
			// Make sure list has focus
			final AbsListView view = getActiveView();
			view.focusableViewAvailable(view);
		}
	};

	// Fuer den Click
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			onListItemClick((AbsListView)parent, view, position, id);
		}
	};

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FragmentActivity activity = this.getActivity();

		/* Über Code erzeugter View */
		FrameLayout root = new FrameLayout(activity);

		/*
		 * Container damit man zwischen empty und gefüllter Liste wechseln kann ...
		 */
		FrameLayout listContainer = new FrameLayout(activity);
		/*
		 * Empty View erzeugen
		 */
		TextView textEmpty = new TextView(this.getActivity());
		textEmpty.setId(R.id.empty);
		textEmpty.setGravity(Gravity.CENTER);
		listContainer.addView(textEmpty, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// ListView
		final ListView listView = new ListView(this.getActivity());
		listView.setId(R.id.list);
		listView.setDrawSelectorOnTop(false);
		listContainer.addView(listView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// GridView, hidden until grid mode
		final GridView gridView = new GridView(this.getActivity());
		gridView.setId(R.id.grid);
		gridView.setVisibility(View.GONE);
		listContainer.addView(gridView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.addView(listContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		ensureContentViews();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView()
	{
		this.handler.removeCallbacks(this.focusRunnable);

		// listView korrekt zuruecksetzen!
		this.listView = null;
		this.gridView = null;
		this.emptyView = null;

		super.onDestroyView();
	}

	/**
	 * On Selected of entry
	 *
	 * @param l list
	 * @param v View
	 * @param position position of entry
	 * @param id id of entry
	 */
	public void onListItemClick(AbsListView l, View v, int position, long id)
	{
		// Nix tun
	}

	/**
	 * Setzen des ListAdapters
	 *
	 * @param adapter
	 *            Adapter
	 */
	public void setListAdapter(ListAdapter adapter)
	{
		// The adapter is remembered so it can move to the other view on a mode switch and be
		// attached when the views are created later.
		this.adapter = adapter;
		AbsListView activeView = getActiveView();
		if (activeView != null)
		{
			activeView.setAdapter(adapter);
		}
	}

	/**
	 * Liefert die gerade aktive Auflistung.
	 *
	 * @return Die derzeitige View, die listView oder gridView sein kann
	 */
	public AbsListView getListView()
	{
		ensureContentViews();
		return getActiveView();
	}

	/**
	 * Liefert die nach Ansicht betrachtet richtige View
	 *
	 * @return die derzeitige Ansicht
	 */
	private AbsListView getActiveView()
	{
		return gridMode ? gridView : listView;
	}

	/**
	 * Umschalten der View von List auf Grid und zurück.
	 *
	 * @param gridMode
	 *            Aktiviert oder deaktiviert Grid
	 * @return on changes true otherwise false
	 */
	public boolean setGridMode(boolean gridMode)
	{
		ensureContentViews();

		boolean changed = false;
		if (gridMode != this.gridMode)
		{
			// Nun müssen wir tatsächlich etwas tun
			changed = true;
			this.gridMode = gridMode;

			// The old view gives up its adapter and empty view, so only the visible view is bound
			// at any time.
			final AbsListView oldView = gridMode ? listView : gridView;
			final AbsListView newView = gridMode ? gridView : listView;

			// Only the first visible position carries over. Position 0 causes no scroll.
			int jumpTo = oldView.getFirstVisiblePosition();

			// Altes freigeben
			oldView.setAdapter(null);

			// Empty-View mitzuehmen ...
			if (emptyView != null)
			{
				oldView.setEmptyView(null);
				newView.setEmptyView(emptyView);
			}

			// Neu sichtbar ...
			newView.setVisibility(View.VISIBLE);
			oldView.setVisibility(View.GONE);

			// Daten ueber
			newView.setAdapter(adapter);

			// Falls wir im alten schon gescrollt sind, dann versuchen wir eine aehnliche Position auch im neuen zu finden
			if (jumpTo > 0)
			{
				newView.smoothScrollToPositionFromTop(jumpTo, 0);
			}

			// Click-Listener setzen
			newView.setOnItemClickListener(itemClickListener);

			// Focus aktualisieren
			handler.post(focusRunnable);
		}

		return changed;
	}

	/**
	 * @return true wenn wir gerade im Grid Modus sind.
	 */
	public boolean isGridMode()
	{
		return this.gridMode;
	}

	/**
	 * Liefert den Adapter.
	 * 
	 * @return Zurzeit gesetzter Adapter
	 */
	public ListAdapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Initialisiert ListView, GridView und Empty-View aus der Content-View.
	 */
	private void ensureContentViews()
	{
		// Runs once per view hierarchy. Calling it before onCreateView, or after the view is gone,
		// throws IllegalStateException.
		if (listView == null)
		{
			View root = getView();
			if (root == null)
			{
				throw new IllegalStateException("Content view not yet created");
			}

			// Every new hierarchy starts in list mode.
			gridMode = false;

			// With a bare ListView as root, gridView stays null, so switching to grid mode is not
			// possible.
			if (root instanceof ListView)
			{
				// Das Wurzelelement ist bereits die ListView des Fragments.
				listView = (ListView)root;
			}
			else
			{
				/* emptyView lesen */
				emptyView = root.findViewById(R.id.empty);

				// Es gibt einen eigenen View für die Liste. Jetzt noch
				// nach der eigentlichen ListView suchen
				View rawListView = root.findViewById(R.id.list);

				if (!(rawListView instanceof ListView))
				{
					if (rawListView == null)
					{
						throw new RuntimeException("Your content must have a ListView whose id attribute is 'R.id.list'");
					}
					throw new RuntimeException("Content has view with id attribute 'R.id.list' that is not a ListView class");
				}
				listView = (ListView)rawListView;
				if (emptyView != null)
				{
					listView.setEmptyView(emptyView);
				}

				// Grid
				View rawGridView = root.findViewById(R.id.grid);
				if (!(rawGridView instanceof GridView))
				{
					if (rawGridView == null)
					{
						throw new RuntimeException("Your content must have a GridView whose id attribute is 'R.id.grid'");
					}
					throw new RuntimeException("Content has view with id attribute 'R.id.grid' that is not a GridView class");
				}
				gridView = (GridView)rawGridView;
			}

			listView.setOnItemClickListener(itemClickListener);

			// Adapter ggf. uebernehmen ...
			if (adapter != null)
			{
				listView.setAdapter(adapter);
			}
			handler.post(focusRunnable);
		}
	}

	/**
	 * Setzt die Schnellnavigation über die Liste ein/aus.
	 *
	 * @param enabled <code>true</code> zum Einschalten der Schnellnavigation. <code>false</code> zum Ausschalten.
	 */
	public void setFastScrollEnabled(boolean enabled)
	{
		if (this.listView != null)
		{
			this.listView.setFastScrollEnabled(enabled);
		}
		if (this.gridView != null)
		{
			this.gridView.setFastScrollEnabled(enabled);
		}
	}
}
