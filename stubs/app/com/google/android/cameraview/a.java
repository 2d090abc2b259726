// Stand-in: the camera view's aspect ratio, written from MainActivity's calls under the name it
// calls it (no registry serves the camera view library).
package com.google.android.cameraview;

public class a {
    public final int x;
    public final int y;

    public a(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a && ((a) o).x == x && ((a) o).y == y;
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
