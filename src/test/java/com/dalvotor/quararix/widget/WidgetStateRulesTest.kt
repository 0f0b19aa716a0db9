/*
 * Checks how love, hunger and death decide what a 200x240dp widget shows: the hunger bar and its
 * colour, the number of filled hearts, the alert badge and the centred text. Each case writes a
 * record, watches it on a new widget, and reads pixels and visibilities through shown.
 */
package com.dalvotor.quararix.widget

import android.graphics.Color
import android.view.View.GONE
import android.view.View.VISIBLE
import com.dalvotor.quararix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetStateRulesTest : ServerWorld() {
    /**
     * A filled heart is drawn in exactly this colour.
     */
    private val filledHeart = Color.rgb(230, 40, 80)

    private fun color(res: Int) = launcher.app.getColor(res)

    /** What a 200x240dp widget shows: bar colour (or null), filled hearts (or null), badge, centred text. */
    private fun shown(id: Int): List<Any?> {
        val bar = launcher.visibility(id, R.id.hunger_bar) == VISIBLE
        val hearts = launcher.visibility(id, R.id.hearts_container) == VISIBLE
        // The bar colour is sampled at (10, 40). Hearts are counted from four 40-pixel slots
        // sampled at x 20, 60, 100 and 140, at y 44.
        return listOf(
            if (bar) launcher.bitmap(id, R.id.hunger_bar_foreground).getPixel(10, 40) else null,
            if (hearts) (0..3).count { launcher.bitmap(id, R.id.hearts_container).getPixel(it * 40 + 20, 44) == filledHeart } else null,
            launcher.visibility(id, R.id.alert_badge),
            launcher.visibility(id, R.id.dead_text),
        )
    }

    @Test
    fun needsDecideTypeAndStage() {
        val bar1 = color(R.color.hunger_state_1_bar)
        val bar2 = color(R.color.hunger_state_2_bar)
        val bar3 = color(R.color.hunger_state_3_bar)
        // Read as cases: hunger 51 gives bar colour 1, 50 gives colour 2, and 27 gives colour 3
        // with the badge. When love is the lower value, hearts show instead: love 88 fills 3, 40
        // fills 2, and 0 fills none and raises the badge. With both at 89, neither shows and only
        // the centred text appears.
        val cases = listOf(
            Triple(70, 51, listOf(bar1, null, GONE, GONE)),
            Triple(70, 50, listOf(bar2, null, GONE, GONE)),
            Triple(70, 27, listOf(bar3, null, VISIBLE, GONE)),
            Triple(60, 60, listOf(bar1, null, GONE, GONE)),
            Triple(88, 100, listOf(null, 3, GONE, GONE)),
            Triple(40, 70, listOf(null, 2, GONE, GONE)),
            Triple(0, 70, listOf(null, 0, VISIBLE, GONE)),
            Triple(89, 89, listOf(null, null, GONE, VISIBLE)),
        )
        // Each case gets its own id (q0, q1 and so on) and its own new widget.
        cases.forEachIndexed { i, (love, hunger, expected) ->
            record("q$i", json("q$i", love, hunger))
            assertEquals("love $love, hunger $hunger", expected, shown(watch("q$i")))
        }
    }

    @Test
    fun deadQuararixShowsTheDeadLetterAndCentredText() {
        record("gone", json("gone", 10, 10, ""","diedAt":"2026-01-01T00:00:00Z""""))
        val id = watch("gone")
        // The dead-letter drawable replaces the mugshot, so the image reports that drawable's
        // intrinsic width of 64.
        assertEquals(64, launcher.image(id, R.id.stacked_images)!!.drawable.intrinsicWidth)
        assertEquals(listOf(null, null, GONE, VISIBLE), shown(id))
    }

    @Test
    fun wrongTokenOrMalformedReplyLeavesTheWidgetAsItWas() {
        // The record for broken is truncated JSON, while fine is valid but is requested only after
        // the token has been changed.
        record("broken", "{\"id\": \"broken\", ")
        record("fine", json("fine", 70, 40))
        val broken = launcher.add()
        val refused = launcher.add()
        launcher.broadcastUpdate(broken, refused)
        module.setActiveQuararixId("broken")
        // Re-initialising with a wrong token before selecting fine makes that fetch get refused.
        module.init(server.url, "wrong-token", "test", "3", "${server.url}/mugshots")
        module.setActiveQuararixId("fine")

        // The 1.5-second wait must run out with both widgets still on the first-time layout; any
        // change fails the test.
        assertFalse(launcher.waitFor(1500) { listOf(broken, refused).any { launcher.view(it)?.id != R.id.layout_widget_first_time } })
    }
}
