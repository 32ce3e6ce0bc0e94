package app.game;

import app.tute.cards.Rank;

import java.util.List;

/**
 * Snapshot of a rank, its four cards and the declaring seat.
 */
public class HandState extends GameSnapshot{

    private List list;
    private int level;
    private Rank mano;

    public HandState(Rank rank, List brd, int n) {
        mano = rank;
        list = brd;
        level = n;
    }

    public List getCards() {
        return list;
    }

    public int getIndex() {
        return level;
    }

    public Rank getRank() {
        return mano;
    }
}
