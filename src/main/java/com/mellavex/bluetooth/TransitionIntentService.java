package com.mellavex.bluetooth;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the activity transitions that AutomaticBluetoothService asked for; entering a vehicle
 * is posted on the EventBus, where the service's onEvent switches Bluetooth on.
 */
public class TransitionIntentService extends IntentService {

    public TransitionIntentService() {
        super("TransitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a transition result are ignored.
        if (!ActivityTransitionResult.hasResult(intent))
            return;
        // One intent can carry several events; each vehicle entry posts "car" again, while exits
        // and other activities post nothing.
        for (ActivityTransitionEvent event : ActivityTransitionResult.extractResult(intent).getTransitionEvents()) {
            if (event.getActivityType() == DetectedActivity.IN_VEHICLE
                    && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                // The event is the plain String "car", so subscribers must take a String.
                EventBus.getDefault().post("car");
            }
        }
    }
}
