package app.tute.rules;

import java.util.List;

/**
 * Trump led: a higher trump if possible, else any trump, else any card.
 */
public class TrumpTrick implements Trick.State {
    @Override
    public List getValidCards(Trick trick, List hand) {
        return Trick.firstOf(hand, trick.select(hand, trick.getTrumpSuit(), true),
                trick.select(hand, trick.getTrumpSuit(), false));
    }
}
