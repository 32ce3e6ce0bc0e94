/*
 * Picks a card for a four-seat trick game by giving each card in the hand a score and returning
 * one of the highest-scoring cards at random. chooseCard first works out the partner and the two
 * opponents from the seating list. It then rebuilds its per-call state in a fixed order:
 * collectTrickStats tallies the played cards, the leads per suit and the suits each player is
 * known to lack. computeRemainingRanks finds the hand's top cards and then strips the current
 * trick's cards from the played-rank sets, and computeRoundFlags reads the scorer's player flags
 * and picks cards to hold back. Scoring then branches on whether the player leads or plays second,
 * third or fourth in the trick.
 */
package ixrabex.tutegratis.jugadores;

import app.tute.engine.RoundScorer;
import app.tute.rules.DiscardTrick;
import app.tute.rules.LeadTrick;
import app.tute.rules.ReplyTrick;
import app.tute.rules.Trick;
import app.tute.rules.TrumpTrick;
import app.tute.cards.Card;
import app.tute.cards.CardOrder;
import app.tute.cards.Rank;
import app.tute.cards.RankOrder;
import app.tute.cards.Suit;
import strategies.Strategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Jugadores sofisticados con estrategia muy buena
 */
public class EstrategiaTuteSuperior extends Strategy {

	/**
	 * Seat roles relative to the player being served, reset at the start of each chooseCard call
	 * from the players list.
	 */
	private AbstractPlayer self, partner, nextPlayer, previousPlayer;
	/**
	 * Maps each Suit to a sorted set of the Ranks seen in counted tricks; computeRemainingRanks
	 * later removes the current trick's ranks from it.
	 */
	private Map playedRanksBySuit;
	/**
	 * strongCards holds the hand cards that form, per suit, an unbroken run from the first
	 * Rank.values() entry with only played ranks in between; priorityCards holds the caballos and
	 * reyes to hold back.
	 */
	private SortedSet playedCards, strongCards, priorityCards;
	/**
	 * remainingRanksBySuit maps each suit to the ranks of that run held in hand; nextRankBySuit
	 * maps each suit to the first rank in Rank.values() order that was not played before the
	 * current trick.
	 */
	private Map remainingRanksBySuit, nextRankBySuit;
	/**
	 * Number of counted tricks, which includes the current trick once it has left LeadTrick state.
	 */
	private int trickCount;
	/**
	 * Maps each suit to the number of counted tricks led in it.
	 */
	private Map leadsBySuit;
	/**
	 * Maps each player to the set of suits that player has shown to be out of.
	 */
	private Map lackedSuitsByPlayer;
	private int trumpsPlayedCount;
	/**
	 * roundFlags is the scorer's map from player to Boolean; safeSuits is rebuilt only when
	 * singingAllowed is true, and only that branch reads it.
	 */
	private Map roundFlags, safeSuits;
	/**
	 * endgame is true when the player's flag or the partner's flag is set; singingAllowed is true
	 * when either opponent's flag is set.
	 */
	private boolean singingAllowed, endgame;

	/**
	 * In the scoring below, bigPenalty / 4 gives 5 and bigPenalty - 5 gives 15.
	 */
	private final int bigPenalty = 20, bonusWeight = 5;
	private final int lowTrickLimit = 8;
	/**
	 * Also used as the number of trump cards when testing whether all other trumps are gone, and
	 * fullHandSize - 1 (9) is the trick count the follow branches check.
	 */
	private final int fullHandSize = 10;
	private final int severePenalty = bigPenalty - 5;
	/**
	 * random.nextInt(smallStep) adds 0 or 1 to each opening score, so equal hands do not always
	 * give the same card.
	 */
	private final int smallStep = 2;

	private Random random = new Random();



