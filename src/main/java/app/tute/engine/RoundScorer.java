package app.tute.engine;

import app.tute.cards.Rank;
import app.tute.cards.Suit;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import ixrabex.tutegratis.jugadores.Team;
import app.tute.rules.Trick;

/**
 * Tracks tricks, marriages and rank declarations for a single round of Tute
 * and derives the team scores from them.
 * <p>
 * A marriage is worth 20 points, or 40 in the trump suit, and winning the
 * last trick adds 10 points. Scores are recalculated lazily after any change.
 */
public class RoundScorer {

    private List teams;
    private int[] cardPoints;
    private int[] declarationPoints;
    private int[] totalPoints;
    private int[] lastTrickPoints;
    private List tricks;
    private Map trickPlayers;
    private Map declaredSuits;
    private Map declaredRanks;
    private Suit trumpSuit;
    private int trickCount;
    /**
     * upToDate is true while the cached arrays are current. Mutators set it false and recalculate
     * sets it back to true.
     */
    private boolean upToDate;
    private Map playerFlags;
    private int winnerIndex = -1;
    private boolean noDouble;
    private boolean hundredTwentyRule;

    /**
     * Creates a new scorer for a round with the given teams and trump.
     *
     * @param teams      list of teams
     * @param trickCount number of tricks expected per round
     * @param trumpSuit  the trump suit for this round
     */
    public RoundScorer(List teams, int trickCount, Suit trumpSuit) {
        super();
        this.trumpSuit = trumpSuit;
        this.trickCount = trickCount;
        this.teams = teams;
        tricks = new ArrayList();
        trickPlayers = new HashMap();
        // One slot per team, in teams order. Every lookup goes through teams.indexOf.
        totalPoints = new int[this.teams.size()];
        cardPoints = new int[this.teams.size()];
        declarationPoints = new int[this.teams.size()];
        lastTrickPoints = new int[this.teams.size()];
        upToDate = false;
        declaredSuits = new HashMap();
        playerFlags = new HashMap();
        declaredRanks = new HashMap();

        for (Iterator i = this.teams.iterator(); i.hasNext();) {
            Team team = (Team) i.next();
            totalPoints[this.teams.indexOf(team)] = 0;
            // Only players of these teams get a declaration list and a flag, so the per-player
            // lookups expect a team member. Every player starts allowed to declare.
            for (Iterator j = team.getPlayers().iterator(); j.hasNext();) {
                AbstractPlayer player = (AbstractPlayer) j.next();
                declaredSuits.put(player, new ArrayList());
                playerFlags.put(player, Boolean.TRUE);
            }
        }

        // The text must match exactly. "Sin doble" turns off winning the game outright, and "Más
        // de 100 (120 cantando)" raises the bar for teams that declared. Any other text means a
        // plain 100-point bar.
        String dm = GameSettings.getInstance().getDoubleMessage();
        if (dm.equals("Sin doble")) {
            noDouble = true;
            hundredTwentyRule = false;
        } else if (dm.equals("Más de 100 (120 cantando)")) {
            noDouble = false;
            hundredTwentyRule = true;
        } else {
            noDouble = false;
            hundredTwentyRule = false;
        }

    }

    private void updateWinner() {
        // The winner stays -1 until the round has ended.
        if (!isRoundEnded()) {
            winnerIndex = -1;
            return;
        }
        // A rank declaration decides the round regardless of points. If more than one team
        // declared, the last one in teams wins.
        if (!declaredRanks.isEmpty()) {
            // A rank declaration decides the winner
            for (Iterator i = teams.iterator(); i.hasNext();) {
                Team t = (Team) i.next();
                List pl = t.getPlayers();
                for (Iterator j = pl.iterator(); j.hasNext();) {
                    AbstractPlayer p = (AbstractPlayer) j.next();
                    if (declaredRanks.containsKey(p)) {
                        winnerIndex = teams.indexOf(t);
                    }
                }
            }
            return;
        }
        // Find final trick winners team
        recalculate();
        // This is reached only after trickCount tricks, so the list holds the final trick whenever
        // trickCount > 0.
        AbstractPlayer lastTrickPlayer = (AbstractPlayer) trickPlayers.get(tricks.get(tricks.size() - 1));
        Team lastWinner = null;
        for (Iterator i = teams.iterator(); i.hasNext();) {
            Team t = (Team) i.next();
            List pl = t.getPlayers();
            for (Iterator j = pl.iterator(); j.hasNext();) {
                AbstractPlayer p = (AbstractPlayer) j.next();
                if (p == lastTrickPlayer) {
                    lastWinner = t;
                }
            }
        }
        // More total points wins
        // Tie broken in favor of last trick winning team
        int winnerScore = 0;
        // A team needs more than 0 to win outright. On equal scores the last-trick team keeps or
        // takes the win, so 60 to 60 goes to the team that won the final trick.
        for (Iterator i = teams.iterator(); i.hasNext();) {
            Team t = (Team) i.next();
            int score = getTotalPoints(t);
            if (score > winnerScore) {
                winnerScore = score;
                winnerIndex = teams.indexOf(t);
            } else if (score == winnerScore && t.equals(lastWinner)) {
                winnerIndex = teams.indexOf(t);
            }
        }
    }

