package app.tute.rules;

import java.util.ArrayList;
import java.util.List;

/**
 * All four cards played: nothing more may be played.
 */
public class FinalTrick implements Trick.State {
    @Override
    public List getValidCards(Trick trick, List hand) {
        return new ArrayList();
    }
}
