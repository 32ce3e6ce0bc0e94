package app.tute.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * No card played yet: any card may lead.
 */
public class LeadTrick implements Trick.State {
    @Override
    public List getValidCards(Trick trick, List hand) {
        return new ArrayList(hand);
    }
}
