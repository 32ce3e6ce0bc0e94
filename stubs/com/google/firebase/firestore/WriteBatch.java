// Stand-in for Cloud Firestore, not the real library (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) { this.db = db; }

    /** One write: data null deletes the document; update keeps the other fields and needs the document. */
    static final class Write {
        final String path;
        final Map<String, Object> data;
        final boolean update;

        @SuppressWarnings("unchecked")
        Write(String path, Object data, boolean update) {
            this.path = path; this.data = (Map<String, Object>) FirebaseFirestore.copy(data); this.update = update;
        }
    }

    /**
     * Only Map data works here; the real set also takes plain objects.
     */
    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new Write(documentRef.path, data, false));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new Write(documentRef.path, data, true));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new java.util.HashMap<>();
        data.put(field, value);
        // An odd trailing argument is dropped here; the real method rejects uneven pairs.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        return update(documentRef, data);
    }

    public WriteBatch delete(DocumentReference documentRef) {
        writes.add(new Write(documentRef.path, null, false));
        return this;
    }

    public Task<Void> commit() { return db.commit(writes); }
}
