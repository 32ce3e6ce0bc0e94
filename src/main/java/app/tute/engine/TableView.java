package app.tute.engine;

import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import java.util.List;
import app.tute.rules.Trick;

/**
 * Observer interface for round table events.
 * <p>
 * Implementations are registered via
 * {@link TableController#addView(TableView)}.
 */
public interface TableView {

    /**
     * Called when all cards have been dealt and the initial hands are known.
     *
     * @param hands   all players' hands with the trump suit ordered first
     * @param trump   the trump card
     * @param dealer  seat index of the player who leads the first trick
     */
    void onRoundStarted(List[] hands, Card trump, int dealer);

    /**
     * Called when a player plays a card in any trick.
     *
     * @param card        the card played
     * @param playerIndex seat index of the player who played it
     */
    void onCardPlayed(Card card, int playerIndex);

    /**
     * Called when a trick has been resolved and the winner is known.
     *
     * @param trick         the completed trick
     * @param winnerIndex   seat index of the player who won the trick
     * @param points        cumulative team scores [team0, team1] after this trick
     */
    void onTrickEnded(Trick trick, int winnerIndex, int[] points);

    /**
     * Called when a marriage in a suit other than trump is declared.
     *
     * @param suit        the suit in which the marriage is declared
     * @param cards       the two cards revealed for the marriage [knight, king]
     * @param playerIndex seat index of the player who declared the marriage
     * @param points      cumulative team scores [team0, team1] after this declaration
     */
    void onMarriageDeclared(Suit suit, List cards, int playerIndex, int[] points);

    /**
     * Called when a marriage in the trump suit is declared.
     *
     * @param suit        the trump suit
     * @param cards       the two cards revealed for the marriage [knight, king]
     * @param playerIndex seat index of the declaring player
     * @param points      cumulative team scores [team0, team1] after this declaration
     */
    void onTrumpMarriageDeclared(Suit suit, List cards, int playerIndex, int[] points);

    /**
     * Called when a player shows all four cards of a rank (CABALLO or REY).
     *
     * @param rank        the rank whose 4 cards are revealed
     * @param hand        the 4 cards of that rank from the declaring player's hand
     * @param playerIndex seat index of the declaring player
     */
    void onRankDeclared(Rank rank, List hand, int playerIndex);

    /**
     * Called after the singer and the partner have swapped hands.
     *
     * @param hands  all players' hands with the trump suit ordered first, reflecting the new cards
     * @param target the partner
     */
    void onCardsExchanged(List[] hands, AbstractPlayer target);

    /**
     * Called when the cards are ready to be dealt.
     *
     * @param deck        the deck to deal from
     * @param dealer      seat index of the starting player
     * @param dealListener listener that deals the cards and starts the round
     */
    void onCardsDealt(Deck deck, int dealer, DealListener dealListener);

    /**
     * Called when the round ends and final scores are known.
     *
     * @param scorer the scorer instance for the completed round
     */
    void showScores(RoundScorer scorer);
}
