package strategies;

import app.tute.cards.Card;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import ixrabex.tutegratis.jugadores.RoundState;

import java.util.List;

/**
 * How a seat picks its card; the players load one by class name.
 */
public abstract class Strategy {
    public abstract Card chooseCard(RoundState roundState, List validCards, Trick trick, RoundScorer scorer, Card trump,
                                    List playersOrder, AbstractPlayer callerSeat);
}
