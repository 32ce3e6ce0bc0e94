/*
 * Plays a whole match between four automatic RemotePlayers, each loading a different strategy
 * class by name, through a GameTable's event queue, then checks the final scores and the team name
 * announced.
 */
package app.tute.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.DeckState;
import app.game.GameSnapshot;
import app.game.PlayerName;
import ixrabex.tutegratis.jugadores.RemotePlayer;
import org.junit.Test;

public class MatchTest {

    /**
     * The four computer strategies play a whole match; each deal event is answered as the game
     * screen does, with a shuffled deck.
     */
    @Test
    public void computerPlayersPlayAMatchToItsEnd() throws Exception {
        GameTable table = new GameTable();
        for (String strategy : new String[]{"EstrategiaTuteAleatoria", "EstrategiaTutePro", "EstrategiaTuteSuperPro", "EstrategiaTuteSuperior"}) {
            table.addPlayer(new RemotePlayer(strategy, "ixrabex.tutegratis.jugadores." + strategy, true));
        }
        table.dealAndStart(0);
        GameSnapshot event;
        int deals = 0;
        // Events are pumped until a PlayerName arrives; each DeckState is answered by shuffling
        // its deck and starting the round, which then plays itself because every seat is
        // automatic.
        while (!((event = table.pollEvent()) instanceof PlayerName)) {
            if (event instanceof DeckState) {
                ((DeckState) event).getDeck().shuffle();
                ((DeckState) event).getDealListener().startRound(((DeckState) event).getDeck());
                // Bounds the loop so a match that never finishes fails instead of running forever.
                assertTrue(++deals < 100);
            }
        }
        // Exactly one team must have reached the games-to-win setting, and the announced name must
        // be that team's.
        int winner = table.getScores()[0] >= GameSettings.getInstance().getGamesToWin() ? 0 : 1;
        assertTrue(table.getScores()[winner] >= GameSettings.getInstance().getGamesToWin());
        assertTrue(table.getScores()[1 - winner] < GameSettings.getInstance().getGamesToWin());
        assertEquals(GameSettings.getInstance().getTeamNames()[winner], ((PlayerName) event).getName());
        // After the announcement the queue must hold nothing more.
        assertEquals(null, table.pollEvent());
    }
}
