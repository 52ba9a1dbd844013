// Stands in for Cloud Firestore (firebase-firestore is not served): a local read-only store. The
// documents of collection "a/b/c" are a JSON array in <app files dir>/firestore/a/b/c.json; a
// field given as {"seconds": s, "nanoseconds": n} reads as a Timestamp.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        File dir = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firestore");
        return new CollectionReference(new File(dir, path + ".json"));
    }
}
