/*
 * Drives the score area inside a RelativeLayout: cante icons for two teams, the trump card image
 * and two pairs of number fields. reset must run before a round's cantes, because it marks every
 * suit as not shown and clears the counters and the eight cante slots. showCante then fills each
 * team's slots in order, at most once per suit. Views are looked up by resource id on every call
 * rather than held in fields.
 */
package app.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ixrabex.tutegratis.R;
import app.tute.cards.Card;
import app.tute.cards.Suit;

import java.util.HashMap;
import java.util.Map;

public class ScoreBoard {

    private String packageName;
    private RelativeLayout layout;
    /**
     * Maps each Suit to a Boolean that becomes TRUE once its cante is shown; a suit missing from
     * the map counts as not shown.
     */
    private Map suitShown = new HashMap();
    /**
     * Cantes shown per team, with index 0 for the player's team and 1 for the others; the count
     * also numbers the next slot.
     */
    private int[] teamCantes = new int[2];
    /**
     * Cante counts per seat, indexed by showCante's seat argument, 0 to 3.
     */
    private int[] cantesBySeat = new int[4];
    private Context context;

    public ScoreBoard(RelativeLayout layout, Context context) {
        this.layout = layout;
        packageName = context.getPackageName();
        this.context = context;
    }

    public void reset() {
        for (Suit suit : Suit.values()) {
            suitShown.put(suit, Boolean.FALSE);
        }
        teamCantes[0] = 0;
        teamCantes[1] = 0;
        cantesBySeat[0] = 0;
        cantesBySeat[1] = 0;
        cantesBySeat[2] = 0;
        cantesBySeat[3] = 0;
        ImageView view = (ImageView)layout.findViewById(R.id.cante1_equipo_jugador);
        // Image resource 0 clears each of the eight slot images.
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante2_equipo_jugador);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante3_equipo_jugador);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante4_equipo_jugador);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante1_equipo_otros);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante2_equipo_otros);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante3_equipo_otros);
        view.setImageResource(0);
        view = (ImageView)layout.findViewById(R.id.cante4_equipo_otros);
        view.setImageResource(0);
    }

    public void clearTrump() {
        ImageView view = (ImageView)layout.findViewById(R.id.trump);
        view.setImageResource(0);
    }

    public void clearScores() {
        TextView player = (TextView)layout.findViewById(R.id.puntos_juego_j);
        TextView others = (TextView)layout.findViewById(R.id.puntos_juego_o);
        player.setText("");
        others.setText("");
    }

    public int getCantes(int i) {
        // i must be 0 to 3, matching the size of cantesBySeat.
        return cantesBySeat[i];
    }

    public void showCante(Suit suit, int team, int seat) {
        Boolean flag = (Boolean) suitShown.get(suit);
        // A later cante of an already shown suit is ignored, whichever team declares it, so the
        // counters do not change.
        if (flag != null && flag == true) return;

        suitShown.put(suit, Boolean.TRUE);
        teamCantes[team]++;
        cantesBySeat[seat]++;

        // The slot name comes from the new count, so a team's second cante goes to cante2; because
        // each suit shows only once per reset, a team needs at most the four slots that reset
        // clears.
        String viewName = "cante" + teamCantes[team] + "_equipo_";
        if (team == 0) {
            viewName += "jugador";
        } else if (team == 1) {
            viewName += "otros";
        }
        int id = context.getResources().getIdentifier( viewName, "id", packageName);
        ImageView cante = (ImageView)layout.findViewById(id);

        id = 0;
        // A suit matching none of the cases leaves id at 0, which clears the slot image.
        switch (suit) {
            case OROS:
                id = R.drawable.cante_oros_dos;
                break;
            case COPAS:
                id = R.drawable.cante_copas_dos;
                break;
            case ESPADAS:
                id = R.drawable.cante_espadas_dos;
                break;
            case BASTOS:
                id = R.drawable.cante_bastos_dos;
                break;
        }
        cante.setImageResource(id);
    }

    public void setTeamScores(int scores[]) {
        // scores[0] belongs to the player's team and scores[1] to the others; these go into the
        // views named nombre_jugador and nombre_otros, not the puntos_juego fields that
        // setGamePoints and clearScores use.
        TextView player = (TextView)layout.findViewById(R.id.nombre_jugador);
        TextView others = (TextView)layout.findViewById(R.id.nombre_otros);
        player.setText(String.valueOf(scores[0]));
        others.setText(String.valueOf(scores[1]));
    }

    public void showTrump(Card trump) {
        ImageView view = (ImageView)layout.findViewById(R.id.trump);
        // The trump drawable is found by the card's toString, the same naming that CardView uses.
        int cardId = context.getResources().getIdentifier(
                trump.toString(), "drawable", packageName);
        view.setImageResource(cardId);
    }

    public void setGamePoints(int scores[]) {
        TextView player = (TextView)layout.findViewById(R.id.puntos_juego_j);
        TextView others = (TextView)layout.findViewById(R.id.puntos_juego_o);
        player.setText(String.valueOf(scores[0]));
        others.setText(String.valueOf(scores[1]));
    }
}
