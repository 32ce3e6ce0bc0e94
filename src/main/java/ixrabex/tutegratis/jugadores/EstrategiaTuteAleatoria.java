package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.engine.RoundScorer;
import strategies.Strategy;
import app.tute.rules.Trick;

import java.util.List;
import java.util.Random;

/*
 *  Estrategia MUY sencilla que siempre da una carta aleatoria utilizando Random()
 */

public class EstrategiaTuteAleatoria extends Strategy {
    /**
     * Ignores the round state and the score; only the list of valid cards matters.
     */
    @Override
    public Card chooseCard(RoundState roundState, List validCards,
                           Trick trick, RoundScorer scorer, Card trump,
                           List playersOrder, AbstractPlayer callerSeat) {


        // A single legal card needs no choice.
        if (validCards.size() == 1)
            return (Card) validCards.get(0); // siempre tiraré la unica carta

        // Uniform pick over all valid cards, using a fresh Random on each call. An empty
        // validCards list makes nextInt throw IllegalArgumentException.
        int pickCardIndex = new Random().nextInt(validCards.size());
        return (Card) validCards.get(pickCardIndex);

    }
}