	/**
	 * Must run after the other two helpers, because it reads the seat fields and the played-rank
	 * sets, which by then lack the current trick's cards. Unboxing the flags throws
	 * NullPointerException if any of the four seats is missing from the map.
	 */
	private void computeRoundFlags (Map playedRanks, RoundState myHand, RoundScorer scorer) {

		this.roundFlags = scorer.getPlayerFlags();

		this.endgame = (Boolean) this.roundFlags.get(self) || (Boolean) this.roundFlags.get(partner);

		this.singingAllowed =
			(Boolean) this.roundFlags.get(nextPlayer) || (Boolean) this.roundFlags.get(previousPlayer);

		// Palos sin caballo ni rey en mi mano ni entre los jugados
		if (singingAllowed) {

			safeSuits = new HashMap();

			for (Suit q : Suit.values()) {

				// A suit is safe only when none of the four checks finds a caballo or rey of that
				// suit, whether in hand or among the played ranks.
				if (!myHand.hasCard(q, Rank.CABALLO) &&
					!myHand.hasCard(q, Rank.REY) &&
					!((SortedSet) playedRanks.get(q)).contains(Rank.CABALLO) &&
					!((SortedSet) playedRanks.get(q)).contains(Rank.REY)) {
					safeSuits.put(q, Boolean.TRUE);
				} else {
					safeSuits.put(q, Boolean.FALSE);
				}
			}

			// Los palos ya cantados no cuentan
			List declaredSuits = scorer.getAllDeclarations();
			// Suits that are already declared are forced to false, even when no caballo or rey of
			// them has been seen.
			for (Iterator it = declaredSuits.iterator(); it.hasNext(); ) {
				safeSuits.put((Suit) it.next(), Boolean.FALSE);
			}
		}

		// Caballos y reyes que conviene guardar
		priorityCards = new TreeSet(new CardOrder());
		// Cards to hold back are gathered only when the player's own flag is set; otherwise
		// priorityCards stays empty and no card gets the hold-back penalty.
		if ((boolean) roundFlags.get(self)) {

			if (myHand.hasFourOf(Rank.CABALLO)) {
				for (Suit s : Suit.values()) {
					priorityCards.add(myHand.getCard(s, Rank.CABALLO));
				}
			}

			if (myHand.hasFourOf(Rank.REY)) {
				for (Suit s : Suit.values()) {
					priorityCards.add(myHand.getCard(s, Rank.REY));
				}
			}

			// Palos en los que no se canto todavia
			for (Suit suit : Suit.values()) {
				// A caballo-rey pair is held back only when its suit is not in the scorer's
				// declaration list.
				if (myHand.hasCaballoAndRey(suit) && !scorer.getAllDeclarations().contains(suit)) {
					priorityCards.add(myHand.getCard(suit, Rank.CABALLO));
					priorityCards.add(myHand.getCard(suit, Rank.REY));
				}
			}
		}
	}


	// Suponemos que nunca hay mas de 4 jugadores (i.e., List "players" es correcta)
	private AbstractPlayer findPreviousPlayer (List players, AbstractPlayer player) {
		// Seats wrap around in list order: for the player at index 1, the previous seat is (1+3)%4
		// = 0, the partner (1+2)%4 = 3 and the next seat (1+1)%4 = 2.
		return (AbstractPlayer) players.get((players.indexOf(player) + 3) % 4);
	}
	private AbstractPlayer findPartner (List players, AbstractPlayer player) {
		return (AbstractPlayer) players.get((players.indexOf(player) + 2) % 4);
	}
	private AbstractPlayer findNextPlayer (List players, AbstractPlayer player) {
		return (AbstractPlayer) players.get((players.indexOf(player) + 1) % 4);
	}


