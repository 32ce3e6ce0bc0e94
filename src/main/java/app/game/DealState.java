package app.game;

import java.util.List;

/**
 * Queued when a match starts, with the games each team has won so far.
 */
public class DealState extends GameSnapshot {
    private int[] scores;

    public DealState(List players, List teams, int pointsToWin, int[] scores) {
        this.scores = scores;
    }

    public int[] getScores() {
        return scores;
    }
}
