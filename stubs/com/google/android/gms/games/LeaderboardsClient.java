// Stand-in for Google Play Games Services (v1 clients), not the real library: the last score
// submitted to each leaderboard is kept in memory for the process, readable through getScores().
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, Long> SCORES = new HashMap<>();

    LeaderboardsClient() {}

    public void submitScore(String leaderboardId, long score) {
        synchronized (SCORES) { SCORES.put(leaderboardId, score); }
    }

    public static Map<String, Long> getScores() {
        synchronized (SCORES) { return new HashMap<>(SCORES); }
    }
}
