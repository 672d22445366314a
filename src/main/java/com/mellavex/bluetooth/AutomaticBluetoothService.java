/*
 * Runs as a sticky foreground service that turns Bluetooth on when the user seems to be in a
 * vehicle. It then reacts to Bluetooth link and adapter events by playing sounds, speaking the
 * weather or the drive time, switching Wi-Fi and turning Bluetooth off again when the saved device
 * drops. Vehicle signals come from ReactiveLocationProvider activity results and from String
 * events on the default EventBus, and both paths lead to enableBT. mReceiver handles link events
 * and ends in out_of_car or disableBT. State is shared through SharedPreferences flags (repeat,
 * enable_bt_inapp, devices_connected, device_name and device_address) and through the
 * scheduleTaskExecutor field, which holds either enableBT's timeout or force_connection's retry
 * loop.
 */
package com.mellavex.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider;

public class AutomaticBluetoothService extends Service implements TextToSpeech.OnInitListener {

    /**
     * Label of the last detected activity from getNameFromType, or "car" when set by onEvent; the
     * ACL-connected branch learns a device only while this is "car".
     */
    String new_activity = "";
    private static final int REQUEST_CHECK_SETTINGS = 0;
    /**
     * Default shared preferences, assigned first in onCreate because every other step reads flags
     * from it.
     */
    SharedPreferences prefsy;
    protected static final String TAG = "BluetoothService";
    private ReactiveLocationProvider locationProvider;
    private Disposable activitySubscription;
    private Disposable locationSubscription;
    /**
     * One slot used by both enableBT's 35-second timeout and force_connection's retry loop;
     * force_connection and an ACL connect shut down whatever task it currently holds.
     */
    ScheduledExecutorService scheduleTaskExecutor;
    /**
     * Holds the one-shot timer that clears improve_speed three minutes after restart_activity_subs
     * switches detection to a zero interval.
     */
    ScheduledExecutorService scheduleTaskExecutor2;
    /**
     * Speech engine used by sayThis, created in onCreate with this service as its init listener.
     */
    TextToSpeech repeatTTS;

    private TalkBroadcastReceiver talkBroadcastReceiver;

    private String mCameraId;

    private ActivityRecognitionClient activityRecognitionClient;
    /**
     * Service PendingIntent with request code 100 aimed at TransitionIntentService;
     * registerHandler subscribes it and deregisterHandler cancels it.
     */
    private PendingIntent transitionPendingIntent;
    private List<ActivityTransition> transitions;

    private List<String> weeks = new ArrayList<String>();

    /**
     * If you want to turn on or off wiFi when we may need it
     */
    wifiHotSpots hotSpots;

    AudioManager audioM = null;

    /**
     * Profile proxy that force_connection registers and disableBT unregisters, so it can exist
     * without being registered.
     */
    private BluetoothProfileProxy mBluetoothProfileProxy;

    String apiKey = "YOUR_OPENWEATHERMAP_API_KEY";
    /**
     * get_last_known_location appends "&lon=" and "&lat=" values to this base address before
     * fetching the weather.
     */
    String forecastURL = "http://api.openweathermap.org/data/2.5/weather?&appid=" + apiKey;
    private boolean car_detected = false;

    /**
     * Fallback coordinates used when no location permission is granted; each last-known fix
     * overwrites them, so later calls without permission reuse the latest fix.
     */
    double latitude = 37.8267;
    double longitude = -122.4233;
    /**
     * Attempt counter for force_connection, reset to 0 on each call and incremented on the
     * executor thread.
     */
    int count;

