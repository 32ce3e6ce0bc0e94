package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.cards.CardOrder;
import app.tute.cards.Rank;
import app.tute.cards.RankOrder;
import app.tute.cards.Suit;
import app.tute.engine.RoundScorer;
import strategies.Strategy;
import app.tute.rules.LeadTrick;
import app.tute.rules.Trick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 *  Estrategia "PRO" para jugar al tute.
 */

public class EstrategiaTutePro extends Strategy {

    private AbstractPlayer currentSeat; // jugador que juega
    private AbstractPlayer partnerSeat; // compañero de juego
    private AbstractPlayer nextSeat; // juega despues
    private AbstractPlayer previousSeat; // jugo antes

    private Map playedRanksBySuit;
    // cada palo es una clave y su valor es un TreeSet ordenado con los Rank de las cartas jugadas
    private SortedSet playedCards; // Cartas jugadas (tipo Card)
    private Map strongRanksBySuit; // para cada palo, las cartas fuertes
    private SortedSet strongCards; // todas las cartas fuertes
    private boolean opponentsVoid;
    private boolean teamVoid;
    private Map playerFlags;
    private Map safeSuits; // boolean por palo, avisa de que el palo puede ser seguro de ganar
    private SortedSet dangerCards; // caballos y reyes que no conviene tirar
    private int[] cardScores;

    private final int penalty = 20;
    private final int bonus = 10;
    private final int bonusValue = 10;


    public EstrategiaTutePro() {
    }

