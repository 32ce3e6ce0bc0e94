/*
 * Runs TuteOnlineActivity under Robolectric against a Firestore reset before each test, moving the
 * paused main looper forward by simulated seconds so the screen's timers and listeners fire.
 * Helpers seed the queue and jugadores collections, reach the match through the idPartida field of
 * the local player's jugadores document, and poll that match for state changes. The tests cover a
 * quick game the master plays to its end, sharing an invitation and choosing a partner, an
 * invitation that expires, resuming a left match from its log, and a seat going online and offline
 * before a failed write sends the screen back to the menu.
 */
package ixrabex.tutegratis.actividades;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.game2.GameStats;
import ixrabex.tutegratis.R;

/** The online screen against the in-memory Firestore and matchmaking stand-ins; the others never act. */
@RunWith(RobolectricTestRunner.class)
public class TuteOnlineActivityTest {
    /**
     * Document id the tests expect the screen to use for the local player, both in jugadores and
     * in the queue.
     */
    private static final String ME = "uid-local-server-auth-code";
    /**
     * Turns string resources into collection and field names, and loads GameStats at the end of
     * the full game.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private FirebaseFirestore db;
    private ActivityController<TuteOnlineActivity> controller;
    private TuteOnlineActivity screen;

    @Before
    public void setUp() {
        FirebaseFirestore.resetForTests();
        db = FirebaseFirestore.getInstance();
        Robolectric.setupContentProvider(PicassoProvider.class); // as the system does from the manifest
    }

    private String s(int id) { return app.getString(id); }

    /**
     * Moves the main looper's clock forward and runs each task posted or delayed up to that
     * moment, so idle(3600) stands for an hour of play without taking one.
     */
    private void idle(long seconds) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    /**
     * Reads one field synchronously: getResult is called at once, so this relies on the read task
     * being complete already, as an unfinished Task throws instead of waiting.
     */
    private Object get(String collection, String id, int field) {
        return db.collection(collection).document(id).get().getResult().get(s(field));
    }

    /**
     * Reads the local player's idPartida and then that match document again on each call, so
     * assertions always see the latest match state.
     */
    private DocumentSnapshot match() {
        String id = (String) get("jugadores", ME, R.string.fs_field_idPartida);
        return db.collection(s(R.string.fs_col_partidas)).document(id).get().getResult();
    }

    /** Queue entries (and player documents) for players that will never act; inviter null for a quick game. */
    private void queue(String inviter, String... ids) {
        // For each id, a jugadores document is set from a map holding the id, the name "Nombre
        // <id>" and a null photo; the inviter is then added to that map, which is set as the queue
        // entry. The id equal to the inviter also becomes organiser with mininvs 1, so
        // queue("org", "org") makes one organiser waiting alone.
        WriteBatch batch = db.batch();
        for (String id : ids) {
            Map<String, Object> entry = new HashMap<>();
            entry.put(s(R.string.fs_field_id), id);
            entry.put(s(R.string.fs_field_nombre), "Nombre " + id);
            entry.put(s(R.string.fs_field_fotoURL), null);
            batch.set(db.collection("jugadores").document(id), entry);
            if (inviter != null) entry.put(s(R.string.fs_field_inv), inviter);
            if (id.equals(inviter)) {
                entry.put(s(R.string.fs_field_organizador), true);
                entry.put(s(R.string.fs_field_mininvs), 1);
            }
            batch.set(db.collection(s(R.string.fs_col_cola)).document(id), entry);
        }
        // The commit is followed by a second of idling, so the screen's queue listeners react
        // before the caller goes on.
        batch.commit();
        idle(1);
    }

