/*
 * Checks library pieces outside the widget flow: WidgetState parsing of a server reply,
 * VerificationResponseError decoding, effect drawables, and the bitmap helpers for cropping,
 * shifting and the hunger bar. ServerWorld supplies the server URL and the application context.
 */
package com.dalvotor.quararix.widget

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import so.prelude.android.sdk.verification.VerificationResponseError

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryRulesTest : ServerWorld() {
    private fun state(json: String) = WidgetState.init("q1", json, "${server.url}/mugshots", 3, launcher.app)

    @Test
    fun widgetStateReadsTheReplyAndFillsDefaults() {
        // The reply carries an unknown key (extra), a friend with a null name and no evolution
        // stage. It must still decode, with the stage falling back to EVO00_P.
        val reply = """{"id":"q1","loveLevel":5,"hungerLevel":6,"diedAt":"2026-01-01","extra":1,"friend":{"id":"f","name":null},
            "equippedWearableShopItemIds":{"quararix":[],"pet":[],"quararixTimestamps":[],"petTimestamps":[]}}"""
        val state = state(reply)
        assertEquals(listOf(5, 6), listOf(state.loveSaturation, state.hungerSaturation))
        assertEquals("EVO00_P", state.evolutionStage)
        // The mere presence of diedAt makes isDead true.
        assertTrue(state.isDead)
        assertEquals(null, state.friendName)
        // The data directory starts empty, so no mugshot is found and images is empty.
        assertEquals(emptyList<String>(), state.images)
        // A reply lacking hungerLevel and the wearables object throws instead of being filled with
        // defaults.
        assertThrows(SerializationException::class.java) { state("""{"id":"q1","loveLevel":5}""") }
    }

    @Test
    fun verificationErrorNeedsStatusAndReason() {
        assertEquals(VerificationResponseError("failed", "blocked"),
            Json.decodeFromString<VerificationResponseError>("""{"status":"failed","reason":"blocked"}"""))
        // Both fields are required, so a reply without reason throws.
        assertThrows(SerializationException::class.java) { Json.decodeFromString<VerificationResponseError>("""{"status":"x"}""") }
    }

    @Test
    fun unknownEffectsAreSkippedInOrder() {
        // Three effect names give only two 48x48 drawables: the unknown name is dropped and the
        // rest keep their order.
        val effects = Reactivation("bg", listOf("RAIN", "GLITTER", "SPOTLIGHT"), "x", "t").getDrawablesOfEffects(launcher.app)
        assertEquals(listOf(48 to 48, 48 to 48), effects.map { it.width to it.height })
    }

    @Test
    fun bitmapHelpersCropShiftAndFillTheBar() {
        val tall = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            setPixel(0, 20, Color.BLUE)
        }
        // A 100x140 bitmap cropped to its centre square keeps rows 20 to 119, so the blue pixel at
        // y 20 lands at (0, 0).
        val square = tall.cropCenterSquare(false)
        assertEquals(100 to 100, square.width to square.height)
        assertEquals(Color.BLUE, square.getPixel(0, 0))
        // Passing true instead leaves (0, 0) transparent.
        assertEquals(Color.TRANSPARENT, tall.cropCenterSquare(true).getPixel(0, 0))
        // Shifting by (5, 7) moves that pixel from (0, 0) to (5, 7).
        assertEquals(Color.BLUE, square.shiftBitmap(5f, 7f).getPixel(5, 7))

        val bar = Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)
            .createHungerBarBitmap(300f, Color.GREEN, 37, 1f, launcher.app)
        // Level 37 on a 300-pixel bar fills 300 × 0.37 = 111 pixels, so x 108 is green and x 112
        // is still empty.
        assertEquals(Color.GREEN, bar.getPixel(108, 10))
        assertEquals(Color.TRANSPARENT, bar.getPixel(112, 10))
    }
}
