/* Stand-in for Firebase Realtime Database's DatabaseReference (not served): a path in the tree of FirebaseDatabase. */
package com.google.firebase.database;

import java.security.SecureRandom;

public class DatabaseReference {
    private static final String ALPHABET = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom HASARD = new SecureRandom();
    private final FirebaseDatabase base;
    private final String chemin;

    DatabaseReference(FirebaseDatabase base, String chemin) {
        this.base = base;
        this.chemin = chemin;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(base, chemin.isEmpty() ? path : chemin + "/" + path);
    }

    /** A new child whose key is 20 characters, the first 8 from the time so that keys sort by age. */
    public DatabaseReference push() {
        StringBuilder cle = new StringBuilder();
        long temps = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            cle.insert(0, ALPHABET.charAt((int) (temps % 64)));
            temps /= 64;
        }
        for (int i = 0; i < 12; i++) {
            cle.append(ALPHABET.charAt(HASARD.nextInt(64)));
        }
        return child(cle.toString());
    }

    public String getKey() {
        return chemin.substring(chemin.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        base.ecrire(chemin, value);
    }

    public void removeValue() {
        base.ecrire(chemin, null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        base.ecouter(chemin, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        base.oublier(chemin, listener);
    }
}
