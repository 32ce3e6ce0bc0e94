/*
 * Checks that GameStats writes its fields to an app-private file as a hex string that CryptoUtil
 * can decrypt with the key given here, and that a separate instance loading that file gets every
 * field back. Robolectric supplies the Android context and its file storage.
 */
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
        saved.synced = false;
        saved.bestGamePoints = 142;
        saved.points160Pending = true;
        saved.networkWins = 7;
        saved.badTutes = 3;
        saved.save(context);

        FileInputStream in = context.openFileInput("examplegames.datos_tute_a_cuatro_gratis");
        String stored = new String(in.readAllBytes());
        in.close();
        // The whole stored text must be hex digits, at least one of them.
        assertTrue(stored.matches("[0-9a-fA-F]+"));
        assertFalse(CryptoUtil.decrypt("stats-file-key-placeholder", stored).isEmpty());

        // A second instance shows the values come from the file, not from the saved object.
        GameStats loaded = new GameStats();
        loaded.load(context);
        assertFalse(loaded.isSynced());
        assertEquals(142, loaded.bestGamePoints);
        assertTrue(loaded.points160Pending);
        assertEquals(7, loaded.networkWins);
        assertEquals(3, loaded.badTutes);
    }
}
