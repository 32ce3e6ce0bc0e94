// Stand-in for Firebase Analytics, not the real library: events go to the log and are kept in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<Map.Entry<String, Bundle>> EVENTS = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
        synchronized (EVENTS) { EVENTS.add(new AbstractMap.SimpleEntry<>(name, params == null ? null : new Bundle(params))); }
    }

    /** The events logged so far (name, copy of params), oldest first. */
    public static List<Map.Entry<String, Bundle>> getLoggedEvents() {
        synchronized (EVENTS) { return new ArrayList<>(EVENTS); }
    }
}
