/*
 * Exercises MainActivity under Robolectric. It covers the power button that starts and stops
 * AutomaticBluetoothService, the buttons that open other screens, first-run and later dialogs, and
 * the billing flags that hide the ad, wheel and features button. It also covers the back reminder
 * and the dialogs shown without Play services or Bluetooth. Helpers build and idle the activity,
 * fetch the latest dialog, click through the main looper and fake the running-services list. A
 * shadow lets each test choose the Play services answer.
 */
package com.mellavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowGoogleApiAvailability.class)
public class MainActivityTest {
    /** Stands in for the device's answer: Play services are there unless a test says not. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        /**
         * Static because Robolectric creates the shadow instance itself, so a test sets the answer
         * here before building the activity.
         */
        static int answer;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return answer;
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Reset before every test so a missing-services answer does not carry over.
        ShadowGoogleApiAvailability.answer = ConnectionResult.SUCCESS;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup runs create, start and resume; idling then runs whatever they posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private AlertDialog latestDialog() {
        // Cast to the support AlertDialog, the type of the tutorial, reminder and warning dialogs
        // read through it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A dialog's button acts through the main looper. */
    private void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service started by the app itself (Checkout's binding to the store is left aside). */
    private String nextStartedService() {
        // Drains the started-service queue and returns the first entry with an explicit component,
        // or null once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent() != null)
                return i.getComponent().getClassName();
        return null;
    }

    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AutomaticBluetoothService.class);
        // ActivityManager then lists the service as running, or lists nothing.
        shadowOf(app.getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    @Test
    public void powerButtonStartsTheServiceAndItsDialogStopsIt() {
        MainActivity main = start();
        assertNull(shadowOf(app).getLatestPopupWindow());
        View power = main.findViewById(R.id.button);

        // The first press starts the service, clears stop_it and toasts app_started. It also shows
        // the promote tooltip and clears show_promote_dialog.
        power.performClick();
        assertEquals(AutomaticBluetoothService.class.getName(), nextStartedService());
        assertFalse(prefs.getBoolean("stop_it", true));
        assertEquals(app.getString(R.string.app_started), ShadowToast.getTextOfLatestToast());
        TextView tip = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.promote_dialog), tip.getText().toString());
        assertFalse(prefs.getBoolean("show_promote_dialog", true));
        // The free-feature tooltip follows on the next resume only.
        controller.pause().resume();
        PopupWindow free = shadowOf(app).getLatestPopupWindow();
        assertEquals(app.getString(R.string.free_feature_tooltip), ((TextView) free.getContentView()).getText().toString());
        controller.pause().resume();
        // A further resume shows no new popup, so the free-feature tip appears only once.
        assertSame(free, shadowOf(app).getLatestPopupWindow());

        // With the service reported running, a press asks first. The negative button keeps it
        // running; the positive one stops it, toasts and sets stop_it.
        setServiceRunning(true);
        power.performClick();
        click(latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(app).getNextStoppedService());

        power.performClick();
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.app_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("stop_it", false));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainActivity main = start();

        main.findViewById(R.id.invite).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text carries the store link with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.mellavex.bluetooth"));

        main.findViewById(R.id.roulette).performClick();
        assertEquals(LuckyWheelActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View features = main.findViewById(R.id.features);
        // Still attached, because no purchase flag is set yet.
        assertNotNull(features.getParent());
        features.performClick();
        assertEquals(FeaturesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOffersTheTutorialAndTheThirdAsksForARating() {
        MainActivity main = start();
        AlertDialog tutorial = latestDialog();
        assertTrue(tutorial.isShowing());
        // The tutorial offer appears on the first start and its flag is cleared at once, so later
        // starts skip it.
        assertFalse(prefs.getBoolean("show_tutorial", true));
        click(tutorial.getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Accepting adds a TapTargetView as the topmost child of the decor view.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);

        start();
        // The second start shows no framework AlertDialog and no showing support dialog. The
        // rating prompt, a framework AlertDialog, comes on the third start.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(latestDialog().isShowing());
        MainActivity third = start();
        android.app.AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.please_rate_short), shadowOf(rate).getMessage().toString());
        // The neutral button opens a chooser around a mailto intent.
        click(rate.getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent chooser = shadowOf(third).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void billingFlagsDecideTheAdsWheelAndFeaturesButton() {
        MainActivity main = start();
        // No store runs here: the inventory answers unpaid.
        for (String key : MainActivity.product_key)
            assertFalse(prefs.getBoolean("buy_" + key, false));
        View ad = main.findViewById(R.id.adView);
        View wheel = main.findViewById(R.id.roulette);
        View features = main.findViewById(R.id.features);
        // With no flag set, the ad and features button are attached and the wheel is visible.
        assertNotNull(ad.getParent());
        assertEquals(View.VISIBLE, wheel.getVisibility());
        assertNotNull(features.getParent());

        // Starting from -1, displayAd leaves the static counter at 0.
        MainActivity.ad_counter = -1;
        MainActivity.displayAd(prefs);
        assertEquals(0, MainActivity.ad_counter);

        prefs.edit().putBoolean("remove_ads_unlocked", true).commit();
        // After remove_ads_unlocked, the next resume detaches the ad and hides the wheel but keeps
        // the features button. buy_all_features then detaches that as well.
        controller.pause().resume();
        assertNull(ad.getParent());
        assertEquals(View.INVISIBLE, wheel.getVisibility());
        assertNotNull(features.getParent());

        prefs.edit().putBoolean("buy_all_features", true).commit();
        controller.pause().resume();
        assertNull(features.getParent());
    }

    @Test
    public void backRemindsUntilTheServiceWasStarted() {
        MainActivity main = start();
        main.onBackPressed();
        // Before the service is started, back asks first: the neutral button stays, the positive
        // one leaves.
        click(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());

        main = start();
        main.findViewById(R.id.button).performClick();
        // Once the power button has started the service, back leaves without asking.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutPlayServicesTheButtonsStayInactive() {
        // With Play services reported missing, the message dialog shows and the power button
        // starts no service.
        ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING;
        MainActivity main = start();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.play_services_message), message.getText().toString());
        main.findViewById(R.id.button).performClick();
        assertNull(nextStartedService());
    }

    @Test
    public void withoutBluetoothTheDeviceIsNotSupported() {
        // Without Bluetooth support, the not-supported dialog shows and the power button starts no
        // service.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = start();
        TextView message = latestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.bluetooth_not_supported), message.getText().toString());
        main.findViewById(R.id.button).performClick();
        assertNull(nextStartedService());
    }
}
