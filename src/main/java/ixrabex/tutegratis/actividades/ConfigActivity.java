/*
 * Lets the user configure a four-player game and saves the choices in the private preferences file
 * TuteConfigGratisFILE. onCreate binds the views, loads saved values with resource defaults and
 * wires the listeners. Seat 0 is the user and seats 1 to 3 are opponents, and each seat's avatar
 * name also picks a drawable and a level resource. Tapping an avatar cycles its name, reloads its
 * level and redraws its image, its label, the point total and the level cards. The save button
 * writes every setting back, starts TuteActivity with the Play Games flag passed on, and finishes
 * this screen.
 */
package ixrabex.tutegratis.actividades;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ixrabex.tutegratis.R;

public class ConfigActivity extends AppCompatActivity {

    /**
     * Taken from the launching intent and forwarded unchanged to TuteActivity on save.
     */
    private boolean conectarPlayGames;

    /**
     * Avatar name per seat, with index 0 for the user; each name doubles as a drawable name and as
     * the suffix of a nivel_ integer resource.
     */
    private String[] nombresJugadores;
    /**
     * Full list of avatar names that a tap cycles through.
     */
    private String[] nombresDisponibles;
    /**
     * Level per seat, loaded by recuperarTramposo; levels 1 to 3 drive the opponents' card images
     * and the point total.
     */
    private int[] nivelesJugadores;
    private ImageView[] avatares;
    private TextView[] etiquetasJugadores;
    /**
     * Five card views per seat; row 0 holds only nulls, so only rows 1 to 3 may be touched.
     */
    private ImageView[][] cartasAvatares;
    /**
     * numJuegosGanar is kept between minJuegosGanar and maxJuegosGanar by actualizarBotonesJuegos.
     */
    private int numJuegosGanar, minJuegosGanar, maxJuegosGanar;
    private TextView tvNumJuegosGanar;
    private ImageButton ibReducirJuegos;
    private ImageButton ibIncrementarJuegos;
    private Spinner sDoble;
    private Spinner sCante;
    private SeekBar sbRapidez;
    private CheckBox cbSonido;
    private CheckBox cbVerPuntos;

