/*
 * Plays the match against the computer through TuteActivity under Robolectric, moving the main
 * looper forward in steps of game time. Tests seed "TuteConfigGratisFILE" with games to win and
 * speed, and "TuteSaveGameFILE" with a saved dealer and game counts. They open the screen with
 * open and drive it with playUntil, which answers dialogs and taps the first playable card until a
 * condition holds. Some read private fields by reflection, or call GameTable and activity
 * callbacks directly with a RoundScorer whose results are overridden. They then check dialogs,
 * preferences, GameStats, and the achievements and events recorded through AchievementsClient and
 * FirebaseAnalytics.
 */
package ixrabex.tutegratis.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.google.android.gms.games.AchievementsClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.game2.GameStats;
import app.tute.cards.Card;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import app.tute.engine.GameSettings;
import app.tute.engine.GameTable;
import app.tute.engine.RoundScorer;
import app.view.CardView;
import app.view.TapeteLayout;
import ixrabex.tutegratis.R;
import ixrabex.tutegratis.jugadores.Team;

/** The match against the computer, played through the screen. */
@RunWith(RobolectricTestRunner.class)
public class TuteActivityTest {

    /**
     * open marks each of these sound ids as loaded, in this order.
     */
    private static final int[] SOUNDS = {R.raw.barajeo, R.raw.reparte_carta, R.raw.echar_carta, R.raw.turno,
            R.raw.baza, R.raw.cante, R.raw.fin_juego, R.raw.gana, R.raw.pierde, R.raw.tarjeta};

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * ShadowAlertDialog keeps returning the last dialog shown even after it has been answered.
     * Dialogs recorded here are therefore skipped by dialog, so none is acted on twice.
     */
    private final Set<ShadowDialog> answered = new HashSet<>();
    /**
     * Both the controller and the activity are replaced on every open, so only the most recent
     * screen is driven.
     */
    private ActivityController<TuteActivity> controller;
    /** Whether playUntil plays the human's cards. */
    private boolean playing = true;
    private TuteActivity activity;

    @Before
    public void fastMatch() {
        // Before each test, one game wins the match and the speed is 1, which keeps a full match
        // short in game time.
        config(1);
    }

