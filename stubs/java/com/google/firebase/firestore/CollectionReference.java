// Stands in for Cloud Firestore's CollectionReference: a query over all documents of a collection.
package com.google.firebase.firestore;

import java.io.File;

public class CollectionReference extends Query {
    CollectionReference(File file) {
        super(file, null, null);
    }
}
