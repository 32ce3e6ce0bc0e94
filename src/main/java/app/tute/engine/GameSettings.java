/*
 * Holds the rules and seat setup for a four-seat card game in one shared instance that
 * `getInstance` returns. Each constructor registers itself as that instance, so the most recently
 * built one wins. The Context constructors read the preferences file "TuteConfigGratisFILE" and
 * app resources to fill names, seat strategies, difficulty and options. Without a Context,
 * `getInstance` builds an instance with the hard-coded field defaults. Cards per player, tricks
 * per round and one-at-a-time dealing are fixed return values, not settings.
 */
package app.tute.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import ixrabex.tutegratis.R;

public class GameSettings {
    /**
     * Seat names. The array length gives `getPlayerCount`, which is 4, and the Context constructor
     * replaces all four from the keys jugador_0 to jugador_3.
     */
    private String[] playerNames = {"jugadora", "icecube", "lucio", "jero"};

    /**
     * Overwritten by every constructor, so it always points to the last instance built.
     */
    private static GameSettings instance;

    /**
     * The array is final but its two entries are replaced by the Context constructor.
     * `getTeamCount` returns its length, 2, and `getTeamNames` hands out the array itself.
     */
    private final String[] teamNames = {"Buenos", "Malos"};

    private int difficulty = 3;

    /**
     * Indexed by level minus one, so levels 1 to 3 select these three entries in order.
     */
    private final String[] strategyClasses = {"ixrabex.tutegratis.jugadores.EstrategiaTutePro", "ixrabex.tutegratis.jugadores.EstrategiaTuteSuperPro", "ixrabex.tutegratis.jugadores.EstrategiaTuteSuperior"};

    /**
     * Per-seat strategy class names. The Context constructor fills only seats 1 to 3, so seat 0
     * always keeps this default.
     */
    private String[] strategyNames = {"ixrabex.tutegratis.jugadores.EstrategiaTuteSuperior", "ixrabex.tutegratis.jugadores.EstrategiaTuteSuperior", "ixrabex.tutegratis.jugadores.EstrategiaTuteSuperior", "ixrabex.tutegratis.jugadores.EstrategiaTuteSuperior"};

    private String doubleLabel = "Más de 100 (120 cantando)";

    /**
     * True only when the "cante" preference equals exactly "Sólo en baza propia".
     */
    private boolean cantesOnlyOwnTrick = false;

    private int speed = 80;

    /**
     * The fixed-rules constructor sets this to 4.
     */
    private int gamesToWin = 6;

    private boolean soundEnabled = true;

    private boolean showPoints = true;

    private GameSettings() {
        instance = this;
    }

    /**
     * Builds a default instance on the first call only if no constructor has run yet; otherwise it
     * returns whatever instance was built last.
     */
    public static GameSettings getInstance() {
        if (instance == null)
            instance = new GameSettings();
        return instance;
    }

    boolean isOnlyOwnTrick() {
        return this.cantesOnlyOwnTrick;
    }

    boolean isDealtOneAtATime() {
        return true;
    }

    int getCardsPerPlayer() {
        return 10;
    }

    String getDoubleMessage() {
        return this.doubleLabel;
    }

