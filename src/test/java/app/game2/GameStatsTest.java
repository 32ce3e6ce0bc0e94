package app.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStatsTest {

    @Test
    public void statsAreSavedEncryptedAndLoadedBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GameStats saved = new GameStats();
        saved.enabled = false;
        saved.zoomLevel = 142;
        saved.hasSavedGame = true;
        saved.networkWins = 7;
        saved.badTutes = 3;
        saved.save(context);

        FileInputStream in = context.openFileInput("examplegames.datos_tute_a_cuatro_gratis");
        String stored = new String(in.readAllBytes());
        in.close();
        assertTrue(stored.matches("[0-9a-fA-F]+"));
        assertFalse(CryptoUtil.decrypt("stats-file-key-placeholder", stored).isEmpty());

        GameStats loaded = new GameStats();
        loaded.load(context);
        assertFalse(loaded.getEnabled());
        assertEquals(142, loaded.zoomLevel);
        assertTrue(loaded.hasSavedGame);
        assertEquals(7, loaded.networkWins);
        assertEquals(3, loaded.badTutes);
    }
}
