/*
 * Checks the mugshot naming rules: which keys a quararix record yields, how compress turns them
 * into a versioned name, and the default keys. It also checks how MugshotValidate chooses between
 * the high- and medium-quality files on the server, remembering its choice in shared preferences.
 */
package com.dalvotor.quararix.widget

import com.dalvotor.quararix.widget.Mugshots.Companion.EScreenshot
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MugshotRulesTest : ServerWorld() {
    /**
     * Record q1 from ServerWorld.json: one worn item with timestamp 7, at stage EVO02_K1.
     */
    private val record = Json.decodeFromString<WidgetInterface>(json("q1", 70, 40))
    private val stage = Mugshots.convertStageToUUID("EVO02_K1").single()

    /**
     * The two boolean arguments are always opposite here, choosing the medium or the high hash for
     * version 3.
     */
    private fun hash(medium: Boolean) = Mugshots.getHashOrDefault(record, EScreenshot.QUARARIX, medium, !medium, 3)!!
    private fun url(medium: Boolean) = "${server.url}/mugshots/${hash(medium)}"
    private fun validate() = MugshotValidate(record, "${server.url}/mugshots", 3, launcher.app).generateAndReturnValidMugshot()

    @Test
    fun missingHighQualityFallsBackToMediumUntilTheCooldownEnds() {
        // With no files on the server, validate finds no mugshot.
        assertEquals(emptyList<String>(), validate())

        store("mugshots/${hash(true)}", png(MUGSHOT))
        // Prefs are cleared so that validate looks again instead of reusing what the previous call
        // recorded.
        prefs.edit().clear().commit()
        assertEquals(listOf(url(true)), validate())

        store("mugshots/${hash(false)}", png(MUGSHOT))
        // Once the high file has been chosen, adding the medium file changes nothing.
        assertEquals(listOf(url(true)), validate())

        // An entry naming the medium hash under the high-quality key is honoured: the medium URL
        // is returned even though the high file exists.
        prefs.edit()
            .putString("mugshot_for_q1_QUARARIX_high", "${hash(false)}:0").commit()
        assertEquals(listOf(url(false)), validate())
    }

    @Test
    fun keysOfARecordAreItsItemsTimestampSumAndStage() {
        // The keys are the item ids, then the timestamp sum (7) written as a UUID-shaped string,
        // then the stage UUID.
        assertEquals(
            listOf("730ce5ec-8a09-47d8-b06a-d44a992eb5b8", "00000000-0000-0000-0000-000000000007", stage),
            Mugshots.getKeysOfMugshot(record, EScreenshot.QUARARIX),
        )
        // A null record yields no keys, and the stage NONE converts the same as a null stage.
        assertEquals(emptyList<String>(), Mugshots.getKeysOfMugshot(null, EScreenshot.QUARARIX))
        assertEquals("6d656469-756d-0000-0000-000000000000", Mugshots.convertStringToUUID("medium").single())
        assertEquals(Mugshots.convertStageToUUID(null), Mugshots.convertStageToUUID("NONE"))
    }

    @Test
    fun compressIsOrderFreeVersionedAndMarksMediumQuality() {
        val keys = Mugshots.getKeysOfMugshot(record, EScreenshot.QUARARIX)
        // A null medium flag behaves like false, and the order of the keys does not change the
        // name.
        val high = Mugshots.compress(keys, false, 3)!!
        assertEquals(high, Mugshots.compress(keys.reversed(), null, 3))
        assertEquals("v3_", high.take(3))
        // The name is "v3_" followed by 64 characters, none of them +, / or =.
        assertEquals(3 + 64, high.length)
        assertTrue(high.drop(3).none { it in "+/=" })
        assertNotEquals(high, Mugshots.compress(keys, true, 3))
        // With version 1 and a single key, the part after the prefix is 22 characters long.
        assertEquals(3 + 22, Mugshots.compress(listOf(stage), false, 1)!!.length)
        // A null key or an empty list gives null, while a key that is not a UUID throws.
        assertNull(Mugshots.compress(listOf(null), false, 3))
        assertNull(Mugshots.compress(emptyList(), false, 3))
        assertThrows(IllegalArgumentException::class.java) { Mugshots.compress(listOf("abc"), false, 3) }
    }

    @Test
    fun defaultsNameTheDefaultItemsWithOneTimestampEach() {
        // The QUARARIX defaults at stage EVO02_K1 are four keys, and the last one is the stage
        // UUID. The third, with dashes and leading zeros removed, is the hex of twice the constant
        // shown.
        val defaults = Mugshots.getDefaultKeys(EScreenshot.QUARARIX, "EVO02_K1")!!
        assertEquals(4, defaults.size)
        assertEquals((2 * 1744213006335L).toString(16), defaults[2].replace("-", "").trimStart('0'))
        assertEquals(stage, defaults[3])
        // PUPU has no default keys.
        assertNull(Mugshots.getDefaultKeys(EScreenshot.PUPU))
    }
}
