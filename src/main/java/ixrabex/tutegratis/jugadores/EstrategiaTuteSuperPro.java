package ixrabex.tutegratis.jugadores;

import app.tute.cards.Card;
import app.tute.cards.CardOrder;
import app.tute.cards.Rank;
import app.tute.cards.RankOrder;
import app.tute.cards.Suit;
import app.tute.engine.RoundScorer;
import strategies.Strategy;
import app.tute.rules.DiscardTrick;
import app.tute.rules.LeadTrick;
import app.tute.rules.ReplyTrick;
import app.tute.rules.Trick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/*
 *  Estrategia "PRO" para jugar al tute.
 *
 - Agrego un valor al azar a cada carta para que NO repita siempre las mismas cartas.
 */

public class EstrategiaTuteSuperPro extends Strategy {

    private AbstractPlayer currentSeat; // jugador actual
    private AbstractPlayer partnerSeat; // jugador mi compañero de juego
    private AbstractPlayer nextSeat; // jugador siguiente
    private AbstractPlayer previousSeat; // jugador anterior

    private Map playedRanksBySuit; // para cada palo, los ranks de las cartas ya tiradas.
    private SortedSet playedCards; // todas las cartas tiradas
    private Map strongRanksBySuit; // para cada palo, las cartas fuertes
    private SortedSet strongCards; // todas las cartas fuertes
    private boolean opponentsVoid; // marca de alguno de los oponentes
    private boolean teamVoid; // marca de alguno de mi equipo
    private Map playerFlags; // banderas de cada jugador
    private Map safeSuits; // boolean por palo, avisa de que el palo puede ser seguro de ganar
    private SortedSet dangerCards; // caballos y reyes que no conviene tirar
    private int[] cardScores; // puntuaciones de mis cartas válidas
    private int trumpsPlayed; // triunfos ya jugados

    private final int penalty = 20;
    private final int bonus = 10;
    private final int bonusValue = 10;
    private final int strongPenalty = 15;
    private final int weakPenalty = 2;

    private Map highestMissingRank; // Suit, Rank más alto del palo que aún no ha salido.
    private Map voidSuitsByPlayer; // Player, palos en los que ha fallado
    private Map playedCountBySuit; // Suit, número de bazas que han salido de ese palo


    public EstrategiaTuteSuperPro() {

    }

