// Stands in for Cloud Firestore's CollectionReference: a query over all documents of a collection.
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, null, null);
    }
}
