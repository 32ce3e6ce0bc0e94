package app.tute.cards;

import java.util.Comparator;

/**
 * By suit, then strongest rank first.
 */
public class CardOrder implements Comparator<Card> {
    @Override
    public int compare(Card a, Card b) {
        return a.getIndex() - b.getIndex();
    }
}
