package com.mellavex.bluetooth;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.Random;

/**
 * A wheel of eight segments: a spin turns it and lands on one at random. Segment 0 removes the ads
 * through "remove_ads_unlocked", the flag MainActivity honours; the others say try again.
 */
public class LuckyWheelActivity extends AppCompatActivity {
    static final int SEGMENTS = 8;
    private static final int AD_FREE_SEGMENT = 0;
    private final Random random = new Random();
    private ImageView wheel;
    private Button spin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lucky_wheel);
        wheel = findViewById(R.id.wheel);
        spin = findViewById(R.id.spin);
        spin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spin();
            }
        });
    }

    private void spin() {
        // nextInt(8) gives 0 to 7 with equal chance, so the ad-free segment comes up one spin in
        // eight.
        final int segment = random.nextInt(SEGMENTS);
        // The button stays disabled until land(), so no second spin starts mid-turn.
        spin.setEnabled(false);
        // rotation() animates to an absolute angle, so without this reset a second spin to the
        // same segment would not move. Segment 3 ends at 1800 + 135 = 1935 degrees.
        wheel.setRotation(0);
        // Five whole turns, then the chosen segment comes to the top.
        wheel.animate().rotation(5 * 360 + segment * 360f / SEGMENTS).setDuration(3000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        land(segment);
                    }
                });
    }

    private void land(int segment) {
        spin.setEnabled(true);
        if (segment == AD_FREE_SEGMENT) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("remove_ads_unlocked", true).commit();
            Toasty.success(getBaseContext(), getString(R.string.wheel_won), Toast.LENGTH_LONG, true).show();
        } else {
            Toasty.warning(getBaseContext(), getString(R.string.wheel_try_again), Toast.LENGTH_SHORT, true).show();
        }
    }
}
