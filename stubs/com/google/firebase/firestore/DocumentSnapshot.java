// Stand-in for Cloud Firestore, not the real library: every read returns a fresh copy.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference; this.data = (Map<String, Object>) FirebaseFirestore.copy(data);
    }

    public boolean exists() { return data != null; }

    public String getId() { return reference.getId(); }

    public DocumentReference getReference() { return reference; }

    /**
     * Only top-level keys work here; the real get follows dotted field paths.
     */
    public Object get(String field) { return data == null ? null : FirebaseFirestore.copy(data.get(field)); }
}
