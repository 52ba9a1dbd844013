// Stands in for Cloud Firestore (firebase-firestore is not served): a local read-only store. The
// documents of collection "a/b/c" are a JSON array in <app files dir>/firestore/a/b/c.json; a
// field given as {"seconds": s, "nanoseconds": n} reads as a Timestamp.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
