/*
 * Checks the static Utils score store: updateStats and getTopScore keep one best per mode, with 0
 * and 1 as their own slots and any other index sharing the expert slot, while getStats reflects
 * scores as of the latest initStats.
 */
package valbebex.birdeye.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void eachModeKeepsItsOwnScoreAndAnyOtherModeIsExpert() {
        Utils.initStats(RuntimeEnvironment.getApplication());
        Utils.updateStats(0, 100);
        Utils.updateStats(1, 200);
        // Mode 7 lands in the expert slot, which indexes 2 and -1 also read.
        Utils.updateStats(7, 700);

        assertEquals(100, Utils.getTopScore(0));
        assertEquals(200, Utils.getTopScore(1));
        assertEquals(700, Utils.getTopScore(2));
        assertEquals(700, Utils.getTopScore(-1));
    }

    @Test
    public void statsShowTheScoresAsOfTheLastInitStats() {
        Utils.initStats(RuntimeEnvironment.getApplication());
        Utils.updateStats(1, 400);
        // Stats text still shows Pro at 0 until initStats runs again.
        assertTrue(Utils.getStats().contains("Pro : 0\n"));

        Utils.initStats(RuntimeEnvironment.getApplication());
        assertTrue(Utils.getStats().contains("Pro : 400\n"));
    }
}
