/*
 * Shows four tariff image buttons and buys subscriptions through the in-app billing service.
 * onCreate binds the service and wires the buttons. Once the service connects, loadSubscriptions
 * fills the price, currency and availability fields, and refreshPurchases reads the owned
 * subscription, stores it in shared preferences and repaints every button, highlighting the owned
 * tier. Each repaint decodes a language-specific PNG asset, stamps a price on it with
 * drawPriceText and sets it on its button. A paid-tier click starts a purchase whose result comes
 * back through onActivityResult and triggers another refresh, while the FTD and FTE preference
 * flags decide how the first button looks.
 */
package com.pelroria.fds;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TarifActivity
        extends AppCompatActivity
{
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. queryProducts and
     * startPurchase must only run while it is set. refreshPurchases checks it itself, and
     * getOwnedCount turns the failure into -1.
     */
    IInAppBillingService billingService;
    ImageButton tariffButton0;
    ImageButton tariffButton1;
    ImageButton tariffButton2;
    ImageButton tariffButton3;
    Button      closeButton;
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            TarifActivity.this.billingService = IInAppBillingService.Stub.asInterface(binder);
            // Prices must be loaded before refreshPurchases, because the repaint draws
            // price1d..price3d and the currency fields. In the other order the buttons would show
            // the initial zero prices and empty currencies.
            TarifActivity.this.loadSubscriptions();
            TarifActivity.this.refreshPurchases();
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            TarifActivity.this.billingService = null;
        }
    };
    /**
     * Picks the asset set. Only "RU" and "EN" open an image; any other value leaves the buttons
     * without a new bitmap. onCreate replaces the default with the "lang" intent extra.
     */
    public String language;
    int subscriptionCount;
    /**
     * Set to 1 by loadSubscriptions when the billing service returned that product. The click
     * handlers act only when the value is above zero.
     */
    int available1d;
    int available2d;
    int available3d;
    /**
     * Prices are in micros of the currency unit, so 1990000 means 1.99. They stay 0 until
     * loadSubscriptions runs.
     */
    int price1d;
    int price2d;
    int price3d;
    String currency1d;
    String currency2d;
    String currency3d;
    
    public TarifActivity() {
        this.language = "EN";
        this.subscriptionCount = 0;
        this.available1d = 0;
        this.available2d = 0;
        this.available3d = 0;
        this.price1d = 0;
        this.price2d = 0;
        this.price3d = 0;
        this.currency1d = "";
        this.currency2d = "";
        this.currency3d = "";
    }
    
    /**
     * Joins seven purchase fields with colons in a fixed order: orderId, packageName, productId,
     * purchaseTime, purchaseState, developerPayload, purchaseToken. orderId and developerPayload
     * use optString, so a missing one becomes empty. A missing field among the others throws,
     * shows a toast, and yields "".
     */
    private String parsePurchaseData(final String s) {
        String s2;
        try {
            final JSONObject jsonObject = new JSONObject(s);
            s2 = jsonObject.optString("orderId") + ":" + jsonObject.getString("packageName") + ":" + jsonObject.getString("productId") + ":" + jsonObject.getLong("purchaseTime") + ":" + jsonObject.getInt("purchaseState") + ":" + jsonObject.optString("developerPayload") + ":" + jsonObject.getString("purchaseToken");
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
            s2 = "";
        }
        return s2;
    }
    
    private boolean isOnline() {
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline
        // here.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Asks the billing service, at API version 3 like every billing call here, for details of the
     * given product ids of one type ("subs" or "inapp"). It returns null rather than an empty list
     * when the reply has no DETAILS_LIST, and loadSubscriptions reads that as no connection. A
     * missing JSON field throws JSONException to the caller.
     */
    List<ProductInfo> queryProducts(final String type, final String... productIds) throws RemoteException, JSONException {
        final ArrayList<String> productIdList = new ArrayList<String>(Arrays.asList(productIds));
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList("ITEM_ID_LIST", productIdList);
        final Bundle skuDetails = this.billingService.getSkuDetails(3, this.getPackageName(), type, bundle);
        final ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        List<ProductInfo> list = new ArrayList<ProductInfo>();
        if (detailsList != null) {
            final Iterator<String> iterator = detailsList.iterator();
            while (iterator.hasNext()) {
                final JSONObject jsonObject = new JSONObject(iterator.next());
                final ProductInfo productInfo = new ProductInfo();
                productInfo.productId = jsonObject.getString("productId");
                productInfo.title = jsonObject.getString("title");
                productInfo.description = jsonObject.getString("description");
                productInfo.price = jsonObject.getString("price");
                productInfo.subscription = jsonObject.getString("type").equals("subs");
                // price_amount_micros is parsed into an int. A price above 2147.483647 in its
                // currency is out of int range, and parseInt then throws NumberFormatException.
                productInfo.priceMicros = Integer.parseInt(jsonObject.getString("price_amount_micros"));
                productInfo.currencyCode = jsonObject.getString("price_currency_code");
                list.add(productInfo);
            }
        }
        else {
            list = null;
        }
        return list;
    }
    
    void drawPriceText(final Bitmap bitmap, final int x, final int y, final int priceMicros, final String currency) {
        final Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Scales by the user's font scale: with scaledDensity 2.0 the text is 96 px. With right
        // alignment, x marks where the text ends, not where it starts.
        paint.setTextSize(48.0f * this.getResources().getDisplayMetrics().scaledDensity);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Locale.US keeps the decimal separator a '.', so the ".00" strip works. Worked values:
        // 1990000 with "USD" gives "1.99 USD"; 2000000 gives "2.00 USD", then "2 USD"; 0 gives "0
        // USD".
        new Canvas(bitmap).drawText((String.format(Locale.US, "%.2f", priceMicros / 1000000.0f) + " " + currency).replace(".00", ""), x, y, paint);
    }
    
    /**
     * The 3 is the billing API version and the first string is the developer payload passed
     * through to the purchase. If the reply has no BUY_INTENT, nothing happens. Request code 21
     * must match the check in onActivityResult, or the purchase result is ignored.
     */
    public void startPurchase(final ProductInfo productInfo) throws IntentSender.SendIntentException, RemoteException {
        final PendingIntent pendingIntent = (PendingIntent)this.billingService.getBuyIntent(3, this.getPackageName(), productInfo.getProductId(), productInfo.getType(), "12345").getParcelable("BUY_INTENT");
        if (pendingIntent != null) {
            this.startIntentSenderForResult(pendingIntent.getIntentSender(), 21, new Intent(), 0, 0, 0, null);
        }
    }
    
    /**
     * Stores the colon-joined purchase string from parsePurchaseData under "SUB", or "" when
     * nothing is owned. commit writes synchronously on the calling thread.
     */
    void saveSubscription(final String s) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
        edit.putString("SUB", s);
        edit.commit();
    }
    
    /**
     * isFtdEnabled defaults to true, so until this is written, refreshPurchases dims button 0 when
     * nothing is owned.
     */
    void setFtdShown(final boolean b) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
        edit.putBoolean("FTD", b);
        edit.commit();
    }
    
    /**
     * isFteEnabled defaults to false, so button 0 is highlighted only after its click handler
     * writes true.
     */
    void setFteShown(final boolean b) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();
        edit.putBoolean("FTE", b);
        edit.commit();
    }
    
    /**
     * Sets full opacity and an orange or white background, then rebuilds the button image. The
     * asset is decoded and copied into a mutable ARGB_8888 bitmap, because a Canvas can only draw
     * into a mutable bitmap. This tier always shows price 0 with currency1d.
     */
    void updateTariff0(final boolean highlighted) {
        this.tariffButton0.setAlpha(1.0f);
        if (highlighted) {
            this.tariffButton0.setBackgroundColor(this.getResources().getColor(R.color.lightorange));
        }
        else {
            this.tariffButton0.setBackgroundColor(Color.WHITE);
        }
        InputStream open = null;
        try {
            if (this.language.equals("RU")) {
                open = this.getAssets().open("TarifRU-0.png");
            }
            if (this.language.equals("EN")) {
                open = this.getAssets().open("TarifEN-0.png");
            }
            if (open != null) {
                final Bitmap copy = BitmapFactory.decodeStream(open).copy(Bitmap.Config.ARGB_8888, true);
                this.drawPriceText(copy, 2040, 266, 0, this.currency1d);
                if (highlighted) {
                    final Paint paint = new Paint();
                    // LightingColorFilter multiplies each RGB channel by lightorange's channel
                    // divided by 255 and adds 0. Redrawing the bitmap onto itself therefore tints
                    // it: a channel of 255 with a multiplier of 0x80 becomes 0x80, while black
                    // stays black.
                    paint.setColorFilter(new LightingColorFilter(this.getResources().getColor(R.color.lightorange), 0));
                    new Canvas(copy).drawBitmap(copy, 0.0f, 0.0f, paint);
                }
                this.tariffButton0.setImageBitmap(copy);
                open.close();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same steps as updateTariff0, but stamps price1d and currency1d, with the text baseline at y
     * 306.
     */
    void updateTariff1(final boolean highlighted) {
        this.tariffButton1.setAlpha(1.0f);
        if (highlighted) {
            this.tariffButton1.setBackgroundColor(this.getResources().getColor(R.color.lightorange));
        }
        else {
            this.tariffButton1.setBackgroundColor(Color.WHITE);
        }
        InputStream open = null;
        try {
            if (this.language.equals("RU")) {
                open = this.getAssets().open("TarifRU-1.png");
            }
            if (this.language.equals("EN")) {
                open = this.getAssets().open("TarifEN-1.png");
            }
            if (open != null) {
                final Bitmap copy = BitmapFactory.decodeStream(open).copy(Bitmap.Config.ARGB_8888, true);
                this.drawPriceText(copy, 2040, 306, this.price1d, this.currency1d);
                if (highlighted) {
                    final Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(this.getResources().getColor(R.color.lightorange), 0));
                    new Canvas(copy).drawBitmap(copy, 0.0f, 0.0f, paint);
                }
                this.tariffButton1.setImageBitmap(copy);
                open.close();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same steps as updateTariff0, but stamps price2d and currency2d at y 266.
     */
    void updateTariff2(final boolean highlighted) {
        this.tariffButton2.setAlpha(1.0f);
        if (highlighted) {
            this.tariffButton2.setBackgroundColor(this.getResources().getColor(R.color.lightorange));
        }
        else {
            this.tariffButton2.setBackgroundColor(Color.WHITE);
        }
        InputStream open = null;
        try {
            if (this.language.equals("RU")) {
                open = this.getAssets().open("TarifRU-2.png");
            }
            if (this.language.equals("EN")) {
                open = this.getAssets().open("TarifEN-2.png");
            }
            if (open != null) {
                final Bitmap copy = BitmapFactory.decodeStream(open).copy(Bitmap.Config.ARGB_8888, true);
                this.drawPriceText(copy, 2040, 266, this.price2d, this.currency2d);
                final int round = Math.round(this.price2d / 0.4f);
                String s = String.format(Locale.US, "%.2f", this.price2d / 1000000.0f) + " " + this.currency2d;
                if (s.contains(".00")) {
                    // rounded base price; computed but not drawn
                    final int n = round - round % 1000000;
                }
                if (highlighted) {
                    final Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(this.getResources().getColor(R.color.lightorange), 0));
                    new Canvas(copy).drawBitmap(copy, 0.0f, 0.0f, paint);
                }
                this.tariffButton2.setImageBitmap(copy);
                open.close();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Same steps as updateTariff0, but stamps price3d and currency3d at y 284.
     */
    void updateTariff3(final boolean highlighted) {
        this.tariffButton3.setAlpha(1.0f);
        if (highlighted) {
            this.tariffButton3.setBackgroundColor(this.getResources().getColor(R.color.lightorange));
        }
        else {
            this.tariffButton3.setBackgroundColor(Color.WHITE);
        }
        InputStream open = null;
        try {
            if (this.language.equals("RU")) {
                open = this.getAssets().open("TarifRU-3.png");
            }
            if (this.language.equals("EN")) {
                open = this.getAssets().open("TarifEN-3.png");
            }
            if (open != null) {
                final Bitmap copy = BitmapFactory.decodeStream(open).copy(Bitmap.Config.ARGB_8888, true);
                this.drawPriceText(copy, 2040, 284, this.price3d, this.currency3d);
                if (highlighted) {
                    final Paint paint = new Paint();
                    paint.setColorFilter(new LightingColorFilter(this.getResources().getColor(R.color.lightorange), 0));
                    new Canvas(copy).drawBitmap(copy, 0.0f, 0.0f, paint);
                }
                this.tariffButton3.setImageBitmap(copy);
                open.close();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Queries all three subscription ids at once. A null result shows the no-internet toast and
     * leaves every field at its default. A product missing from the reply keeps its available flag
     * at 0, so its button ignores clicks. Any exception, including one from parseInt, becomes a
     * toast.
     */
    void loadSubscriptions() {
        try {
            final List<ProductInfo> products = this.queryProducts("subs", "com.pelroria.fds.fds_1d", "com.pelroria.fds.fds_2d", "com.pelroria.fds.fds_3d");
            if (products == null) {
                Toast.makeText(this.getApplicationContext(), this.getString(R.string.msgNoInternet), Toast.LENGTH_LONG).show();
                return;
            }
            // Counts the products returned, not the three requested; for example, two entries give
            // 2.
            this.subscriptionCount = products.size();
            for (final ProductInfo productInfo : products) {
                if (productInfo.productId.equals("com.pelroria.fds.fds_1d")) {
                    this.available1d = 1;
                    this.price1d = productInfo.priceMicros;
                    this.currency1d = productInfo.currencyCode;
                }
                if (productInfo.productId.equals("com.pelroria.fds.fds_2d")) {
                    this.available2d = 1;
                    this.price2d = productInfo.priceMicros;
                    this.currency2d = productInfo.currencyCode;
                }
                if (productInfo.productId.equals("com.pelroria.fds.fds_3d")) {
                    this.available3d = 1;
                    this.price3d = productInfo.priceMicros;
                    this.currency3d = productInfo.currencyCode;
                }
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Returns how many subscriptions INAPP_PURCHASE_ITEM_LIST reports as owned, reading only the
     * first page since the continuation token is null. It returns 0 when the bundle or list is
     * absent, and -1 when any call throws. The click handlers test for a value above zero, so -1
     * lets a purchase proceed.
     */
    int getOwnedCount() {
        int n = 0;
        try {
            final Bundle purchases = this.billingService.getPurchases(3, this.getPackageName(), "subs", (String)null);
            n = 0;
            if (purchases != null) {
                final ArrayList<String> stringArrayList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                n = 0;
                if (stringArrayList != null) {
                    n = stringArrayList.size();
                }
            }
        }
        catch (Exception ex) {
            n = -1;
        }
        return n;
    }
    
    boolean isFtdEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("FTD", true);
    }
    
    boolean isFteEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("FTE", false);
    }
    
    /**
     * Unlike updateTariff0, this sets 25% alpha and a white background and never tints, but it
     * still stamps price 0 with currency1d.
     */
    void dimTariff0() {
        this.tariffButton0.setAlpha(0.25f);
        this.tariffButton0.setBackgroundColor(Color.WHITE);
        try {
            InputStream open = null;
            if (this.language.equals("RU")) {
                open = this.getAssets().open("TarifRU-0.png");
            }
            if (this.language.equals("EN")) {
                open = this.getAssets().open("TarifEN-0.png");
            }
            if (open != null) {
                final Bitmap copy = BitmapFactory.decodeStream(open).copy(Bitmap.Config.ARGB_8888, true);
                this.drawPriceText(copy, 2040, 266, 0, this.currency1d);
                this.tariffButton0.setImageBitmap(copy);
                open.close();
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Uses only the first entry of INAPP_PURCHASE_DATA_LIST. If it is a known tier, FTD is set,
     * button 0 is dimmed and that tier is highlighted. If nothing is owned, SUB is cleared and the
     * FTD and FTE flags pick the look of button 0. On a fresh install, FTD defaults to true, so
     * button 0 is dimmed and all paid tiers are plain.
     */
    void refreshPurchases() {
        try {
            if (this.billingService != null) {
                Bundle purchases = this.billingService.getPurchases(3, this.getPackageName(), "subs", (String)null);
                if (purchases != null) {
                    List list = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (list != null) {
                        if (list.size() > 0) {
                            final String s = (String)list.get(0);
                            // The raw purchase is saved before the productId check, so an
                            // unrecognized productId still updates SUB but repaints no button.
                            this.saveSubscription(this.parsePurchaseData(s));
                            final String string = new JSONObject(s).getString("productId");
                            if (string.equals("com.pelroria.fds.fds_1d")) {
                                this.setFtdShown(true);
                                this.dimTariff0();
                                this.updateTariff1(true);
                                this.updateTariff2(false);
                                this.updateTariff3(false);
                                return;
                            }
                            if (string.equals("com.pelroria.fds.fds_2d")) {
                                this.setFtdShown(true);
                                this.dimTariff0();
                                this.updateTariff1(false);
                                this.updateTariff2(true);
                                this.updateTariff3(false);
                                return;
                            }
                            if (string.equals("com.pelroria.fds.fds_3d")) {
                                this.setFtdShown(true);
                                this.dimTariff0();
                                this.updateTariff1(false);
                                this.updateTariff2(false);
                                this.updateTariff3(true);
                                return;
                            }
                        }
                        else {
                            this.saveSubscription("");
                            if (this.isFtdEnabled()) {
                                this.dimTariff0();
                                this.updateTariff1(false);
                                this.updateTariff2(false);
                                this.updateTariff3(false);
                                return;
                            }
                            // Reached only when FTD is false, which is why the button 0 handler
                            // checks FTD before setting FTE.
                            if (this.isFteEnabled()) {
                                this.updateTariff0(true);
                                this.updateTariff1(false);
                                this.updateTariff2(false);
                                this.updateTariff3(false);
                                return;
                            }
                            this.updateTariff0(false);
                            this.updateTariff1(false);
                            this.updateTariff2(false);
                            this.updateTariff3(false);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.getApplicationContext(), ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 21 is the request code from startPurchase, and -1 is Activity.RESULT_OK. A cancelled or
        // failed purchase therefore changes neither flag nor the buttons.
        if (n == 21 && n2 == -1) {
            this.setFteShown(false);
            this.setFtdShown(true);
            this.refreshPurchases();
        }
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_tarif);
        this.language = this.getIntent().getStringExtra("lang");
        // onBackPressed does not return from onCreate, so binding and button wiring below still
        // run when offline.
        if (!this.isOnline()) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.msgNoInternet), Toast.LENGTH_LONG).show();
            this.onBackPressed();
        }
        // setPackage makes the intent explicit, which bindService requires from Android 5.0 on.
        final Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        service.setPackage("com.android.vending");
        // Binding is asynchronous. Prices and purchases arrive in onServiceConnected, so until
        // then the buttons show their layout images.
        this.bindService(service, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.tariffButton0 = this.findViewById(R.id.imageButton0);
        this.tariffButton1 = this.findViewById(R.id.imageButton1);
        this.tariffButton2 = this.findViewById(R.id.imageButton2);
        this.tariffButton3 = this.findViewById(R.id.imageButton3);
        this.tariffButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // Acts only while FTD is false: it sets FTE and repaints, which highlights
                    // button 0 when nothing is owned.
                    if (!TarifActivity.this.isFtdEnabled()) {
                        TarifActivity.this.setFteShown(true);
                        TarifActivity.this.refreshPurchases();
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(TarifActivity.this.getApplicationContext(), "Get Google In-app purchases: " + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        this.tariffButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // The handler refuses when any subscription is already owned. Otherwise it
                    // re-queries this single product and buys the first result. A null or empty
                    // query result makes get(0) throw, which is shown as a toast.
                    if (TarifActivity.this.available1d > 0) {
                        if (TarifActivity.this.getOwnedCount() > 0) {
                            Toast.makeText(TarifActivity.this.getApplicationContext(), TarifActivity.this.getString(R.string.sub), Toast.LENGTH_LONG).show();
                            return;
                        }
                        final List<ProductInfo> products = TarifActivity.this.queryProducts("subs", "com.pelroria.fds.fds_1d");
                        TarifActivity.this.startPurchase(products.get(0));
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(TarifActivity.this.getApplicationContext(), "Get Google In-app purchases: " + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        this.tariffButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if (TarifActivity.this.available2d > 0) {
                        if (TarifActivity.this.getOwnedCount() > 0) {
                            Toast.makeText(TarifActivity.this.getApplicationContext(), TarifActivity.this.getString(R.string.sub), Toast.LENGTH_LONG).show();
                            return;
                        }
                        final List<ProductInfo> products = TarifActivity.this.queryProducts("subs", "com.pelroria.fds.fds_2d");
                        TarifActivity.this.startPurchase(products.get(0));
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(TarifActivity.this.getApplicationContext(), "Get Google In-app purchases: " + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        this.tariffButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    if (TarifActivity.this.available3d > 0) {
                        if (TarifActivity.this.getOwnedCount() > 0) {
                            Toast.makeText(TarifActivity.this.getApplicationContext(), TarifActivity.this.getString(R.string.sub), Toast.LENGTH_LONG).show();
                            return;
                        }
                        final List<ProductInfo> products = TarifActivity.this.queryProducts("subs", "com.pelroria.fds.fds_3d");
                        TarifActivity.this.startPurchase(products.get(0));
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(TarifActivity.this.getApplicationContext(), "Get Google In-app purchases: " + ex.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
        (this.closeButton = this.findViewById(R.id.buttonTarifClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                TarifActivity.this.onBackPressed();
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.serviceConnection != null) {
            // Releases the binding made in onCreate, once the activity is destroyed.
            this.unbindService(this.serviceConnection);
        }
    }
    
    /**
     * Holds one parsed entry of DETAILS_LIST. getType maps the subscription flag back to the
     * "subs" or "inapp" type string that getBuyIntent expects.
     */
    class ProductInfo
    {
        String currencyCode;
        String description;
        String price;
        int priceMicros;
        String productId;
        boolean subscription;
        String title;
        
        String getProductId() {
            return this.productId;
        }
        
        String getType() {
            return this.subscription ? "subs" : "inapp";
        }
    }
}
