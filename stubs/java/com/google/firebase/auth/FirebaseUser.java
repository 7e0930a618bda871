/*
 * Stand-in for Firebase Auth's FirebaseUser (not served); see FirebaseAuth. A new account is
 * unverified until sendEmailVerification, which stands for the user following the e-mail's link.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private boolean verifie = false;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return null;
    }

    public boolean isEmailVerified() {
        return verifie;
    }

    public Task<Void> sendEmailVerification() {
        verifie = true;
        return Tasks.forResult(null);
    }
}
