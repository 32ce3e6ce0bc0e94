package app.tute.engine;

import app.tute.cards.Deck;

/**
 * Listener interface for starting a round with a deck.
 */
public interface DealListener {

    /**
     * Called to deal the cards from the given deck and start the round.
     *
     * @param deck the deck to deal from
     */
    void startRound(Deck deck);
}
