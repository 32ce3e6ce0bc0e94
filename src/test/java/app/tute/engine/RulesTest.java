/*
 * Tests the trick rules, trick and round scoring, the deck's byte encoding and a round ended by a
 * tute. Trick states are checked on tricks with trump OROS built from seats that play in order;
 * scoring feeds tricks straight into a RoundScorer; the tute test drives a GameTable with four
 * LocalPlayers, answers its deal with a stacked Deck and plays each turn's first allowed card
 * until a SeatState closes the round.
 */
package app.tute.engine;

import static app.tute.cards.Rank.*;
import static app.tute.cards.Suit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.DeckState;
import app.game.GameSnapshot;
import app.game.HandState;
import app.game.PlayerHand;
import app.game.SeatState;
import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import app.tute.rules.DiscardTrick;
import app.tute.rules.FinalTrick;
import app.tute.rules.LeadTrick;
import app.tute.rules.ReplyTrick;
import app.tute.rules.Trick;
import app.tute.rules.TrumpTrick;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import ixrabex.tutegratis.jugadores.LocalPlayer;
import ixrabex.tutegratis.jugadores.RemotePlayer;
import ixrabex.tutegratis.jugadores.Team;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class RulesTest {
    /**
     * Class each seat loads its strategy from; it must resolve, or the player constructors throw.
     */
    static final String RANDOM = "ixrabex.tutegratis.jugadores.EstrategiaTuteAleatoria";

    /**
     * Takes rank then suit and hands them to Card in its suit-then-rank order.
     */
    static Card c(Rank rank, Suit suit) {
        return new Card(suit, rank);
    }

    static AbstractPlayer[] seats() throws Exception {
        AbstractPlayer[] seats = new AbstractPlayer[4];
        // Automatic RemotePlayers; in the trick and scoring tests they serve only as distinct
        // seats.
        for (int i = 0; i < 4; i++) seats[i] = new RemotePlayer("p" + i, RANDOM, true);
        return seats;
    }

    /** A trick with trump OROS and the given cards played by seats 0, 1, ... */
    static Trick trick(AbstractPlayer[] seats, Card... cards) {
        Trick trick = new Trick(OROS);
        // Each addCard recomputes the state, so the trick ends in the state set by its last card.
        for (int i = 0; i < cards.length; i++) trick.addCard(cards[i], seats[i]);
        return trick;
    }

    @Test
    public void allowedCardsFollowEachTrickState() throws Exception {
        AbstractPlayer[] p = seats();
        // Two COPAS, two trumps and one ESPADAS, so every fallback of each state can be reached.
        List hand = Arrays.asList(c(TRES, COPAS), c(SOTA, COPAS), c(DOS, OROS), c(REY, OROS), c(CABALLO, ESPADAS));
        Trick t = trick(p);
        assertTrue(t.getState() instanceof LeadTrick);
        // With no card played, LeadTrick returns a copy of the whole hand.
        assertEquals(hand, t.getValidCards(hand));
        // Reply: beat in the suit led, else follow it, else trump.
        t = trick(p, c(REY, COPAS));
        assertTrue(t.getState() instanceof ReplyTrick);
        // Strength is 10 minus the rank ordinal: REY of COPAS has 8, TRES of COPAS 9 and SOTA 6,
        // so only TRES beats the lead.
        assertEquals(Arrays.asList(c(TRES, COPAS)), t.getValidCards(hand));
        // Nothing beats AS of COPAS (10), so every COPAS card may follow.
        assertEquals(Arrays.asList(c(TRES, COPAS), c(SOTA, COPAS)), trick(p, c(AS, COPAS)).getValidCards(hand));
        // No BASTOS in hand, so the fallback is every trump, in hand order.
        assertEquals(Arrays.asList(c(DOS, OROS), c(REY, OROS)), trick(p, c(AS, BASTOS)).getValidCards(hand));
        // Discard (a trump wins a non-trump lead): follow suit, else over-trump, else anything.
        t = trick(p, c(SOTA, BASTOS), c(CABALLO, OROS));
        assertTrue(t.getState() instanceof DiscardTrick);
        // CABALLO of OROS wins with 7 + 10 = 17; with no BASTOS held, only REY of OROS (18)
        // over-trumps, while DOS of OROS (11) does not.
        assertEquals(Arrays.asList(c(REY, OROS)), t.getValidCards(hand));
        // AS of OROS (20) cannot be over-trumped and no BASTOS is held, so the whole hand is
        // allowed.
        assertEquals(hand, trick(p, c(SOTA, BASTOS), c(AS, OROS)).getValidCards(hand));
        // ESPADAS is held, so following suit comes before over-trumping TRES of OROS.
        assertEquals(Arrays.asList(c(CABALLO, ESPADAS)), trick(p, c(SIETE, ESPADAS), c(TRES, OROS)).getValidCards(hand));
        // Trump led: a higher trump, else any trump, else anything.
        t = trick(p, c(SOTA, OROS));
        assertTrue(t.getState() instanceof TrumpTrick);
        // SOTA of OROS led (16): REY (18) beats it, DOS (11) does not.
        assertEquals(Arrays.asList(c(REY, OROS)), t.getValidCards(hand));
        // Nothing beats AS of OROS, so any trump is allowed.
        assertEquals(Arrays.asList(c(DOS, OROS), c(REY, OROS)), trick(p, c(AS, OROS)).getValidCards(hand));
        // A hand without trumps may play anything.
        assertEquals(Arrays.asList(c(TRES, COPAS)), t.getValidCards(Arrays.asList(c(TRES, COPAS))));
        // The fourth card moves the trick to FinalTrick, which allows nothing.
        t = trick(p, c(AS, BASTOS), c(DOS, BASTOS), c(TRES, BASTOS), c(REY, BASTOS));
        assertTrue(t.getState() instanceof FinalTrick);
        assertEquals(0, t.getValidCards(hand).size());
    }

    @Test
    public void trickWinnerAndPoints() throws Exception {
        AbstractPlayer[] p = seats();
        // Without trumps the highest card of the suit led wins; a stronger card of another suit does not.
        Trick t = trick(p, c(SOTA, COPAS), c(AS, COPAS), c(TRES, BASTOS), c(DOS, COPAS));
        assertEquals(p[1], t.getWinner());
        assertEquals(23, t.getPoints());
        // The highest trump wins.
        t = trick(p, c(AS, COPAS), c(DOS, OROS), c(SIETE, OROS), c(TRES, COPAS));
        assertEquals(p[2], t.getWinner());
        assertEquals(c(SIETE, OROS), t.getWinningCard());
        assertEquals(c(DOS, OROS), t.getCardPlayedBy(p[1]));
        assertEquals(21, t.getPoints());
    }

    /** Seats 0 and 2 against seats 1 and 3. */
    static List teams(AbstractPlayer[] p) {
        List teams = new ArrayList();
        for (int i = 0; i < 2; i++) {
            Team team = new Team("t" + i);
            team.addPlayer(p[i]);
            team.addPlayer(p[i + 2]);
            teams.add(team);
        }
        return teams;
    }

    @Test
    public void cardPointsAndTheLastTrickTen() throws Exception {
        AbstractPlayer[] p = seats();
        List teams = teams(p);
        // Tricks are added directly with their winner, without any play.
        RoundScorer scorer = new RoundScorer(teams, 2, OROS);
        scorer.addTrick(p[1], trick(p, c(SOTA, COPAS), c(AS, COPAS), c(TRES, BASTOS), c(DOS, COPAS)));
        // Seat 1 belongs to team 1, which gets the 23 points; the scorer reports no winner index
        // (-1) after this first trick.
        assertEquals(23, scorer.getTotalPoints((Team) teams.get(1)));
        assertEquals(-1, scorer.getWinnerIndex());
        scorer.addTrick(p[2], trick(p, c(AS, ESPADAS), c(DOS, OROS), c(SIETE, OROS), c(TRES, ESPADAS)));
        assertEquals(21, scorer.getCardPoints((Team) teams.get(0)));
        // The second trick earns team 0 its 21 card points plus the ten for the last trick: 21 +
        // 10 = 31 beats 23, so team 0 is the winner.
        assertEquals(10, scorer.getLastTrickPoints((Team) teams.get(0)));
        assertEquals(0, scorer.getLastTrickPoints((Team) teams.get(1)));
        assertEquals(31, scorer.getTotalPoints((Team) teams.get(0)));
        assertEquals(0, scorer.getWinnerIndex());
        // Every card of the deck together is worth 120.
        int points = 0;
        Deck deck = new Deck();
        // 4 suits × (11 + 10 + 4 + 3 + 2) = 4 × 30 = 120.
        for (int i = 0; i < 40; i++) points += deck.drawCard().getRank().getPoints();
        assertEquals(120, points);
    }

    @Test
    public void shuffledDeckRoundTripsThroughAString() {
        Deck deck = new Deck();
        deck.shuffle();
        byte[] bytes = new byte[40];
        List drawn = new ArrayList();
        for (int i = 0; i < 40; i++) {
            drawn.add(deck.drawCard());
            bytes[i] = ((Card) drawn.get(i)).toByte();
        }
        Deck copy = new Deck();
        // Every index lies from 48 to 87, inside ASCII, so converting the bytes to a String and
        // back keeps each one.
        copy.loadFromBytes(new String(bytes).getBytes());
        for (Object card : drawn) {
            Card again = copy.drawCard();
            assertEquals(card, again);
            // Also checks that the byte constructor inverts getIndex.
            assertEquals(card, new Card((byte) again.getIndex()));
        }
    }

    /**
     * A deck that deals the given cards first in each seat's hand (seat 0 leads), the rest in
     * order, and SOTA of OROS last (the trump, to seat 3).
     */
    static Deck stacked(Card[]... hands) {
        List[] seats = new List[4];
        List rest = new ArrayList();
        Deck all = new Deck();
        for (int i = 0; i < 40; i++) rest.add(all.drawCard());
        // SOTA of OROS is held back for the 40th byte, so it must not appear among the given
        // hands.
        rest.remove(c(SOTA, OROS));
        for (int s = 0; s < 4; s++) {
            seats[s] = new ArrayList(Arrays.asList(hands[s]));
            // Given cards leave the filler so that no card is dealt twice.
            rest.removeAll(seats[s]);
        }
        byte[] bytes = new byte[40];
        for (int i = 0; i < 40; i++) {
            // Byte i goes to seat i % 4 as its card i / 4, dealt round-robin; each hand is padded
            // from the filler up to that position before its card is read.
            List hand = seats[i % 4];
            while (hand.size() <= i / 4) hand.add(i == 39 ? c(SOTA, OROS) : rest.remove(0));
            // For i = 39: seat 39 % 4 = 3, card 39 / 4 = 9, its tenth, which is the SOTA of OROS.
            bytes[i] = ((Card) hand.get(i / 4)).toByte();
        }
        Deck deck = new Deck();
        deck.loadFromBytes(bytes);
        return deck;
    }

    /**
     * Four human seats on a GameTable, the deal answered with the stacked deck. Each turn plays
     * its first allowed card; returns the events in order.
     */
    static List playRound(Deck deck) throws Exception {
        GameTable table = new GameTable();
        for (int i = 0; i < 4; i++) {
            // A human seat reports each turn to the table as an event, so the loop below must
            // answer every turn.
            LocalPlayer player = new LocalPlayer("p" + i, RANDOM);
            player.setTable(table);
            table.addPlayer(player);
        }
        table.dealAndStart(3);
        List events = new ArrayList();
        GameSnapshot event;
        // Pumps events until the round's SeatState, which is recorded too.
        while (!((event = table.pollEvent()) instanceof SeatState)) {
            events.add(event);
            // Only a DeckState arriving as the second event gets the stacked deck.
            if (event instanceof DeckState && events.size() == 2) {
                ((DeckState) event).getDealListener().startRound(deck);
            } else if (event instanceof PlayerHand) {
                ((PlayerHand) event).getPlayer().playCard((Card) ((PlayerHand) event).getCards().get(0), null);
            }
        }
        events.add(event);
        return events;
    }

    /** Seat 0 leads DOS of BASTOS, seat 2 wins with the AS; then seat 0 wins the ESPADAS trick. */
    static Card[][] firstTricks(Card... seat0) {
        // Seat 0's two fixed cards come first in its hand, the given cards after them.
        List hand = new ArrayList(Arrays.asList(c(DOS, BASTOS), c(AS, ESPADAS)));
        hand.addAll(Arrays.asList(seat0));
        return new Card[][]{(Card[]) hand.toArray(new Card[0]), {c(CUATRO, BASTOS), c(SEIS, ESPADAS)},
                {c(AS, BASTOS), c(DOS, ESPADAS)}, {c(CINCO, BASTOS), c(CUATRO, ESPADAS)}};
    }

    @Test
    public void tuteOfFourCaballosEndsTheRound() throws Exception {
        // Seat 0 holds all four caballos besides the two cards from firstTricks.
        List events = playRound(stacked(firstTricks(c(CABALLO, OROS), c(CABALLO, COPAS), c(CABALLO, ESPADAS), c(CABALLO, BASTOS))));
        // The event just before the SeatState reports the tute: its rank, seat 0 and the four
        // cards.
        HandState tute = (HandState) events.get(events.size() - 2);
        assertEquals(CABALLO, tute.getRank());
        assertEquals(0, tute.getIndex());
        assertEquals(4, tute.getCards().size());
        RoundScorer scorer = ((SeatState) events.get(events.size() - 1)).getScorer();
        // The round stops with a single trick recorded, team 0 wins it, and the game counts as
        // won.
        assertEquals(1, scorer.getTricks().size());
        assertEquals(0, scorer.getWinnerIndex());
        assertTrue(scorer.isGameWon());
    }
}
