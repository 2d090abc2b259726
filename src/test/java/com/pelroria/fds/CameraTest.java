/*
 * Covers the camera screen in three parts. First, taking a picture after the first-time try: where
 * the JPEG lands and what the failed upload shows. Second, the options menu's aspect-ratio dialog,
 * facing switch and flash cycle. Third, the permission dialog, request and result that open the
 * camera. Opened is added as a CameraView callback after start to observe whether the camera ends
 * up open.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.cameraview.CameraView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class CameraTest extends AppTestBase {

    /** Records the camera's opened and closed calls, as any added callback sees them. */
    static class Opened extends CameraView.Callback {
        /**
         * Holds the latest event only: true after an open, false again after a close.
         */
        boolean open;

        @Override
        public void onCameraOpened(CameraView cameraView) {
            open = true;
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            open = false;
        }
    }

    @Test
    public void takePictureSavesJpegInPicturesAndStartsRecognition() throws Exception {
        MainActivity main = startAccepted();
        // Without the first-time try or a tariff, take_picture would only move to the tariff tab.
        takeFirstTimeTry(main);
        click(main, R.id.take_picture);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.picture_taken)));
        File picture = new File(main.imagePath);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), picture.getParentFile());
        // The name must be FDS_, eight digits, an underscore, six digits and .jpg.
        assertTrue(picture.getName(), picture.getName().matches("FDS_\\d{8}_\\d{6}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file holds JPEG data.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // the upload starts, with the recognition service not running
        awaitRecognition(main);
        assertEquals("<p>" + app.getString(R.string.textErrorGet) + "</p>", html(main, R.id.webViewResults));
        // The last toast must be exactly the text the activity keeps in errorMessage.
        assertEquals(main.errorMessage, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuPicksRatioTogglesFacingAndCyclesFlash() {
        MainActivity main = startAccepted();
        CameraView camera = main.findViewById(R.id.camera);
        android.view.Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();

        main.onOptionsItemSelected(menu.findItem(R.id.aspect_ratio));
        idle();
        // Selecting the item twice must still leave one fragment, so no second dialog is stacked
        // on the first.
        main.onOptionsItemSelected(menu.findItem(R.id.aspect_ratio));
        idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(camera.getSupportedAspectRatios().size(), list.getCount());
        // The checked row's label must equal the current ratio, which AspectRatioDialog marks by
        // comparing x and y.
        assertEquals(camera.getAspectRatio().toString(), list.getItemAtPosition(list.getCheckedItemPosition()));
        // Position 1 is expected to be 16:9, which depends on the order of
        // getSupportedAspectRatios. The choice both changes the camera and shows a toast.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        assertEquals("16:9", camera.getAspectRatio().toString());
        assertEquals("16:9", ShadowToast.getTextOfLatestToast());

        main.onOptionsItemSelected(menu.findItem(R.id.switch_camera));
        // Each switch_camera selection flips facing between 1 and 0.
        assertEquals(1, camera.getFacing());
        main.onOptionsItemSelected(menu.findItem(R.id.switch_camera));
        assertEquals(0, camera.getFacing());

        MenuItem flash = menu.findItem(R.id.switch_flash);
        // Three selections from the state after start must give modes 0, 1, 3 in this order, each
        // with its matching title and icon.
        int[] modes = {0, 1, 3};
        int[] titles = {R.string.flash_off, R.string.flash_on, R.string.flash_auto};
        int[] icons = {R.drawable.ic_flash_off, R.drawable.ic_flash_on, R.drawable.ic_flash_auto};
        for (int i = 0; i < 3; i++) {
            main.onOptionsItemSelected(flash);
            assertEquals(modes[i], camera.getFlash());
            assertEquals(app.getString(titles[i]), flash.getTitle().toString());
            assertEquals(icons[i], shadowOf(flash.getIcon()).getCreatedFromResId());
        }
    }

    @Test
    public void missingPermissionsAreAskedAndTheCameraGrantOpensTheCamera() {
        // Only the camera is denied, so the info dialog appears and the request asks for the
        // camera alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = startAccepted();
        Opened opened = new Opened();
        ((CameraView) main.findViewById(R.id.camera)).addCallback(opened);
        android.app.AlertDialog info = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.infoRequestPermissions), shadowOf(info).getMessage().toString());

        info.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // 3 is the request code that the result below reuses.
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Granting through onRequestPermissionsResult must open the camera, which the callback
        // sees, and close permissionsDialog.
        main.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(opened.open);
        assertFalse(main.permissionsDialog.isShowing());
    }

    @Test
    public void cameraFollowsItsOwnResultWhenStorageIsAskedFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startAccepted();
        Opened opened = new Opened();
        ((CameraView) main.findViewById(R.id.camera)).addCallback(opened);
        // Storage comes first, so the camera's result sits at index 1. The camera opens only when
        // the camera entry itself is granted, whatever its position.
        String[] both = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        main.onRequestPermissionsResult(3, both, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(opened.open);
        main.onRequestPermissionsResult(3, both, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(opened.open);
    }
}
