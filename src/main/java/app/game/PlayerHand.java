/*
 * Snapshot of a card list and the CardPlayListener tied to it; getPlayer returns that listener,
 * and both references are kept as passed.
 */
package app.game;

import app.tute.engine.CardPlayListener;

import java.util.List;

public class PlayerHand extends GameSnapshot {

    private CardPlayListener listener;
    private List cards;

    public PlayerHand(List cards, CardPlayListener listener) {
        this.cards = cards;
        this.listener = listener;
    }

    public CardPlayListener getPlayer() {
        return listener;
    }

    public List getCards() {
        return cards;
    }
}
