// Stand-in: the camera view, written from MainActivity's calls (no registry serves the camera view
// library). The camera device behind it is a plain stand-in: a picture is a JPEG frame of one solid
// object on a plain background.
package com.google.android.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CameraView extends View {

    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_AUTO = 3;

    public abstract static class Callback {
        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private static final int FRAME_LONG_SIDE = 1600;

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final Set<AspectRatio> ratios = new LinkedHashSet<AspectRatio>();
    private AspectRatio aspectRatio;
    private boolean opened;
    private int facing;
    private int flash;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ratios.add(new AspectRatio(4, 3));
        ratios.add(new AspectRatio(16, 9));
        ratios.add(new AspectRatio(1, 1));
        // The supported set is fixed, with 4:3 first as the default, and is not read from a
        // camera.
        aspectRatio = ratios.iterator().next();
    }

    /** Opens the camera. */
    public void start() {
        opened = true;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    /** Closes the camera. */
    public void stop() {
        opened = false;
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    /** Takes a picture while the camera is open. */
    public void takePicture() {
        // With the camera closed, this returns silently and no callback runs, whereas the
        // library's takePicture throws IllegalStateException.
        if (!opened) {
            return;
        }
        int width = FRAME_LONG_SIDE;
        int height = FRAME_LONG_SIDE * aspectRatio.y / aspectRatio.x;
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(230, 230, 230));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 60, 160));
        canvas.drawRect(width * 0.4f, height * 0.3f, width * 0.6f, height * 0.7f, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        frame.recycle();
        byte[] data = jpeg.toByteArray();
        // onPictureTaken runs synchronously on the caller's thread with a drawn frame that facing
        // and flash never change, for example 1600 x 900 for 16:9.
        for (Callback callback : new ArrayList<Callback>(callbacks)) {
            callback.onPictureTaken(this, data);
        }
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public Set<AspectRatio> getSupportedAspectRatios() {
        return ratios;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio ratio) {
        aspectRatio = ratio;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }
}
