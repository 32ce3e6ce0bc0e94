package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;

import java.util.List;

/**
 * A seat played by its strategy when automatic; otherwise its turn waits for a move from the
 * network, handed in through playCard(card, player).
 */
public class RemotePlayer extends StrategyPlayer {
    private boolean automatic;
    private PlayerCallback callback;

    public RemotePlayer(String name, String strategyClass, boolean automatic) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(name, strategyClass);
        this.automatic = automatic;
    }

    /**
     * Switched to automatic while its turn waits, the seat plays at once.
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
        if (automatic && listener != null) {
            playStrategyCard();
        }
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void playCard(Trick currentTrick, RoundScorer scorer, CardPlayListener listener, Card trumpCard, List players) {
        waitTurn(currentTrick, scorer, listener, trumpCard, players);
        if (automatic) {
            setAutomatic(true);
        } else if (callback != null) {
            callback.showWaitingFor(getName());
        }
    }

    /**
     * A computer seat declines the hand swap.
     */
    @Override
    public void sing(PlayerActionListener listener, int partnerIndex) {
        listener.onSingDeclined(this);
    }
}
