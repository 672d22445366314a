/*
 * Checks two screens under Robolectric. The first test spins the lucky wheel until it stops on
 * segment zero, and after every spin requires remove_ads_unlocked and the toast text to match that
 * outcome. The second requires the features list to have one row per entry of
 * MainActivity.product_key plus a closing "All features" row. It also requires that clicking the
 * first and last rows ends in a purchase-failed toast, with no purchase flag stored and the screen
 * left open. Both tests read the same default shared preferences that the activities are expected
 * to write.
 */
package com.mellavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrizeAndFeaturesTest {
    /**
     * Built per test instance from Robolectric's application, so prefs is the default store the
     * activities under test use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void theWheelRemovesAdsOnlyOnTheAdFreeSegment() {
        LuckyWheelActivity lucky = Robolectric.buildActivity(LuckyWheelActivity.class).setup().get();
        View wheel = lucky.findViewById(R.id.wheel);
        boolean won = false;
        // The 300-spin cap turns a wheel that never lands on the prize into a failed assertTrue
        // below instead of an endless loop; the loop stops at the first win.
        for (int spins = 0; spins < 300 && !won; spins++) {
            lucky.findViewById(R.id.spin).performClick();
            // Advances the main looper's clock by four seconds so the spin and whatever runs when
            // it ends have finished before the rotation and toast are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The rotation is taken modulo 360 and divided by one segment's width, then rounded;
            // if SEGMENTS were 8 (45° each), 1090° gives 10/45 = 0.22, which rounds to 0 and wins,
            // while 1120° gives 40/45 = 0.89, which rounds to 1 and loses.
            won = Math.round(wheel.getRotation() % 360 / (360f / LuckyWheelActivity.SEGMENTS)) == 0;
            // Holds on every spin, so a losing spin must leave the flag false and a winning one
            // must set it.
            assertEquals(won, prefs.getBoolean("remove_ads_unlocked", false));
            assertEquals(app.getString(won ? R.string.wheel_won : R.string.wheel_try_again), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(won);
    }

    @Test
    public void featuresAreListedAndNoStoreSellsThem() throws InterruptedException {
        FeaturesActivity features = Robolectric.buildActivity(FeaturesActivity.class).setup().get();
        ListView list = features.getListView();
        // One row per product key plus one extra row for everything together.
        assertEquals(MainActivity.product_key.length + 1, list.getAdapter().getCount());
        assertEquals("Fast connection", list.getAdapter().getItem(0));
        assertEquals("All features", list.getAdapter().getItem(MainActivity.product_key.length));

        for (int item : new int[]{0, MainActivity.product_key.length}) {
            // Clearing the shown toasts makes the toast read below come from this click and not
            // from the previous row.
            ShadowToast.reset();
            shadowOf(list).performItemClick(item);
            // Polls for up to about five seconds: the sleep lets work on other threads run in real
            // time, and idle() then runs whatever it posted to the main looper.
            for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(app.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        }
        // Both purchases failed, so neither flag may have been written as true.
        assertFalse(prefs.getBoolean("buy_fast_connection", false));
        assertFalse(prefs.getBoolean("buy_all_features", false));
        assertFalse(features.isFinishing());
    }
}