    /**
     * `player` must be 0 to 3, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public String getStrategyName(int player) {
        return this.strategyNames[player];
    }

    public int getDifficulty() {
        return this.difficulty;
    }

    public String getPlayerName(int player) {
        return this.playerNames[player];
    }

    public int getSpeed() {
        return this.speed;
    }

    public String[] getTeamNames() {
        return this.teamNames;
    }

    int getTeamCount() {
        return this.teamNames.length;
    }

    public int getGamesToWin() {
        return this.gamesToWin;
    }

    public int getPlayerCount() {
        return this.playerNames.length;
    }

    int getTricksPerRound() {
        return 10;
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public boolean isShowPoints() {
        return this.showPoints;
    }

    public GameSettings(Context context) {
        Resources res = context.getResources();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sp = context.getSharedPreferences("TuteConfigGratisFILE", 0);
        this.teamNames[0] = (String)res.getText(R.string.nos);
        this.teamNames[1] = (String)res.getText(R.string.ellos);
        // The default_names array needs at least four entries, one per seat.
        String[] defaultPlayerNames = context.getResources().getStringArray(R.array.default_names);
        this.playerNames[0] = sp.getString("jugador_0", defaultPlayerNames[0]);
        this.playerNames[1] = sp.getString("jugador_1", defaultPlayerNames[1]);
        this.playerNames[2] = sp.getString("jugador_2", defaultPlayerNames[2]);
        this.playerNames[3] = sp.getString("jugador_3", defaultPlayerNames[3]);
        // Difficulty is rebuilt from the levels of seats 1 to 3. Seats 1 and 3 add 1 to 3 each and
        // seat 2 adds 0 to 2, so the total ranges from 2 to 8.
        this.difficulty = 0;
        for (int i = 1; i < 4; i++) {
            String resourceName = "nivel_" + this.playerNames[i];
            // Looks up the integer resource "nivel_" plus the seat name. If no such resource
            // exists, the id is 0 and `getInteger` throws Resources.NotFoundException.
            int levelResourceId = context.getResources().getIdentifier(resourceName, "integer", context.getPackageName());
            int level = context.getResources().getInteger(levelResourceId);
            // For example, with levels 3, 1 and 2 on seats 1 to 3, the seats get the third, first
            // and second class, and difficulty is 3 + (3 - 1) + 2 = 7.
            this.strategyNames[i] = this.strategyClasses[level - 1];
            // Seat 2's level counts inversely towards the difficulty.
            if (i == 2) {
                this.difficulty += 3 - level;
                continue;
            }
            this.difficulty += level;
        }
        this.doubleLabel = sp.getString("doble", (String)res.getText(R.string.at_200));
        this.cantesOnlyOwnTrick = sp.getString("cante", (String)res.getText(R.string.type_all)).equals("Sólo en baza propia");
        // Integer division: if defaultSpeed were 100 and interval 45, the default would be 100 -
        // 22 = 78.
        int defaultSpeed = res.getInteger(R.integer.defaultSpeed) - res.getInteger(R.integer.interval) / 2;
        // SharedPreferences.getInt throws ClassCastException when the stored "rapidez" value is
        // not an int, so that case falls back to the default.
        try {
            this.speed = sp.getInt("rapidez", defaultSpeed);
        } catch (ClassCastException ex) {
            this.speed = defaultSpeed;
        }
        this.gamesToWin = sp.getInt("numJuegosGanar", res.getInteger(R.integer.gamesToWinGratis));
        this.soundEnabled = sp.getBoolean("sonido", true);
        this.showPoints = sp.getBoolean("verPuntos", true);
        instance = this;
    }

    /**
     * With fixedRules false this only registers the instance. With fixedRules true it fixes the rule values
     * and reads only speed, sound and points. Names, team names and strategies keep their
     * defaults.
     */
    public GameSettings(Context context, boolean fixedRules) {
        if (fixedRules) {
            this.gamesToWin = 4;
            this.doubleLabel = "Más de 100 (120 cantando)";
            this.cantesOnlyOwnTrick = false;
            Resources res = context.getResources();
            SharedPreferences sp = context.getSharedPreferences("TuteConfigGratisFILE", 0);
            int defaultSpeed = res.getInteger(R.integer.defaultSpeed) - res.getInteger(R.integer.interval) / 2;
            try {
                this.speed = sp.getInt("rapidez", defaultSpeed);
            } catch (ClassCastException ex) {
                this.speed = defaultSpeed;
            }
            this.soundEnabled = sp.getBoolean("sonido", true);
            this.showPoints = sp.getBoolean("verPuntos", true);
        }
        // Runs for both flag values, so a previously loaded Context configuration stops being what
        // `getInstance` returns.
        instance = this;
    }
}
