// Stand-in for Cloud Firestore, not the real library (see FirebaseFirestore).
package com.google.firebase.firestore;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) { this.db = db; this.path = path; }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(db.snapshot(path)); }

    public Task<Void> update(Map<String, Object> data) { return db.batch().update(this, data).commit(); }

    public Task<Void> delete() { return db.batch().delete(this).commit(); }

    /**
     * Activity ignored here; the real listener is removed when the activity stops.
     */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return db.listen(path, false, listener);
    }
}
