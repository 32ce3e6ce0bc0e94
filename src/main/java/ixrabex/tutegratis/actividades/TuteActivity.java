/*
 * Runs one human-versus-three-computer card match on screen and keeps its statistics, achievements
 * and ads around it. After the felt is laid out, computeLayout fixes the seat positions and
 * startGame builds a GameTable with a LocalPlayer at seat 0 and RemotePlayers at seats 1 to 3.
 * Once the last sound has loaded, the event pump onRoundEnd starts. It polls one GameSnapshot at a
 * time and passes it by type to a handler, which animates the event through Handler delays scaled
 * by paceFactor and then schedules the next pump call. Match results go into GameStats, which
 * syncPlayGames sends to Google Play Games when the player is signed in. The dealer and game
 * counts are saved so a later launch can resume the match. Banner, interstitial and rewarded ads
 * are loaded around rounds, and closing an interstitial during a match restarts the pump.
 */
package ixrabex.tutegratis.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.tute.cards.Card;
import app.tute.cards.Deck;
import app.tute.cards.Rank;
import app.game.PlayState;
import app.game.HandState;
import app.game.SeatState;
import app.game.PlayerName;
import app.game.PileCard;
import app.game.DealState;
import app.game.PlayerAction;
import app.game.GameSnapshot;
import app.game.RoundListener;
import app.game.PileSet;
import app.game.PlayerHand;
import app.game.DeckState;
import app.game.TallyState;
import app.game.LeadState;
import app.game.TrickState;
import app.view.CardView;
import app.view.CardRowLayout;
import app.view.CardLayout;
import app.view.TapeteLayout;
import app.view.ScoreBoard;
import app.view.ScoreMarkerView;
import app.tute.engine.RoundScorer;
import app.tute.engine.GameTable;
import app.tute.engine.GameSettings;

import ixrabex.tutegratis.R;
import ixrabex.tutegratis.jugadores.LocalPlayer;
import ixrabex.tutegratis.jugadores.AbstractPlayer;
import ixrabex.tutegratis.jugadores.RemotePlayer;
import ixrabex.tutegratis.jugadores.Team;
import app.game2.GameStats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Implements RoundListener only through onRoundEnd, which is both the callback the game components
 * call back into and the pump that each handler below reschedules.
 */
public class TuteActivity extends Activity implements RoundListener {

    // Factores que determinan las pausas entre animaciones
    // (se multiplican por paceFactor)
    private int moveFactor = 2; // Mover una carta
    /**
     * Besides spacing turns, half of turnFactor times paceFactor becomes each hand layout's
     * animation delay in handleMatchStart.
     */
    private int turnFactor = 8; // Jugar un turno
    private int flyFactor = 15; // Repartir una carta
    /**
     * Package-private; it sets how long collected trick cards take to fly away and how long the
     * pump waits after an offer is declined.
     */
    int pauseFactor = 18;       // Recoger la baza
    private int endFactor = 28; // Finalizar una jugada (cante, tute)

    private int bubbleDelayMs = 1000; // milisegundos recomendados para lectura del bocadillo
    /**
     * Time before a bubble shown without skipClean is hidden again, and the base wait before the
     * final match dialog appears.
     */
    private int bubbleTimeoutMs = 3000;

    /**
     * Milliseconds per factor unit, so every delay is paceFactor times a factor. It stays 0 until
     * the first DealState sets it from GameSettings, so pump retries on an empty queue are posted
     * with no delay until then. The config dialog sets it to max_rapidez minus the slider
     * position, so a higher slider gives shorter delays.
     */
    int paceFactor;
    /**
     * Set to false each time a rewarded ad is about to be shown.
     */
    boolean rewardRequested;
    /**
     * Seat of the current dealer. handleDeal sets it, handleRoundEnd moves it one seat on, and it
     * is saved in onStop and onSaveInstanceState so a resumed match deals from it.
     */
    private int dealer;
    /**
     * Games won per team, index 0 for the human's team and 1 for the other. A DealState replaces
     * it, and each round end adds 1 or 2 to the winner.
     */
    private int[] gameCounts;
    private RelativeLayout table;
    private RelativeLayout feltLayout;
    private ImageView feltView;
    /**
     * One view per seat for the card that seat has on the table. A seat's next play removes its
     * old view first.
     */
    private CardView[] tableCards;
    /**
     * The 40 views of the deal pile. Index 0 is the face-up card at the bottom, and the deal
     * removes them from the end.
     */
    private List<CardView> flyingCards;
    /**
     * Card views per seat in slot order. Each list is the same object its CardLayout holds through
     * setCardList, so replacing a list needs a new setCardList call.
     */
    private List<CardView>[] handPiles;
    /**
     * Centre-of-table landing spots per seat for played cards, in window coordinates from the
     * felt.
     */
    private int[] cardX;
    private int[] cardY;
    /**
     * Off-screen spots past each seat's edge where a won trick's cards fly.
     */
    private int[] targetX;
    private int[] targetY;
    private int cardHeight;
    private int cardWidth;
    private ImageView[] avatarViews;
    private TextView[] speechBubbles;
    private String[] avatarNames;
    private ImageView[] borderViews;
    /**
     * Seat 0 is playerHand. Seats 1 to 3 are CardRowLayouts that show face-down rows.
     */
    private CardLayout[] hands;
    private TapeteLayout playerHand;
    private GameTable game;
    private ScoreBoard scoreboard;
    private boolean soundEnabled;
    private boolean showPoints;
    private SoundPool soundPool;
    private int[] soundIds;
    /**
     * Built again on each deal with a fresh banner, and filled with the RoundScorer when the round
     * ends.
     */
    private ScoreMarkerView roundEndView;
    private Random random;
    Handler handler;
    /**
     * While true, the pump only reposts itself every 1000 ms. onStop and the config dialog set it.
     */
    private boolean suspended;
    /**
     * Once true, onStop stops saving the match, and a closed interstitial no longer restarts the
     * pump.
     */
    private boolean gameFinished;
    /**
     * True when onCreate found a dealer and game counts in the saved bundle or the saved-game
     * preferences. startGame then deals from them instead of a random seat.
     */
    private boolean restoredGame;
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    FirebaseAnalytics analytics;
    /**
     * Start of the current foreground stretch. It is set in onResume and again whenever an
     * interstitial is shown.
     */
    Date sessionStart;
    /**
     * Foreground milliseconds gathered before sessionStart. canShowAd adds the two to get the time
     * since the last interstitial, leaving out time spent paused.
     */
    long pausedElapsed = 0;

    // Mantener la partida en pausa mientras el diálogo de configuración está abierto
    private boolean configLocked = false;

    /**
     * Taken from the launching intent. Only when true is a sign-in client built and Play Games
     * used.
     */
    private boolean signedIn;
    private GameStats stats;
    private GoogleSignInClient signInClient = null;
    /**
     * Set by the final dialog's statistics button, so a closing interstitial opens EstadActivity
     * after the match.
     */
    private boolean goToStats = false;
    /**
     * loadInterstitial reads it only after isLoaded() is true, and every load here goes through
     * the listener that sets it.
     */
    private Date lastAdLoad;
    private Date lastRewardedLoad;
    /**
     * Package-private; it holds the offer event while its rewarded ad is on screen.
     */
    PlayerAction pendingOffer;

    // Tiempo mínimo entre anuncios intersticiales
    private long adCooldownMs = 220000L;

    /**
     * Uses the plain border for every seat, so the dealer border drawn in handleDeal lasts only
     * until the next call.
     */
    private void clearTurnBorders() {
        for (int i = 0; i < 4; i++)
            setTurnBorder(i, false, false);
    }

    /**
     * An active border wins over dealerBorder, which only picks between the dealer and plain
     * shapes for an inactive seat.
     */
    private void setTurnBorder(int seat, boolean active, boolean dealerBorder) {

        if (active)
            borderViews[seat].setBackgroundResource(R.drawable.shape_borde_turno);
        else
            borderViews[seat].setBackgroundResource(dealerBorder ? R.drawable.shape_borde_postre : R.drawable.shape_borde_normal);
    }

