package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import strategies.Strategy;

import java.util.List;

/**
 * A seat played by its strategy when automatic; otherwise its turn waits for a move from the
 * network, handed in through playCard(card, player).
 */
public class RemotePlayer extends AbstractPlayer {
    private final Strategy strategy;
    private boolean automatic;
    private PlayerCallback callback;
    private Trick trick;
    private RoundScorer scorer;
    private CardPlayListener listener;
    private Card trumpCard;
    private List players;

    public RemotePlayer(String name, String strategyClass, boolean automatic) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(name);
        strategy = (Strategy) Class.forName(strategyClass).newInstance();
        this.automatic = automatic;
    }

    /**
     * Switched to automatic while its turn waits, the seat plays at once.
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
        if (automatic && listener != null) {
            playCard(strategy.chooseCard(hand, trick.getValidCards(hand.getCards()), trick, scorer, trumpCard, players, this), this);
        }
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void playCard(Trick currentTrick, RoundScorer scoreState, CardPlayListener listener, Card trumpCard, List players) {
        this.trick = currentTrick;
        this.scorer = scoreState;
        this.trumpCard = trumpCard;
        this.players = players;
        this.listener = listener;
        if (automatic) {
            setAutomatic(true);
        } else if (callback != null) {
            callback.showWaitingFor(getName());
        }
    }

    @Override
    public void playCard(Card card, AbstractPlayer player) {
        CardPlayListener round = listener;
        listener = null;
        hand.removeCard(card);
        round.playCard(card, this);
    }

    /**
     * A computer seat declines the hand swap.
     */
    @Override
    public void sing(PlayerActionListener listener, int action) {
        listener.onSingDeclined(this);
    }
}