    /** Recalculates the scores unless they are already up to date. */
    private void recalculate() {
        if (upToDate)
            return;
        for (Iterator i = teams.iterator(); i.hasNext();) {
            Team team = (Team) i.next();
            int teamIndex = teams.indexOf(team);
            totalPoints[teamIndex] = 0;
            cardPoints[teamIndex] = 0;
            declarationPoints[teamIndex] = 0;
            lastTrickPoints[teamIndex] = 0;
            for (Iterator j = team.getPlayers().iterator(); j.hasNext();) {
                AbstractPlayer player = (AbstractPlayer) j.next();
                for (Iterator k = ((List) declaredSuits.get(player)).iterator(); k.hasNext();) {
                    Suit suit = (Suit) k.next();
                    // Each declared suit adds 40 in trump and 20 otherwise. Rank declarations add
                    // no points.
                    if (suit == trumpSuit) {
                        totalPoints[teamIndex] += 40;
                        declarationPoints[teamIndex] += 40;
                    } else {
                        totalPoints[teamIndex] += 20;
                        declarationPoints[teamIndex] += 20;
                    }
                }
            }

        }

        for (Iterator i = tricks.iterator(); i.hasNext();) {
            Trick trick = (Trick) i.next();
            AbstractPlayer player = (AbstractPlayer) trickPlayers.get(trick);
            int teamIndex = -1;
            for (Iterator j = teams.iterator(); j.hasNext();) {
                Team team = (Team) j.next();
                if (team.hasPlayer(player)) {
                    teamIndex = teams.indexOf(team);
                }
            }
            totalPoints[teamIndex] += trick.getPoints();
            cardPoints[teamIndex] += trick.getPoints();
        }

        // The last-trick bonus counts only once trickCount tricks are recorded. For example, 70
        // card points, one non-trump marriage and the last trick make 70 + 20 + 10 = 100.
        if (tricks.size() == trickCount) {
            Trick lastTrick = (Trick) tricks.get(tricks.size() - 1);
            AbstractPlayer player = (AbstractPlayer) trickPlayers.get(lastTrick);
            int teamIndex = -1;
            for (Iterator i = teams.iterator(); i.hasNext();) {
                Team team = (Team) i.next();
                if (team.hasPlayer(player)) {
                    teamIndex = teams.indexOf(team);
                }
            }
            totalPoints[teamIndex] += 10;
            lastTrickPoints[teamIndex] += 10;
        }
        upToDate = true;
    }

    /**
     * Returns {@code true} if any player on the given team has declared a trump suit.
     *
     * @param team the team to check
     */
    public boolean hasTrumpDeclaration(Team team) {
        for (Iterator i = team.getPlayers().iterator(); i.hasNext();) {
            AbstractPlayer player = (AbstractPlayer) i.next();
            List declared = (List) declaredSuits.get(player);
            if (declared.contains(trumpSuit)) {
                return true;
            }
        }
        return false;
    }

    // ---- Accessors (derived from data above) ----

    /**
     * Never {@code true} under "Sin doble". Otherwise {@code true} if the
     * winning team declared a rank or scored more than 100 points (more than
     * 120 under "Más de 100 (120 cantando)" if it declared a marriage).
     */
    public boolean isGameWon() {
        if (noDouble)
            return false;
        // Call this only after the round has ended. Before that the index is -1, which is not a
        // valid index into teams.
        Team winningTeam = (Team) teams.get(getWinnerIndex());
        if (winningTeam != null) {
            for (Iterator i = winningTeam.getPlayers().iterator(); i.hasNext();) {
                AbstractPlayer player = (AbstractPlayer) i.next();
                if (declaredRanks.containsKey(player)) {
                    return true;
                }
            }
            // With the 120 rule, one marriage by any winning player raises the bar, so 115 wins
            // without a marriage but not with one. The comparison is strict, so exactly 100 never
            // wins.
            if (hundredTwentyRule) {
                int target = 100;
                for (Iterator i = winningTeam.getPlayers().iterator(); i.hasNext();) {
                    AbstractPlayer player = (AbstractPlayer) i.next();
                    if (!((List) declaredSuits.get(player)).isEmpty()) {
                        target = 120;
                    }
                }
                return getTotalPoints(winningTeam) > target;
            }
            return getTotalPoints(winningTeam) > 100;
        }
        return false;
    }

