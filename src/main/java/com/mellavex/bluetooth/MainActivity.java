/*
 * Runs the main screen of an app that starts and stops AutomaticBluetoothService from a single
 * power button, with settings, invite, lucky wheel and features buttons around it. onCreate wires
 * the views, loads ads and the in-app purchase inventory, and checks Play services and Bluetooth
 * support before it attaches any button listeners. Purchase state lives in the default
 * SharedPreferences under buy_* keys: InventoryCallback writes them, and update_ui, reloadAds,
 * displayAd and openScreen read them to hide ads and the features button. The stop_it preference
 * records whether the service was last switched on or off, and it decides what the back button
 * does. Tooltips and the one-time tutorial are driven by preference flags and by boolean fields
 * that onResume consumes.
 */
package com.mellavex.bluetooth;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pixplicity.generate.OnFeedbackListener;
import com.pixplicity.generate.Rate;

import es.dmoral.toasty.Toasty;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Implements OnDismissListener so that onDismiss can run the reveal hide animation from the power
 * button when a dialog it is attached to closes.
 */
public class MainActivity extends AppCompatActivity implements DialogInterface.OnDismissListener{

    /**
     * Static so that the static displayAd can reach it. onCreate resets it to null and onDestroy
     * clears it, so reloadAds builds a new interstitial for each activity instance.
     */
    static InterstitialAd mInterstitialAd;
    /**
     * Short product names. onCreate prefixes each with the package name to form the in-app SKU
     * ids, and InventoryCallback maps SKU ids back to these names to write preferences such as
     * buy_remove_ads.
     */
    public static String[] product_key = {"fast_connection","force_connection","stable_connection","super_fast_connection","remove_ads"};

    //Billing
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    /**
     * Built by mCheckout.makeInventory in onCreate after mCheckout.start(). Its load result
     * arrives asynchronously in InventoryCallback.
     */
    private Inventory mInventory;
    /**
     * Fully qualified in-app SKU ids, filled in onCreate with one entry per product_key element.
     */
    ArrayList<String> in_app_products = new ArrayList<>();
    /**
     * Holds the intent most recently opened through openScreen from the settings or features
     * button.
     */
    Intent last_intent = null;
    private Rate mRateBar;


    //FEATURES
    private ImageView invite_btn;
    private ImageView lucky_wheel_btn;
    private Button featuresButton;
    private CircularRevealView revealView;
    RelativeLayout layout;
    ScrollView scrollview;
    private int backgroundColor;
    private ImageView button;
    private ImageView image;
    Handler handler;
    int maxX;
    int maxY;
    /**
     * Shared count of interstitials shown. It starts at -1, and displayAd resets it to 0 whenever
     * no ad is ready.
     */
    static int ad_counter = -1;
    SharedPreferences prefsy;
    FrameLayout mFrameLayout;
    /**
     * One-shot tooltip requests that onResume consumes and clears. On each resume only the first
     * true flag, in the order features, invite, free features, produces a tooltip.
     */
    boolean show_features_tooltip = false;
    boolean show_free_features_tooltip = false;
    boolean show_invite_tooltip = false;


    //ADS
    AdView mAdView;

    //Tutorial
    SimpleTooltip tooltip;

    protected TextView mRootStatusSummary;

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;



