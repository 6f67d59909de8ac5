// Stand-in for Firebase Realtime Database's DatabaseReference (Firebase is not served here).
// setValue takes strings, maps and model objects, whose fields become the record's children.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new), null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, String.join("/", this.path) + "/" + path);
    }

    public DatabaseReference push() {
        return child(database.nextPushId());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public void setValue(Object value) {
        database.write(path, toTree(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    private static Object toTree(Object value) {
        // Only strings are kept as leaves; any other value, numbers and booleans included, is
        // taken apart into its declared fields, while the real client stores those as leaves.
        if (value == null || value instanceof CharSequence)
            return value == null ? null : value.toString();
        TreeMap<String, Object> map = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    map.put(entry.getKey().toString(), toTree(entry.getValue()));
            } else {
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()))
                        continue;
                    field.setAccessible(true);
                    map.put(field.getName(), toTree(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        map.values().removeIf(v -> v == null);
        return map.isEmpty() ? null : map;
    }
}
