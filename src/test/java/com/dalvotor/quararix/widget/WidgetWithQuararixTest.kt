package com.dalvotor.quararix.widget

import android.view.View
import com.dalvotor.quararix.R
import org.junit.Assert.assertEquals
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
        store("mugshots/" + Mugshots.getHashOrDefault(record, Mugshots.Companion.EScreenshot.QUARARIX, false, true, 3), png(MUGSHOT))
        store("photos/f.png", png(PHOTO))

        val id = watch("q1")

        assertEquals(View.VISIBLE, launcher.visibility(id, R.id.hunger_bar))
        assertEquals(View.GONE, launcher.visibility(id, R.id.hearts_container))
        val stacked = launcher.bitmap(id, R.id.stacked_images)
        assertEquals(MUGSHOT, stacked.getPixel(stacked.width / 2, stacked.height / 2))
        val profile = launcher.bitmap(id, R.id.profile_image)
        assertEquals(PHOTO, profile.getPixel(10 + 17, profile.height - 34 - 20 - 10 + 17))
        launcher.view(id)!!.performClick()
        assertEquals("quararix:///q1/", shadowOf(launcher.app).nextStartedActivity.dataString)
    }
}
