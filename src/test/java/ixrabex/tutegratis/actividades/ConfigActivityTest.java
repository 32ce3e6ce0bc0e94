/*
 * Drives the setup screen under Robolectric. ConfigActivity is opened with the extra asking for a
 * Play Games connection, its controls are tapped, and the test checks what is written to the
 * "TuteConfigGratisFILE" preferences and which activity starts next. Other tests seed those
 * preferences before opening, with values that are too large or of the wrong type, and check what
 * the screen shows.
 */
package ixrabex.tutegratis.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import ixrabex.tutegratis.R;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the file ConfigActivity reads on opening and writes on accepting, so tests can seed
     * it and then read back the results.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);

    private ConfigActivity open() {
        // setup() runs create, start and resume, so the views are laid out and clickable once this
        // returns.
        return Robolectric.buildActivity(ConfigActivity.class,
                new Intent(app, ConfigActivity.class).putExtra("ixrabex.tute.conectar_play_games", true)).setup().get();
    }

    @Test
    public void setupSavesChoicesAndOpensGame() {
        ConfigActivity config = open();
        // avatar 1 (icecube) skips the names held by the others and takes the free one
        config.findViewById(R.id.ivAvatar_1).performClick();
        assertEquals("Manolito", ((TextView) config.findViewById(R.id.etAvatar_1)).getText().toString());
        // The card expected to be visible depends on the level resource: card 12 when it is 2,
        // otherwise card 13.
        int nivel = app.getResources().getInteger(R.integer.nivel_manolito);
        assertEquals(View.VISIBLE, config.findViewById(nivel == 2 ? R.id.ivCarta_12 : R.id.ivCarta_13).getVisibility());
        config.findViewById(R.id.ibIncremNumJuegos).performClick();
        ((SeekBar) config.findViewById(R.id.sbRapidez)).setProgress(21);
        config.findViewById(R.id.ibConfigAceptar).performClick();

        assertEquals("manolito", prefs.getString("jugador_1", null));
        assertEquals(app.getResources().getInteger(R.integer.config_juegos_ganar_predeterminados) + 1, prefs.getInt("numJuegosGanar", 0));
        // The speed is stored as the reference value minus the bar's progress. For example, with a
        // reference of 30, progress 21 would store 9.
        assertEquals(app.getResources().getInteger(R.integer.config_rapidez_referencia) - 21, prefs.getInt("rapidez", 0));
        // Since the test never touches the double and declaration choices, the values saved for
        // them are the "ambos" strings.
        assertEquals(app.getString(R.string.config_x2_ambos), prefs.getString("doble", null));
        assertEquals(app.getString(R.string.config_cantar_ambos), prefs.getString("cante", null));
        Intent game = shadowOf(config).getNextStartedActivity();
        assertEquals(TuteActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("ixrabex.tute.conectar_play_games", false));
        assertTrue(config.isFinishing());
    }

    @Test
    public void gamesToWinStayWithinBounds() {
        int max = app.getResources().getInteger(R.integer.config_juegos_ganar_maximos);
        // A stored count of five above the maximum is shown as the maximum, and the increment
        // button starts disabled.
        prefs.edit().putInt("numJuegosGanar", max + 5).commit();
        ConfigActivity config = open();
        TextView juegos = config.findViewById(R.id.tvNumJuegos);
        assertEquals(String.valueOf(max), juegos.getText().toString());
        assertFalse(config.findViewById(R.id.ibIncremNumJuegos).isEnabled());
        // Starting from the maximum, max − 1 decrements reach 1; with a maximum of 9, that is 8
        // clicks. Both buttons are then checked at that lower limit.
        for (int i = 0; i < max - 1; i++) config.findViewById(R.id.ibDecremNumJuegos).performClick();
        assertEquals("1", juegos.getText().toString());
        assertFalse(config.findViewById(R.id.ibDecremNumJuegos).isEnabled());
        assertTrue(config.findViewById(R.id.ibIncremNumJuegos).isEnabled());
    }

    @Test
    public void speedSavedWithWrongTypeFallsBackToHalf() {
        // A string is stored under the key the screen reads as an int. The bar then falls back to
        // half the maximum, using integer division: a maximum of 41 gives 20.
        prefs.edit().putString("rapidez", "rapido").commit();
        ConfigActivity config = open();
        assertEquals(app.getResources().getInteger(R.integer.config_rapidez_juego_maxima) / 2,
                ((SeekBar) config.findViewById(R.id.sbRapidez)).getProgress());
    }
}
