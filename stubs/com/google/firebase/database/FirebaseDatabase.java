// Stand-in for Firebase Realtime Database (Firebase is not served here): one JSON-like tree kept
// in memory for the life of the process. Nodes are sorted maps, leaves strings; a write copies
// the maps along its path, so a snapshot handed out is never changed afterwards. Listeners are
// called on the main looper, as the real client calls them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private Object root;
    private final List<Query> queries = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private long lastPushId;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object getRoot() {
        return root;
    }

    synchronized String nextPushId() {
        // Keys are a dash and the counter padded to 19 digits, the first being
        // -0000000000000000001; they sort in creation order like the real client's keys, which are
        // built from the time and random characters instead.
        return String.format("-%019d", ++lastPushId);
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        queries.add(query);
        listeners.add(listener);
        deliver(query, listener, query.valueIn(root));
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = queries.size() - 1; i >= 0; i--)
            if (listeners.get(i) == listener && Arrays.equals(queries.get(i).path, query.path)) {
                queries.remove(i);
                listeners.remove(i);
            }
    }

    synchronized void write(String[] path, Object value) {
        Object before = root;
        root = with(root, path, 0, value);
        for (int i = 0; i < queries.size(); i++) {
            Object after = queries.get(i).valueIn(root);
            if (!Objects.equals(queries.get(i).valueIn(before), after))
                deliver(queries.get(i), listeners.get(i), after);
        }
    }

    void deliver(final Query query, final ValueEventListener listener, final Object value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(query.getRef(), value));
            }
        });
    }

    /** The node under root with value put at path; empty nodes are dropped, as the real tree has none. */
    private static Object with(Object node, String[] path, int depth, Object value) {
        if (depth == path.length)
            return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = with(map.get(path[depth]), path, depth + 1, value);
        if (child == null)
            map.remove(path[depth]);
        else
            map.put(path[depth], child);
        return map.isEmpty() ? null : map;
    }
}
