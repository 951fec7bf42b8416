package com.brarato.patternmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ActivityTestBase {

    SharedPreferences scores() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PATTERN", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsIdleScreenWithStoredBest() throws Exception {
        int best = model.getHighScore() + 7;
        scores().edit().putInt("HIGHSCORE", best).commit();
        launch();

        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        assertFalse(model.isReady());
        assertEquals("Offline", view.getOnlineRank());
        String screen = draw();
        for (String shown : new String[] {"Pattern", "Score:", "Best:", "\n" + best + "\n", "Offline", "TOUCH TO START", "drawable/games_controller_white"}) {
            assertTrue(shown, screen.contains(shown));
        }
        assertFalse(screen.contains("games_leaderboards_white"));
    }
}
