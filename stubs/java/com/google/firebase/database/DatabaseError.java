/* Stand-in for Firebase Realtime Database's DatabaseError (not served); see FirebaseDatabase. */
package com.google.firebase.database;

public class DatabaseError {
}