	/**
	 * Rebuilds every statistic from scratch on each call from the scorer's trick list plus the
	 * current trick. After each trick, if the trumps seen plus the trumps in hand reach 10 (for
	 * example 7 played and 3 held), the other three seats are marked out of trumps.
	 */
	private void collectTrickStats (Trick currentTrick, RoundScorer scorer, List players, Suit trumpSuit, RoundState myHand) {

		playedRanksBySuit = new HashMap();
		playedCards = new TreeSet((Comparator)new CardOrder());

		leadsBySuit = new HashMap();

		lackedSuitsByPlayer = new HashMap();

		trumpsPlayedCount = 0;

		for (Iterator it = players.iterator(); it.hasNext(); ) {
			lackedSuitsByPlayer.put((AbstractPlayer) it.next(), new HashSet());
		}

		for (Suit q : Suit.values()) {
			playedRanksBySuit.put(q, new TreeSet(new RankOrder()));

			// Ensure each suit has an entry
			leadsBySuit.put(q, 0);
		}

		// Getting all tricks, including current
		ArrayList tricks = new ArrayList(scorer.getTricks());

		// The current trick is added unless its state is LeadTrick, so trickCount and leadsBySuit
		// count it only once it is being followed.
		if (!(currentTrick.getState() instanceof LeadTrick)) {
			tricks.add(currentTrick);
		}

		trickCount = tricks.size();

		Suit leadSuit, suit;
		Rank r;
		AbstractPlayer player;

		// Get stats from tricks
		for (Iterator ituf = tricks.iterator(); ituf.hasNext(); ) {
			Trick trick = (Trick) ituf.next();
			leadSuit = trick.getCard(0).getSuit();

			// Each trick adds one to the count for its lead suit, which is taken from its first
			// card.
			leadsBySuit.put(leadSuit, (Integer) leadsBySuit.get(leadSuit) + 1);

			for (Iterator itc = trick.getCards().iterator(); itc.hasNext(); ) {

				Card card = (Card) itc.next();

				r	= card.getRank();

				((SortedSet) playedRanksBySuit.get(card.getSuit())).add(r);
				playedCards.add(card);

				if (card.getSuit() == trumpSuit) {
					trumpsPlayedCount++;
				}
			}

			// Keep track of lacking suits by player
			for (Iterator itPlayers = players.iterator(); itPlayers.hasNext(); ) {
				player = (AbstractPlayer) itPlayers.next();

				// Skip players who are yet to play their turn
				if (trick.getCardPlayedBy(player) == null) {
					continue;
				}

				// A card off the lead suit marks its player as out of the lead suit.
				suit = trick.getCardPlayedBy(player).getSuit();

				if (suit == leadSuit) {
					continue;
				}

				((Set) lackedSuitsByPlayer.get(player)).add(leadSuit);

				// Didn't follow suit nor trump while no one had trumped before
				if (suit != trumpSuit) {
					// The player is also marked out of trumps only if no trump came before their
					// card in this trick. Example: suit A is led, the second player trumps and the
					// third discards suit B; the third is marked out of A only.
					int idx = trick.getCards().indexOf(trick.getCardPlayedBy(player));
					boolean foundTrump = false;
					for (Iterator trickIt = trick.getCards().subList(0, idx).iterator(); trickIt.hasNext(); ) {
						Card testCard = (Card) trickIt.next();
						if (testCard.getSuit() == trumpSuit) {
							foundTrump = true;
						}
					}
					if (!foundTrump) {
						((Set) lackedSuitsByPlayer.get(player)).add(trumpSuit);
					}
				}
			}

			// Ya se jugaron todos los triunfos que no tengo -> nadie mas tiene
			if ((trumpsPlayedCount + myHand.countCards(trumpSuit)) ==
				fullHandSize) {

				((Set) lackedSuitsByPlayer.get(partner)).add(trumpSuit);
				((Set) lackedSuitsByPlayer.get(nextPlayer)).add(trumpSuit);
				((Set) lackedSuitsByPlayer.get(previousPlayer)).add(trumpSuit);
			}
		}
	}

	/**
	 * Walks each suit's ranks in Rank.values() order, taking ranks held in hand, passing over
	 * played ones and stopping at the first rank that is neither. Example: if the first rank is
	 * played, the second is held and the third is unseen, only the second is taken. It then
	 * changes the map passed in, which is the shared field.
	 */
	private void computeRemainingRanks (Trick currentTrick, RoundState myHand, Map playedRanks) {

		remainingRanksBySuit = new HashMap();
		strongCards = new TreeSet((Comparator)new CardOrder());

		Set playedRanksInSuit, myRanksInSuit, remainingRanksInSuit;

		for (Suit q : Suit.values()) {
			playedRanksInSuit = (SortedSet) playedRanks.get(q);
			myRanksInSuit = myHand.getRanks(q);
			remainingRanksInSuit = new TreeSet(new RankOrder());

			for (Rank r : Rank.values()) {

				// Mis cartas que son las mas altas que quedan en el palo
				if (myRanksInSuit.contains(r)) {
					remainingRanksInSuit.add(r);
					strongCards.add(myHand.getCard(q, r));
				} else {
					if (!playedRanksInSuit.contains(r)) {
						break;
					}
				}
			}

			remainingRanksBySuit.put(q, remainingRanksInSuit);
		}

		// Sacar jugadas actuales de rangos jugados
		for (Iterator ittr = currentTrick.getCards().iterator(); ittr.hasNext(); ) {
			Card card = (Card) ittr.next();
			((SortedSet) playedRanks.get(card.getSuit())).remove(card.getRank());
		}

		nextRankBySuit = new HashMap();

		// A suit whose ranks have all been played gets no entry, so nextRankBySuit.get returns
		// null for it.
		for (Suit q : Suit.values()) {
			for (Rank r : Rank.values()) {
				if (!((SortedSet) playedRanks.get(q)).contains(r)) {
					nextRankBySuit.put(q, r);
					break;
				}
			}
		}

	}

