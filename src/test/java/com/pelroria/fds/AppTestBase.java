/*
 * Base for the Robolectric tests. Before each test it fetches the application, registers
 * BillingStandIn and grants the camera and storage permissions. Its helpers start MainActivity,
 * drain the main looper after every action, click views and dialog buttons, and read WebView
 * contents. The controller and tariffIntent fields carry state between helpers. So start must run
 * before anything that recreates or reads the activity, and openTariffs must run before a result
 * goes back to MainActivity.
 */
package com.pelroria.fds;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.pelroria.fds.host.BillingStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Joins the app to its host as the start command does: the billing stand-in, granted permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app;
    BillingStandIn billing;
    ActivityController<MainActivity> controller;
    Intent tariffIntent;

    @Before
    public void joinHost() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any start call, so the activity created later sees both the billing
        // registration and these permissions.
        billing = BillingStandIn.register(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    MainActivity start() {
        // setup drives the activity through create, start and resume; idle then runs work posted
        // to the main looper during startup.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Starts the app and accepts the EULA, as a first-time user does. */
    MainActivity startAccepted() {
        MainActivity activity = start();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the upload and the polls run until the progress dialog closes. */
    static void awaitRecognition(MainActivity main) throws InterruptedException {
        // At most 600 rounds of 50 ms, about 30 seconds of sleep. It stops early once
        // progressDialog is null or hidden, and on timeout it just returns, leaving the test's
        // assertions to fail.
        for (int i = 0; i < 600 && main.progressDialog != null && main.progressDialog.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Presses a button of the latest dialog, which must be a framework AlertDialog, then runs the
     * work the click posted.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The WebView's last data: loadDataWithBaseURL's where there was one, else loadData's. */
    static String html(Activity activity, int id) {
        ShadowWebView web = shadowOf((WebView) activity.findViewById(id));
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadData().data;
    }

    /** Opens the tariff screen from one of its buttons, as the user does. */
    TarifActivity openTariffs(MainActivity main, int button) {
        click(main, button);
        // Kept in tariffIntent because receiveResult later needs this same intent to route a
        // result back to MainActivity.
        tariffIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        TarifActivity tarif = Robolectric.buildActivity(TarifActivity.class, tariffIntent).setup().get();
        idle();
        return tarif;
    }

    /** Takes the free first-time try on the tariff screen and comes back to the capture tab. */
    void takeFirstTimeTry(MainActivity main) {
        TarifActivity tarif = openTariffs(main, R.id.buttonTarif);
        click(tarif, R.id.imageButton0);
        click(tarif, R.id.buttonTarifClose);
        // The cancelled result returns MainActivity from the tariff screen; tests then find it on
        // the capture tab.
        shadowOf(main).receiveResult(tariffIntent, Activity.RESULT_CANCELED, null);
        idle();
    }
}
