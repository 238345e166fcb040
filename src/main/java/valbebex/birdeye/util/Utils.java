/*
 * Stores one top score per game mode in a private shared-preferences file. initStats must run
 * first: it opens the file and builds the stats text, so getStats returns null before it. The text
 * is not rebuilt by updateStats, so it shows later writes only after initStats runs again.
 * updateStats overwrites the mode's entry with the given score without comparing it to the stored
 * one.
 */
package valbebex.birdeye.util;

import android.content.Context;
import android.content.SharedPreferences;

import valbebex.birdeye.BirdEye;

public class Utils {
    private static SharedPreferences prefs;
    private static String stats;

    /**
     * prefs is null until initStats runs. Modes other than 0 and 1, negatives included, read the
     * expert score.
     */
    public static int getTopScore(int mode) {
        switch (mode) {
            case BirdEye.MODE_AMATEUR:
                return prefs.getInt("birdeye_amateur", 0);
            case BirdEye.MODE_PRO:
                return prefs.getInt("birdeye_pro", 0);
            default:
                return prefs.getInt("birdeye_expert", 0);
        }
    }

    public Utils() {
    }

    public static void initStats(Context context) {
        prefs = context.getSharedPreferences("birdeye_stats", Context.MODE_PRIVATE);
        // With amateur 5, pro 0 and expert 12 stored, the lines read "Amateur : 5", "Pro : 0" and
        // "Expert : 12".
        stats = "TOP SCORES\n\n" +
                "Amateur : " + prefs.getInt("birdeye_amateur", 0) + "\n" +
                "Pro : " + prefs.getInt("birdeye_pro", 0) + "\n" +
                "Expert : " + prefs.getInt("birdeye_expert", 0) + "\n\n";
    }

    public static String getStats() {
        return stats;
    }

    public static void updateStats(int mode, int score) {
        SharedPreferences.Editor editor = prefs.edit();

        String key;
        // Uses the same mode-to-key mapping as getTopScore, so a score written here is the one
        // read back for that mode.
        switch (mode) {
            case BirdEye.MODE_AMATEUR:
                key = "birdeye_amateur";
                break;
            case BirdEye.MODE_PRO:
                key = "birdeye_pro";
                break;
            default:
                key = "birdeye_expert";
                break;
        }

        editor.putInt(key, score);
        // commit writes synchronously before returning.
        editor.commit();
    }
}
