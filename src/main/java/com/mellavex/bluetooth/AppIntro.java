/*
 * Shows an animated intro screen: a car slides left to right while two clouds slide right to left,
 * and when the cloud animation ends the welcome text, set in a font loaded from assets, and the
 * start button fade in. Tapping the start button opens MainActivity with a fade transition. If the
 * "disable_intro" preference is true, onCreate skips all animation setup and goes straight to
 * MainActivity.
 */
package com.mellavex.bluetooth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;

public class AppIntro extends AppCompatActivity implements  View.OnClickListener{
	private static int TIME_OUT = 5000;
	Techniques[] animations = new Techniques[]{Techniques.Tada, Techniques.BounceIn,
											   Techniques.Tada, Techniques.BounceIn,
											   Techniques.FlipInY, Techniques.Wave,
											   Techniques.Swing};
	TextView tips;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_intro);
		this.getSupportActionBar().hide();
		findViewById(R.id.start_btn).setOnClickListener(this);

		SharedPreferences prefsy = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to false, so the intro runs unless it has been set to true; the
		// return keeps animations from starting on an activity that is already finishing.
		if(prefsy.getBoolean("disable_intro",false)){
			go_to_main();
			return;
		}
		

		ImageView car = findViewById(R.id.car);
		ImageView cloud1 = findViewById(R.id.cloud1);
		ImageView cloud2 = findViewById(R.id.cloud2);

		car.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_to_right));
		// Both clouds share this one Animation object, so the listener attached to it below is
		// what triggers the reveal.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left);
		cloud1.startAnimation(animation);
		cloud2.startAnimation(animation);

		// Reveal the welcome text and start button once the clouds have passed
		animation.setAnimationListener(new Animation.AnimationListener() {
	        @Override public void onAnimationStart(Animation a) {}
	        @Override public void onAnimationRepeat(Animation a) {}
	        @Override public void onAnimationEnd(Animation a) {
	        	Animation fade_in = AnimationUtils.loadAnimation(AppIntro.this, R.anim.fade_in);
	        	TextView txt = findViewById(R.id.welcome_text);

				// The typeface is built from the asset file inside the end callback, each time
				// that callback runs.
				Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Aaargh.ttf");
				txt.setTypeface(typeface, Typeface.NORMAL);

				txt.setVisibility(View.VISIBLE);
	        	txt.startAnimation(fade_in);

	        	Button button = findViewById(R.id.start_btn);
	        	button.setVisibility(View.VISIBLE);
	        	button.startAnimation(fade_in);
	        }
	    });
	}
	
	private void go_to_main(){
		
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// Finishing removes the intro from the back stack, so pressing Back in MainActivity does
		// not return here.
		finish();
	}

	@Override
	public void onClick(View v) {
		go_to_main();
	}
}
