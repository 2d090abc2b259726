/*
 * Tests the main screen's lifecycle. That covers the EULA on first start and the preferences its
 * acceptance writes, and which labels and tabs each tab button shows. It also covers the tab kept
 * on recreate, the version text and licenses link, and the process exit on quit or EULA cancel.
 * assertExits intercepts System.exit so the JVM running the tests keeps going.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class MainActivityTest extends AppTestBase {

    static final int[] BUTTONS = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4};
    static final int[] LABELS = {R.id.tabname1, R.id.tabname2, R.id.tabname3, R.id.tabname4};
    /**
     * Tab 1 has no entry here, so TABS[other - 1] maps buttons 2 to 4 to their tabs.
     */
    static final int[] TABS = {R.id.tab2, R.id.tab3, R.id.tab4};

    @Test
    public void firstStartShowsCaptureTabAndEulaUntilAccepted() {
        MainActivity activity = start();
        assertEquals(1, activity.currentTab);
        assertFalse(shown(activity, R.id.tab2) || shown(activity, R.id.tab3) || shown(activity, R.id.tab4));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("EULA", false));
        // A default of true read back as false shows that acceptance wrote FTE and FTD as false,
        // not merely left them unset.
        assertFalse(prefs().getBoolean("FTE", true));
        assertFalse(prefs().getBoolean("FTD", true));

        // Clearing the dialog record lets the next start prove that no EULA appears once it has
        // been accepted.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachTabButtonShowsItsTabAndRecreateKeepsIt() {
        MainActivity activity = startAccepted();
        for (int tab = 0; tab < 4; tab++) {
            click(activity, BUTTONS[tab]);
            assertEquals(tab + 1, activity.currentTab);
            for (int other = 0; other < 4; other++) {
                assertEquals(other == tab, shown(activity, LABELS[other]));
                if (other > 0) {
                    assertEquals(other == tab, shown(activity, TABS[other - 1]));
                }
            }
        }
        click(activity, R.id.btn3);
        MainActivity recreated = controller.recreate().get();
        assertNotSame(activity, recreated);
        assertEquals(3, recreated.currentTab);
        assertTrue(shown(recreated, R.id.tab3));
    }

    @Test
    public void settingsTabShowsVersionAndOpensLicenses() throws Exception {
        MainActivity activity = startAccepted();
        String version = shadowOf((android.webkit.WebView) activity.findViewById(R.id.webViewVersion)).getLastLoadData().data;
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Expects the version text to hold versionName followed by versionCode in brackets.
        assertTrue(version, version.contains(info.versionName + " (" + info.versionCode + ")"));

        click(activity, R.id.buttonLicenses);
        Intent licenses = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licenses.getComponent().getClassName());
    }

    @Test
    public void quitAndEulaCancelEndTheProcess() {
        MainActivity activity = start();
        assertExits(() -> clickDialog(DialogInterface.BUTTON_NEGATIVE));
        assertExits(() -> click(activity, R.id.buttonQuit));
    }

    /**
     * Installs a SecurityManager whose checkExit throws ExitTrapped, so System.exit unwinds into
     * the catch instead of ending the JVM. checkPermission is empty, so every other check passes.
     * The fail call throws an AssertionError that the catch does not take, and finally restores
     * the previous manager either way.
     */
    static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            action.run();
            fail("the process did not end");
        } catch (ExitTrapped expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * A SecurityException subclass, so checkExit may throw it while the catch tells it apart from
     * other security failures.
     */
    static class ExitTrapped extends SecurityException {
    }
}