    /**
     * The callers set a pending flag in stats first. When signed in, the sync sends that flag at
     * once. Otherwise only a toast shows the text, and the flag is kept in the saved stats until a
     * signed-in sync.
     */
    private void showAchievement(String achievement) {

        if (signedIn && GoogleSignIn.getLastSignedInAccount(this) != null) {
            syncPlayGames();
        } else {
            Toast.makeText(this, "Hito: " + achievement, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays at the music stream's current share of its maximum, for example 7 of 15 gives about
     * 0.47 on both channels, with priority 1, no loop and normal rate. The index is a position in
     * the array given to initSoundPool.
     */
    private void playSound(int sound) {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            float actualVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = actualVolume / maxVolume;

            soundPool.play(soundIds[sound], volume, volume, 1, 0, 1f);
        }
    }

    /**
     * Text and front order change at once, but visibility goes through post. A bubble with
     * skipClean stays until clearBubble is called; otherwise a clear is scheduled bubbleTimeoutMs
     * later.
     */
    final void showBubble(int player, String voiceline, boolean skipClean) {

        final int p = player;
        speechBubbles[player].setText(voiceline);
        speechBubbles[player].post(() -> speechBubbles[p].setVisibility(View.VISIBLE));
        speechBubbles[player].bringToFront();

        if (!skipClean) {
            handler.postDelayed(() -> clearBubble(p), bubbleTimeoutMs);
        }
    }

    /**
     * Hiding and emptying go through the view's post queue, so they run after any show posted
     * earlier for that view.
     */
    final void clearBubble(int player) {

        speechBubbles[player].post(() -> {
            speechBubbles[player].setVisibility(View.GONE);
            speechBubbles[player].setText("");
        });
    }

    /**
     * Recoger baza
     */
    private void handleTrick(TallyState event) {

        // Borde del ganador al final de la baza
        clearTurnBorders();
        // The winner gets the active border and the highlighted avatar while the cards are still
        // on the table.
        setTurnBorder(event.getIndex(), true, false);
        highlightAvatar(event.getIndex());

        // Mover cartas hacia quien gana la baza
        handler.postDelayed(
                () -> {
                    if (soundEnabled)
                        playSound(4);
                    // The cards fly to the winner's off-screen target, so they leave the table on
                    // that seat's side.
                    int[] target = new int[]{targetX[event.getIndex()], targetY[event.getIndex()]};
                    // Every table card moves with angle 0 over pauseFactor units, starting
                    // turnFactor units after the event. For example, with paceFactor 10 they start
                    // at 80 ms and move for 180 ms.
                    for (int i = 0; i < 4; i++)
                        animateCard(tableCards[i], target, 0, paceFactor * pauseFactor);

                    if (showPoints)
                        scoreboard.setGamePoints(event.getScores());
                },
                paceFactor * turnFactor);

        // The pump resumes at pauseFactor plus turnFactor units, just as the cards reach the
        // target (260 ms in the example above).
        handler.postDelayed(this::onRoundEnd,
                paceFactor * (pauseFactor + turnFactor));
    }

    /**
     * Highlights only the matching seat, so passing -1 resets every avatar to the normal colour.
     */
    private void highlightAvatar(int player) {

        for (int i = 0; i < 4; i++)
            avatarViews[i].setBackgroundColor(player == i ?
                    ContextCompat.getColor(this, R.color.avatar_mano) : ContextCompat.getColor(this, R.color.avatar_normal));
    }

    /**
     * Animar una carta (mover y/o girar)
     */
    private void animateCard(CardView view, int[] location, int angle, int duration) {
        // The current rotation is truncated to an int and compared. Rotation is animated only when
        // it differs, while position always animates over the given duration.
        int actualAngle = (int) view.getRotation();

        if (actualAngle == angle)
            view.animate().setDuration(duration).x(location[0]).y(location[1]);
        else
            view.animate().setDuration(duration).rotation(angle).x(location[0]).y(location[1]);
    }

    /**
     * Intercambio de cartas
     */
    private class TrickSwapTask implements Runnable {

        /**
         * The human's new hand, dealt face up once all ten views have traded places.
         */
        private List<Card> cards;
        private int index;
        private int fromSeat;
        private int toSeat;

        /**
         * Cambiar cartas
         */
        private TrickSwapTask(List<Card> cards, int index, int fromSeat, int toSeat) {

            this.cards = cards;
            this.index = index;
            this.fromSeat = fromSeat;
            this.toSeat = toSeat;
        }

        /**
         * Each run swaps the views in one slot between the two seats and then posts a new task for
         * the next slot, so the ten swaps play one after another, moveFactor units apart.
         */
        @Override
        public void run() {

            if (soundEnabled)
                playSound(1);

            // Both views in the same slot are turned face down before they cross, so neither hand
            // is shown while moving.
            CardView viewFromSeat = handPiles[fromSeat].get(index);
            CardView viewToSeat = handPiles[toSeat].get(index);
            viewFromSeat.showBack();
            viewToSeat.showBack();
            // The fromSeat view is raised last and so moves on top. The scoreboards and all
            // bubbles are raised after it so the moving cards do not cover them.
            viewToSeat.bringToFront();
            viewFromSeat.bringToFront();

            findViewById(R.id.marcador_izquierdo).bringToFront();
            findViewById(R.id.marcador_derecho).bringToFront();
            for (int i = 0; i < 4; i++)
                speechBubbles[i].bringToFront();
            table.invalidate();

            // Seats 0 and 2 hold cards at angle 0 and the side seats at 90, and each moving card
            // takes the angle of the seat it is going to.
            int angleFromSeat = (fromSeat == 0 || fromSeat == 2) ? 0 : 90;
            // positionOf(10, index) is the spot of slot index in a ten-card hand, so each view
            // lands where the other seat's card was.
            int[] targetLocationFromSeat = hands[fromSeat].positionOf(10, index);

            int angleToSeat = (toSeat == 0 || toSeat == 2) ? 0 : 90;
            int[] targetLocationToSeat = hands[toSeat].positionOf(10, index);

            int speed = paceFactor * moveFactor;

            animateCard(viewFromSeat, targetLocationToSeat, angleToSeat, speed);
            animateCard(viewToSeat, targetLocationFromSeat, angleFromSeat, speed);

            // After slot 9, the two view lists themselves are swapped so each seat's list holds
            // the views now lying in its hand. Both layouts are given their new lists, because
            // they keep the list objects.
            if (index == 9) {

                List<CardView> newList = handPiles[fromSeat];
                handPiles[fromSeat] = handPiles[toSeat];
                handPiles[toSeat] = newList;

                hands[fromSeat].setCardList(handPiles[fromSeat]);
                hands[toSeat].setCardList(handPiles[toSeat]);

                handler.postDelayed(
                        () -> {

                            // Shows the new cards face up in the human's hand and removes the
                            // bubble shown when the swap started.
                            playerHand.dealCards(cards);
                            clearBubble(0);
                        },
                        paceFactor * flyFactor);

                // The pump resumes endFactor units after the last swap, which is after the hand
                // redraw at flyFactor units.
                handler.postDelayed(
                        TuteActivity.this::onRoundEnd,
                        paceFactor * endFactor);

            } else {

                handler.postDelayed(
                        new TrickSwapTask(cards, index + 1, fromSeat, toSeat),
                        paceFactor * moveFactor);
            }
        }
    }

    /**
     * Reparto de carta
     */
    private class CardFlyTask implements Runnable {

        /**
         * Position in flyingCards, counted down from 39 to 0 by the chain of tasks.
         */
        private int index;
        private int seat;
        /**
         * The face-up card, passed on unchanged to each next task so the final task can show it as
         * trump.
         */
        private Card card;
        /**
         * The deal event, whose first pile becomes the human's hand.
         */
        private PileCard deal;

        private CardFlyTask(int pindex, int pseat, Card pcard, PileCard pdeal) {

            this.index = pindex;
            this.seat = pseat;
            this.card = pcard;
            this.deal = pdeal;
        }

        /**
         * Takes one card from the pile, sends it to its seat, and posts the task for the next card
         * and the next seat, moveFactor units later.
         */
        @Override
        public void run() {

            if (soundEnabled)
                playSound(1);

            // Counting down from the last index and removing one view each time means the index is
            // always the last element of the list.
            CardView cardView = flyingCards.remove(index);
            cardView.bringToFront();

            findViewById(R.id.marcador_izquierdo).bringToFront();
            findViewById(R.id.marcador_derecho).bringToFront();
            for (int i = 0; i < 4; i++)
                speechBubbles[i].bringToFront();

            table.invalidate();

            // Four cards fill one slot across the seats. For example, indexes 39 to 36 go to slot
            // 9 - 9 = 0, index 20 goes to slot 9 - 5 = 4, and indexes 3 to 0 go to slot 9.
            int[] targetLocation = hands[seat].positionOf(10, 9 - (index / 4));
            // Seat 1 gets -90 and seat 3 gets 90 here, and the other seats 0.
            int cardAngle = (seat == 1 ? -90 : (seat == 3 ? 90 : 0));
            int speed = paceFactor * moveFactor;

            animateCard(cardView, targetLocation, cardAngle, speed);
            // Views are added in deal order, so list positions match the slots they were sent to.
            handPiles[seat].add(cardView);

            // Index 0 is the 40th card dealt. Dealing starts at seat event.getIndex() and moves one seat
            // per card, so this card lands on seat getIndex()+3, the dealer, and it is the face-up card
            // built in handleDeal.
            if (index == 0) {

                // The trump shown is the card the task chain carried, which handleDeal set as the
                // face of view 0.
                scoreboard.showTrump(card);

                handler.postDelayed(
                        () -> {

                            // Clears the dealer border on the seat that got the last card, then
                            // shows the human's dealt cards face up.
                            setTurnBorder(seat, false, false);
                            playerHand.dealCards(deal.getPiles()[0]);
                        },
                        paceFactor * flyFactor);

                handler.postDelayed(
                        () -> {
                            // The dealer's hand is reset and the pump resumes after endFactor plus
                            // turnFactor units. This is the only pump call of a deal.
                            hands[seat].resetCards();
                            onRoundEnd();
                        },
                        paceFactor * (endFactor + turnFactor));

            } else {

                // The next card goes to the next seat, wrapping from 3 back to 0.
                int playerNumber = (seat + 1) % 4;
                handler.postDelayed(
                        new CardFlyTask(index - 1, playerNumber, card, deal),
                        paceFactor * moveFactor);
            }
        }
    }

    /**
     * For example, 4 games to win at difficulty 3 gives 12. handleGameEnd adds this to
     * individualPoints for a won match.
     */
    private int pointsPerGame() {

        return GameSettings.getInstance().getGamesToWin() * GameSettings.getInstance().getDifficulty();
    }

    /**
     * Builds the round summary view and its banner, refreshes the interstitial and rewarded ads,
     * clears the scoreboard, marks the dealer, stacks forty card views and starts the CardFlyTask
     * chain. It does not call onRoundEnd itself; the last card task does.
     */
    private void handleDeal(PileCard event) {

        // Vista de resumen de mano
        roundEndView = new ScoreMarkerView(getBaseContext());

        // Banner del resumen de mano
        AdView adBanner = new AdView(this);
        // Banner width and height come from dp integer resources.
        AdSize adSize = new AdSize(
                getResources().getInteger(R.integer.ancho_banner_dp),
                getResources().getInteger(R.integer.alto_banner_dp));
        adBanner.setAdSize(adSize);
        adBanner.setAdUnitId(getString(R.string.ad_banner_juego_id));

        // The banner container inside the summary view starts cleared. It is hidden if the ad
        // fails to load and shown once it loads.
        final FrameLayout adLayout = roundEndView.findViewById(R.id.container_banner);
        adLayout.removeAllViews();
        adLayout.addView(adBanner);
        final AdRequest adRequest = new AdRequest.Builder().build();
        adBanner.loadAd(adRequest);
        adBanner.setAdListener(
                new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                        adLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded() {

                        adLayout.setVisibility(View.VISIBLE);
                    }
                });
        // Both loaders may skip the request when their ad is already loaded and recent enough.
        loadInterstitial();
        loadRewardedAd();

        scoreboard.clearTrump();
        scoreboard.reset();
        if (showPoints)
            scoreboard.clearScores();

        if (soundEnabled)
            playSound(0);

        // Highlights the seat that receives the first card and draws the hint image on its border.
        updateAvatars(event.getIndex());
        clearTurnBorders();

        // Localizar repartidor (el anterior al mano)
        int seatFrom = event.getIndex();
        // The dealer is the seat before event.getIndex(): (getIndex() + 3) % 4, so getIndex() = 0 gives seat 3.
        int seatTo = (seatFrom + 3) % 4;
        setTurnBorder(seatTo, false, true);

        // Only the dealer keeps a bubble. Its phrase is chosen at random and clears itself after
        // bubbleTimeoutMs.
        for(int i = 0; i < 4; i++)
            if (i != seatTo)
                clearBubble(i);

        String[] replies = getResources().getStringArray(R.array.frases_repartidor);
        showBubble(seatTo, replies[random.nextInt(replies.length)], false);

        int startX = 0;
        int startY = 0;

        // The pile starts next to the dealer's table spot. For example, when seatFrom is 0 the
        // dealer is seat 3, so the pile is placed one card height left of cardX[3].
        switch (seatFrom) {
            case 1:
                startX = cardX[0];
                startY = cardY[0] + (cardWidth / 6);
                break;
            case 2:
                startX = cardX[1] + cardHeight + (cardWidth / 6);
                startY = cardY[0] - (cardHeight / 2) + (cardHeight / 6);
                break;
            case 3:
                startX = cardX[0];
                startY = cardY[2] - (cardWidth / 6);
                break;
            case 0:
                startX = cardX[3] - cardHeight;
                startY = cardY[0] - (cardHeight / 2) + (cardHeight / 6);
                break;
        }

        // Integer steps for slanting the stack. Card i shifts by i * step / 40, so with cardWidth
        // 140 (stepX 20) card 39 ends 19 px left of card 0.
        int stepX = cardWidth / 7;
        int stepY = cardHeight / 7;

        // Preparar las cuarenta cartas y animaciones
        for (int i = 0; i < 40; i++) {

            CardView cardView = new CardView(this);
            // Only card 0 shows its face (event.getCard()). It is added first, so it is drawn lowest,
            // and it is the last card dealt.
            if (i == 0) {
                cardView.setCarta(event.getCard());
            } else
                cardView.showBack();

            // Later cards shift further up and left, and since they are added later they are drawn
            // above earlier ones.
            int stackX = startX - ((i * stepX) / 40);
            int stackY = startY - ((i * stepY) / 40);
            cardView.setX(stackX);
            cardView.setY(stackY);
            table.addView(cardView);
            // Layout params exist only once the view has been added, so the size is set after
            // addView.
            cardView.getLayoutParams().height = cardHeight;
            cardView.getLayoutParams().width = cardWidth;
            flyingCards.add(cardView);
        }

        // The dealer is kept so the match can be resumed from this seat.
        dealer = seatTo;
        // Dealing starts from index 39, the last card added and the top of the pile, at seat
        // event.getIndex().
        handler.postDelayed(
                new CardFlyTask(39, event.getIndex(), event.getCard(), event), paceFactor);
    }

    /**
     * Requests a new interstitial when none is loaded, or when the loaded one arrived more than
     * 1,800,000 ms (30 minutes) ago. Each request also installs a new listener.
     */
    private void loadInterstitial() {

        // ¿Enfriamiento de anuncio intersticial?
        if (!interstitialAd.isLoaded() ||
                (new Date().getTime() - lastAdLoad.getTime() > 1800000)) {

            interstitialAd.setAdListener(
                    new AdListener() {

                        // While the match is running, closing the ad is what restarts the pump,
                        // and callers that show an ad instead of calling onRoundEnd() rely on this. After
                        // the match ends, closing it only opens the statistics screen, and only
                        // when goToStats was set.
                        @Override
                        public void onAdClosed() {

                            // Establecer nueva ronda
                            if (!gameFinished)
                                TuteActivity.this.onRoundEnd();
                            else {
                                if (goToStats)
                                    startActivity(new Intent(TuteActivity.this, EstadActivity.class));
                            }

                        }

                        @Override
                        public void onAdLoaded() {

                            // Records the load time used by the 30-minute check above.
                            lastAdLoad = new Date();
                        }
                    });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Loads sample sound into soundIds[sound] after installing a listener that starts the next
     * load or the pump. The load status is not checked, so the chain moves on whatever the result.
     */
    private void loadSound(int sound, int[] soundSources) {

        soundPool.setOnLoadCompleteListener(
                (soundPool, sampleId, status) -> {

                    // Each listener fires for the sample loaded just before it was set, so the ten
                    // sounds load one after another. Only when index 9 finishes does onRoundEnd() start the
                    // event pump, so no event is handled before every sound is ready.
                    if (10 == sound + 1)
                        onRoundEnd();
                    else
                        loadSound(sound + 1, soundSources);
                });

        soundIds[sound] = soundPool.load(this, soundSources[sound], 1);

    }

    /**
     * Builds an eight-stream pool tied to the music stream, using AudioAttributes on API 21 and
     * later and the older constructor before that. The array order fixes the indexes 0 to 9 that
     * playSound uses.
     */
    private void initSoundPool() {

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

        } else {

            soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }

        soundIds = new int[10];
        loadSound(0, new int[]{
                R.raw.barajeo, R.raw.reparte_carta, R.raw.echar_carta, R.raw.turno, R.raw.baza,
                R.raw.cante, R.raw.fin_juego, R.raw.gana, R.raw.pierde, R.raw.tarjeta});
    }

    /**
     * Called once the layout is known. It builds the table and players, deals from a random or
     * restored dealer, logs the start, and begins loading sounds, whose completion starts the
     * pump.
     */
    private void startGame() {

        // Constructed before any GameSettings.getInstance() call in this method.
        new GameSettings(TuteActivity.this);
        soundEnabled = GameSettings.getInstance().isSoundEnabled();
        showPoints = GameSettings.getInstance().isShowPoints();
        game = new GameTable();

        avatarNames = new String[4];
        for (int i = 0; i < 4; i++)
            avatarNames[i] = GameSettings.getInstance().getPlayerName(i);

        for (int i = 0; i < 4; i++) {
            // Each avatar image is the drawable whose name equals that player's name.
            int resId = getResources().getIdentifier(avatarNames[i], "drawable", getPackageName());
            avatarViews[i].setImageResource(resId);
        }

        // A reflective failure is only printed, and the match goes on with the players added
        // before it.
        try {

            LocalPlayer player = new LocalPlayer(GameSettings.getInstance().getPlayerName(0), GameSettings.getInstance().getStrategyName(0));
            game.addPlayer(player);
            game.addPlayer(new RemotePlayer(
                    GameSettings.getInstance().getPlayerName(1), GameSettings.getInstance().getStrategyName(1), true));
            game.addPlayer(new RemotePlayer(
                    GameSettings.getInstance().getPlayerName(2), GameSettings.getInstance().getStrategyName(2), true));
            game.addPlayer(new RemotePlayer(
                    GameSettings.getInstance().getPlayerName(3), GameSettings.getInstance().getStrategyName(3), true));

            player.setTable(game);
            // The local player is given the table and set as the game's next player.
            game.setNextPlayer(player);

        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (!restoredGame) {

            // Primer repartidor aleatorio
            int firstDealer = random.nextInt(4);
            // The first dealer is any seat from 0 to 3.
            game.dealAndStart(firstDealer);

        } else {

            // The game gets a copy of the restored counts, so later changes to gameCounts here do
            // not reach the game's array.
            game.setScores(Arrays.copyOf(gameCounts, gameCounts.length));
            game.dealAndStart(dealer);
        }

        // Analítica de nueva partida
        Bundle params = new Bundle();
        params.putInt("juegos", GameSettings.getInstance().getGamesToWin());
        params.putInt("dificultad", GameSettings.getInstance().getDifficulty());
        analytics.logEvent("nueva_partida_indiv", params);

        initSoundPool();
    }

    /**
     * Places the four table spots around the felt's centre in window coordinates: seat 0 below it,
     * seat 1 to the right, seat 2 above and seat 3 to the left. For example, a 900x600 felt at
     * (0,100) with 100x150 cards gives cardX[0] = 450 - 33 = 417 and cardY[0] = 100 + 300 - 25 =
     * 375.
     */
    private void computeLayout() {

        cardX = new int[4];
        cardY = new int[4];
        int[] loc = new int[2];
        feltView.getLocationInWindow(loc);
        int[] dim = new int[]{feltView.getWidth(), feltView.getHeight()};
        cardX[0] = loc[0] + (dim[0] / 2) - (cardWidth / 3);
        cardY[0] = loc[1] + (dim[1] / 2) - (cardHeight / 6);
        cardX[1] = loc[0] + ((dim[0] * 2) / 3) - (cardWidth / 5);
        cardY[1] = loc[1] + (dim[1] / 2) - ((cardHeight * 3) / 5);
        cardX[2] = loc[0] + (dim[0] / 2) - ((cardWidth * 3) / 4) - (cardWidth / 6);
        cardY[2] = loc[1] + (dim[1] / 2) - (cardHeight) + (cardHeight / 14);
        cardX[3] = loc[0] + (dim[0] / 3) - (cardWidth);
        cardY[3] = loc[1] + (dim[1] / 2) - ((cardHeight * 3) / 5);

        // Each target lies outside the table past its seat's edge: below for seat 0, right for 1,
        // above for 2 and left for 3.
        targetX = new int[4];
        targetY = new int[4];
        targetX[0] = (table.getWidth() / 2) - (cardWidth / 2);
        targetY[0] = table.getHeight() + (cardWidth);
        targetX[1] = table.getWidth() + (cardWidth * 2);
        targetY[1] = (table.getHeight() / 2) - (cardHeight);
        targetX[2] = ((table.getWidth() * 2) / 3) - cardWidth;
        targetY[2] = -(cardHeight) - (cardWidth);
        targetX[3] = -(cardWidth * 2);
        targetY[3] = (table.getHeight() / 2) - (cardHeight);
    }

    /**
     * Converts card sizes to pixels, looks up the per-seat views in the order jugador, derecho,
     * compi, izquierdo (seat 0 to 3, the order of every per-seat array), builds the hand layouts
     * and wires the config button.
     */
    private void bindViews() {

        // density framebuffer to pixel
        float scale = getResources().getDisplayMetrics().density;
        // Size in pixels is dp times density, truncated. For example, 60 dp at density 2.625 is
        // 157 px.
        cardHeight = (int) (getResources().getInteger(R.integer.alto_carta_dp) * scale);
        cardWidth = (int) (getResources().getInteger(R.integer.ancho_carta_dp) * scale);

        table = findViewById(R.id.mesa);
        feltLayout = findViewById(R.id.tapete_layout);

        feltView = findViewById(R.id.tapete_view);
        avatarViews = new ImageView[4];
        avatarViews[0] = findViewById(R.id.avatar_jugador);
        avatarViews[1] = findViewById(R.id.avatar_derecho);
        avatarViews[2] = findViewById(R.id.avatar_compi);
        avatarViews[3] = findViewById(R.id.avatar_izquierdo);

        borderViews = new ImageView[4];
        borderViews[0] = findViewById(R.id.borde_jugador);
        borderViews[1] = findViewById(R.id.borde_derecho);
        borderViews[2] = findViewById(R.id.borde_compi);
        borderViews[3] = findViewById(R.id.borde_izquierdo);

        speechBubbles = new TextView[4];
        speechBubbles[0] = findViewById(R.id.bocadillo_jugador);
        speechBubbles[1] = findViewById(R.id.bocadillo_derecho);
        speechBubbles[2] = findViewById(R.id.bocadillo_compi);
        speechBubbles[3] = findViewById(R.id.bocadillo_izquierdo);

        hands = new CardLayout[4];
        playerHand = new TapeteLayout(findViewById(R.id.cartas_jugador), feltView, this);
        hands[0] = playerHand;
        hands[1] = new CardRowLayout(findViewById(R.id.cartas_derecho), this, 1);
        hands[2] = new CardRowLayout(findViewById(R.id.cartas_compi), this, 2);
        hands[3] = new CardRowLayout(findViewById(R.id.cartas_izquierdo), this, 3);

        // An array of a generic type cannot be created directly, so a raw List array is used.
        handPiles = new List[4];
        for (int i = 0; i < 4; i++) {
            handPiles[i] = new ArrayList<>();
            // The layouts keep these same list objects, which is why the trick swap must call
            // setCardList again after swapping them.
            hands[i].setCardList(handPiles[i]);
        }

        scoreboard = new ScoreBoard(findViewById(R.id.marcador), this);
        tableCards = new CardView[4];
        flyingCards = new ArrayList<>();

        // Diálogo de configuración
        ImageButton configButton = findViewById(R.id.boton_config);
        // Opening the dialog suspends the pump and sets configLocked, so onStart cannot unsuspend
        // it. The dialog cannot be cancelled, so only OK releases both.
        configButton.setOnClickListener(
                v -> {

                    suspended = true;
                    configLocked = true;
                    RelativeLayout configLayout = (RelativeLayout) getLayoutInflater().inflate(
                            R.layout.layout_config_tute, table, false);
                    final SeekBar speed = configLayout.findViewById(R.id.rapidez);
                    final CheckBox sound = configLayout.findViewById(R.id.sonido);
                    final SharedPreferences prefsConfig =
                            getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);

                    if (speed != null)
                        speed.setMax(getResources().getInteger(R.integer.rango_rapidez));

                    // The stored value is a pace, so the slider shows max_rapidez minus it. For
                    // example, with max_rapidez 30 and a stored 10 the slider is at 20. When
                    // nothing is stored, the pace taken is half of rango_rapidez.
                    int predeterminada = getResources().getInteger(R.integer.rango_rapidez) / 2;
                    int valor = getResources().getInteger(R.integer.max_rapidez) - prefsConfig.getInt("rapidez", predeterminada);
                    if (speed != null)
                        speed.setProgress(valor);
                    if (sound != null)
                        sound.setChecked(soundEnabled);

                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.menu_config))
                            .setView(configLayout)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, (dlgInterface, i) -> {

                                // Turns the slider back into a pace, the inverse of the mapping
                                // above.
                                if (speed != null)
                                    paceFactor = getResources().getInteger(R.integer.max_rapidez) - speed.getProgress();
                                if (sound != null)
                                    soundEnabled = sound.isChecked();

                                SharedPreferences.Editor editor = prefsConfig.edit();
                                // The pace and the sound choice are saved under the config file's
                                // keys.
                                editor.putInt("rapidez", paceFactor);
                                editor.putBoolean("sonido", soundEnabled);
                                editor.apply();

                                suspended = false;
                                configLocked = false;
                            })
                            .create();

                    if (!isFinishing())
                        dialog.show();
                });
    }

    /**
     * Takes the game counts from the event and the pace from GameSettings, replacing any pace set
     * earlier.
     */
    private void handleMatchStart(DealState event) {

        gameCounts = event.getScores();
        scoreboard.setTeamScores(gameCounts);
        paceFactor = GameSettings.getInstance().getSpeed();

        // Hand animation delays follow the new pace, at half of one turn.
        for (int i = 0; i < 4; i++)
            hands[i].setAnimDelay(paceFactor * turnFactor / 2);

        for (int i = 0; i < 4; i++)
            hands[i].measure();

        onRoundEnd();
    }

    /**
     * Shuffles the deck from the event and passes it to the event's deal listener to start the
     * round, then pumps again at once.
     */
    private void handleShuffle(DeckState event) {

        Deck deck = event.getDeck();
        deck.shuffle();
        event.getDealListener().startRound(deck);

        onRoundEnd();
    }

    /**
     * Jugar una carta (humano o máquina)
     */
    private void handlePlay(LeadState event) {

        // The event's seat and card. The card view is taken from that seat's hand.
        int player = event.getIndex();
        Card card = event.getCard();

        clearTurnBorders();
        setTurnBorder(player, true, false);

        // Borrar posible carta anterior
        if (tableCards[player] != null)
            table.removeView(tableCards[player]);

        // The hand gives up the view for this card. A new table view starts at the same position,
        // takes the side seats' rotation, and then the hand view is removed.
        ImageView sourceView = hands[player].takeCard(card, true);

        tableCards[player] = new CardView(this);
        tableCards[player].setX(sourceView.getX());
        tableCards[player].setY(sourceView.getY());
        if (player == 1)
            tableCards[player].setRotation(-90);
        if (player == 3)
            tableCards[player].setRotation(90);
        tableCards[player].setCarta(card);
        table.addView(tableCards[player]);
        tableCards[player].getLayoutParams().height = cardHeight;
        tableCards[player].getLayoutParams().width = cardWidth;
        table.removeView(sourceView);

        // Random jitter of 0 up to cardHeight/6 - 1 px in x and cardWidth/6 - 1 px in y, so
        // stacked cards do not line up exactly. For example, a 150 px card gives 0 to 24 px in x.
        // nextInt needs both bounds above zero.
        int[] targetLocation = new int[] {
                cardX[player] +  (random.nextInt(cardHeight / 6)),
                cardY[player] + (random.nextInt(cardWidth / 6))};
        // Angle 0 turns side-seat cards flat while they travel to the centre.
        animateCard(tableCards[player],
                targetLocation,
                0,
                paceFactor * turnFactor);

        // The play sound and the next pump come after the same turnFactor units the move takes.
        handler.postDelayed(
                () -> {
                    if (soundEnabled)
                        playSound(2);
                    onRoundEnd();
                },
                paceFactor * turnFactor);
    }

    /**
     * The first ad of a round end needs adCooldownMs, and other calls need 50,000 ms. Time counts
     * paused stretches plus time since resume. For example, 120,000 ms before a pause plus 110,000
     * since then is 230,000, which exceeds 220,000.
     */
    private boolean canShowAd(boolean first) {

        long cooldown = first ? adCooldownMs : 50000L;
        Date now = new Date();
        return (pausedElapsed + now.getTime()  - sessionStart.getTime()) > cooldown;
    }

    /**
     * Applies a finished round: updates game counts, the dealer, statistics and achievements,
     * shows a phrase and proud avatars, and posts the summary dialog. The dialog's OK resumes the
     * pump, directly or through an interstitial's close.
     */
    private void handleRoundEnd(SeatState event) {

        RoundScorer score = event.getScorer();
        List<Team> teams = score.getTeams();
        // The dialog waits 2000 ms, or 3000 ms when an achievement fired, so the bubble can be
        // read first.
        int delay = bubbleDelayMs * 2;
        int winnerTeam = score.getWinnerIndex();

        // A round won with isGameWon counts as two games for the winning team, and any other won
        // round as one.
        if (score.isGameWon())
            gameCounts[winnerTeam] += 2;
        else
            gameCounts[winnerTeam]++;

        // A finished match clears the saved-game flag so the next launch starts fresh.
        if (event.isMatchOver()) {

            gameFinished = true;

            SharedPreferences prefs = getSharedPreferences("TuteSaveGameFILE", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("partida_grabada", false);
            editor.apply();
        }

        // The dealer moves one seat on, wrapping from 3 to 0, and is saved in this form by onStop.
        dealer = (dealer + 1) % 4;
        clearTurnBorders();
        highlightAvatar(-1);

        roundEndView.setMarcador(score);

        for (CardLayout hand : hands)
            hand.clearCards();

        // Actualizar estadísticas globales
        if (winnerTeam == 0) {
            stats.gameWins++;
            if (score.isGameWon())
                stats.doubleGameWins++;
            if (score.getDeclaredRanks().size() > 0)  // Tute
                stats.goodTutes++;
            else {
                stats.pointsInWonGames  += score.getTotalPoints(teams.get(0));
                stats.opponentPointsInWonGames += score.getTotalPoints(teams.get(1));
                stats.goodSingsInWonGames += score.countDeclarations(teams.get(0));
                stats.badSingsInWonGames += score.countDeclarations(teams.get(1));

                if (score.hasTrumpDeclaration(teams.get(0)))
                    stats.goodFortiesInWonGames++;

                if (score.hasTrumpDeclaration(teams.get(1)))
                    stats.badFortiesInWonGames++;
            }
        } else {
            stats.gameLosses++;
            if (score.isGameWon())
                stats.doubleGameLosses++;
            if (score.getDeclaredRanks().size() > 0)  // Tute
                stats.badTutes++;
            else {
                stats.pointsInLostGames += score.getTotalPoints(teams.get(0));
                stats.opponentPointsInLostGames += score.getTotalPoints(teams.get(1));
                stats.goodSingsInLostGames += score.countDeclarations(teams.get(0));
                stats.badSingsInLostGames += score.countDeclarations(teams.get(1));

                if (score.hasTrumpDeclaration(teams.get(0)))
                    stats.goodFortiesInLostGames++;

                if (score.hasTrumpDeclaration(teams.get(1)))
                    stats.badFortiesInLostGames++;
            }
        }

        boolean extraEffect = false;
        // A whitewash means team 0 won, the other team scored 0 points, and no ranks were
        // declared.
        if (winnerTeam == 0 && score.getTotalPoints(teams.get(1)) == 0 && score.getDeclaredRanks().isEmpty()) {
            stats.whitewashGameWonPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_hacer_juego_blanco_texto));
            extraEffect = true;
        }
        if (winnerTeam == 1 && score.getTotalPoints(teams.get(0)) == 0 && score.getDeclaredRanks().isEmpty()) {
            stats.whitewashGameLostPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_sufrir_juego_blanco_texto));
            extraEffect = true;
        }
        // Needs at least 160 points for the human's team in a round it won.
        if (winnerTeam == 0 && score.getTotalPoints(teams.get(0)) >= 160) {
            stats.points160Pending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_puntos_ciento_sesenta_texto));
            extraEffect = true;
        }
        // Counts a round team 0 won while both teams ended with equal points.
        if (winnerTeam == 0 && score.getTotalPoints(teams.get(0)) == score.getTotalPoints(teams.get(1))) {
            stats.tiedPointsWinPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_ganar_empate_puntos_texto));
            extraEffect = true;
        }

        // Keeps the highest single-round point total of team 0.
        int points = score.getTotalPoints(teams.get(0));
        if (points > stats.bestGamePoints) {

            stats.bestGamePoints = points;
            stats.synced = false;
        }

        String[] frases;
        // The speaker is 2 * (0 or 1) + winnerTeam, so a win for team 0 picks seat 0 or 2 and a
        // win for team 1 picks seat 1 or 3.
        int idxFrase = random.nextInt(2);
        int jugador = 2 * idxFrase + winnerTeam;

        if (score.isGameWon()) {
            frases = getResources().getStringArray(R.array.frases_juego_doble);
        } else {
            // Close means a margin under 15 points either way. For example, 70 to 80 is close,
            // while 60 to 80 is normal.
            if ((score.getTotalPoints(teams.get(0)) - score.getTotalPoints(teams.get(1)) < 15 &&
                    score.getTotalPoints(teams.get(1)) - score.getTotalPoints(teams.get(0)) < 15)) {
                frases = getResources().getStringArray(R.array.frases_juego_ajustado);
            } else {
                frases = getResources().getStringArray(R.array.frases_juego_normal);
            }
        }
        String voiceLine = frases[random.nextInt(frases.length)];

        showBubble(jugador, voiceLine, true);

        // Seats 0 and 2 or seats 1 and 3 switch to their "_orgullo" drawables, and the dialog's OK
        // puts back the plain ones.
        int avB = winnerTeam == 0 ? 0 : 1;
        int avM = winnerTeam == 0 ? 2 : 3;
        int resId = getResources().getIdentifier(avatarNames[avB] + "_orgullo", "drawable", getPackageName());
        int resId2 = getResources().getIdentifier(avatarNames[avM] + "_orgullo", "drawable", getPackageName());
        avatarViews[avB].setImageResource(resId);
        avatarViews[avM].setImageResource(resId2);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Los " + GameSettings.getInstance().getTeamNames()[winnerTeam] + " ganan el juego")
                .setView(roundEndView)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.ok,
                        (dialogInterface, i) -> {

                            // The team scoreboard shows the new game counts only once the dialog
                            // is closed.
                            scoreboard.setTeamScores(gameCounts);

                            for (int j = 0; j < 4; j++) {
                                int res = getResources().getIdentifier(
                                        avatarNames[j], "drawable", getPackageName());
                                avatarViews[j].setImageResource(res);
                            }

                            // An interstitial is shown only during a running match, after the
                            // cooldown and when loaded. Its close listener then calls onRoundEnd,
                            // so the pump is not called here in that case. At match end the pump
                            // runs directly.
                            if (!event.isMatchOver() && canShowAd(true) && interstitialAd.isLoaded())
                                showInterstitial();
                            else
                                onRoundEnd();
                        })
                .create();
        if (extraEffect)
            delay += bubbleDelayMs;
        handler.postDelayed(
                () -> {
                    if (soundEnabled)
                        playSound(6);

                    // The dialog is shown only if the activity is not finishing when the delay
                    // ends.
                    if (!isFinishing())
                        dialog.show();
                    },
                delay);
    }

    /**
     * Ends the match. It clears the saved game, logs analytics, updates per-difficulty stats and
     * achievements, uploads, and shows the final dialog. It never calls onRoundEnd(); the activity finishes
     * from the dialog.
     */
    private void handleGameEnd(PlayerName event) {

        // Marking the match finished stops onStop from saving it and stops a closing interstitial
        // from restarting the pump.
        gameFinished = true;

        SharedPreferences prefs = getSharedPreferences("TuteSaveGameFILE", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("partida_grabada", false);
        editor.apply();

        scoreboard.clearTrump();
        scoreboard.reset();

        if (showPoints)
            scoreboard.clearScores();

        // The human won if the winner's name equals team 0's name from GameSettings.
        boolean humanWon = event.getName().equals(GameSettings.getInstance().getTeamNames()[0]);

        // Analítica de fin de partida
        Bundle params = new Bundle();
        params.putInt("juegos", GameSettings.getInstance().getGamesToWin());
        params.putInt("dificultad", GameSettings.getInstance().getDifficulty());
        params.putBoolean("gana", humanWon);
        analytics.logEvent("fin_partida_indiv", params);

        String resultado;
        int pointWon;
        int avatarSouth;
        int avatarWest;

        Resources res = getResources();

        // On a win, seats 0 and 2 get "_orgullo" drawables and the points message. On a loss,
        // seats 1 and 3 get "_bufa" drawables and no points.
        if (humanWon) {

            avatarSouth = res.getIdentifier(avatarNames[0] + "_orgullo", "drawable", getPackageName());
            avatarViews[0].setImageResource(avatarSouth);
            avatarWest = getResources().getIdentifier(avatarNames[2] + "_orgullo", "drawable", getPackageName());
            avatarViews[2].setImageResource(avatarWest);
            pointWon = pointsPerGame();
            String[] messages = getResources().getStringArray(R.array.mensajes_fin_partida_ganar);
            resultado = (messages[random.nextInt(messages.length)] + "  (+" + pointWon + " puntos)");

        } else {

            avatarWest = res.getIdentifier(avatarNames[1] + "_bufa", "drawable", getPackageName());
            avatarViews[1].setImageResource(avatarWest);
            avatarSouth = getResources().getIdentifier(avatarNames[3] + "_bufa", "drawable", getPackageName());
            avatarViews[3].setImageResource(avatarSouth);
            pointWon = 0;
            String[] messages = getResources().getStringArray(R.array.mensajes_fin_partida_perder);
            resultado = messages[random.nextInt(messages.length)];
        }

        // Placeholder words in the resource text are replaced by the escaped characters.
        resultado = resultado.replace("thumbup", "\uD83D\uDC4D");
        resultado = resultado.replace("thumbdown", "\uD83D\uDC4E");
        resultado = resultado.replace("fist", "\uD83D\uDC4A");

        // The speaker is seat 0 or 2 after a win and seat 1 or 3 after a loss, and the partner
        // across is cleared.
        int jugador = random.nextInt(2) * 2 + (humanWon ? 0 : 1);
        String[] frases = getResources().getStringArray(R.array.frases_fin_partida);
        showBubble(jugador, frases[random.nextInt(frases.length)], true);
        clearBubble((jugador + 2) % 4);

        // Estadística partidas ganadas y perdidas por dificultad jugada
        switch (GameSettings.getInstance().getDifficulty()) {
            case 2:
                if (humanWon)
                    stats.individualWinsMode1++;
                else
                    stats.individualLossesMode1++;
                break;
            case 3:
                if (humanWon)
                    stats.individualWinsMode2++;
                else
                    stats.individualLossesMode2++;
                break;
            case 4:
                if (humanWon)
                    stats.individualWinsMode3++;
                else
                    stats.individualLossesMode3++;
                break;
            case 5:
                if (humanWon)
                    stats.individualWinsMode4++;
                else
                    stats.individualLossesMode4++;
                break;
            case 6:
                if (humanWon)
                    stats.individualWinsMode5++;
                else
                    stats.individualLossesMode5++;
                break;
            case 7:
                if (humanWon)
                    stats.individualWinsMode6++;
                else
                    stats.individualLossesMode6++;
                break;
            case 8:
                if (humanWon)
                    stats.individualWinsMode7++;
                else
                    stats.individualLossesMode7++;
                break;
            default:
                break;
        }

        boolean extraEffect = false;

        // Hitos
        if (humanWon && GameSettings.getInstance().getGamesToWin() >= 4) {
            // The achievements fire when stats.winStreak reaches exactly 5, 10 or 20. A lost match of four
            // or more games resets it to 0, and shorter matches leave it alone.
            stats.unsentWins++;
            stats.winStreak++;
            if (stats.winStreak == 5) {
                stats.streak5Pending = true;
                stats.synced = false;
                showAchievement(getString(R.string.hito_racha_cinco_texto));
                extraEffect = true;
            } else if (stats.winStreak == 10) {
                stats.streak10Pending = true;
                stats.synced = false;
                showAchievement(getString(R.string.hito_racha_diez_texto));
                extraEffect = true;
            } else if (stats.winStreak == 20) {
                stats.streak20Pending = true;
                stats.synced = false;
                showAchievement(getString(R.string.hito_racha_veinte_texto));
                extraEffect = true;
            }
        }

        // Only matches of four or more games reset the streak, matching the rule that only such
        // wins increase it.
        if (!humanWon && GameSettings.getInstance().getGamesToWin() >= 4)
            stats.winStreak = 0;

        // Needs a win of at least six games to win while the other team has won none.
        if (humanWon && gameCounts[1] == 0 && GameSettings.getInstance().getGamesToWin() >= 6) {
            stats.whitewashMatchWonPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_hacer_partida_blanco_texto));
            extraEffect = true;
        }

        if (!humanWon && gameCounts[0] == 0 && GameSettings.getInstance().getGamesToWin() >= 6) {
            stats.whitewashMatchLostPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_sufrir_partida_blanco_texto));
            extraEffect = true;
        }

        if (humanWon)
            stats.individualMatchWins++;
        else
            stats.individualMatchLosses++;

        // Only wins add points, since pointWon is 0 after a loss.
        stats.individualPoints += pointWon;

        // Subir puntuación y desbloquear hitos
        syncPlayGames();

        // Construir diálogo de resultado final con dos estadísticas aleatorias
        View finalLayout =
                LayoutInflater.from(getBaseContext()).inflate(
                        R.layout.layout_fin_partida, table, false);

        ((TextView) finalLayout.findViewById(R.id.texto_resultado)).setText(resultado);

        // The dialog repeats the two avatars just changed on the table.
        ImageView av0 = finalLayout.findViewById(R.id.avatar0);
        av0.setImageResource(avatarSouth);
        ImageView av1 = finalLayout.findViewById(R.id.avatar1);
        av1.setImageResource(avatarWest);

        List<String> statsList = stats.describeStats();
        // stats.describeStats() must return at least two entries. Removing the first pick keeps the two shown
        // entries distinct.
        String stat1 = statsList.remove(random.nextInt(statsList.size()));
        String stat2 = statsList.remove(random.nextInt(statsList.size()));

        ((TextView) finalLayout.findViewById(R.id.dato_estad0)).setText(stat1);
        ((TextView) finalLayout.findViewById(R.id.dato_estad1)).setText(stat2);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.fin_partida)
                .setView(finalLayout)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.ok,
                        (dialogInterface, i) -> {

                            // OK finishes the activity in either case. An interstitial, when
                            // shown, appears over the finished screen.
                            if (canShowAd(false) && interstitialAd.isLoaded())
                                showInterstitial();
                            finish();
                        })
                .setNegativeButton(
                        R.string.boton_mas_estad,
                        (dialogInterface, i) -> {

                            // With goToStats set, a shown interstitial opens EstadActivity from
                            // its close listener, since gameFinished is true. Without an ad it
                            // opens at once.
                            goToStats = true;
                            if (canShowAd(false) && interstitialAd.isLoaded())
                                showInterstitial();
                            else
                                startActivity(new Intent(TuteActivity.this, EstadActivity.class));
                            finish();
                        })
                .create();
        // The final dialog waits bubbleTimeoutMs, plus bubbleDelayMs when an achievement fired.
        int delay = bubbleTimeoutMs;
        if (extraEffect)
            delay += bubbleDelayMs;
        handler.postDelayed(
                () -> {
                    if (!isFinishing()) {
                        dialog.show();

                        if (soundEnabled)
                            playSound(event.getName().equals(GameSettings.getInstance().getTeamNames()[0]) ? 7 : 8);
                    }
                },
                delay);
    }

    /**
     * The human's turn. Nothing here calls onRoundEnd(); the activity is handed to playerHand as the
     * listener.
     */
    private void handleHumanTurn(PlayerHand event) {

        // Seat 0 gets the active border and the turn sound before its cards become selectable.
        clearTurnBorders();
        setTurnBorder(0, true, false);
        if (soundEnabled)
            playSound(3);

        // Passes the cards and player from the event, with the activity as the listener.
        playerHand.enableSelection(event.getCards(), event.getPlayer(), this);
    }

    private void handleSingForty(PlayState event) {

        // The sing sound plays after turnFactor units, but the bubble, scoreboard and revealed
        // cards show at once.
        if (soundEnabled)
            handler.postDelayed(
                    () -> playSound(5),
                    paceFactor * turnFactor);
        if (showPoints)
            scoreboard.setGamePoints(event.getScores());
        int player = event.getIndex();
        showBubble(player, "\uD83C\uDFB6 canto las cuarenta \uD83C\uDFB6", false);
        // Seats 0 and 2 are team 0, and seats 1 and 3 are team 1.
        int team = player % 2;
        scoreboard.showCante(event.getSuit(), team, player);
        // The singer's hand shows the event's cards until the delayed reset just before the pump
        // resumes.
        hands[player].fillCards(event.getCards());

        // Hitos
        if (scoreboard.getCantes(0) == 2) {
            // Fires when seat 0's sing count on the scoreboard is exactly 2.
            stats.twoCantesPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_dos_canticos_jugador_texto));
        }

        if (scoreboard.getCantes(0) > 0 && scoreboard.getCantes(2) > 0) {
            // Needs at least one sing from seat 0 and one from seat 2.
            stats.twoTenorsPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_dos_tenores_texto));
        }

        // Unlike handleSingTwenty, a forty also increments stats.unsentForties.
        if (player == 0) {
            // Only the human's own sings count toward the cante totals sent later.
            stats.playerCantes++;
            stats.unsentCantes++;
            stats.unsentForties++;
            stats.synced = false;
        }

        handler.postDelayed(
                () -> {
                    // After endFactor units the revealed cards are hidden again and the pump
                    // resumes.
                    hands[player].resetCards();
                    onRoundEnd();
                },
                paceFactor * endFactor);
    }

    private void handleSingTwenty(TrickState event) {

        // Same flow as handleSingForty, with the suit named in the bubble.
        if (soundEnabled)
            handler.postDelayed(
                    () -> playSound(5),
                    paceFactor * turnFactor);
        if (showPoints)
            scoreboard.setGamePoints(event.getScores());
        int player = event.getIndex();
        showBubble(player, "\uD83C\uDFB6 canto veinte en " + event.getSuit() + " \uD83C\uDFB6", false);
        int team = player % 2;
        scoreboard.showCante(event.getSuit(), team, player);
        hands[player].fillCards(event.getCards());

        // Hitos
        if (scoreboard.getCantes(0) == 2) {
            // Fires when seat 0's sing count is exactly 2.
            stats.twoCantesPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_dos_canticos_jugador_texto));
        }

        // Needs at least one sing from seat 0 and one from seat 2.
        if (scoreboard.getCantes(0) > 0 && scoreboard.getCantes(2) > 0) {
            stats.twoTenorsPending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_dos_tenores_texto));
        }

        // The human's sings add to the cante counters only, not to the forties counter.
        if (player == 0) {
            stats.playerCantes++;
            stats.unsentCantes++;
            stats.synced = false;
        }

        // The revealed cards are hidden and the pump resumes after endFactor units.
        handler.postDelayed(
                () -> {
                    hands[player].resetCards();
                    onRoundEnd();
                },
                paceFactor * endFactor);
    }

    /**
     * Announces a tute. Seats 0 and 2 play sound 7 and seats 1 and 3 play sound 8, after
     * turnFactor units.
     */
    private void handleTute(HandState event) {

        int player = event.getIndex();
        if (soundEnabled) {
            handler.postDelayed(
                    (player == 0 || player == 2) ?
                            () -> playSound(7) : () -> playSound(8),
                    paceFactor * turnFactor);
        }

        // A tute of CABALLO rank is named "caballos", and any other rank "reyes".
        String figure = event.getRank() == Rank.CABALLO ? "caballos" : "reyes";
        hands[player].fillCards(event.getCards());

        // Hitos
        if (player == 0) {
            // Only seat 0's own tute marks the achievement pending.
            stats.tutePending = true;
            stats.synced = false;
            showAchievement(getString(R.string.hito_tute_jugador_texto));
        }

        showBubble(player, "¡¡¡Tute de " + figure + "!!!", false);
        handler.postDelayed(
                () -> {
                    // The revealed hand is reset and the pump resumes after endFactor units.
                    hands[player].resetCards();
                    onRoundEnd();
                },
                paceFactor * endFactor);
    }

    /**
     * Resaltar avatar y borde en el siguiente jugador que actua
     */
    private void updateAvatars(int seat) {

        // The chosen seat's border gets a hint image, a different drawable when its avatar name is
        // "manolito". Every other border image is cleared with resource 0.
        for (int i = 0; i < 4; i++) {
            if (seat == i) {
                avatarViews[i].setBackgroundColor(ContextCompat.getColor(this, R.color.avatar_mano));
                int res = avatarNames[i].equals("manolito") ?
                        getResources().getIdentifier("pista_pezuna", "drawable", getPackageName()) :
                        getResources().getIdentifier("pista_mano", "drawable", getPackageName());
                borderViews[i].setImageResource(res);
            } else {
                avatarViews[i].setBackgroundColor(ContextCompat.getColor(this, R.color.avatar_normal));
                borderViews[i].setImageResource(0);
            }
        }
    }

    /**
     * The back key is always consumed and asks for confirmation. Leaving counts as a loss, and the
     * cancel button only closes the dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Interceptar la pulsación del botón Atrás
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            String quitText = (String) getResources().getText(R.string.really_quit);
            quitText = quitText +
                    "\nLa partida contará como derrota";

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.quit)
                    .setMessage(quitText)
                    .setNegativeButton(
                            R.string.salir,
                            (dialog1, i) -> {

                                // Añadir estadística de abandonos por dificultad jugada
                                stats.winStreak = 0;
                                // An abandon counts as a lost match and resets the streak,
                                // whatever the match length.
                                stats.individualMatchLosses++;

                                // Difficulties 2 to 8 map to the abandon counters Mode1 to Mode7.
                                switch (GameSettings.getInstance().getDifficulty()) {
                                    case 2:
                                        stats.individualAbandonsMode1++;
                                        break;
                                    case 3:
                                        stats.individualAbandonsMode2++;
                                        break;
                                    case 4:
                                        stats.individualAbandonsMode3++;
                                        break;
                                    case 5:
                                        stats.individualAbandonsMode4++;
                                        break;
                                    case 6:
                                        stats.individualAbandonsMode5++;
                                        break;
                                    case 7:
                                        stats.individualAbandonsMode6++;
                                        break;
                                    case 8:
                                        stats.individualAbandonsMode7++;
                                        break;
                                    default:
                                        break;
                                }
                                // The loss is saved, and sent when signed in, before the activity
                                // finishes.
                                syncPlayGames();
                                gameFinished = true;
                                SharedPreferences prefs = getSharedPreferences("TuteSaveGameFILE", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("partida_grabada", false);
                                editor.apply();

                                analytics.logEvent("abandonar_partida", null);
                                // Removes every pending pump call and animation step so nothing
                                // runs after finish.
                                handler.removeCallbacksAndMessages(null);
                                // Shown without the cooldown check; if no ad is loaded this only
                                // requests one.
                                showInterstitial();
                                finish();
                            })
                    .setPositiveButton(
                            R.string.cancelar,
                            null)
                    .create();

            if (!isFinishing())
                dialog.show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Showing an ad starts a new cooldown period and adds 5000 ms to adCooldownMs, for example
     * 220,000 becoming 225,000. The time of the ad is saved in the config preferences.
     */
    private void showInterstitial() {

        if (interstitialAd.isLoaded()) {

            interstitialAd.show();

            sessionStart = new Date(); // Nueva sesión
            pausedElapsed = 0;
            adCooldownMs = adCooldownMs + 5000;   // Incrementar cooldown

            SharedPreferences prefsConfig =
                    getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefsConfig.edit();
            editor.putLong("timestamp_anuncio", new Date().getTime());  // Hora del anuncio
            editor.apply();

        }
        // Runs whether or not an ad was shown. It only requests a new one when none is loaded or
        // the loaded one is older than 30 minutes.
        loadInterstitial(); // Preparar el anuncio siguiente
    }

    /**
     * Swaps the human's ten cards with those of seat event.getCount(), starting 2000 ms after the bubble
     * appears. TrickSwapTask resumes the pump when it is done.
     */
    private void handleReward(PileSet event) {

        // The bubble stays until TrickSwapTask clears seat 0 after the swap.
        showBubble(0, getString(R.string.bocadillo_recompensa_cambio), true);
        handler.postDelayed(
                new TrickSwapTask(event.getPiles()[0], 0, 0, event.getCount()),
                bubbleDelayMs * 2);
    }

    /**
     * Builds and loads a new rewarded ad when none exists, none is loaded, the load time is
     * unknown, or the last load was over 30 minutes ago. A failed load leaves the ad unloaded, and
     * handleOffer then declines.
     */
    final void loadRewardedAd() {

        // ¿Enfriamiento de anuncio recompensado?
        if (rewardedAd == null || !rewardedAd.isLoaded() || lastRewardedLoad == null ||
                (new Date().getTime() - lastRewardedLoad.getTime() > 1800000)) {

            rewardedAd = new RewardedAd(this,
                    getString(R.string.ad_tute_rec_unit_id));
            rewardedAd.loadAd(
                    new AdRequest.Builder().build(),
                    new RewardedAdLoadCallback() {

                        @Override
                        public void onRewardedAdLoaded() {

                            lastRewardedLoad = new Date();
                        }

                        @Override
                        public void onRewardedAdFailedToLoad(int errorCode) {

                        }
                    });
        }
    }

    /**
     * Offers a card swap for a rewarded video. With no loaded ad, the offer is declined at once.
     * Otherwise the game records the round, a bubble appears after 500 ms and the dialog after
     * 2000 ms.
     */
    private void handleOffer(PlayerAction event) {

        // Sin anuncio recompensado cargado no hay propuesta
        if (rewardedAd == null || !rewardedAd.isLoaded()) {

            // The decline passes null, and the pump continues straight away.
            event.getListener().onSingDeclined(null);
            onRoundEnd();
            return;
        }

        final int player = event.getIndex();

        // Registrar la oferta de cambio
        Bundle bundle = new Bundle();
        bundle.putString("propuesta", "cambiar_cartas");
        analytics.logEvent("propuesta_ofrecida", bundle);

        // Called before the dialog, so it runs whether or not the video is later watched.
        game.recordRound();
        handler.postDelayed(
                () -> {

                    // Delante de un diálogo sólo debe haber una burbuja
                    for (int i = 0; i < 4; i++)
                        if (player != i)
                            clearBubble(i);

                    // The bubble stays until declining clears it or the swap later replaces it.
                    showBubble(player, getString(R.string.bocadillo_propuesta_deshonesta), true);
                    if (soundEnabled)
                        playSound(9);
                },
                500);

        handler.postDelayed(
                () -> {

                    View offerView =
                            LayoutInflater.from(getBaseContext()).inflate(
                                    R.layout.layout_propuesta_deshonesta, table, false);
                    // The dialog avatar is the human's avatar with the "_medias_parcial" suffix.
                    int resId = getResources().getIdentifier(avatarNames[0] + "_medias_parcial", "drawable", getPackageName());
                    ((ImageView) offerView.findViewById(R.id.avatar_duda)).setImageResource(resId);

                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.tit_propuesta_deshonesta)
                            .setView(offerView)
                            .setCancelable(false)
                            .setNegativeButton(R.string.bot_ver_video,
                                    (dialog1, i) -> {

                                        // This branch schedules no onRoundEnd(). pendingOffer keeps the
                                        // event for the reward callback, and rewardRequested
                                        // starts false each time the ad is shown.
                                        pendingOffer = event;
                                        rewardRequested = false;
                                        // A new TuteRewardCallback gets the activity for this
                                        // showing.
                                        rewardedAd.show(TuteActivity.this, new TuteRewardCallback(TuteActivity.this));
                                    })
                            .setPositiveButton(R.string.bot_declinar,
                                    (dialog1, which) ->
                            {
                                // A declined offer is logged under the same "propuesta" key as the
                                // offered one.
                                Bundle params = new Bundle();
                                params.putString("propuesta", "cambiar_cartas");
                                analytics.logEvent("propuesta_rechazada", params);

                                event.getListener().onSingDeclined(null);
                                clearBubble(player);
                                // Declining answers the offer with onSingDeclined(null) and resumes the pump
                                // after one pauseFactor step.
                                handler.postDelayed(this::onRoundEnd, paceFactor * pauseFactor);
                            })
                            .create();

                    if (!isFinishing())
                        dialog.show();
                },
                2000);
    }

    /**
     * Sets up analytics, optional sign-in, stats, ad cooldown, views and the interstitial, then
     * finds a match to resume. The game starts only once the felt has a size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tute);

        analytics = FirebaseAnalytics.getInstance(this);

        // Activar GooglePlayGames si se ha pedido la conexión
        signedIn = getIntent().getBooleanExtra("ixrabex.tute.conectar_play_games", false);
        if (signedIn) {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build();
            signInClient = GoogleSignIn.getClient(this, signInOptions);
        }

        stats = new GameStats();
        stats.load(this);

        // Con más de 50 sesiones se acorta el tiempo entre anuncios
        SharedPreferences prefs = getSharedPreferences("init", Context.MODE_PRIVATE);
        int sesiones = prefs.getInt("sesiones", 0);
        // More than 50 recorded sessions lower the first interstitial cooldown from 220,000 to
        // 200,000 ms.
        if (sesiones > 50)
            adCooldownMs = 200000L;

        // Every delayed step in this class goes through this one handler, which is bound to the
        // thread that creates it here.
        handler = new Handler();

        random = new Random();
        bindViews();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(
                (String) getResources().getText(R.string.ad_tute_int_unit_id));

        // Partida a recuperar
        restoredGame = false;
        // A saved bundle takes priority over the saved-game preferences. A missing count array
        // becomes two zeros.
        if (savedInstanceState != null) {

            dealer = savedInstanceState.getInt("ixrabex.subastado.repartidor_partida");
            gameCounts = savedInstanceState.getIntArray("ixrabex.subastado.juegos_partida");
            if (gameCounts == null) {
                gameCounts = new int[2];
            }
            restoredGame = true;
        }

        // ¿Grabada partida pendiente de recuperar?
        if (!restoredGame) {

            SharedPreferences prefsSaveGame =
                    getSharedPreferences("TuteSaveGameFILE", Context.MODE_PRIVATE);
            // The flag is set in onStop and cleared when a match ends or is abandoned.
            if (prefsSaveGame.getBoolean("partida_grabada", false)) {

                dealer = prefsSaveGame.getInt("repartidor", 0);
                gameCounts = new int[2];
                gameCounts[0] = prefsSaveGame.getInt("juegos_buenos", 0);
                gameCounts[1] = prefsSaveGame.getInt("juegos_malos", 0);

                restoredGame = true;
            }
        }

        // Calcular posiciones y arrancar la partida cuando el tapete tenga dimensiones
        feltLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // computeLayout must come before startGame, because the handlers place
                        // cards using cardX, cardY and the targets.
                        feltView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        computeLayout();
                        startGame();
                    }
                });
    }

    /**
     * Adds the foreground time since onResume, so canShowAd's count survives pauses.
     */
    @Override
    protected void onPause() {

        super.onPause();

        Date now = new Date();
        long elapsed = now.getTime() - sessionStart.getTime();
        pausedElapsed += elapsed;
    }

    /**
     * Refreshes the sign-in silently when signed in, preloads both ads and starts a new foreground
     * stretch, which onPause later measures from.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (signedIn)
            signInClient.silentSignIn();

        // Precargar anuncios
        loadInterstitial();
        loadRewardedAd();
        sessionStart = new Date();
    }

    /**
     * Lets the pump run again unless the config dialog is still open.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (!configLocked)
            suspended = false;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Suspends the pump and, while a match is running, saves its dealer and game counts for the
     * next launch.
     */
    @Override
    public void onStop() {

        super.onStop();

        suspended = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Grabar el estado de la partida
        if (game != null && !gameFinished) {

            SharedPreferences prefsSaveGame =
                    getSharedPreferences("TuteSaveGameFILE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorSave = prefsSaveGame.edit();
            editorSave.putBoolean("partida_grabada", true);
            // gameCounts is null until the first DealState unless it was restored; two zeros are
            // saved in that case.
            if (gameCounts == null) {
                gameCounts = new int[2];
            }
            editorSave.putInt("repartidor", dealer);
            editorSave.putInt("juegos_buenos", gameCounts[0]);
            editorSave.putInt("juegos_malos", gameCounts[1]);
            editorSave.apply();
        }
    }

    /**
     * Stores the same dealer and counts that onCreate restores. The counts array may be null
     * before the first DealState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Read back in onCreate, so a recreated screen resumes the match
        outState.putInt("ixrabex.subastado.repartidor_partida", dealer);
        outState.putIntArray("ixrabex.subastado.juegos_partida", gameCounts);
    }

    /**
     * Event pump: takes one event from the game and passes it to its handler. Every handler must
     * schedule exactly one later call of onRoundEnd(), directly or after its animations, or the game either
     * stalls or runs two pumps at once.
     */
    @Override
    public void onRoundEnd() {

        // While suspended, the pump only checks again every 1000 ms and takes no event.
        if (suspended) {
            handler.postDelayed(this::onRoundEnd, 1000);
            return;
        }

        // Takes at most one event per call, so each handler decides when the next one is
        // processed.
        GameSnapshot event = game.pollEvent();

        // Sin eventos pendientes: reintentar más tarde
        if (event == null) {

            // With no event ready, the pump polls again after paceFactor ms.
            handler.postDelayed(this::onRoundEnd, paceFactor);
            return;
        }

        // Event types not listed fall through to the final else and are skipped by calling onRoundEnd()
        // again at once.
        if (event instanceof DealState)
            handleMatchStart((DealState) event);
        else if (event instanceof DeckState)
            handleShuffle((DeckState) event);
        else if (event instanceof LeadState)
            handlePlay((LeadState) event);
        else if (event instanceof TallyState)
            handleTrick((TallyState) event);
        else if (event instanceof PileCard)
            handleDeal((PileCard) event);
        else if (event instanceof PlayerHand)
            handleHumanTurn((PlayerHand) event);
        else if (event instanceof SeatState)
            handleRoundEnd((SeatState) event);
        else if (event instanceof PlayerName)
            handleGameEnd((PlayerName) event);
        else if (event instanceof PlayState)
            handleSingForty((PlayState) event);
        else if (event instanceof TrickState)
            handleSingTwenty((TrickState) event);
        else if (event instanceof HandState)
            handleTute((HandState) event);
        else if (event instanceof PlayerAction)
            handleOffer((PlayerAction) event);
        else if (event instanceof PileSet)
            handleReward((PileSet) event);
        else
            onRoundEnd();
    }

    /**
     * When not signed in, only stats.save(this) runs. When signed in, each pending unlock flag is
     * sent once and cleared, counters are sent as increments and reset to 0, and stats.synced is set
     * true; every change elsewhere sets it false.
     */
    private void syncPlayGames() {

        // The account is looked up again in the signed-in branch, and the null check there guards
        // the Play Games calls.
        if (!signedIn || GoogleSignIn.getLastSignedInAccount(this) == null) {

            stats.save(this);

        } else {

            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account != null) {

                // Play Games popups are shown over the table view.
                Games.getGamesClient(this, account).setViewForPopups(
                        findViewById(R.id.mesa));

                if (stats.tutePending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_tute_jugador));
                    stats.tutePending = false;
                }

                if (stats.twoCantesPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_dos_canticos_jugador));
                    stats.twoCantesPending = false;
                }

                if (stats.twoTenorsPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_dos_tenores));
                    stats.twoTenorsPending = false;
                }

                if (stats.streak5Pending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_cinco));
                    stats.streak5Pending = false;
                }

                if (stats.streak10Pending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_diez));
                    stats.streak10Pending = false;
                }

                if (stats.streak20Pending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_racha_veinte));
                    stats.streak20Pending = false;
                }

                if (stats.whitewashMatchWonPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_hacer_partida_blanco));
                    stats.whitewashMatchWonPending = false;
                }

                if (stats.whitewashGameWonPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_hacer_juego_blanco));
                    stats.whitewashGameWonPending = false;
                }

                if (stats.whitewashMatchLostPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_sufrir_partida_blanco));
                    stats.whitewashMatchLostPending = false;
                }

                if (stats.whitewashGameLostPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_sufrir_juego_blanco));
                    stats.whitewashGameLostPending = false;
                }

                if (stats.tiedPointsWinPending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_ganar_empate_puntos));
                    stats.tiedPointsWinPending = false;
                }

                if (stats.points160Pending) {
                    Games.getAchievementsClient(this, account).unlock(getString(R.string.hito_puntos_ciento_sesenta));
                    stats.points160Pending = false;
                }

                // Each unsent win is added to all four win-count achievements by the same amount.
                if (stats.unsentWins > 0) {
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_veinte_partidas), stats.unsentWins);
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_cien_partidas), stats.unsentWins);
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_quinientas_partidas), stats.unsentWins);
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_ganar_dosmilquinientas_partidas), stats.unsentWins);
                    stats.unsentWins = 0;
                }

                if (stats.unsentCantes > 0) {
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_cien_canticos), stats.unsentCantes);
                    stats.unsentCantes = 0;
                }

                if (stats.unsentForties > 0) {
                    Games.getAchievementsClient(this, account).increment(getString(R.string.hito_cuarenta_cuarenta), stats.unsentForties);
                    stats.unsentForties = 0;
                }

                // The online leaderboards get totals only once any online match exists. The
                // individual points and defeats are sent when they are above zero.
                if ((stats.onlineMatchWins + stats.onlineMatchLosses) > 0)
                    Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_victorias_tute_en_red), stats.onlineMatchWins);

                if (stats.individualPoints > 0)
                    Games.getLeaderboardsClient(this, account).submitScore(getString(R.string.marcador_puntuaciones_tute_individual), stats.individualPoints);

                if ((stats.onlineMatchWins + stats.onlineMatchLosses) > 0)
                    Games.getLeaderboardsClient(this, account).submitScore(
                            getString(R.string.marcador_derrotas_tute_en_red), stats.onlineMatchLosses);

                if ((stats.individualMatchWins + stats.individualMatchLosses) > 0)
                    Games.getLeaderboardsClient(this, account).submitScore(
                            getString(R.string.marcador_derrotas_tute_individual), stats.individualMatchLosses);

                // The cantes total and best round points are sent on every signed-in sync, even
                // when zero.
                Games.getLeaderboardsClient(this, account).submitScore(
                        getString(R.string.marcador_cantes), stats.playerCantes);

                Games.getLeaderboardsClient(this, account).submitScore(
                        getString(R.string.marcador_puntuacion_mejor_juego), stats.bestGamePoints);

                // Marked synced and saved only after all calls are issued. The other branch saves
                // without changing synced.
                stats.synced = true;
                stats.save(this);
            }
        }
    }
}
