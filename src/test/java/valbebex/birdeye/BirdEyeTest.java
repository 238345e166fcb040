/*
 * Drives the BirdEye activity under Robolectric through its main menu, mode menu, popups and game
 * panel, and asserts the texts, visibility and scores it shows. The helpers launch the activity,
 * seed the stored best scores before launch, click views and then idle the main looper so posted
 * work runs, and read the latest popup window. Grid cells are told apart only by their
 * GradientDrawable fill colour: the odd cell is the one whose colour no other cell shares, so
 * hit() clicks it and miss() clicks another. The exit test installs a SecurityManager that turns
 * the exit call into an exception carrying the status.
 */
package valbebex.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BirdEyeTest {

    /**
     * Shared prefix of the game-over message for both wrong-limit paths; the tests append the
     * score line to it.
     */
    private static final String WRONG_LIMIT = "GAME OVER !\n\nWrong attempt limit reached.";

    private BirdEye activity;

    private void launch() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        activity = Robolectric.buildActivity(BirdEye.class).setup().get();
    }

    private static void storeBest(int amateur, int pro, int expert) {
        // commit() writes synchronously, so the values are stored before launch() and before any
        // stats popup reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("birdeye_stats",
                Context.MODE_PRIVATE).edit().putInt("birdeye_amateur", amateur)
                .putInt("birdeye_pro", pro).putInt("birdeye_expert", expert).commit();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running any delayed messages due within the span, such
        // as countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void click(View view) {
        view.performClick();
        // Idling runs the work the click posted, so the next assertion sees the updated views and
        // popups.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's touch, which unlike performClick passes by a disabled view. */
    private static void tap(View view) {
        // Down then up at point (1,1) inside the view, sent through normal touch dispatch rather
        // than straight to the click listener.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void start(int modeButton) {
        click(R.id.start_game);
        click(modeButton);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static PopupWindow popup() {
        // Returns null while no popup has been created, which the miss and back tests rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The shown dialog's message, its first view. */
    private static String popupText() {
        assertTrue(popup().isShowing());
        // Assumes the popup content is a ViewGroup whose first child is the message TextView.
        return ((TextView) ((ViewGroup) popup().getContentView()).getChildAt(0)).getText()
                .toString();
    }

    private static void dismiss() {
        click(popup().getContentView().findViewById(R.id.dismiss));
        assertFalse(popup().isShowing());
    }

    private GridLayout grid() {
        return activity.findViewById(R.id.game_grid);
    }

    private static int colour(View cell) {
        // Assumes each cell background is a GradientDrawable with a colour set, and reads its
        // default colour.
        return ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor();
    }

    /** The cells whose colour no other cell has (odd), or the others. */
    private List<View> cells(boolean odd) {
        GridLayout grid = grid();
        List<View> found = new ArrayList<>();
        // Counts, for each cell, how many cells share its colour, itself included, so same is at
        // least 1; with colours A, A, A, B, cell B gets 1 and is the only odd cell, while each A
        // gets 3.
        for (int i = 0; i < grid.getChildCount(); i++) {
            int same = 0;
            for (int j = 0; j < grid.getChildCount(); j++) {
                same += colour(grid.getChildAt(i)) == colour(grid.getChildAt(j)) ? 1 : 0;
            }
            if ((same == 1) == odd) found.add(grid.getChildAt(i));
        }
        return found;
    }

    private void hit() {
        // get(0) throws if no cell has a unique colour, so a hit always needs a grid with an odd
        // cell.
        click(cells(true).get(0));
    }

    private void miss() {
        click(cells(false).get(0));
    }

    @Test
    public void startsFullScreenOnTheMainMenu() {
        launch();

        // Fullscreen is checked on the window flags, not on the views.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(shown(R.id.app_main_menu));
        for (int id : new int[]{R.id.start_game, R.id.stats, R.id.instructions, R.id.about_us,
                R.id.exit_game}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The hidden panels are expected as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_level_menu).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_game_panel).getVisibility());
    }

    @Test
    public void statsShowTheStoredBestOfEachMode() {
        storeBest(300, 200, 100);
        launch();

        click(R.id.stats);
        assertEquals("TOP SCORES\n\nAmateur : 300\nPro : 200\nExpert : 100\n\n", popupText());
        dismiss();
    }

    @Test
    public void aboutAndHowToShowTheirTexts() {
        launch();

        click(R.id.about_us);
        assertEquals(activity.getString(R.string.about_text), popupText());
        dismiss();
        click(R.id.instructions);
        assertEquals(activity.getString(R.string.howto_text), popupText());
        dismiss();
    }

    @Test
    public void playOpensTheModeMenuAndBackButtonOrKeyReturns() {
        launch();

        click(R.id.start_game);
        assertTrue(shown(R.id.app_level_menu));
        assertFalse(shown(R.id.app_main_menu));
        click(R.id.back_to_main);
        assertTrue(shown(R.id.app_main_menu));
        assertFalse(shown(R.id.app_level_menu));
        click(R.id.start_game);
        // Back on the mode menu must behave like the back_to_main button.
        activity.onBackPressed();
        assertTrue(shown(R.id.app_main_menu));
        assertFalse(shown(R.id.app_level_menu));
    }

    /**
     * A SecurityException subclass, so it leaves the exit call unchecked and carries the requested
     * status back to the test.
     */
    private static class ExitTrapped extends SecurityException {
        final int status;

        ExitTrapped(int status) {
            this.status = status;
        }
    }

    @Test
    public void exitAndBackOnTheMainMenuFinishAndExitWithZero() {
        for (boolean byButton : new boolean[]{true, false}) {
            launch();
            SecurityManager old = System.getSecurityManager();
            System.setSecurityManager(new SecurityManager() {
                // Allows every permission so that only the exit is trapped and restoring the old
                // manager does not throw.
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new ExitTrapped(status);
                }
            });
            try {
                if (byButton) click(R.id.exit_game);
                else activity.onBackPressed();
                // Reached only when neither path tried to exit.
                fail("no exit");
            } catch (ExitTrapped e) {
                assertEquals(0, e.status);
            } finally {
                // Restores the manager even when an assertion fails, so later tests can exit
                // normally.
                System.setSecurityManager(old);
            }
            // The activity must be finishing as well as exiting.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void eachModeStartsWithItsLabelsTimerAndA2x2GridWithOneOddCell() {
        storeBest(300, 200, 100);
        launch();
        int[] buttons = {R.id.start_amateur, R.id.start_pro, R.id.start_expert};
        // Best values match storeBest(300, 200, 100) in the order amateur, pro, expert; Pro and
        // Expert show a 30 second limit.
        String[][] modes = {{"Amateur", "300", "unlimited"}, {"Pro", "200", "30 sec"},
                {"Expert", "100", "30 sec"}};

        for (int m = 0; m < 3; m++) {
            start(buttons[m]);
            assertTrue(shown(R.id.app_game_panel));
            assertFalse(shown(R.id.app_level_menu));
            String[] mode = modes[m];
            assertEquals("Mode : " + mode[0], text(R.id.current_mode));
            assertEquals("Best : " + mode[1], text(R.id.best_mode_score));
            assertEquals("Score : 0", text(R.id.score));
            assertEquals("Wrong : 0", text(R.id.wrong_count));
            assertEquals("Time : " + mode[2], text(R.id.timer));
            assertEquals(4, grid().getChildCount());
            assertEquals(1, cells(true).size());
            assertEquals(3, cells(false).size());
            ViewGroup.LayoutParams size = grid().getChildAt(0).getLayoutParams();
            assertTrue(size.width > 0 && size.height > 0);
            // Back leaves the game for the mode menu, and back_to_main reaches the main menu so
            // the next start() works.
            activity.onBackPressed();
            click(R.id.back_to_main);
        }
    }

    @Test
    public void hitsScoreByLevelGrowTheGridAndClearingLevelTenEndsTheGame() {
        launch();
        // 5500 is 100 × (1 + 2 + … + 10), the total when a hit on level n scores 100 × n.
        String done = "Congratulations ! You finished all levels.\n\nYour Score : 5500";

        start(R.id.start_amateur);
        hit();
        assertEquals("Score : 100", text(R.id.score));
        for (int level = 2; level <= 10; level++) {
            // Level n has an (n+1) × (n+1) grid: 9 cells on level 2, up to 121 on level 10.
            assertEquals((level + 1) * (level + 1), grid().getChildCount());
            hit();
        }
        // Only the Amateur completion adds the hint line; Expert's message stops at the score.
        assertEquals(done + "\n\nTry playing harder mode(s) :)", popupText());
        dismiss();

        start(R.id.start_expert);
        for (int level = 1; level <= 10; level++) hit();
        assertEquals(done, popupText());
    }

    @Test
    public void missesToastAndCountUntilTheFifthOrExpertsFirstEndsTheGame() {
        launch();

        start(R.id.start_amateur);
        for (int wrong = 1; wrong <= 5; wrong++) {
            // No popup may exist before the fifth miss, since popup() reports any popup created so
            // far.
            assertNull(popup());
            miss();
            assertEquals("WRONG!", ShadowToast.getTextOfLatestToast());
            assertEquals("Wrong : " + wrong, text(R.id.wrong_count));
        }
        assertEquals(WRONG_LIMIT + "\n\nYour Score : 0", popupText());
        dismiss();
        assertTrue(shown(R.id.app_main_menu));
        assertFalse(shown(R.id.app_game_panel));

        start(R.id.start_expert);
        // Expert ends the game on the first miss.
        miss();
        assertEquals(WRONG_LIMIT + "\n\nYour Score : 0", popupText());
    }

    @Test
    public void oneCountdownRunsTheWholeGameAndStopsWhenItEndsOtherwise() {
        launch();

        start(R.id.start_pro);
        hit();
        idleFor(1);
        // One second after the level change the timer reads 29, so clearing level 1 did not
        // restart it at 30.
        assertEquals("Time : 29 sec", text(R.id.timer));
        idleFor(29);
        // The time-up message keeps the 100 earned before the countdown ran out.
        assertEquals("OOPS ! Time Up!\n\nYour Score : 100", popupText());
        // A real touch on the odd cell after time-up must not score.
        tap(cells(true).get(0));
        assertEquals("Score : 100", text(R.id.score));
        dismiss();

        start(R.id.start_expert);
        miss();
        PopupWindow over = popup();
        idleFor(30);
        // The same popup after 30 seconds means no time-up popup followed the wrong-limit one, and
        // the timer stayed at 30.
        assertSame(over, popup());
        assertEquals("Time : 30 sec", text(R.id.timer));
    }

    @Test
    public void backInAGameStopsTheCountdownAndReturnsToTheModeMenu() {
        launch();

        start(R.id.start_pro);
        activity.onBackPressed();
        assertTrue(shown(R.id.app_level_menu));
        assertFalse(shown(R.id.app_game_panel));
        // 31 seconds passes the 30 second limit, so a null popup shows the countdown was stopped
        // by back.
        idleFor(31);
        assertNull(popup());
    }

    @Test
    public void aBestScoreIsShownOnceItIsPassedAndStoredAtGameOver() {
        storeBest(150, 0, 0);
        launch();

        start(R.id.start_amateur);
        hit();
        // The score of 100 is below 150, so the best label keeps the stored value.
        assertEquals("Best : 150", text(R.id.best_mode_score));
        hit();
        // The second hit brings the score to 300, above 150, so the label follows the score during
        // play.
        assertEquals("Best : 300", text(R.id.best_mode_score));
        for (int wrong = 1; wrong <= 5; wrong++) miss();
        dismiss();
        click(R.id.stats);
        assertTrue(popupText().contains("Amateur : 300\n"));
        dismiss();

        start(R.id.start_amateur);
        hit();
        // This game ends at 100, below the stored 300, so the stored best must stay 300.
        for (int wrong = 1; wrong <= 5; wrong++) miss();
        dismiss();
        click(R.id.stats);
        assertTrue(popupText().contains("Amateur : 300\n"));
    }
}