    /** Returns the list of teams participating in this round. */
    public List getTeams() {
        // This returns the internal list itself, so changes to it alter this scorer.
        return teams;
    }

    /** Returns the index of the winning team, or -1 if the round has not ended. */
    public int getWinnerIndex() {
        updateWinner();
        return winnerIndex;
    }

    /** Returns all tricks played so far in this round. */
    public List getTricks() {
        return tricks;
    }

    /**
     * Returns a list of all suits declared in any marriage this round.
     */
    public List getAllDeclarations() {
        // A suit appears once per player who declared it, so it can repeat.
        List result = new ArrayList();
        for (Iterator i = declaredSuits.values().iterator(); i.hasNext();)
            result.addAll((List) i.next());
        return result;
    }

    /** Returns the map of player→flag indicating whether they may still declare. */
    public Map getPlayerFlags() {
        // This returns the internal map, so edits change who may still declare.
        return playerFlags;
    }

    /** Returns the map of player→rank-declaration (caballo/rey). */
    public Map getDeclaredRanks() {
        return declaredRanks;
    }

    /**
     * Returns how many separate declarations the given team has made this round.
     *
     * @param team the team to query
     */
    public int countDeclarations(Team team) {
        int total = 0;
        for (Iterator i = team.getPlayers().iterator(); i.hasNext();) {
            AbstractPlayer player = (AbstractPlayer) i.next();
            total += ((List) declaredSuits.get(player)).size();
        }
        return total;
    }

    /** Returns the total declaration bonus points (20 per non-trump, 40 per trump). */
    public int getDeclarationPoints(Team team) {
        recalculate();
        return declarationPoints[teams.indexOf(team)];
    }

    /** Returns the raw card-point total earned from tricks this round. */
    public int getCardPoints(Team team) {
        recalculate();
        return cardPoints[teams.indexOf(team)];
    }

    /** Returns the grand total: card points + declaration bonuses + last-trick bonus. */
    public int getTotalPoints(Team team) {
        recalculate();
        return totalPoints[teams.indexOf(team)];
    }

    /** Returns the bonus points for winning the last trick (10 once all tricks are played). */
    public int getLastTrickPoints(Team team) {
        recalculate();
        return lastTrickPoints[teams.indexOf(team)];
    }

    /** Returns {@code true} if a specific player has declared the given suit. */
    public boolean hasDeclared(AbstractPlayer player, Suit suit) {
        List s = (List) declaredSuits.get(player);
        return s.contains(suit);
    }

    /** Returns {@code true} when a rank declaration occurred or all tricks have been played. */
    boolean isRoundEnded() {
        // A single rank declaration ends the round before all tricks are played.
        return !declaredRanks.isEmpty() || tricks.size() == trickCount;
    }

    /** Returns whether the given player may still declare. */
    boolean isPlayerFlagged(AbstractPlayer player) {
        return ((Boolean) playerFlags.get(player)).booleanValue();
    }

    /** Records a suit declaration (marriage) for the given player. */
    void addDeclaration(AbstractPlayer player, Suit suit) {
        ((List) declaredSuits.get(player)).add(suit);
        upToDate = false;
    }

    /** Records a completed trick won by the specified player. */
    void addTrick(AbstractPlayer player, Trick trick) {
        tricks.add(trick);
        trickPlayers.put(trick, player);
        upToDate = false;
    }

    /** Sets whether the player may still declare. */
    void setPlayerFlag(AbstractPlayer player, boolean flag) {
        // Flags do not enter the scores, so the cached totals stay valid.
        playerFlags.put(player, Boolean.valueOf(flag));
    }

    /** Records a rank declaration (caballo or rey) for the given player. */
    void addRankDeclaration(AbstractPlayer player, Rank rank) {
        // A later rank by the same player replaces the earlier one. Ranks change the winner, not
        // the totals.
        declaredRanks.put(player, rank);
        upToDate = false;
    }

}
