/*
 * Runs a four-player online Tute match on one device and keeps the other three seats in step
 * through a shared Firestore match document and a document per player. After a silent Play Games
 * sign-in, checkActiveMatch chooses between the menu, the matchmaking queue and resumeMatch.
 * resumeMatch either waits for a new match to start or rebuilds the current round from the match
 * log. During play runGameLoop polls GameTable snapshots and hands each one to an on* handler that
 * animates it and logs it, while listenToMatch feeds entries written by other devices back into
 * the engine. Presence states, master promotion and pings decide which device plays for absent
 * seats.
 */
package ixrabex.tutegratis.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.tute.cards.Suit;
import app.game.PlayState;
import app.game.LeadState;
import app.game.PileCard;
import app.game.SeatState;
import app.game.GameSnapshot;
import app.game.RoundListener;
import app.game.PlayerName;
import app.game.PlayerHand;
import app.game.DealState;
import app.game.TallyState;
import app.game.HandState;
import app.game.DeckState;
import app.game.TrickState;
import app.view.CardView;
import app.view.CardLayout;
import app.view.TapeteLayout;
import app.view.CardRowLayout;
import app.view.ScoreBoard;
import app.view.ScoreMarkerView;
import app.tute.engine.GameSettings;
import app.tute.engine.RoundScorer;
import app.tute.engine.TableController;
import app.tute.engine.GameTable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.android.gms.tasks.Task;
import androidx.core.content.ContextCompat;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.WriteBatch;
import com.squareup.picasso.Picasso;

import ixrabex.tutegratis.R;
import ixrabex.tutegratis.jugadores.LocalPlayer;
import ixrabex.tutegratis.jugadores.PlayerCallback;
import ixrabex.tutegratis.jugadores.RemotePlayer;
import ixrabex.tutegratis.jugadores.Team;
import app.game2.GameStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Online four-player Tute screen: the menus, the queue and invitation flow, and play synchronised
 * through one shared match document. Absolute seats 0-3 are positions in the match's player list.
 * Relative seats put the local player at 0, then right 1, partner 2 and left 3, matching the
 * borders, bubbles and hands arrays. GameTable, hands, dealerSeat and turnSeat use relative seats;
 * playerIds, playerOffline, playerRequesting, masterSeat, mySeat and pingSeat use absolute ones.
 */
public class TuteOnlineActivity extends Activity implements RoundListener, PlayerCallback, View.OnClickListener {

    /**
     * Every id listed here gets this activity as its click listener in onCreate.
     * updateScreenForState disables them all while state is 5 and enables them again in the menu
     * states. A new menu button has to be added to this list, or it will neither respond to taps
     * nor be locked during play.
     */
    private static final int[] botones_menu = new int[]{
            R.id.boton_continuar_partida, R.id.boton_rapida, R.id.boton_invitar,
            R.id.boton_mininvs_menos, R.id.boton_mininvs_mas, R.id.boton_compartir_enlace,
            R.id.boton_volver, R.id.boton_info};

    // Sonidos
    private SoundPool soundPool;
    /**
     * Sample ids returned by SoundPool.load, stored in the order initSounds passes the raw
     * resources, so playSound(i) uses that position. In the handlers, 2 sounds for a played card,
     * 4 for a won trick, 5 for a cante, 6 when the end-of-game dialog opens, and 7 or 8 depending
     * on which team a tute or a match result belongs to.
     */
    private int[] soundIds;

    /**
     * Every game handler returns unless state is 5, and several network callbacks check it too. A
     * late reply from the queue read or from the link builder is therefore ignored once the user
     * has moved to another screen.
     */
    private int state = 0; // 0:Esperar, 1:MenuInicial, 2:MenuInvitaciones,
            // 3:BuscandoContrincante, 4:Inicializando partida, 5:Jugando, 6:Fin de partida

    private FirebaseAuth firebaseAuth;

    /**
     * Used only to log named events: match start, abandon, invitations and match end.
     */
    private FirebaseAnalytics analytics;

    /**
     * Built in onCreate with a request for a server auth code. onResume calls silentSignIn on it,
     * and signInWithGoogle exchanges the resulting account for a Firebase credential.
     */
    private GoogleSignInClient signInClient = null;
    /**
     * Non-null only after a successful sign-in. syncAchievements talks to the Play Games clients
     * only while it is set, and onSignInFailed clears it again.
     */
    GoogleSignInAccount account = null;

    /**
     * Main-thread handler that schedules every animation step, the turn timer ticks, the 50 ms
     * polling in runGameLoop and the delayed retries. onStop, onBackPressed and finishPlayedCard
     * cancel all of its pending callbacks at once, so anything posted here can be dropped by those
     * calls.
     */
    private Handler handler;
    private Random random;

    // Invitaciones
    private String inviterId = null;
    /**
     * Kept between 1 and 3 by actualizarContInvitaciones. The share button saves it to the online
     * preferences, and joinQueue reads it back from there into the organiser's queue entry.
     */
    private int inviteMinutes = 1;
    /**
     * Set when this device is following an invitation link or has just created one.
     * checkActiveMatch then goes straight to the queue instead of the menu, and joinQueue clears
     * the flag once the queue entry carries the inviter id.
     */
    private boolean isInviter = false;

    // Controladores de animación
    private int shortDelayFactor = 8;
    /**
     * Each delay is speedDelay times a factor. This one sets how long after the last dealt card
     * the local hand turns face up; with speedDelay 20 that is 300 ms.
     */
    private int collectFactor = 15;
    /**
     * Sets how long a won trick takes to fly to the winner. onTrickWon polls again only after long
     * plus short, 26 units in all; with speedDelay 20 that is 520 ms.
     */
    private int longDelayFactor = 18;
    /**
     * Pause that follows a cante or a tute. After a deal it is added to shortDelayFactor, so the
     * first turn starts 36 units after the last card; with speedDelay 20 that is 720 ms.
     */
    private int bubbleFactor = 28;
    /**
     * How long showBubble keeps a bubble on screen when it is not told to keep it. onMatchEnd
     * waits the same time, plus 1000 ms after a streak achievement, before opening its dialog.
     */
    private int bubbleDuration = 3000; // en ms
    /**
     * Step between dealt cards. With speedDelay 20 each of the 40 cards takes 40 ms, so a deal
     * lasts about 1.6 s plus the initial speedDelay wait.
     */
    private int trickFactor = 2;

    /**
     * Local game engine, with players stored in relative order. startGameEngine replaces it every
     * time a match starts or is resumed, so any reference taken earlier points at a discarded
     * table.
     */
    private GameTable table;

    // Vistas de juego
    private RelativeLayout tableLayout;
    private RelativeLayout tapeteLayout;
    /**
     * Its window position and size are the reference for the played-card slots computed in
     * computeSeatPositions.
     */
    private ImageView tapeteView;

    // Controles comunes
    private ImageView[] borders;
    /**
     * Indexed by relative seat, like borders and hands.
     */
    private TextView[] bubbles;

    /**
     * Base delay unit in ms. It comes from GameSettings at engine start, and from the settings dialog as
     * max_rapidez minus the seek position, so moving the seek bar right shortens every animation.
     */
    private int speedDelay;

    /**
     * Indexed by relative seat. Their positionOf calls supply the target of each card during
     * dealing and during replay.
     */
    private CardLayout[] hands;
    /**
     * Card view on the table for each relative seat. onTrickWon animates all four towards the
     * winner's side, and clearTable removes them from the layout.
     */
    private CardView[] playedCards;
    private List<CardView> pendingCards; // cartas del mazo durante el reparto
    /**
     * Each list is the same object given to hands[i].setCardList, so card views added here are
     * the ones that hand view lays out.
     */
    private List<CardView>[] handCards; // todas las cartas en las manos de cada jugador

    // Dimensiones de cada carta
    private int cardWidth;
    /**
     * Card size in pixels: the dp integer times the screen density. For example, 60 dp at density
     * 2 gives 120 px.
     */
    private int cardHeight;

    // Coordenadas de las cartas jugadas en la mesa
    private int[] cardXs;
    /**
     * Window coordinates of each relative seat's played-card slot. onCardPlayed adds a random
     * offset of up to a sixth of the card size so stacked cards do not line up exactly.
     */
    private int[] cardYs;

    // Coordenadas de los laterales
    private int[] sideX;
    /**
     * Targets beyond each seat's edge of the table, where a won trick is sent.
     */
    private int[] sideY;

    // Controles del jugador local
    private TapeteLayout humanHand;
    private ImageView autoTint; // tinte de fondo que aparece para indicar modo automático
    /**
     * Text drawn over autoTint. It shows either the automatic-mode message after a timeout or the
     * coming-back-online message.
     */
    private TextView autoText;

    /**
     * The one dialog this screen keeps track of. Each new dialog overwrites it, and onResume and
     * onStop dismiss whatever it currently holds.
     */
    private AlertDialog dialog;

    // Barra de tiempo restante de turno
    private Runnable timerRunnable;
    /**
     * Height of fondo_barra_temp, read after the first layout; the bar shrinks vertically.
     */
    private int timerMaxHeight;
    /**
     * Milliseconds used so far in the current local turn; timerRunnable adds TIMER_TICK on each
     * tick.
     */
    private int timerProgress; // actual
    /**
     * At 80 ms per tick the 6000 ms limit is first exceeded on the 76th tick, at 6080 ms.
     */
    private static final int TIMER_TICK = 80;

    /**
     * Time the local player has for a move before the screen switches to automatic mode.
     */
    private static final int MAX_TIMER = 6000;

    // Seguimiento de marcadores
    private ScoreBoard scoreBoard;
    /**
     * Games won by each team in local order: index 0 is the local team. The document's juegos0
     * belongs to absolute seats 0 and 2, so every read and write swaps the pair when mySeat is
     * odd.
     */
    private int[] scores;
    /**
     * Number of log entries the engine has already consumed. A handler appends its own entry only
     * when matchLog.size() equals logIndex, which means no other device has logged that event
     * first.
     */
    private int logIndex; // índice en el log para validación de mensajes
    /**
     * Relative seat of the current round's dealer; it stays -1 until a match document or a deal
     * sets it.
     */
    private int dealerSeat = -1;
    /**
     * Relative seat whose move the loop is waiting for. The inactivity check converts it to an
     * absolute seat to decide which seat to ping.
     */
    private int turnSeat;

    // Seguimiento de jugadores: asientos, online y ping
    private String myId = null;
    /**
     * Absolute seat of this device. loadPlayers sets it when a player id equals myId, and every
     * relative or absolute seat conversion depends on it.
     */
    private int mySeat = -1;
    /**
     * playerIds, playerNames and playerPhotos are parallel arrays indexed by absolute seat, and
     * loadPlayers rebuilds all of them.
     */
    private String[] playerIds;
    private String[] playerNames;
    private String[] playerPhotos;
    /**
     * Profile photo of the Firebase user, written as a string into the player and queue documents.
     */
    private Uri photoUri;
    /**
     * These are boxed Booleans that are unboxed inside conditions, so every slot must be filled
     * before a check reads it; loadPlayers fills all four.
     */
    private Boolean[] playerOffline; // indica si cada jugador absoluto está offline
    private Boolean[] playerRequesting; // indica si solicita volver a online
    /**
     * Absolute seat whose ping flag this device has to clear. flushStatusChanges writes ping plus
     * the seat number as false and then resets this to -1.
     */
    private int pingSeat = -1;

    // Datos de usuario
    private String userName;

    // Comprobación de inactividad
    private int pingCandidate = -1;
    /**
     * Number of empty polls since the last engine event. Each poll takes 50 ms, so 200 polls are
     * about 10 s.
     */
    private int waitCounter = 0;

    // Control de ingreso en una partida ya en curso
    private boolean resumePending = false;
    /**
     * Id of the Firestore match document. Null means there is no match, and updateScreenForState
     * then hides the continue button.
     */
    private String matchId = null;

    /**
     * showPoints and soundEnabledFlag are copied from GameSettings in startGameEngine; the
     * settings dialog can then change the sound flag.
     */
    private boolean showPoints;
    private boolean soundEnabledFlag;
    /**
     * Absolute seat of the master device, which plays for offline seats and closes the match. It
     * is read from the master field and replaced whenever a device is promoted.
     */
    private int masterSeat = -1;

    // Modo automático
    private boolean autoMode = false;
    /**
     * True while the local seat is offline or asking to come back. During that time another device
     * plays for it and the coming-back overlay stays on screen.
     */
    private boolean autoPlaying = false;

    // Anuncios intersticiales
    private long adIntervalMs = 220000L;
    /**
     * Reset to now on every resume and after each ad. Together with elapsedBeforePause it counts
     * only time spent in the foreground.
     */
    private Date lastAdShownTime;
    /**
     * Foreground time that had already passed since the last ad when the activity was paused;
     * onPause adds to it.
     */
    private long elapsedBeforePause = 0L;
    /**
     * Time of the last successful load. loadInterstitial requests a new ad once the loaded one is
     * older than 30 minutes.
     */
    private Date lastAdLoadTime;
    private InterstitialAd interstitialAd;
    /**
     * Set by the more-statistics button so that the ad's close callback opens the statistics
     * screen.
     */
    private boolean openStatsAfterAd = false;

    // Reactividad partida online
    private List<Map<String, Object>> matchLog;
    /**
     * Only the transaction callbacks in writeMatchUpdate clear it. Non-forced writes and
     * grantOnlineRequests do nothing while it is set.
     */
    private boolean writing = false; // control de escritura con transacción
    private ListenerRegistration matchListener, invitesListener;
    /**
     * Asks flushStatusChanges to claim the master field for mySeat. It takes priority over the
     * other pending presence flags.
     */
    private boolean needsMaster = false;
    /**
     * Local presence changes still waiting to be written: back online, offline, or a request to
     * return online.
     */
    private boolean pendingOnline = false, pendingOffline = false, pendingRequest = false;
    /**
     * Local turn held back while this seat is offline. A later snapshot replays it after 1 s once
     * the seat is online again.
     */
    private PlayerHand pendingRoundStart = null;
    /**
     * Deal turn waiting for its shuffled deck, which comes either from this device or from another
     * device's reparto log entry.
     */
    private DeckState pendingTurn = null;
    /**
     * Deck for the next round, taken from a log entry or shuffled here. finishPlayedCard deals it
     * and sets this back to null.
     */
    private Deck deck = null;

    // Set de logros y puntuaciones jugador
    private GameStats stats;

    /**
     * Set after a successful sign-in. Every Firestore call in this class assumes it is already
     * non-null.
     */
    private FirebaseFirestore db;

    /**
     * Clamps inviteMinutes to 1..3 and enables only the buttons that can still move it. For
     * example, pressing plus at 3 raises it to 4, this resets it to 3, and plus stays disabled.
     */
    private void actualizarContInvitaciones() {
        if (inviteMinutes <= 1) {
            inviteMinutes = 1;
            findViewById(R.id.boton_mininvs_menos).setEnabled(false);
            findViewById(R.id.boton_mininvs_mas).setEnabled(true);
        }
        else if (inviteMinutes >= 3) {
            inviteMinutes = 3;
            findViewById(R.id.boton_mininvs_menos).setEnabled(true);
            findViewById(R.id.boton_mininvs_mas).setEnabled(false);
        }
        else {
            findViewById(R.id.boton_mininvs_menos).setEnabled(true);
            findViewById(R.id.boton_mininvs_mas).setEnabled(true);
        }
        ((TextView)findViewById(R.id.mininvs)).setText(String.valueOf(inviteMinutes));
    }

