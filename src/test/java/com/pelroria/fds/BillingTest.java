/*
 * Exercises subscriptions through BillingStandIn. It covers the label and saved SUB entry for an
 * owned purchase, and the tariff screen's prices, highlights and image sizes. It also covers the
 * free first-time try that unlocks capture, a purchase request and the refresh after its result,
 * and the screen ending on close or without a network. Purchases are added before the screen that
 * reads them starts or refreshes.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppTestBase {

    static String label(MainActivity main) {
        return ((TextView) main.findViewById(R.id.subname)).getText().toString();
    }

    static int background(Activity tarif, int id) {
        // Assumes a plain ColorDrawable background: an owned tariff shows lightorange and the
        // others -1, the int form of opaque white 0xFFFFFFFF.
        return ((ColorDrawable) tarif.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void labelShowsNoTariffThenOwnedPurchaseSavedAsSub() throws Exception {
        MainActivity main = startAccepted();
        assertEquals(app.getString(R.string.TarifNA), label(main));

        billing.addPurchase("com.pelroria.fds.fds_2d");
        // The purchase was added after start, so the label is re-read only through this explicit
        // refresh.
        main.refreshSubscriptionLabel();
        assertEquals(app.getString(R.string.TarifTitle) + ": " + app.getString(R.string.Tarif2), label(main));
        // A limit of -1 keeps trailing empty fields, so the entry always splits into exactly 7
        // parts. With the default limit, empty last fields would be dropped and the length check
        // could fail.
        String[] sub = prefs().getString("SUB", "").split(":", -1);
        assertEquals(7, sub.length);
        assertEquals("com.pelroria.fds", sub[1]);
        assertEquals("com.pelroria.fds.fds_2d", sub[2]);
        assertEquals("token.com.pelroria.fds.fds_2d", sub[6]);
    }

    @Test
    public void tariffScreenDrawsPricesAndHighlightsOwnedTariff() throws Exception {
        billing.addPurchase("com.pelroria.fds.fds_3d");
        MainActivity main = startAccepted();
        TarifActivity tarif = openTariffs(main, R.id.buttonTarif);
        // EN here; the language is never switched in this test.
        assertEquals("EN", tariffIntent.getStringExtra("lang"));
        assertEquals(2990000, tarif.price3d);
        int orange = app.getResources().getColor(R.color.lightorange);
        assertEquals(orange, background(tarif, R.id.imageButton3));
        assertEquals(-1, background(tarif, R.id.imageButton1));
        // With a tariff owned, the first-time button is drawn at a quarter opacity.
        assertEquals(0.25f, tarif.findViewById(R.id.imageButton0).getAlpha(), 0f);
        for (int id : new int[]{R.id.imageButton0, R.id.imageButton1, R.id.imageButton2, R.id.imageButton3}) {
            Bitmap image = ((BitmapDrawable) ((ImageButton) tarif.findViewById(id)).getDrawable()).getBitmap();
            assertEquals(2048, image.getWidth());
        }

        click(tarif, R.id.imageButton1);
        assertEquals(app.getString(R.string.sub), ShadowToast.getTextOfLatestToast());
        // Tapping another tariff while one is owned only shows the sub toast; no purchase request
        // starts.
        assertNull(shadowOf(tarif).getLastIntentSenderRequest());
    }

    @Test
    public void freeFirstTimeTryOpensTheCaptureGate() throws Exception {
        MainActivity main = startAccepted();
        // Without any tariff, capture is blocked: the app moves to tab 2 and shows the TarifNotSel
        // text and the select-tariff button.
        click(main, R.id.take_picture);
        assertEquals(2, main.currentTab);
        assertTrue(html(main, R.id.webViewResults).contains(app.getString(R.string.TarifNotSel)));
        assertTrue(shown(main, R.id.buttonTarifSel));

        TarifActivity tarif = openTariffs(main, R.id.buttonTarifSel);
        click(tarif, R.id.imageButton0);
        assertTrue(prefs().getBoolean("FTE", false));
        assertEquals(app.getResources().getColor(R.color.lightorange), background(tarif, R.id.imageButton0));

        shadowOf(main).receiveResult(tariffIntent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(1, main.currentTab);
        assertEquals(app.getString(R.string.Tarif0), label(main));
        // After the first-time try SUB stays empty, yet the capture goes ahead.
        click(main, R.id.take_picture);
        assertTrue(prefs().getString("SUB", "").isEmpty());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.picture_taken)));
        awaitRecognition(main);
    }

    @Test
    public void buyingStartsThePurchaseAndItsResultRefreshesTheHighlight() throws Exception {
        MainActivity main = startAccepted();
        TarifActivity tarif = openTariffs(main, R.id.buttonTarif);
        click(tarif, R.id.imageButton2);
        ShadowActivity.IntentSenderRequest request = shadowOf(tarif).getLastIntentSenderRequest();
        assertNotNull(request);
        // 21 is the expected purchase request code; the same code is fed back below.
        assertEquals(21, request.requestCode);
        assertEquals(-1, background(tarif, R.id.imageButton2));

        billing.addPurchase("com.pelroria.fds.fds_2d");
        // The purchase exists before the result arrives, so the refresh that RESULT_OK triggers
        // finds it and highlights button 2.
        shadowOf(tarif).callOnActivityResult(21, Activity.RESULT_OK, null);
        idle();
        assertEquals(app.getResources().getColor(R.color.lightorange), background(tarif, R.id.imageButton2));
    }

    @Test
    public void closeAndNoNetworkEndTheTariffScreen() {
        MainActivity main = startAccepted();
        TarifActivity tarif = openTariffs(main, R.id.buttonTarif);
        click(tarif, R.id.buttonTarifClose);
        assertTrue(tarif.isFinishing());

        // With no active network, the next tariff screen finishes at once with the no-internet
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TarifActivity offline = openTariffs(main, R.id.buttonTarif);
        assertTrue(offline.isFinishing());
        assertEquals(app.getString(R.string.msgNoInternet), ShadowToast.getTextOfLatestToast());
    }
}
