package app.tute.engine;

import app.tute.cards.Card;
import ixrabex.tutegratis.jugadores.AbstractPlayer;

/**
 * Listener interface for card play events during a Tute round.
 * <p>
 * Implementations receive notifications when a player plays a card,
 * providing the card played and the player who played it.
 */
public interface CardPlayListener {

    /**
     * Called when a player plays a card from their hand.
     *
     * @param card   the card that was played
     * @param player the player who played the card
     */
    void playCard(Card card, AbstractPlayer player);
}
