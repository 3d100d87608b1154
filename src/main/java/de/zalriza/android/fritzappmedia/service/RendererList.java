/*
 * Keeps discovered renderers as a list, tracks the selected one, and records renderer addresses as
 * a search history under "renderer-search" in the default shared preferences. init(context) must
 * run before a new renderer is added or the history is read, because both need the context and
 * adding posts a SaveHistoryTask to the Handler created there. The task runs on that Handler's
 * thread, merges stored and current addresses so current renderers move to the end, and writes
 * back at most the last twenty. Public methods and the task synchronize on the list itself;
 * context, handler and selection are transient.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unused")
public class RendererList extends ArrayList<Renderer> {

    private static final long serialVersionUID = 1L;

    private transient Context context = null;
    private transient Handler handler = null;
    private transient Renderer selected = null;

    public RendererList() {
        super();
    }

    public synchronized Renderer getSelected() {
        return selected;
    }

    public synchronized boolean isSelected(Renderer renderer) {
        return selected != null && selected.equals(renderer);
    }

    /**
     * The Handler binds to the calling thread's looper, so init must run on a thread with a
     * looper, and history saves later run there.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument context must not be null");
        }

        this.context = context.getApplicationContext();
        this.handler = new Handler();
    }

    public synchronized Renderer findById(String rendererId) {
        for (Renderer r : this) {
            if (r.getId().equals(rendererId)) {
                return r;
            }
        }
        return null;
    }

    public synchronized String getSearchHistory() {
        if(context == null) {
            throw new IllegalStateException("This instance hat not been initialized");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("renderer-search", null);
    }

    /**
     * A known id only has its info refreshed and triggers no save; a new one is appended and
     * schedules a save, which throws IllegalStateException before init.
     */
    public synchronized Renderer addOrUpdate(Renderer.RendererType type, String id, String name, String description, String address) {
        Renderer result = findById(id);
        if (result == null) {
            result = new Renderer(type, id, name, description, address);
            if (super.add(result)) {
                scheduleSaveHistory();
            }
        } else {
            result.setInfo(name, description, address);
        }
        return result;
    }

    /**
     * Returns null for an unknown id; removing the selected renderer also clears the selection.
     */
    public synchronized Renderer remove(String id) {
        Renderer found = findById(id);
        if (found == null) {
            return found;
        }
        if (!super.remove(found)) {
            return null;
        }
        if (found.equals(selected)) {
            selected = null;
        }
        return found;
    }

    /**
     * A null, empty or unknown id leaves nothing selected.
     */
    public synchronized void select(String id) {
        selected = null;
        if (!TextUtils.isEmpty(id)) {
            selected = findById(id);
        }
    }

    /**
     * equals and hashCode both throw UnsupportedOperationException, so instances cannot be
     * compared or used as keys in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }

    private static boolean matchUris(String a, String b) {
        try {
            URI uri1 = URI.create(a);
            URI uri2 = URI.create(b);
            return uri1.getHost().equalsIgnoreCase(uri2.getHost()) && uri1.getPath().equals(uri2.getPath());
        } catch (Exception e) {
            return a != null && a.equals(b);
        }
    }

    private void scheduleSaveHistory() {
        if (context == null || handler == null) {
            throw new IllegalStateException("This instance hat not been initialized");
        }
        handler.post(new SaveHistoryTask());
    }

    private class SaveHistoryTask implements Runnable {

        @Override
        public void run() {
            synchronized (RendererList.this) {
                ArrayList<String> history = new ArrayList<>();

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String current = preferences.getString("renderer-search", null);
                if (current != null) {
                    history.addAll(Arrays.asList(current.split(",")));
                }

                // Renderers without an address are skipped; each other one has its older entry
                // removed and is re-added at the end, marking it as most recent.
                for (Renderer renderer : RendererList.this) {
                    if (!TextUtils.isEmpty(renderer.getAddress())) {
                        removeFromHistory(history, renderer);
                        history.add(renderer.getAddress());
                    }
                }

                persistHistory(history);
            }
        }

        private void removeFromHistory(ArrayList<String> history, Renderer renderer) {
            // Capturing size once holds up because the loop stops right after its one removal.
            for (int i = 0, size = history.size(); i < size; i++) {
                if (matchUris(history.get(i), renderer.getAddress())) {
                    history.remove(i);
                    break;
                }
            }
        }

        private void persistHistory(ArrayList<String> history) {
            StringBuilder buffer = new StringBuilder();
            // Keeps only the newest twenty entries: with 25 entries, indices 5 to 24 are joined
            // with commas.
            for (int i = history.size() > 20 ? history.size() - 20 : 0, size = history.size(); i < size; i++) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(history.get(i));
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putString("renderer-search", buffer.toString()).apply();
        }
    }
}
