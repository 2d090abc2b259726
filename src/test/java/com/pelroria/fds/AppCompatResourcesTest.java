/*
 * Checks that AppCompatResources works in the test environment: a colour resource loads with the
 * expected default value, and a drawable decodes to a real bitmap.
 */
package com.pelroria.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.resources.AppCompatResources;

import org.junit.Test;

public class AppCompatResourcesTest extends AppTestBase {

    @Test
    public void loadsColorsAndDrawables() {
        assertEquals(0xFFFFCC80, AppCompatResources.loadColorStateList(app, R.color.lightorange).getDefaultColor());
        BitmapDrawable flash = (BitmapDrawable) AppCompatResources.getDrawable(app, R.drawable.ic_flash_on);
        // A positive width shows that a bitmap was actually decoded.
        assertTrue(flash.getBitmap().getWidth() > 0);
    }
}
