/*
 * Snapshot of an array of card piles, one card and an integer index; the array reference is kept
 * as passed rather than copied, so getPiles returns that same array.
 */
package app.game;

import app.tute.cards.Card;

import java.util.List;

public class PileCard extends GameSnapshot {

    private List[] list;
    private int edge;
    private Card card;

    public PileCard(List[] piles, Card c, int k) {
        list = piles;
        card = c;
        edge = k;
    }

    public List[] getPiles() {
        return list;
    }

    public Card getCard() {
        return card;
    }

    public int getIndex() {
        return edge;
    }
}
