/*
 * Runs recognition end to end against a RecognitionServer process started once for the class. It
 * covers capture after the first-time try, and a picked picture with its EXIF rotation and Russian
 * text. It also covers the service's answers for no subscription and an empty picture, no network,
 * a plain content URI, an unreadable file, and a service still busy after polling. pickedPicture
 * writes the file and registers the Media and document providers before its intent is delivered.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.pelroria.fds.host.RecognitionServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class RecognitionTest extends AppTestBase {

    /**
     * Shared by all tests; the last test replaces it and restarts the default one when done.
     */
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Needs the host.dir system property; the second argument is 0 here and 60000 in the
        // busy-service test.
        server = RecognitionServer.startProcess(new File(System.getProperty("host.dir")), 0);
    }

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.destroy();
        // waitFor blocks until the process has ended, so a following startProcess does not overlap
        // it.
        server.waitFor();
    }

    /** The host's media provider: one picture, by its id. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it is set before
         * setupContentProvider and can change between calls.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Takes the id from the first selection argument when there is one, else from the
            // URI's last segment, and serves the path only for 7. Any other id yields an empty
            // cursor.
            if ("7".equals(args != null ? args[0] : uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture in the media store, as the document picker hands it on. */
    Intent pickedPicture(boolean withObject, String exifOrientation) throws Exception {
        Bitmap picture = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        if (withObject) {
            // A black rectangle from (300, 200) to (600, 400) on the white 1200 by 800 picture;
            // without it the picture is blank.
            new Canvas(picture).drawRect(300, 200, 600, 400, paint);
        }
        File file = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written after compressing, so the pixels stay unrotated and only
        // the tag carries the angle.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
        exif.saveAttributes();
        Media.path = file.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.providers.media.documents";
        // DocumentsContract treats a URI as a document only when a provider for PROVIDER_INTERFACE
        // has that authority, so image:7 needs this entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        return new Intent().setData(DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:7"));
    }

    @Test
    public void captureShowsFoundRegionEndsFirstTimeModeAndShares() throws Exception {
        MainActivity main = startAccepted();
        takeFirstTimeTry(main);
        click(main, R.id.take_picture);
        awaitRecognition(main);

        String html = html(main, R.id.webViewResults);
        assertTrue(html, html.startsWith("<p>Object found: (") && html.contains("src=\"data:image/jpeg;base64,"));
        assertTrue(html(main, R.id.webViewResultsTime).startsWith("Time: "));
        assertTrue(shown(main, R.id.buttonShare));
        assertFalse(shown(main, R.id.buttonTarifSel));
        assertTrue(prefs().getBoolean("FTD", false));
        assertFalse(prefs().getBoolean("FTE", true));

        click(main, R.id.buttonShare);
        IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        // 12 is the share request code; the started intent wraps the text/plain share in
        // EXTRA_INTENT, as a chooser does.
        assertEquals(12, share.requestCode);
        Intent sent = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sent.getType());
        assertEquals(main.resultText, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Both results answer the same intent, giving the completed and then the failed toast.
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.msgShareCompleted), ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msgShareFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedPictureIsRecognisedWithItsAngleAndLanguage() throws Exception {
        billing.addPurchase("com.pelroria.fds.fds_1d");
        MainActivity main = startAccepted();
        Intent picked = pickedPicture(true, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        // Registers an activity for ACTION_GET_CONTENT on the images URI, so the pick intent has a
        // target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), picker);
        main.russianRadio.setChecked(true);

        click(main, R.id.buttonPick);
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        awaitRecognition(main);

        assertEquals(Media.path, main.imagePath);
        // The expected corners are the drawn rectangle's times 5/6: 300 and 200 give 250 and 167,
        // and 600 and 400 give 500 and 333, with one less on the right edge.
        assertTrue(main.resultText, main.resultText.startsWith("Найден объект: (250, 167) - (499, 333)"));
        assertTrue(main.resultText, main.resultText.endsWith("поворот 90°."));
    }

    @Test
    public void noSubscriptionAndEmptyPictureShowTheServiceAnswer() throws Exception {
        MainActivity main = startAccepted();
        // Calling onActivityResult with request code 11 skips the picker; orientation 1 is the
        // EXIF normal orientation.
        main.onActivityResult(11, Activity.RESULT_OK, pickedPicture(true, "1"));
        awaitRecognition(main);
        // With no purchase, the service's own answer is shown along with the select-tariff button.
        assertTrue(html(main, R.id.webViewResults).contains("No subscription"));
        assertTrue(shown(main, R.id.buttonTarifSel));

        billing.addPurchase("com.pelroria.fds.fds_3d");
        // The second picture has no rectangle; the owned fds_3d hides the tariff button and the
        // empty result hides share.
        main.onActivityResult(11, Activity.RESULT_OK, pickedPicture(false, "1"));
        awaitRecognition(main);
        assertEquals("<p>Nothing found.</p>", html(main, R.id.webViewResults));
        assertFalse(shown(main, R.id.buttonTarifSel));
        assertFalse(shown(main, R.id.buttonShare));
    }

    @Test
    public void noNetworkShowsTheNoInternetText() throws Exception {
        MainActivity main = startAccepted();
        takeFirstTimeTry(main);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(main, R.id.take_picture);
        awaitRecognition(main);
        assertEquals("<p>" + app.getString(R.string.htmlResultsNoInternet) + "</p>", html(main, R.id.webViewResults));
    }

    @Test
    public void plainContentUriIsResolvedAndAnUnreadablePictureEndsInTheError() throws Exception {
        billing.addPurchase("com.pelroria.fds.fds_1d");
        MainActivity main = startAccepted();
        pickedPicture(true, "1");
        // A plain media URI rather than a document URI, whose last segment 7 the provider matches
        // directly.
        Intent plain = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        main.onActivityResult(11, Activity.RESULT_OK, plain);
        awaitRecognition(main);
        assertTrue(main.resultText, main.resultText.startsWith("Object found"));

        // Pointing the provider at a file that does not exist makes the read fail, and the error
        // toast names that path.
        Media.path = new File(app.getCacheDir(), "missing.jpg").getPath();
        main.onActivityResult(11, Activity.RESULT_OK, plain);
        awaitRecognition(main);
        assertEquals("<p>" + app.getString(R.string.textErrorGet) + "</p>", html(main, R.id.webViewResults));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Media.path));
    }

    /** A phone's clock, on which SystemClock.sleep holds its thread for that long. */
    @Implements(SystemClock.class)
    public static class WaitingClock extends ShadowPausedSystemClock {
        /**
         * Blocks the calling thread for real, so code that sleeps between polls takes actual time;
         * an interrupt is flagged again rather than lost.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    @Config(shadows = WaitingClock.class)
    public void aServiceStillWorkingAfterTheLastPollEndsTheWaitWithoutHoldingTheScreen() throws Exception {
        // Replaces the shared server with one started with 60000, the service this test expects to
        // be still working when polling ends.
        stopServer();
        server = RecognitionServer.startProcess(new File(System.getProperty("host.dir")), 60000);
        try {
            billing.addPurchase("com.pelroria.fds.fds_1d");
            MainActivity main = startAccepted();
            main.onActivityResult(11, Activity.RESULT_OK, pickedPicture(true, "1"));
            long longest = 0;
            // Up to 300 rounds of 50 ms, about 15 seconds, while the progress dialog shows.
            for (int i = 0; i < 300 && main.progressDialog.isShowing(); i++) {
                Thread.sleep(50);
                // Times each idle, which runs queued main-thread work, to find the longest single
                // stretch.
                long start = System.nanoTime();
                idle();
                longest = Math.max(longest, System.nanoTime() - start);
            }
            assertFalse(main.progressDialog.isShowing());
            // No single idle may reach 3 seconds, so the wait for the service must not block the
            // main thread.
            assertTrue(longest + " ns on the main thread", longest < 3000000000L);
            assertEquals("<p>" + app.getString(R.string.textErrorGet) + "</p>", html(main, R.id.webViewResults));
        } finally {
            // Always restores a server started with 0 for the other tests, even when an assertion
            // fails.
            stopServer();
            startServer();
        }
    }
}
