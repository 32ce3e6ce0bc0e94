package app.tute.engine;

import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import ixrabex.tutegratis.jugadores.RoundState;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import ixrabex.tutegratis.jugadores.Team;
import app.tute.rules.FinalTrick;
import app.tute.rules.Trick;

/**
 * Runs a single round of Tute.
 * <p>
 * Deals the cards, lets the singer ask to swap hands with a partner, plays
 * the tricks, records declarations and reports every event to the registered
 * table views.
 */
public class TableController implements CardPlayListener, DealListener, PlayerActionListener {
    private Card trumpCard;
    private RoundScorer scorer;
    private Trick currentTrick;
    private List players;
    private List teams;
    private AbstractPlayer currentPlayer;
    private AbstractPlayer singer;
    private AbstractPlayer partner;
    private AbstractPlayer startPlayer;
    private Deck deck;
    private List views;

    /**
     * Creates a new table controller for a round.
     *
     * @param deck         the deck to be dealt
     * @param players      list of all players
     * @param teams        list of teams
     * @param startPlayer  the player the round starts from
     */
    public TableController(Deck deck, List players, List teams, AbstractPlayer startPlayer) {
        super();
        this.deck = deck;
        this.players = players;
        this.teams = teams;
        this.startPlayer = startPlayer;
        // Cards are dealt from, and the first trick is led by, the seat after startPlayer.
        this.currentPlayer = nextPlayer(startPlayer);
        this.views = new ArrayList();
    }

    // ---- Round lifecycle ----

    /**
     * Passes the round's scorer to every view.
     */
    private void showScores() {
        for (Iterator i = views.iterator(); i.hasNext();)
            ((TableView) i.next()).showScores(scorer);
    }

    // ---- Helpers ----

    /**
     * Returns the seat index of a player.
     */
    private int seatOf(AbstractPlayer player) {
        return players.indexOf(player);
    }

    /**
     * Needs trumpCard and scorer from startRound. Play then continues through playCard callbacks.
     */
    private void startTrick() {
        currentTrick = new Trick(trumpCard.getSuit());
        currentPlayer.playCard(currentTrick, scorer, this, trumpCard, players);
    }

    /**
     * Returns the player seated immediately after <tt>player</tt>.
     */
    private AbstractPlayer nextPlayer(AbstractPlayer player) {
        // Wraps from the last seat to seat 0. A player not in the list gives indexOf -1, so seat 0
        // is returned.
        return (AbstractPlayer) players.get((players.indexOf(player) + 1) % players.size());
    }

    private void endTrick() {
        AbstractPlayer trickWinner = currentTrick.getWinner();
        Team trickWinningTeam = null;
        for (Iterator i = teams.iterator(); i.hasNext();) {
            Team current = (Team) i.next();
            if (current.hasPlayer(trickWinner)) {
                trickWinningTeam = current;
            }
        }

        // The trick is recorded before the views hear of it, so the points they receive already
        // include it.
        scorer.addTrick(trickWinner, currentTrick);
        for (Iterator i = views.iterator(); i.hasNext();)
            ((TableView) i.next()).onTrickEnded(currentTrick, seatOf(trickWinner), getTeamPoints());

        // Declarations come after the notice and before the end check, so four caballos or reyes
        // declared here end the round at once.
        declareMarriages(trickWinningTeam, trickWinner);

        if (scorer.isRoundEnded()) {
            showScores();
        } else {
            currentPlayer = trickWinner;
            startTrick();
        }
    }

