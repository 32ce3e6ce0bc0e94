// Stand-in for Cloud Firestore, not the real library: the function runs once, at once, holding the
// database; its writes apply together when it returns, or not at all.
package com.google.firebase.firestore;

public class Transaction {
    private final FirebaseFirestore db;
    final WriteBatch writes;

    Transaction(FirebaseFirestore db) { this.db = db; this.writes = db.batch(); }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return db.snapshot(documentRef.path);
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.update(documentRef, field, value, moreFieldsAndValues);
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }
}
