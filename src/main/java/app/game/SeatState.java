package app.game;

import app.tute.engine.RoundScorer;

/**
 * Pairs a RoundScorer with whether the match is over. The constructor takes the scorer first.
 */
public class SeatState extends GameSnapshot{

    private boolean flag;
    private RoundScorer scorer;

    public SeatState(RoundScorer scorer, boolean state) {
        this.flag = state;
        this.scorer = scorer;
    }

    public boolean isMatchOver() {
        return flag;
    }

    public RoundScorer getScorer() {
        return scorer;
    }
}
