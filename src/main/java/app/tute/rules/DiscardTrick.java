package app.tute.rules;

import java.util.List;

/**
 * A non-trump suit led and a trump winning: follow suit, else over-trump, else any card.
 */
public class DiscardTrick implements Trick.State {
    @Override
    public List getValidCards(Trick trick, List hand) {
        return Trick.firstOf(hand, trick.select(hand, trick.getCard(0).getSuit(), false),
                trick.select(hand, trick.getTrumpSuit(), true));
    }
}
