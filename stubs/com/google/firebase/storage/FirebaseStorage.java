/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage SDK, not served
 * here, and its service can't be reached). Objects are kept as files under firebase-storage/ in
 * the temporary directory; their download URLs are file: URLs, which Glide and ExoPlayer open.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    private final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
