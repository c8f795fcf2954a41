/*
 * Stand-in for Firebase Realtime Database (not served): an in-memory tree in the app's process.
 * Values are kept as TreeMaps (inner nodes), Lists and plain values; null removes a node.
 * Listeners fire at once and after each change at or below (or above) their path, on the main thread,
 * until they are removed.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** Keys that sort in the order they were made. */
    synchronized String pushKey() {
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        return String.format("-%015d", lastPushTime);
    }

    synchronized void set(String path, Object value) {
        String[] keys = path.split("/");
        TreeMap<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof TreeMap)) {
                child = new TreeMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (TreeMap<String, Object>) child;
        }
        Object stored = store(value);
        if (stored == null)
            node.remove(keys[keys.length - 1]);
        else
            node.put(keys[keys.length - 1], stored);
        for (Object[] listener : listeners) {
            String at = (String) listener[0];
            if (at.startsWith(path + "/") || path.startsWith(at + "/") || at.equals(path) || at.isEmpty())
                fire(at, (ValueEventListener) listener[1]);
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        fire(path, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--)
            if (listeners.get(i)[1] == listener)
                listeners.remove(i);
    }

    private synchronized boolean listening(ValueEventListener listener) {
        for (Object[] registered : listeners)
            if (registered[1] == listener)
                return true;
        return false;
    }

    private void fire(String path, final ValueEventListener listener) {
        Object value = root;
        for (String key : path.split("/")) {
            if (key.isEmpty())
                continue;
            value = value instanceof TreeMap ? ((TreeMap<?, ?>) value).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), read(value));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listening(listener))
                    listener.onDataChange(snapshot);
            }
        });
    }

    /** Copies a value into the tree's own form, leaving out null children and empty maps. */
    private static Object store(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = store(entry.getValue());
                if (child != null)
                    node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value;
    }

    /** A copy of a stored value as snapshots give it: inner nodes as HashMaps. */
    static Object read(Object value) {
        if (value instanceof TreeMap) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) value).entrySet())
                copy.put(entry.getKey(), read(entry.getValue()));
            return copy;
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return value;
    }
}
