/*
 * Stand-in for Firebase Realtime Database (not served; the database is a server that can't be
 * had): one tree of String leaves kept in memory for the whole process, with the members that
 * Enregistrement_Cloud calls. A listener on a node hears its children being added (the existing
 * ones too), changed and removed; events are posted to the main looper, never delivered inside
 * the call that caused them, and not to a listener removed in between.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, Object> racine = new TreeMap<>();
    private final List<Object[]> ecoutes = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void ecouter(String chemin, ChildEventListener listener) {
        ecoutes.add(new Object[]{chemin, listener});
        Object noeud = lire(chemin);
        if (noeud instanceof Map) {
            for (Map.Entry<?, ?> enfant : ((Map<?, ?>) noeud).entrySet()) {
                publier(listener, 0, new DataSnapshot((String) enfant.getKey(), copie(enfant.getValue())));
            }
        }
    }

    synchronized void oublier(String chemin, ChildEventListener listener) {
        for (int i = ecoutes.size() - 1; i >= 0; i--) {
            if (ecoutes.get(i)[0].equals(chemin) && ecoutes.get(i)[1] == listener) {
                ecoutes.remove(i);
            }
        }
    }

    /** Writes value (null removes) at chemin and tells the listeners of each node above it. */
    @SuppressWarnings("unchecked")
    synchronized void ecrire(String chemin, Object value) {
        List<Object[]> concernees = new ArrayList<>();
        for (Object[] ecoute : ecoutes) {
            String parent = (String) ecoute[0];
            if (chemin.startsWith(parent + "/")) {
                String cle = chemin.substring(parent.length() + 1).split("/")[0];
                concernees.add(new Object[]{ecoute[1], parent + "/" + cle, cle, copie(lire(parent + "/" + cle))});
            }
        }
        String[] segments = chemin.split("/");
        List<Map<String, Object>> noeuds = new ArrayList<>();
        Map<String, Object> noeud = racine;
        for (int i = 0; i < segments.length - 1; i++) {
            noeuds.add(noeud);
            Object suivant = noeud.get(segments[i]);
            if (!(suivant instanceof Map)) {
                if (value == null) {
                    return;
                }
                suivant = new TreeMap<String, Object>();
                noeud.put(segments[i], suivant);
            }
            noeud = (Map<String, Object>) suivant;
        }
        if (value == null) {
            noeud.remove(segments[segments.length - 1]);
            // un noeud sans enfant disparaît
            for (int i = noeuds.size() - 1; i >= 0 && noeud.isEmpty(); i--) {
                noeuds.get(i).remove(segments[i]);
                noeud = noeuds.get(i);
            }
        } else {
            // Every value is stored as its toString() text, so a Long, Boolean or Map written here
            // reads back as a String. The Firebase Realtime Database keeps numbers and booleans as
            // their own types and writes a Map as child nodes.
            noeud.put(segments[segments.length - 1], value.toString());
        }
        for (Object[] c : concernees) {
            Object avant = c[3];
            Object apres = copie(lire((String) c[1]));
            if (avant == null && apres != null) {
                publier((ChildEventListener) c[0], 0, new DataSnapshot((String) c[2], apres));
            } else if (avant != null && apres == null) {
                publier((ChildEventListener) c[0], 2, new DataSnapshot((String) c[2], avant));
            } else if (avant != null && !avant.equals(apres)) {
                publier((ChildEventListener) c[0], 1, new DataSnapshot((String) c[2], apres));
            }
        }
    }

    private Object lire(String chemin) {
        Object noeud = racine;
        for (String segment : chemin.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            noeud = noeud instanceof Map ? ((Map<?, ?>) noeud).get(segment) : null;
        }
        return noeud;
    }

    private static Object copie(Object noeud) {
        if (!(noeud instanceof Map)) {
            return noeud;
        }
        Map<String, Object> copie = new TreeMap<>();
        for (Map.Entry<?, ?> enfant : ((Map<?, ?>) noeud).entrySet()) {
            copie.put((String) enfant.getKey(), copie(enfant.getValue()));
        }
        return copie;
    }

    private void publier(final ChildEventListener listener, final int type, final DataSnapshot snapshot) {
        principal.post(new Runnable() {
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    boolean ecoute = false;
                    for (Object[] e : ecoutes) {
                        ecoute |= e[1] == listener;
                    }
                    if (!ecoute) {
                        return;
                    }
                }
                if (type == 0) {
                    // previousChildName is always null here, whereas the Firebase Realtime
                    // Database passes the key of the preceding sibling. This stub also never calls
                    // onChildMoved or onCancelled.
                    listener.onChildAdded(snapshot, null);
                } else if (type == 1) {
                    listener.onChildChanged(snapshot, null);
                } else {
                    listener.onChildRemoved(snapshot);
                }
            }
        });
    }
}
