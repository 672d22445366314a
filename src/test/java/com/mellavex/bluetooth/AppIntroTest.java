/*
 * Checks AppIntro's two paths into MainActivity. Normally the start button appears once the intro
 * has played, and a click opens MainActivity and finishes the intro. With "disable_intro" set,
 * AppIntro forwards to MainActivity at once.
 */
package com.mellavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIntroTest {

    @Test
    public void startButtonAppearsAfterTheCloudsAndOpensMain() {
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        View start = intro.findViewById(R.id.start_btn);
        // Advancing the main looper's clock by five seconds runs the delayed steps that make the
        // start button and welcome text visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.welcome_text).getVisibility());

        start.performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // Building MainActivity from the captured intent checks that the screen the intro launches
        // can itself be set up.
        System.out.println("AppIntro started " + Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void disabledIntroOpensMainAtOnce() {
        // The flag is written before the activity is built, since AppIntro reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("disable_intro", true).commit();
        AppIntro intro = Robolectric.buildActivity(AppIntro.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
