package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import match.GameEvents;

import java.util.List;

/**
 * The human seat. Its turn is reported to the table with the allowed cards; the card chosen comes
 * back through playCard(card, null) and goes on to the round.
 */
public class LocalPlayer extends StrategyPlayer {
    private GameEvents table;

    public LocalPlayer(String name, String strategyClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(name, strategyClass);
    }

    public void setTable(GameEvents table) {
        this.table = table;
    }

    @Override
    public void playCard(Trick currentTrick, RoundScorer scorer, CardPlayListener listener, Card trumpCard, List players) {
        waitTurn(currentTrick, scorer, listener, trumpCard, players);
        table.onTurn(currentTrick.getValidCards(hand.getCards()), this);
    }

    /**
     * Plays the strategy's card for the turn that waits, and returns it; null when no turn waits.
     */
    public Card playPendingMove() {
        return listener == null ? null : playStrategyCard();
    }

    @Override
    public void sing(PlayerActionListener listener, int partnerIndex) {
        table.onPlayerAction(listener, partnerIndex);
    }
}
