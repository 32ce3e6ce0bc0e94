// Stand-in for Cloud Firestore, not the real library: delete() removes the field; serverTimestamp()
// stores the time of the write as a java.util.Date.
package com.google.firebase.firestore;

public final class FieldValue {
    static final FieldValue DELETE = new FieldValue(), SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {}

    public static FieldValue delete() { return DELETE; }

    public static FieldValue serverTimestamp() { return SERVER_TIMESTAMP; }
}
