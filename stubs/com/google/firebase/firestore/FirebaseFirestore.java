// Stand-in for Cloud Firestore (com.google.firebase.firestore), not the real library: one in-memory
// database shared by the process. Writes apply at once and atomically; data is copied on write and on
// read (whole numbers come back as Long, Float as Double, enums as their names); snapshot listeners
// get the current state and then every change, on the main looper (a collection's listener gets the
// collection as it is when the event runs).
// getInstance() also starts the game's server stand-in (gameserver.MatchmakingServer) on the database
// the first time, as the real server watches the real database without the app starting it.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import gameserver.MatchmakingServer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final Map<String, Map<String, Object>> docs = new LinkedHashMap<>(); // "collection/id" -> fields
    private final List<Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            MatchmakingServer.start(instance);
        }
        return instance;
    }

    /** Stand-in only, for tests: the next getInstance() starts an empty database and a new server. */
    public static synchronized void resetForTests() { instance = null; }

    public CollectionReference collection(String collectionPath) { return new CollectionReference(this, collectionPath); }

    public WriteBatch batch() { return new WriteBatch(this); }

    public synchronized <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        Transaction transaction = new Transaction(this);
        TResult result;
        try {
            result = updateFunction.apply(transaction);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        Task<Void> commit = transaction.writes.commit();
        return commit.isSuccessful() ? Tasks.forResult(result) : Tasks.forException(commit.getException());
    }

    synchronized Task<Void> commit(List<WriteBatch.Write> writes) {
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (WriteBatch.Write w : writes) {
            Map<String, Object> doc = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
            if (w.data != null && w.update && doc == null)
                return Tasks.forException(new FirebaseFirestoreException("No document to update: " + w.path));
            Map<String, Object> next = null;
            if (w.data != null) {
                next = w.update ? new HashMap<>(doc) : new HashMap<>();
                for (Map.Entry<String, Object> field : w.data.entrySet()) {
                    if (field.getValue() == FieldValue.DELETE) next.remove(field.getKey());
                    else next.put(field.getKey(), field.getValue());
                }
            }
            staged.put(w.path, next);
        }
        for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
            Map<String, Object> old = e.getValue() == null ? docs.remove(e.getKey()) : docs.put(e.getKey(), e.getValue());
            if (Objects.equals(old, e.getValue())) continue;
            for (Listener l : listeners) {
                if (l.path.equals(e.getKey())) deliver(l, snapshot(l.path));
                else if (l.collection && e.getKey().startsWith(l.path + "/")) deliver(l, null);
            }
        }
        return Tasks.forResult(null);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(new DocumentReference(this, path), docs.get(path));
    }

    private QuerySnapshot query(String collectionPath) {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (String path : docs.keySet())
            if (path.startsWith(collectionPath + "/")) found.add(snapshot(path));
        return new QuerySnapshot(found);
    }

    synchronized ListenerRegistration listen(String path, boolean collection, EventListener<?> listener) {
        Listener l = new Listener(path, collection, listener);
        listeners.add(l);
        deliver(l, collection ? null : snapshot(path));
        return l;
    }

    @SuppressWarnings("unchecked")
    private void deliver(Listener l, DocumentSnapshot value) {
        mainHandler.post(() -> {
            Object event;
            synchronized (this) {
                if (!listeners.contains(l)) return;
                event = l.collection ? query(l.path) : value;
            }
            ((EventListener<Object>) l.listener).onEvent(event, null);
        });
    }

    private final class Listener implements ListenerRegistration {
        final String path;
        final boolean collection;
        final EventListener<?> listener;

        Listener(String path, boolean collection, EventListener<?> listener) {
            this.path = path; this.collection = collection; this.listener = listener;
        }

        @Override public void remove() { synchronized (FirebaseFirestore.this) { listeners.remove(this); } }
    }

    /** A deep copy as the database stores and returns values. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(copy(item));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value == FieldValue.SERVER_TIMESTAMP) return new Date();
        if (value instanceof Date) return new Date(((Date) value).getTime());
        return value;
    }
}
