/*
 * Checks widgets that watch a quararix served by the server. The mugshot and the friend's photo
 * are fetched and drawn, and a friend without a photo gets a bottom-left avatar. A wide widget
 * draws square images at its height, and a reactivation event replaces the mugshot with its
 * background, effects and text.
 */
package com.dalvotor.quararix.widget

import android.view.View
import com.dalvotor.quararix.R
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetWithQuararixTest : ServerWorld() {
    @Test
    fun hungryQuararixIsFetchedWithTokenAndDrawn() {
        val quararix = json("q1", 70, 40, ""","friend":{"id":"f","name":"Mo","profilePictureUrl":"${server.url}/photos/f.png"}""")
        record("q1", quararix)
        val record = kotlinx.serialization.json.Json.decodeFromString<WidgetInterface>(quararix)
        // The mugshot is stored under the high-quality hash (medium false) for version 3, so the
        // widget finds it without a fallback.
        store("mugshots/" + Mugshots.getHashOrDefault(record, Mugshots.Companion.EScreenshot.QUARARIX, false, true, 3), png(MUGSHOT))
        store("photos/f.png", png(PHOTO))

        val id = watch("q1")

        assertEquals(View.VISIBLE, launcher.visibility(id, R.id.hunger_bar))
        assertEquals(View.GONE, launcher.visibility(id, R.id.hearts_container))
        val stacked = launcher.bitmap(id, R.id.stacked_images)
        // The centre pixel of the stacked image must show the mugshot colour.
        assertEquals(MUGSHOT, stacked.getPixel(stacked.width / 2, stacked.height / 2))
        val profile = launcher.bitmap(id, R.id.profile_image)
        // The sample is the centre of a 34-pixel square whose left edge is 10 pixels in and whose
        // bottom is 30 pixels up. For example, a bitmap height of 240 gives pixel (27, 193).
        assertEquals(PHOTO, profile.getPixel(10 + 17, profile.height - 34 - 20 - 10 + 17))
        launcher.view(id)!!.performClick()
        assertEquals("quararix:///q1/", shadowOf(launcher.app).nextStartedActivity.dataString)
    }

    @Test
    fun friendWithoutPhotoGetsAvatarAtItsOwnSizeBottomLeft() {
        record("q3", json("q3", 70, 40, ""","friend":{"id":"f","name":"Mo"}"""))
        val id = watch("q3")

        val widget = launcher.laidOut(id, 200, 240)
        val avatar = widget.findViewById<View>(R.id.profile_image)!!
        // The avatar is 34dp wide in pixels, sits at the left edge, and is flush with the bottom
        // of the widget.
        assertEquals((34 * launcher.app.resources.displayMetrics.density).toInt(), avatar.width)
        assertEquals(0 to widget.height, avatar.left to avatar.bottom)
    }

    @Test
    fun wideWidgetIsDrawnWithSquareImagesOfItsHeight() {
        record("q1", json("q1", 70, 40))
        val id = watch("q1", 320, 200)

        // At 320x200dp the gradient bitmap is a square sized by the height (200dp in pixels), not
        // by the width.
        val side = (200 * launcher.app.resources.displayMetrics.density).toInt()
        assertEquals(side to side, launcher.bitmap(id, R.id.widget_background_gradient).let { it.width to it.height })
    }

    @Test
    fun reactivationEventDrawsBackgroundEffectsAndText() {
        // NO_SUCH_EFFECT is skipped while RAIN is drawn.
        record("q2", json("q2", 70, 40, ""","reactivation":{"backgroundImage":"${server.url}/events/bg.png",
            "effects":["RAIN","NO_SUCH_EFFECT"],"deeplink":"event","text":"We miss you"}"""))
        store("events/bg.png", png(Color.RED, 120, 160))

        val id = watch("q2")

        val event = launcher.bitmap(id, R.id.stacked_images)
        // The event bitmap keeps the 120x160 size of the background image.
        assertEquals(120 to 160, event.width to event.height)
        val centre = event.getPixel(60, 60)
        // An effect tints the red background, so the centre pixel has some blue and a red value
        // strictly between 0 and 255.
        assertTrue(Color.blue(centre) > 0 && Color.red(centre) in 1..254)
        // The event text appears in dead_text with white pixels, and widget_text is hidden.
        assertEquals(View.VISIBLE, launcher.visibility(id, R.id.dead_text))
        assertEquals(View.GONE, launcher.visibility(id, R.id.widget_text))
        assertTrue(hasWhite(launcher.bitmap(id, R.id.dead_text)))
    }
}
