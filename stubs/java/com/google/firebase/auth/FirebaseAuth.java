/*
 * Stand-in for Firebase Auth (not served; sign-in is a service that is not rebuilt): accounts by
 * e-mail and password, kept in memory for the whole process, with the members that
 * Enregistrement_Cloud calls. Failures carry the service's messages that the app translates. Results
 * come as finished Tasks of the served play-services-tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final AuthResult RESULTAT = new AuthResult() {
    };
    private static FirebaseAuth instance;
    private final Map<String, FirebaseUser> comptes = new HashMap<>();
    private final Map<String, String> motsDePasse = new HashMap<>();
    private FirebaseUser utilisateur;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return utilisateur;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (password.length() < 6) {
            return echec("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (comptes.containsKey(email)) {
            return echec("The email address is already in use by another account.");
        }
        utilisateur = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email);
        comptes.put(email, utilisateur);
        motsDePasse.put(email, password);
        return Tasks.forResult(RESULTAT);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!comptes.containsKey(email)) {
            return echec("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!motsDePasse.get(email).equals(password)) {
            return echec("The password is invalid or the user does not have a password.");
        }
        utilisateur = comptes.get(email);
        return Tasks.forResult(RESULTAT);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!comptes.containsKey(email)) {
            return echec("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        utilisateur = null;
    }

    private static <T> Task<T> echec(String message) {
        return Tasks.forException(new Exception(message));
    }
}
