/*
 * Checks that the language radios recreate the main screen in Russian or English. The choice must
 * keep the current tab, survive a new start and reach the tariff screen. It also checks that
 * WebView links are routed: web links to a browser, mailto links to a mail intent, and other links
 * loaded in place.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LanguageAndLinksTest extends AppTestBase {

    @Test
    public void radiosSwitchLanguageKeepTheTabAndPickTariffImages() {
        MainActivity main = startAccepted();
        click(main, R.id.btn4);
        // Switching language recreates the activity, so the new instance is read from controller.
        click(main, R.id.rbRU);
        MainActivity russian = controller.get();
        assertEquals("Съёмка", ((TextView) russian.findViewById(R.id.tabname1)).getText().toString());
        assertEquals(4, russian.currentTab);

        // the next start of the app in this process keeps the language
        russian = start();
        assertEquals("Съёмка", ((TextView) russian.findViewById(R.id.tabname1)).getText().toString());
        assertTrue(russian.russianRadio.isChecked());
        openTariffs(russian, R.id.buttonTarif);
        // The tariff screen gets RU from the saved choice.
        assertEquals("RU", tariffIntent.getStringExtra("lang"));

        click(russian, R.id.rbEN);
        MainActivity english = controller.get();
        assertEquals("Capture", ((TextView) english.findViewById(R.id.tabname1)).getText().toString());
        assertTrue(english.englishRadio.isChecked());
    }

    /**
     * Depth-first search through a view tree, returning the first WebView in child order, or null
     * if there is none. A view that is not a ViewGroup fails the loop test at once.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void guideAndEulaLinksOpenMailOrBrowserAndOthersLoadInPlace() {
        // start without accepting leaves the EULA dialog open; its WebView is searched for in the
        // window's decor view.
        MainActivity main = start();
        WebView eula = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        shadowOf(eula).getWebViewClient().shouldOverrideUrlLoading(eula, "https://www.example.com/privacy");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/privacy", browser.getDataString());

        WebView guide = main.findViewById(R.id.webViewGuide);
        // The mailto query is split into subject, body and cc extras, the address goes to
        // EXTRA_EMAIL, and the intent is typed message/rfc822.
        shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "mailto:support@example.com?subject=FDS&body=Hi&cc=team@example.com");
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("FDS", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"team@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // A link that is neither web nor mail stays in the WebView.
        shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "file:///android_asset/TarifEN-0.png");
        assertEquals("file:///android_asset/TarifEN-0.png", shadowOf(guide).getLastLoadedUrl());
    }
}