    /**
     * Posts the foreground notification with id 777, showing either the ready text or the leave
     * time stored by out_of_car; START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");

        if (prefsy.getString("human_end_driving_time", "").equals(""))
            SendNotification(getString(R.string.ready), 777, true);
        else
            SendNotification(getString(R.string.left_the_car_notification) + " " + prefsy.getString("human_end_driving_time", ""), 777, true);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Order matters: prefsy, locationProvider and mFirebaseAnalytics are assigned before
     * activity_subs and the receivers can use them. When no device has been saved yet, the adapter
     * is switched off right away, and enableBT turns it back on when a car is detected.
     */
    @Override
    public void onCreate() {
        prefsy = PreferenceManager.getDefaultSharedPreferences(this);
        locationProvider = new ReactiveLocationProvider(this);
        audioM = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        hotSpots = new wifiHotSpots(this);
        mBluetoothProfileProxy = new BluetoothProfileProxy(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        activity_subs(prefsy.getInt("connection_speed", 60));
        IntentFilter filter_ACL_connection = new IntentFilter
                (BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter filter_ACL_disconnection = new IntentFilter
                (BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter intf = new IntentFilter
                (BluetoothAdapter.ACTION_STATE_CHANGED);

        // One receiver is registered under three filters; the single unregisterReceiver call in
        // onDestroy removes all three registrations.
        registerReceiver(mReceiver, filter_ACL_connection);
        registerReceiver(mReceiver, filter_ACL_disconnection);
        registerReceiver(mReceiver, intf);
        // Makes onEvent receive String events posted on the default EventBus.
        EventBus.getDefault().register(this);
        /**
         * Accept Broadcast messages and go in our Function
         */
        talkBroadcastReceiver = new TalkBroadcastReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mellavex.bluetooth.notificationlistenerexample");
        registerReceiver(talkBroadcastReceiver, intentFilter);

        // The engine only becomes usable once onInit reports the result of initialisation.
        repeatTTS = new TextToSpeech(this, this);
        if (prefsy.getString("device_name", "").equals("")) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }


        // Transitions into a vehicle are delivered to TransitionIntentService through this
        // PendingIntent, not to this class; registerHandler needs it set first.
        activityRecognitionClient = ActivityRecognition.getClient(this);
        Intent intent = new Intent(this, TransitionIntentService.class);
        transitionPendingIntent =
                PendingIntent.getService(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerHandler();

    }

    /**
     * Subscribes to activity detection every connection_speed seconds, so a value of 0 gives a
     * zero interval. The repeat preference acts as a latch: a vehicle reading calls enableBT once,
     * and a later non-vehicle reading re-arms it.
     */
    public void activity_subs(final int connection_speed) {
        activitySubscription = locationProvider.getDetectedActivity(connection_speed * 1000) // detection frequency in milliseconds
                .subscribe(
                        new Consumer<ActivityRecognitionResult>() {
                            @Override
                            public void accept(ActivityRecognitionResult result) throws Exception {

                                new_activity = getNameFromType(result.getMostProbableActivity().getType());
                                boolean repeat = prefsy.getBoolean("repeat", true);

                                // A confident walking reading while not already at speed 0 sets
                                // improve_speed and switches to a zero interval; for example,
                                // confidence 60 with connection_speed 60 leads to
                                // restart_activity_subs(0, true).
                                if (new_activity.equals("walking") && result.getMostProbableActivity().getConfidence() > 55 && (connection_speed != 0)) {
                                    SharedPreferences.Editor editor_ = prefsy.edit();
                                    editor_.putBoolean("improve_speed", true);
                                    editor_.commit();
                                    restart_activity_subs(0, true);
                                } else if (new_activity.equals("car") && result.getMostProbableActivity().getConfidence() > 55 && (repeat)) {
                                    SharedPreferences.Editor editor_ = prefsy.edit();
                                    editor_.putBoolean("repeat", false);
                                    editor_.commit();
                                    enableBT("OLD");
                                } else if (!new_activity.equals("car") && !repeat) {
                                    SharedPreferences.Editor editor_ = prefsy.edit();
                                    editor_.putBoolean("repeat", true);
                                    editor_.commit();
                                    // The subscription returns to the configured interval only for
                                    // a reading other than walking, only when it runs at a
                                    // different rate, and only after the three-minute
                                    // improve_speed window has ended.
                                    if (!new_activity.equals("walking") && connection_speed != prefsy.getInt("connection_speed", 60) && !prefsy.getBoolean("improve_speed", false))
                                        restart_activity_subs(prefsy.getInt("connection_speed", 60), false);
                                }

                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Errors are reported to Crashlytics; an error ends this
                                // subscription and nothing here subscribes again.
                                Crashlytics.logException(throwable);
                                throwable.printStackTrace();
                            }
                        });
    }

    /**
     * Disposes the current subscription, possibly from inside its own callback, and starts a new
     * one at the given rate. With improve_speed, a pool fires once after 3 minutes, clears the
     * flag and shuts itself down, so the fixed-rate task runs only once.
     */
    private void restart_activity_subs(int connection_speed, boolean improve_speed) {
        destroy_activity_subs();
        activity_subs(connection_speed);
        if (improve_speed) {
            scheduleTaskExecutor2 = Executors.newScheduledThreadPool(1);
            scheduleTaskExecutor2.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor_ = prefsy.edit();
                    editor_.putBoolean("improve_speed", false);
                    editor_.commit();
                    scheduleTaskExecutor2.shutdownNow();
                }
            }, 3, 3, TimeUnit.MINUTES);
        }

    }


