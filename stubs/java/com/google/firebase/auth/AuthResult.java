/* Stand-in for Firebase Auth's AuthResult (not served); see FirebaseAuth. */
package com.google.firebase.auth;

public interface AuthResult {
}
