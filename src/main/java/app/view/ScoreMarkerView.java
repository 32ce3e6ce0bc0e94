/*
 * Fills the end-of-round dialog from a RoundScorer. The inflated layout_fin_ronda supplies every
 * cell, and setMarcador chooses between the per-team breakdown and the tute message by whether the
 * scorer reports any declared ranks. The two teams are taken by position in the scorer's team
 * list, so that order decides which team fills which cells. A won game also reveals the double
 * cell in either branch.
 */
package app.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ixrabex.tutegratis.R;
import ixrabex.tutegratis.jugadores.Team;
import app.tute.cards.Rank;
import app.tute.engine.RoundScorer;

/**
 * End-of-game breakdown of one round, shown in a dialog: card points, cantes, last trick and total
 * for each team, or the tute message; laid out as layout_fin_ronda.
 */
public class ScoreMarkerView extends FrameLayout {

    public ScoreMarkerView(Context context) {
        super(context);
        // Attaching the inflated layout to this view (true) is what lets findViewById below reach
        // its cells.
        LayoutInflater.from(context).inflate(R.layout.layout_fin_ronda, this, true);
    }

    /**
     * Writes the number as decimal text; the id must name a TextView, or the cast throws.
     */
    private void setText(int id, int points) {
        ((TextView) findViewById(id)).setText(String.valueOf(points));
    }

    /**
     * Team 0 fills the pb_ cells and team 1 the pm_ cells. Cantes and monte are written only when
     * above zero, and the cantes row is shown only then.
     */
    public void setMarcador(RoundScorer score) {
        Team b = (Team) score.getTeams().get(0);
        Team m = (Team) score.getTeams().get(1);
        // An empty declared-rank map means no tute ended the round, so the normal breakdown is
        // shown.
        if (score.getDeclaredRanks().isEmpty()) {
            setText(R.id.pb_cartas, score.getCardPoints(b));
            setText(R.id.pm_cartas, score.getCardPoints(m));
            // The cantes row stays hidden unless at least one team declared; while it is shown, a
            // team with zero keeps the cell's layout text.
            if (score.getDeclarationPoints(b) > 0 || score.getDeclarationPoints(m) > 0) {
                if (score.getDeclarationPoints(b) > 0) setText(R.id.pb_cantes, score.getDeclarationPoints(b));
                if (score.getDeclarationPoints(m) > 0) setText(R.id.pm_cantes, score.getDeclarationPoints(m));
                findViewById(R.id.tit_cantes).setVisibility(View.VISIBLE);
                findViewById(R.id.pb_cantes).setVisibility(View.VISIBLE);
                findViewById(R.id.pm_cantes).setVisibility(View.VISIBLE);
            }
            // Last-trick points are written only for a team above zero; the other cell keeps its
            // layout text.
            if (score.getLastTrickPoints(b) > 0) setText(R.id.pb_monte, score.getLastTrickPoints(b));
            if (score.getLastTrickPoints(m) > 0) setText(R.id.pm_monte, score.getLastTrickPoints(m));
            setText(R.id.pb_total, score.getTotalPoints(b));
            setText(R.id.pm_total, score.getTotalPoints(m));
        } else {
            // Hides every breakdown cell so only the tute message remains.
            for (int id : new int[]{R.id.tit_cartas, R.id.pb_cartas, R.id.pm_cartas, R.id.tit_cantes, R.id.pb_cantes,
                    R.id.pm_cantes, R.id.tit_monte, R.id.pb_monte, R.id.pm_monte, R.id.tit_total, R.id.pb_total, R.id.pm_total})
                findViewById(id).setVisibility(View.GONE);
            // Any CABALLO among the declared ranks names a tute of caballos; every other case is
            // shown as reyes.
            String figure = score.getDeclaredRanks().containsValue(Rank.CABALLO) ? "caballos" : "reyes";
            // The winner index must be 0 or 1 here, since List.get throws on any other value.
            Team winner = (Team) score.getTeams().get(score.getWinnerIndex());
            ((TextView) findViewById(R.id.celda_tute)).setText("¡¡Tute de " + figure + "\nde los " + winner.getName() + "!!");
            ((TextView) findViewById(R.id.tit_buenos)).setText("");
            ((TextView) findViewById(R.id.tit_malos)).setText("");
            findViewById(R.id.celda_tute).setVisibility(View.VISIBLE);
        }
        // Checked after both branches, so a won game shows the double cell with either view.
        if (score.isGameWon())
            findViewById(R.id.celda_doble).setVisibility(View.VISIBLE);
    }
}