    /**
     * Looks up the table views once, builds the four hand layouts and ties each one to its
     * handCards list. It must run before anything touches hands, bubbles, borders or the score
     * board.
     */
    private void bindViews () {
        // Card size is converted from dp integers to pixels using the display density.
        cardHeight = (int)(getResources().getInteger(R.integer.alto_carta_dp) * getResources().getDisplayMetrics().density);
        cardWidth = (int)(getResources().getInteger(R.integer.ancho_carta_dp) * getResources().getDisplayMetrics().density);
        tableLayout = findViewById(R.id.mesa);
        tapeteLayout = findViewById(R.id.tapete_layout);
        tapeteView = findViewById(R.id.tapete_view);
        autoTint = findViewById(R.id.tinte_automatico);
        autoText = findViewById(R.id.texto_automatico);
        borders = new ImageView[4];
        borders[0] = findViewById(R.id.borde_jugador);
        borders[1] = findViewById(R.id.borde_derecho);
        borders[2] = findViewById(R.id.borde_compi);
        borders[3] = findViewById(R.id.borde_izquierdo);
        bubbles = new TextView[4];
        bubbles[0] = findViewById(R.id.bocadillo_jugador);
        bubbles[1] = findViewById(R.id.bocadillo_derecho);
        bubbles[2] = findViewById(R.id.bocadillo_compi);
        bubbles[3] = findViewById(R.id.bocadillo_izquierdo);
        hands = new CardLayout[4];
        // Slot 0 must be the TapeteLayout, because humanHand is a cast of hands[0] and callers
        // treat slot 0 as the touchable hand.
        hands[0] = new TapeteLayout(findViewById(R.id.cartas_jugador), tapeteView, this);
        humanHand = (TapeteLayout)hands[0];
        hands[1] = new CardRowLayout(findViewById(R.id.cartas_derecho), this, 1);
        hands[2] = new CardRowLayout(findViewById(R.id.cartas_compi), this, 2);
        hands[3] = new CardRowLayout(findViewById(R.id.cartas_izquierdo), this, 3);
        handCards = new List[4];
        for (int i = 0; i < 4; i++) {
            handCards[i] = new ArrayList<>();
            hands[i].setCardList(handCards[i]);
        }
        scoreBoard = new ScoreBoard(findViewById(R.id.marcador), this);
        playedCards = new CardView[4];
        pendingCards = new ArrayList<>();

        // Botón de configuración de rapidez y sonido
        ((ImageButton)findViewById(R.id.boton_config)).setOnClickListener(view -> {
            RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_config_tute, tableLayout, false);
            SeekBar speedSeek = layout.findViewById(R.id.rapidez);
            CheckBox soundBox = layout.findViewById(R.id.sonido);
            SharedPreferences savedSharedPref = getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);
            if (speedSeek != null)
                speedSeek.setMax(getResources().getInteger(R.integer.rango_rapidez));
            int speedValue = savedSharedPref.getInt("rapidez", getResources().getInteger(R.integer.rango_rapidez)/2);
            speedValue = getResources().getInteger(R.integer.max_rapidez) - speedValue;
            if (speedSeek != null)
                speedSeek.setProgress(speedValue);
            if (soundBox != null)
                soundBox.setChecked(soundEnabledFlag);
            dialog = new AlertDialog.Builder(TuteOnlineActivity.this)
                    .setTitle(getResources().getString(R.string.menu_config))
                    .setView(layout)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (di, whichButton) -> {
                        dialog = null;
                        if (speedSeek != null)
                            speedDelay = getResources().getInteger(R.integer.max_rapidez) - speedSeek.getProgress();
                        if (soundBox != null)
                            soundEnabledFlag = soundBox.isChecked();
                        SharedPreferences.Editor editor = savedSharedPref.edit();
                        // Both values are saved under the keys this dialog reads when it is opened
                        // again.
                        editor.putInt("rapidez", speedDelay);
                        editor.putBoolean("sonido", soundEnabledFlag);
                        editor.apply();
                    })
                    .create();
            // The dialog is not shown while the activity is finishing.
            if (!isFinishing())
                dialog.show();
        });
    } // bindViews

    /**
     * The timer ticks are stopped before the bar is hidden, so a tick still in the queue cannot
     * switch to automatic mode after the player has already moved.
     */
    private void hideTempBar () {
        handler.removeCallbacks(timerRunnable);
        findViewById(R.id.barra_temp).setVisibility(View.INVISIBLE);
        findViewById(R.id.fondo_barra_temp).setVisibility(View.INVISIBLE);
        findViewById(R.id.borde_barra_temp).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the bar height to the share of time left. For example, with a 200 px bar at 1600 ms it
     * is 200*4400/6000 = 146 px, which is green because it is above 100; at 4800 ms it is 40 px,
     * which is red because it is below 50; yellow covers the range in between.
     */
    private void updateTimerBar() {
        int maxTimer = timerMaxHeight;
        int timerPartial = timerMaxHeight * (MAX_TIMER - timerProgress) / MAX_TIMER;
        // After the limit the progress can pass 6000, so the height is clamped at 0.
        if (timerPartial < 0) timerPartial = 0;
        if (timerPartial > maxTimer*0.5f)
            findViewById(R.id.barra_temp).setBackgroundColor(ContextCompat.getColor(this, R.color.color_verde));
        else if (timerPartial < maxTimer*0.25f)
            findViewById(R.id.barra_temp).setBackgroundColor(ContextCompat.getColor(this, R.color.color_rojo));
        else findViewById(R.id.barra_temp).setBackgroundColor(ContextCompat.getColor(this, R.color.color_amarillo));
        // The bar shrinks by setting its layout height directly, and requestLayout makes that
        // change show.
        findViewById(R.id.barra_temp).getLayoutParams().height = timerPartial;
        findViewById(R.id.barra_temp).requestLayout();
    }

    /**
     * Fills the played-card slots from tapeteView's window position and size, and the off-table
     * targets from tableLayout's size. It runs from the global-layout listener in onCreate, once
     * views have real sizes; every animation that reads cardXs or sideX depends on it. For
     * example, a 900 px mat at x 100 with 120 px cards puts seat 0's slot at 100+450-40 = 510.
     */
    private void computeSeatPositions() // Coordenadas de asiento
    {
        cardXs = new int[4]; cardYs = new int[4];
        int[] mesa = new int[2];
        tapeteView.getLocationInWindow(mesa);
        int[] size = new int[]{tapeteView.getWidth(), tapeteView.getHeight()};
        cardXs[0] = mesa[0]+size[0]/2-cardWidth/3; cardYs[0] = mesa[1]+size[1]/2-cardHeight/6;
        cardXs[1] = mesa[0]+size[0]*2/3-cardWidth/5; cardYs[1] = mesa[1]+size[1]/2-cardHeight*3/5;
        cardXs[2] = mesa[0]+size[0]*1/2-cardWidth*3/4-cardWidth/6; cardYs[2] = mesa[1]+size[1]/2-cardHeight+cardHeight/14;
        cardXs[3] = mesa[0]+size[0]/3-cardWidth; cardYs[3] = mesa[1]+size[1]/2-cardHeight*3/5;
        sideX = new int[4]; sideY = new int[4];
        // Trick targets lie past each edge: below the table for seat 0, to the right for 1, above
        // for 2 and to the left for 3.
        sideX[0] = tableLayout.getWidth()/2-cardWidth/2; sideY[0] = +tableLayout.getHeight()+cardWidth;
        sideX[1] = tableLayout.getWidth()+cardWidth*2; sideY[1] = tableLayout.getHeight()/2-cardHeight;
        sideX[2] = tableLayout.getWidth()*2/3-cardWidth; sideY[2] = -cardHeight-cardWidth;
        sideX[3] = -cardWidth*2; sideY[3] = tableLayout.getHeight()/2-cardHeight;
    }

    private void allowScreenSleep() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // evitar que se apague la pantalla
    }

    /**
     * Adds the foreground time saved at the last pause to the time since lastAdShownTime. A long
     * wait uses adIntervalMs (220 s at first); otherwise the limit is 50 s. For example, 40 s
     * before a pause plus 15 s after resuming gives 55 s, which passes only the short limit.
     */
    private boolean canShowAd(boolean longWait) {
        long tAnuncio = longWait ? adIntervalMs : 50000;
        Date actual = new Date();
        long actualInt = elapsedBeforePause + actual.getTime() - lastAdShownTime.getTime();
        return actualInt > tAnuncio;
    }

    /**
     * Shows the ad only if one is loaded, then restarts the interval count, lengthens the next
     * interval and stores when it was shown. loadInterstitial runs in either case to prepare the
     * next ad.
     */
    private void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            lastAdShownTime = new Date();
            elapsedBeforePause = 0;
            adIntervalMs += 5000;
            SharedPreferences savedSharedPref = getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSharedPref.edit();
            editor.putLong("timestamp_anuncio", new Date().getTime());
            editor.apply();
        }
        loadInterstitial();
    }

    private void loadInterstitial() {
        // A new ad is requested when none is loaded or the last load was more than 1800000 ms (30
        // min) ago. The listener is attached again with each request.
        if (!interstitialAd.isLoaded() || new Date().getTime() - lastAdLoadTime.getTime() > 1800000) { // Media hora
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing the ad opens statistics only if the more-statistics button set the
                    // flag; otherwise the screen simply continues.
                    if (openStatsAfterAd) {
                        Intent intent = new Intent(TuteOnlineActivity.this, EstadActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onAdLoaded() {
                    lastAdLoadTime = new Date();
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Builds a pool of up to 8 streams, using game AudioAttributes on API levels that support them
     * and the stream-type constructor before that. It then starts the chained loading of the nine
     * samples.
     */
    private void initSounds() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        else soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        soundIds = new int[9];
        loadSounds(0, new int[]{R.raw.barajeo, R.raw.reparte_carta, R.raw.echar_carta, R.raw.turno, R.raw.baza, R.raw.cante, R.raw.fin_juego, R.raw.gana, R.raw.pierde});
    }

    // Carga los sonidos de uno en uno, encadenando cada carga con la siguiente
    private void loadSounds(int i, int[] sounds) {
        // Each call replaces the load-complete listener. The listener fired when sample i finishes
        // loading starts sample i+1, and it stops once index 8 has been requested.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            int next = i + 1;
            if (next < 9)
                loadSounds(next, sounds);
        });
        // load returns the sample id straight away; the listener set above runs only when loading
        // has finished.
        soundIds[i] = soundPool.load(this, sounds[i], 1);
    }

    /**
     * Plays at the music stream's current volume as a fraction from 0 to 1; for example, level 5
     * of 15 plays at 0.33 on both channels. Nothing plays when sound is off or the audio service
     * is missing.
     */
    private void playSound(int i) {
        // Sonidos habilitados
        if (soundEnabledFlag) {
            AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
            if (am != null) {
                float volume = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                soundPool.play(soundIds[i], volume, volume, 1, 0, 1f);
            }
        }
    }

    /**
     * Animates to absolute view coordinates and adds a rotation only when the target differs from
     * the card's current angle, truncated to an int.
     */
    private void animateCard (final CardView card, final int[] coord, final int rotation, final int time) {
        int rot = (int)card.getRotation();
        if (rot == rotation)
            card.animate().setDuration(time).x(coord[0]).y(coord[1]);
        else card.animate().setDuration(time).rotation(rotation).x(coord[0]).y(coord[1]);
    }

    /**
     * Shows or hides the menu, the waiting screen and the score boards for the current state.
     * States 0, 3 and 4 share the waiting screen with different text, and the waiting banner is
     * hidden on every call.
     */
    private void updateScreenForState() {
        int vIni = View.VISIBLE;
        int vFin = View.INVISIBLE;
        (findViewById(R.id.letrero_espera)).setVisibility(vFin);
        switch (state) {

            case 0 : // Esperando
                ((TextView)findViewById(R.id.texto_espera)).setText(R.string.espera);
                findViewById(R.id.screen_wait).bringToFront();
                (findViewById(R.id.screen_wait)).setVisibility(vIni);
                break;

            case 3 : // Buscando contrincantes en cola
                ((TextView)findViewById(R.id.texto_espera)).setText(R.string.espera_cola);
                findViewById(R.id.screen_wait).bringToFront();
                (findViewById(R.id.screen_wait)).setVisibility(vIni);
                break;

            case 4 : // Inicializando partida
                ((TextView)findViewById(R.id.texto_espera)).setText(R.string.espera_ini_partida);
                findViewById(R.id.screen_wait).bringToFront();
                (findViewById(R.id.screen_wait)).setVisibility(vIni);
                break;

            // During play the menu buttons are disabled as well as hidden, so a stray tap cannot
            // start a queue or a resume while a match is running.
            case 5 : // Jugando
                for (int cod_boton: botones_menu) findViewById(cod_boton).setEnabled(false);
                (findViewById(R.id.screen_wait)).setVisibility(vFin);
                (findViewById(R.id.fondo_menu_online)).setVisibility(vFin);
                (findViewById(R.id.imagen_inicio_online)).setVisibility(vFin);
                (findViewById(R.id.botonera_central)).setVisibility(vFin);
                (findViewById(R.id.botonera)).setVisibility(vFin);
                (findViewById(R.id.marcador_izquierdo)).setVisibility(vIni);
                (findViewById(R.id.marcador_derecho)).setVisibility(vIni);
                break;

            case 1 : // Menú inicial
            case 6 :
                for (int cod_boton: botones_menu) findViewById(cod_boton).setEnabled(true);
                (findViewById(R.id.screen_wait)).setVisibility(vFin);
                (findViewById(R.id.marcador_izquierdo)).setVisibility(vFin);
                (findViewById(R.id.marcador_derecho)).setVisibility(vFin);
                (findViewById(R.id.fondo_menu_online)).setVisibility(vIni);
                (findViewById(R.id.imagen_inicio_online)).setVisibility(vIni);
                (findViewById(R.id.botonera_central)).setVisibility(vIni);
                (findViewById(R.id.botonera)).setVisibility(vIni);
                (findViewById(R.id.mininvs_input)).setVisibility(View.GONE);
                (findViewById(R.id.boton_mininvs_menos)).setVisibility(View.GONE);
                (findViewById(R.id.mininvs)).setVisibility(View.GONE);
                (findViewById(R.id.boton_mininvs_mas)).setVisibility(View.GONE);
                (findViewById(R.id.boton_compartir_enlace)).setVisibility(View.GONE);
                // The continue button appears only when a match id is known.
                if (matchId == null) (findViewById(R.id.boton_continuar_partida)).setVisibility(View.GONE);
                else (findViewById(R.id.boton_continuar_partida)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_rapida)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_invitar)).setVisibility(View.VISIBLE);
                break;

            case 2 : // Menú de invitaciones
                for (int cod_boton: botones_menu) findViewById(cod_boton).setEnabled(true);
                (findViewById(R.id.screen_wait)).setVisibility(vFin);
                (findViewById(R.id.marcador_izquierdo)).setVisibility(vFin);
                (findViewById(R.id.marcador_derecho)).setVisibility(vFin);
                (findViewById(R.id.fondo_menu_online)).setVisibility(vIni);
                (findViewById(R.id.imagen_inicio_online)).setVisibility(vIni);
                (findViewById(R.id.botonera_central)).setVisibility(vIni);
                (findViewById(R.id.botonera)).setVisibility(vIni);
                (findViewById(R.id.mininvs_input)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_mininvs_menos)).setVisibility(View.VISIBLE);
                (findViewById(R.id.mininvs)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_mininvs_mas)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_compartir_enlace)).setVisibility(View.VISIBLE);
                (findViewById(R.id.boton_continuar_partida)).setVisibility(View.GONE);
                (findViewById(R.id.boton_rapida)).setVisibility(View.GONE);
                (findViewById(R.id.boton_invitar)).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Run by the master. It switches every requesting seat, except the seat whose turn it is, back
     * to online in one update and stops playing those remote seats here. The turn seat keeps
     * waiting until its move is over; for example, with turnSeat 1 and mySeat 2, absolute seat 3
     * is granted on a later poll.
     */
    private void grantOnlineRequests()
    {
        if (!writing)
        {
            List<Pair<Integer,String>> updateList = new ArrayList<>();
            StringBuilder jredLog = new StringBuilder(" -> Mando actualizaci\u00f3n: peticiones online concedidas a jred #");
            for (int jid = 0; jid < 4; jid++)
            {
                int turnSeatAbsolute = toAbsoluteSeat(turnSeat); // quien tiene el turno no recupera aún el control
                if (playerRequesting[jid] && jid != turnSeatAbsolute)
                {
                    updateList.add(new Pair<>(jid, getString(R.string.fs_value_online)));
                    playerOffline[jid] = false;
                    // Relative seat 0 is the LocalPlayer, so only remote seats have their
                    // automatic play switched off.
                    if (toRelativeSeat(jid) != 0)
                        ((RemotePlayer)table.getPlayer(toRelativeSeat(jid))).setAutomatic(false);
                    jredLog.append(jid).append(", ");
                }
            }
            // Nothing is written when there are no requests. While another write is running the
            // method skips, and the requests stay in playerRequesting until a later poll grants
            // them.
            if (updateList.size() > 0)
                writeMatchUpdate(updateList, null, false);
        }
    }

    /**
     * Builds the GameTable in relative order: the local player at index 0, then remote seats 1-3.
     * Requires loadPlayers to have run so names, offline flags and mySeat are set. A remote seat
     * starts automatic only when it is offline and this device is master.
     */
    private void startGameEngine() {
        state = 5;
        updateScreenForState();

        soundEnabledFlag = GameSettings.getInstance().isSoundEnabled();
        showPoints = GameSettings.getInstance().isShowPoints();

        // The new GameTable starts empty; resumeMatch then restores the team scores with
        // setScores.
        table = new GameTable();
        loadPlayerNames();
        try {
            LocalPlayer localPlayer = new LocalPlayer(playerNames[toAbsoluteSeat(0)], GameSettings.getInstance().getStrategyName(0));
            table.addPlayer(localPlayer);
            // A remote seat starts automatic only on the master and only while that seat is
            // offline. Other devices wait for that seat's cards to arrive through the log.
            RemotePlayer jred1 = new RemotePlayer(playerNames[toAbsoluteSeat(1)], GameSettings.getInstance().getStrategyName(1), playerOffline[toAbsoluteSeat(1)] && masterSeat == mySeat);
            table.addPlayer(jred1);
            RemotePlayer jred2 = new RemotePlayer(playerNames[toAbsoluteSeat(2)], GameSettings.getInstance().getStrategyName(2), playerOffline[toAbsoluteSeat(2)] && masterSeat == mySeat);
            table.addPlayer(jred2);
            RemotePlayer jred3 = new RemotePlayer(playerNames[toAbsoluteSeat(3)], GameSettings.getInstance().getStrategyName(3), playerOffline[toAbsoluteSeat(3)] && masterSeat == mySeat);
            table.addPlayer(jred3);
            // Configura las referencias para cada jugador
            localPlayer.setTable(table);
            jred1.setCallback(this);
            jred2.setCallback(this);
            jred3.setCallback(this);
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        speedDelay = GameSettings.getInstance().getSpeed();
        // Hand animations run at half the short step; for example, speedDelay 20 gives 80 ms.
        for (int i=0;i<4;i++) hands[i].setAnimDelay(speedDelay * shortDelayFactor / 2);
        for (int i=0;i<4;i++) hands[i].measure();
    }

    @Override
    public void showWaitingFor(String playerName) {
        // Only sets the waiting banner's text; runGameLoop decides when the banner is shown.
        String texto = getString(R.string.esperando_a) + playerName + "...";
        ((TextView)findViewById(R.id.letrero_espera)).setText(texto);
    }

    /**
     * Turns the pending presence flags into one transaction. The order matters: a master claim
     * clears every other flag, an online write clears the request and offline flags, a request
     * clears offline, and offline is written only when nothing above it was pending. Non-forced
     * calls skip while a write is running and leave the flags for the next snapshot.
     */
    private void flushStatusChanges(boolean forced)
    {
        if (forced || !writing)
        {
            List<Pair<Integer,String>> modUp = new ArrayList<>();
            List<Pair<String,Object>> cloudUp = new ArrayList<>();
            if (needsMaster)
            {
                // Claiming master also marks this seat online, starts playing the offline remote
                // seats here and removes the automatic-play overlay.
                masterSeat = mySeat;
                playerOffline[mySeat] = false;
                playerRequesting[mySeat] = false;
                setOfflinePlayersAutomatic(true);
                if (autoPlaying)
                {
                    autoPlaying = false;
                    autoText.setVisibility(View.INVISIBLE);
                    autoTint.setVisibility(View.INVISIBLE);
                }
                modUp.add(new Pair<>(mySeat, getString(R.string.fs_value_online)));
                cloudUp.add(new Pair<>(getString(R.string.fs_field_master), mySeat));
                needsMaster = false;
                pendingOnline = false;
                pendingOffline = false;
                pendingRequest = false;
            }
            if (pendingOnline)
            {
                playerOffline[mySeat] = false;
                playerRequesting[mySeat] = false;
                if (autoPlaying)
                {
                    autoPlaying = false;
                    autoText.setVisibility(View.INVISIBLE);
                    autoTint.setVisibility(View.INVISIBLE);
                }
                modUp.add(new Pair<>(mySeat, getString(R.string.fs_value_online)));
                pendingOnline = false;
                pendingOffline = false;
                pendingRequest = false;
            }
            if (pendingRequest)
            {
                // A request keeps this seat under automatic play, with the coming-back overlay
                // shown, until the master grants it. The played cards are raised above the tint so
                // the current trick stays visible.
                playerRequesting[mySeat] = true;
                autoPlaying = true;
                autoText.setText(R.string.volviendo_online);
                autoText.setVisibility(View.VISIBLE);
                autoTint.setVisibility(View.VISIBLE);
                autoTint.bringToFront();
                autoText.bringToFront();
                for (int i = 0; i < 4; i++) if (playedCards[i] != null) playedCards[i].bringToFront();
                modUp.add(new Pair<>(mySeat, getString(R.string.fs_value_onlineRequest)));
                pendingRequest = false;
                pendingOffline = false;
            }
            if (pendingOffline)
            {
                playerOffline[mySeat] = true;
                playerRequesting[mySeat] = false;
                modUp.add(new Pair<>(mySeat, getString(R.string.fs_value_offline)));
                pendingOffline = false;
            }
            // Clears the ping aimed at this seat, or at an offline seat played here, in the same
            // write.
            if (pingSeat != -1)
            {
                cloudUp.add(new Pair<>(getString(R.string.fs_field_ping) + pingSeat, false));
                pingSeat = -1;
            }
            // Nothing is written when there is no change.
            if (modUp.size() > 0 || cloudUp.size() > 0)
                writeMatchUpdate(modUp, cloudUp, forced);
        }
    }

    /**
     * A requesting seat counts as present, because its device is running and only waiting for the
     * master to grant the return.
     */
    private boolean isOnlineOrRequesting(int jid) // jid absoluto
    {
        return !playerOffline[jid] || playerRequesting[jid];
    }

    /**
     * Picks the lexicographically smallest id among present players, so every device reaches the
     * same choice from the same data. It returns null when nobody is present. For example, present
     * ids b7 and a3 give a3.
     */
    private String firstOnlinePlayerId()
    {
        ArrayList<String> onlineList = new ArrayList<>();
        for (int j=0; j<4; j++)
            if (isOnlineOrRequesting(j)) onlineList.add(playerIds[j]);
        if (onlineList.size() == 0) return null;
        Collections.sort(onlineList);
        return onlineList.get(0);
    }

    // Decide si el jugador local es quien debe reclamar al jugador inactivo
    private boolean isDesignatedRequester()
    {
        // The master always runs the inactivity check. Any other device runs it only when the
        // stalled seat is the master or an offline seat, which only the master plays. Among the
        // present non-master players, only the one with the smallest id qualifies, so a single
        // device sends the ping.
        boolean res = masterSeat == mySeat;
        if (!res) {
            int turnSeatAbsolute = toAbsoluteSeat(turnSeat);
            if (turnSeatAbsolute == masterSeat || playerOffline[turnSeatAbsolute]) {
                List<String> onlineList = new ArrayList<>();
                for (int j=0; j<4; j++)
                    if (isOnlineOrRequesting(j) && j != masterSeat) onlineList.add(playerIds[j]); // el master no ha de figurar
                if (onlineList.size() > 0) {
                    Collections.sort(onlineList);
                    if (onlineList.get(0).equals(myId))
                        res = true;
                }
            }
        }
        return res;
    }

    // ROUTINES /////////////////////////////////////////////////////////////////////////////

    // Asiento relativo al jugador local a partir del absoluto
    private int toRelativeSeat(int seat) {
        // The +4 keeps the value non-negative before taking % 4. For example, mySeat 2 and seat 0
        // give (0-2+4)%4 = 2, the partner.
        return (seat - mySeat + 4) % 4;
    }

    private int toAbsoluteSeat(int rel) {
        // Inverse of toRelativeSeat; for example, mySeat 2 and relative seat 1 give absolute seat
        // 3.
        return (rel + mySeat)%4;
    }

    /**
     * The local name always comes from preferences and replaces the document's name. Remote seats
     * keep their document names and fall back to the default string for their relative seat. Name
     * bars and avatars are then filled in relative order, with photos loaded from their URLs
     * through Picasso.
     */
    private void loadPlayerNames() {
        for (int i = 0; i < 4; i++) {
            int rel = toRelativeSeat(i);
            if (rel == 0) {
                SharedPreferences savedSharedPref = getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);
                playerNames[i] = savedSharedPref.getString("nombreJugador", (String)getResources().getText(R.string.jugador_0));
            }
            else {
                if (rel == 1 && playerNames[i] == null) playerNames[i] = (String)getResources().getText(R.string.jugador_1);
                if (rel == 2 && playerNames[i] == null) playerNames[i] = (String)getResources().getText(R.string.jugador_2);
                if (rel == 3 && playerNames[i] == null) playerNames[i] = (String)getResources().getText(R.string.jugador_3);
            }
        }
        TextView[] textViews = new TextView[]{findViewById(R.id.texto_barra_jugador), findViewById(R.id.texto_barra_derecho),
                findViewById(R.id.texto_barra_compi), findViewById(R.id.texto_barra_izquierdo)};
        ImageView[] imageViews = new ImageView[]{findViewById(R.id.avatar_jugador), findViewById(R.id.avatar_derecho),
                findViewById(R.id.avatar_compi), findViewById(R.id.avatar_izquierdo)};
        for (int i = 0; i < 4; i++) {
            // The local player's name bar, relative seat 0, is not set here.
            if (i != 0)
                textViews[i].setText(playerNames[toAbsoluteSeat(i)]);
            if (playerPhotos[toAbsoluteSeat(i)] != null) {
                String photoURL = playerPhotos[toAbsoluteSeat(i)];
                Picasso.get().load(photoURL).into(imageViews[i]);
            }
            else imageViews[i].setImageResource(R.drawable.avatar);
        }
    }

    /**
     * Runs a transaction on the match document. Status pairs are applied to the players list by
     * absolute index and the whole list is written back, other pairs update single fields, and the
     * timestamp is always refreshed. The writing flag stops non-forced writes from overlapping;
     * forced writes ignore it.
     */
    private void writeMatchUpdate(final List<Pair<Integer, String>> modUp, final List<Pair<String, Object>> cloudUp, boolean forced)
    {
        if (forced || !writing)
        {
            writing = true;
            final DocumentReference matchRef = db.collection(getString(R.string.fs_col_partidas)).document(matchId);
            Task<Void> matchUpdate = db.runTransaction(transaction -> {
                DocumentSnapshot match = transaction.get(matchRef);
                if (modUp != null) {
                    List<Map<String, Object>> jugadores = (List<Map<String, Object>>)match.get(getString(R.string.fs_field_jugadores));
                    if (jugadores != null)
                    {
                        for (Pair<Integer, String> potential: modUp) {
                            jugadores.get(potential.first).put(getString(R.string.fs_field_estado), potential.second);
                        }
                        transaction.update(matchRef, getString(R.string.fs_field_jugadores), jugadores);
                    }
                }
                if (cloudUp != null) {
                    for (Pair<String, Object> potential: cloudUp)
                    {
                        transaction.update(matchRef, potential.first, potential.second);
                    }
                }
                transaction.update(matchRef, getString(R.string.fs_field_timestamp), FieldValue.serverTimestamp());
                return null;
            });
            matchUpdate.addOnSuccessListener(result -> writing = false);
            // A failed write drops the table, returns to the menu and opens a dialog whose OK
            // closes the activity.
            matchUpdate.addOnFailureListener(error -> {
                writing = false;
                clearTable();
                state = 1;
                updateScreenForState();
                showDialog((String)getText(R.string.error_firebase), true);
            });
        }
    }

    /**
     * Inside a transaction, the local log replaces the stored one only when it is longer, so a
     * device holding fewer entries never shortens the shared log. For example, with 12 entries
     * stored and 12 local, the log is left alone, but the extras and the timestamp are still
     * written.
     */
    private void saveMatchLog(final List<Pair<String,Object>> extras)
    {
        final DocumentReference matchRef = db.collection(getString(R.string.fs_col_partidas)).document(matchId);
        db.runTransaction(transaction -> {
            List<Map<String, Object>> lastLog = (List<Map<String, Object>>) transaction.get(matchRef).get(getString(R.string.fs_field_logPartida));
            int lastSize = lastLog != null ? lastLog.size() : 0;
            if (matchLog.size() > lastSize)
            {
                transaction.update(matchRef, getString(R.string.fs_field_logPartida), matchLog);
            }
            if (extras != null) {
                for (Pair<String, Object> field : extras)
                    transaction.update(matchRef, field.first, field.second);
            }
            transaction.update(matchRef, getString(R.string.fs_field_timestamp), FieldValue.serverTimestamp());
            return null;
        }).addOnFailureListener(error -> {
            List<Pair<Integer, String>> update = new ArrayList<>();
            update.add(new Pair<>(mySeat, getString(R.string.fs_value_offline)));
            writeMatchUpdate(update, null, true);
            clearTable();
            state = 1;
            updateScreenForState();
            showDialog((String)getText(R.string.error_firebase), true);
        });
    }

    /**
     * Handles a deal turn. If a deck has already arrived it is dealt at once. Otherwise this
     * device shuffles only when it is online and must deal: for its own seat, or for an offline
     * seat it plays as master. In every other case the turn stays pending and polling resumes
     * until listenToMatch delivers the deck.
     */
    private void handleTurnEvent(DeckState turnEvent)
    {
        if (state != 5) return;
        turnSeat = turnEvent.getIndex();
        if (turnSeat != 0) showWaitingFor(table.getPlayer(turnSeat).getName());
        pendingTurn = turnEvent;

        if (deck == null)
        {
            if (playerOffline[mySeat]) {
                runGameLoop();
                return;
            }
            if (turnSeat != 0 && (!playerOffline[toAbsoluteSeat(turnSeat)] || masterSeat != mySeat)) {
                runGameLoop();
                return;
            }
            // A longer log means entries from other devices are still waiting to be consumed, so
            // this device must not publish a second deal.
            if (matchLog.size() != logIndex) return;
            // Genera el barajeo y lo publica en el log de la partida
            deck = turnEvent.getDeck();
            deck.shuffle();
            // The 40 drawn cards are stored as bytes in a string under baraja. That same string is
            // loaded back into the deck below, because drawing emptied it, so this device deals
            // exactly the order the others will load.
            byte[] bytes = new byte[40];
            for (int i=0;i<40;i++)
                bytes[i] = deck.drawCard().toByte();
            String strDeck = new String(bytes);
            Map<String, Object> cartaReparto = new HashMap<>();
            cartaReparto.put(getString(R.string.fs_field_contador), logIndex);
            cartaReparto.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_reparto));
            cartaReparto.put(getString(R.string.fs_field_baraja), strDeck);
            cartaReparto.put(getString(R.string.fs_field_jugador), toAbsoluteSeat(turnSeat));
            cartaReparto.put(getString(R.string.fs_field_jid), myId);
            matchLog.add(cartaReparto);
            // The current game totals are saved with the deal in absolute team order. For example,
            // with mySeat 1, scores[1] is stored as juegos0.
            int[] scoreWrapper = table.getScores();
            scores[0] = scoreWrapper[0];
            scores[1] = scoreWrapper[1];
            int j1 = (mySeat == 0 || mySeat == 2) ? 0 : 1; int j2 = (j1 + 1) % 2;
            List<Pair<String,Object>> extras = new ArrayList<>();
            extras.add(new Pair<>(getString(R.string.fs_field_juegos0), scores[j1]));
            extras.add(new Pair<>(getString(R.string.fs_field_juegos1), scores[j2]));
            saveMatchLog(extras);
            deck.loadFromBytes(strDeck.getBytes());
        }
        finishPlayedCard();
    }

    /**
     * Cancels every pending handler callback, including the polling loop, then starts the round
     * with the pending deck and resumes polling. Both pendingTurn and deck must be set before this
     * is called.
     */
    private void finishPlayedCard()
    {
        if (state != 5) return;
        handler.removeCallbacksAndMessages(null);
        pendingTurn.getDealListener().startRound(deck);
        pendingTurn = null;
        deck = null;
        runGameLoop();
    }

    private void listenToMatch() // Escucha los cambios del documento de la partida
    {
        // The snapshot listener is bound to this activity. Every snapshot first takes in new log
        // entries, then, in state 4, starts the match once the status is jugando; in state 5 it
        // syncs the master and presence, handles pings and retries turns that were held back.
        matchListener = db.collection(getString(R.string.fs_col_partidas)).document(matchId).addSnapshotListener(this, (snapshot, error) -> {
            if (error != null) {
                showDialog((String)getText(R.string.error_firebase), true);
                return;
            }
            if (snapshot != null && snapshot.exists()) {

                List<Map<String, Object>> newLog = (List<Map<String, Object>>) snapshot.get(getString(R.string.fs_field_logPartida));
                if (newLog != null)
                {
                    int newSize = newLog.size();
                    // Only entries beyond the local log length are read. An entry is accepted when
                    // its contador equals its index, which keeps entries in order. This device's
                    // own entries are skipped because they were added to matchLog when they were
                    // made.
                    for (int i = matchLog.size(); i < newSize; i++)
                    {
                        Map<String, Object> candidate = newLog.get(i);
                        String jid = (String) candidate.get(getString(R.string.fs_field_jid));
                        if (jid != null && !jid.equals(myId)) // los mensajes propios ya están en el log
                        {
                            String tipo = (String) candidate.get(getString(R.string.fs_field_tipo));
                            Long contador = (Long) candidate.get(getString(R.string.fs_field_contador));
                            if (tipo != null && contador != null && contador == i)
                            {
                                matchLog.add(candidate);
                                if (tipo.equals(getString(R.string.fs_value_reparto)))
                                {
                                    String strDeck = (String) candidate.get(getString(R.string.fs_field_baraja));
                                    if (strDeck != null)
                                    {
                                        byte[] bytes = strDeck.getBytes();
                                        deck = new Deck();
                                        deck.loadFromBytes(bytes);
                                        // A deal turn that was already waiting is dealt as soon as
                                        // its deck arrives.
                                        if (pendingTurn != null) finishPlayedCard();
                                    }
                                }
                                else if (tipo.equals(getString(R.string.fs_value_carta)))
                                {
                                    Long carta = (Long) candidate.get(getString(R.string.fs_field_carta));
                                    if (carta != null) {
                                        byte card = carta.byteValue();
                                        Card theCard = new Card(card);
                                        Long jugador = (Long) candidate.get(getString(R.string.fs_field_jugador));
                                        if (jugador != null) {
                                            // The received card is applied to its seat in the
                                            // engine. For relative seat 0, which the master played
                                            // while this seat was away, the loop is restarted so
                                            // the engine reports that move.
                                            int rel = toRelativeSeat(jugador.intValue());
                                            table.getPlayer(rel).playCard(theCard, table.getPlayer(rel));
                                            if (rel == 0) runGameLoop();
                                            turnSeat = (turnSeat + 1) % 4;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                List<Map<String, Object>> jugadores = (List<Map<String, Object>>)snapshot.get(getString(R.string.fs_field_jugadores));

                if (state == 4) // Esperando inicio de partida
                {
                    String snapStatus = (String) snapshot.get(getString(R.string.fs_field_estado));
                    if (snapStatus != null && snapStatus.equals(getString(R.string.fs_value_jugando))) {
                        analytics.logEvent("nueva_partida_red", null);
                        Long j0 = (Long)snapshot.get(getString(R.string.fs_field_juegos0));
                        Long j1 = (Long)snapshot.get(getString(R.string.fs_field_juegos1));
                        if (j0 != null && j1 != null)
                        {
                            // The stored totals are swapped into local team order when mySeat is
                            // odd.
                            scores[0] = mySeat == 0 || mySeat == 2 ? j0.intValue() : j1.intValue();
                            scores[1] = mySeat == 0 || mySeat == 2 ? j1.intValue() : j0.intValue();
                            scoreBoard.setTeamScores(scores);
                        }
                        loadPlayers(jugadores);
                        // Obtiene el repartidor
                        Long repini = (Long)snapshot.get(getString(R.string.fs_field_repini));
                        if (repini != null) {
                            dealerSeat = toRelativeSeat(repini.intValue());
                            turnSeat = dealerSeat;
                        }
                        // A device joining a started match while marked offline asks to come back,
                        // instead of taking over its seat directly.
                        if (playerOffline[mySeat] && !playerRequesting[mySeat]) pendingRequest = true;
                        if (dialog != null) {dialog.dismiss(); dialog = null;}
                        startGameEngine();
                        startMatch();
                    }
                }

                else if (state == 5) {
                    // Comprobación de jugadores online/offline
                    Long master = (Long)snapshot.get(getString(R.string.fs_field_master));
                    boolean wasSomebodyChanged;
                    if (master != null && master.intValue() != masterSeat) // Nuevo master
                    {
                        // The new master is counted online, and the inactivity tracking starts
                        // over.
                        int newMaster = master.intValue();
                        masterSeat = newMaster;
                        playerOffline[newMaster] = false;
                        playerRequesting[newMaster] = false;
                        waitCounter = 0;
                        pingCandidate = -1;
                        // Offline remote seats become automatic only when this device is the new
                        // master; on every other device they stop.
                        setOfflinePlayersAutomatic(newMaster == mySeat);
                        if (newMaster == mySeat && autoPlaying)
                        {
                            autoPlaying = false;
                            autoText.setVisibility(View.INVISIBLE);
                            autoTint.setVisibility(View.INVISIBLE);
                        }
                        wasSomebodyChanged = true;
                    }
                    else wasSomebodyChanged = false;
                    for (int i = 0; i < 4; i++)
                    {
                        if (jugadores != null && jugadores.size() > i)
                        {
                            Map<String, Object> candidate = jugadores.get(i);
                            if (candidate != null)
                            {
                                String estado = (String) candidate.get(getString(R.string.fs_field_estado));
                                if (estado != null)
                                {
                                    boolean statusOffline, statusRequesting;
                                    // Offline maps to offline and not requesting, onlineRequest to
                                    // offline and requesting, and any other status to online.
                                    if (estado.equals(getString(R.string.fs_value_offline)))
                                    {
                                        statusOffline = true;
                                        statusRequesting = false;
                                    }
                                    else if (estado.equals(getString(R.string.fs_value_onlineRequest)))
                                    {
                                        statusOffline = true;
                                        statusRequesting = true;
                                    }
                                    else
                                    {
                                        statusOffline = false;
                                        statusRequesting = false;
                                    }
                                    if (playerOffline[i] != statusOffline || playerRequesting[i] != statusRequesting)
                                    {
                                        playerOffline[i] = statusOffline;
                                        playerRequesting[i] = statusRequesting;
                                        if (!playerOffline[i])
                                        {
                                            // A remote seat that is back online stops being played
                                            // here. When it is this device's own seat, the pending
                                            // request and the overlay are cleared instead.
                                            if (i != mySeat)
                                                ((RemotePlayer)table.getPlayer(toRelativeSeat(i))).setAutomatic(false);
                                            else
                                            {
                                                pendingRequest = false;
                                                if (autoPlaying) {
                                                    autoPlaying = false;
                                                    autoText.setVisibility(View.INVISIBLE);
                                                    autoTint.setVisibility(View.INVISIBLE);
                                                }
                                            }
                                        }
                                        else if (!playerRequesting[i])
                                        {
                                            // Another device has set this seat offline, so this
                                            // device asks to return and stops playing the remote
                                            // seats here.
                                            if (i == mySeat) {
                                                pendingRequest = true;
                                                setOfflinePlayersAutomatic(false);
                                            }
                                            if (i != mySeat && masterSeat == mySeat) // el master lo juega con 1 seg de retraso
                                            {
                                                int aJred = i;
                                                // The 1 s delay is followed by a recheck, so a seat
                                                // that came back in the meantime is not switched to
                                                // automatic play here.
                                                handler.postDelayed(() -> {
                                                    if (aJred != mySeat && masterSeat == mySeat && playerOffline[aJred])
                                                        ((RemotePlayer)table.getPlayer(toRelativeSeat(aJred))).setAutomatic(true);
                                                }, 1000);
                                            }
                                        }
                                        else
                                        {
                                            // A requesting seat is still played by the master
                                            // until grantOnlineRequests lets it back in.
                                            if (i != mySeat && masterSeat == mySeat)
                                            {
                                                int aJred = i;
                                                handler.postDelayed(() -> {
                                                    if (aJred != mySeat && masterSeat == mySeat && playerOffline[aJred])
                                                        ((RemotePlayer)table.getPlayer(toRelativeSeat(aJred))).setAutomatic(true);
                                                }, 1000);
                                            }
                                        }
                                        wasSomebodyChanged = true;
                                    }
                                }
                            }
                        }
                        Boolean pingFlag = (Boolean) snapshot.get(getString(R.string.fs_field_ping) + i);
                        if (pingFlag != null && pingFlag)
                        {
                            // This device clears a ping aimed at itself, or at an offline seat it
                            // plays as master, which shows that the seat is still being driven.
                            if (i == mySeat || masterSeat == mySeat && playerOffline[i])
                                pingSeat = i;
                            // The designated device remembers a ping on any other seat that it
                            // should not be playing itself, and runGameLoop acts on it later.
                            if (isDesignatedRequester() && i != mySeat && (masterSeat != mySeat || !playerOffline[i]))
                                pingCandidate = i;
                        }
                        else if (i == pingCandidate)
                        {
                            waitCounter = 0;
                            pingCandidate = -1;
                        }
                    }

                    if (wasSomebodyChanged && !isOnlineOrRequesting(masterSeat)) { // Promoción de nuevo master
                        // Only the device whose id is smallest among present players claims
                        // master, through needsMaster in the flush below.
                        String nuevoMaster = firstOnlinePlayerId();
                        if (nuevoMaster != null && nuevoMaster.equals(myId)) {
                            needsMaster = true;
                        }
                    }

                    flushStatusChanges(false);
                    // A local turn held back while offline is replayed 1 s later if this seat is
                    // online by then.
                    if (pendingRoundStart != null) handler.postDelayed(() -> {
                        if (!playerOffline[mySeat]) {
                            PlayerHand roundStart = pendingRoundStart;
                            if (roundStart != null) onLocalTurn(roundStart);
                        }
                    }, 1000);
                    // A held deal turn is retried when this device is online and must deal: for
                    // itself, or as master for an offline seat.
                    if (pendingTurn != null) handler.postDelayed(() -> {
                        DeckState turn = pendingTurn;
                        if (turn != null) {
                            int seat = turn.getIndex();
                            if (!playerOffline[mySeat] && (seat == 0 || playerOffline[toAbsoluteSeat(seat)] && masterSeat == mySeat))
                                handleTurnEvent(pendingTurn);
                        }
                    }, 1000);
                }

            } else
            {
                // The match document has gone, so this seat is marked offline and the screen
                // returns to the menu.
                List<Pair<Integer,String>> update = new ArrayList<>();
                update.add(new Pair<>(mySeat, getString(R.string.fs_value_offline)));
                writeMatchUpdate(update,null,true);
                clearTable();
                state = 1;
                updateScreenForState();
                showDialog((String)getText(R.string.error_firebase), true);
            }
        });
    }

    /**
     * Rebuilds every per-seat array from the players list. Seats missing from the list stay null
     * and offline, a status that is missing or unknown leaves the seat offline, and mySeat keeps
     * its previous value when myId is not found.
     */
    private void loadPlayers(List<Map<String, Object>> jugadores)
    {
        playerIds = new String[4];
        playerOffline = new Boolean[4];
        playerRequesting = new Boolean[4];
        playerNames = new String[4];
        playerPhotos = new String[4];
        for (int i = 0; i < 4; i++)
        {
            playerIds[i] = null;
            playerOffline[i] = true;
            playerRequesting[i] = false;
            playerNames[i] = null;
            playerPhotos[i] = null;
            if (jugadores != null && jugadores.size() > i)
            {
                Map<String, Object> jugador = jugadores.get(i);
                if (jugador != null)
                {
                    playerIds[i] = (String)jugador.get(getString(R.string.fs_field_id));
                    playerNames[i] = (String)jugador.get(getString(R.string.fs_field_nombre));
                    playerPhotos[i] = (String)jugador.get(getString(R.string.fs_field_fotoURL));
                    String estado = (String) jugador.get(getString(R.string.fs_field_estado));
                    if (estado != null)
                    {
                        if (estado.equals(getString(R.string.fs_value_online)))
                            playerOffline[i] = false;
                        else if (estado.equals(getString(R.string.fs_value_offline)))
                            playerOffline[i] = true;
                        else if (estado.equals(getString(R.string.fs_value_onlineRequest)))
                        {
                            playerOffline[i] = true;
                            playerRequesting[i] = true;
                        }
                    }
                    if (playerIds[i] != null && playerIds[i].equals(myId)) mySeat = i;
                }
            }
        }
    }

    private void signInWithGoogle(GoogleSignInAccount account)
    {
        // Exchanges the Play Games server auth code for a Firebase credential. On success it
        // stores the user's id, name and photo, removes any old match listener and checks for an
        // active match. Any failure goes to onSignInFailed, whose dialog closes the activity.
        this.account = account;
        firebaseAuth = FirebaseAuth.getInstance();
        // Objects.requireNonNull throws here when getServerAuthCode() returns null.
        AuthCredential credential = PlayGamesAuthProvider.getCredential(Objects.requireNonNull(account.getServerAuthCode()));
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = firebaseAuth.getCurrentUser();
                        if (user != null) {
                            myId = user.getUid();
                            userName = user.getDisplayName();
                            photoUri = user.getPhotoUrl();
                            if (matchListener != null) {matchListener.remove(); matchListener = null;}

                            db = FirebaseFirestore.getInstance();
                            checkActiveMatch();
                            return;
                        }
                    }
                    onSignInFailed();
                });
    }

    private void checkActiveMatch() // Comprueba si el jugador tiene una partida activa o una invitación pendiente
    {
        // Reads the player document. Without a match id, an invitation being followed, or this
        // player's own organiser entry, leads to the queue. With a match id, the match is resumed
        // if a resume is pending, or abandoned as a loss in order to accept an invitation. Every
        // other case shows the menu.
        db.collection(getString(R.string.fs_col_jugadores)).document(myId).get()
            .addOnCompleteListener(task -> {
                if (task.isSuccessful())
                {
                    DocumentSnapshot jugador = task.getResult();
                    if (jugador != null && jugador.exists()) {
                        String idPartida = (String) jugador.get(getString(R.string.fs_field_idPartida));
                        if (idPartida == null) {
                            resumePending = false;
                            matchId = null;
                            if (isInviter) {
                                state = 3;
                                joinQueue();
                                return;
                            }
                            String estado = (String) jugador.get(getString(R.string.fs_field_estado));
                            if (estado != null && estado.equals(getString(R.string.fs_value_organizador))) {
                                if (inviterId != null && inviterId.equals(myId)) {
                                    state = 3;
                                    joinQueue();
                                    return;
                                }
                            }
                        }
                        else {
                            matchId = idPartida;
                            if (resumePending) {
                                resumeMatch();
                                return;
                            }
                            if (isInviter) { // abandona la partida en curso para aceptar la invitación
                                analytics.logEvent("abandonar_partida_red", null);
                                stats.winStreak = 0;
                                stats.onlineMatchLosses++;
                                stats.networkAbandons++;
                                matchId = null;
                                state = 3;
                                joinQueue();
                                return;
                            }
                        }
                    }
                    else {
                        resumePending = false;
                        matchId = null;
                        if (isInviter) {
                            state = 3;
                            joinQueue();
                            return;
                        }
                    }
                    state = 1;
                    updateScreenForState();
                } else showDialog((String)getText(R.string.error_firebase), true);
            });
        // Achievements are synced straight away, without waiting for the read, when the stats hold
        // changes that have not been sent.
        if (!stats.isSynced()) {
            syncAchievements();
            Toast.makeText(this, getString(R.string.publicando_hitos), Toast.LENGTH_LONG).show();
        }
    }

    private void joinQueue() // Entra en la cola de espera de partidas
    {
        updateScreenForState();
        keepScreenOn();
        db.collection(getString(R.string.fs_col_cola)).document(myId).get()
            .addOnCompleteListener(task -> {
                // The reply is ignored if the user has already left the queue and invite states.
                if (state != 3 && state != 2) return;
                if (task.isSuccessful())
                {
                    DocumentSnapshot entrada = task.getResult();
                    if (entrada != null && entrada.exists()) listenToPlayer();
                    else {
                        // The player document and the queue entry are written in one batch. The
                        // player entry gets the cola status, or organizador when this player
                        // started the invitation. The queue entry is marked online and carries the
                        // inviter fields, plus the minutes when this player is the organiser.
                        WriteBatch batch = db.batch();
                        DocumentReference jugadorRef = db.collection(getString(R.string.fs_col_jugadores)).document(myId);
                        Map<String, Object> datos = new HashMap<>();
                        datos.put(getString(R.string.fs_field_id), myId);
                        datos.put(getString(R.string.fs_field_nombre), userName);
                        datos.put(getString(R.string.fs_field_fotoURL), photoUri.toString());
                        datos.put(getString(R.string.fs_field_timestamp), FieldValue.serverTimestamp());
                        datos.put(getString(R.string.fs_field_estado), getString(R.string.fs_value_cola));
                        if (isInviter && inviterId != null && inviterId.equals(myId))
                            datos.put(getString(R.string.fs_field_estado), getString(R.string.fs_value_organizador));
                        batch.set(jugadorRef, datos);
                        datos.put(getString(R.string.fs_field_estado), getString(R.string.fs_value_online));
                        if (isInviter) {
                            if (inviterId != null) {
                                datos.put(getString(R.string.fs_field_inv), inviterId);
                                if (inviterId.equals(myId)) {
                                    datos.put(getString(R.string.fs_field_organizador), true);
                                    // The minutes saved by the share button are read back, with
                                    // the current value as the default.
                                    inviteMinutes = getSharedPreferences("online", Context.MODE_PRIVATE).getInt("mininvs", inviteMinutes);
                                    datos.put(getString(R.string.fs_field_mininvs), inviteMinutes);
                                }
                                else analytics.logEvent("invitacion_amigos_aceptada", null);
                            }
                            isInviter = false;
                        }
                        batch.set(db.collection(getString(R.string.fs_col_cola)).document(myId), datos);
                        // listenToPlayer runs once the commit completes, whatever its outcome.
                        batch.commit().addOnCompleteListener(result -> listenToPlayer());
                    }
                }
                else showDialog((String)getText(R.string.error_firebase), true);
            });
    }

    private void listenToPlayer() // Escucha el documento del jugador hasta que se le asigna partida
    {
        // Does nothing once the user has left the queue and invite states.
        if (state != 3 && state != 2) return;
        updateScreenForState();
        keepScreenOn();
        invitesListener = db.collection(getString(R.string.fs_col_jugadores)).document(myId).addSnapshotListener(this, (snapshot, error) -> {
            if (error != null) {
                showDialog((String)getText(R.string.error_firebase), true);
                return;
            }
            if (snapshot != null && snapshot.exists()) {
                String estado = (String) snapshot.get(getString(R.string.fs_field_estado));
                // A status that contains the cancelled-invitation value ends the wait: the
                // invitation state is dropped and the menu comes back with an expiry notice.
                if (estado != null && estado.contains(getString(R.string.fs_value_invCancelada))) {
                    analytics.logEvent("invitacion_cancelada", null);
                    inviterId = null;
                    isInviter = false;
                    matchId = null;
                    if (invitesListener != null) { invitesListener.remove(); invitesListener = null; }
                    state = 1;
                    updateScreenForState();
                    showDialog((String)getText(R.string.inv_caducada), false);
                    return;
                }
                String idPartida = (String) snapshot.get(getString(R.string.fs_field_idPartida));
                // Once a match id is assigned, the listener is removed so it fires only once, and
                // the match is loaded.
                if (idPartida != null) {
                    if (invitesListener != null) { invitesListener.remove(); invitesListener = null; }
                    matchId = idPartida;
                    resumeMatch();
                }
            }
            else showDialog((String)getText(R.string.error_firebase), true);
        });
    }

    private void resumeMatch() // Carga la partida asignada y la reconstruye a partir de su log
    {
        // Every view and every sync field is reset first, so nothing from a previous match leaks
        // into the new or rebuilt one.
        hideTempBar();
        humanHand.showTapete();
        humanHand.resetCards();
        scoreBoard.reset();
        scoreBoard.clearTrump();
        if (showPoints) scoreBoard.clearScores();
        clearTable();
        for (int i = 0; i < 4; i++) hideBubble(i);
        deck = null;
        matchLog = new ArrayList<>();
        logIndex = 0;
        pendingTurn = null;
        pendingRoundStart = null;
        writing = false;
        needsMaster = false;
        pendingOnline = false;
        pendingOffline = false;
        pendingRequest = false;
        pingSeat = -1;
        waitCounter = 0;
        db.collection(getString(R.string.fs_col_partidas)).document(matchId).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                DocumentSnapshot match = task.getResult();
                if (match != null && match.exists()) {
                    // loadPlayers must run before mySeat is used by the seat conversions below.
                    loadPlayers((List<Map<String, Object>>) match.get(getString(R.string.fs_field_jugadores)));
                    Long master = (Long) match.get(getString(R.string.fs_field_master));
                    if (master != null) masterSeat = master.intValue();
                    Long repini = (Long) match.get(getString(R.string.fs_field_repini));
                    if (repini != null) {
                        dealerSeat = toRelativeSeat(repini.intValue());
                        turnSeat = dealerSeat;
                    }
                    scores = new int[2];
                    Long games0 = (Long) match.get(getString(R.string.fs_field_juegos0));
                    Long games1 = (Long) match.get(getString(R.string.fs_field_juegos1));
                    if (games0 != null && games1 != null) {
                        scores[0] = mySeat == 0 || mySeat == 2 ? games0.intValue() : games1.intValue();
                        scores[1] = mySeat == 0 || mySeat == 2 ? games1.intValue() : games0.intValue();
                        scoreBoard.setTeamScores(scores);
                    }
                    String estado = (String) match.get(getString(R.string.fs_field_estado));
                    if (estado != null) {
                        // An initialised match that is not running yet: the master starts it, and
                        // the other devices listen for the jugando status.
                        if (estado.equals(getString(R.string.fs_value_inicializada))) {
                            state = 4;
                            updateScreenForState();
                            keepScreenOn();
                            if (masterSeat == mySeat) {
                                playerOffline[masterSeat] = false;
                                playerRequesting[masterSeat] = false;
                                // When the master is also the organiser and the document lists
                                // invited players, the organiser picks a partner from a dialog.
                                String organizador = (String) match.get(getString(R.string.fs_field_organizador));
                                if (organizador != null && organizador.equals(myId)) {
                                    List<String> invs = (List<String>) match.get(getString(R.string.fs_field_invs));
                                    if (invs != null) {
                                        // El organizador elige compañero entre los invitados
                                        List<String> names = new ArrayList<>();
                                        for (String inv : invs) {
                                            for (int i = 0; i < 4; i++) {
                                                if (playerIds[i] != null && playerIds[i].equals(inv))
                                                    names.add(playerNames[i]);
                                            }
                                        }
                                        // One to three invited names become the dialog's buttons.
                                        // With one or two names, the last button picks a partner
                                        // from outside the invited list.
                                        int size = names.size();
                                        if (size == 1) {
                                            dialog = new AlertDialog.Builder(this)
                                                    .setTitle(getString(R.string.tit_eleccion_compi))
                                                    .setMessage(getString(R.string.men_eleccion_compi))
                                                    .setCancelable(false)
                                                    .setPositiveButton(names.get(0), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(0)))
                                                    .setNegativeButton(getString(R.string.otro), (di, whichButton) -> startMatchWithPartner(match, invs, null))
                                                    .create();
                                        }
                                        else if (size == 2) {
                                            dialog = new AlertDialog.Builder(this)
                                                    .setTitle(getString(R.string.tit_eleccion_compi))
                                                    .setMessage(getString(R.string.men_eleccion_compi))
                                                    .setCancelable(false)
                                                    .setPositiveButton(names.get(0), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(0)))
                                                    .setNeutralButton(names.get(1), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(1)))
                                                    .setNegativeButton(getString(R.string.otro), (di, whichButton) -> startMatchWithPartner(match, invs, null))
                                                    .create();
                                        }
                                        else if (size == 3) {
                                            dialog = new AlertDialog.Builder(this)
                                                    .setTitle(getString(R.string.tit_eleccion_compi))
                                                    .setMessage(getString(R.string.men_eleccion_compi))
                                                    .setCancelable(false)
                                                    .setPositiveButton(names.get(0), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(0)))
                                                    .setNeutralButton(names.get(1), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(1)))
                                                    .setNegativeButton(names.get(2), (di, whichButton) -> startMatchWithPartner(match, invs, invs.get(2)))
                                                    .create();
                                        }
                                        if (!isFinishing())
                                            dialog.show();
                                    }
                                    else startMatchWithPartner(null, null, null);
                                }
                                else startMatchWithPartner(null, null, null);
                            }
                            else {
                                // Si el master no arranca la partida a tiempo, se intenta ocupar su puesto
                                handler.postDelayed(() -> {
                                    // The takeover is staggered by seat: seat 0 waits 10 s, seat 1
                                    // 15 s and seat 3 25 s, so lower seats try first. After
                                    // counting the old master as offline, a device claims only if
                                    // it has the smallest present id or nobody is present.
                                    if (state == 4) {
                                        int oldMaster = masterSeat;
                                        if (oldMaster != mySeat) {
                                            playerOffline[oldMaster] = true;
                                            playerRequesting[oldMaster] = false;
                                            String first = firstOnlinePlayerId();
                                            if (first == null || first.equals(myId))
                                                masterSeat = mySeat;
                                        }
                                        else oldMaster = -1;
                                        if (masterSeat == mySeat) {
                                            playerOffline[masterSeat] = false;
                                            playerRequesting[masterSeat] = false;
                                            List<Pair<String,Object>> extras = new ArrayList<>();
                                            extras.add(new Pair<>(getString(R.string.fs_field_estado), getString(R.string.fs_value_jugando)));
                                            extras.add(new Pair<>(getString(R.string.fs_field_master), masterSeat));
                                            extras.add(new Pair<>(getString(R.string.fs_field_juegosFin), GameSettings.getInstance().getGamesToWin()));
                                            extras.add(new Pair<>(getString(R.string.fs_field_juegos0), 0));
                                            extras.add(new Pair<>(getString(R.string.fs_field_juegos1), 0));
                                            List<Pair<Integer,String>> update = new ArrayList<>();
                                            update.add(new Pair<>(mySeat, getString(R.string.fs_value_online)));
                                            if (oldMaster != -1)
                                                update.add(new Pair<>(oldMaster, getString(R.string.fs_value_offline)));
                                            // The forced write sets jugando, the master seat, the
                                            // games target and 0–0 totals, and marks the old
                                            // master offline.
                                            writeMatchUpdate(update, extras, true);
                                        }
                                    }
                                }, (mySeat * 5 + 10) * 1000);
                            }
                            // Listening starts whichever device ends up starting the match.
                            listenToMatch();
                            return;
                        }
                        if (estado.equals(getString(R.string.fs_value_jugando))) {
                            state = 5;
                            updateScreenForState();
                            keepScreenOn();
                            // A running match in which every seat is offline cannot advance, so
                            // this device claims it.
                            boolean allOffline = true;
                            for (int i = 0; i < 4; i++) {
                                if (!playerOffline[i]) {
                                    allOffline = false;
                                    break;
                                }
                            }
                            if (allOffline) { // nadie online: se reclama el control y se reintenta
                                if (masterSeat != mySeat) needsMaster = true;
                                else pendingOnline = true;
                                flushStatusChanges(true);
                                autoPlaying = true;
                                autoText.setText(R.string.volviendo_online);
                                autoText.setVisibility(View.VISIBLE);
                                autoTint.setVisibility(View.VISIBLE);
                                autoTint.bringToFront();
                                autoText.bringToFront();
                                // Retries after mySeat+2 seconds, for example 4 s for seat 2,
                                // which gives the claim time to reach the document.
                                handler.postDelayed(this::resumeMatch, (mySeat + 2) * 1000);
                                return;
                            }
                            startGameEngine();
                            // A copy is passed, so the engine and the local scores array do not
                            // share storage.
                            table.setScores(Arrays.copyOf(scores, scores.length));
                            List<Map<String, Object>> log = (List<Map<String, Object>>) match.get(getString(R.string.fs_field_logPartida));
                            // Every log entry is copied into matchLog, and the index of the last
                            // deal is kept, because replay starts from that deal.
                            int dealIndex = -1;
                            if (log != null) {
                                for (int i = 0; i < log.size(); i++) {
                                    Map<String, Object> entry = log.get(i);
                                    matchLog.add(entry);
                                    String tipo = (String) entry.get(getString(R.string.fs_field_tipo));
                                    if (tipo != null && tipo.equals(getString(R.string.fs_value_reparto)))
                                        dealIndex = i;
                                }
                                if (dealIndex != -1) {
                                    // Reconstruye la ronda en curso desde el último reparto
                                    scoreBoard.clearTrump();
                                    Map<String, Object> dealEntry = matchLog.get(dealIndex);
                                    String strDeck = (String) dealEntry.get(getString(R.string.fs_field_baraja));
                                    if (strDeck != null) {
                                        byte[] bytes = strDeck.getBytes();
                                        deck = new Deck();
                                        deck.loadFromBytes(bytes);
                                    }
                                    Long dealer = (Long) dealEntry.get(getString(R.string.fs_field_jugador));
                                    if (dealer != null)
                                        dealerSeat = toRelativeSeat(dealer.intValue());
                                    // The engine starts from the logged dealer, so the replayed
                                    // round has the same first player on every device.
                                    table.startGame(dealerSeat);
                                    // The TableController uses the logged deck and dealer, so round.startRound
                                    // reproduces the same hands every device has.
                                    TableController round = new TableController(deck, table.getPlayers(), table.getWorkers(), table.getPlayer(dealerSeat));
                                    round.addView(table);
                                    // Remote seats must not move on their own during replay; the
                                    // master turns automatic play back on further down.
                                    for (int i = 1; i < 4; i++)
                                        ((RemotePlayer) table.getPlayer(i)).setAutomatic(false);
                                    // Each seat starts the round with 10 cards, and every logged
                                    // card played takes one away.
                                    int[] cardsLeft = new int[4];
                                    for (int i = 0; i < 4; i++) cardsLeft[i] = 10;
                                    Card[] lastCards = new Card[4];
                                    round.startRound(deck);
                                    deck = null;
                                    pendingTurn = null;
                                    scoreBoard.showTrump(round.getTrumpCard());
                                    Card lastCard = null;
                                    int playedCount = 0;
                                    int lastSeat = -1;
                                    int lastIndex = -1;
                                    // Replays every card entry since the last deal into the
                                    // engine, in log order, and tracks the last seat and card and
                                    // how many cards each seat still holds.
                                    for (int i = dealIndex; i < log.size(); i++) {
                                        Map<String, Object> entry = log.get(i);
                                        Long jugador = (Long) entry.get(getString(R.string.fs_field_jugador));
                                        String tipo = (String) entry.get(getString(R.string.fs_field_tipo));
                                        if (tipo != null && tipo.equals(getString(R.string.fs_value_carta))) {
                                            Long carta = (Long) entry.get(getString(R.string.fs_field_carta));
                                            if (carta != null) {
                                                lastCard = new Card(carta.byteValue());
                                                if (jugador != null) {
                                                    playedCount++;
                                                    lastSeat = toRelativeSeat(jugador.intValue());
                                                    table.getPlayer(lastSeat).playCard(lastCard, table.getPlayer(lastSeat));
                                                    lastCards[lastSeat] = lastCard;
                                                    cardsLeft[lastSeat]--;
                                                    turnSeat = (lastSeat + 1) % 4;
                                                    lastIndex = i;
                                                }
                                            }
                                        }
                                        // Cante entries are shown again on the score board, with
                                        // seat % 2 as the team.
                                        if (tipo != null && tipo.equals(getString(R.string.fs_value_cante))) {
                                            Suit palo = Suit.valueOf((String) entry.get(getString(R.string.fs_field_palo)));
                                            if (jugador != null) {
                                                int seat = toRelativeSeat(jugador.intValue());
                                                scoreBoard.showCante(palo, seat % 2, seat);
                                            }
                                        }
                                    }
                                    if (showPoints) scoreBoard.setGamePoints(round.getTeamPoints());
                                    // Face-down card views are rebuilt from the remaining counts,
                                    // rotated for the side seats, and laid out by each hand's
                                    // positionOf.
                                    for (int seat = 0; seat < 4; seat++) {
                                        for (int j = 0; j < cardsLeft[seat]; j++) {
                                            int rotation = seat == 1 ? -90 : seat == 3 ? 90 : 0;
                                            int[] coord = hands[seat].positionOf(cardsLeft[seat], j);
                                            CardView cardView = new CardView(this);
                                            cardView.showBack();
                                            cardView.setX(coord[0]);
                                            cardView.setY(coord[1]);
                                            tableLayout.addView(cardView);
                                            cardView.getLayoutParams().height = cardHeight;
                                            cardView.getLayoutParams().width = cardWidth;
                                            cardView.setRotation(rotation);
                                            handCards[seat].add(cardView);
                                        }
                                    }
                                    // The local hand is shown sorted with trumps first.
                                    List<Card> sortedCards = round.orderTrumpFirst(table.getPlayer(0).getHand().getCards(), round.getTrumpCard().getSuit());
                                    humanHand.dealCards(sortedCards);
                                    findViewById(R.id.marcador_izquierdo).bringToFront();
                                    findViewById(R.id.marcador_derecho).bringToFront();
                                    for (int i = 0; i < 4; i++) bubbles[i].bringToFront();
                                    humanHand.showTapete();
                                    highlightHand((dealerSeat + 1) % 4);
                                    if (lastCard != null) {
                                        // Cartas de la baza en curso sobre la mesa
                                        int onTable = playedCount % 4;
                                        if (onTable == 0) onTable = 4;
                                        for (int j = 0; j < onTable; j++) {
                                            // Counts back from the last seat to play. For example,
                                            // lastSeat 1 with 2 cards on the table gives seats 0
                                            // and then 1.
                                            int seat = (j + lastSeat + 4 - (onTable - 1)) % 4;
                                            playedCards[seat] = new CardView(this);
                                            playedCards[seat].setX(cardXs[seat] + random.nextInt(cardHeight / 6));
                                            playedCards[seat].setY(cardYs[seat] + random.nextInt(cardWidth / 6));
                                            playedCards[seat].setCarta(lastCards[seat]);
                                            tableLayout.addView(playedCards[seat]);
                                            playedCards[seat].getLayoutParams().height = cardHeight;
                                            playedCards[seat].getLayoutParams().width = cardWidth;
                                        }
                                    }
                                    // No card yet in this round: logIndex points at the deal
                                    // entry, and the engine's next PileCard steps past it.
                                    if (lastCard == null) logIndex = matchLog.size() - 1;
                                    else {
                                        // Avanza el motor hasta la última carta jugada
                                        GameSnapshot replayed;
                                        // Engine snapshots are discarded until the one for the
                                        // last logged card, then logIndex points past that card's
                                        // entry.
                                        do {
                                            replayed = table.pollEvent();
                                        } while (replayed != null && (!(replayed instanceof LeadState)
                                                || ((LeadState) replayed).getCard().getIndex() != lastCard.getIndex()));
                                        if (replayed != null) logIndex = lastIndex + 1;
                                    }
                                    // When this seat is online, any leftover request state and the
                                    // overlay are cleared.
                                    if (!playerOffline[mySeat]) {
                                        playerRequesting[mySeat] = false;
                                        autoPlaying = false;
                                        autoText.setVisibility(View.INVISIBLE);
                                        autoTint.setVisibility(View.INVISIBLE);
                                    }
                                    // When the master is absent, the device with the smallest
                                    // present id takes over.
                                    if (masterSeat != mySeat && !isOnlineOrRequesting(masterSeat)) {
                                        String first = firstOnlinePlayerId();
                                        if (first == null || first.equals(myId))
                                            needsMaster = true;
                                    }
                                    if (masterSeat == mySeat) setOfflinePlayersAutomatic(true);
                                    // An offline seat that is not claiming master asks to come
                                    // back.
                                    if (!needsMaster && playerOffline[mySeat]) pendingRequest = true;
                                    flushStatusChanges(true);
                                    listenToMatch();
                                    runGameLoop();
                                }
                            }
                            // A rebuilt round is complete at this point. Without a logged deal the
                            // match starts fresh from the stored dealer.
                            if (log != null && dealIndex != -1) return;
                            table.startGame(dealerSeat);
                            listenToMatch();
                            startMatch();
                            return;
                        }
                        // A finished match: the player's match id is removed and the end-of-match
                        // menu is shown.
                        if (estado.equals(getString(R.string.fs_value_terminada))) {
                            showDialog((String)getText(R.string.partida_terminada), false);
                            Map<String, Object> jugador = new HashMap<>();
                            jugador.put(getString(R.string.fs_field_idPartida), FieldValue.delete());
                            db.collection("jugadores").document(myId).update(jugador);
                            matchId = null;
                            inviterId = null;
                            isInviter = false;
                            state = 6;
                            updateScreenForState();
                            allowScreenSleep();
                        }
                        return;
                    }
                }
                // Reached when the match document is missing or has no status; the player document
                // is reset and the menu is shown.
                resetPlayerDocument();
            }
            else showDialog((String)getText(R.string.error_firebase), true);
        });
    }

    // Arranca la partida; si se ha elegido compañero, lo coloca frente al organizador
    private void startMatchWithPartner(DocumentSnapshot match, List<String> invited, String chosen)
    {
        // The master writes jugando, its own seat as master, the games target and 0–0 totals.
        List<Pair<Integer,String>> update = new ArrayList<>();
        update.add(new Pair<>(mySeat, getString(R.string.fs_value_online)));
        List<Pair<String,Object>> extras = new ArrayList<>();
        extras.add(new Pair<>(getString(R.string.fs_field_estado), getString(R.string.fs_value_jugando)));
        extras.add(new Pair<>(getString(R.string.fs_field_master), masterSeat));
        extras.add(new Pair<>(getString(R.string.fs_field_juegosFin), GameSettings.getInstance().getGamesToWin()));
        Integer zero = 0;
        extras.add(new Pair<>(getString(R.string.fs_field_juegos0), zero));
        extras.add(new Pair<>(getString(R.string.fs_field_juegos1), zero));
        // When there is an invitation and this device sits at index 0, the chosen partner moves to
        // index 2, the seat facing index 0. When chosen is null, the first player not in the
        // invited list moves there. For example, [org, B, A, C] with A chosen becomes [org, B, A,
        // C], and with C chosen becomes [org, B, C, A].
        if (invited != null) {
            List<Map<String, Object>> jugadores = (List<Map<String, Object>>) match.get(getString(R.string.fs_field_jugadores));
            if (jugadores != null) {
                Map<String, Object> first = jugadores.get(0);
                if (first != null) {
                    first.put(getString(R.string.fs_field_estado), getString(R.string.fs_value_online));
                    String firstId = (String) first.get(getString(R.string.fs_field_id));
                    if (firstId != null && firstId.equals(myId) && jugadores.size() > 2) {
                        Map<String, Object> partner = null;
                        for (Map<String, Object> candidate : jugadores) {
                            if (candidate == first) continue;
                            String candidateId = (String) candidate.get(getString(R.string.fs_field_id));
                            if (candidateId == null) continue;
                            if (chosen == null) {
                                if (!invited.contains(candidateId)) {
                                    partner = candidate;
                                    break;
                                }
                            }
                            else if (candidateId.equals(chosen)) {
                                partner = candidate;
                                break;
                            }
                        }
                        if (partner != null) {
                            jugadores.remove(partner);
                            jugadores.add(2, partner);
                            // The reordered list, in which the organiser is already marked online,
                            // is written as a plain field update, so the per-seat status list is
                            // not used in this branch.
                            extras.add(new Pair<>(getString(R.string.fs_field_jugadores), jugadores));
                            writeMatchUpdate(null, extras, true);
                            return;
                        }
                    }
                }
            }
        }
        writeMatchUpdate(update, extras, true);
    }

    private void resetPlayerDocument()
    {
        // Leaves the match locally and shows an error. The player document is then overwritten
        // with only the id, name, photo and timestamp, which drops its match id and status.
        matchId = null;
        inviterId = null;
        isInviter = false;
        state = 1;
        updateScreenForState();
        showDialog(getString(R.string.error_partida), false);
        WriteBatch batch = db.batch();
        DocumentReference jugadorRef = db.collection(getString(R.string.fs_col_jugadores)).document(myId);
        Map<String, Object> datos = new HashMap<>();
        datos.put(getString(R.string.fs_field_id), myId);
        datos.put(getString(R.string.fs_field_nombre), userName);
        datos.put(getString(R.string.fs_field_fotoURL), photoUri.toString());
        datos.put(getString(R.string.fs_field_timestamp), FieldValue.serverTimestamp());
        batch.set(jugadorRef, datos);
        batch.commit();
    }

    private void onSignInFailed() {
        // Clears the account so that achievements are not sent, then shows a dialog whose OK
        // closes the activity.
        account = null;
        showDialog((String)getText(R.string.sesion_otro_fallo), true);
    }

    private void showDialog(String message, boolean finishOnOk) {
        // With finishOnOk the OK button closes the activity; otherwise it only dismisses the
        // dialog.
        DialogInterface.OnClickListener listener = finishOnOk ? (di, whichButton) -> finish() : null;
        dialog = new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, listener).create();
        if (!isFinishing())
            dialog.show();
    }

    private void setOfflinePlayersAutomatic(boolean automatic) {
        // Covers relative seats 1 to 3 and changes only offline ones; does nothing before the
        // engine exists.
        if (table != null) {
            for (int i = 1; i < 4; i++)
                if (playerOffline[toAbsoluteSeat(i)])
                    ((RemotePlayer)table.getPlayer(i)).setAutomatic(automatic);
        }
    }

    private void clearTable() {
        // Removes the deal pile, every hand's cards and the played card views from the table
        // layout.
        if (pendingCards != null) {
            for (CardView card : pendingCards) tableLayout.removeView(card);
            pendingCards.clear();
        }
        for (CardLayout hand : hands)
            if (hand != null) hand.clearCards();
        if (playedCards != null) {
            for (CardView card : playedCards) tableLayout.removeView(card);
        }
    }

    private void startMatch() {
        // Used for a fresh start: the master plays the offline seats, the engine deals from
        // dealerSeat, and polling begins.
        if (masterSeat == mySeat) setOfflinePlayersAutomatic(true);
        table.dealAndStart(dealerSeat);
        runGameLoop();
    }

    public synchronized void runGameLoop()
    {
        // Takes one engine snapshot and passes it to its handler. Each handler calls back here
        // when its animation ends, so one event is handled at a time. With no snapshot, the method
        // shows the waiting banner, lets the master grant requests, runs the 10 s inactivity check
        // and polls again after 50 ms.
        GameSnapshot event = table.pollEvent();
        if (event != null)
        {
            // Any engine event counts as progress and restarts the inactivity count.
            waitCounter = 0;
            if (event instanceof DealState)
                onMatchStart();
            else if (event instanceof DeckState)
                handleTurnEvent((DeckState)event);
            else if (event instanceof PileCard)
               onDealEvent((PileCard)event);
            else if (event instanceof PlayerHand)
                onLocalTurn((PlayerHand)event);
            else if (event instanceof LeadState)
                onCardPlayed((LeadState)event);
            else if (event instanceof TallyState)
                onTrickWon((TallyState)event);
            else if (event instanceof PlayState)
                onFortyCante((PlayState)event);
            else if (event instanceof TrickState)
                onTwentyCante((TrickState)event);
            else if (event instanceof HandState)
                onTute((HandState)event);
            else if (event instanceof SeatState)
                onGameEnd((SeatState)event);
            else if (event instanceof PlayerName)
                onMatchEnd((PlayerName)event);
            else runGameLoop();
        }
        else // sin eventos: se espera a los demás jugadores
        {
            // Polling stops outside play; resumeMatch or startMatch start it again.
            if (state != 5) return;
            if (!autoMode) {
                findViewById(R.id.letrero_espera).setVisibility(View.VISIBLE);
                findViewById(R.id.letrero_espera).bringToFront();
            }
            ++waitCounter;

            if (masterSeat == mySeat)
                grantOnlineRequests();

            if (waitCounter >= 200 && isDesignatedRequester() && !writing) // 10 segundos
            {
                int aJred = toAbsoluteSeat(turnSeat);
                // The stalled seat must belong to someone else, and must not be an offline seat
                // this device is supposed to play as master.
                if (aJred != mySeat && (masterSeat != mySeat || !playerOffline[aJred]))
                {
                    // On the first wait the ping flag for the stalled seat is raised. A live
                    // device clears it, and the listener then resets pingCandidate.
                    if (pingCandidate == -1)
                    {
                        List<Pair<String,Object>> cloudUp = new ArrayList<>();
                        cloudUp.add(new Pair<>(getString(R.string.fs_field_ping) + toAbsoluteSeat(turnSeat), true));
                        writeMatchUpdate(null, cloudUp, false);
                    }
                    else if (pingCandidate == aJred)
                    {
                        // On a second wait with the ping still raised, this device becomes master,
                        // marks the inactive seat offline and clears that seat's ping.
                        List<Pair<Integer,String>> update = new ArrayList<>();
                        List<Pair<String,Object>> cloudUp = new ArrayList<>();
                        int offlineJid = aJred;
                        if (!playerOffline[aJred]) // Marcar offline al jugador inactivo
                        {
                            playerOffline[aJred] = true;
                            playerRequesting[aJred] = false;
                        }
                        else // si ya estaba offline, el inactivo es el master
                        {
                            offlineJid = masterSeat;
                            playerOffline[masterSeat] = true;
                            playerRequesting[masterSeat] = false;
                        }
                        cloudUp.add(new Pair<>(getString(R.string.fs_field_master), mySeat));
                        masterSeat = mySeat;
                        playerOffline[mySeat] = false;
                        playerRequesting[mySeat] = false;
                        autoPlaying = false;
                        autoText.setVisibility(View.INVISIBLE);
                        autoTint.setVisibility(View.INVISIBLE);
                        cloudUp.add(new Pair<>(getString(R.string.fs_field_ping) + offlineJid, false));
                        setOfflinePlayersAutomatic(true);
                        update.add(new Pair<>(mySeat, getString(R.string.fs_value_online)));
                        update.add(new Pair<>(offlineJid, getString(R.string.fs_value_offline)));
                        writeMatchUpdate(update, cloudUp, false);
                        pingCandidate = -1;
                    }
                }
                // The count restarts after every check, whether or not anything was written.
                waitCounter = 0;
            }
            handler.postDelayed(this::runGameLoop, 50);
        }
    }

    /**
     * RoundListener callback: the engine has more to report, so polling resumes.
     */
    @Override public void onRoundEnd() { runGameLoop(); }

    // EVENT HANDLERS /////////////////////////////////////////////////////

    private void onMatchStart()
    {
        // A new match starts both team totals at zero and then keeps polling.
        if (state != 5) return;
        scores = new int[2];
        scoreBoard.setTeamScores(scores);
        runGameLoop();
    }

    private void onDealEvent(PileCard event)
    {
        // Sets up a new round. It steps past the deal's log entry, clears the score board and the
        // table, marks the dealer as the seat before the first player, and stacks 40 card views on
        // the dealer's side, which are then dealt one per step.
        if (state != 5) return;
        loadInterstitial();
        scoreBoard.setTeamScores(scores);
        // The deal entry was logged by handleTurnEvent or received from another device; stepping
        // past it here keeps the next handler's log check aligned.
        ++logIndex;
        scoreBoard.reset();
        scoreBoard.clearTrump();
        if (showPoints) scoreBoard.clearScores();
        playSound(0);
        clearTable();
        highlightHand(event.getIndex());
        resetHighlights();
        // The dealer sits just before the first player; for example, first seat 0 means dealer 3.
        dealerSeat = (event.getIndex() + 3) % 4;
        setPlayerBorder(dealerSeat, false, true);
        for (int i = 0; i < 4; i++) if (i != dealerSeat) hideBubble(i);
        String[] frases = getResources().getStringArray(R.array.frases_repartidor);
        showBubble(dealerSeat, frases[random.nextInt(frases.length)], false);
        // Posición del mazo según quién es mano
        int firstSeat = event.getIndex();
        int pileX, pileY;
        // Each branch places the pile on the dealer's side: left of the table for dealer 3, below
        // for 0, right for 1 and above for 2.
        if (firstSeat == 0) {
            pileX = cardXs[3] - cardHeight;
            pileY = cardYs[0] - cardHeight / 2;
        }
        else if (firstSeat == 1) {
            pileX = cardXs[0];
            pileY = cardYs[0] + cardWidth / 3;
        }
        else if (firstSeat == 2) {
            pileX = cardXs[1] + cardHeight;
            pileY = cardYs[0] - cardHeight / 2;
        }
        else if (firstSeat == 3) {
            pileX = cardXs[0];
            pileY = cardYs[2] - cardWidth / 3;
        }
        else {
            pileX = 0;
            pileY = 0;
        }
        int offsetX = cardWidth / 7;
        int offsetY = cardHeight / 7;
        // The first view shows the event's card face up and sits under the others. Each later view
        // shifts up and left by up to a seventh of a card; for example, view 20 of 40 moves
        // cardWidth/14 to the left.
        for (int i = 0; i < 40; i++) {
            CardView card = new CardView(this);
            if (i == 0) card.setCarta(event.getCard());
            else card.showBack();
            card.setX(pileX - offsetX * i / 40);
            card.setY(pileY - offsetY * i / 40);
            tableLayout.addView(card);
            card.getLayoutParams().height = cardHeight;
            card.getLayoutParams().width = cardWidth;
            pendingCards.add(card);
        }
        if (autoMode || autoPlaying) {
            autoTint.bringToFront();
            autoText.bringToFront();
        }
        // Reparte una carta en cada paso, empezando por la mano
        class DealStep implements Runnable {
            /**
             * Index in pendingCards of the next card to deal. The last view added, on top of the
             * pile, is dealt first, and index 0, the face-up card, is dealt last.
             */
            private int remaining;
            private int seat;
            private int firstSeat;
            private Card trump;

            DealStep(int remaining, int seat, int firstSeat, Card trump) {
                this.remaining = remaining;
                this.seat = seat;
                this.firstSeat = firstSeat;
                this.trump = trump;
            }

            @Override
            public void run() {
                playSound(1);
                CardView card = pendingCards.remove(remaining);
                card.bringToFront();
                findViewById(R.id.marcador_izquierdo).bringToFront();
                findViewById(R.id.marcador_derecho).bringToFront();
                for (int i = 0; i < 4; i++) bubbles[i].bringToFront();
                if (autoMode || autoPlaying) {
                    autoTint.bringToFront();
                    autoText.bringToFront();
                }
                tableLayout.invalidate();
                // Cards go to hand slots in order; for example, remaining 39 fills slot 9-9 = 0 of
                // the first seat, and remaining 3 fills that seat's slot 9.
                int[] coord = hands[seat].positionOf(10, 9 - remaining / 4);
                int rotation = 0;
                if (seat == 1) rotation = -90;
                else if (seat == 3) rotation = 90;
                animateCard(card, coord, rotation, speedDelay * trickFactor);
                handCards[seat].add(card);
                // After 40 steps the last card reaches the seat three after the first player,
                // which is the dealer. The trump is shown, the local hand turns face up, and
                // polling resumes.
                if (remaining == 0) {
                    scoreBoard.showTrump(trump);
                    handler.postDelayed(() -> {
                        setPlayerBorder(seat, false, false);
                        humanHand.dealCards(event.getPiles()[0]);
                    }, speedDelay * collectFactor);
                    handler.postDelayed(() -> {
                        // The dealer's hand is laid out again and the seat after the dealer is
                        // highlighted as first to play.
                        hands[seat].resetCards();
                        setPlayerBorder((seat + 1) % 4, true, false);
                        runGameLoop();
                    }, speedDelay * (bubbleFactor + shortDelayFactor));
                }
                else {
                    handler.postDelayed(new DealStep(remaining - 1, (seat + 1) % 4, firstSeat, trump), speedDelay * trickFactor);
                }
            }
        }
        // The first card leaves after speedDelay, and the seat that will play first becomes the
        // turn seat.
        handler.postDelayed(new DealStep(39, firstSeat, firstSeat, event.getCard()), speedDelay);
        turnSeat = firstSeat;
    }

    private void onLocalTurn(PlayerHand event)
    {
        if (state != 5) return;
        // A PlayerHand is the local player's turn to play.
        turnSeat = 0;
        // While this seat is offline the turn is stored, so a later snapshot can replay it once
        // the seat is back.
        if (playerOffline[mySeat]) // se juega cuando vuelva a estar online
        {
            pendingRoundStart = event;
            return;
        }
        pendingRoundStart = null;

        findViewById(R.id.letrero_espera).setVisibility(View.INVISIBLE);
        // The master grants pending requests at every local turn as well as while polling.
        if (masterSeat == mySeat)
            grantOnlineRequests();
        resetHighlights();
        setPlayerBorder(0, true, false);
        if (!autoMode)
        {
            // The timer starts and selection is enabled only in manual play; automatic play never
            // shows the bar.
            startTempBar();
            playSound(3);
            humanHand.enableSelection(event.getCards(), event.getPlayer(), this);
        }
        else if (((LocalPlayer)table.getPlayer(0)).playPendingMove() != null)
            runGameLoop();
    }

    private void onCardPlayed(LeadState event)
    {
        if (state != 5) return;
        // Animates a card from its hand to the seat's slot and logs it when this device made the
        // move. The master waits 1000–1199 ms before showing moves of offline seats it plays;
        // every other move shows at once.
        int seat = event.getIndex();
        Card card = event.getCard();
        if (seat == 0)
        {
            pendingRoundStart = null;
            humanHand.resetCards();
            humanHand.showTapete();
        }
        // El master retrasa las jugadas de los jugadores offline que maneja
        int delay = isOnlineOrRequesting(mySeat) && seat != 0 && playerOffline[toAbsoluteSeat(seat)] && masterSeat == mySeat ? random.nextInt(200) + 1000 : 0;
        handler.postDelayed(() -> {
            if (state != 5) return;
            findViewById(R.id.letrero_espera).setVisibility(View.INVISIBLE);
            resetHighlights();
            setPlayerBorder(seat, true, false);
            if (matchLog.size() == logIndex) // solo se publica si aún no está en el log
            {
                int absSeat = toAbsoluteSeat(seat);
                Map<String, Object> cartaJugador = new HashMap<>();
                cartaJugador.put(getString(R.string.fs_field_contador), logIndex);
                cartaJugador.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_carta));
                cartaJugador.put(getString(R.string.fs_field_carta), card.getIndex());
                cartaJugador.put(getString(R.string.fs_field_jugador), absSeat);
                cartaJugador.put(getString(R.string.fs_field_jid), myId);
                matchLog.add(cartaJugador);
                // Only card entries trigger a save here; cante and game-end entries added since
                // the last save are written with it, because the whole list goes out.
                saveMatchLog(null);
            }
            // The turn passes to the next seat, and logIndex now covers this card whether it was
            // logged here or received.
            turnSeat = (seat + 1) % 4;
            ++logIndex;
            // Animación de la carta jugada
            if (playedCards[seat] != null) tableLayout.removeView(playedCards[seat]);
            if (seat == 0 && !autoMode) hideTempBar();
            // The hand gives up the card's view, and a fresh view starts at its position so the
            // hand can lay out its remaining cards.
            ImageView src = hands[seat].takeCard(card, true);
            playedCards[seat] = new CardView(this);
            playedCards[seat].setX(src.getX());
            playedCards[seat].setY(src.getY());
            if (seat == 1) playedCards[seat].setRotation(-90);
            if (seat == 3) playedCards[seat].setRotation(90);
            playedCards[seat].setCarta(card);
            tableLayout.addView(playedCards[seat]);
            playedCards[seat].getLayoutParams().height = cardHeight;
            playedCards[seat].getLayoutParams().width = cardWidth;
            tableLayout.removeView(src);
            // Each played card lands in its seat's slot with a random offset.
            int[] coord = new int[]{cardXs[seat]+random.nextInt(cardHeight/6), cardYs[seat]+random.nextInt(cardWidth/6)};
            animateCard(playedCards[seat], coord, 0, speedDelay * shortDelayFactor);
            // Once the animation ends, the turn highlight moves on and polling resumes.
            handler.postDelayed(() -> {
                playSound(2);
                setPlayerBorder(seat, false, false);
                setPlayerBorder((seat + 1)%4, true, false);
                runGameLoop();
            }, speedDelay * shortDelayFactor);
        }, delay);
    }

    private void onTute(HandState event)
    {
        if (state != 5) return;
        // The team sound comes first: seats 0 and 2 play 7, the others 8.
        int seat = event.getIndex();
        handler.postDelayed(() -> playSound(seat == 0 || seat == 2 ? 7 : 8), speedDelay * shortDelayFactor);
        String figura = event.getRank() == Rank.CABALLO ? "caballos" : "reyes";
        // The tute entry is logged only when this device produced it; it is saved with the next
        // saveMatchLog call.
        if (matchLog.size() == logIndex)
        {
            Map<String, Object> cartaTute = new HashMap<>();
            cartaTute.put(getString(R.string.fs_field_contador), logIndex);
            cartaTute.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_tute));
            cartaTute.put(getString(R.string.fs_field_valorCarta), event.getRank());
            cartaTute.put(getString(R.string.fs_field_jugador), toAbsoluteSeat(seat));
            cartaTute.put(getString(R.string.fs_field_jid), myId);
            matchLog.add(cartaTute);
        }
        ++logIndex;
        // The declaring hand is shown face up until the bubble pause ends.
        hands[seat].fillCards(event.getCards());
        if (seat == 0) {
            // A local tute sets the pending achievement, which the toast or an immediate sync
            // handles.
            stats.tutePending = true;
            stats.synced = false;
            showAchievementToast(getString(R.string.hito_tute_jugador_texto));
        }
        showBubble(seat, "\u00a1\u00a1\u00a1Tute de " + figura + "!!!", false);
        handler.postDelayed(() -> {
            hands[seat].resetCards();
            runGameLoop();
        }, speedDelay * bubbleFactor);
    }

    private void onFortyCante(PlayState event)
    {
        if (state != 5) return;
        // Shows a forty cante: the bubble, the score board mark and the hand face up, then logs it
        // when this device produced it.
        handler.postDelayed(() -> playSound(5), speedDelay * shortDelayFactor);
        if (showPoints) scoreBoard.setGamePoints(event.getScores());
        int seat = event.getIndex();
        showBubble(seat, "\uD83C\uDFB6 canto las cuarenta \uD83C\uDFB6", false);
        int equipo = seat % 2;
        scoreBoard.showCante(event.getSuit(), equipo, seat);
        hands[seat].fillCards(event.getCards());
        if (matchLog.size() == logIndex)
        {
            Map<String, Object> cuarenta = new HashMap<>();
            cuarenta.put(getString(R.string.fs_field_contador), logIndex);
            cuarenta.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_cante));
            cuarenta.put(getString(R.string.fs_field_palo), event.getSuit());
            cuarenta.put(getString(R.string.fs_field_cuarenta), true);
            cuarenta.put(getString(R.string.fs_field_jugador), toAbsoluteSeat(seat));
            cuarenta.put(getString(R.string.fs_field_jid), myId);
            matchLog.add(cuarenta);
        }
        ++logIndex;

        // Achievements depend on the score board's cante counts for relative seats 0 and 2: two
        // cantes by seat 0, or at least one each by seat 0 and its partner.
        if (scoreBoard.getCantes(0) == 2) {
            stats.twoCantesPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_dos_canticos_jugador_texto));
        }
        if (scoreBoard.getCantes(0) > 0 && scoreBoard.getCantes(2) > 0) {
            stats.twoTenorsPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_dos_tenores_texto));
        }
        // Only the local seat's cantes count towards its statistics, and a forty also counts
        // towards the forties achievement.
        if (seat == 0) {
            stats.playerCantes++; stats.unsentCantes++; stats.unsentForties++; stats.synced = false;
        }
        handler.postDelayed(() -> {
            hands[seat].resetCards();
            runGameLoop();
        }, speedDelay * bubbleFactor);
    }

    private void onTwentyCante(TrickState event)
    {
        if (state != 5) return;
        // Same flow as the forty cante, logged with cuarenta false; it does not add to the forties
        // counter.
        handler.postDelayed(() -> playSound(5), speedDelay * shortDelayFactor);
        if (showPoints) scoreBoard.setGamePoints(event.getScores());
        int seat = event.getIndex();
        showBubble(seat, "\uD83C\uDFB6 canto veinte en "+event.getSuit()+" \uD83C\uDFB6", false);
        int equipo = seat % 2;
        scoreBoard.showCante(event.getSuit(), equipo, seat);
        hands[seat].fillCards(event.getCards());
        if (matchLog.size() == logIndex)
        {
            Map<String, Object> inclinacion = new HashMap<>();
            inclinacion.put(getString(R.string.fs_field_contador), logIndex);
            inclinacion.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_cante));
            inclinacion.put(getString(R.string.fs_field_palo), event.getSuit());
            inclinacion.put(getString(R.string.fs_field_cuarenta), false);
            inclinacion.put(getString(R.string.fs_field_jugador), toAbsoluteSeat(seat));
            inclinacion.put(getString(R.string.fs_field_jid), myId);
            matchLog.add(inclinacion);
        }
        ++logIndex;

        if (scoreBoard.getCantes(0) == 2) {
            stats.twoCantesPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_dos_canticos_jugador_texto));
        }
        if (scoreBoard.getCantes(0) > 0 && scoreBoard.getCantes(2) > 0) {
            stats.twoTenorsPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_dos_tenores_texto));
        }
        if (seat == 0) {
            stats.playerCantes++; stats.unsentCantes++; stats.synced = false;
        }
        handler.postDelayed(() -> {
            hands[seat].resetCards();
            runGameLoop();
        }, speedDelay * bubbleFactor);
    }

    private void onTrickWon(TallyState event)
    {
        if (state != 5) return;
        // The trick winner becomes the turn seat, and its border is highlighted before the cards
        // move.
        turnSeat = event.getIndex();
        resetHighlights();
        setPlayerBorder(turnSeat, true, false);
        // Animación de la baza hacia el ganador
        handler.postDelayed(() -> {
            playSound(4);
            int[] coord = new int[]{sideX[event.getIndex()], sideY[event.getIndex()]};
            // All four played views fly to the winner's off-table side over speedDelay*18;
            // clearTable removes them at the next deal.
            for (int i = 0; i < 4; i++) animateCard(playedCards[i], coord, 0, speedDelay * longDelayFactor);
            if (showPoints) scoreBoard.setGamePoints(event.getScores());
        }, speedDelay * shortDelayFactor);
        handler.postDelayed(this::runGameLoop, speedDelay * (longDelayFactor + shortDelayFactor));
    }

    private void onGameEnd(SeatState event)
    {
        if (state != 5) return;
        RoundScorer scorer = event.getScorer();
        int equipo = scorer.getWinnerIndex();

        // Actualiza puntuaciones
        if (scorer.isGameWon()) scores[equipo] += 2;
        else ++scores[equipo];

        clearTable();
        resetHighlights();

        ScoreMarkerView mv = new ScoreMarkerView(this);
        mv.setMarcador(scorer);

        int repartidor = (dealerSeat + 1)%4, endRepartidor = (dealerSeat + 2)%4; // Siguiente repartidor y su compañero
        // This device must deal next if it is online and the next dealer is its own seat, or an
        // offline seat it plays as master. It is also involved when the local player is the next
        // dealer's partner.
        boolean repartidorLocal = isOnlineOrRequesting(mySeat) && (repartidor == 0 || playerOffline[toAbsoluteSeat(repartidor)] && masterSeat == mySeat);
        boolean endRepartidorLocal = endRepartidor == 0;

        // The winning team is logged in absolute order; for example, with mySeat 1 a local win,
        // equipo 0, is logged as team 1.
        int jred = mySeat == 0 || mySeat == 2 ? equipo : (equipo + 1)%2;

        if (matchLog.size() == logIndex) {
            Map<String, Object> cartaJuego = new HashMap<>();
            cartaJuego.put(getString(R.string.fs_field_contador), logIndex);
            cartaJuego.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_finJuego));
            cartaJuego.put(getString(R.string.fs_field_esDoble), scorer.isGameWon());
            cartaJuego.put(getString(R.string.fs_field_eqGanador), jred);
            cartaJuego.put(getString(R.string.fs_field_jid), myId);
            matchLog.add(cartaJuego);
        }

        if (event.isMatchOver())
        {
            // Only the master closes the match: it logs the match end with the winning absolute
            // team and saves totals and the terminada status in one transaction.
            if (masterSeat == mySeat)
            {
                ++logIndex;
                int j1 = mySeat == 0 || mySeat == 2 ? 0 : 1; int j2 = (j1 + 1) % 2;
                int gparti = scores[j1] > scores[j2] ? 0 : 1;
                Map<String,Object> finPartida = new HashMap<>();
                finPartida.put(getString(R.string.fs_field_contador), logIndex);
                finPartida.put(getString(R.string.fs_field_tipo), getString(R.string.fs_value_finPartida));
                finPartida.put(getString(R.string.fs_field_eqGanador), gparti);
                finPartida.put(getString(R.string.fs_field_jid), myId);
                matchLog.add(finPartida);
                List<Pair<String,Object>> toUp = new ArrayList<>();
                toUp.add(new Pair<>(getString(R.string.fs_field_juegos0), scores[j1]));
                toUp.add(new Pair<>(getString(R.string.fs_field_juegos1), scores[j2]));
                toUp.add(new Pair<>(getString(R.string.fs_field_estado), getString(R.string.fs_value_terminada)));
                saveMatchLog(toUp);
            }
        }
        ++logIndex; // Debe situarse tras saveMatchLog

        // Estadísticas del juego
        if (equipo == 0) {
            stats.gameWins+=1; if (scorer.isGameWon()) stats.doubleGameWins+=1;
            if (scorer.getDeclaredRanks().size() > 0) stats.goodTutes+=1;
            else {
                stats.pointsInWonGames += scorer.getTotalPoints((Team) scorer.getTeams().get(0)); stats.opponentPointsInWonGames += scorer.getTotalPoints((Team) scorer.getTeams().get(1));
                stats.goodSingsInWonGames += scorer.countDeclarations((Team) scorer.getTeams().get(0)); stats.badSingsInWonGames += scorer.countDeclarations((Team) scorer.getTeams().get(1));
                if (scorer.hasTrumpDeclaration((Team) scorer.getTeams().get(0))) stats.goodFortiesInWonGames+=1;
                if (scorer.hasTrumpDeclaration((Team) scorer.getTeams().get(1))) stats.badFortiesInWonGames+=1;
            }
        }
        else {
            stats.gameLosses+=1; if (scorer.isGameWon()) stats.doubleGameLosses+=1;
            if (scorer.getDeclaredRanks().size() > 0) stats.badTutes+=1;
            else {
                stats.pointsInLostGames += scorer.getTotalPoints((Team) scorer.getTeams().get(0)); stats.opponentPointsInLostGames += scorer.getTotalPoints((Team) scorer.getTeams().get(1));
                stats.goodSingsInLostGames += scorer.countDeclarations((Team) scorer.getTeams().get(0)); stats.badSingsInLostGames += scorer.countDeclarations((Team) scorer.getTeams().get(1));
                if (scorer.hasTrumpDeclaration((Team) scorer.getTeams().get(0))) stats.goodFortiesInLostGames+=1;
                if (scorer.hasTrumpDeclaration((Team) scorer.getTeams().get(1))) stats.badFortiesInLostGames+=1;
            }
        }

        // A blank game is one that ends without a tute and with the losing team at 0 points.
        if (equipo == 0 && scorer.getTotalPoints((Team) scorer.getTeams().get(1)) == 0 && scorer.getDeclaredRanks().size() == 0) {
            stats.whitewashGameWonPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_hacer_juego_blanco_texto));
        }
        if (equipo == 1 && scorer.getTotalPoints((Team) scorer.getTeams().get(0)) == 0 && scorer.getDeclaredRanks().size() == 0) {
            stats.whitewashGameLostPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_sufrir_juego_blanco_texto));
        }
        if (equipo == 0 && scorer.getTotalPoints((Team) scorer.getTeams().get(0)) >= 160) {
            stats.points160Pending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_puntos_ciento_sesenta_texto));
        }
        if (equipo == 0 && scorer.getTotalPoints((Team) scorer.getTeams().get(0)) == scorer.getTotalPoints((Team) scorer.getTeams().get(1))) {
            stats.tiedPointsWinPending = true; stats.synced = false;
            showAchievementToast(getString(R.string.hito_ganar_empate_puntos_texto));
        }
        if (scorer.getTotalPoints((Team) scorer.getTeams().get(0)) > stats.bestGamePoints) {
            stats.bestGamePoints = scorer.getTotalPoints((Team) scorer.getTeams().get(0)); stats.synced = false;
        }

        // The bubble goes to a random seat of the winning team; for example, equipo 1 gives seat 1
        // or 3.
        int jpiedra = random.nextInt(2)*2 + equipo;
        String mensaje;
        if (scorer.isGameWon()) {
            String[] mensajes = getResources().getStringArray(R.array.frases_juego_doble);
            mensaje = mensajes[random.nextInt(mensajes.length)];
        }
        else if (scorer.getTotalPoints((Team) scorer.getTeams().get(0)) - scorer.getTotalPoints((Team) scorer.getTeams().get(1)) < 15
                && scorer.getTotalPoints((Team) scorer.getTeams().get(1)) - scorer.getTotalPoints((Team) scorer.getTeams().get(0)) < 15) {
            String[] mensajes = getResources().getStringArray(R.array.frases_juego_ajustado);
            mensaje = mensajes[random.nextInt(mensajes.length)];
        }
        else {
            String[] mensajes = getResources().getStringArray(R.array.frases_juego_normal);
            mensaje = mensajes[random.nextInt(mensajes.length)];
        }
        showBubble(jpiedra, mensaje, true);
        // The score dialog opens 2 s later; the delayed step below dismisses it.
        dialog = new AlertDialog.Builder(this)
                .setTitle("Los " + GameSettings.getInstance().getTeamNames()[equipo] + " ganan el juego")
                .setView(mv)
                .setCancelable(false)
                .create();

        handler.postDelayed(() -> {
            if (!isFinishing()) {
                dialog.show();
                playSound(6);
            }
        }, 2000);

        // Anuncio entre juegos solo si el siguiente reparto no depende de este dispositivo
        boolean mayAd = !event.isMatchOver() && !repartidorLocal && !endRepartidorLocal && canShowAd(true) && interstitialAd.isLoaded();
        // Before an ad this seat goes offline through a forced write and stops listening, so
        // others play for it. State 0 makes the handlers ignore further events, and onResume later
        // resumes the match through resumePending.
        if (mayAd) {
            pendingOffline = true;
            flushStatusChanges(true);
            if (matchListener != null) { matchListener.remove(); matchListener = null; }
            state = 0;
        }
        // The ad shows after 3 s; otherwise the score dialog stays for 9 s before play continues.
        int tAnuncio = mayAd ? 3000 : 9000;

        handler.postDelayed(() -> {
            if (!isFinishing()) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                dialog = null;
                scoreBoard.setTeamScores(scores);
                if (mayAd)
                    showInterstitial();
                else runGameLoop();
            }
        }, tAnuncio);
    }

    private void onMatchEnd(PlayerName event)
    {
        if (state != 5) return;
        scoreBoard.reset(); scoreBoard.clearTrump();
        if (showPoints) scoreBoard.clearScores();
        state = 6;
        // The match counts as won when the winner's name equals the local team's name.
        boolean win = event.getName().equals(GameSettings.getInstance().getTeamNames()[0]);
        Resources resources = getResources();
        String mensaje;
        if (win) {
            String[] mensajes = resources.getStringArray(R.array.mensajes_fin_partida_ganar);
            mensaje = mensajes[random.nextInt(mensajes.length)];
        }
        else {
            String[] mensajes = resources.getStringArray(R.array.mensajes_fin_partida_perder);
            mensaje = mensajes[random.nextInt(mensajes.length)];
        }
        String mensajeDialog = mensaje.replace("thumbup", "\uD83D\uDC4D");
        mensajeDialog = mensajeDialog.replace("thumbdown", "\uD83D\uDC4E");
        mensajeDialog = mensajeDialog.replace("fist", "\uD83D\uDC4A");
        Bundle bundle = new Bundle();
        bundle.putBoolean("gana", win);
        analytics.logEvent("fin_partida_red", bundle);
        // A random seat of the winning team speaks, and its partner's bubble is hidden.
        int jpiedra = win ? 0 + random.nextInt(2)*2 : 1 + random.nextInt(2)*2;
        String[] mensajes = getResources().getStringArray(R.array.frases_fin_partida);
        String mensaje_juego = mensajes[random.nextInt(mensajes.length)];
        showBubble(jpiedra, mensaje_juego, true);
        hideBubble((jpiedra+2)%4);
        if (win) stats.networkWins += 1;
        else stats.networkLosses += 1;
        // Marks a streak achievement so the dialog waits 1000 ms longer.
        int grande = 0;
        if (win) {
            stats.onlineMatchWins += 1;
            stats.unsentWins += 1;
            ++stats.winStreak;
            if (stats.winStreak == 5) {
                stats.streak5Pending = true; stats.synced = false;
                showAchievementToast(getString(R.string.hito_racha_cinco_texto));
                grande = 1;
            }
            else if (stats.winStreak == 10) {
                stats.streak10Pending = true; stats.synced = false;
                showAchievementToast(getString(R.string.hito_racha_diez_texto));
                grande = 1;
            }
            else if (stats.winStreak == 20) {
                stats.streak20Pending = true; stats.synced = false;
                showAchievementToast(getString(R.string.hito_racha_veinte_texto));
                grande = 1;
            }
        } else {
            stats.onlineMatchLosses += 1;
            stats.winStreak = 0;
        }
        // Match results and streak achievements are sent and the stats saved at once.
        syncAchievements();
        // A banner loads into the result layout, and its container is hidden again if loading
        // fails.
        View victoryLayout = LayoutInflater.from(getBaseContext()).inflate(R.layout.layout_fin_partida_online, tableLayout, false);
        AdView adView = new AdView(this);
        adView.setAdSize(new AdSize(getResources().getInteger(R.integer.ancho_banner_dp),
                getResources().getInteger(R.integer.alto_banner_dp)));
        adView.setAdUnitId(getString(R.string.ad_banner_juego_id));
        FrameLayout container = victoryLayout.findViewById(R.id.container_banner);
        container.removeAllViews();
        container.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                container.setVisibility(View.GONE);
            }
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }
        });
        ((TextView)victoryLayout.findViewById(R.id.texto_resultado)).setText(mensajeDialog);
        // Two different statistics lines are picked at random by removing each one from the list.
        List<String> stat_list = stats.describeStats();
        String stat0 = stat_list.remove(random.nextInt(stat_list.size()));
        String stat1 = stat_list.remove(random.nextInt(stat_list.size()));
        ((TextView)victoryLayout.findViewById(R.id.dato_estad0)).setText(stat0);
        ((TextView)victoryLayout.findViewById(R.id.dato_estad1)).setText(stat1);
        // The match is over for this device: it stops listening and removes the match id from the
        // player document.
        if (matchListener != null) {matchListener.remove(); matchListener = null;}
        Map<String, Object> jugador = new HashMap<>();
        jugador.put(getString(R.string.fs_field_idPartida), FieldValue.delete());
        db.collection("jugadores").document(myId).update(jugador);
        matchId = null;
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.fin_partida)
                .setView(victoryLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (di, whichButton) -> {
                    dialog = null;
                    if (canShowAd(false) && interstitialAd.isLoaded()) showInterstitial();
                    for (int j = 0; j < 4; j++) hideBubble (j);
                    updateScreenForState();
                })
                .setNegativeButton(R.string.boton_mas_estad, (di, whichButton) -> {
                    // The more-statistics button opens statistics after the ad closes, or directly
                    // when no ad shows, and then closes this screen.
                    dialog = null;
                    openStatsAfterAd = true;
                    if (canShowAd(false) && interstitialAd.isLoaded())
                        showInterstitial();
                    else startActivity(new Intent(this, EstadActivity.class));
                    finish();
                })
                .create();
        autoText.setVisibility(View.INVISIBLE);
        autoTint.setVisibility(View.INVISIBLE);
        int tdoni = bubbleDuration;
        if (grande == 1) tdoni += 1000;
        handler.postDelayed(() -> {
            if (!isFinishing()) {
                dialog.show();
                if (soundEnabledFlag) playSound(win ? 7 : 8);
            }
        }, tdoni);
    }

    private void hideBubble (int relativeSeat) {
        // Runs from the view's message queue, after any show posted earlier for the same bubble.
        bubbles[relativeSeat].post(() -> {
            bubbles[relativeSeat].setVisibility(View.GONE);
            bubbles[relativeSeat].setText("");
        });
    }

    private void showBubble(int relativeSeat, String msg, boolean limpiarBocadillos) {
        // Unless keep is requested, the bubble hides itself after bubbleDuration ms.
        bubbles[relativeSeat].setText(msg);
        bubbles[relativeSeat].post(() -> bubbles[relativeSeat].setVisibility(View.VISIBLE));
        bubbles[relativeSeat].bringToFront();
        if (!limpiarBocadillos)
            handler.postDelayed(() -> hideBubble(relativeSeat), bubbleDuration);
    }

    private void resetHighlights() {
        for (int i=0;i<4;i++) setPlayerBorder(i, false, false);
    }

    /**
     * Marks the mano seat with the pista_mano drawable looked up by name; resource 0 clears the
     * others.
     */
    private void highlightHand(int relativeId) {
        for (int i=0;i<4;i++)
        {
            if (relativeId == i) {
                int idMano = getResources().getIdentifier("pista_mano", "drawable", getPackageName());
                borders[i].setImageResource(idMano);
            }
            else borders[i].setImageResource(0);
        }
    }

    private void setPlayerBorder(int relativeSeat, boolean actualTurn, boolean postre) {
        // A turn highlight wins over the dealer highlight; otherwise the normal border is used.
        if (actualTurn) borders[relativeSeat].setBackgroundResource(R.drawable.shape_borde_turno);
        else if (postre) borders[relativeSeat].setBackgroundResource(R.drawable.shape_borde_postre);
        else borders[relativeSeat].setBackgroundResource(R.drawable.shape_borde_normal);
    }

    private void showAchievementToast(String achievementText) {
        // Without an account a toast names the achievement; with one, syncAchievements unlocks it
        // and the games client shows its own popup over the table.
        if (account == null) Toast.makeText(this, "Hito: " + achievementText, Toast.LENGTH_LONG).show();
        else syncAchievements();
    }

    private void syncAchievements() {
        // Unlocks every pending achievement and clears its flag, adds unsent counts to incremental
        // achievements and then zeroes them, and submits leaderboard scores. Stats are saved
        // whether or not an account is present.
        if (account != null) {
            Games.getGamesClient(this, account).setViewForPopups(findViewById(R.id.mesa));
            if (stats.tutePending) { // tute jugador
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_tute_jugador));
                stats.tutePending = false;
            }
            if (stats.twoCantesPending) { // dos cánticos en el mismo juego
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_dos_canticos_jugador));
                stats.twoCantesPending = false;
            }
            if (stats.twoTenorsPending) { // dos tenores
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_dos_tenores));
                stats.twoTenorsPending = false;
            }
            if (stats.streak5Pending) { // racha de 5
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_cinco));
                stats.streak5Pending = false;
            }
            if (stats.streak10Pending) { // racha de 10
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_diez));
                stats.streak10Pending = false;
            }
            if (stats.streak20Pending) { // racha de 20
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_veinte));
                stats.streak20Pending = false;
            }
            if (stats.whitewashMatchWonPending) { // partida blanco a favor
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_hacer_partida_blanco));
                stats.whitewashMatchWonPending = false;
            }
            if (stats.whitewashGameWonPending) { // juego blanco a favor
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_hacer_juego_blanco));
                stats.whitewashGameWonPending = false;
            }
            if (stats.whitewashMatchLostPending) { // partida blanco en contra
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_sufrir_partida_blanco));
                stats.whitewashMatchLostPending = false;
            }
            if (stats.whitewashGameLostPending) { // juego blanco en contra
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_sufrir_juego_blanco));
                stats.whitewashGameLostPending = false;
            }
            if (stats.tiedPointsWinPending) { // ganar con empate de puntos
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_ganar_empate_puntos));
                stats.tiedPointsWinPending = false;
            }
            if (stats.points160Pending) { // ganar con ciento sesenta o mas
                Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_puntos_ciento_sesenta));
                stats.points160Pending = false;
            }

            // The same unsent win count feeds all four win-count achievements.
            if (stats.unsentWins > 0) { // ganar 20, 100, 500 y 2500 partidas
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_veinte_partidas), stats.unsentWins);
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_cien_partidas), stats.unsentWins);
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_quinientas_partidas), stats.unsentWins);
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_dosmilquinientas_partidas), stats.unsentWins);
                stats.unsentWins = 0;
            }
            if (stats.unsentCantes > 0) { // 100 cantes
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_cien_canticos), stats.unsentCantes);
                stats.unsentCantes = 0;
            }
            if (stats.unsentForties > 0) { // 40 cuarentas
                Games.getAchievementsClient(this, account).increment(getString(R.string.hito_cuarenta_cuarenta), stats.unsentForties);
                stats.unsentForties = 0;
            }
            // Network leaderboards are submitted only once at least one online match has been
            // played.
            if (stats.onlineMatchWins + stats.onlineMatchLosses > 0)
                Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_victorias_tute_en_red), stats.onlineMatchWins);
            if (stats.individualPoints > 0)
                Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_puntuaciones_tute_individual), stats.individualPoints);
            if (stats.onlineMatchWins + stats.onlineMatchLosses > 0)
                Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_derrotas_tute_en_red), stats.onlineMatchLosses);
            if (stats.individualMatchWins + stats.individualMatchLosses > 0)
                Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_derrotas_tute_individual), stats.individualMatchLosses);
            Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_cantes), stats.playerCantes);
            Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_puntuacion_mejor_juego), stats.bestGamePoints);
            stats.synced = true;
        }
        stats.save(this);
    }

    private void startTempBar() {
        // Restarts the count at zero and shows a full bar before the first tick.
        timerProgress = 0;
        updateTimerBar();
        findViewById(R.id.barra_temp).setVisibility(View.VISIBLE);
        findViewById(R.id.fondo_barra_temp).setVisibility(View.VISIBLE);
        findViewById(R.id.borde_barra_temp).setVisibility(View.VISIBLE);
        handler.postDelayed(timerRunnable, TIMER_TICK);
    }

    private void showHelp() {
        // Help text inside a scroll view so long text fits the dialog.
        String info = getString(R.string.ayuda_online);
        final ScrollView viewInfo = new ScrollView(this);
        final TextView mensaje = new TextView(this);
        mensaje.setText(info);
        mensaje.setPadding(25,0,25,0);
        viewInfo.addView(mensaje);
        dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.titulo_ayuda_red))
                .setView(viewInfo)
                .setPositiveButton(R.string.ok, (di, whichButton) -> dialog = null)
                .create();
        if (!isFinishing())
            dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the menu buttons listed in botones_menu.
        switch(view.getId()) {
            case R.id.boton_volver:
                finish();
                break;
            case R.id.boton_rapida:
                // Starting a quick match while a match id is known abandons it and records a loss.
                if (matchId != null) {
                    analytics.logEvent("abandonar_partida_red", null);
                    stats.winStreak = 0; stats.onlineMatchLosses++;
                    stats.networkAbandons++;
                    matchId = null;
                }
                state = 3;
                joinQueue();
                analytics.logEvent("iniciar_partida_rapida", null);
                break;
            case R.id.boton_invitar:
                state = 2;
                updateScreenForState();
                actualizarContInvitaciones();
                break;
            // The minute buttons change the value, and actualizarContInvitaciones clamps it.
            case R.id.boton_mininvs_menos:  inviteMinutes--;
                actualizarContInvitaciones();
                break;
            case R.id.boton_mininvs_mas:  inviteMinutes++;
                actualizarContInvitaciones();
                break;
            case R.id.boton_compartir_enlace:
                // The invitation link carries this player's id; an invited device reads it back as
                // the inviter in onResume.
                Uri uri = Uri.parse(getString(R.string.ed_uri_inv) + myId);
                SharedPreferences savedSharedPref = getSharedPreferences("online", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = savedSharedPref.edit();
                editor.putInt("mininvs", inviteMinutes);
                editor.apply();
                DynamicLink.Builder linkBuilder = FirebaseDynamicLinks.getInstance().createDynamicLink();
                linkBuilder.setLink(uri);
                linkBuilder.setDomainUriPrefix(getString(R.string.ed_dom_pref));
                linkBuilder.setIosParameters(new DynamicLink.IosParameters.Builder(getString(R.string.ed_ios_tute)).build());
                DynamicLink.AndroidParameters.Builder androidParams = new DynamicLink.AndroidParameters.Builder(getString(R.string.ed_android_tute));
                androidParams.setMinimumVersion(27);
                linkBuilder.setAndroidParameters(androidParams.build());
                DynamicLink.SocialMetaTagParameters.Builder socialParams = new DynamicLink.SocialMetaTagParameters.Builder();
                socialParams.setTitle(getString(R.string.ed_titulo));
                socialParams.setDescription(userName + getString(R.string.ed_descripcion));
                socialParams.setImageUrl(Uri.parse(getString(R.string.ed_url_foto_tute)));
                linkBuilder.setSocialMetaTagParameters(socialParams.build());
                // The reply is used only if the invite menu is still open. A short link makes this
                // player the organiser, joins the queue and opens the share chooser.
                linkBuilder.buildShortDynamicLink(2).addOnCompleteListener(this, task -> {
                    if (state == 2) {
                        if (task.isSuccessful()) {
                            Uri shortLink = Objects.requireNonNull(task.getResult()).getShortLink();
                            if (shortLink != null) {
                                analytics.logEvent("invitar_amigos", null);
                                if (matchId != null) {
                                    analytics.logEvent("abandonar_partida_red", null);
                                    stats.winStreak = 0;
                                    stats.onlineMatchLosses++;
                                    stats.networkAbandons++;
                                    matchId = null;
                                }
                                inviterId = myId;
                                isInviter = true;
                                joinQueue();
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ed_titulo));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, userName + getString(R.string.ed_descripcion) + ": " + shortLink.toString());
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.ed_comparte)));
                            }
                        } else {
                            state = 1;
                            updateScreenForState();
                            showDialog((String) getText(R.string.error_creacion_enlace), false);
                        }
                    }
                });
                break;

            case R.id.boton_info:
                showHelp();
                break;

            case R.id.boton_continuar_partida:
                // Continue resumes the stored match, showing the start wait screen first.
                state = 4;
                updateScreenForState();
                resumeMatch();
                break;
        }
    } // onClick


    ///// ACTIVITY CALLBACKS /////////////////////////////////////////////////////////////////////////////////

    @Override protected void onPause() {
        super.onPause();
        // Saves the foreground time since the last ad, so canShowAd does not count the time spent
        // paused.
        Date actual = new Date();
        long actualInt = elapsedBeforePause + actual.getTime() - lastAdShownTime.getTime(); // tiempo total desde el último anuncio
        elapsedBeforePause = actualInt;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the dismiss is guarded by the if; the field is set to null in every case.
        if (dialog != null) dialog.dismiss(); dialog = null;
        autoMode = false;
        // The ad timer restarts at resume, and elapsedBeforePause carries the earlier time. For
        // example, 100 s before a pause plus 121 s after resuming passes the 220 s interval.
        lastAdShownTime = new Date();
        // Leaving with a known match makes the next checkActiveMatch resume it.
        resumePending = matchId != null;
        for (int i = 0; i < 4; i++) hideBubble(i);
        clearTable();
        state = 0;
        updateScreenForState();
        // Sign-in leads to signInWithGoogle, then checkActiveMatch, which picks the next screen.
        signInClient.silentSignIn()
            .addOnCompleteListener(this, task -> {
                if (task.isSuccessful()) signInWithGoogle(Objects.requireNonNull(task.getResult()));
                else onSignInFailed();
            });
        Intent intent = getIntent();
        // The extra marks the link as used, so later resumes of the same intent do not join the
        // queue again.
        if (!intent.getBooleanExtra("ENLACE_CONSUMIDO", false))
        {
            FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, pendingdata -> {
                    if (pendingdata != null) {
                        Uri deepLink = pendingdata.getLink();
                        if (deepLink != null) {
                            String inviter = deepLink.getQueryParameter(getString(R.string.ed_inv));
                            if (inviter != null) {
                                intent.putExtra("ENLACE_CONSUMIDO", true);
                                inviterId = inviter;
                                isInviter = true;
                            }
                        }
                    }
                });
        }
        loadInterstitial();
    } // onResume

    @Override
    public void onBackPressed() {
        // In the invite menu, Back returns to the main menu instead of leaving.
        if (state == 2) { // botonera invitar
            state = 1;
            updateScreenForState();
        }
        else {
            // Pending animations and polling are cancelled before leaving, and a short-interval ad
            // shows if it is due.
            handler.removeCallbacksAndMessages(null);
            if (canShowAd(false)) showInterstitial();
            super.onBackPressed();
        }
    }

    @Override public void onStop () {
        // Stops keeping the screen on, cancels every posted task, dismisses the dialog, syncs
        // achievements and removes both listeners before handling the state.
        super.onStop();
        allowScreenSleep();
        handler.removeCallbacksAndMessages(null);

        if (dialog != null) dialog.dismiss();

        syncAchievements();

        if (invitesListener != null) { invitesListener.remove(); invitesListener = null; }
        if (matchListener != null) { matchListener.remove(); matchListener = null; }

        // Leaving from the menu forgets the match id.
        if (state == 1) matchId = null;
        // Leaving during play marks the local seat offline with a forced write. Remote seats stop
        // being automatic, since this device no longer drives them. While it waits to come back
        // online no table has been built yet.
        if (state == 5) { // al salir jugando, el jugador queda offline
            int local = mySeat;
            playerOffline[local] = true;
            playerRequesting[local] = false;
            if (table != null) for (int i=1; i < 4; i++)
            {
                RemotePlayer remotePlayer = (RemotePlayer)table.getPlayer(i);
                remotePlayer.setAutomatic(false);
            }
            List<Pair<Integer,String>> update = new ArrayList<>();
            update.add(new Pair<>(mySeat, getString(R.string.fs_value_offline)));
            writeMatchUpdate(update,null,true);
        }
        // Leaving while queued removes the queue entry and drops the invitation.
        if (state == 3) {
            db.collection(getString(R.string.fs_col_cola)).document(myId).delete();
            inviterId = null;
            isInviter = false;
        }
        // Leaving after the match ended removes the match id from the player document.
        if (state == 6) {
            if (matchId != null) {
                Map<String, Object> jugador = new HashMap<>();
                jugador.put(getString(R.string.fs_field_idPartida), FieldValue.delete());
                db.collection("jugadores").document(myId).update(jugador);
                matchId = null;
            }
        }
        // Every state but the invite menu becomes 0, the waiting screen used during resume.
        if (state != 2)
            state = 0;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Frees the sound pool's loaded samples.
        soundPool.release();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tute_online);
        // An invitation passed in the intent sets the inviter, so checkActiveMatch joins the queue
        // after sign-in.
        inviterId = getIntent().getStringExtra ("INVITATION");
        if (inviterId != null) isInviter = true;
        state = 0;
        updateScreenForState();
        analytics = FirebaseAnalytics.getInstance(this);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);
        stats = new GameStats(); stats.load(this);
        handler = new Handler();
        random = new Random();
        // Builds the shared settings instance that the engine start reads through
        // GameSettings.getInstance().
        new GameSettings(this,true);
        bindViews();
        initSounds();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId((String)getResources().getText(R.string.ad_tute_online_int_unit_id));
        // Each tick adds 80 ms and redraws the bar. Past the limit, the screen switches to
        // automatic mode: selection is removed, the overlay is shown, and the engine's pending
        // move is played.
        timerRunnable = new Runnable() {
            public void run() {
                timerProgress += TIMER_TICK;
                updateTimerBar();
                if (timerProgress > MAX_TIMER) { // tiempo agotado: pasa a modo automático
                    autoMode = true;
                    hideTempBar();
                    humanHand.resetCards();
                    humanHand.showTapete();
                    autoText.setText(R.string.modo_automatico);
                    autoText.setVisibility(View.VISIBLE);
                    autoTint.setVisibility(View.VISIBLE);
                    autoTint.bringToFront();
                    autoText.bringToFront();
                    for (int i = 1; i < 4; i++) if (playedCards[i] != null) playedCards[i].bringToFront();
                    // Tapping the tint leaves automatic mode at once; the listener removes itself
                    // so only one tap counts.
                    autoTint.setOnClickListener(view -> {
                        autoTint.setOnClickListener(null);
                        autoMode = false;
                        autoText.setVisibility(View.INVISIBLE);
                        autoTint.setVisibility(View.INVISIBLE);
                    });
                    if (((LocalPlayer)table.getPlayer(0)).playPendingMove() != null)
                        runGameLoop();
                } else handler.postDelayed(this, TIMER_TICK);
            }
        };

        // Runs once the views have real sizes: stores the bar's full height and computes the card
        // positions.
        tapeteLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tapeteView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                View fondoBarra = findViewById(R.id.fondo_barra_temp);
                timerMaxHeight = fondoBarra.getHeight();
                computeSeatPositions();
            }
        });

        for (int cod_boton: botones_menu) findViewById(cod_boton).setOnClickListener(this);
    } // onCreate

}
