// Stand-in for the store's in-app billing service (a host service, not rebuilt). The start
// command and the tests register it for the app's bind; it answers unpaid: it holds no purchase
// unless a test's own call adds one, and its purchase screen is never completed.
package com.pelroria.fds.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Locale;

public class BillingStandIn extends IInAppBillingService.Stub {

    /** productId, title, price in micros */
    private static final String[][] CATALOGUE = {
            {"com.pelroria.fds.fds_1d", "Tariff 1", "990000"},
            {"com.pelroria.fds.fds_2d", "Tariff 2", "1990000"},
            {"com.pelroria.fds.fds_3d", "Tariff 3", "2990000"},
    };

    private final Application application;
    private final ArrayList<String> items = new ArrayList<String>();
    private final ArrayList<String> purchases = new ArrayList<String>();

    private BillingStandIn(Application application) {
        this.application = application;
    }

    /** Registers a new stand-in for the billing bind of every activity of the application. */
    public static BillingStandIn register(Application application) {
        BillingStandIn service = new BillingStandIn(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), service);
        return service;
    }

    /** A purchase that only a test's own call may add. */
    public void addPurchase(String productId) throws JSONException {
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "order." + (purchases.size() + 1));
        purchase.put("packageName", application.getPackageName());
        purchase.put("productId", productId);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", "");
        purchase.put("purchaseToken", "token." + productId);
        items.add(productId);
        purchases.add(purchase.toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // apiVersion, packageName and type are ignored, RESPONSE_CODE is always 0, and ids that
        // are not in the catalogue are skipped.
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            for (String[] product : CATALOGUE) {
                if (product[0].equals(id)) {
                    details.add(skuJson(product));
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    private static String skuJson(String[] product) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", product[0]);
            json.put("title", product[1]);
            json.put("description", product[1] + " subscription");
            // Prices are always given in US dollars whatever the user's locale, so 1990000 micros
            // gives $1.99.
            json.put("price", String.format(Locale.US, "$%.2f", Long.parseLong(product[2]) / 1e6));
            json.put("type", "subs");
            json.put("price_amount_micros", product[2]);
            json.put("price_currency_code", "USD");
            return json.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        purchaseScreen.putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Unlike the store, this intent leads to no purchase screen that completes, so buying
        // never adds a purchase; only addPurchase does.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Unlike the store, no INAPP_DATA_SIGNATURE_LIST is returned and continuationToken is
        // ignored, so every purchase comes back in one page.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(items));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(purchases));
        return bundle;
    }
}