    private void declareMarriages(Team trickWinningTeam, AbstractPlayer trickWinningPlayer) {
        List players;
        // Under the only-own-trick setting only the trick winner may declare. Otherwise the whole
        // winning team may.
        if (GameSettings.getInstance().isOnlyOwnTrick()) {
            players = new ArrayList();
            players.add(trickWinningPlayer);
        } else {
            players = trickWinningTeam.getPlayers();
        }

        for (Iterator playerIter = players.iterator(); playerIter.hasNext();) {
            AbstractPlayer current = (AbstractPlayer) playerIter.next();
            // Once a player's flag is false that player never declares again this round.
            if (scorer.isPlayerFlagged(current)) {
                RoundState hand = current.getHand();
                // Four caballos are checked before four reyes, and either one replaces any
                // marriage for this trick. A rank declaration leaves the flag unchanged.
                if (hand.hasFourOf(Rank.CABALLO)) {
                    scorer.addRankDeclaration(current, Rank.CABALLO);
                    for (Iterator i = views.iterator(); i.hasNext();) {
                        // Each view gets its own list of the four cards, in OROS, COPAS, ESPADAS,
                        // BASTOS order.
                        List rankCards = new ArrayList();
                        rankCards.add(hand.getCard(Suit.OROS, Rank.CABALLO));
                        rankCards.add(hand.getCard(Suit.COPAS, Rank.CABALLO));
                        rankCards.add(hand.getCard(Suit.ESPADAS, Rank.CABALLO));
                        rankCards.add(hand.getCard(Suit.BASTOS, Rank.CABALLO));
                        ((TableView) i.next()).onRankDeclared(Rank.CABALLO, rankCards, seatOf(current));
                    }
                } else if (hand.hasFourOf(Rank.REY)) {
                    scorer.addRankDeclaration(current, Rank.REY);
                    for (Iterator i = views.iterator(); i.hasNext();) {
                        List rankCards = new ArrayList();
                        rankCards.add(hand.getCard(Suit.OROS, Rank.REY));
                        rankCards.add(hand.getCard(Suit.COPAS, Rank.REY));
                        rankCards.add(hand.getCard(Suit.ESPADAS, Rank.REY));
                        rankCards.add(hand.getCard(Suit.BASTOS, Rank.REY));
                        ((TableView) i.next()).onRankDeclared(Rank.REY, rankCards, seatOf(current));
                    }
                } else {
                    List suits = hand.getMarriageSuits();
                    boolean someDeclaration = true;
                    // The trump marriage is checked first and can be declared only once per
                    // player.
                    if (suits.contains(trumpCard.getSuit()) && !scorer.hasDeclared(current, trumpCard.getSuit())) {
                        // Recorded before the views are notified, so the points they receive
                        // include the 40.
                        scorer.addDeclaration(current, trumpCard.getSuit());
                        for (Iterator i = views.iterator(); i.hasNext();) {
                            List declCards = new ArrayList();
                            declCards.add(hand.getCard(trumpCard.getSuit(), Rank.CABALLO));
                            declCards.add(hand.getCard(trumpCard.getSuit(), Rank.REY));
                            ((TableView) i.next()).onTrumpMarriageDeclared(trumpCard.getSuit(), declCards, seatOf(current), getTeamPoints());
                        }
                    } else if (suits.size() == 0) {
                        someDeclaration = false;
                    } else {
                        // At most one new non-trump marriage is declared per trick, because the
                        // loop stops at the first suit not yet declared.
                        someDeclaration = false;
                        for (Iterator i = suits.iterator(); i.hasNext();) {
                            Suit suit = (Suit) i.next();
                            if (!scorer.hasDeclared(current, suit)) {
                                scorer.addDeclaration(current, suit);
                                someDeclaration = true;
                                for (Iterator j = views.iterator(); j.hasNext();) {
                                    List declCards = new ArrayList();
                                    declCards.add(hand.getCard(suit, Rank.CABALLO));
                                    declCards.add(hand.getCard(suit, Rank.REY));
                                    ((TableView) j.next()).onMarriageDeclared(suit, declCards, seatOf(current), getTeamPoints());
                                }
                                break;
                            }
                        }
                    }
                    // A player with nothing new to declare loses the right for the rest of the
                    // round. For example, holding only marriages already declared clears the flag.
                    scorer.setPlayerFlag(current, someDeclaration);
                }
            }
        }
    }

    // ---- Singer / partner phase ----

