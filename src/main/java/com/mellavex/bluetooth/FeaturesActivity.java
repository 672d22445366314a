/*
 * Sells the app's paid features through the Checkout billing library. On create it lists readable
 * feature names and loads the in-app products and the trial subscription, then swaps in store
 * titles and prices once the inventory arrives. A tap turns the list position into a key, SKU and
 * product type and runs the purchase flow. On success it stores a boolean preference and closes.
 * The Checkout is started before loading, receives activity results and is stopped on destroy.
 */
package com.mellavex.bluetooth;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Lists what can be bought: each MainActivity.product_key in the app and the "trial" subscription,
 * which is all features. A tap starts the store's purchase flow; a purchase sets its "buy_" flag.
 */
public class FeaturesActivity extends ListActivity {
    private static final String TRIAL = "trial";
    /**
     * Built with the activity and the application's shared Billing, so MyApplication.get() must
     * already return the application when this field initializes.
     */
    private final ActivityCheckout mCheckout = Checkout.forActivity(this, MyApplication.get().getBilling());
    private String[] names;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        names = getResources().getStringArray(R.array.feature_names);
        // The adapter wraps the names array itself, so overwriting an element later changes what
        // its row shows once notifyDataSetChanged is called.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        setListAdapter(adapter);

        List<String> in_app_products = new ArrayList<>();
        for (String key : MainActivity.product_key)
            in_app_products.add(sku(key));
        mCheckout.start();
        // start() runs first so the Checkout is active before the inventory request is made.
        mCheckout.loadInventory(Inventory.Request.create()
                .loadSkus(ProductTypes.IN_APP, in_app_products)
                .loadSkus(ProductTypes.SUBSCRIPTION, sku(TRIAL)), new Inventory.Callback() {
            @Override
            public void onLoaded(Inventory.Products products) {
                // The store's title and price replace the readable name where it has them.
                for (int i = 0; i < names.length; i++) {
                    // feature_names must line up with product_key followed by the trial, because
                    // each index maps to a key and product type the same way a tap does. A product
                    // the store does not return keeps its readable name.
                    Sku item = products.get(productType(i)).getSku(sku(key(i)));
                    if (item != null)
                        names[i] = item.getDisplayTitle() + " - " + item.price;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final String key = key(position);
        mCheckout.startPurchaseFlow(productType(position), sku(key), null, new EmptyRequestListener<Purchase>() {
            @Override
            public void onSuccess(Purchase purchase) {
                // Example: the trial key gives "buy_all_features" and any other key k gives
                // "buy_k". commit writes it synchronously before the activity finishes.
                String flag = key.equals(TRIAL) ? "buy_all_features" : "buy_" + key;
                PreferenceManager.getDefaultSharedPreferences(FeaturesActivity.this).edit().putBoolean(flag, true).commit();
                finish();
            }

            @Override
            public void onError(int response, Exception e) {
                Toasty.warning(getBaseContext(), getString(R.string.purchase_failed), Toast.LENGTH_LONG, true).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the Checkout complete a purchase flow whose answer comes back as an
        // activity result.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mCheckout.stop();
        super.onDestroy();
    }

    /** The items are product_key in order, then the trial. */
    private String key(int position) {
        // Example: with three product keys, positions 0 to 2 are those keys and position 3 is the
        // trial.
        return position < MainActivity.product_key.length ? MainActivity.product_key[position] : TRIAL;
    }

    private String productType(int position) {
        return position < MainActivity.product_key.length ? ProductTypes.IN_APP : ProductTypes.SUBSCRIPTION;
    }

    private String sku(String key) {
        // Example: key "trial" in package com.mellavex.bluetooth gives the SKU
        // "com.mellavex.bluetooth.trial".
        return getPackageName() + "." + key;
    }
}