    /**
     * Shows one, two or three cards per opponent by level: level 1 shows card 2, level 2 shows
     * cards 1 and 3, and level 3 shows cards 0, 2 and 4. Any other level leaves that row as it
     * was, and seat 0 is skipped because its row is null.
     */
    private void actualizarCartas() {

        for (int av = 1; av < 4; av++) {
            switch (this.nivelesJugadores[av]) {
                case 1:
                    this.cartasAvatares[av][0].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][1].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][2].setVisibility(View.VISIBLE);
                    this.cartasAvatares[av][3].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][4].setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    this.cartasAvatares[av][0].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][1].setVisibility(View.VISIBLE);
                    this.cartasAvatares[av][2].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][3].setVisibility(View.VISIBLE);
                    this.cartasAvatares[av][4].setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    this.cartasAvatares[av][0].setVisibility(View.VISIBLE);
                    this.cartasAvatares[av][1].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][2].setVisibility(View.VISIBLE);
                    this.cartasAvatares[av][3].setVisibility(View.INVISIBLE);
                    this.cartasAvatares[av][4].setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Clamps numJuegosGanar after each change and enables only the buttons that can still move it.
     * For example, decrementing from 1 with a minimum of 1 gives 0, which is reset to 1 and
     * disables the decrement button. The text view then shows the clamped value.
     */
    private void actualizarBotonesJuegos() {
        if (this.numJuegosGanar <= this.minJuegosGanar) {
            this.numJuegosGanar = this.minJuegosGanar;
            this.ibReducirJuegos.setEnabled(false);
            this.ibIncrementarJuegos.setEnabled(true);
        } else if (this.numJuegosGanar >= this.maxJuegosGanar) {
            this.numJuegosGanar = this.maxJuegosGanar;
            this.ibReducirJuegos.setEnabled(true);
            this.ibIncrementarJuegos.setEnabled(false);
        } else {
            this.ibReducirJuegos.setEnabled(true);
            this.ibIncrementarJuegos.setEnabled(true);
        }
        this.tvNumJuegosGanar.setText(String.valueOf(this.numJuegosGanar));
    }

    /**
     * Sums the opponents' levels with seat 2 inverted. Levels 1, 2 and 3 on seats 1, 2 and 3 give
     * 1 + (3 - 2) + 3 = 5, shown as the label followed by "5 x". Seat 0's level does not count.
     */
    private void actualizarTotalPuntos() {
        TextView tvTotalPuntos = (TextView) this.findViewById(R.id.tvTotalPuntos);
        String label = this.getResources().getString(R.string.config_msg_totalpuntos);
        int numdos = 3 - this.nivelesJugadores[2];
        int oros_iniciales = this.nivelesJugadores[1] + numdos + this.nivelesJugadores[3];
        tvTotalPuntos.setText(label + oros_iniciales + " x");
    }

    /**
     * Resolves the seat's name to a drawable by name and shows it. Opponents also get the name as
     * a label with its first letter upper-cased, so abc becomes Abc. The call ends by recomputing
     * the total, so every seat's level must already be loaded.
     */
    private void actualizarJugador(final int avatar) {

        int id_imagen = this.getResources().getIdentifier(this.nombresJugadores[avatar], "drawable", this.getPackageName());

        this.avatares[avatar].setImageResource(id_imagen);

        if (avatar != 0) {
            String nombre = this.nombresJugadores[avatar].substring(0, 1).toUpperCase() + this.nombresJugadores[avatar].substring(1);
            etiquetasJugadores[avatar].setText(nombre);
        }

        this.actualizarTotalPuntos();

    }

    /**
     * Reads the seat's level from the integer resource named nivel_ plus its current name.
     * getIdentifier gives 0 when no such resource exists, and getInteger then throws
     * Resources.NotFoundException, so every avatar name needs one.
     */
    private void recuperarTramposo(int id) {

        String id_recurso_tramposo = "nivel_" + this.nombresJugadores[id];
        int id_tramposo = this.getResources().getIdentifier(id_recurso_tramposo, "integer", this.getPackageName());
        this.nivelesJugadores[id] = this.getResources().getInteger(id_tramposo);
    }

    /**
     * Returns the index in nombresDisponibles of the next name, cycling, that no other seat uses.
     * It starts from the last position matching the seat's current name, or from 0 if none
     * matches. With names a, b, c, d and e, a seat holding b while others hold c and d tries c,
     * then d, and returns 4 for e. Past the last entry it wraps to 0, and the seat's own position
     * can come back when every other name is taken.
     */
    private int siguiente_disponible(int id_imagen_actual) {
        int pos_imagen = 0;
        for (int i = 0; i < nombresDisponibles.length; i++) {
            if (this.nombresDisponibles[i].equals(nombresJugadores[id_imagen_actual])) {
                pos_imagen = i;
            }
        }

        do {
            pos_imagen++;
            if (pos_imagen >= nombresDisponibles.length) {
                pos_imagen = 0;
            }
            boolean iguales = false;
            for (int jug = 0; jug < 4; jug++) {
                if (jug != id_imagen_actual) {
                    if (this.nombresJugadores[jug].equals(nombresDisponibles[pos_imagen])) {
                        iguales = true;
                    }
                }
            }

            if (!iguales) {
                break;
            }

        } while (true);


        return pos_imagen;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.config_activity);


        Intent intent = this.getIntent();
        this.conectarPlayGames = intent.getBooleanExtra("ixrabex.tute.conectar_play_games", false);

        // Same file and mode that the save handler writes, so saved settings are read back here.
        SharedPreferences prefs = getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE);

        this.nombresDisponibles = this.getResources().getStringArray(R.array.array_nombres_avatares);
        this.avatares = new ImageView[4];
        this.avatares[0] = (ImageView) findViewById(R.id.ivPlay);
        this.avatares[1] = (ImageView) findViewById(R.id.ivAvatar_1);
        this.avatares[2] = (ImageView) findViewById(R.id.ivAvatar_2);
        this.avatares[3] = (ImageView) findViewById(R.id.ivAvatar_3);

        this.etiquetasJugadores = new TextView[4];
        this.etiquetasJugadores[0] = (TextView) findViewById(R.id.etAvatar_play);
        this.etiquetasJugadores[1] = (TextView) findViewById(R.id.etAvatar_1);
        this.etiquetasJugadores[2] = (TextView) findViewById(R.id.etAvatar_2);
        this.etiquetasJugadores[3] = (TextView) findViewById(R.id.etAvatar_3);

        this.cartasAvatares = new ImageView[4][5];
        this.cartasAvatares[0][0] = null;
        this.cartasAvatares[0][1] = null;
        this.cartasAvatares[0][2] = null;
        this.cartasAvatares[0][3] = null;
        this.cartasAvatares[0][4] = null;

        this.cartasAvatares[1][0] = (ImageView) findViewById(R.id.ivCarta_11);
        this.cartasAvatares[1][1] = (ImageView) findViewById(R.id.ivCarta_12);
        this.cartasAvatares[1][2] = (ImageView) findViewById(R.id.ivCarta_13);
        this.cartasAvatares[1][3] = (ImageView) findViewById(R.id.ivCarta_14);
        this.cartasAvatares[1][4] = (ImageView) findViewById(R.id.ivCarta_15);

        this.cartasAvatares[2][0] = (ImageView) findViewById(R.id.ivCarta_21);
        this.cartasAvatares[2][1] = (ImageView) findViewById(R.id.ivCarta_22);
        this.cartasAvatares[2][2] = (ImageView) findViewById(R.id.ivCarta_23);
        this.cartasAvatares[2][3] = (ImageView) findViewById(R.id.ivCarta_24);
        this.cartasAvatares[2][4] = (ImageView) findViewById(R.id.ivCarta_25);

        this.cartasAvatares[3][0] = (ImageView) findViewById(R.id.ivCarta_31);
        this.cartasAvatares[3][1] = (ImageView) findViewById(R.id.ivCarta_32);
        this.cartasAvatares[3][2] = (ImageView) findViewById(R.id.ivCarta_33);
        this.cartasAvatares[3][3] = (ImageView) findViewById(R.id.ivCarta_34);
        this.cartasAvatares[3][4] = (ImageView) findViewById(R.id.ivCarta_35);

        // Default names for seats 0 to 3 when nothing has been saved.
        String[] nombres_predeterminados = this.getResources().getStringArray(R.array.array_avatares);

        this.nombresJugadores = new String[4];
        this.nombresJugadores[0] = prefs.getString("jugador_0", nombres_predeterminados[0]);
        this.nombresJugadores[1] = prefs.getString("jugador_1", nombres_predeterminados[1]);
        this.nombresJugadores[2] = prefs.getString("jugador_2", nombres_predeterminados[2]);
        this.nombresJugadores[3] = prefs.getString("jugador_3", nombres_predeterminados[3]);

        this.nivelesJugadores = new int[4];
        // Levels for all seats are loaded before any actualizarJugador call, because each of those
        // calls recomputes the total from every level.
        for (int i = 0; i < 4; i++) {
            this.recuperarTramposo(i);
        }

        for (int i = 0; i < 4; i++) {
            this.actualizarJugador(i);
        }

        for (int i = 0; i < 4; i++) {

            // The anonymous listener keeps the seat index through init, because the loop variable
            // i is not effectively final and cannot be captured.
            this.avatares[i].setOnClickListener(new View.OnClickListener() {

                private int id_imagen;

                View.OnClickListener init(int id_imagen) {
                    this.id_imagen = id_imagen;
                    return this;
                }

                @Override
                public void onClick(View v) {
                    // Runs name, then level, then image and total, then cards, because each step
                    // reads what the step before it set.
                    int nueva_im = siguiente_disponible(this.id_imagen);
                    nombresJugadores[this.id_imagen] = nombresDisponibles[nueva_im];
                    recuperarTramposo(this.id_imagen);
                    actualizarJugador(this.id_imagen);
                    actualizarCartas();
                }
            }.init(i));

        }

        // Draws the cards once for the loaded levels; after this, only avatar taps redraw them.
        this.actualizarCartas();

        this.tvNumJuegosGanar = (TextView) findViewById(R.id.tvNumJuegos);
        this.ibReducirJuegos = (ImageButton) findViewById(R.id.ibDecremNumJuegos);
        this.ibIncrementarJuegos = (ImageButton) findViewById(R.id.ibIncremNumJuegos);

        this.sDoble = (Spinner) findViewById(R.id.sDoble);
        ArrayAdapter<CharSequence> adaptadorDoble = ArrayAdapter.createFromResource(this, R.array.array_doble, android.R.layout.simple_spinner_item);
        adaptadorDoble.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.sDoble.setAdapter(adaptadorDoble);

        this.sCante = (Spinner) findViewById(R.id.sCantes);
        ArrayAdapter<CharSequence> adaptadorCantes = ArrayAdapter.createFromResource(this, R.array.array_cantar, android.R.layout.simple_spinner_item);
        adaptadorCantes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.sCante.setAdapter(adaptadorCantes);

        this.sbRapidez = (SeekBar) findViewById(R.id.sbRapidez);

        final int max_rapidez = this.getResources().getInteger(R.integer.config_rapidez_juego_maxima);
        this.sbRapidez.setMax(max_rapidez);

        this.cbSonido = (CheckBox) findViewById(R.id.cbSonido);
        this.cbVerPuntos = (CheckBox) findViewById(R.id.cbVerPuntos);

        this.minJuegosGanar = 1;
        this.maxJuegosGanar = this.getResources().getInteger(R.integer.config_juegos_ganar_maximos);

        // Spinner choices are stored as their displayed text and found again with getPosition,
        // which returns -1 when the saved text is not in the adapter.
        int posDoble = adaptadorDoble.getPosition(prefs.getString("doble", (String) this.getResources().getText(R.string.config_x2_ambos)));
        this.sDoble.setSelection(posDoble);

        int posCante = adaptadorCantes.getPosition(prefs.getString("cante", (String) this.getResources().getText(R.string.config_cantar_ambos)));
        this.sCante.setSelection(posCante);

        final int r_def = this.getResources().getInteger(R.integer.config_rapidez_juego_maxima);
        // Default progress is half the maximum.
        int rapidez =  r_def / 2;
        // Mirrors the save handler: with a reference of 10, a stored 7 gives progress 3. When
        // nothing is stored, the result is the reference minus half the maximum. getInt throws
        // ClassCastException when the key holds a non-int value, and the half-maximum default is
        // then used.
        try {
            // la barra muestra la rapidez invertida respecto al valor guardado
            rapidez = this.getResources().getInteger(R.integer.config_rapidez_referencia) - prefs.getInt("rapidez", rapidez);
        } catch (ClassCastException e) {
            rapidez = this.getResources().getInteger(R.integer.config_rapidez_juego_maxima) / 2;
        }
        this.sbRapidez.setProgress(rapidez);

        boolean sonido = prefs.getBoolean("sonido", true);
        this.cbSonido.setChecked(sonido);

        boolean verPuntos = prefs.getBoolean("verPuntos", true);
        this.cbVerPuntos.setChecked(verPuntos);

        // Loaded after the limits are set, because actualizarBotonesJuegos clamps against them
        // right away.
        this.numJuegosGanar = prefs.getInt("numJuegosGanar", this.getResources().getInteger(R.integer.config_juegos_ganar_predeterminados));

        actualizarBotonesJuegos();

        // Each button moves the count by one and leaves the clamping and button states to
        // actualizarBotonesJuegos.
        this.ibReducirJuegos.setOnClickListener(view -> {
            numJuegosGanar--;
            actualizarBotonesJuegos();
        });

        this.ibIncrementarJuegos.setOnClickListener(view -> {
            numJuegosGanar++;
            actualizarBotonesJuegos();
        });

        ImageButton ibGuardar = (ImageButton) this.findViewById(R.id.ibConfigAceptar);

        ibGuardar.setOnClickListener(arg0 -> {
            SharedPreferences.Editor editor = getSharedPreferences("TuteConfigGratisFILE", Context.MODE_PRIVATE).edit();
            editor.putString("jugador_0", nombresJugadores[0]);
            editor.putString("jugador_1", nombresJugadores[1]);
            editor.putString("jugador_2", nombresJugadores[2]);
            editor.putString("jugador_3", nombresJugadores[3]);

            // Inverse of the load: stored = reference - progress, so a reference of 10 with
            // progress 3 stores 7.
            editor.putInt("rapidez", this.getResources().getInteger(R.integer.config_rapidez_referencia) - sbRapidez.getProgress());
            editor.putInt("numJuegosGanar", numJuegosGanar);

            String opcion_doble = (String) sDoble.getSelectedItem();
            editor.putString("doble", opcion_doble);

            String opcion_cante = (String) sCante.getSelectedItem();
            editor.putString("cante", opcion_cante);

            editor.putBoolean("sonido", cbSonido.isChecked());

            editor.putBoolean("verPuntos", cbVerPuntos.isChecked());

            // apply updates the preferences in memory at once and writes to disk in the
            // background, so the next screen starts without waiting.
            editor.apply();

            // Passes on the Play Games flag read in onCreate, then finishes this screen.
            Intent intent1 = new Intent(this, TuteActivity.class);
            intent1.putExtra("ixrabex.tute.conectar_play_games", this.conectarPlayGames);
            this.startActivity(intent1);
            this.finish();
        });
    }
}
