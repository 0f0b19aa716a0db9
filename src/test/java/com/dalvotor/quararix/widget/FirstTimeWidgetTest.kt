/*
 * Checks a freshly added widget that watches no quararix. After one update broadcast it must show
 * the first-time layout with white text drawn, and tapping it must open the contacts deeplink.
 */
package com.dalvotor.quararix.widget

import com.dalvotor.quararix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstTimeWidgetTest {
    @Test
    fun newWidgetWithoutQuararixShowsFirstTimeLayout() {
        val launcher = Launcher()
        val id = launcher.add()
        launcher.broadcastUpdate(id)

        assertTrue(launcher.waitFor { launcher.view(id)?.id == R.id.layout_widget_first_time })
        val text = launcher.bitmap(id, R.id.widget_text)
        // The text bitmap is exactly as wide as the default 200 that Launcher.add binds as the
        // widget's width.
        assertEquals(200, text.width)
        assertTrue(text.height > 0 && hasWhite(text))

        launcher.view(id)!!.performClick()
        val opened = shadowOf(launcher.app).nextStartedActivity
        assertEquals("quararix:///screen/contacts", opened.dataString)
    }
}

/** Text is drawn white over its outline. */
fun hasWhite(bitmap: android.graphics.Bitmap) =
    (0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) == android.graphics.Color.WHITE } }
