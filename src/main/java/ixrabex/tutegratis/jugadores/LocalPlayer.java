package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import match.GameEvents;
import strategies.Strategy;

import java.util.List;

/**
 * The human seat. Its turn is reported to the table with the allowed cards; the card chosen comes
 * back through playCard(card, null) and goes on to the round.
 */
public class LocalPlayer extends AbstractPlayer {
    private final Strategy strategy;
    private GameEvents table;
    private Trick trick;
    private RoundScorer scorer;
    private CardPlayListener listener;
    private Card trumpCard;
    private List players;

    public LocalPlayer(String name, String strategyClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(name);
        strategy = (Strategy) Class.forName(strategyClass).newInstance();
    }

    public void setTable(GameEvents table) {
        this.table = table;
    }

    @Override
    public void playCard(Trick currentTrick, RoundScorer scoreState, CardPlayListener listener, Card trumpCard, List players) {
        this.trick = currentTrick;
        this.scorer = scoreState;
        this.trumpCard = trumpCard;
        this.players = players;
        this.listener = listener;
        table.onRoundEnded(currentTrick.getValidCards(hand.getCards()), this);
    }

    /**
     * Plays the strategy's card for the turn that waits, and returns it; null when no turn waits.
     */
    public Card getPendingMove() {
        if (listener == null) {
            return null;
        }
        Card card = strategy.chooseCard(hand, trick.getValidCards(hand.getCards()), trick, scorer, trumpCard, players, this);
        playCard(card, this);
        return card;
    }

    @Override
    public void playCard(Card card, AbstractPlayer player) {
        CardPlayListener round = listener;
        listener = null;
        hand.removeCard(card);
        round.playCard(card, this);
    }

    @Override
    public void sing(PlayerActionListener listener, int action) {
        table.onPlayerAction(listener, action);
    }
}
