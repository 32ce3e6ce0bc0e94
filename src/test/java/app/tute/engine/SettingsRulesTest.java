/*
 * Checks how two rule texts stored in the preferences change play. The "cante" text decides
 * whether a seat may declare a marriage after any trick its team wins, or only after a trick that
 * seat took itself. The "doble" text decides whether a given score makes the game a double one.
 * Each test writes both texts through settings. It then plays a stacked round from RulesTest and
 * reads the event list with after, or feeds tricks and declarations straight into a RoundScorer.
 */
package app.tute.engine;

import static app.tute.cards.Rank.*;
import static app.tute.cards.Suit.*;
import static app.tute.engine.RulesTest.c;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.game.PlayState;
import app.game.PlayerHand;
import app.game.TallyState;
import app.game.TrickState;
import app.tute.cards.Deck;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import ixrabex.tutegratis.jugadores.Team;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /**
     * The two texts are committed before a new GameSettings reads the same preferences file. The
     * constructed object is not kept, so the test relies on whatever the constructor does with the
     * context.
     */
    static void settings(String doble, String cante) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("TuteConfigGratisFILE", 0).edit().putString("doble", doble).putString("cante", cante).commit();
        new GameSettings(context);
    }

    /** The event right after the n-th trick's end. */
    static Object after(List events, int n) {
        // The loop has no bound of its own. It counts TallyState events and returns the element
        // right after the n-th one; for n = 2 with tallies at indexes 3 and 8, it returns element
        // 9. If the list holds fewer than n tallies, events.get throws IndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            if (events.get(i) instanceof TallyState && --n == 0) return events.get(i + 1);
        }
    }

    /**
     * Seat 0 holds the marriages of COPAS and of OROS (trump). The partner wins trick 1, seat 0
     * wins trick 2.
     */
    static Deck marriages() {
        // The caballo and rey of copas and of oros are passed to RulesTest.firstTricks, which, per
        // the comment above, deals both marriages to seat 0.
        return RulesTest.stacked(RulesTest.firstTricks(c(CABALLO, COPAS), c(REY, COPAS), c(CABALLO, OROS), c(REY, OROS)));
    }

    @Test
    public void marriagesOf20And40AndTheOnlyOwnTrickSetting() throws Exception {
        // The first round allows declaring after any trick the team wins.
        settings("Más de 100", "En cualquier baza");
        List events = RulesTest.playRound(marriages());
        // The partner's trick lets seat 0 sing, trump first: 11 card points + 40.
        PlayState forty = (PlayState) after(events, 1);
        assertEquals(0, forty.getIndex());
        assertEquals(OROS, forty.getSuit());
        assertEquals(51, forty.getScores()[0]);
        // One marriage per trick: the 20 comes with the next trick won (11 more points).
        TrickState twenty = (TrickState) after(events, 2);
        assertEquals(COPAS, twenty.getSuit());
        assertEquals(0, twenty.getIndex());
        // The copas 20 lands on the 51 already scored, together with the 11 card points of trick
        // 2: 51 + 11 + 20 = 82.
        assertEquals(82, twenty.getScores()[0]);

        // With the own-trick setting, the partner's trick 1 gives no declaration, so a PlayerHand
        // event follows it. After trick 2, the tally just before the next event belongs to seat 0,
        // and that event is seat 0's trump declaration.
        settings("Más de 100", "Sólo en baza propia");
        events = RulesTest.playRound(marriages());
        assertTrue(after(events, 1) instanceof PlayerHand);
        assertEquals(0, ((TallyState) events.get(events.indexOf(after(events, 2)) - 1)).getIndex());
        assertEquals(0, ((PlayState) after(events, 2)).getIndex());
    }

    @Test
    public void doubleGameUnderEachDobleText() throws Exception {
        // The same 112-point total is checked under each doble text. Only "Más de 100" marks the
        // game won double; the third text leaves 112 undoubled.
        String[] texts = {"Sin doble", "Más de 100", "Más de 100 (120 cantando)"};
        boolean[] doubled = {false, true, false};
        AbstractPlayer[] p = RulesTest.seats();
        List teams = RulesTest.teams(p);
        for (int i = 0; i < texts.length; i++) {
            settings(texts[i], "En cualquier baza");
            // A new scorer for each text keeps the tricks and declarations identical across the
            // three settings.
            RoundScorer scorer = new RoundScorer(teams, 1, OROS);
            scorer.addTrick(p[0], RulesTest.trick(p, c(AS, COPAS), c(AS, ESPADAS), c(TRES, COPAS), c(TRES, ESPADAS)));
            // Both declarations count for team 0, since seats 0 and 2 are partners here: 20 for
            // copas and 40 for oros, the trump.
            scorer.addDeclaration(p[0], COPAS);
            scorer.addDeclaration(p[2], OROS);
            // 42 card points, the last-trick 10 and 20 + 40 sung: above 100, below 120.
            assertEquals(112, scorer.getTotalPoints((Team) teams.get(0)));
            assertEquals(0, scorer.getWinnerIndex());
            // The doble text is the failure message, so a failing case names its setting.
            assertEquals(texts[i], doubled[i], scorer.isGameWon());
        }
    }
}