    /**
     * Devuelve el seat de nuestro compañero.
     *
     * @param playersOrder lista de players
     * @param jugadorActual currentSeat
     * @return el seat de nuestro compañero
     */
    private AbstractPlayer partnerOf(List playersOrder, AbstractPlayer jugadorActual) {
        // (index + 2) % 4: with four seats, the partner sits two places on. This assumes
        // playersOrder has exactly four entries and contains jugadorActual.
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 1) % 4);
    }

    /**
     * Devuelve el seat del jugador anterior.
     *
     * @param playersOrder lista de players
     * @param jugadorActual currentSeat
     * @return el seat del jugador anterior
     */
    private AbstractPlayer previousOf(List playersOrder, AbstractPlayer jugadorActual) {
        // (index + 3) % 4 wraps round to the seat before mine.
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 2) % 4);
    }

    /**
     * Devuelve el seat del jugador siguiente.
     *
     * @param playersOrder lista de players
     * @param jugadorActual currentSeat
     * @return el seat del jugador siguiente
     */
    private AbstractPlayer nextOf(List playersOrder, AbstractPlayer jugadorActual) {
        // (index + 1) % 4 is the seat that plays after mine.
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 0) % 4);
    }

    private void collectPlayedCards(RoundScorer scorer) {

        // Obtener los Rank jugados de cada palo ordenados
        playedRanksBySuit = new HashMap();
        // inicializar playedRanksBySuit
        playedCards = new TreeSet(new CardOrder());
        for (int i = 0; i < Suit.values().length; i++) {
            playedRanksBySuit.put(Suit.values()[i], new TreeSet(new RankOrder()));
        }
        // marcar las que se han jugado (de las Tricks)
        Iterator it1 = scorer.getTricks().iterator();
        while (it1.hasNext()) {
            List cartasJugadas = ((Trick) it1.next()).getCards();
            Iterator it2 = cartasJugadas.iterator();
            while (it2.hasNext()) {
                Card jugada = (Card) it2.next();
                ((SortedSet) playedRanksBySuit.get(jugada.getSuit())).add(jugada.getRank());
                playedCards.add(jugada);
            }
        }

    }

    /**
     * Walks Rank.values() in declaration order. A rank is strong while every rank before it in
     * that order is either in my hand or already played. The first rank that is neither stops the
     * walk, since another seat may hold it.
     */
    private void collectStrongRanks(RoundState roundState, RoundScorer scorer, Map playedRanksBySuit) {
        strongRanksBySuit = new HashMap();
        strongCards = new TreeSet(new CardOrder());
        for (int i = 0; i < Suit.values().length; i++) {
            SortedSet baraja = (SortedSet) playedRanksBySuit.get(Suit.values()[i]); // ranks ya jugados del palo
            Set miTute = roundState.getRanks(Suit.values()[i]); // mis ranks del palo

            SortedSet cartasFuertes = new TreeSet(new RankOrder());

            // comprobar miTutes contenidas en la primera parte de baraja, y agregar a las cartas fuertes
            for (int j = 0; j < Rank.values().length; j++)
                if (miTute.contains(Rank.values()[j])) { // si tiene...
                    cartasFuertes.add(Rank.values()[j]); // añadirlo a las cartas fuerte
                    strongCards.add(roundState.getCard(Suit.values()[i], Rank.values()[j]));
                } else if (baraja.contains(Rank.values()[j])) { // si no, pero ya se ha jugado
                    continue; // miro el siguente, que quizas lo tenga yo
                } else {
                    break; // si no lo tiene ni dios.. me quedo con lo  que he acumulado
                }

            strongRanksBySuit.put(Suit.values()[i], cartasFuertes);
        }
    }

    private void updateFlags(Map playedRanksBySuit, RoundState roundState, RoundScorer scorer) {
        playerFlags = scorer.getPlayerFlags();
        // Every seat must have an entry in playerFlags, or the Boolean unboxing fails.
        teamVoid = (((Boolean)playerFlags.get(this.currentSeat)).booleanValue() || ((Boolean)playerFlags.get(this.partnerSeat)).booleanValue());
        opponentsVoid = (((Boolean)playerFlags.get(this.nextSeat)).booleanValue() || ((Boolean)playerFlags.get(this.previousSeat)).booleanValue());


        // Buscar los palos seguros si los oponentes tienen la marca
        if (opponentsVoid) {
            // safeSuits is only rebuilt when opponentsVoid is true, and chooseCard only reads it
            // under the same condition.
            safeSuits = new HashMap(); // lista de palos seguros

            // un palo es seguro si ni el caballo ni el rey están en mi mano ni se han jugado
            for (int i = 0; i < Suit.values().length; i++) {

                if (roundState.hasCard(Suit.values()[i], Rank.CABALLO) || roundState.hasCard(Suit.values()[i], Rank.REY)) {

                    // El C o el R lo tenemos nosotros, descartarlo
                    safeSuits.put(Suit.values()[i], false);

                } else if (((SortedSet)playedRanksBySuit.get(Suit.values()[i])).contains(Rank.CABALLO)
                        || ((SortedSet)playedRanksBySuit.get(Suit.values()[i])).contains(Rank.REY)) {

                    // El C o el R ya se han jugado, descartarlo
                    safeSuits.put(Suit.values()[i], false);

                } else {
                    // ni el C ni el R en mi mano ni jugados. Puede ser palo seguro
                    safeSuits.put(Suit.values()[i], true);
                }
            }

            // Descartar todos los palos cantados.
            Iterator it = scorer.getAllDeclarations().iterator();
            while (it.hasNext()) {
                Suit cantado = (Suit) it.next();
                safeSuits.put(cantado, false);
            }

        }

        // averiguar las cartas peligrosas: caballos sueltos, reyes sueltos, palos para cantar...
        dangerCards = new TreeSet(new CardOrder());
        // Danger cards are only collected when my own seat has its flag set.
        if (((Boolean)playerFlags.get(this.currentSeat)).booleanValue()) {
            // Tengo caballos sueltos
            if (roundState.hasFourOf(Rank.CABALLO))
                for (int i = 0; i < Suit.values().length; i++)
                    dangerCards.add(roundState.getCard(Suit.values()[i], Rank.CABALLO));


            if (roundState.hasFourOf( Rank.REY))
                for (int i = 0; i < Suit.values().length; i++)
                    dangerCards.add(roundState.getCard(Suit.values()[i], Rank.REY));


            // Es un palo singular?
            for (int i = 0; i < Suit.values().length; i++) // palos mios
            {
                Suit palo = Suit.values()[i];
                // palo singular y no está declarado
                if (roundState.hasCaballoAndRey(palo)
                        && !scorer.getAllDeclarations().contains(palo)) {

                    dangerCards.add(roundState.getCard(palo, Rank.CABALLO));
                    dangerCards.add(roundState.getCard(palo, Rank.REY));
                }

            }

        }


    }



    /**
     * Fields below are scratch state rebuilt on every call. synchronized keeps two concurrent
     * calls on one instance from mixing them. The early return leaves the seat fields from the
     * previous call.
     */
    @Override
    public synchronized Card chooseCard(RoundState roundState, List validCards,
                                        Trick trick, RoundScorer scorer, Card trump,
                                        List playersOrder, AbstractPlayer jugadorActual) {


        if (validCards.size() == 1)
            return (Card) validCards.get(0); // siempre tiraré la unica carta


        // Seats must be set before updateFlags, which looks up playerFlags by these four seats.
        currentSeat = jugadorActual;
        partnerSeat = partnerOf(playersOrder, currentSeat);
        nextSeat = nextOf(playersOrder, currentSeat);
        previousSeat = previousOf(playersOrder, currentSeat);

        // initialize score
        cardScores = new int[validCards.size()];


        collectPlayedCards(scorer);
        collectStrongRanks(roundState, scorer, playedRanksBySuit);
        updateFlags(playedRanksBySuit, roundState, scorer);


        // Análisis de cartas peligrosas
        {
            Iterator itDangerCards = dangerCards.iterator();
            while (itDangerCards.hasNext()) {
                Card card = (Card) itDangerCards.next();
                if (validCards.contains(card))
                    cardScores[validCards.indexOf(card)] -= penalty;
            }
        }

        // Si es Trick.LeadTrick
        if (trick.getState() instanceof LeadTrick){

            // Si nuestro equipo tiene la marca, subir las cartas fuertes
            if (teamVoid)
                { // marcar las cartas fuertes

                    Iterator it = validCards.iterator();
                    while (it.hasNext()) {
                        Card card = (Card) it.next();
                        if (strongCards.contains(card))
                            cardScores[validCards.indexOf(card)] += (card.getRank().getPoints() + bonus); // Sumar BONUS y valor_carta
                    }


                }

            // si los oponentes tienen la marca, y tenemos cartas en palos "seguros", subirlos,
            // priorizando las menos importantes
            if (opponentsVoid)
            {
                for (int i = 0; i < Suit.values().length; i++) {
                    // para todos los palos seguros
                    Suit palo = Suit.values()[i];
                    // Every suit got an entry in the loop above, so the unboxing never sees null
                    // here.
                    if ((Boolean) safeSuits.get(palo)) {
                        // si tenemos cartas...
                        Iterator it = validCards.iterator();
                        while (it.hasNext()) {
                            Card card = (Card) it.next();
                            if (card.getSuit() == palo) {
                                // más puntuación cuanto menor es el orden de la carta
                                cardScores[validCards.indexOf(card)] += 10 - card.getRank().getOrder();
                            }
                        }
                    }
                }
            }

        }

        // restar el valor de las cartas que no son fuertes
        Iterator it = validCards.iterator();
        while (it.hasNext()) {
            Card card = (Card) it.next();
            // Non-strong cards lose their own point value, so cheap cards are preferred when
            // nothing else differs.
            if (!strongCards.contains(card))
                cardScores[validCards.indexOf(card)] -= card.getRank().getPoints();
        }

        // restar la diferencia con la carta fuerte más alta del palo
        it = validCards.iterator();
        while (it.hasNext()) {
            Card card = (Card) it.next();
            if (!((SortedSet) strongRanksBySuit.get(card.getSuit())).isEmpty()) {
                Card mejorFuerte = roundState.getCard(card.getSuit(), (Rank) ((SortedSet) strongRanksBySuit.get(card.getSuit())).first());
                cardScores[validCards.indexOf(card)] -= mejorFuerte.getRank().getPoints() - card.getRank().getPoints();
            }
        }


        int puntuacion = -100;
        for (int i = 0; i < cardScores.length; i++)
            if (cardScores[i] > puntuacion)
                puntuacion = cardScores[i];


        // Every card tied at the top score is kept, and one is drawn at random.
        ArrayList mejor = new ArrayList();
        for (int i = 0; i < cardScores.length ; i++)
            if (cardScores[i] == puntuacion)
                mejor.add(validCards.get(i));


        // tirar aleatoria
        return (Card) mejor.get(new Random().nextInt(mejor.size()));


    }
}