    /**
     * Setup order matters here. prefsy must be read before reloadAds and show_rate_bar's callbacks
     * use it, checkout must start before the inventory is made, and the listeners are attached
     * only after the Play services and Bluetooth checks pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFrameLayout = findViewById(R.id.FrameContainer);
        revealView = findViewById(R.id.reveal);
        button = findViewById(R.id.button);
        lucky_wheel_btn = findViewById(R.id.roulette);
        invite_btn = findViewById(R.id.invite);
        IconicsDrawable invite = new IconicsDrawable(this)
                .icon(CommunityMaterial.Icon.cmd_share_variant)
                .color(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .sizeDp(36);
        invite_btn.setImageDrawable(invite);
        featuresButton = findViewById(R.id.features);
        mAdView = findViewById(R.id.adView);
        scrollview = findViewById(R.id.scrollView);


        getSupportActionBar().hide();

        // Toasty's config is global, so these colors apply to every later Toasty toast, including
        // the start and stop toasts below.
        Toasty.Config.getInstance()
                .setSuccessColor(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .setWarningColor(ContextCompat.getColor(getBaseContext(), R.color.heaven_white))
                .setTextColor(ContextCompat.getColor(getBaseContext(), R.color.blue_primary))
                .apply();

        // The features button starts detached. showFeatureButton, reached through update_ui, adds
        // it back only when all features are not bought, and its getParent check relies on this
        // removal.
        mFrameLayout.removeView(featuresButton);

        prefsy = PreferenceManager.getDefaultSharedPreferences(this);

        // show_rate_bar builds the bar. count records this launch toward the trigger count of 3,
        // and showRequest lets the library decide whether to show the request now.
        show_rate_bar();
        if(mRateBar != null) {
            mRateBar.count();
            mRateBar.showRequest();
        }


        // Reset the interstitial and load the ads
        mInterstitialAd = null;
        // reloadAds returns early only when buy_all_features or buy_remove_ads is already stored.
        // On a fresh install ads therefore load until the inventory reports purchases and
        // update_ui removes them.
        reloadAds();


        String packageName = getApplicationContext().getPackageName();

        // With package name P, this adds P.fast_connection, P.force_connection and so on, one
        // entry per product_key element in the same order.
        for(int i = 0 ; i < product_key.length ; i++){
            in_app_products.add(packageName+"."+product_key[i]);
        }

        // start must come before makeInventory. onDestroy calls stop to pair with it.
        mCheckout.start();
        mInventory = mCheckout.makeInventory();


        // Requests all purchases, the in-app SKUs and the single P.trial subscription.
        // InventoryCallback receives the result later and stores it in preferences.
        mInventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, in_app_products)
                .loadSkus(ProductTypes.SUBSCRIPTION, packageName+".trial"), new InventoryCallback());

        // These are the two layers of the settings icon crossfade: layer 0 takes the background
        // color and layer 1 is white. Both layers are filled only when a Bluetooth adapter exists.
        Drawable[] layers = new Drawable[2];

        // Stores the screen size in pixels in maxX and maxY.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        maxX = size.x;
        maxY = size.y;



        // Without Play services, a message dialog appears and no button gets a listener. Without a
        // Bluetooth adapter, the same holds after the not-supported dialog and analytics event.
        if(checkForGooglePlayServices()) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                show_bluetooth_dialog();
                Bundle params = new Bundle();
                params.putBoolean("bluetooth_not_supported", true);
                mFirebaseAnalytics.logEvent("bluetooth_not_supported", params);
            }else{

                // Shares the store link through the system chooser, then logs the tap.
                invite_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                MainActivity.this.getString(R.string.app_invite_title));
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "https://play.google.com/store/apps/details?id=com.mellavex.bluetooth");

                        startActivity(Intent.createChooser(intent, getString(R.string.app_invite_message)));
                        Bundle params = new Bundle();
                        params.putBoolean("invite", true);
                        mFirebaseAnalytics.logEvent("invite_button", params);
                    }
                });

                lucky_wheel_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, LuckyWheelActivity.class);
                        startActivity(intent);
                        Bundle params = new Bundle();
                        params.putBoolean("lucky_wheel", true);
                        mFirebaseAnalytics.logEvent("lucky_wheel_button", params);
                    }
                });

                // The power button toggles the service. When the service is running, an
                // interstitial may show and a confirm dialog handles the stop; otherwise the
                // service starts immediately with a reveal animation.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isMyServiceRunning(AutomaticBluetoothService.class)) {
                            displayAd(prefsy);
                            show_power_off_dialog(view);
                        } else {
                            // This is read before anything is written, so the promote tooltip
                            // appears only on the first start ever.
                            boolean show_promote_dialog = prefsy.getBoolean("show_promote_dialog", true);
                            SharedPreferences.Editor editor = prefsy.edit();
                            // stop_it set to false marks the service as switched on, so
                            // onBackPressed then finishes without the reminder dialog.
                            editor.putBoolean("stop_it", false);
                            // commit writes synchronously, so the flag is stored before the
                            // service is started below.
                            editor.commit();
                            // Getting the primary color
                            int primaryColor = ContextCompat.getColor(MainActivity.this, R.color.primary);
                            featuresButton.setTextColor(primaryColor);
                            // Getting the position to reveal from
                            Point coord = getLocationInView(revealView, view);
                            // The reveal grows from the button center, measured relative to
                            // revealView. Its starting radius is half the button height and it
                            // lasts 500 ms.
                            revealView.reveal(coord.x, coord.y, primaryColor, view.getHeight() / 2, 500, null);
                            startService(new Intent(getBaseContext(), AutomaticBluetoothService.class));
                            Toasty.success(getBaseContext(), getString(R.string.app_started), Toast.LENGTH_SHORT, true).show();
                            Bundle params = new Bundle();
                            params.putBoolean("power_on", true);
                            mFirebaseAnalytics.logEvent("powerON", params);

                            if (show_promote_dialog) {
                                // Cleared at once so that a second start does not show the promote
                                // tooltip again.
                                prefsy.edit().putBoolean("show_promote_dialog", false).commit();

                                boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
                                if(!buy_all_features) {
                                    // Consumed by onResume, which shows the free feature tooltip
                                    // on the lucky wheel button only if that button is still
                                    // visible.
                                    show_free_features_tooltip = true;
                                }

                                show_tooltip_view(image, getString(R.string.promote_dialog), Gravity.TOP);
                            }
                        }
                    }
                });


                // The initial colors follow the service state on entry: dark gray when stopped and
                // the primary color when running. These match the colors that the power button and
                // the stop dialog set.
                if (!isMyServiceRunning(AutomaticBluetoothService.class)) {
                    backgroundColor = Color.parseColor("#303030");
                    featuresButton.setTextColor(backgroundColor);
                    scrollview.setBackgroundColor(backgroundColor);
                    IconicsDrawable settings_background = new IconicsDrawable(this)
                            .icon(CommunityMaterial.Icon.cmd_settings)
                            .color(backgroundColor)
                            .sizeDp(36);
                    layers[0] = settings_background;
                } else {
                    int primaryColor = ContextCompat.getColor(this, R.color.primary);
                    featuresButton.setTextColor(primaryColor);
                    scrollview.setBackgroundColor(primaryColor);
                    IconicsDrawable settings_background = new IconicsDrawable(this)
                            .icon(CommunityMaterial.Icon.cmd_settings)
                            .color(primaryColor)
                            .sizeDp(36);
                    layers[0] = settings_background;
                }


                IconicsDrawable settings_front = new IconicsDrawable(this)
                        .icon(CommunityMaterial.Icon.cmd_settings)
                        .color(Color.WHITE)
                        .sizeDp(36);
                layers[1] = settings_front;

                // Fades over 2000 ms from the background-colored icon to the white one, so the
                // settings icon appears to emerge from the background while it rotates.
                TransitionDrawable crossfader = new TransitionDrawable(layers);
                image = findViewById(R.id.settings);
                image.setImageDrawable(crossfader);
                crossfader.startTransition(2000);

                Animation myRotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
                image.startAnimation(myRotation);


                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        openScreen(intent);
                        // Recorded after openScreen has started the activity.
                        last_intent = intent;
                        Bundle params = new Bundle();
                        params.putBoolean("settings", true);
                        mFirebaseAnalytics.logEvent("settings_button", params);
                    }
                });

                // The flag is written as false before the dialog appears, so the tutorial offer
                // shows once whether the user accepts or declines.
                boolean show_tutorial = prefsy.getBoolean("show_tutorial", true);
                if (show_tutorial) {
                    SharedPreferences.Editor editor = prefsy.edit();
                    editor.putBoolean("show_tutorial", false);
                    editor.commit();

                    final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getString(R.string.quick_tutorial));
                    alertDialog.setMessage(getString(R.string.tutorial_dialog));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.sure), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showTutorial();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }


            }
        }
    }

    /**
     * Starts the given intent. When ads are bought, all features are bought or full-screen ads are
     * disabled, the start is guarded against a null intent.
     */
    private void openScreen(Intent intent) {
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        boolean not_show_fullscreen_ads = prefsy.getBoolean("disable_full_screen_ads", false);
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        if(not_show_fullscreen_ads || buy_remove_ads || buy_all_features) {
            if(intent != null)
                startActivity(intent);
        }else {
            startActivity(intent);
        }
    }

