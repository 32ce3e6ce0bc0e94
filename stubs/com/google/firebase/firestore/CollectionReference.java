// Stand-in for Cloud Firestore, not the real library (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Random;

public class CollectionReference {
    private static final Random random = new Random();
    private final FirebaseFirestore db;
    private final String path;

    CollectionReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    /**
     * The path is joined unchecked here, unlike Firestore, which rejects a null path or one naming
     * a collection.
     */
    public DocumentReference document(String documentPath) { return new DocumentReference(db, path + "/" + documentPath); }

    /** A document with a new random id. */
    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 20; i++) id.append(chars.charAt(random.nextInt(chars.length())));
        return document(id.toString());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(path, true, listener);
    }
}
