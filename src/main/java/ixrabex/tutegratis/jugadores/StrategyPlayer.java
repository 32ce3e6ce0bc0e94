package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import strategies.Strategy;

import java.util.List;

/**
 * A seat whose turn waits for its card, which its strategy can also choose.
 */
abstract class StrategyPlayer extends AbstractPlayer {
    private final Strategy strategy;
    private Trick trick;
    private RoundScorer scorer;
    protected CardPlayListener listener;
    private Card trumpCard;
    private List players;

    StrategyPlayer(String name, String strategyClass) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        super(name);
        strategy = (Strategy) Class.forName(strategyClass).newInstance();
    }

    /**
     * Keeps the turn that waits for this seat's card.
     */
    protected void waitTurn(Trick currentTrick, RoundScorer scorer, CardPlayListener listener, Card trumpCard, List players) {
        this.trick = currentTrick;
        this.scorer = scorer;
        this.trumpCard = trumpCard;
        this.players = players;
        this.listener = listener;
    }

    /**
     * Plays the strategy's card for the turn that waits, and returns it.
     */
    protected Card playStrategyCard() {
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
}
