package app.tute.rules;

import java.util.List;

/**
 * A non-trump suit led and still won in that suit: follow suit beating the winner if possible,
 * else follow suit, else trump, else any card.
 */
public class ReplyTrick implements Trick.State {
    @Override
    public List getValidCards(Trick trick, List hand) {
        return Trick.firstOf(hand, trick.select(hand, trick.getCard(0).getSuit(), true),
                trick.select(hand, trick.getCard(0).getSuit(), false), trick.select(hand, trick.getTrumpSuit(), false));
    }
}
