// Stand-in for Google Play Games Services (v1 clients), not the real library.
package com.google.android.gms.games;

import android.app.Activity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private static final AchievementsClient ACHIEVEMENTS = new AchievementsClient();
    private static final LeaderboardsClient LEADERBOARDS = new LeaderboardsClient();

    private Games() {}

    /**
     * Arguments ignored here; the real client acts for the given signed-in account.
     */
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) { return ACHIEVEMENTS; }
    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) { return new GamesClient(); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) { return LEADERBOARDS; }
}
