/*
 * Snapshot that pairs one card with an integer index, both stored as passed and returned as is.
 */
package app.game;

import app.tute.cards.Card;

public class LeadState extends GameSnapshot {

    private int edge;
    private Card card;

    public LeadState(Card c, int k) {
        card = c;
        edge = k;
    }

    public Card getCard() {
        return card;
    }

    public int getIndex() {
        return edge;
    }
}
