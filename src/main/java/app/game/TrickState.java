package app.game;

import app.tute.cards.Suit;

import java.util.List;

/**
 * Same shape as PlayState: a suit, a card list, an index and the team scores, stored without
 * copying.
 */
public class TrickState extends GameSnapshot {

    private List cards;
    private int edge;
    private int[] outline;
    private Suit suit;

    public TrickState(Suit b, List boo, int i, int[] r) {
        suit = b;
        cards = boo;
        edge = i;
        outline = r;
    }

    public List getCards() {
        return cards;
    }

    public int getIndex() {
        return edge;
    }

    public Suit getSuit() {
        return suit;
    }

    public int[] getScores() {
        return outline;
    }
}
