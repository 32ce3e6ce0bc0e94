// Stand-in for Google Play Games Services (v1 clients), not the real library: achievements are
// kept in memory for the process, readable through the static accessors.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AchievementsClient {
    private static final Set<String> UNLOCKED = new HashSet<>();
    private static final Map<String, Integer> STEPS = new HashMap<>();

    AchievementsClient() {}

    public void unlock(String id) {
        synchronized (UNLOCKED) { UNLOCKED.add(id); }
    }

    public void increment(String id, int numSteps) {
        synchronized (STEPS) { STEPS.merge(id, numSteps, Integer::sum); }
    }

    public static Set<String> getUnlocked() {
        synchronized (UNLOCKED) { return new HashSet<>(UNLOCKED); }
    }

    /** Steps received so far per incremental achievement. */
    public static Map<String, Integer> getSteps() {
        synchronized (STEPS) { return new HashMap<>(STEPS); }
    }
}
