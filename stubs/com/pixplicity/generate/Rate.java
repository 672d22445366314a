// Stand-in for the Generate library's rate request (the served 1.1.2 has another listener):
// counts starts and, from the trigger count on, asks once for a rating or feedback.
package com.pixplicity.generate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Rate {
    private static final String PREFS = "generate_rate";
    private final Context context;
    private final Builder builder;
    private final SharedPreferences prefs;

    private Rate(Builder builder) {
        this.builder = builder;
        context = builder.context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void count() {
        prefs.edit().putInt("count", prefs.getInt("count", 0) + 1).apply();
    }

    public void showRequest() {
        if (prefs.getBoolean("asked", false) || prefs.getInt("count", 0) < builder.triggerCount
                || System.currentTimeMillis() - installTime() < builder.minimumInstallTime)
            return;
        prefs.edit().putBoolean("asked", true).apply();
        final OnFeedbackListener listener = builder.listener;
        new AlertDialog.Builder(context)
                .setMessage(builder.message)
                .setPositiveButton("Rate", (dialog, which) -> {
                    if (listener != null) listener.onRateTapped();
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        // no store app on this device
                    }
                })
                .setNeutralButton("Feedback", (dialog, which) -> {
                    if (listener != null) listener.onFeedbackTapped();
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onRequestDismissed(true);
                })
                .show();
    }

    private long installTime() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static class Builder {
        private final Context context;
        private int message;
        private int minimumInstallTime;
        private int triggerCount;
        private OnFeedbackListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(int message) {
            this.message = message;
            return this;
        }

        /** In milliseconds since the app was installed. */
        public Builder setMinimumInstallTime(int minimumInstallTime) {
            this.minimumInstallTime = minimumInstallTime;
            return this;
        }

        public Builder setTriggerCount(int triggerCount) {
            this.triggerCount = triggerCount;
            return this;
        }

        public Builder setFeedbackAction(OnFeedbackListener listener) {
            this.listener = listener;
            return this;
        }

        public Rate build() {
            return new Rate(this);
        }
    }
}
