// Stand-in for Cloud Firestore, not the real library.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String detailMessage) { super(detailMessage); }
}
