/*
 * Checks WorkLogger tag building and level filtering through Robolectric's ShadowLog, the text of
 * Operation states, and how NumberCompare orders a double against a long or another double,
 * including NaN and signed zero.
 */
package work;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import app.numeric.NumberCompare;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {

    @Test
    public void workLoggerKeepsItsLevelAndCutsTags() {
        String tag = WorkLogger.createTag("AVeryLongWorkerClassName");
        // "WM-" plus the name, cut to 23 characters in all: 3 for the prefix and 20 from
        // AVeryLongWorkerClass.
        assertEquals("WM-AVeryLongWorkerClass", tag);
        assertEquals("WM-Short", WorkLogger.createTag("Short"));
        // At INFO, debug and verbose calls log nothing, so only 2 entries reach the tag.
        WorkLogger logger = new WorkLogger.AndroidLogger(Log.INFO);
        logger.debug(tag, "dropped");
        logger.verbose(tag, "dropped");
        logger.info(tag, "kept");
        logger.error(tag, "kept too");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void operationStates() {
        assertEquals("SUCCESS", Operation.SUCCESS.toString());
        assertEquals("IN_PROGRESS", Operation.IN_PROGRESS.toString());
        assertEquals("FAILURE (disk full)", new Operation.State.Failure(new Exception("disk full")).toString());
    }

    @Test
    public void numberCompare() {
        assertEquals(-1, NumberCompare.compareDoubleToLong(-2.5, -2));
        assertEquals(1, NumberCompare.compareDoubleToLong(2.5, 2));
        // NaN ranks below every long, even Long.MIN_VALUE.
        assertEquals(-1, NumberCompare.compareDoubleToLong(Double.NaN, Long.MIN_VALUE));
        // 1e19 is above Long.MAX_VALUE, which is about 9.22e18.
        assertEquals(1, NumberCompare.compareDoubleToLong(1e19, Long.MAX_VALUE));
        // Unlike Double.compare, which puts -0.0 below 0.0 and NaN above everything, signed zeros
        // are equal here and NaN ranks lowest, equal only to NaN.
        assertEquals(0, NumberCompare.compareDoubles(-0.0, 0.0));
        assertEquals(-1, NumberCompare.compareDoubles(Double.NaN, 1));
        assertEquals(0, NumberCompare.compareDoubles(Double.NaN, Double.NaN));
    }
}
