package app.game;

import app.tute.rules.Trick;

/**
 * Snapshot of a trick, a total and an int array, stored as passed.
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

    public int getTotal() {
        return score;
    }

    public int[] getValues() {
        return coords;
    }
}
