package app.game;

import app.tute.engine.RoundScorer;

/**
 * Pairs a RoundScorer with an active flag. The constructor takes the scorer first.
 */
public class SeatState extends GameSnapshot{

    private boolean flag;
    private RoundScorer seat;

    public SeatState(RoundScorer seat, boolean state) {
        this.flag = state;
        this.seat = seat;
    }

    public boolean isActive() {
        return flag;
    }

    public RoundScorer getSeat() {
        return seat;
    }
}
