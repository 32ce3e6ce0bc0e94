/*
 * Saves a GameStats with two counters set, opens the statistics screen, and checks that its list
 * shows exactly the lines describeStats returns, in the same order.
 */
package ixrabex.tutegratis.actividades;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.game2.GameStats;
import ixrabex.tutegratis.R;

@RunWith(RobolectricTestRunner.class)
public class EstadActivityTest {

    @Test
    public void statisticsScreenListsSavedLines() {
        GameStats saved = new GameStats();
        saved.individualWinsMode1 = 3;
        saved.networkWins = 2;
        // The stats are saved before the activity is built, so the screen reads these values when
        // it starts.
        saved.save(RuntimeEnvironment.getApplication());
        List lines = saved.describeStats();

        EstadActivity estad = Robolectric.setupActivity(EstadActivity.class);
        ListView lista = estad.findViewById(R.id.lista_estad);
        assertEquals(lines.size(), lista.getAdapter().getCount());
        for (int i = 0; i < lines.size(); i++) assertEquals(lines.get(i), lista.getAdapter().getItem(i));
        // The first line reflects individualWinsMode1 = 3.
        assertEquals(" • Has ganado 3 partidas individuales", lista.getAdapter().getItem(0));
    }
}
