package app.game;

import app.tute.cards.Rank;

import java.util.List;

/**
 * Snapshot of a rank, a card list and a score. getPhase returns the rank.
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

    public int getScore() {
        return level;
    }

    public Rank getPhase() {
        return mano;
    }
}
