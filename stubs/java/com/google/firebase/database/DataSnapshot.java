/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (not served): a copy of one node of the
 * tree (see FirebaseDatabase), a String leaf or a Map of children.
 */
package com.google.firebase.database;

import java.util.Map;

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

    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        Object noeud = value;
        for (String segment : path.split("/")) {
            noeud = noeud instanceof Map ? ((Map<?, ?>) noeud).get(segment) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), noeud);
    }
}