    /**
     * Devuelve el seat de nuestro compañero.
     * Cálculado por (currentSeat+2)%4
     * @param playersOrder Lista de todos los Players del turno.
     * @param jugadorActual AbstractPlayer Seat del jugador actual.
     * @return el seat de nuestro compañero
     */
    private AbstractPlayer partnerOf(List playersOrder, AbstractPlayer jugadorActual) {
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 1) % 4);
    }

    /**
     * Devuelve el seat del jugador anterior.
     * Cálculado por (currentSeat+3)%4
     * @param playersOrder Lista ordenado de todos los Players del turno.
     * @param jugadorActual AbstractPlayer Seat del jugador actual.
     * @return el seat del jugador anterior
     */
    private AbstractPlayer previousOf(List playersOrder, AbstractPlayer jugadorActual) {
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 2) % 4);
    }

    /**
     * Devuelve el seat del jugador siguiente.
     * Cálculado por (currentSeat+1)%4
     * @param playersOrder Lista ordenado de todos los Players del turno.
     * @param jugadorActual AbstractPlayer Seat del jugador actual.
     * @return el seat del jugador siguiente
     */
    private AbstractPlayer nextOf(List playersOrder, AbstractPlayer jugadorActual) {
        return (AbstractPlayer) playersOrder.get((1 + playersOrder.indexOf(jugadorActual) + 0) % 4);
    }

    private void collectPlayedCards(Trick trick, RoundScorer scorer, List playerOrder, Suit trump, RoundState round) {

        // Obtener los Rank jugados de cada palo ordenados
        playedRanksBySuit = new HashMap(); // Rank jugados ordenados por palo
        // inicializar playedRanksBySuit
        playedCards = new TreeSet(new CardOrder()); // Ordenado de las cartas ya jugadas
        playedCountBySuit = new HashMap(); // bazas salidas de cada palo
        voidSuitsByPlayer = new HashMap(); // palos que ha fallado cada jugador
        trumpsPlayed = 0; // Inicialmente no se ha jugado ningún triunfo
        Iterator it_players = playerOrder.iterator();
        while(it_players.hasNext()){
            AbstractPlayer player = (AbstractPlayer)it_players.next();
            voidSuitsByPlayer.put(player, new HashSet()); // conjunto de palos (Suit)
        }

        for (int i = 0; i < Suit.values().length; i++) {
            playedRanksBySuit.put(Suit.values()[i], new TreeSet(new RankOrder()));
            playedCountBySuit.put(Suit.values()[i], 0);
        }



        // marcar las que se han jugado (de las Tricks)
        List listTricks = new ArrayList(scorer.getTricks());  // guardo la lista de tricks jugadas actualmente
        if (!(trick.getState() instanceof LeadTrick)) // si no es lead_trick incluyo la trick actual.
            listTricks.add(trick);
        Iterator it1 = listTricks.iterator();
        while (it1.hasNext()) {

            Trick jugada = (Trick) it1.next(); // jugada.
            // Every trick in the list has at least one card: the current trick is only added when
            // it isn't a LeadTrick.
            Card leadingCard = (Card) jugada.getCard(0);

            // Incrementar en uno el contador de bazas del palo de salida
            playedCountBySuit.put(leadingCard.getSuit(), (Integer) playedCountBySuit.get(leadingCard.getSuit()) + 1);

            List cartasJugadas = jugada.getCards();
            Iterator it2 = cartasJugadas.iterator();

            while (it2.hasNext()) {
                Card jugada2 = (Card) it2.next(); // carta de la jugada.
                ((SortedSet) playedRanksBySuit.get(jugada2.getSuit())).add(jugada2.getRank()); // poner el Rank a las cartas jugadas por palo

                // sumar el triunfo si se ha jugado
                if (jugada2.getSuit() == trump)
                    trumpsPlayed++;

                playedCards.add(jugada2);

            }

            // Por cada player mirar si no ha seguido el palo de salida.
            it_players = playerOrder.iterator();
            while(it_players.hasNext()){
                AbstractPlayer player = (AbstractPlayer)it_players.next();
                // si se ha jugado carta
                if (jugada.getCardPlayedBy(player) != null) {

                    // Si el palo es diferente al de salida, ha fallado.
                    Suit playerLeadingSuit = ((Card)jugada.getCardPlayedBy(player)).getSuit();
                    if (playerLeadingSuit != leadingCard.getSuit()) {
                        // marcar el palo de salida como fallado
                        ((Set)voidSuitsByPlayer.get(player)).add(leadingCard.getSuit());

                        // A player who neither followed suit nor trumped, with no trump played
                        // before his card in this trick, is also marked void in trump.
                        if (playerLeadingSuit != trump) { // tampoco ha tirado triunfo
                            // ¿se había cortado antes de su carta?
                            int position = jugada.getCards().indexOf(jugada.getCardPlayedBy(player));
                            boolean trumpedBefore = false;
                            // Only the cards played before this player's card are checked, found
                            // by its index in the trick.
                            Iterator posciciones = jugada.getCards().subList(0, position).iterator();
                            while(posciciones.hasNext()){
                                Card card = (Card)posciciones.next();
                                if (card.getSuit() == trump)
                                    trumpedBefore = true;
                            }
                            if (!trumpedBefore)
                                ((Set)voidSuitsByPlayer.get(player)).add(trump); // no ha cortado!
                        }

                    }
                }
            }

            // si los triunfos que faltan los tengo yo, nadie más tiene triunfo
            if ((trumpsPlayed + round.countCards(trump)) == 10) {
                ((Set)voidSuitsByPlayer.get(partnerSeat)).add(trump);
                ((Set)voidSuitsByPlayer.get(nextSeat)).add(trump);
                ((Set)voidSuitsByPlayer.get(previousSeat)).add(trump);
            }

        }

    }

    private void collectStrongRanks(Trick trick, RoundState roundState, Map playedRanksBySuit) {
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

        // quitar de las jugadas las cartas de la baza actual
        Iterator itTrickPlayedCards = trick.getCards().iterator(); // Cartas ya jugadas

        while(itTrickPlayedCards.hasNext()){
            Card playedCard = (Card) itTrickPlayedCards.next();
            ((SortedSet) playedRanksBySuit.get(playedCard.getSuit())).remove(playedCard.getRank()); // Eliminar aqui la carta tirada.
        }


        // para cada palo, el primer Rank que no se ha jugado
        highestMissingRank = new HashMap();
        // For each suit, the first rank in Rank.values() order not yet played. If every rank has
        // been played the suit gets no entry, and a later get returns null.
        for (int i = 0; i < Suit.values().length; i++){
            for (int j = 0; j < Rank.values().length; j++) {

                Suit suit = Suit.values()[i];
                Rank rank = Rank.values()[j];
                if (!((SortedSet) playedRanksBySuit.get(suit)).contains(rank)) {
                    highestMissingRank.put(suit, rank);
                    break;
                }

            }
        }

    }

    private void updateFlags(Map playedRanksBySuit, RoundState roundState, RoundScorer scorer) {
        playerFlags = scorer.getPlayerFlags();
        teamVoid = (((Boolean)playerFlags.get(this.currentSeat)).booleanValue() || ((Boolean)playerFlags.get(this.partnerSeat)).booleanValue());
        opponentsVoid = (((Boolean)playerFlags.get(this.nextSeat)).booleanValue() || ((Boolean)playerFlags.get(this.previousSeat)).booleanValue());

        // Buscar los palos seguros si los oponentes tienen la marca
        if (opponentsVoid) {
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
        if (((Boolean)playerFlags.get(this.currentSeat)).booleanValue()) {
            // Tengo caballos sueltos
            if (roundState.hasFourOf(Rank.CABALLO))
                for (int i = 0; i < Suit.values().length; i++)
                    dangerCards.add(roundState.getCard(Suit.values()[i], Rank.CABALLO));

            if (roundState.hasFourOf(Rank.REY))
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

    @Override
    public synchronized Card chooseCard(RoundState roundState, List validCards,
                                        Trick trick, RoundScorer scorer, Card trump,
                                        List playerOrder, AbstractPlayer currentSeat) {


        if (validCards.size() == 1)
            return (Card) validCards.get(0); // siempre tiraré la unica carta

        // Seat fields must be set before collectPlayedCards, which marks partnerSeat, nextSeat and
        // previousSeat as void in trump.
        this.currentSeat = currentSeat;
        this.partnerSeat = partnerOf(playerOrder, currentSeat);
        this.nextSeat = nextOf(playerOrder, currentSeat);
        this.previousSeat = previousOf(playerOrder, currentSeat);

        // initialize score
        cardScores = new int[validCards.size()];

        // Paso 0: actualizo las cartas que se han jugado y los palos fallados por cada jugador.
        collectPlayedCards(trick, scorer, playerOrder, trump.getSuit(), roundState);

        // actualizo las cartas fuertes: mis cartas más altas de cada palo contando las ya jugadas.
        collectStrongRanks(trick, roundState, playedRanksBySuit);

        // banderas, palos seguros y cartas peligrosas.
        updateFlags(playedRanksBySuit, roundState, scorer);

        // Pequeño valor al azar para no tirar siempre la misma carta
        for (int i = 0; i < cardScores.length; i++)
            cardScores[i] += new Random().nextInt(2);

        // Análisis de cartas peligrosas
        Iterator it = dangerCards.iterator();
        while (it.hasNext()) {
            Card card = (Card) it.next();
            if (validCards.contains(card))
                cardScores[validCards.indexOf(card)] -= penalty;
        }

        if (trick.getState() instanceof LeadTrick) {

            // si el equipo tiene la marca, subir las cartas fuertes
            if (teamVoid) {
                Iterator itStrongCards = validCards.iterator();
                while (itStrongCards.hasNext()) {
                    Card card = (Card) itStrongCards.next();
                    if (strongCards.contains(card))
                        cardScores[validCards.indexOf(card)] += card.getRank().getPoints() + bonus;
                }
            }

            // si los oponentes tienen la marca, subir las cartas de los palos seguros
            if (opponentsVoid) {
                for (int i = 0; i < Suit.values().length; i++) {
                    Suit palo = Suit.values()[i];
                    if ((Boolean) safeSuits.get(palo)) {

                        Iterator itValidCards = validCards.iterator();
                        while (itValidCards.hasNext()) {
                            Card card = (Card) itValidCards.next();
                            if (card.getSuit() == palo)
                                cardScores[validCards.indexOf(card)] += 10 - card.getRank().getOrder();
                        }
                    }
                }

            }

            Iterator itValidCards = validCards.iterator();

            while (itValidCards.hasNext()) {

                Card card = (Card) itValidCards.next();
                Suit suit = card.getSuit();

                // No salir de triunfo si los dos oponentes ya no tienen.
                if (suit == trump.getSuit() &&
                        ((Set)voidSuitsByPlayer.get(nextSeat)).contains(trump.getSuit()) &&
                        ((Set)voidSuitsByPlayer.get(previousSeat)).contains(trump.getSuit()) )
                    cardScores[validCards.indexOf(card)] -= 8;
                else
                if (suit == trump.getSuit() && !opponentsVoid )
                    cardScores[validCards.indexOf(card)] -= 3;


                if (!strongCards.contains(card)) {

                    // tengo cartas fuertes en este palo
                    if (!((SortedSet)strongRanksBySuit.get(suit)).isEmpty())
                        cardScores[validCards.indexOf(card)] -= 10;

                    // Siempre restar el valor de la carta.
                    cardScores[validCards.indexOf(card)] -=  card.getRank().getPoints();


                } else {

                    // A strong card scores its points minus the points of the first strong rank in
                    // its suit: top worth 11 and this card worth 10 gives -1.
                    cardScores[validCards.indexOf(card)] += card.getRank().getPoints() - ((Rank)((SortedSet)strongRanksBySuit.get(suit)).first()).getPoints(); // Me importa mas la carta que el palo


                }

            } // end while

        } else if (((Card) validCards.get(0)).getStrength(trick.getCard(0).getSuit(), trump.getSuit())
                > trick.getWinningCard().getStrength(trick.getCard(0).getSuit(), trump.getSuit())) {
            // mis cartas superan a la que va ganando la baza
            for (int i = 0; i < validCards.size(); i++) {
                Card card = (Card) validCards.get(i);

                if (strongCards.contains(card)) {

                    cardScores[validCards.indexOf(card)] += card.getRank().getPoints();
                    // EXCEPCIÓN, no gastar triunfos fuertes
                    if (card.getSuit() == trump.getSuit())
                        if (trick.getCards().size() == 3  || !(teamVoid))
                            cardScores[validCards.indexOf(card)] -= strongPenalty;
                }
                else {
                    // When replying, a weak trump gains its points, since it takes the trick. Any
                    // other weak card loses them.
                    if (trick.getState() instanceof ReplyTrick && card.getSuit() == trump.getSuit())
                        cardScores[validCards.indexOf(card)] += card.getRank().getPoints(); // voy a matar con triunfo
                    else
                        cardScores[validCards.indexOf(card)] -= card.getRank().getPoints();
                }

            }

        } else {

            if (trick.getWinner() == partnerSeat) { // la baza la va ganando mi compañero

                Card partnerCard = trick.getCardPlayedBy(partnerSeat);

                if (trick.getCards().size() != 3
                        && !(trick.getState() instanceof DiscardTrick)
                        && partnerCard.getRank() != highestMissingRank.get(partnerCard.getSuit())) {

                    // la baza aún no está asegurada: bajo cartas de poco valor
                    for (int i = 0; i < validCards.size(); i++) {
                        Card card = (Card) validCards.get(i);
                        cardScores[validCards.indexOf(card)] -= card.getRank().getPoints();
                        if (strongCards.contains(card))
                            cardScores[validCards.indexOf(card)]--;
                        if (card.getSuit() == trump.getSuit())
                            cardScores[validCards.indexOf(card)] -= 4;
                    }

                } else {

                    // la baza es de mi compañero: cargo puntos
                    for (int i = 0; i < validCards.size(); i++) {
                        Card card = (Card) validCards.get(i);
                        cardScores[validCards.indexOf(card)] += card.getRank().getPoints();
                        if (card.getSuit() == trump.getSuit())
                            cardScores[validCards.indexOf(card)] -= 4;

                        if (strongCards.contains(card)) {
                            cardScores[validCards.indexOf(card)] -= weakPenalty;
                            if (card.getSuit() == trump.getSuit()) {
                                cardScores[validCards.indexOf(card)] -= strongPenalty;
                                // Strong trumps take strongPenalty and skip the suit factor below.
                                continue;
                            }
                            int numStrongRanks = ((SortedSet)strongRanksBySuit.get(card.getSuit())).size();
                            int numPlayedCards = (Integer) playedCountBySuit.get(card.getSuit());
                            int numPlayedTrumps = (Integer) playedCountBySuit.get(trump.getSuit());
                            // Counts tricks led in each suit, not cards played, and uses integer
                            // halving. Example: 2 strong ranks, 1 trick led in the suit, 3 tricks
                            // led in trump gives 2 - 3 + 1 - 1 = -1, so the card loses its points
                            // once.
                            int factor = numStrongRanks - 3 + numPlayedCards - numPlayedTrumps / 2;
                            cardScores[validCards.indexOf(card)] += factor * card.getRank().getPoints();
                        }
                    }
                }

            } else {

                // no puedo ganar la baza: bajo cartas de poco valor
                for (int i = 0; i < validCards.size(); i++) {
                    Card card = (Card) validCards.get(i);
                    cardScores[validCards.indexOf(card)] -= card.getRank().getPoints();
                    if (strongCards.contains(card))
                        cardScores[validCards.indexOf(card)]--;
                    if (card.getSuit() == trump.getSuit())
                        cardScores[validCards.indexOf(card)] -= 4;
                }
            }
        }


        int puntuacion = -100;
        for (int i = 0; i < cardScores.length; i++)
            if (cardScores[i] > puntuacion)
                puntuacion = cardScores[i];

        // All cards tied at the top score are kept, and one is drawn at random.
        ArrayList mejor = new ArrayList();
        for (int i = 0; i < cardScores.length; i++)
            if (cardScores[i] == puntuacion)
                mejor.add(validCards.get(i));

        // tirar aleatoria
        return (Card) mejor.get(new Random().nextInt(mejor.size()));


    }
}