    /**
     * Checks whether the singer should be offered a hand swap: the singer must
     * hold at most 40 points in the trump suit and the best candidate partner
     * more than 10 points above that. The candidate found is kept in
     * {@code partner}.
     *
     * @return {@code true} if the swap should be offered
     */
    private boolean shouldOfferSwap() {
        if (singer == null) {
            return false;
        }

        int singingPoints = singer.getHand().getSuitPoints(trumpCard.getSuit());
        // A singer already holding more than 40 trump points is not offered a swap.
        if (singingPoints > 40) {
            return false;
        }

        // possiblePartner2 is two seats after the singer. If the singer leads, the candidate is
        // the seat after the singer. If that seat across leads, the candidate is the seat after
        // it. If it started the round, both are candidates. Otherwise there is no candidate and no
        // swap.
        AbstractPlayer possiblePartner1 = singer;
        AbstractPlayer possiblePartner2 = nextPlayer(nextPlayer(singer));
        List possiblePartners = new ArrayList();
        if (possiblePartner1 == currentPlayer) {
            possiblePartners.add(nextPlayer(possiblePartner1));
        } else if (possiblePartner2 == currentPlayer) {
            possiblePartners.add(nextPlayer(possiblePartner2));
        } else if (possiblePartner2 == startPlayer) {
            possiblePartners.add(nextPlayer(possiblePartner1));
            possiblePartners.add(nextPlayer(possiblePartner2));
        }

        partner = null;
        // Because the best starts at 0, a candidate with no trump points is never chosen. On a tie
        // the earlier candidate is kept.
        int maxPoints = 0;
        for (Iterator i = possiblePartners.iterator(); i.hasNext();) {
            AbstractPlayer current = (AbstractPlayer) i.next();
            if (current.getHand().getSuitPoints(trumpCard.getSuit()) > maxPoints) {
                partner = current;
                maxPoints = partner.getHand().getSuitPoints(trumpCard.getSuit());
            }
        }

        // The partner must beat the singer by more than 10. With the singer on 25, a partner on 36
        // gives 26 > 25 and a swap, while 35 gives 25 and no swap.
        maxPoints -= 10;
        return partner != null && maxPoints > singingPoints;
    }

    // ---- Card dealing ----

    /**
     * Deals cards from the current deck to every player, starting with
     * <tt>player</tt>.
     *
     * @param player    the first player to receive cards
     * @param number    number of cards dealt to each player
     * @param oneAtATime    whether cards go one at a time around the table
     *                  instead of in batches per player
     * @return the last card dealt, which sets the trump
     */
    private Card dealCards(AbstractPlayer player, int number, boolean oneAtATime) {
        // This stays null, and so does the trump, when number is 0 or there are no players.
        Card base = null;
        if (oneAtATime) {
            // Cards go one per turn around the table, players.size() * number draws in all. With 4
            // players and 9 cards that is 36 draws, and the last goes to the seat before the
            // first.
            for (int j = 0; j < players.size() * number; j++) {
                base = deck.drawCard();
                player.addCard(base);
                player = nextPlayer(player);
            }
        } else {
            for (int i = 0; i < players.size(); i++) {
                for (int j = 0; j < number; j++) {
                    base = deck.drawCard();
                    player.addCard(base);
                }
                player = nextPlayer(player);
            }
        }

        // The last card drawn sets the trump and stays in that player's hand.
        return base;
    }

    // ---- PlayerActionListener implementation ----

    @Override
    public void onSingAccepted(AbstractPlayer player) {
        // The whole RoundState objects are swapped, so singer and partner trade every card before
        // the views and the first trick see them.
        RoundState tmp = singer.getHand();
        RoundState newS = partner.getHand();
        singer.setHand(newS);
        partner.setHand(tmp);
        List[] hands = new List[players.size()];
        for (int i = 0; i < players.size(); i++) {
            RoundState hand = ((AbstractPlayer) players.get(i)).getHand();
            hands[i] = orderTrumpFirst(hand.getCards(), trumpCard.getSuit());
        }
        for (Iterator i = views.iterator(); i.hasNext();) {
            ((TableView) i.next()).onCardsExchanged(hands, partner);
        }
        startTrick();
    }