    /**
     * Builds a minimum-priority notification on channel "my_channel_01" that opens MainActivity.
     * With update true it calls startForeground and makes the service foreground; with false it
     * calls notify, and under the same id 777 this replaces the text of the foreground
     * notification.
     */
    private void SendNotification(String title, int id, boolean update) {
        NotificationChannel mChannel = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel("my_channel_01", "Reminder", NotificationManager.IMPORTANCE_MIN);
        }
        Intent myIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "my_channel_01");
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher));
        mBuilder.setSmallIcon(R.drawable.notifi);
        mBuilder.setContentTitle(this.getString(R.string.app_name))
                .setContentText(title)
                .setChannelId("my_channel_01")
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pendingIntent);


        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setAutoCancel(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            nm.createNotificationChannel(mChannel);
        }
        if (!update) {
            // Issue the notification
            nm.notify(id, mBuilder.build());
        } else {
            startForeground(id, mBuilder.build());
        }
    }

    /**
     * Sets enable_bt_inapp even when the adapter was already on; the disconnect handler and
     * force_connection read this flag. Only when the adapter was off does the method enable it,
     * arm a 35-second timeout and log car_detected with SOURCE ("OLD" from activity polling, "NEW"
     * from onEvent).
     */
    public void enableBT(String SOURCE) {
        SharedPreferences.Editor editor = prefsy.edit();
        editor.putBoolean("enable_bt_inapp", true);
        editor.commit();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {

            mBluetoothAdapter.enable();
            /**
             * If no device connects within 35 seconds, turn Bluetooth off again
             */
            scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
            // Unless an ACL connect cancels it first, this runs after 35 seconds, leaves repeat
            // false so vehicle readings stay ignored until a non-vehicle one, and calls disableBT;
            // shutdownNow makes it run once.
            scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    SharedPreferences.Editor editor_ = prefsy.edit();
                    editor_.putBoolean("repeat", false);
                    editor_.commit();
                    disableBT();
                    scheduleTaskExecutor.shutdownNow();
                }
            }, 35, 35, TimeUnit.SECONDS);
            Bundle param = new Bundle();
            param.putString("car_detected", SOURCE);
            mFirebaseAnalytics.logEvent("car_detected", param);
        }

    }

    /**
     * Clears enable_bt_inapp, then acts only if the adapter is on: it drops the registered proxy,
     * turns Wi-Fi on when wifi_on is set, and switches the adapter off unless links remain in
     * multiple_disconnection mode or keep_bluetooth_on is set.
     */
    public void disableBT() {

        SharedPreferences.Editor editor = prefsy.edit();
        editor.putBoolean("enable_bt_inapp", false);
        editor.commit();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            if (mBluetoothProfileProxy != null && mBluetoothProfileProxy.isRegistered()) {
                try {
                    mBluetoothProfileProxy.unregister();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (prefsy.getBoolean("wifi_on", false)) {

                hotSpots.turnWiFi(true);//Turn ON WiFi

            }


            // In multiple_disconnection mode keep_bluetooth_on is not checked; the adapter goes
            // off only when the link count stored by mReceiver is 0.
            if (prefsy.getBoolean("multiple_disconnection", false)) {
                if (prefsy.getInt("devices_connected", 0) == 0) {
                    mBluetoothAdapter.disable();
                }
            } else if (!prefsy.getBoolean("keep_bluetooth_on", false)) {
                mBluetoothAdapter.disable();
            }

        }


    }

    /**
     * Timers and subscriptions are stopped before the proxy, the speech engine and the receivers
     * are released, and stopForeground(true) also removes notification 777.
     */
    @Override
    public void onDestroy() {
        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdownNow();
        if (scheduleTaskExecutor2 != null)
            scheduleTaskExecutor2.shutdownNow();
        EventBus.getDefault().unregister(this);
        deregisterHandler();
        destroy_activity_subs();
        if ((locationSubscription != null) && (!locationSubscription.isDisposed()))
            try {
                locationSubscription.dispose();
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }

        if (repeatTTS != null) {
            try {
                repeatTTS.stop();
                repeatTTS.shutdown();

            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }

        if (mBluetoothProfileProxy != null && mBluetoothProfileProxy.isRegistered()) {
            try {
                // finalize is called directly to release the registered proxy; any Throwable is
                // only printed.
                mBluetoothProfileProxy.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        unregisterReceiver(mReceiver);
        unregisterReceiver(talkBroadcastReceiver);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Does nothing when there is no subscription or it is already disposed, so
     * restart_activity_subs and onDestroy can both call it.
     */
    private void destroy_activity_subs() {
        if ((activitySubscription != null) && (!activitySubscription.isDisposed()))
            try {
                activitySubscription.dispose();
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
    }

    /*
    Tries to connect to the device every 5 seconds. After retry_index failed attempts
    it gives up and either treats the user as out of the car or turns Bluetooth off.
     */
    private void force_connection(final BluetoothDevice device, boolean bt_on, final int retry_index) {
        // Stops any task in the shared slot, whether the enableBT timeout or an earlier retry
        // loop, because this method reuses that field.
        if (scheduleTaskExecutor != null) {
            scheduleTaskExecutor.shutdownNow();
        }

        if (mBluetoothProfileProxy == null) {
            mBluetoothProfileProxy = new BluetoothProfileProxy(this);
        }

        if (!mBluetoothProfileProxy.isRegistered())
            mBluetoothProfileProxy.register();

        scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();

        count = 0;
        // The first check comes after 1 second and then every 5 seconds. With retry_index 2, the
        // ticks at 1 s and 6 s call connect (count becomes 1, then 2), and the tick at 11 s gives
        // up; with 3 it gives up at 16 s. A connected state at any tick ends the loop.
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    int state = mBluetoothProfileProxy.getConnectionState(device);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        scheduleTaskExecutor.shutdownNow();
                        return;
                    } else {
                        if (count < retry_index) {
                            count++;
                            mBluetoothProfileProxy.connect(device);
                        } else {
                            scheduleTaskExecutor.shutdownNow();

                            // bt_on is true on the disconnect path, where giving up means the user
                            // left the car; on the adapter-on path Bluetooth is switched off only
                            // if the app enabled it.
                            if (bt_on) {
                                out_of_car();
                            } else if (prefsy.getBoolean("enable_bt_inapp", false)) {
                                SharedPreferences.Editor editor = prefsy.edit();
                                editor.putBoolean("repeat", false);
                                editor.commit();
                                disableBT();
                            }
                            return;
                        }
                    }

                } catch (Throwable throwable) {
                    // Exceptions are logged and swallowed; a throw escaping run would cancel all
                    // later executions of a fixed-rate task.
                    Log.e("ScheduledExecutor", "StackTrace:\n" + Log.getStackTraceString(throwable));
                }
            }
        }, 1, 5, TimeUnit.SECONDS);

    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Handles three actions: link connected (the drive starts), link disconnected (decides whether
     * the user left the car) and adapter state changes (retries the saved device).
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // A new link cancels a pending 35-second timeout or retry loop, so Bluetooth stays
                // on.
                if (scheduleTaskExecutor != null) {
                    scheduleTaskExecutor.shutdownNow();
                }
                SharedPreferences.Editor editor_ = prefsy.edit();
                // Drive start time; out_of_car subtracts it from the current time to speak the
                // duration.
                editor_.putLong("started_driving_time", System.currentTimeMillis());
                editor_.commit();
                if (prefsy.getBoolean("weather_enable", false))
                    get_last_known_location();
                if (prefsy.getBoolean("sound_enable", false)) {
                    String sound_file = prefsy.getString("sound_file", "");
                    MediaPlayer mp;
                    // An empty sound_file plays the bundled tone; a custom URI that fails in
                    // setDataSource or prepare also falls back to that tone.
                    if (sound_file.equals("")) {
                        mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.mynavy);
                    } else {
                        mp = new MediaPlayer();
                        Uri myUri = Uri.parse(sound_file);
                        try {
                            mp.setDataSource(AutomaticBluetoothService.this, myUri);
                            mp.prepare();
                        } catch (IOException e) {
                            mp.release();
                            mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.mynavy);
                            e.printStackTrace();
                        }


                    }
                    // The id passed is never R.raw.baby and max_looping is 0, so the sound plays
                    // once with no vibration.
                    play_sound(AutomaticBluetoothService.this, R.raw.mynavy, 0, mp);
                }

                if (prefsy.getBoolean("wifi_off", false))
                    hotSpots.turnWiFi(false);// TURN OFF WIFI

                /**
                 * Remember the device connected while driving if none is saved yet
                 */
                if (new_activity.equals("car") && prefsy.getString("device_name", "").equals("")) {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {

                        if (device.getName() != null)
                            editor_.putString("device_name", device.getName());
                        if (device.getAddress() != null)
                            editor_.putString("device_address", device.getAddress());
                        editor_.commit();
                    }
                }

                // Counts open links so that disableBT and the disconnect branch switch off only
                // when the count is back to 0.
                if (prefsy.getBoolean("multiple_disconnection", false)) {
                    editor_.putInt("devices_connected", prefsy.getInt("devices_connected", 0) + 1);
                    editor_.commit();
                }

                // Opens the chosen app's launcher activity in a new task; a package with no launch
                // intent is logged as failed_app_launch.
                if (prefsy.getBoolean("launch_another_app", false)) {
                    String package_name = prefsy.getString("launch_app_package", "");
                    if (!package_name.equals("")) {
                        Intent LaunchIntent = context.getPackageManager()
                                .getLaunchIntentForPackage(package_name);
                        if (LaunchIntent != null) {
                            LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(LaunchIntent);
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("failed_app_launch", package_name);
                            mFirebaseAnalytics.logEvent("failed_app_launch", bundle);
                        }

                    }

                }
                Bundle bundle = new Bundle();
                bundle.putString("bluetooth_connected", prefsy.getString("device_name", ""));
                mFirebaseAnalytics.logEvent("bluetooth_connected", bundle);

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Decides whether this disconnect means the user left the car, and whether
                // Bluetooth should be switched off.
                boolean multiple_disconnection = prefsy.getBoolean("multiple_disconnection", false);

                boolean bluetooth_off_always = prefsy.getBoolean("bluetooth_off_always", false);
                if (multiple_disconnection) {
                    SharedPreferences.Editor editor_ = prefsy.edit();
                    editor_.putInt("devices_connected", prefsy.getInt("devices_connected", 0) - 1);
                    editor_.commit();

                }
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                boolean enable_bt_inapp = prefsy.getBoolean("enable_bt_inapp", false);
                // The saved device is checked only when the app enabled Bluetooth; a match by name
                // or address leads to out_of_car, or with stable_connection first to two reconnect
                // attempts through force_connection.
                if (device != null && enable_bt_inapp) {
                    if (((device.getName() != null) && (device.getName().equals(prefsy.getString("device_name", "")))) ||
                            ((device.getAddress() != null) && (device.getAddress().equals(prefsy.getString("device_address", ""))))) {


                        if (prefsy.getBoolean("stable_connection", false)) {
                            force_connection(device, true, 2);
                        } else {
                            out_of_car();
                        }
                    } else if (multiple_disconnection) {
                        if (prefsy.getInt("devices_connected", 0) == 0) {
                            disableBT();
                        }
                    } else if (bluetooth_off_always) {
                        out_of_car();
                    }
                } else if (multiple_disconnection) {
                    if (prefsy.getInt("devices_connected", 0) == 0) {
                        disableBT();
                    }
                } else if (bluetooth_off_always) {
                    out_of_car();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // Adapter turned on: try to connect the saved device
                int st = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // On STATE_ON with force_connection set, the first bonded device whose name
                // matches the saved one gets three reconnect attempts; return ends the loop there.
                if (st == BluetoothAdapter.STATE_ON) {
                    if (prefsy.getBoolean("force_connection", false)) {
                        BluetoothAdapter mBluetoothAdapter_ = BluetoothAdapter.getDefaultAdapter();
                        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter_.getBondedDevices();
                        for (BluetoothDevice device : bondedDevices) {
                            String dev_name = device.getName();
                            if (dev_name != null && dev_name.equals(prefsy.getString("device_name", ""))) {
                                force_connection(device, false, 3);
                                return;
                            }
                        }
                    }


                }
            }
        }
    };

    /**
     * Re-arms the repeat latch, stores the HH:mm leave time that onStartCommand shows, updates
     * notification 777 and turns Bluetooth off, then plays the optional sound, speaks the drive
     * time and runs the baby reminder.
     */
    private void out_of_car() {
        String time_ = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        SharedPreferences.Editor editor_ = prefsy.edit();
        editor_.putBoolean("repeat", true);

        editor_.putString("human_end_driving_time", time_);
        editor_.commit();
        SendNotification(getString(R.string.left_the_car_notification) + " " + time_, 777, false);
        disableBT();
        long started_t = prefsy.getLong("started_driving_time", 0);
        // For example, 5,400,000 ms gives hours 1 and a remainder of 1,800,000 ms, so minutes is
        // 30 and the phrase is "You drove 1 hours  and 30 minutes ". Under one minute leaves
        // drive_time empty.
        long timeDiff = Math.abs(started_t - System.currentTimeMillis());
        long hours = TimeUnit.MILLISECONDS.toHours(timeDiff);
        long milliseconds = timeDiff - TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        if (prefsy.getBoolean("sound_enable", false)) {
            String sound_file = prefsy.getString("sound_file", "");
            MediaPlayer mp;
            if (sound_file.equals("")) {
                mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.mynavy);
            } else {
                mp = new MediaPlayer();
                Uri myUri = Uri.parse(sound_file);
                try {
                    mp.setDataSource(this, myUri);
                    mp.prepare();
                } catch (IOException e) {
                    mp.release();
                    mp = MediaPlayer.create(this, R.raw.mynavy);
                    e.printStackTrace();
                }
            }
            play_sound(AutomaticBluetoothService.this, R.raw.mynavy, 0, mp);
        }
        if (prefsy.getBoolean("last_driving_time", false)) {
            String drive_time = "";
            if (hours > 0)
                drive_time += hours + " hours ";
            if (minutes > 0) {
                if (hours > 0) drive_time += " and ";
                drive_time += minutes + " minutes ";
            }
            sayThis("You drove " + drive_time);
        }

        if (prefsy.getBoolean("baby_reminder", false)) {
            MediaPlayer mp = MediaPlayer.create(AutomaticBluetoothService.this, R.raw.baby);
            // With the default baby_looping of 2, the sound plays twice, vibrating at the start
            // and between the plays.
            play_sound(AutomaticBluetoothService.this, R.raw.baby, prefsy.getInt("baby_looping", 2), mp);
        }

    }


    /**
     * LOCATION METHODS
     */
    private void get_last_known_location() {
        // Without fine or coarse location permission, weather is fetched at once for the stored
        // coordinates. Otherwise the last known location is stored first and used; onPostExecute
        // disposes that subscription after speaking.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String str = forecastURL + "&lon=" + longitude + "&lat=" + latitude;
            new RetrieveFeedTask().execute(str);
            return;
        }
        locationSubscription = locationProvider.getLastKnownLocation()
                .subscribe(new Consumer<Location>() {
                               @Override
                               public void accept(Location location) throws Exception {
                                   latitude = location.getLatitude();
                                   longitude = location.getLongitude();
                                   String str = forecastURL + "&lon=" + longitude + "&lat=" + latitude;
                                   new RetrieveFeedTask().execute(str);

                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                Crashlytics.logException(throwable);
                                throwable.printStackTrace();
                            }
                        });
    }

    /**
     * Fetches the weather JSON off the main thread and speaks its first description on the main
     * thread.
     */
    class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        protected void onPreExecute() {
        }

        /**
         * Reads the whole body, joining lines with "\n". Any failure, including an HTTP error
         * status raised by getInputStream, is logged and returns null, which onPostExecute
         * ignores.
         */
        protected String doInBackground(String... uri) {

            String response = null;
            URL url = null;
            try {

                url = new URL(uri[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        result.append(line).append("\n");
                    }
                    r.close();
                    response = result.toString();

                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("ERROR", e.getMessage(), e);
                return null;
            }

            return response;

        }

        protected void onPostExecute(String response) {
            if (response != null) {
                Log.i("INFO", response);
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(response);
                    // Expects an array under "weather"; for {"weather":[{"description":"light
                    // rain"}]} it speaks "In todays weather will be light rain". A missing key
                    // throws JSONException, which is logged.
                    JSONArray jsonArray = (JSONArray) jsonRootObject.get("weather");
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    String forecast = object.get("description").toString();
                    sayThis("In todays weather will be " + forecast);


                    if (locationSubscription != null && !locationSubscription.isDisposed())
                        locationSubscription.dispose();

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Saves the music volume, raises it to maximum and plays mp on that stream, restoring the
     * volume when the last play finishes. max_looping counts total plays because the counter
     * starts at 1: a value of 0 or 1 plays once, and 3 plays three times.
     */
    public static void play_sound(final Context context, int id, int max_looping, MediaPlayer mp) {

        final AudioManager mAudioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int originalVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);


        if (mp == null)
            return;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // The counter lives in the listener, so each call counts its own plays.
            int baby_counter = 1;

            public void onCompletion(MediaPlayer mp) {
                if (baby_counter < max_looping) {
                    Vibrator v = (Vibrator) context
                            .getSystemService(Context.VIBRATOR_SERVICE);

                    long[] vibrationPattern = {0, 500, 1000, 300, 200, 100, 500, 200,
                            100};
                    //-1 - don't repeat
                    final int indexInPatternToRepeat = -1;
                    // The pattern alternates delay and vibrate times in milliseconds, starting
                    // with a 0 ms delay; -1 runs it once.
                    v.vibrate(vibrationPattern, indexInPatternToRepeat);
                    baby_counter++;
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.stop();
                    mp.release();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            originalVolume, 0);
                }
            }

        });
        // Only the baby reminder vibrates at the start; the completion listener vibrates before
        // each replay for any id.
        if (id == R.raw.baby) {
            Vibrator v = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);

            long[] vibrationPattern = {0, 500, 1000, 300, 200, 100, 500, 200,
                    100};
            //-1 - don't repeat
            final int indexInPatternToRepeat = -1;
            v.vibrate(vibrationPattern, indexInPatternToRepeat);
        }
    }


    /**
     * Speaks the "notification_text" extra of broadcasts carrying the action registered in
     * onCreate.
     */
    public class TalkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String msg = intent.getStringExtra("notification_text");
            sayThis(msg);
        }
    }

    /**
     * QUEUE_FLUSH drops anything still queued or speaking, so a later message cuts off an earlier
     * one. Lollipop and later use the four-argument overload, older releases the three-argument
     * one.
     */
    private void sayThis(String text) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                repeatTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                repeatTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onInit(int status) {
        // On success the engine is switched to US English; a failed initialisation is only logged.
        if (status == TextToSpeech.SUCCESS) {
            try {

                repeatTTS.setLanguage(Locale.US);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        } else {
            Log.e("FAILED ", "TTS FAILED");
        }
    }

    /**
     * This functions registers a listener to detect activity states
     */
    public void registerHandler() {

        // Requests only enter-vehicle transitions, delivered through transitionPendingIntent,
        // which onCreate must create before this call.
        transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Task<Void> task = activityRecognitionClient.requestActivityTransitionUpdates(request, transitionPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void deregisterHandler() {
        // The PendingIntent is cancelled only after the removal succeeds.
        Task<Void> task = activityRecognitionClient.removeActivityTransitionUpdates(transitionPendingIntent);

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                transitionPendingIntent.cancel();
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Any String posted on the EventBus counts as a vehicle signal when high_sensitivity is on. It
     * shares the repeat latch with activity_subs, so Bluetooth is enabled once per cycle, and it
     * sets new_activity to "car" so the next link can be learned.
     */
    @Subscribe
    public void onEvent(String str) {

        boolean high_sensitivity = prefsy.getBoolean("high_sensitivity", false);
        boolean repeat = prefsy.getBoolean("repeat", true);
        if (high_sensitivity && repeat) {
            new_activity = "car";
            SharedPreferences.Editor editor_ = prefsy.edit();
            editor_.putBoolean("repeat", false);
            editor_.commit();
            enableBT("NEW");
        }


    }

    /**
     * Maps activity types to labels; this class compares only "car" and "walking", and types
     * without a case return "unknown".
     */
    private String getNameFromType(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "car";
            case DetectedActivity.ON_BICYCLE:
                return "bicycle";
            case DetectedActivity.ON_FOOT:
                return "foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.UNKNOWN:
                return "unknown";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.RUNNING:
                return "running";
        }
        return "unknown";
    }


}
