// Stand-in: the camera view, written from MainActivity's calls under the names it calls them (no
// registry serves the camera view library). The camera device behind it is a plain stand-in: a
// picture is a JPEG frame of one solid object on a plain background.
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

    /** Callbacks of the camera: opened, closed and picture taken. */
    public abstract static class a {
        public void a(CameraView cameraView) {
        }

        public void b(CameraView cameraView) {
        }

        public void a(CameraView cameraView, byte[] data) {
        }
    }

    private static final int FRAME_LONG_SIDE = 1600;

    private final List<a> callbacks = new ArrayList<a>();
    private final Set<com.google.android.cameraview.a> ratios = new LinkedHashSet<com.google.android.cameraview.a>();
    private com.google.android.cameraview.a aspectRatio;
    private boolean opened;
    private int facing;
    private int flash;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ratios.add(new com.google.android.cameraview.a(4, 3));
        ratios.add(new com.google.android.cameraview.a(16, 9));
        ratios.add(new com.google.android.cameraview.a(1, 1));
        aspectRatio = ratios.iterator().next();
    }

    /** Opens the camera. */
    public void a() {
        opened = true;
        for (a callback : new ArrayList<a>(callbacks)) {
            callback.a(this);
        }
    }

    /** Closes the camera. */
    public void b() {
        opened = false;
        for (a callback : new ArrayList<a>(callbacks)) {
            callback.b(this);
        }
    }

    /** Takes a picture while the camera is open. */
    public void d() {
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
        for (a callback : new ArrayList<a>(callbacks)) {
            callback.a(this, data);
        }
    }

    /** Adds a callback. */
    public void a(a callback) {
        callbacks.add(callback);
    }

    public Set<com.google.android.cameraview.a> getSupportedAspectRatios() {
        return ratios;
    }

    public com.google.android.cameraview.a getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(com.google.android.cameraview.a ratio) {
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
