// Stand-in for Cloud Firestore, not the real library: the documents of a collection, in the order they were created.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) { this.documents = documents; }

    public List<DocumentSnapshot> getDocuments() { return documents; }
}
