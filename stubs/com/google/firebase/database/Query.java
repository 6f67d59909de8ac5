// Stand-in for Firebase Realtime Database's Query (Firebase is not served here): a path, and
// optionally the children whose given child equals a value, in key order.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String[] path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, String[] path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, String.join("/", path));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(this, listener, valueIn(database.getRoot()));
    }

    Object valueIn(Object root) {
        Object node = DataSnapshot.find(root, path);
        if (orderBy == null || !(node instanceof Map))
            return node;
        TreeMap<String, Object> matches = new TreeMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = DataSnapshot.find(child.getValue(), new String[]{orderBy});
            // A query ordered by a child but given no equalTo matches nothing here, while the real
            // client returns every child, sorted by that child's value.
            if (value != null && value.equals(equalTo))
                matches.put(child.getKey(), child.getValue());
        }
        return matches.isEmpty() ? null : matches;
    }
}
