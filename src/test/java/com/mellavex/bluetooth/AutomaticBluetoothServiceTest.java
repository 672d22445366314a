/*
 * Drives AutomaticBluetoothService under Robolectric through the events it reacts to: start
 * commands, activity transitions, ACL connect and disconnect broadcasts, adapter state changes and
 * posted notifications. Each test sets preferences, starts the service and sends an event. It then
 * checks what happened to the adapter, Wi-Fi, preferences, notifications, volume or spoken text. A
 * fake A2DP whose connect really connects the bonded "Car" makes reconnection observable, and work
 * on the service's own threads is awaited by polling.
 */
package com.mellavex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowMediaPlayer;

import weatherstub.WeatherServer;

/**
 * Registering CarA2dp as a shadow makes every BluetoothA2dp in these tests use its connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutomaticBluetoothServiceTest.CarA2dp.class)
public class AutomaticBluetoothServiceTest {
    /** Stands in for the car's device: the hidden A2DP connect connects it. */
    @Implements(BluetoothA2dp.class)
    public static class CarA2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            // Recording the device as connected lets a test read the result back through
            // getConnectionState.
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;
    private BluetoothDevice car;
    private BluetoothA2dp a2dp;
    private ServiceController<AutomaticBluetoothService> controller;
    private AutomaticBluetoothService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The car is the adapter's only bonded device, so any search among bonded devices finds
        // it.
        car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The adapter hands this A2DP object to anyone asking for the profile proxy, so
        // connections the service makes land on it.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // Every media source reports a 300 ms duration and no preparation delay, so sounds the
        // service plays can complete.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        // Shuts down the service's scheduled threads so none outlives its test and acts during the
        // next one.
        if (service.scheduleTaskExecutor != null)
            service.scheduleTaskExecutor.shutdownNow();
    }

    private void start() {
        // create and startCommand with start id 1 run onCreate and onStartCommand. Idling then
        // runs what they posted to the main thread.
        controller = Robolectric.buildService(AutomaticBluetoothService.class).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String spoken() {
        // The last text given to the service's TextToSpeech, or null when nothing has been spoken.
        return shadowOf(service.repeatTTS).getLastSpokenText();
    }

    private void broadcast(String action, BluetoothDevice device) {
        // Sent through the application so the service's registered receivers get it; idling
        // delivers it.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /** Waits for the service's own background threads, up to 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms each, idling the main looper in between so results posted
        // back from other threads get run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startShowsReadyOrWhenTheCarWasLeft() {
        start();
        Notification ready = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.ready), ready.extras.getString(Notification.EXTRA_TEXT));

        // Once an end time is stored, the next start command shows the left-the-car text with that
        // time instead of ready.
        prefs.edit().putString("human_end_driving_time", "08:15").commit();
        controller.startCommand(0, 2);
        Notification left = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.left_the_car_notification) + " 08:15", left.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void enteringAVehicleSwitchesBluetoothOnWithHighSensitivity() {
        Intent transition = new Intent();
        // The result is serialized into the extra that ActivityTransitionResult.hasResult reads,
        // as a delivered transition would carry it.
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 0))),
                transition, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        TransitionIntentService transitions = Robolectric.buildIntentService(TransitionIntentService.class).create().get();
        start();

        // Calling onHandleIntent directly runs it on the test thread. Without high_sensitivity,
        // the vehicle event leaves Bluetooth off.
        transitions.onHandleIntent(transition);
        assertFalse(adapter.isEnabled());
        assertFalse(prefs.getBoolean("enable_bt_inapp", false));

        prefs.edit().putBoolean("high_sensitivity", true).commit();
        // With high_sensitivity, the same event switches the adapter on, marks it as enabled by
        // the app and clears repeat.
        transitions.onHandleIntent(transition);
        assertTrue(adapter.isEnabled());
        assertTrue(prefs.getBoolean("enable_bt_inapp", false));
        assertFalse(prefs.getBoolean("repeat", true));
    }

    @Test
    public void aConnectedDeviceIsRememberedAndStartsTheDrive() {
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Main";
        // Gives com.example.maps a launchable activity, so launching that package resolves to an
        // intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_INFO).setPackage("com.example.maps"), maps);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        prefs.edit().putBoolean("wifi_off", true).putBoolean("launch_another_app", true)
                .putString("launch_app_package", "com.example.maps").putBoolean("multiple_disconnection", true)
                .putBoolean("sound_enable", true).putString("device_name", "").commit();
        start();
        // Sets new_activity to "car", the event string TransitionIntentService posts.
        service.new_activity = "car";

        // One connect triggers each behaviour enabled above. It records the start time and saves
        // the car's name and address, because device_name was empty. It also turns Wi-Fi off,
        // opens the maps app, counts one connected device and raises music volume to its maximum.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car);
        assertTrue(System.currentTimeMillis() - prefs.getLong("started_driving_time", 0) < 10000);
        assertEquals("Car", prefs.getString("device_name", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("device_address", ""));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("com.example.maps", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, prefs.getInt("devices_connected", 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theWeatherOfTheNearestPlaceIsSpoken() throws Exception {
        // A local stub server that answers forecast requests from the places in places.csv. It is
        // stopped in finally so it stops even when an assertion fails.
        WeatherServer weather = new WeatherServer(Paths.get("stubs/weatherstub/places.csv"));
        try {
            prefs.edit().putBoolean("weather_enable", true).commit();
            start();
            service.forecastURL = weather.url();
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car);
            // The forecast is fetched off the main thread, so the test polls until something is
            // spoken.
            await(() -> spoken() != null);
            assertEquals("In todays weather will be scattered clouds", spoken());

            shadowOf(service.repeatTTS).clearLastSpokenText();
            // Changing the path from "weather?" to "nowhere?" makes the request miss, so after a
            // second nothing has been spoken.
            service.forecastURL = weather.url().replace("weather?", "nowhere?");
            broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, car);
            Thread.sleep(1000);
            idle();
            assertNull(spoken());
        } finally {
            weather.stop();
        }
    }

    @Test
    public void leavingTheCarEndsTheDrive() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // The drive began 65 minutes ago, so the spoken summary is 1 hour (65 / 60) and 5 minutes
        // (65 mod 60).
        prefs.edit().putString("device_name", "Car").putBoolean("wifi_on", true).putBoolean("last_driving_time", true)
                .putBoolean("baby_reminder", true).putInt("baby_looping", 3)
                .putLong("started_driving_time", System.currentTimeMillis() - 65 * 60000).commit();
        start();
        adapter.enable();
        prefs.edit().putBoolean("enable_bt_inapp", true).commit();

        // Disconnecting the saved car ends the drive. An HH:mm end time is stored and shown in
        // notification 777, and the adapter the app enabled goes off. Wi-Fi comes back because of
        // wifi_on, the drive length is spoken, and the phone vibrates for the baby reminder.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        String time = prefs.getString("human_end_driving_time", "");
        assertTrue(time.matches("\\d\\d:\\d\\d"));
        Notification left = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(777);
        assertEquals(app.getString(R.string.left_the_car_notification) + " " + time, left.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(adapter.isEnabled());
        assertTrue(wifi.isWifiEnabled());
        assertEquals("You drove 1 hours  and 5 minutes ", spoken());
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void stableConnectionReconnectsTheCarFirst() throws InterruptedException {
        prefs.edit().putString("device_name", "Car").putBoolean("stable_connection", true).commit();
        start();
        adapter.enable();
        prefs.edit().putBoolean("enable_bt_inapp", true).commit();

        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
        idle();
        // Reconnection runs on the service's executor, so the test waits for that executor to shut
        // down before checking the car is connected again.
        await(() -> service.scheduleTaskExecutor.isShutdown());
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionState(car));
        assertTrue(adapter.isEnabled());
        // Reconnecting instead of ending the drive leaves no end time and keeps the adapter on.
        assertEquals("", prefs.getString("human_end_driving_time", ""));
    }

    @Test
    public void otherDevicesAreCountedDown() {
        prefs.edit().putString("device_name", "Car").putBoolean("multiple_disconnection", true).putInt("devices_connected", 2).commit();
        start();
        adapter.enable();
        prefs.edit().putBoolean("enable_bt_inapp", true).commit();
        // A device other than the saved car.
        BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");

        // Each disconnect of another device lowers devices_connected by one. The adapter stays on
        // at 1 and goes off at 0, and no drive end is recorded.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone);
        assertEquals(1, prefs.getInt("devices_connected", 0));
        assertTrue(adapter.isEnabled());
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, phone);
        assertEquals(0, prefs.getInt("devices_connected", 0));
        assertFalse(adapter.isEnabled());
        assertEquals("", prefs.getString("human_end_driving_time", ""));
    }

    @Test
    public void forceConnectionConnectsTheSavedDeviceWhenBluetoothComesOn() throws InterruptedException {
        prefs.edit().putString("device_name", "Car").putBoolean("force_connection", true).commit();
        start();
        adapter.enable();
        // Bluetooth reported on makes the service connect the saved device on its executor.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // The second idle runs anything the first one left queued on the main looper.
        idle();
        await(() -> service.scheduleTaskExecutor.isShutdown());
        assertEquals(BluetoothProfile.STATE_CONNECTED, a2dp.getConnectionState(car));
    }

    @Test
    public void postedNotificationsAreReadAloudWhenAsked() {
        start();
        NotificationService reader = Robolectric.buildService(NotificationService.class).create().get();
        // setContentText fills EXTRA_TEXT, the extra NotificationService forwards.
        Notification message = new Notification.Builder(app, "my_channel_01").setContentText("Meet at noon").build();
        StatusBarNotification posted = new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, message, UserHandle.getUserHandleForUid(Process.myUid()), null, 0);

        // With notification_reader off the text is dropped. Once it is on, the same notification
        // is spoken.
        reader.onNotificationPosted(posted);
        idle();
        assertNull(spoken());
        prefs.edit().putBoolean("notification_reader", true).commit();
        reader.onNotificationPosted(posted);
        idle();
        assertEquals("Meet at noon", spoken());
    }

    @Test
    public void stoppingUnregistersEverything() {
        start();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        assertTrue(EventBus.getDefault().isRegistered(service));
        controller.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
        // Destroying the service unregisters it from EventBus and removes four of the
        // application's registered receivers.
        assertEquals(receivers - 4, shadowOf(app).getRegisteredReceivers().size());
    }
}
