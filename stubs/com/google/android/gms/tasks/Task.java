// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), not the real library.
// A task completes once; its listeners always run later on the main looper, also when added after completion.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> pending = new ArrayList<>();

    Task() {}

    synchronized void complete(TResult result, Exception exception) {
        if (complete) throw new IllegalStateException("Task is already complete");
        this.result = result; this.exception = exception; complete = true;
        for (Runnable r : pending) post(r);
        pending.clear();
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    private synchronized Task<TResult> when(Runnable r) {
        if (complete) post(r); else pending.add(r);
        return this;
    }

    public synchronized boolean isSuccessful() { return complete && exception == null; }
    public synchronized Exception getException() { return exception; }

    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeExecutionException(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return when(() -> listener.onComplete(this));
    }

    /**
     * The activity is ignored here; the real listener is removed when the activity stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return when(() -> { if (exception == null) listener.onSuccess(result); });
    }

    /**
     * As above, the activity is ignored, so this listener outlives it.
     */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return when(() -> { if (exception != null) listener.onFailure(exception); });
    }
}
