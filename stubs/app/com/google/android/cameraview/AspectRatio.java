// Stand-in: the camera view's aspect ratio, written from MainActivity's calls (no registry serves
// the camera view library).
package com.google.android.cameraview;

public class AspectRatio {
    public final int x;
    public final int y;

    /**
     * Unlike the library's AspectRatio.of, nothing is reduced here, so 8:6 does not equal 4:3.
     */
    public AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }
}
