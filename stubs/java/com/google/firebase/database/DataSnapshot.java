/*
 * Stand-in for Firebase Realtime Database (not served): the value of one node at one moment.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A HashMap for an inner node, a List, a plain value, or null where nothing is stored. */
    public Object getValue() {
        return value;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : new TreeMap<>((Map<String, Object>) value).entrySet())
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return children;
    }
}