    @Override
    public void onSingDeclined(AbstractPlayer player) {
        startTrick();
    }

    // ---- DealListener implementation ----

    @Override
    public void startRound(Deck deck) {
        // Set before dealing, because dealCards draws from this.deck.
        this.deck = deck;
        // The trump must be known before the scorer is built.
        this.trumpCard = dealCards(currentPlayer, GameSettings.getInstance().getCardsPerPlayer(), GameSettings.getInstance().isDealtOneAtATime());
        this.scorer = new RoundScorer(teams, GameSettings.getInstance().getTricksPerRound(), trumpCard.getSuit());
        this.currentPlayer = nextPlayer(startPlayer);

        // Notify views that the round has started
        List[] hands = new List[players.size()];
        for (int i = 0; i < players.size(); i++) {
            RoundState hand = ((AbstractPlayer) players.get(i)).getHand();
            hands[i] = orderTrumpFirst(hand.getCards(), trumpCard.getSuit());
        }
        for (Iterator i = views.iterator(); i.hasNext();) {
            ((TableView) i.next()).onRoundStarted(hands, trumpCard, players.indexOf(currentPlayer));
        }

        // On an offer, the first trick starts from onSingAccepted or onSingDeclined. Either way
        // exactly one trick gets started.
        if (shouldOfferSwap()) {
            singer.sing(this, players.indexOf(partner));
        } else {
            startTrick();
        }
    }

    // ---- CardPlayListener implementation ----

    @Override
    public synchronized void playCard(Card card, AbstractPlayer player) {
        currentTrick.addCard(card, player);
        for (Iterator i = views.iterator(); i.hasNext();)
            ((TableView) i.next()).onCardPlayed(card, seatOf(player));
        // The turn advances before the check. When the trick is complete, endTrick replaces
        // currentPlayer with the winner.
        currentPlayer = nextPlayer(currentPlayer);
        if (currentTrick.getState() instanceof FinalTrick) {
            endTrick();
        } else {
            currentPlayer.playCard(currentTrick, scorer, this, trumpCard, players);
        }
    }

    // ---- Accessors ----

    void setSinger(AbstractPlayer singer) {
        this.singer = singer;
    }

    /**
     * Returns the trump card for this round.
     */
    public Card getTrumpCard() {
        return trumpCard;
    }

    /**
     * Returns the current team scores as an array indexed by team:
     * {@code [team0Score, team1Score]}.
     */
    public int[] getTeamPoints() {
        // Only the first two teams are reported. Needs the scorer from startRound.
        return new int[]{scorer.getTotalPoints((Team) teams.get(0)), scorer.getTotalPoints((Team) teams.get(1))};
    }

    /**
     * Views receive this controller as the DealListener, and dealing waits until one of them calls
     * startRound.
     */
    void notifyCardsDealt() {
        for (Iterator i = views.iterator(); i.hasNext();)
            ((TableView) i.next()).onCardsDealt(deck, seatOf(startPlayer), this);
    }

    /**
     * Returns a list of Cards from a Collection, with cards of the given
     * trump suit first and the remaining cards in their original order.
     */
    public List orderTrumpFirst(Collection cards, Suit trumpSuit) {
        // Two passes keep the original order within each group. The second pass skips a non-trump
        // card equal to one already added.
        List ordered = new ArrayList();
        for (Iterator i = cards.iterator(); i.hasNext();) {
            Card card = (Card) i.next();
            if (card.getSuit() == trumpSuit) {
                ordered.add(card);
            }
        }
        for (Iterator i = cards.iterator(); i.hasNext();) {
            Card card = (Card) i.next();
            if (!ordered.contains(card)) {
                ordered.add(card);
            }
        }
        return ordered;
    }

    public void addView(TableView view) {
        views.add(view);
    }
}
