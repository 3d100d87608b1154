/*
 * Keeps discovered servers in a private list together with the selected one, and remembers server
 * addresses under "server-search" in the default shared preferences. init(context) must be called
 * before addOrUpdate adds a new server or getServerSearch is read, because both need the context
 * and adding posts a save task to the Handler created there. That task runs on the Handler's
 * thread under the ServerList lock, moves each current address to the end of the stored history
 * and keeps the last ten.
 */
package de.zalriza.android.fritzappmedia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("unused")
public class ServerList {

    private Context context = null;
    private Handler handler = null;
    private ArrayList<Server> servers = new ArrayList<>();
    private Server selected = null;

    public ServerList() {
        super();
    }

    /**
     * Shallow copy: callers may change the returned list, but they share the Server objects.
     */
    public synchronized ArrayList<Server> getServers() {
        return (ArrayList<Server>) servers.clone();
    }

    public synchronized Server getSelected() {
        return selected;
    }

    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Argument context must not be null");
        }

        this.context = context.getApplicationContext();
        this.handler = new Handler();
    }

    public synchronized String getServerSearch() {
        if (context == null) {
            throw new IllegalStateException("This instance hat not been initialized");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("server-search", null);
    }

    /**
     * Linear search by id: an existing server is updated in place and returned without a history
     * save; a new one gets this list passed in and schedules a save.
     */
    public synchronized Server addOrUpdate(String id, String name, String description, String address, int isFritzBox) {
        Server result = null;
        for (int i = 0, size = servers.size(); i < size; i++) {
            result = servers.get(i);
            if (result.getId().equals(id)) {
                result.setInfo(name, description, address, isFritzBox);
                return result;
            }
        }

        result = new Server(this, id, name, description, address, isFritzBox);
        if (servers.add(result)) {
            scheduleSaveHistory();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns null when no server has the id; a null id never matches.
     */
    public Server findById(String id) {
        Server result;
        for (Iterator<Server> it = servers.iterator(); it.hasNext(); ) {
            result = it.next();
            if (result.getId().equals(id)) {
                return result;
            }
        }
        return null;
    }

    /**
     * Unknown ids return null; removing the selected server also clears the selection.
     */
    public synchronized Server remove(String id) {
        Server found = findById(id);
        if (found != null) {
            if (!servers.remove(found)) {
                return null;
            }
            if (found.equals(selected)) {
                selected = null;
            }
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

    private void scheduleSaveHistory() {
        if (context == null || handler == null) {
            throw new IllegalStateException("This instance hat not been initialized");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ServerList.this) {
                    ArrayList<String> history = new ArrayList<String>();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    String current = preferences.getString("server-search", null);
                    if (current != null) {
                        history.addAll(Arrays.asList(current.split(",")));
                    }

                    // Addresses are compared as exact strings, and every server's address is
                    // re-added at the end, making it the most recent entry.
                    for (Server server : servers) {
                        for (int i = 0, size = history.size(); i < size; i++) {
                            if (history.get(i).equals(server.getAddress())) {
                                history.remove(i);
                                break;
                            }
                        }
                        history.add(server.getAddress());
                    }

                    StringBuilder buffer = new StringBuilder();
                    // Keeps the newest ten entries: with 14 entries, indices 4 to 13 are saved,
                    // joined with commas.
                    for (int i = history.size() > 10 ? history.size() - 10 : 0, size = history.size(); i < size; i++) {
                        if (buffer.length() > 0) {
                            buffer.append(",");
                        }
                        buffer.append(history.get(i));
                    }
                    preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("server-search", buffer.toString());
                    editor.apply();
                }
            }
        });
    }
}
