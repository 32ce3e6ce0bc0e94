package match;

import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;

import java.util.List;

/**
 * What the human seat reports to the table: its turn with the allowed cards, and the hand-swap
 * offer.
 */
public interface GameEvents {
    void onTurn(List validCards, CardPlayListener listener);

    void onPlayerAction(PlayerActionListener listener, int partnerIndex);
}
