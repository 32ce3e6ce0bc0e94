package app.game;

import app.tute.rules.Trick;

/**
 * Snapshot of a trick, its winner's seat and the team scores, stored as passed.
 */
public class TallyState extends GameSnapshot {

    private Trick marks;
    private int score;
    private int[] coords;

    public TallyState(Trick puntuacion, int score1, int[] coords1) {
        this.marks = puntuacion;
        this.score = score1;
        this.coords = coords1;
    }

    public int getIndex() {
        return score;
    }

    public int[] getScores() {
        return coords;
    }
}
