// Stand-in for Cloud Firestore, not the real library.
package com.google.firebase.firestore;

public interface ListenerRegistration { void remove(); }
