// Stand-in for Cloud Firestore, not the real library: the error is always null here.
package com.google.firebase.firestore;

public interface EventListener<T> { void onEvent(T value, FirebaseFirestoreException error); }