    /**
     * Shows the interstitial only when no ad-free flag is set and an ad has finished loading. Each
     * show increments ad_counter and skips 0, so from -1 or from 0 the first show leaves it at 1.
     * A missing or unready ad resets the counter to 0.
     */
    public static void displayAd(SharedPreferences prefsy) {
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        boolean remove_ads_unlocked = prefsy.getBoolean("remove_ads_unlocked", false);
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        if(!remove_ads_unlocked && !buy_remove_ads && !buy_all_features) {
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    ad_counter++;
                    if (ad_counter == 0) {
                        ad_counter++;
                    }
            }else{
                ad_counter = 0;
            }
        }
    }

    /**
     * Does nothing for buyers. Otherwise it reattaches the banner if update_ui removed it, then
     * either builds and loads the interstitial on first use or reloads an existing one that is not
     * loaded.
     */
    private void reloadAds(){

        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
        boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
        if(buy_all_features || buy_remove_ads)
            return;

        // update_ui removes mAdView from the frame for ad-free users. The getParent check is
        // needed because adding a view that already has a parent throws.
        if(mAdView.getParent() == null)
            mFrameLayout.addView(mAdView);

        if(mInterstitialAd == null){

            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            AdView banner = new AdView(this);
            banner.setAdSize(AdSize.BANNER);
            banner.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

            // A single request object serves both the banner load and the first interstitial load.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.loadAd(adRequest);
            // Reloading after each close keeps an ad ready for the next displayAd call. A failed
            // load is not retried in the listener; the else branch below retries it on the next
            // reloadAds.
            mInterstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mInterstitialAd.loadAd(adRequest);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    super.onAdFailedToLoad(error);
                }
            });
        } else {
            // An existing interstitial that failed or has not finished loading gets a new request
            // here. A loaded one is left alone so its ad is not replaced.
            if(!mInterstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }


    /**
     * Highlights the power, settings and invite buttons in turn. With continueOnCancel and
     * considerOuterCircleCanceled, a tap outside the circle moves to the next target instead of
     * ending the sequence. When the sequence finishes, a tooltip points at the power button.
     */
    private void showTutorial() {

        TapTargetSequence sequence = new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(findViewById(R.id.button), getString(R.string.power_button_title), getString(R.string.power_button_info))
                                .outerCircleColor(R.color.heaven_white)
                                .transparentTarget(true)
                                .textColor(R.color.black_primary),
                        TapTarget.forView(findViewById(R.id.settings), getString(R.string.settings_button_title), getString(R.string.settings_button_info))
                                .outerCircleColor(R.color.heaven_white)
                                .transparentTarget(true)
                                .textColor(R.color.black_primary),
                        TapTarget.forView(findViewById(R.id.invite), getString(R.string.share_button_title), getString(R.string.share_button_info))
                                .outerCircleColor(R.color.heaven_white)
                                .transparentTarget(true)
                                .textColor(R.color.black_primary)
                )
                .listener(new TapTargetSequence.Listener() {
                    // This listener will tell us when interesting(tm) events happen in regards
                    // to the sequence
                    @Override
                    public void onSequenceFinish() {
                        show_tooltip_view(button, getString(R.string.power_tooltip), Gravity.TOP);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        sequence.continueOnCancel(true);
        sequence.considerOuterCircleCanceled(true);
        sequence.start();
    }

    /**
     * Adds and slides in the features button only when all features are not bought and the button
     * is detached, so repeated calls from onResume add it at most once. Its click opens
     * FeaturesActivity through openScreen.
     */
    private void showFeatureButton()
    {
        boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);

        if(!buy_all_features && featuresButton.getParent() == null){
            mFrameLayout.addView(featuresButton);

            Animation slide = AnimationUtils.loadAnimation(this, R.anim.slide);
            featuresButton.startAnimation(slide);

            featuresButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, FeaturesActivity.class);
                    openScreen(intent);
                    last_intent = intent;
                    Bundle params = new Bundle();
                    params.putBoolean("features", true);
                    mFirebaseAnalytics.logEvent("features_button", params);
                }
            });
        }
    }

    /**
     * Returns the target's center in src's coordinates by subtracting the two screen positions.
     * For example, src at (0,100) and target at (200,400) sized 80x60 give (200+40, 400-100+30) =
     * (240,330).
     */
    private Point getLocationInView(View src, View target) {
        final int[] l0 = new int[2];
        src.getLocationOnScreen(l0);

        final int[] l1 = new int[2];
        target.getLocationOnScreen(l1);

        l1[0] = l1[0] - l0[0] + target.getWidth() / 2;
        l1[1] = l1[1] - l0[1] + target.getHeight() / 2;

        return new Point(l1[0], l1[1]);
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. Any other code logs an analytics event and
     * shows a message dialog with no buttons, and onCreate then skips all listener setup.
     */
    private boolean checkForGooglePlayServices(){
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            return true;
        }
        Bundle params = new Bundle();
        params.putBoolean("play_services_fail", true);
        mFirebaseAnalytics.logEvent("play_services_fail", params);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(getString(R.string.play_services_message))
                .create();
        dialog.show();
        return false;
    }


    /**
     * The coordinates are captured once before posting. At 300 ms the reveal view shrinks toward
     * the power button center in backgroundColor, and at 500 ms the layout becomes visible.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Getting the position to hide from
        final Point coord = getLocationInView(revealView, button);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Doing the hiding animation
                revealView.hide(coord.x, coord.y, backgroundColor, 0, 500, null);
            }
        }, 300);

        // Reassigning handler does not cancel the runnable posted above. Both run on the main
        // looper.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // And finally we can show the layout
                layout.setVisibility(View.VISIBLE);
            }
        }, 500);

    }

    /**
     * Scans every running service the system reports and matches by fully qualified class name.
     * The result drives the power button branch and the initial colors in onCreate.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * XOR flips each flag, so two calls restore the original state. Each flag is toggled only on
     * the API level that introduced it.
     */
    public void toggleHideyBar() {

        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        // Navigation, fullscreen and sticky immersive flags are toggled together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


    /**
     * Applies the stored purchase flags to the screen. Ad-free users lose the banner and the lucky
     * wheel button while others get ads reloaded; all-features buyers lose the features button
     * while others get it shown. It runs from onResume and after the inventory loads, so views may
     * already be attached or removed.
     */
    private void update_ui(){
        if(prefsy != null) {

            boolean buy_remove_ads = prefsy.getBoolean("buy_remove_ads", false);
            boolean buy_all_features = prefsy.getBoolean("buy_all_features", false);
            boolean remove_ads_unlocked = prefsy.getBoolean("remove_ads_unlocked", false);


            if(mFrameLayout == null){
                mFrameLayout = findViewById(R.id.FrameContainer);
            }

            if (buy_remove_ads || buy_all_features || remove_ads_unlocked) {
                if (mAdView != null) {
                    mFrameLayout.removeView(mAdView);
                }

                if (lucky_wheel_btn != null) {
                    lucky_wheel_btn.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mAdView != null)
                    reloadAds();
            }


            if (buy_all_features) {
                if (featuresButton != null) {
                    mFrameLayout.removeView(featuresButton);
                }

            } else {
                if (featuresButton != null) {
                    showFeatureButton();
                }

            }
        }
    }


    /**
     * Sets no minimum install time and a trigger count of 3, so the library may ask for a rating
     * once count has been called three times. Only the feedback action does anything: it opens a
     * mail chooser.
     */
    private void show_rate_bar(){
        mRateBar = new Rate.Builder(this)
                .setMessage(R.string.please_rate_short)
                .setMinimumInstallTime(0)
                .setTriggerCount(3)
                .setFeedbackAction(new OnFeedbackListener() {
                    @Override public void onRequestDismissed(boolean userInitiated) {
                        // no-op
                    }
                    @Override public void onRateTapped() {
                        // no-op
                    }
                    @Override public void onFeedbackTapped() {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto: feedback@example.com"));
                        startActivity(Intent.createChooser(intent, "Send feedback"));
                    }
                })
                .build();
    }

    /**
     * Shown on back press while stop_it is true. Both buttons clear show_happy_dialog and log an
     * event, but only the quit button finishes the activity.
     */
    private void show_reminder_dialog(){
        new AlertDialog.Builder(this, R.style.PromoteDialogStyle)
                .setMessage(R.string.reminder_dialog)
                .setPositiveButton(getString(R.string.quit_dialog_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefsy.edit();
                        editor.putBoolean("show_happy_dialog", false);
                        editor.commit();
                        Bundle params = new Bundle();
                        params.putBoolean("quit", true);
                        mFirebaseAnalytics.logEvent("quit", params);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton(getString(R.string.stay_dialog_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefsy.edit();
                        editor.putBoolean("show_happy_dialog", false);
                        editor.commit();
                        Bundle params = new Bundle();
                        params.putBoolean("forgot", true);
                        mFirebaseAnalytics.logEvent("forgot", params);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * A single-button acknowledgment dialog whose button only dismisses it.
     */
    private void show_unlock_graph_dialog(){
        new AlertDialog.Builder(this, R.style.PromoteDialogStyle)
                .setMessage(R.string.unlock_graph_dialog)
                .setPositiveButton(getString(R.string.cool), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Shown when the device has no Bluetooth adapter. Its OK button may show an interstitial
     * before the dialog closes.
     */
    private void show_bluetooth_dialog(){
        new AlertDialog.Builder(this, R.style.PromoteDialogStyle)
                .setMessage(R.string.bluetooth_not_supported)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        displayAd(prefsy);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Confirm dialog for stopping the service. OK sets stop_it to true, plays the hide animation
     * from the tapped button, restores the dark colors, stops the service and logs the event.
     * Cancel leaves everything running.
     */
    private void show_power_off_dialog(final View v){
        new AlertDialog.Builder(this, R.style.PromoteDialogStyle)
                .setMessage(R.string.power_off_dialog_message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences.Editor editor = prefsy.edit();
                        editor.putBoolean("stop_it", true);
                        editor.commit();
                        // This local backgroundColor shadows the field. The hide animation uses
                        // it, while the scroll view and the features text get endColor.
                        int backgroundColor = Color.parseColor("#11303030");
                        int endColor = Color.parseColor("#303030");
                        // Getting the position to hide from
                        Point coord = getLocationInView(revealView, v);
                        revealView.hide(coord.x, coord.y, backgroundColor, 0, 500, null);
                        scrollview.setBackgroundColor(endColor);
                        featuresButton.setTextColor(endColor);
                        stopService(new Intent(getBaseContext(), AutomaticBluetoothService.class));
                        Toasty.warning(getBaseContext(), getString(R.string.app_stopped), Toast.LENGTH_SHORT, true).show();
                        Bundle params = new Bundle();
                        params.putBoolean("power_off", true);
                        mFirebaseAnalytics.logEvent("powerOFF", params);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Any exception thrown while building or showing the tooltip is logged to Crashlytics instead
     * of propagating to the caller.
     */
    private void show_tooltip_view(View anchorView, String text, int gravity){
        try {
             // Kept in a field so that onDestroy can dismiss the last tooltip shown.
             tooltip = new SimpleTooltip.Builder(this)
                    .anchorView(anchorView)
                    .text(text)
                    .gravity(gravity)
                    .textColor(ContextCompat.getColor(this, R.color.heaven_white))
                    .animated(true)
                    .transparentOverlay(false)
                    .build();
            tooltip.show();
        }catch(Exception e){
            Crashlytics.logException(e);
        }
    }

    /**
     * update_ui runs first, so the features button is attached or removed before the tooltip check
     * reads its parent.
     */
    @Override
    public void onResume() {
        super.onResume();
        update_ui();

        if(show_features_tooltip){
            show_features_tooltip = false;
            if(featuresButton.getParent() != null){
                show_tooltip_view(featuresButton, getString(R.string.special_features_tooltip), Gravity.TOP);
            }
        }else if(show_invite_tooltip){
            show_invite_tooltip = false;
            show_tooltip_view(invite_btn, getString(R.string.invite_tooltip), Gravity.TOP);
        }else if(show_free_features_tooltip){
            show_free_features_tooltip = false;
            if(lucky_wheel_btn.getVisibility() == View.VISIBLE){
                show_tooltip_view(lucky_wheel_btn, getString(R.string.free_feature_tooltip), Gravity.TOP);
            }
        }
    }

    /**
     * stop_it defaults to true, so back shows the reminder dialog before the power button has ever
     * been used and after a stop. While stop_it is false, the activity simply finishes.
     */
    @Override
    public void onBackPressed() {


        boolean stop_it = prefsy.getBoolean("stop_it", true);
        if(stop_it)
        {
            show_reminder_dialog();

        }else{
            finish();
        }
    }

    /**
     * Stops checkout to pair with start and destroys the banner. It also clears the static
     * interstitial so the next onCreate builds a new one, and it dismisses any tooltip shown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCheckout.stop();

        if (mAdView != null) {
            mAdView.destroy();
        }
        mInterstitialAd = null;
        if(tooltip != null)
            tooltip.dismiss();
    }

    /**
     * Turns the loaded inventory into preferences. Each in-app SKU sets buy_<name> to true or
     * false, the trial subscription sets buy_all_features, and update_ui then applies the result.
     * One editor serves both passes.
     */
    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products products) {

            boolean remove_ads_unlocked = prefsy.getBoolean("remove_ads_unlocked", false);
            SharedPreferences.Editor editor = prefsy.edit();
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            ArrayList<String> not_bought_products = new ArrayList<>();
            if(product.supported){
                for (Sku sku : product.getSkus()) {

                    String key = sku.id.toString();
                    // SKU ids have the form package.name, so the text after the last dot is the
                    // product_key entry; for example, P.remove_ads gives remove_ads.
                    String product_name = key.substring(key.lastIndexOf('.')+1);

                    // When remove_ads_unlocked is already true, the remove_ads SKU is skipped, so
                    // buy_remove_ads keeps its stored value.
                    if(remove_ads_unlocked){
                        if(product_name.equals("remove_ads")){
                            continue;
                        }
                    }
                    // if purchase is not null the user owns this item
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                    // A name that is not in product_key writes nothing. An unowned matched name is
                    // also remembered in not_bought_products for the subscription pass.
                    if(purchase == null) {
                        for (int i = 0; i < product_key.length; i++) {
                            if (product_name.equals(product_key[i])) {
                                not_bought_products.add(product_key[i]);
                                editor.putBoolean("buy_" + product_key[i], false);
                                break;
                            }
                        }
                    }else{
                        for(int i = 0 ; i < product_key.length ; i++){
                            if (product_name.equals(product_key[i])) {
                                editor.putBoolean("buy_" + product_key[i], true);
                                break;
                            }
                        }
                    }
                }
                // Committed only when in-app products are supported. The subscription block
                // commits the same editor again.
                editor.commit();
            }

            final Inventory.Product subscription = products.get(ProductTypes.SUBSCRIPTION);
            if (subscription.supported) {
                for (Sku sku : subscription.getSkus()) {

                    String key = sku.id.toString();
                    String product_name = key.substring(key.lastIndexOf('.')+1);

                    // if purchase is not null the user owns this item
                    final Purchase purchase = subscription.getPurchaseInState(sku, Purchase.State.PURCHASED);

                    if(purchase == null) {
                        if (product_name.equals("trial")) {
                            editor.putBoolean("buy_all_features", false);
                            // These entries are bare product names, so the keys written here take
                            // the form fast_connection rather than buy_fast_connection.
                            for(int i = 0 ; i < not_bought_products.size() ; i++)
                                editor.putBoolean(not_bought_products.get(i), false);
                        }
                    }else{
                        if (product_name.equals("trial")) {
                            editor.putBoolean("buy_all_features", true);
                        }
                    }
                }
                editor.commit();
            }

            // Runs whether or not either product type is supported, so the screen reflects
            // whatever flags are stored after loading.
            update_ui();
        }
    }
}
