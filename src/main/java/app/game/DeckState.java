/*
 * Holds a deck, a deal listener and an integer index as a GameSnapshot; each is kept exactly as
 * the constructor receives it and is returned unchanged by its getter.
 */
package app.game;

import app.tute.cards.Deck;
import app.tute.engine.DealListener;

public class DeckState extends GameSnapshot {

    private Deck deck;
    private DealListener dealListener;
    private int edge;

    public DeckState(Deck baraja, int i, DealListener dealListener) {
        deck = baraja;
        edge = i;
        this.dealListener = dealListener;
    }

    public Deck getDeck() {
        return deck;
    }

    public DealListener getDealListener() {
        return dealListener;
    }

    public int getIndex() {
        return edge;
    }
}
