package app.game;

import app.tute.cards.Suit;

import java.util.List;

/**
 * Snapshot of a trump suit, a card list, an index and the team scores. All references are stored
 * as passed, not copied.
 */
public class PlayState extends GameSnapshot {

    private List turnos;
    private int edge;
    private int[] outline;
    private Suit trump;

    /**
     * The argument order differs from the field order: suit first, scores last.
     */
    public PlayState(Suit b, List cl, int k, int[] r) {
        trump = b;
        turnos = cl;
        edge = k;
        outline = r;
    }

    public List getCards() {
        return turnos;
    }

    public int getIndex() {
        return edge;
    }

    public Suit getSuit() {
        return trump;
    }

    public int[] getScores() {
        return outline;
    }
}
