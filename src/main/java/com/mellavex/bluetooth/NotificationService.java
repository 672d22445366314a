/*
 * Rebroadcasts the text of each posted notification in the "notification_text" extra, but only
 * while the "notification_reader" preference is on.
 */
package com.mellavex.bluetooth;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hands the text of each posted notification to AutomaticBluetoothService's TalkBroadcastReceiver,
 * which speaks it, while "notification_reader" is on.
 */
public class NotificationService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        CharSequence text = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
        // A notification without body text is dropped. Every notification is dropped while the
        // preference is off, and it defaults to off.
        if (text == null || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notification_reader", false))
            return;
        Intent intent = new Intent("com.mellavex.bluetooth.notificationlistenerexample");
        intent.putExtra("notification_text", text.toString());
        sendBroadcast(intent);
    }
}