	/**
	 * Fields carry per-call state between the helpers, and synchronized keeps two calls on the
	 * same instance from interleaving that state. Each hand position has an int score that the
	 * rules add to or subtract from, and hand.indexOf maps a card back to its slot.
	 */
	@Override
	public synchronized Card chooseCard (RoundState state, List hand,
				Trick currentTrick, RoundScorer scorer, Card trumpCard,
				List players, AbstractPlayer player) {

		// A single card is returned before any state is built, so the fields keep whatever the
		// previous call left in them.
		if (hand.size() == 1) {
			return (Card) hand.get(0);
		}

		self = player;

		partner = findPartner(players, player);
		nextPlayer = findNextPlayer(players, player);
		previousPlayer = findPreviousPlayer(players, player);

		Suit triumphSuit = trumpCard.getSuit();

		int[] scoreAux = new int[hand.size()];

		Trick t = currentTrick;

		// Order matters: computeRemainingRanks needs the played-rank sets built here and trims
		// them, and computeRoundFlags needs the results of both.
		collectTrickStats(t, scorer, players, trumpCard.getSuit(), state);

		computeRemainingRanks(t, state, playedRanksBySuit);

		computeRoundFlags(playedRanksBySuit, state, scorer);

		// Scores iniciales -> siempre un poco de random para que no siempre tire lo mismo
		for (int i = 0; i < hand.size(); i++) {
			scoreAux[i] += random.nextInt(smallStep);
		}

		// Penalizar las cartas que conviene guardar
		Card candidate;

		for (Iterator itc = priorityCards.iterator(); itc.hasNext(); ) {
			candidate = (Card) itc.next();

			if (hand.contains(candidate)) {
				// Each held-back card loses 20, so later rules must lift it more than 20 above the
				// other cards for it to be chosen.
				scoreAux[hand.indexOf(candidate)] -= bigPenalty;
			}
		}

		// Trump adjustment for leading; it stays 8 unless one of the cases below sets it.
		int adj = 8;

		if (t.getState() instanceof LeadTrick) {

			// Salir con las altas
			if (endgame) {
				for (Iterator it = hand.iterator(); it.hasNext(); ) {
					candidate = (Card) it.next();

					// Example: a strong card worth p points in a suit led once gets p + 5 * (2 -
					// 1) = p + 5, while a suit led three times gives p - 5.
					if (strongCards.contains(candidate)) {
						scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints() +
							bonusWeight * (smallStep - (Integer) leadsBySuit.get(candidate.getSuit()));
					}
				}
			}

			if (singingAllowed) {
				// Favorecer los palos en que aun se puede cantar
				for (Suit s : Suit.values()) {
					// Cards of a safe suit gain 2 per lead of that suit plus 10 for trumps or 8
					// otherwise; ranks with order above 3 add 6 - order, so order 5 adds 1 and
					// order 7 subtracts 1.
					if ((boolean) safeSuits.get(s)) {
						if (s == triumphSuit) {
							for (Iterator it = hand.iterator(); it.hasNext(); ) {
								candidate = (Card) it.next();
								if (candidate.getSuit() == s) {
									scoreAux[hand.indexOf(candidate)] += (Integer) leadsBySuit.get(s) * 2 + 10;

									if (candidate.getRank().getOrder() > 3) {
										scoreAux[hand.indexOf(candidate)] += 6 - candidate.getRank().getOrder();
									}
								}
							}
						} else {
							for (Iterator it = hand.iterator(); it.hasNext(); ) {
								candidate = (Card) it.next();
								if (candidate.getSuit() == s) {
									scoreAux[hand.indexOf(candidate)] += (Integer) leadsBySuit.get(s) * 2 + 8;

									if (candidate.getRank().getOrder() > 3) {
										scoreAux[hand.indexOf(candidate)] += 6 - candidate.getRank().getOrder();
									}
								}
							}
						}
					}
				}
			}

			if (!endgame && !singingAllowed) {

				int myRanks = state.countCards(triumphSuit);

				// unknownRanks comes down to the number of strong non-trump cards, because the
				// trump run is taken off strongCards; unknownStrongCards is then the number of
				// non-trump cards in state that are not strong.
				int unknownRanks = strongCards.size() - ((SortedSet) remainingRanksBySuit.get(triumphSuit)).size();

				int unknownStrongCards = (state.getCards().size() - myRanks) - unknownRanks;

				// Ambos rivales sin triunfo
				if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(triumphSuit) &&
					((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(triumphSuit)) {

					if (trickCount < 8) {
						adj = -8;
					} else {
						adj = -12;
					}

				} else {

					if (trickCount < 6) {

						// Before six tricks, adj = 2 * (strong - weak non-trump), clamped to
						// -6..6: 3 strong and 1 weak give 4, while 0 strong and 5 weak give -10,
						// clamped to -6.
						adj = 2 * (unknownRanks - unknownStrongCards);

						if (adj < -6) {
							adj = -6;
						} else if (adj > 6) {
							adj = 6;
						}
					} else {
						// From six tricks on, any weak non-trump card makes trumps cost trickCount
						// + 1, for example -8 at a trick count of 7.
						if (unknownStrongCards > 0) {

							adj = -(trickCount + 1);

						} else if (unknownRanks > 0) {

							// rec0 is the number of trumps neither played nor in hand, counting 10
							// per suit; if the guard below is false, adj keeps its default of 8.
							int rec0 = fullHandSize - ((SortedSet) playedRanksBySuit.get(triumphSuit)).size() -
								myRanks;

							if ((myRanks <= rec0) &&
								(myRanks != rec0 || ((SortedSet) remainingRanksBySuit.get(triumphSuit)).size() <= 0)) {
								// With exactly one strong non-trump card, one trump and no strong
								// trump, that trump gets -20.
								if (unknownRanks == 1 && myRanks == 1 &&
									((SortedSet) remainingRanksBySuit.get(triumphSuit)).size() == 0) {
									adj = -bigPenalty;
								} else {
									adj = 0;
								}
							}
						} else {
							// Reached only when state has no non-trump cards left.
							adj = 0;
						}
					}
				}
			} else {
				// When either flag is set, trumps get no lead adjustment.
				adj = 0;
			}

			// Iterate through hand
			for (Iterator it = hand.iterator(); it.hasNext(); ) {
				candidate = (Card) it.next();

				Suit s = candidate.getSuit();
				int myCardsInSuit = state.countCards(s);
				int remainingCardsInSuit = ((SortedSet) remainingRanksBySuit.get(s)).size();

				// Adjust trump score

				if (s == triumphSuit) {
					scoreAux[hand.indexOf(candidate)] += adj;
				} else {

					// Penalty for suits the partner lacks
					if (((Set) lackedSuitsByPlayer.get(partner)).contains(s)) {
						// Leading a suit the partner is out of costs 2, and each opponent known to
						// be out of it adds 2.
						scoreAux[hand.indexOf(candidate)] -= smallStep;
					}

					// Bonus for suits the opponents lack
					if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(s)) {
						scoreAux[hand.indexOf(candidate)] += smallStep;
					}
					if (((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(s)) {
						scoreAux[hand.indexOf(candidate)] += smallStep;
					}
				}

				// True when an opponent who may still hold trumps is out of this suit; if the
				// partner is out of it and may hold trumps, only the previous player is tested,
				// otherwise either opponent.
				boolean playOverOpponent =
					(((Set) lackedSuitsByPlayer.get(partner)).contains(s) &&
					!((Set) lackedSuitsByPlayer.get(partner)).contains(triumphSuit))
					? (((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(s) &&
					!((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(triumphSuit))
					: (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(s) &&
					!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(triumphSuit) ||
					((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(s) &&
					!((Set) lackedSuitsByPlayer.get(previousPlayer)).contains(triumphSuit));

				// Not a top card
				if (strongCards.contains(candidate) == false) {

					// A weak card loses its points; if the player also holds the suit's top run,
					// it loses 5 more, or gains 5 in a non-trump suit that an opponent could
					// trump.
					scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

					if (!((SortedSet) remainingRanksBySuit.get(s)).isEmpty()) {

						if (s == triumphSuit || !playOverOpponent) {
							scoreAux[hand.indexOf(candidate)] -= bigPenalty / 4;
						} else {
							scoreAux[hand.indexOf(candidate)] += bigPenalty / 4;
						}
					}
				} else {
					// Alto

					scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints() -
						((Rank) ((SortedSet) remainingRanksBySuit.get(s)).first()).getPoints();

					// A strong card has already gained its points minus those of its run's first
					// rank under RankOrder; a non-trump strong card that an opponent could trump
					// gives its points back.
					if (s != triumphSuit && playOverOpponent) {

						scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

					} else {

						// When the run is a single rank and the player holds more cards of the
						// suit, the score drops by the card's points capped at 5, with chance 1 /
						// (cards in suit + leads); 3 cards and 1 lead give a 1-in-4 chance.
						if (remainingCardsInSuit == 1 && myCardsInSuit > 1) {
							int s0 = (Integer) leadsBySuit.get(s);

							if (random.nextInt(myCardsInSuit + s0) == 0) {
								int cappedPoints = (candidate.getRank().getPoints() > 5) ? 5 :
									candidate.getRank().getPoints();

								scoreAux[hand.indexOf(candidate)] -= cappedPoints;
							}
						}
					}
				}
			}

		} else {
			// Following: the branch is chosen by comparing the first card in the hand list with
			// the trick's current winner, judged by the lead suit and trump.
			if (t.getCards().size() == 1) {
				// Second to play

				if (
					((Card) hand.get(0)).getStrength(
					t.getCard(0).getSuit(),
					triumphSuit) >
					t.getWinningCard().getStrength(
					t.getCard(0).getSuit(),
					triumphSuit)) {

					// We can win the trick
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						if (strongCards.contains(candidate)) {
							// A strong card gains its points and gives them back when the next
							// player could trump its suit.
							scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();

							// The next player can trump this suit
							if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(candidate.getSuit()) &&
								!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(triumphSuit)) {
								scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
							}

							if (candidate.getSuit() != triumphSuit) {

								if (!endgame) {
									int myCardsInSuit = state.countCards(candidate.getSuit());
									int remainingCardsInSuit = ((SortedSet) remainingRanksBySuit.get(candidate.getSuit())).size();

									int s0 = (Integer) leadsBySuit.get(candidate.getSuit());
									// Outside endgame, a non-trump strong card that is the only
									// rank of its run takes -15 with chance 1 / (cards in suit +
									// leads).
									if (remainingCardsInSuit == 1 &&
										random.nextInt(myCardsInSuit + s0) == 0) {
										scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;
									}
								}

							} else {

								int owner = currentTrick.getPoints();

								// A strong trump takes -15 at a trick count of 9, in a TrumpTrick
								// outside endgame, or when the trick is worth 9 or less or its
								// lead suit was led at most once; otherwise it gains its points
								// again.
								if (trickCount == fullHandSize - 1) {

									scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

								} else if (t.getState() instanceof TrumpTrick && !endgame) {

									scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

								} else if (owner > 9 &&
									(Integer) leadsBySuit.get(t.getCard(0).getSuit()) > 1) {

									scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();

								} else {

									scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;
								}

							}
						} else {

							// Weak cards lose their points, except a trump in a ReplyTrick: it
							// gains them only when the next player is not known to overtrump and
							// the hand holds at most 2 trumps.
							if (!(currentTrick.getState() instanceof ReplyTrick) ||
								candidate.getSuit() != triumphSuit) {
								// Dump low
								scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
							} else {

								if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(t.getCard(0).getSuit()) &&
									!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(trumpCard.getSuit())) {
									scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
								} else {

									if (state.countCards(triumphSuit) > 2) {
										scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
									} else {
										scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();
									}
								}
							}
						}
					}

				} else {

					// Can't win
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						// Cannot win: shed low cards, with strong cards losing 1 more and trumps 4
						// more.
						scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

						// Keep juegos
						if (strongCards.contains(candidate)) {
							scoreAux[hand.indexOf(candidate)]--;
						}

						// Try not to burn triunfos
						if (candidate.getSuit() == triumphSuit) {
							scoreAux[hand.indexOf(candidate)] -= smallStep*2;
						}
					}
				}
			} else if (t.getCards().size() == 2) {
				// Third to play

				if (
					((Card) hand.get(0)).getStrength(
					t.getCard(0).getSuit(),
					triumphSuit) >
					t.getWinningCard().getStrength(
					t.getCard(0).getSuit(),
					triumphSuit)) {

					// We can win the trick
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						if (strongCards.contains(candidate)) {
							scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();

							// The next player can trump this suit
							if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(candidate.getSuit()) &&
								!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(triumphSuit)) {
								scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
							}

							if (candidate.getSuit() == triumphSuit) {

								// A strong trump in third seat takes -15 at a trick count of 9. In
								// a TrumpTrick it takes -15 when the trick is worth under 8
								// outside endgame and otherwise gains its points. In other states
								// it gains them only above 12 points with the lead suit led more
								// than once.
								int owner = currentTrick.getPoints();

								if (trickCount == fullHandSize - 1) {

									scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

								} else if (t.getState() instanceof TrumpTrick) {

									if (owner < 8 && !endgame) {
										scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;
									} else {
										scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();
									}

								} else {

									if (owner > 12 && (Integer) leadsBySuit.get(currentTrick.getCard(0).getSuit()) > 1) {
										scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();
									} else {
										scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;
									}
								}
							}
						} else if (!(currentTrick.getState() instanceof ReplyTrick) ||
							candidate.getSuit() != triumphSuit) {
							// Dump low
							scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
						} else {

							if (((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(currentTrick.getCard(0).getSuit()) &&
								!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(trumpCard.getSuit())) {
								scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
							} else {

								if (state.countCards(triumphSuit) > 2) {
									scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();
								} else {
									scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();
								}
							}
						}
					}

				} else if (currentTrick.getWinner() == partner) {
					// The partner's card counts as safe when its rank is the first one not played
					// in its suit before this trick; in ReplyTrick and DiscardTrick states the
					// next player must also not be known out of the lead suit, or be known out of
					// trumps.
					Suit suit = currentTrick.getCard(0).getSuit();
					Card partnerCard = currentTrick.getCardPlayedBy(partner);

					// Partner is winning
					if ((currentTrick.getState() instanceof TrumpTrick &&
						(partnerCard.getRank() == nextRankBySuit.get(
						partnerCard.getSuit())))

						|| (currentTrick.getState() instanceof ReplyTrick &&
						(partnerCard.getRank() == nextRankBySuit.get(
						partnerCard.getSuit())) &&
						(!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(suit) ||
						((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(trumpCard.getSuit())))

						|| (currentTrick.getState() instanceof DiscardTrick &&
						(partnerCard.getRank() == nextRankBySuit.get(partnerCard.getSuit()) &&
						(!((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(suit) ||
						((Set) lackedSuitsByPlayer.get(nextPlayer)).contains(trumpCard.getSuit()))))) {

						// Load high cards
						for (Iterator it = hand.iterator(); it.hasNext(); ) {
							candidate = (Card) it.next();

							// Loading: each card gains its points plus its suit's lead count;
							// trumps lose 4, strong cards 2, and strong trumps a further 15.
							scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints() +
								(Integer) leadsBySuit.get(candidate.getSuit());

							if (candidate.getSuit() == trumpCard.getSuit()) {
								scoreAux[hand.indexOf(candidate)] -= smallStep*2;
							}

							if (strongCards.contains(candidate)) {
								scoreAux[hand.indexOf(candidate)] -= smallStep;

								if (candidate.getSuit() == trumpCard.getSuit()) {
									scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

								} else {

									// Strong non-trump cards are scaled by run size - 3 + suit
									// leads - trump leads / 2, with integer division. Example: a
									// run of 1, the suit led once and trumps led 3 times give 1 -
									// 3 + 1 - 1 = -2, so the card loses twice its points. The
									// factor is 0 when the partner declared in that suit and the
									// suit has been led.
									int suitResidue = ((SortedSet) remainingRanksBySuit.get(candidate.getSuit())).size() -
										3
										+ (Integer) leadsBySuit.get(candidate.getSuit())
										- (Integer) leadsBySuit.get(trumpCard.getSuit()) / 2;

									if (scorer.hasDeclared(partner,
										candidate.getSuit()) &&
										(Integer) leadsBySuit.get(candidate.getSuit()) > 0) {
										suitResidue = 0;
									}

									scoreAux[hand.indexOf(candidate)] += suitResidue *
										candidate.getRank().getPoints();
								}
							}
						}
					} else {

						// Opponents may still win: don't give away points
						for (Iterator it = hand.iterator(); it.hasNext(); ) {
							candidate = (Card) it.next();

							scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

							if (strongCards.contains(candidate)) {
								scoreAux[hand.indexOf(candidate)]--;
							}

							// Keep triunfos
							if (candidate.getSuit() == trumpCard.getSuit()) {
								scoreAux[hand.indexOf(candidate)] -= smallStep*2;
							}
						}
					}

				} else {

					/* General case, dump low */
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						// Someone other than the partner is winning and the first card cannot beat
						// it: shed low as in second seat.
						candidate = (Card) it.next();

						scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

						if (strongCards.contains(candidate)) {
							scoreAux[hand.indexOf(candidate)]--;
						}

						if (candidate.getSuit() == trumpCard.getSuit()) {
							scoreAux[hand.indexOf(candidate)] -= smallStep*2;
						}
					}
				}

			} else if (t.getCards().size() == 3) {

				// Fourth to play, with three cards already in the trick, using the same first-card
				// test.
				if (((Card) hand.get(0)).getStrength(t.getCard(0).getSuit(), trumpCard.getSuit()) >
						t.getWinningCard().getStrength(t.getCard(0).getSuit(), trumpCard.getSuit())) {

					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();

						// For winning trumps: strong ones lose 15; a weak one gains its points
						// again with exactly 2 trumps in hand, loses half of them (integer
						// division) with more than 3, and stays unchanged with 3.
						if (candidate.getSuit() == triumphSuit) {

							if (strongCards.contains(candidate)) {

								scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

							} else if (state.countCards(triumphSuit) == 2) {

								scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints();

							} else if (state.countCards(triumphSuit) > 3) {

								scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints()/2;
							}

						} else if (strongCards.contains(candidate) &&
							candidate.getSuit() != triumphSuit) {

							int myCardsInSuit = state.countCards(candidate.getSuit());
							int remainingCardsInSuit =
								((SortedSet) remainingRanksBySuit.get(candidate.getSuit())).size();

							int s0 = (Integer) leadsBySuit.get(candidate.getSuit());
							if (remainingCardsInSuit == 1 &&
								random.nextInt(myCardsInSuit + s0) == 0) {
								scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;
							}
						}
					}

				} else if (currentTrick.getWinner() == partner) {

					// Partner is winning: load high cards
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						// Same loading rule as in third seat, but with no check on the partner's
						// card.
						scoreAux[hand.indexOf(candidate)] += candidate.getRank().getPoints() +
							(Integer) leadsBySuit.get(candidate.getSuit());

						if (candidate.getSuit() == trumpCard.getSuit()) {
							scoreAux[hand.indexOf(candidate)] -= smallStep*2;
						}

						if (strongCards.contains(candidate)) {
							scoreAux[hand.indexOf(candidate)] -= smallStep;

							if (candidate.getSuit() == trumpCard.getSuit()) {
								scoreAux[hand.indexOf(candidate)] -= bigPenalty - 5;

							} else {

								int suitResidue = ((SortedSet) remainingRanksBySuit.get(candidate.getSuit())).size() -
									3
									+ (Integer) leadsBySuit.get(candidate.getSuit())
									- (Integer) leadsBySuit.get(trumpCard.getSuit()) / 2;

								if (scorer.hasDeclared(partner,
									candidate.getSuit()) &&
									(Integer) leadsBySuit.get(candidate.getSuit()) > 0) {
									suitResidue = 0;
								}

								scoreAux[hand.indexOf(candidate)] += suitResidue *
									candidate.getRank().getPoints();
							}
						}
					}

				} else {

					// Opponents win the trick: don't give away points
					for (Iterator it = hand.iterator(); it.hasNext(); ) {
						candidate = (Card) it.next();

						scoreAux[hand.indexOf(candidate)] -= candidate.getRank().getPoints();

						if (strongCards.contains(candidate)) {
							scoreAux[hand.indexOf(candidate)]--;
						}

						// Keep triunfos
						if (candidate.getSuit() == trumpCard.getSuit()) {
							scoreAux[hand.indexOf(candidate)] -= smallStep*2;
						}
					}
				}
			}
		}

		// The highest score is found, and the tie is broken uniformly at random among all cards
		// that reach it.
		int maxi = -100;

		for (int i = 0; i < hand.size(); i++) {
			if (scoreAux[i] > maxi) {
				maxi = scoreAux[i];
			}
		}

		List list = new ArrayList();

		for (int i = 0; i < hand.size(); i++) {
			if (scoreAux[i] == maxi) {
				list.add((Card) hand.get(i));
			}
		}

		int rand = random.nextInt(list.size());

		return (Card) list.get(rand);
	}
}
