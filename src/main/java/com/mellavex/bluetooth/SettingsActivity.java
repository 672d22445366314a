/*
 * Shows the app's preference screen and reacts when the user toggles an option. Every bound
 * preference shares one change listener that picks an action by key: it opens dialogs, asks for
 * location permission, starts a text-to-speech data check, rewrites the stored connection_speed,
 * or opens another screen. Activities started for a result report back through onActivityResult,
 * where request codes 32 and 33 continue the text-to-speech and notification-access checks and
 * code 5 saves a picked ringtone. prefsy is the store all of these read and write, and it is set
 * only inside setupSimplePreferencesScreen. Connection-speed changes are committed first, then
 * AutomaticBluetoothService is stopped and started again.
 */
package com.mellavex.bluetooth;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.yanzhenjie.permission.AndPermission;

import es.dmoral.toasty.Toasty;

import java.util.Set;

import net.xpece.android.support.preference.AppCompatPreferenceActivity;

// This class manages the settings activity

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Intent action for the system notification-access screen; onActivityResult opens it when this
     * package is not among the enabled listeners.
     */
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Settings.Secure key whose value is a colon-separated list of flattened component names,
     * parsed by isNotificationServiceEnabled.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Held at false, so isSimplePreferences depends only on the SDK level and the screen size.
     */
    private final boolean ALWAYS_SIMPLE_PREFS = false;
    /**
     * Stays null when setupSimplePreferencesScreen returns early in non-simple mode; the null
     * check in onCreate covers that case.
     */
    SharedPreferences prefsy; // Shared Preferences of the app
    /**
     * Each branch compares the new value's string form with "true" or "false", so it reacts to one
     * direction of a toggle only. Branches are tried in order, and a key that matches none, such
     * as stable_connection or wifi_on, is simply saved.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) { // Called when we are changing some preference
            String new_value = value.toString();
            String key = preference.getKey();
            if (key.equals("sound_enable") && new_value.equals("true")) // If the user changed the sound enabled to be TRUE, we are showing him sound dialog
                show_sound_dialog();
            else if (key.equals("baby_reminder") && new_value.equals("true")) { // If the user changed the baby reminder to be TRUE, we are showing him the baby dialog and playing the baby sound
                //activate baby
                FragmentManager fm = getFragmentManager();
                BabyDialog dialog = new BabyDialog();
                dialog.show(fm, "Sample Fragment");
                // The player made here is passed to play_sound together with the same raw resource
                // id.
                final MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.baby);
                AutomaticBluetoothService.play_sound(getBaseContext(), R.raw.baby, 0, mp);
            } else if ((key.equals("weather_enable") || key.equals("last_driving_time") || key.equals("notification_reader")) && new_value.equals("true")) {
                // The permission request runs asynchronously and after this listener has already
                // returned true, so a denial unchecks the box after the value has been saved.
                if (key.equals("weather_enable")) {
                    // Ask for permission in order to get the phone's location
                    AndPermission.with(SettingsActivity.this).runtime()
                            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                            .onGranted(permissions -> {

                            })
                            .onDenied(permissions -> ((CheckBoxPreference) preference).setChecked(false)) // Uncheck current item
                            .start();
                }
                // Check TTS, needed in last driving, time and notifications reader
                if (isActivityCallable() != null) {
                    // Runs for all three keys, weather_enable included, but only when some
                    // activity resolves the install-TTS-data intent.
                    try {
                        // The request code tells onActivityResult which caller it is: 32 for the
                        // notification reader, which also gets a notification-access check, and 33
                        // for the other two keys.
                        int code = 33; // arbitrary constant
                        if (key.equals("notification_reader")) // If we are checking notification reader, we are changing the request code
                            code = 32;
                        // start the activity to check if TTS data is installed in this device//
                        Intent intent = new Intent();
                        intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(intent, code);
                    } catch (ActivityNotFoundException e) {
                        Toasty.warning(getBaseContext(), "Oops, looks like your device is not supporting this feature!", Toast.LENGTH_LONG, true).show();
                    }
                }
            } else if ((key.equals("fast_connection") || key.equals("super_fast_connection")) && new_value.equals("false")) {
                // Unchecking one speed mode derives the speed from the other mode's stored flag:
                // super fast still on gives 0, fast still on gives 30, and both off gives 60. For
                // example, unchecking fast while super_fast_connection is true stores 0.
                SharedPreferences.Editor editor = prefsy.edit();
                if (key.equals("fast_connection")) {
                    if (prefsy.getBoolean("super_fast_connection", false))
                        editor.putInt("connection_speed", 0); // User is unchecked the fast connection mode, so if he left super fast enabled, we are changing connection speed to 0 (which is super fast mode)
                    else
                        editor.putInt("connection_speed", 60); // User is unchecked the fast connection mode, but he disabled super fast as well, so we are changing to 60 seconds if there is device connected
                } else {
                    if (prefsy.getBoolean("fast_connection", false)) // User is unchecked the super fast connection mode, but left fast on, we are changing the connection speed to fast mode
                        editor.putInt("connection_speed", 30);
                    else
                        editor.putInt("connection_speed", 60); // User is unchecked the super fast connection mode, but disabled fast as well, so we are changing to 60 seconds if there is device connected
                }
                // commit writes synchronously, so the new speed is stored before the service is
                // restarted.
                editor.commit();
                restart_auto_service();
            } else if (key.equals("fast_connection") && new_value.equals("true")) { // If the user checked the fast connection mode
                // Super fast takes precedence. If it is already on, checking fast leaves
                // connection_speed at 0 and does not restart the service.
                if (!prefsy.getBoolean("super_fast_connection", false)) {
                    SharedPreferences.Editor editor = prefsy.edit();
                    editor.putInt("connection_speed", 30); // We are changing the connection speed to fast mode if the super fast is not enabled
                    editor.commit();
                    restart_auto_service();
                }
            } else if (key.equals("super_fast_connection") && new_value.equals("true")) { // If the user checked the super fast connection mode
                // Super fast always sets 0, whatever the fast flag holds.
                SharedPreferences.Editor editor = prefsy.edit();
                editor.putInt("connection_speed", 0); // We are changing the connection speed to super fast mode
                editor.commit();
                restart_auto_service();
            } else if (key.equals("force_connection") && new_value.equals("true")) {
                // The device picker is shown first. If the adapter is off, returning false rejects
                // the check, so the box stays unchecked while the dialog shows the turn-on
                // message.
                createNewDialog(1).show();
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
                    return false;
            } else if (key.equals("launch_another_app") && new_value.equals("true")) {
                Intent intent = new Intent(SettingsActivity.this, AppsInstalledActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSimplePreferencesScreen();
        if (prefsy != null) {
            if (prefsy.getBoolean("LaunchedFeaturesScreen", false)) {
            }
        }
    }

    private void setupSimplePreferencesScreen() {
        // In non-simple mode (an xlarge screen on Honeycomb or later) nothing is loaded, nothing
        // is bound, and prefsy stays null.
        if (!isSimplePreferences(this))
            return;
        addPreferencesFromResource(R.xml.pref_notification);
        // Binds the preference change listener
        bindPreferenceSummaryToValue(findPreference("fast_connection"));
        bindPreferenceSummaryToValue(findPreference("super_fast_connection"));
        bindPreferenceSummaryToValue(findPreference("force_connection"));
        bindPreferenceSummaryToValue(findPreference("stable_connection"));
        bindPreferenceSummaryToValue(findPreference("baby_reminder"));
        bindPreferenceSummaryToValue(findPreference("weather_enable"));
        bindPreferenceSummaryToValue(findPreference("sound_enable"));
        bindPreferenceSummaryToValue(findPreference("last_driving_time"));
        bindPreferenceSummaryToValue(findPreference("notification_reader"));
        bindPreferenceSummaryToValue(findPreference("wifi_on"));
        bindPreferenceSummaryToValue(findPreference("wifi_off"));
        bindPreferenceSummaryToValue(findPreference("launch_another_app"));
        bindPreferenceSummaryToValue(findPreference("keep_bluetooth_on"));
        bindPreferenceSummaryToValue(findPreference("bluetooth_off_always"));
        bindPreferenceSummaryToValue(findPreference("high_sensitivity"));
        // Assigned here, after the screen is inflated, and read by the listener,
        // restart_auto_service, the picker dialog and onActivityResult.
        prefsy = PreferenceManager.getDefaultSharedPreferences(this); // Gets shared preferences
        // remove notification reader if version is lower then support
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            PreferenceCategory second_category = (PreferenceCategory) findPreference("second_category");
            second_category.removePreference(findPreference("notification_reader"));
        }
        // Below Jelly Bean MR1, both force_connection and stable_connection are removed from the
        // same category.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            PreferenceCategory second_category = (PreferenceCategory) findPreference("second_category");
            second_category.removePreference(findPreference("force_connection"));
            second_category.removePreference(findPreference("stable_connection"));

        }
        // Unless every feature is owned, each key at indices 0 through length-2 of
        // MainActivity.product_key that has no matching buy_<key> flag has its preference
        // disabled.
        if (!prefsy.getBoolean("buy_all_features", false)) {
            for (int j = 0; j < MainActivity.product_key.length - 1; j++) {
                if (!prefsy.getBoolean("buy_" + MainActivity.product_key[j], false)) {
                    Preference pref = findPreference(MainActivity.product_key[j]);
                    // A product key need not match a preference on this screen, so lookups can
                    // return null and are skipped.
                    if (pref != null) {
                        pref.setEnabled(false);
                    }
                }
            }
        }
    }
    @Override
    public boolean onIsMultiPane() {
        // With ALWAYS_SIMPLE_PREFS false, this is true only on xlarge screens running Honeycomb or
        // later.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    private boolean isXLargeTablet(Context context) {
        // The mask keeps only the screen-size bits; XLARGE is the largest size constant, so the
        // comparison matches xlarge screens only.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Simple mode applies if any one condition holds, so a phone on any SDK level is always
     * simple.
     */
    private boolean isSimplePreferences(Context context) {
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }

    private void restart_auto_service() {
        // The service is cycled only when stop_it is stored as false. If the key is missing it
        // reads as true, and no restart happens.
        if (!prefsy.getBoolean("stop_it", true)) {
            Intent intent = new Intent(SettingsActivity.this, AutomaticBluetoothService.class);
            stopService(intent);
            startService(intent);
        }
    }

    /**
     * Only id 1 builds a dialog. Any other id returns null, so callers that chain show() must pass
     * 1.
     */
    public Dialog createNewDialog(int id) {
        switch (id) {
            case 1: // Paired device picker
                final BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                final boolean ready;
                final ArrayAdapter<String> mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
                // With no bonded devices the list gets a single message row, chosen by whether the
                // adapter is on, and ready stays false so tapping it does nothing.
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        // Only names are kept, so the saved device_name cannot tell apart two
                        // bonded devices that share a name.
                        mPairedDevicesArrayAdapter.add(device.getName());
                    }
                    ready = true;
                } else {
                    ready = false;
                    if (mBtAdapter.isEnabled())
                        mPairedDevicesArrayAdapter.add(getString(R.string.no_paired_device));
                    else
                        mPairedDevicesArrayAdapter.add(getString(R.string.turn_on_bluetooth_dialog));
                }
                return new AlertDialog.Builder(this).setTitle(getString(R.string.choose_device)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        .setAdapter(mPairedDevicesArrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Guards against saving the message row when no devices were
                                // listed.
                                if (ready) {
                                    String name = mPairedDevicesArrayAdapter.getItem(which);
                                    SharedPreferences.Editor editor = prefsy.edit();
                                    editor.putString("device_name", name);
                                    editor.commit();
                                    // After the chosen name is committed, the Bluetooth adapter is
                                    // turned off.
                                    mBtAdapter.disable();
                                }
                            }
                        }).create();
            default:
                return null;
        }
    }

    private void bindPreferenceSummaryToValue(Preference preference) { // Bind the changes of the preference on the list
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // When no activity handles the install-TTS-data intent, the two speech features are marked
        // "(Not supported)" and disabled, although the listener is still attached.
        if ((preference.getKey().equals("last_driving_time") || preference.getKey().equals("notification_reader")) && isActivityCallable() == null) { // Check TTS if needed
            preference.setTitle(preference.getTitle() + " (Not supported)");
            preference.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 33) || requestCode == 32) {
            // Any result other than CHECK_VOICE_DATA_PASS is treated as missing voice data, and the
            // user is sent to install it.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Toasty.warning(getBaseContext(), getString(R.string.choose_voice), Toast.LENGTH_LONG, true).show();
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
            // For the notification reader, the access check runs after the voice check, so both an
            // install screen and the access screen may be started one after the other.
            if (requestCode == 32) {
                if (!isNotificationServiceEnabled()) {
                    startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
                }
            }
        } else {
            // Other request codes act only on RESULT_OK, and only code 5, the ringtone picker, is
            // handled.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 5:
                        // The picker puts its choice in this extra; a null uri means no sound was
                        // picked.
                        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                        if (uri != null) {
                            // A trial prepare checks that the uri can be played before it is
                            // saved. On failure a toast appears and sound_file keeps its old
                            // value, and the player is released in every case.
                            MediaPlayer mp = new MediaPlayer();
                            try {
                                mp.setDataSource(this, uri);
                                mp.prepare();

                                prefsy.edit().putString("sound_file", uri.toString()).commit();
                            } catch (Exception e) {
                                Toasty.warning(getBaseContext(), getString(R.string.invalid_ringtone), Toast.LENGTH_LONG, true).show();
                                e.printStackTrace();
                            } finally {
                                mp.release();
                            }

                        } else {
                            Toasty.warning(getBaseContext(), getString(R.string.invalid_ringtone), Toast.LENGTH_LONG, true).show();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Asks whether to use the built-in sound or pick one. Both buttons dismiss the dialog, and the
     * picker's answer comes back through onActivityResult with code 5.
     */
    private void show_sound_dialog() {
        new android.support.v7.app.AlertDialog.Builder(this, R.style.PromoteDialogStyle).setMessage(R.string.sound_dialog)
                .setPositiveButton(getString(R.string.use_default), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The default sound is stored as the resource URI of R.raw.mynavy, the
                        // sound that play_sound is given too.
                        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mynavy);
                        // The default is saved before it is played, so the stored choice does not
                        // depend on playback.
                        prefsy.edit().putString("sound_file", uri.toString()).commit();
                        final MediaPlayer mp = MediaPlayer.create(getBaseContext(), uri);
                        AutomaticBluetoothService.play_sound(getBaseContext(), R.raw.mynavy, 0, mp);
                        dialog.dismiss();
                    }
                }).setNeutralButton(getString(R.string.choose), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The picker asks for notification sounds with no preselected entry, and its
                // result arrives with request code 5.
                Intent ringtonePickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone));
                ringtonePickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
                startActivityForResult(ringtonePickerIntent, 5);
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Returns the activity that would handle the install-TTS-data intent, or null if there is
     * none. Callers use a null result to treat speech features as unsupported.
     */
    private ResolveInfo isActivityCallable() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Returns true when any enabled listener's package equals this app's package. For example, a
     * value of "a/.A:b/.B" splits into two names, and only their packages are compared. A missing
     * or empty setting gives false.
     */
    private boolean isNotificationServiceEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                // unflattenFromString returns null for a malformed entry, and such entries are
                // skipped.
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
