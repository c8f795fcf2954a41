/*
 * Stand-in for Firebase Storage (not served): objects are kept as files in one local folder,
 * "firebase-storage" under the temporary folder (on a phone, the app's cache).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        folder.mkdirs();
        return new StorageReference(folder, "");
    }
}