    private void open() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // second of idling lets work posted at start-up run.
        controller = Robolectric.buildActivity(TuteOnlineActivity.class).setup();
        screen = controller.get();
        idle(1);
    }

    private boolean menuShown() { return screen.findViewById(R.id.fondo_menu_online).getVisibility() == View.VISIBLE; }

    private String lastDialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    private void playUntil(String estado, int maxSeconds) {
        // Polls the match state in 5 s steps and stops at the first match or once maxSeconds is
        // reached, without failing, so each caller asserts afterwards; 4 * 3600 allows at most
        // 2880 polls.
        for (int t = 0; t < maxSeconds && !estado.equals(match().get(s(R.string.fs_field_estado))); t += 5) idle(5);
    }

    /** Three idle players queue first, so the screen gets seat 3 and takes the master's place after 25 s. */
    private void startQuickGame() {
        open();
        assertTrue(menuShown());
        queue(null, "x1", "x2", "x3");
        screen.findViewById(R.id.boton_rapida).performClick();
        idle(1);
        // Right after joining, the match exists but is only initialised; the 26 s wait then passes
        // the 25 s after which the screen takes the master's place.
        assertEquals(s(R.string.fs_value_inicializada), match().get(s(R.string.fs_field_estado)));
        idle(26);
        assertEquals(s(R.string.fs_value_jugando), match().get(s(R.string.fs_field_estado)));
        // Firestore gives whole numbers back as Long, hence 3L rather than 3.
        assertEquals(3L, match().get(s(R.string.fs_field_master)));
    }

    /**
     * Unchecked cast of a list field of the match; null while the field is absent.
     */
    private List<Map<String, Object>> list(int field) { return (List<Map<String, Object>>) match().get(s(field)); }

    /**
     * A match with no log yet counts as 0 entries, so the wait loops can start before the first
     * entry is written.
     */
    private int logSize() { List<?> log = list(R.string.fs_field_logPartida); return log == null ? 0 : log.size(); }

    private void assertLogInOrder(List<Map<String, Object>> log) {
        // Entry i must carry contador i, read back as a Long; a duplicated or lost append shifts
        // every later counter and fails here.
        for (int i = 0; i < log.size(); i++) assertEquals((long) i, log.get(i).get(s(R.string.fs_field_contador)));
    }

    /** What a returning player's device writes into its entry of the match's player list. */
    private void setEstado(int seat, int value) {
        // The player list is a single array field, so the seat's estado is changed in the list
        // read from the match and the whole list is written back with update.
        DocumentReference ref = match().getReference();
        List<Map<String, Object>> jugadores = list(R.string.fs_field_jugadores);
        jugadores.get(seat).put(s(R.string.fs_field_estado), s(value));
        ref.update(Collections.singletonMap(s(R.string.fs_field_jugadores), jugadores));
    }

    @Test
    public void quickGameWithIdlePlayersIsPlayedToTheEndByTheMaster() {
        startQuickGame();
        // At most four simulated hours, 14400 s in 2880 polls of 5 s.
        playUntil(s(R.string.fs_value_terminada), 4 * 3600);
        DocumentSnapshot done = match();
        assertEquals(s(R.string.fs_value_terminada), done.get(s(R.string.fs_field_estado)));
        List<Map<String, Object>> jugadores = (List<Map<String, Object>>) done.get(s(R.string.fs_field_jugadores));
        for (int seat = 0; seat < 3; seat++) // pinged, then played by the master
            assertEquals(s(R.string.fs_value_offline), jugadores.get(seat).get(s(R.string.fs_field_estado)));
        List<Map<String, Object>> log = (List<Map<String, Object>>) done.get(s(R.string.fs_field_logPartida));
        assertLogInOrder(log); // each entry appended once
        // Each finJuego entry ends one game; their count must equal the games recorded in the
        // local stats.
        int games = 0;
        for (Map<String, Object> entry : log)
            if (s(R.string.fs_value_finJuego).equals(entry.get(s(R.string.fs_field_tipo)))) games++;
        assertEquals(s(R.string.fs_value_finPartida), log.get(log.size() - 1).get(s(R.string.fs_field_tipo)));

        idle(20); // the last game's summary, then the match-end dialog
        assertEquals(s(R.string.fin_partida), shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        GameStats stats = new GameStats();
        stats.load(app);
        // One match ends in exactly one network win or loss for the local player.
        assertEquals(1, stats.networkWins + stats.networkLosses);
        assertEquals(games, stats.gameWins + stats.gameLosses);
    }

    @Test
    public void organiserSharesTheLinkAndPicksThePartnerAmongTheInvited() {
        open();
        // Invite options, one press on the plus button, then share; the queue entry's mininvs then
        // reads 2.
        screen.findViewById(R.id.boton_invitar).performClick();
        screen.findViewById(R.id.boton_mininvs_mas).performClick();
        screen.findViewById(R.id.boton_compartir_enlace).performClick();
        idle(1);
        // Sharing goes through a chooser, so the text is on the wrapped intent in EXTRA_INTENT.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is the invitation URI followed by the organiser's own id, the form the expiry
        // test opens.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(s(R.string.ed_uri_inv) + ME));
        // The message has to begin with a name of one or more non-space characters.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("\\S+ te invita a una partida de Tute en red: .*"));
        assertEquals(2L, get(s(R.string.fs_col_cola), ME, R.string.fs_field_mininvs));

        // No id here equals the inviter, so all three join as invited and none as organiser.
        queue(ME, "x1", "x2", "x3"); // the invited, come in through the link
        // With the invited players in the queue the screen asks for a partner; the negative button
        // names x3.
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Nombre x3", pick.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        pick.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertEquals(s(R.string.fs_value_jugando), match().get(s(R.string.fs_field_estado)));
        String[] seats = new String[4];
        for (int i = 0; i < 4; i++) seats[i] = (String) list(R.string.fs_field_jugadores).get(i).get(s(R.string.fs_field_id));
        assertArrayEquals(new String[]{ME, "x1", "x3", "x2"}, seats); // the partner sits in front
    }

    @Test
    public void invitationLinkThatIsNotFilledInTimeIsCancelled() {
        queue("org", "org"); // an organiser waiting one minute
        // An ACTION_VIEW intent with the invitation URI plus "org", the way a tapped link arrives.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(s(R.string.ed_uri_inv) + "org"));
        controller = Robolectric.buildActivity(TuteOnlineActivity.class, link).setup();
        screen = controller.get();
        idle(1);
        // The screen has joined the queue as invited by "org".
        assertEquals("org", get(s(R.string.fs_col_cola), ME, R.string.fs_field_inv));
        // 61 s passes the minute the organiser waits, so the invitation is cancelled and the menu
        // comes back.
        idle(61);
        assertEquals(s(R.string.inv_caducada), lastDialogMessage());
        assertTrue(menuShown());
    }

    @Test
    public void leftMatchIsContinuedRebuiltFromItsLog() {
        startQuickGame();
        // Waits up to 150 simulated seconds for at least 6 log entries.
        for (int t = 0; t < 150 && logSize() < 6; t++) idle(1); // the deal, a trick and a card
        // Stopping the screen marks its seat, 3, offline in the match.
        controller.pause().stop();
        idle(1);
        assertEquals(s(R.string.fs_value_offline), list(R.string.fs_field_jugadores).get(3).get(s(R.string.fs_field_estado)));
        int logged = logSize();
        idle(30);
        assertEquals(logged, logSize()); // nobody plays meanwhile

        // Continued on a fresh screen, every seat is offline and the match is read again after a wait; leaving then marks it offline
        ActivityController<TuteOnlineActivity> left = controller;
        // A second screen for the same local player, opened while the first is only stopped.
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.boton_continuar_partida).getVisibility());
        screen.findViewById(R.id.boton_continuar_partida).performClick();
        idle(1);
        assertEquals(s(R.string.volviendo_online), ((TextView) screen.findViewById(R.id.texto_automatico)).getText().toString());
        // Destroying the second screen while it still waits must leave the seat offline.
        controller.pause().stop().destroy();
        idle(1);
        assertEquals(s(R.string.fs_value_offline), list(R.string.fs_field_jugadores).get(3).get(s(R.string.fs_field_estado)));
        // controller points at the first screen again.
        controller = left;

        // The first screen returns to the front and should put its seat back online.
        controller.restart().resume();
        // checked a few cards on: by a fixed time the match (4 games, a double counts 2) may be over
        for (int t = 0; t < 90 && logSize() <= logged + 8; t++) idle(1);
        assertEquals(s(R.string.fs_value_online), list(R.string.fs_field_jugadores).get(3).get(s(R.string.fs_field_estado)));
        List<Map<String, Object>> log = list(R.string.fs_field_logPartida);
        assertTrue(log.size() > logged + 8);
        assertLogInOrder(log); // the replayed entries are not written again
    }

    @Test
    public void seatBackOnlineWaitsAgainAndAFailedWriteReturnsToTheMenu() {
        startQuickGame();
        // After 60 s the idle seat 0 has been pinged and marked offline by the master.
        idle(60);
        assertEquals(s(R.string.fs_value_offline), list(R.string.fs_field_jugadores).get(0).get(s(R.string.fs_field_estado)));
        setEstado(0, R.string.fs_value_onlineRequest);
        // granted at the master's next idle tick or turn: after a game end that is past the summary and the deal
        for (int t = 0; t < 45 && list(R.string.fs_field_jugadores).get(0).get(s(R.string.fs_field_estado)).equals(s(R.string.fs_value_onlineRequest)); t++) idle(1);
        assertEquals(s(R.string.fs_value_online), list(R.string.fs_field_jugadores).get(0).get(s(R.string.fs_field_estado)));
        // no longer played by the master: its turn waits until it is pinged, then it is marked offline again
        for (int t = 0; t < 60 && !Boolean.TRUE.equals(match().get(s(R.string.fs_field_ping) + 0)); t++) idle(1);
        assertEquals(true, match().get(s(R.string.fs_field_ping) + 0));
        // 12 s after an unanswered ping the seat is offline again.
        idle(12);
        assertEquals(s(R.string.fs_value_offline), list(R.string.fs_field_jugadores).get(0).get(s(R.string.fs_field_estado)));

        // With the match document gone the screen's next write fails, so it shows error_firebase
        // and returns to the menu.
        match().getReference().delete();
        idle(1);
        assertTrue(menuShown());
        assertEquals(s(R.string.error_firebase), lastDialogMessage());
    }
}
