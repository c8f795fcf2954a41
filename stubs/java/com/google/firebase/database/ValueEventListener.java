/*
 * Stand-in for Firebase Realtime Database (not served): what a listener on a path receives.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
