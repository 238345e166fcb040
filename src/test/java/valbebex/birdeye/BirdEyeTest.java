package valbebex.birdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BirdEyeTest {

    @Test
    public void startsFullScreenOnTheMainMenu() {
        BirdEye activity = Robolectric.buildActivity(BirdEye.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_main_menu).getVisibility());
        for (int id : new int[]{R.id.start_game, R.id.stats, R.id.instructions, R.id.about_us,
                R.id.exit_game}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_level_menu).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_game_panel).getVisibility());
    }
}
