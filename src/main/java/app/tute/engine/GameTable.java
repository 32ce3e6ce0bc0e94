/*
 * Runs a match between seats that are added in order with `addPlayer`. `dealAndStart` forms the
 * teams, queues an initial DealState and starts a round through a new TableController, which
 * reports back through the callback methods. Each callback wraps its arguments in a snapshot
 * object and puts it on an unbounded queue, which a consumer drains with `pollEvent`. `showScores`
 * awards match points, then either starts the next round from the following seat or queues the
 * winning team's name once a team reaches pointsToWin. Every seat must be added before
 * `dealAndStart`, because `startGame` does nothing when the player count differs from the
 * settings.
 */
package app.tute.engine;

import app.game.DealState;
import app.game.DeckState;
import app.game.GameSnapshot;
import app.game.HandState;
import app.game.LeadState;
import app.game.PileCard;
import app.game.PileSet;
import app.game.PlayState;
import app.game.PlayerAction;
import app.game.PlayerHand;
import app.game.PlayerName;
import app.game.SeatState;
import app.game.TallyState;
import app.game.TrickState;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import app.tute.rules.Trick;
import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import match.GameEvents;
import ixrabex.tutegratis.jugadores.Team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameTable implements TableView, GameEvents {
    /**
     * One Team per team name, rebuilt by `setupWorkers` on each `startGame`.
     */
    private List<Team> workers;

    /**
     * Match points per team. The array is created only when it is null, so points from `setScores`
     * or an earlier game carry over; `getScores` returns this same array.
     */
    private int[] scores;

    /**
     * The seat that starts the current round. `showScores` moves it one seat on after each round.
     */
    private AbstractPlayer currentPlayer;

    private int pointsToWin;

    private int roundCount;

    private final int startIndex = 1;

    /**
     * At -10, round 1 gives 1 - (-10) = 11 > 1, so the singer is set. After `recordRound` at round
     * 3, round 4 gives 4 - 3 = 1 and skips it, and round 5 gives 2 and sets it again.
     */
    private int lastRound = -10;

    private AbstractPlayer nextPlayer;

    /**
     * Insertion order is seat order, and seat indexes elsewhere refer to positions in this list.
     */
    protected List players = new ArrayList();

    /**
     * LinkedBlockingQueue with no capacity bound, so `put` does not wait for space and only
     * interruption can make it fail.
     */
    private BlockingQueue events = new LinkedBlockingQueue();

    private void setupWorkers(int teams, String[] labels) {
        this.workers = new ArrayList();
        if (this.scores == null) {
            this.scores = new int[teams];
        }
        // `labels` needs at least `teams` entries. With four players and two teams, seats 0 and 2
        // join team 0 and seats 1 and 3 join team 1.
        for (int i = 0; i < teams; ) {
            this.workers.add(new Team(labels[i]));
            i++;
        }
        // Players are assigned to the teams in turn.
        for (int iterator = 0; iterator < this.players.size(); iterator++) {
            ((Team) this.workers.get(iterator % teams)).addPlayer((AbstractPlayer) this.players.get(iterator));
        }
    }

    /**
     * A thrown InterruptedException clears the thread's interrupt status, so the recursive retry
     * normally succeeds.
     */
    private void enqueueMessage(String text) {
        try {
            this.events.put(new PlayerName(text));
        } catch (InterruptedException ex) {
            enqueueMessage(text);
        }
    }

    /**
     * The round counter is incremented before the singer check, and each round gets a fresh Deck.
     * `notifyCardsDealt` runs only after this table is registered as a view, so it receives the
     * callbacks.
     */
    private void startRound(List<AbstractPlayer> players, List<Team> workers, AbstractPlayer starter) {
        this.roundCount++;
        Deck deck = new Deck();
        TableController controller = new TableController(deck, players, workers, starter);
        if (this.roundCount - this.lastRound > 1) {
            controller.setSinger(this.nextPlayer);
        }
        controller.addView(this);
        controller.notifyCardsDealt();
    }

    /**
     * This and the callbacks below each map one event to its own snapshot class and retry the put
     * on interruption, as `enqueueMessage` does.
     */
    @Override
    public void onPlayerAction(PlayerActionListener action, int index) {
        try {
            this.events.put(new PlayerAction(action, index));
        } catch (InterruptedException ex) {
            onPlayerAction(action, index);
        }
    }

    @Override
    public void onMarriageDeclared(Suit suit, List cards, int index, int[] scores) {
        try {
            this.events.put(new TrickState(suit, cards, index, scores));
        } catch (InterruptedException ex) {
            onMarriageDeclared(suit, cards, index, scores);
        }
    }

    @Override
    public void onTrickEnded(Trick trick, int index, int[] scores) {
        try {
            this.events.put(new TallyState(trick, index, scores));
        } catch (InterruptedException ex) {
            onTrickEnded(trick, index, scores);
        }
    }

    @Override
    public void onTurn(List cards, CardPlayListener listener) {
        try {
            this.events.put(new PlayerHand(cards, listener));
        } catch (InterruptedException ex) {
            onTurn(cards, listener);
        }
    }

    /**
     * A won game gives 2 points, any other win 1. For example, with pointsToWin 6 and a team at 5,
     * a plain win reaches 6 and ends the match.
     */
    @Override
    public void showScores(RoundScorer scorer) {
        try {
            int winnerIndex = scorer.getWinnerIndex();
            if (scorer.isGameWon()) {
                this.scores[winnerIndex] += 2;
            } else {
                this.scores[winnerIndex]++;
            }
            boolean gameEnded = (this.scores[winnerIndex] >= this.pointsToWin);
            // The snapshot is queued before hands are reset and before the next round starts, so
            // consumers see the result first.
            this.events.put(new SeatState(scorer, gameEnded));
            for (AbstractPlayer player : (List<AbstractPlayer>) this.players) {
                player.resetHand();
            }
            // The next seat in order starts the following round.
            int dealerIndex = (this.players.indexOf(this.currentPlayer) + 1) % GameSettings.getInstance().getPlayerCount();
            AbstractPlayer dealer = (AbstractPlayer) this.players.get(dealerIndex);
            this.currentPlayer = dealer;
            if (gameEnded) {
                enqueueMessage(GameSettings.getInstance().getTeamNames()[winnerIndex]);
            } else {
                startRound(this.players, this.workers, dealer);
            }
        } catch (InterruptedException ex) {
            // The retry adds this round's points again, so they are taken back first.
            this.scores[scorer.getWinnerIndex()] -= scorer.isGameWon() ? 2 : 1;
            showScores(scorer);
        }
    }

    @Override
    public void onTrumpMarriageDeclared(Suit suit, List cards, int index, int[] scores) {
        try {
            this.events.put(new PlayState(suit, cards, index, scores));
        } catch (InterruptedException ex) {
            onTrumpMarriageDeclared(suit, cards, index, scores);
        }
    }

    @Override
    public void onCardsExchanged(List[] hands, AbstractPlayer player) {
        try {
            // List.indexOf returns -1 if the player is not in the list.
            this.events.put(new PileSet(hands, this.players.indexOf(player)));
        } catch (InterruptedException ex) {
            onCardsExchanged(hands, player);
        }
    }

    @Override
    public void onRankDeclared(Rank rank, List cards, int index) {
        try {
            this.events.put(new HandState(rank, cards, index));
        } catch (InterruptedException ex) {
            onRankDeclared(rank, cards, index);
        }
    }

    @Override
    public void onCardsDealt(Deck deck, int index, DealListener dealListener) {
        try {
            this.events.put(new DeckState(deck, index, dealListener));
        } catch (InterruptedException ex) {
            onCardsDealt(deck, index, dealListener);
        }
    }

    @Override
    public void onRoundStarted(List[] hands, Card card, int index) {
        try {
            this.events.put(new PileCard(hands, card, index));
        } catch (InterruptedException ex) {
            onRoundStarted(hands, card, index);
        }
    }

    @Override
    public void onCardPlayed(Card card, int index) {
        try {
            this.events.put(new LeadState(card, index));
        } catch (InterruptedException ex) {
            onCardPlayed(card, index);
        }
    }

    public void addPlayer(AbstractPlayer player) {
        this.players.add(player);
    }

    /**
     * `index` is the seat that starts the first round. `roundCount` goes back to 0, but
     * `lastRound` is not reset.
     */
    public void startGame(int index) {
        int expectedPlayers = GameSettings.getInstance().getPlayerCount();
        if (this.players.size() != expectedPlayers) {
            return;
        }
        this.roundCount = 0;
        int teamCount = GameSettings.getInstance().getTeamCount();
        setupWorkers(teamCount, GameSettings.getInstance().getTeamNames());
        this.currentPlayer = (AbstractPlayer) this.players.get(index);
        this.pointsToWin = GameSettings.getInstance().getGamesToWin();
    }

    public void setNextPlayer(AbstractPlayer player) {
        this.nextPlayer = player;
    }

    public List getWorkers() {
        return this.workers;
    }

    public int[] getScores() {
        return this.scores;
    }

    public AbstractPlayer getPlayer(int index) {
        return (AbstractPlayer) this.players.get(index);
    }

    public List getPlayers() {
        return this.players;
    }

    /**
     * Does not block; it returns null when no event is waiting.
     */
    public GameSnapshot pollEvent() {
        return (GameSnapshot) this.events.poll();
    }

    /**
     * Makes the very next round skip `setSinger`.
     */
    public void recordRound() {
        this.lastRound = this.roundCount;
    }

    public void dealAndStart(int seatIndex) {
        startGame(seatIndex);
        try {
            // The DealState gets a copy of the scores, so later increments in `showScores` don't
            // change it.
            this.events.put(new DealState(this.players, this.workers, this.pointsToWin, Arrays.copyOf(this.scores, this.scores.length)));
            startRound(this.players, this.workers, this.currentPlayer);
        } catch (InterruptedException ex) {
            // The retry repeats `startGame` as well, resetting the round counter and teams.
            dealAndStart(seatIndex);
        }
    }

    /**
     * If called before `startGame`, these scores are kept, because `setupWorkers` creates an array
     * only when none exists. The array needs one entry per team.
     */
    public void setScores(int[] scores) {
        this.scores = scores;
    }
}