    private void config(int games) {
        ctx.getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE).edit()
                .putInt("numJuegosGanar", games).putInt("rapidez", 1).commit();
    }

    private void savedGame(int dealer, int good, int bad) {
        ctx.getSharedPreferences("TuteSaveGameFILE", Context.MODE_PRIVATE).edit().putBoolean("partida_grabada", true)
                .putInt("repartidor", dealer).putInt("juegos_buenos", good).putInt("juegos_malos", bad).commit();
    }

    /** Opens the screen; once laid out it loads its sounds, and the last one starts the match. */
    private void open(Bundle state) throws Exception {
        open(state, new Intent(ctx, TuteActivity.class));
    }

    private void open(Bundle state, Intent intent) throws Exception {
        controller = Robolectric.buildActivity(TuteActivity.class, intent);
        // setup(state) restores a saved instance state, which is the path a recreated screen
        // takes.
        controller = state == null ? controller.setup() : controller.setup(state);
        activity = controller.get();
        // Idling runs the work posted during setup, including layout, before the sound pool is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the private field by reflection ties this helper to the field name soundPool.
        Field f = TuteActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(activity);
        for (int sound : SOUNDS)
            shadowOf(pool).notifyResourceLoaded(sound, true);
    }

    private void close() {
        // Marking the last dialog as answered keeps a screen opened later in the same test from
        // treating the old dialog as current.
        if (ShadowAlertDialog.getLatestAlertDialog() != null)
            answered.add(shadowOf(ShadowAlertDialog.getLatestAlertDialog()));
        activity.finish();
        controller.pause().stop().destroy();
    }

    /** A dialog showing now and not answered yet, with the given title. */
    private AlertDialog dialog(int title) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists, when the latest is hidden, or when it has already
        // been handled.
        if (d == null || !d.isShowing() || answered.contains(shadowOf(d)))
            return null;
        CharSequence t = shadowOf(d).getTitle();
        // A title id of 0 accepts any title. Otherwise the shown title must match the string
        // resource exactly.
        return title == 0 || ctx.getString(title).contentEquals(t) ? d : null;
    }

    private void answer(AlertDialog d, int button) {
        // The dialog is recorded before the click, and the looper is idled after it so the work
        // the click posts has run when this returns.
        answered.add(shadowOf(d));
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The human's cards that may be played now. */
    private Set<CardView> allowed() {
        Set<CardView> cards = new HashSet<>();
        // A card counts as playable only while it has a click listener; cards of other types on
        // the table are ignored.
        ViewGroup table = activity.findViewById(R.id.mesa);
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof CardView && table.getChildAt(i).hasOnClickListeners())
                cards.add((CardView) table.getChildAt(i));
        return cards;
    }

    /** The face-up cards on the table, which between tricks are the human's hand. */
    private Set<Card> faceUp() {
        Set<Card> cards = new HashSet<>();
        ViewGroup table = activity.findViewById(R.id.mesa);
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof CardView && ((CardView) table.getChildAt(i)).getCarta() != null)
                cards.add(((CardView) table.getChildAt(i)).getCarta());
        return cards;
    }

    /**
     * Plays as the human until done: the first allowed card on each turn, OK at each game end and
     * "no" to each hand-swap offer. Fails after ten minutes of game time.
     */
    private void playUntil(BooleanSupplier done) {
        // 6000 steps of 100 ms each give the ten minutes of game time the comment above mentions.
        for (int step = 0; step < 6000 && !done.getAsBoolean(); step++) {
            AlertDialog d = dialog(0);
            // The positive button on the swap offer is the "no" answer, as
            // declinedOfferKeepsTheHand relies on. Game-end dialogs, recognised by their title
            // ending, are accepted with the positive button too.
            if (d != null && dialog(R.string.tit_propuesta_deshonesta) != null)
                answer(d, AlertDialog.BUTTON_POSITIVE);
            else if (d != null && String.valueOf(shadowOf(d).getTitle()).endsWith("ganan el juego"))
                answer(d, AlertDialog.BUTTON_POSITIVE);
            else if (playing && !allowed().isEmpty())
                allowed().iterator().next().performClick();
            // Game time advances on every step, whether or not anything was clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the match got stuck", done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The seat whose bubble says one of the dealer's lines, or -1. */
    private int dealerBubble() {
        // Seat indexes follow this array's order, so seat 2 is the compi bubble.
        int[] bubbles = {R.id.bocadillo_jugador, R.id.bocadillo_derecho, R.id.bocadillo_compi, R.id.bocadillo_izquierdo};
        for (int seat = 0; seat < 4; seat++)
            if (Arrays.asList(ctx.getResources().getStringArray(R.array.frases_repartidor)).contains(text(bubbles[seat])))
                return seat;
        return -1;
    }

    private GameStats stats() {
        // Stats are loaded fresh on each call, so they reflect whatever the screen saved last.
        GameStats stats = new GameStats();
        stats.load(ctx);
        return stats;
    }

    @Test
    public void matchAgainstTheComputerEndsAndKeepsTheStatistics() throws Exception {
        open(null);
        // With no names stored, each seat shows its own default player
        Set<Integer> avatars = new HashSet<>();
        for (int id : new int[]{R.id.avatar_jugador, R.id.avatar_derecho, R.id.avatar_compi, R.id.avatar_izquierdo})
            avatars.add(shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
        // Four distinct drawable resource ids mean no two seats share a default player.
        assertEquals(4, avatars.size());
        // With one game to win, the first finished game ends the match.
        playUntil(() -> dialog(R.string.fin_partida) != null);

        GameStats stats = stats();
        assertEquals(1, stats.individualMatchWins + stats.individualMatchLosses);
        assertTrue(stats.gameWins + stats.gameLosses >= 1);
        // The default of true means this passes only if the flag was actually stored as false.
        assertFalse(ctx.getSharedPreferences("TuteSaveGameFILE", 0).getBoolean("partida_grabada", true));
        View end = shadowOf(dialog(R.string.fin_partida)).getView();
        assertFalse(((TextView) end.findViewById(R.id.dato_estad0)).getText().toString().isEmpty());

        answer(dialog(R.string.fin_partida), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyQuitsAfterConfirmingAndCountsALoss() throws Exception {
        open(null);
        // Play proceeds up to the human's first turn, so the quit happens mid-game.
        playUntil(() -> !allowed().isEmpty());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // On the quit dialog, the negative button is the one that confirms leaving.
        answer(dialog(R.string.quit), AlertDialog.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        GameStats stats = stats();
        assertEquals(1, stats.individualMatchLosses);
        // Exactly one abandon is counted across the seven modes, without fixing which mode it
        // falls under.
        assertEquals(1, stats.individualAbandonsMode1 + stats.individualAbandonsMode2 + stats.individualAbandonsMode3
                + stats.individualAbandonsMode4 + stats.individualAbandonsMode5 + stats.individualAbandonsMode6
                + stats.individualAbandonsMode7);
        assertFalse(ctx.getSharedPreferences("TuteSaveGameFILE", 0).getBoolean("partida_grabada", true));
    }

    @Test
    public void stoppedMatchResumesWithItsDealerAndGames() throws Exception {
        // With five games to win, the saved match has dealer 2 and a score of 3 to 1. The screen
        // is expected to resume it from those values.
        config(5);
        savedGame(2, 3, 1);
        open(null);
        playUntil(() -> dealerBubble() >= 0);
        assertEquals(2, dealerBubble());
        // The name fields of the two sides show their game counts.
        assertEquals("3", text(R.id.nombre_jugador));
        assertEquals("1", text(R.id.nombre_otros));

        // Stopping saves the match again; a recreated screen takes its own state over the saved game
        ctx.getSharedPreferences("TuteSaveGameFILE", 0).edit().clear().commit();
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        SharedPreferences saved = ctx.getSharedPreferences("TuteSaveGameFILE", 0);
        assertTrue(saved.getBoolean("partida_grabada", false));
        assertEquals(2, saved.getInt("repartidor", -1));
        assertEquals(3, saved.getInt("juegos_buenos", -1));
        controller.destroy();

        // The save file is overwritten with different values. The recreated screen must still show
        // dealer 2 and 3 games, taken from the bundle.
        savedGame(0, 0, 0);
        open(state);
        playUntil(() -> dealerBubble() >= 0);
        assertEquals(2, dealerBubble());
        assertEquals("3", text(R.id.nombre_jugador));
    }

    /** Taps the window at (x, y) as a finger does. */
    private void tap(float x, float y) {
        View root = activity.getWindow().getDecorView();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dimmedCardTakesTheTapAndPlaysNothing() throws Exception {
        // Reads the card list of the private playerHand layout by reflection. The code below
        // relies on each card in that list lying over the one before it.
        Field f = TuteActivity.class.getDeclaredField("playerHand");
        f.setAccessible(true);
        Field c = TapeteLayout.class.getDeclaredField("cards");
        c.setAccessible(true);
        for (int attempt = 0; attempt < 60; attempt++) {
            savedGame(1, 0, 0); // seat 2 leads: the human, who did not deal, plays fourth
            open(null);
            playUntil(() -> !allowed().isEmpty());
            // A copy is taken so the loop works on the hand as it was at the start of the turn.
            List<CardView> hand = new ArrayList<>((List<CardView>) c.get(f.get(activity)));
            Set<CardView> allowed = allowed();
            for (int k = 1; k < hand.size(); k++) {
                // a dimmed card lying on an allowed one: tap the strip of it that shows
                if (allowed.contains(hand.get(k - 1)) && !allowed.contains(hand.get(k))) {
                    int[] at = new int[2];
                    hand.get(k).getLocationInWindow(at);
                    // Two pixels in from the left edge of the dimmed card, at half its height,
                    // hits the part of it that is shown.
                    tap(at[0] + 2, at[1] + hand.get(k).getHeight() / 2f);
                    // Two seconds of game time give any play triggered by the tap a chance to
                    // happen.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                    // An unchanged playable set shows the tap played nothing. Clicking an allowed
                    // card afterwards must then empty the set.
                    assertEquals(allowed, allowed());
                    allowed.iterator().next().performClick();
                    assertTrue(allowed().isEmpty());
                    return;
                }
            }
            // When no dimmed card lies over an allowed one in this deal, the screen is closed and
            // a new deal is tried, up to 60 times.
            close();
        }
        throw new AssertionError("no dimmed card over an allowed one in 60 deals");
    }

    /** Starts new deals (the human leading) until the partner-swap offer comes up. */
    private AlertDialog offer() throws Exception {
        for (int attempt = 0; attempt < 60; attempt++) {
            savedGame(3, 0, 0);
            open(null);
            // Stops at whichever comes first: the swap offer or the human's turn. A deal without
            // an offer is discarded.
            playUntil(() -> dialog(R.string.tit_propuesta_deshonesta) != null || !allowed().isEmpty());
            if (dialog(R.string.tit_propuesta_deshonesta) != null)
                return dialog(R.string.tit_propuesta_deshonesta);
            close();
        }
        throw new AssertionError("no offer in 60 deals");
    }

    @Test
    public void declinedOfferKeepsTheHand() throws Exception {
        AlertDialog offer = offer();
        Set<Card> hand = faceUp();
        // Before the offer is answered, the face-up cards are the human's ten cards.
        assertEquals(10, hand.size());

        answer(offer, AlertDialog.BUTTON_POSITIVE);
        playUntil(() -> !allowed().isEmpty());
        assertEquals(hand, faceUp());
        // The last event logged through FirebaseAnalytics must be the one recording the declined
        // offer.
        assertEquals("propuesta_rechazada", FirebaseAnalytics.getLoggedEvents()
                .get(FirebaseAnalytics.getLoggedEvents().size() - 1).getKey());
    }

    @Test
    public void offerAcceptedByWatchingTheVideoSwapsTheHands() throws Exception {
        AlertDialog offer = offer();
        Set<Card> hand = faceUp();

        // The negative button accepts the offer. The new hand must be ten cards that share none
        // with the old one.
        answer(offer, AlertDialog.BUTTON_NEGATIVE);
        playUntil(() -> !allowed().isEmpty());
        Set<Card> swapped = faceUp();
        assertEquals(10, swapped.size());
        swapped.retainAll(hand);
        assertTrue(swapped.isEmpty());
    }

    /** A signed-in screen at the human's first turn, and its table. */
    private GameTable signedInAtFirstTurn() throws Exception {
        // The extra requests a Play Games connection.
        open(null, new Intent(ctx, TuteActivity.class).putExtra("ixrabex.tute.conectar_play_games", true));
        // playing is on until the first turn is reached and then off, so later playUntil calls
        // only answer dialogs and advance time.
        playing = true;
        playUntil(() -> !allowed().isEmpty());
        playing = false;
        Field f = TuteActivity.class.getDeclaredField("game");
        f.setAccessible(true);
        return (GameTable) f.get(activity);
    }

    /**
     * Builds one card of the given rank for each suit passed in.
     */
    private static List<Card> cards(Rank rank, Suit... suits) {
        List<Card> cards = new ArrayList<>();
        for (Suit suit : suits)
            cards.add(new Card(suit, rank));
        return cards;
    }

    @Test
    public void cantesAndTuteUnlockTheirAchievements() throws Exception {
        GameTable game = signedInAtFirstTurn();
        // Steps are compared with this snapshot, so counts left over from earlier runs do not
        // matter.
        Map<String, Integer> before = AchievementsClient.getSteps();

        // These calls feed a trump marriage and a copas marriage from seat 0, an espadas marriage
        // from seat 2, and four kings from seat 0 straight to the table. The score arrays passed
        // in are 40, 60 and 80 for team 0.
        game.onTrumpMarriageDeclared(Suit.OROS, cards(Rank.REY, Suit.OROS), 0, new int[]{40, 0});
        game.onMarriageDeclared(Suit.COPAS, cards(Rank.REY, Suit.COPAS), 0, new int[]{60, 0});
        game.onMarriageDeclared(Suit.ESPADAS, cards(Rank.REY, Suit.ESPADAS), 2, new int[]{80, 0});
        game.onRankDeclared(Rank.REY, cards(Rank.REY, Suit.values()), 0);
        activity.onRoundEnd();
        // Five seconds of game time let the round-end work and the achievement calls it triggers
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(AchievementsClient.getUnlocked().containsAll(Arrays.asList(
                "hito_dos_canticos_jugador", "hito_dos_tenores", "hito_tute_jugador")));
        Map<String, Integer> after = AchievementsClient.getSteps();
        assertEquals(2, after.get("hito_cien_canticos") - before.getOrDefault("hito_cien_canticos", 0));
        assertEquals(1, after.get("hito_cuarenta_cuarenta") - before.getOrDefault("hito_cuarenta_cuarenta", 0));
    }

    /**
     * Game ends with given results, each on its own screen: the summary dialog and the achievement
     * the result earns (a double game, a game won or lost without a point, 160 points, a tie).
     */
    @Test
    public void gameEndsShowTheSummaryAndEarnTheirAchievements() throws Exception {
        config(5);
        // Each row gives the winning team index, whether the game was doubled, team 0's points,
        // team 1's points, and the achievement expected.
        Object[][] cases = {
                {0, true, 130, 0, "hito_hacer_juego_blanco"},
                {1, false, 0, 90, "hito_sufrir_juego_blanco"},
                {0, false, 160, 60, "hito_puntos_ciento_sesenta"},
                {0, false, 60, 60, "hito_ganar_empate_puntos"}};
        for (Object[] c : cases) {
            // Clearing the saved game makes each case start from zero games on both sides.
            ctx.getSharedPreferences("TuteSaveGameFILE", 0).edit().clear().commit();
            GameTable game = signedInAtFirstTurn();
            // The anonymous scorer overrides the winner, the double flag and the totals.
            // Everything else comes from a RoundScorer built on the table's workers, 10 and OROS.
            game.showScores(new RoundScorer(game.getWorkers(), 10, Suit.OROS) {
                @Override public int getWinnerIndex() { return (Integer) c[0]; }
                @Override public boolean isGameWon() { return (Boolean) c[1]; }
                // Team 0 gets the points in column 2; any other team gets column 3.
                @Override public int getTotalPoints(Team team) { return (Integer) c[getTeams().indexOf(team) == 0 ? 2 : 3]; }
            });
            activity.onRoundEnd();
            playUntil(() -> dialog(0) != null);

            View summary = shadowOf(dialog(0)).getView();
            // The title names the winning team from GameSettings, looked up by the winner index.
            assertEquals("Los " + GameSettings.getInstance().getTeamNames()[(Integer) c[0]] + " ganan el juego",
                    shadowOf(dialog(0)).getTitle());
            assertEquals(String.valueOf(c[2]), ((TextView) summary.findViewById(R.id.pb_total)).getText().toString());
            assertEquals(c[1], summary.findViewById(R.id.celda_doble).getVisibility() == View.VISIBLE);
            assertTrue(AchievementsClient.getUnlocked().contains((String) c[4]));
            answer(dialog(0), AlertDialog.BUTTON_POSITIVE);
            // The human's game count becomes 2 after a doubled win, 1 after a plain win by team 0,
            // and 0 when team 1 wins. Traced through the rows, that gives "2", "0", "1", "1".
            assertEquals((Boolean) c[1] ? "2" : c[0].equals(0) ? "1" : "0", text(R.id.nombre_jugador));
            close();
        }
    }

    /** A six-game match won or lost six to nothing; the win is the fifth in a row. */
    @Test
    public void matchEndsEarnTheirAchievements() throws Exception {
        // Six games to win, plus a saved streak of 4, so one more won match makes five in a row.
        config(6);
        GameStats streak = new GameStats();
        streak.winStreak = 4;
        streak.save(ctx);
        String[][] earned = {{"hito_racha_cinco", "hito_hacer_partida_blanco"}, {"hito_sufrir_partida_blanco"}};
        for (int winner = 0; winner < 2; winner++) {
            // With winner 0 the saved score is 5 to 0 and with winner 1 it is 0 to 5, so the next
            // game decides a six-to-nothing match.
            savedGame(0, 5 * (1 - winner), 5 * winner);
            GameTable game = signedInAtFirstTurn();
            int w = winner;
            game.showScores(new RoundScorer(game.getWorkers(), 10, Suit.OROS) {
                // Only the winner is overridden; the other results come from RoundScorer itself.
                @Override public int getWinnerIndex() { return w; }
            });
            activity.onRoundEnd();
            playUntil(() -> dialog(R.string.fin_partida) != null);

            assertTrue(AchievementsClient.getUnlocked().containsAll(Arrays.asList(earned[winner])));
            // The streak reaches 5 after the win and drops to 0 after the loss.
            assertEquals(winner == 0 ? 5 : 0, stats().winStreak);
            close();
        }
    }

    /** The settings dialog holds the match while open and keeps speed and sound. */
    @Test
    public void settingsDialogHoldsTheMatchAndSavesSpeedAndSound() throws Exception {
        open(null);
        activity.findViewById(R.id.boton_config).performClick();
        AlertDialog settings = dialog(R.string.menu_config);
        // Thirty seconds pass with the dialog open, and no card becomes playable in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(allowed().isEmpty());

        ((SeekBar) shadowOf(settings).getView().findViewById(R.id.rapidez)).setProgress(25);
        ((CheckBox) shadowOf(settings).getView().findViewById(R.id.sonido)).setChecked(false);
        answer(settings, AlertDialog.BUTTON_POSITIVE);
        SharedPreferences prefs = ctx.getSharedPreferences("TuteConfigGratisFILE", 0);
        // The stored speed is the resource maximum minus the bar's progress of 25.
        assertEquals(ctx.getResources().getInteger(R.integer.max_rapidez) - 25, prefs.getInt("rapidez", 0));
        assertFalse(prefs.getBoolean("sonido", true));
        // Once the dialog closes, the match carries on to the human's turn.
        playUntil(() -> !allowed().isEmpty());
    }
}
