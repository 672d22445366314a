/*
 * Drives SettingsActivity under Robolectric, mostly by calling a preference's change listener
 * through change(). It then checks what the activity stored in the default preferences, which
 * dialogs and toasts it showed, and which activities or services it started or stopped. Each test
 * seeds preferences or package-manager state first and then calls open(), because the screen reads
 * that state when it is built. Results from other screens are fed back with receiveResult, and
 * dialogs are answered by clicking their buttons or items. Each such step is followed by idling
 * the main looper so posted work runs.
 */
package com.mellavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.view.View;

import com.yanzhenjie.permission.PermissionActivity;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Holds the activity from the latest open(); change(), preference() and the result calls all
     * act on it, so open() must run first.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Gives every data source a 300 ms clip with no preparation delay, so any sound the
        // activity sets up can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Builds a fresh activity through create, start and resume and replaces the previous one, so
     * preferences committed before this call are what the new screen reads.
     */
    private SettingsActivity open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return settings;
    }

    /** Switches a preference as a tap would: its listener decides, and an accepted value is kept. */
    @SuppressWarnings("deprecation")
    private boolean change(String key, boolean value) {
        // Fails with ClassCastException if the key is not a check box, and with
        // NullPointerException at the next line if the preference has no change listener.
        CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
        // Calling the listener directly returns its verdict; setChecked then stores the accepted
        // value without calling the listener again, so a rejected change leaves the box and stored
        // value alone.
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        if (accepted)
            preference.setChecked(value);
        // Runs dialogs, toasts and other work the listener posted, so callers can inspect them at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        return accepted;
    }

    @SuppressWarnings("deprecation")
    private Preference preference(String key) {
        return settings.findPreference(key);
    }

    private void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a made-up activity that answers ACTION_INSTALL_TTS_DATA, which the tests use to
     * make a speech engine appear installed; it must be done before open() to affect the screen.
     */
    private void installTtsEngine() {
        ResolveInfo engine = new ResolveInfo();
        engine.activityInfo = new ActivityInfo();
        engine.activityInfo.packageName = "tts.engine";
        engine.activityInfo.name = "tts.engine.Install";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA), engine);
    }

    @Test
    public void paidFeaturesAndSpeechNeedWhatTheyRestOn() {
        open();
        // Nothing is bought yet, so every paid connection mode starts disabled.
        for (String key : new String[]{"fast_connection", "force_connection", "stable_connection", "super_fast_connection"})
            assertFalse(key, preference(key).isEnabled());
        for (String key : new String[]{"last_driving_time", "notification_reader"}) {
            assertFalse(preference(key).isEnabled());
            // With no speech engine, both speech features are disabled and their titles carry the
            // suffix.
            assertTrue(preference(key).getTitle().toString().endsWith(" (Not supported)"));
        }

        // Committed before reopening; buying force_connection alone must enable only that mode and
        // leave fast_connection disabled.
        prefs.edit().putBoolean("buy_force_connection", true).commit();
        installTtsEngine();
        open();
        assertTrue(preference("force_connection").isEnabled());
        assertFalse(preference("fast_connection").isEnabled());
        assertTrue(preference("notification_reader").isEnabled());

        // buy_force_connection is still set from above; buy_all_features must unlock the remaining
        // paid modes as well.
        prefs.edit().putBoolean("buy_all_features", true).commit();
        open();
        assertTrue(preference("fast_connection").isEnabled());
        assertTrue(preference("stable_connection").isEnabled());
    }

    @Test
    public void soundIsTheDefaultOrAPlayableRingtone() {
        open();
        // Enabling sound opens a dialog: its positive button keeps the bundled sound and its
        // neutral button opens the ringtone picker.
        change("sound_enable", true);
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The bundled sound is stored as a resource URI built from the package name and the raw
        // resource id.
        assertEquals("android.resource://com.mellavex.bluetooth/" + R.raw.mynavy, prefs.getString("sound_file", ""));

        // change() calls the listener even though the box is already ticked, so the dialog opens
        // again.
        change("sound_enable", true);
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("sound_file", ""));

        // A successful result that carries no picked URI must show the invalid-ringtone toast and
        // keep the previously stored tone.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.invalid_ringtone), ShadowToast.getTextOfLatestToast());
        assertEquals(tone.toString(), prefs.getString("sound_file", ""));
    }

    @Test
    public void babyReminderStoresTheChosenCount() {
        open();
        // Choosing 3 and then 1 means the second round also checks that the dialog preselects the
        // count stored by the first.
        for (int choice : new int[]{3, 1}) {
            change("baby_reminder", true);
            DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("Sample Fragment");
            RadioGroup group = dialog.getDialog().findViewById(R.id.moodRadioGroup);
            // The checked radio button is the child at the index of the stored count; with nothing
            // stored yet the default 2 selects the third child.
            assertEquals(group.getChildAt(prefs.getInt("baby_looping", 2)).getId(), group.getCheckedRadioButtonId());
            ((RadioButton) group.getChildAt(choice)).setChecked(true);
            click(dialog.getDialog().findViewById(R.id.submitButton));
            assertEquals(choice, prefs.getInt("baby_looping", 2));
        }
    }

    @Test
    public void connectionSpeedFollowsTheFastModes() {
        open();
        // fast_connection alone gives 30, and no service is stopped here while stop_it has not
        // been stored.
        change("fast_connection", true);
        assertEquals(30, prefs.getInt("connection_speed", 60));
        assertNull(shadowOf(app).getNextStoppedService());

        // With stop_it stored as false, changing the speed must restart AutomaticBluetoothService:
        // one stop followed by one start.
        prefs.edit().putBoolean("stop_it", false).commit();
        change("super_fast_connection", true);
        assertEquals(0, prefs.getInt("connection_speed", 60));
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(AutomaticBluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While super_fast_connection is on, toggling fast_connection must leave the speed at 0.
        change("fast_connection", true);
        assertEquals(0, prefs.getInt("connection_speed", 60));
        change("fast_connection", false);
        assertEquals(0, prefs.getInt("connection_speed", 60));
        change("fast_connection", true);
        // Turning super_fast_connection off with fast_connection on falls back to 30; turning
        // fast_connection off then gives 60.
        change("super_fast_connection", false);
        assertEquals(30, prefs.getInt("connection_speed", 60));
        change("fast_connection", false);
        // 60 is also the default passed to getInt, so this passes whether 60 was stored or the key
        // was removed.
        assertEquals(60, prefs.getInt("connection_speed", 60));
    }

    @Test
    public void forceConnectionPicksAPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        open();
        // With Bluetooth off the change is rejected and a dialog offers to turn Bluetooth on as
        // its first item.
        assertFalse(change("force_connection", true));
        assertEquals(app.getString(R.string.turn_on_bluetooth_dialog), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));

        adapter.enable();
        assertTrue(change("force_connection", true));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // With no bonded devices the picker holds a single no-paired-device row, and choosing it
        // must leave device_name empty.
        assertEquals(app.getString(R.string.no_paired_device), picker.getListView().getAdapter().getItem(0));
        shadowOf(picker).clickOnItem(0);
        assertEquals("", prefs.getString("device_name", ""));

        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        // The return value is not checked here; only the picker that opens and what choosing from
        // it stores matter.
        change("force_connection", true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Car", prefs.getString("device_name", ""));
        // Choosing a device is expected to leave the adapter disabled again after it was enabled
        // above.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void weatherAsksForTheLocationPermission() {
        // Refused: the stored value and the box on the screen are both unticked.
        open();
        change("weather_enable", true);
        // Enabling weather must start the permission library's PermissionActivity rather than ask
        // directly.
        Intent request = shadowOf(settings).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        // Building the activity from the received intent makes it issue the fine-location request
        // that is checked next.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling a simulated second lets any delayed reply from the permission library reach the
        // settings screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default is true, so reading false proves false was written, not merely absent.
        assertFalse(prefs.getBoolean("weather_enable", true));
        assertFalse(((CheckBoxPreference) preference("weather_enable")).isChecked());

        // Granted: the choice is kept.
        change("weather_enable", true);
        asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Grants the permission in Robolectric's application too, so a check of the actual
        // permission state agrees with the granted result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        asking.onRequestPermissionsResult(shadowOf(asking).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default is false, so true here proves the granted choice was stored.
        assertTrue(prefs.getBoolean("weather_enable", false));
    }

    @Test
    public void speechChecksLeadToVoiceDataAndTheListenerSettings() {
        installTtsEngine();
        open();
        change("last_driving_time", true);
        Intent check = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // Cleared so the next started activity can only come from handling the result below.
        shadowOf(settings).clearNextStartedActivities();
        // Result code 0 is TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, which must lead to the
        // voice-data install screen and a toast asking to choose a voice.
        shadowOf(settings).receiveResult(check, 0, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(app.getString(R.string.choose_voice), ShadowToast.getTextOfLatestToast());

        change("notification_reader", true);
        Intent reader = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).clearNextStartedActivities();
        // With this app not yet among the enabled notification listeners, result code 1 must open
        // the notification-listener settings.
        shadowOf(settings).receiveResult(reader, 1, null);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

        // Lists this app's NotificationService as an enabled listener, in flattened package/class
        // form, so the same result must start nothing.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationService.class).flattenToString());
        shadowOf(settings).receiveResult(reader, 1, null);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void launchAnotherAppListsUserAppsAndStoresTheChoice() {
        // A user app with a fixed label, which should be listed and can be chosen.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(app.getPackageManager()).installPackage(maps);
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        // Flagged as a system app, so it must be left out of the list.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(system);

        open();
        change("launch_another_app", true);
        Intent list = shadowOf(settings).getNextStartedActivity();
        assertEquals(AppsInstalledActivity.class.getName(), list.getComponent().getClassName());
        AppsInstalledActivity apps = Robolectric.buildActivity(AppsInstalledActivity.class, list).setup().get();
        ListView view = apps.findViewById(R.id.installed_app_list);
        // Stays -1 if Maps is not listed, and getItem(-1) below then fails the test.
        int maps_row = -1;
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            AppList app = (AppList) view.getAdapter().getItem(i);
            assertFalse(app.getPackage().equals(system.packageName));
            if (app.getPackage().equals(maps.packageName))
                maps_row = i;
        }
        assertEquals("Maps", ((AppList) view.getAdapter().getItem(maps_row)).getName());
        // Tapping the row must store the package and close the list.
        shadowOf(view).performItemClick(maps_row);
        assertEquals(maps.packageName, prefs.getString("launch_app_package", ""));
        assertTrue(apps.isFinishing());
    }
}
