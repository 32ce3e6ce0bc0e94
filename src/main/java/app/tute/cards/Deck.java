package app.tute.cards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The 40 cards, drawn from the top.
 */
public class Deck {
    private List cards = new ArrayList();

    public Deck() {
        for (Suit suit : Suit.values()) {
            for (Rank rank : Rank.values()) {
                cards.add(new Card(suit, rank));
            }
        }
    }

    public void shuffle() {
        Collections.shuffle(cards);
    }

    public Card drawCard() {
        return (Card) cards.remove(0);
    }

    /**
     * Replaces the cards with the given toByte forms, drawn in the same order.
     */
    public void loadFromBytes(byte[] bytes) {
        cards.clear();
        for (byte b : bytes) {
            cards.add(new Card(b));
        }
    }
}
