package app.game;

import app.tute.engine.CardPlayListener;

import java.util.List;

/**
 * Pairs a card list with the listener that plays from it. getPlayer returns that listener.
 */
public class PlayerHand extends GameSnapshot {

    private CardPlayListener marks;
    private List boo;

    public PlayerHand(List boo, CardPlayListener cardList) {
        this.boo = boo;
        this.marks = cardList;
    }

    public CardPlayListener getPlayer() {
        return marks;
    }

    public List getCards() {
        return boo;
    }
}
