package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.cards.Rank;
import app.tute.cards.RankOrder;
import app.tute.cards.Suit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A player's hand during a round.
 */
public class RoundState {
    private final List cards = new ArrayList();

    public void addCard(Card card) {
        cards.add(card);
    }

    public void removeCard(Card card) {
        cards.remove(card);
    }

    public List getCards() {
        return cards;
    }

    /**
     * Returns null when the card is not in the hand.
     */
    public Card getCard(Suit suit, Rank rank) {
        Card card = new Card(suit, rank);
        return cards.contains(card) ? (Card) cards.get(cards.indexOf(card)) : null;
    }

    public boolean hasCard(Suit suit, Rank rank) {
        return getCard(suit, rank) != null;
    }

    /**
     * True when the hand holds all four cards of the rank (a tute with CABALLO or REY).
     */
    public boolean hasFourOf(Rank rank) {
        for (Suit suit : Suit.values()) {
            if (!hasCard(suit, rank)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasCaballoAndRey(Suit suit) {
        return hasCard(suit, Rank.CABALLO) && hasCard(suit, Rank.REY);
    }

    /**
     * The suits, in Suit order, whose caballo and rey are both in the hand.
     */
    public List getMarriageSuits() {
        List suits = new ArrayList();
        for (Suit suit : Suit.values()) {
            if (hasCaballoAndRey(suit)) {
                suits.add(suit);
            }
        }
        return suits;
    }

    public int countCards(Suit suit) {
        return getRanks(suit).size();
    }

    /**
     * The ranks held in the suit, strongest first.
     */
    public Set getRanks(Suit suit) {
        Set ranks = new TreeSet(new RankOrder());
        for (Object card : cards) {
            if (((Card) card).getSuit() == suit) {
                ranks.add(((Card) card).getRank());
            }
        }
        return ranks;
    }

    /**
     * The card points held in the suit.
     */
    public int getSuitPoints(Suit suit) {
        int points = 0;
        for (Object rank : getRanks(suit)) {
            points += ((Rank) rank).getPoints();
        }
        return points;
    }

    @Override
    public String toString() {
        return cards.toString();
    }
}
