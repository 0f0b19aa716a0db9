/*
 * Drives the provider through the broadcasts Android sends over a widget's life (options changed,
 * deleted, disabled and boot) and checks either the visible result or the provider's private
 * state. field reads private fields by reflection, so renaming widgetMap, api or client breaks
 * these tests.
 */
package com.dalvotor.quararix.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import com.dalvotor.quararix.R
import io.ktor.client.HttpClient
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetLifecycleTest : ServerWorld() {

    /**
     * Unchecked cast: a wrong T only fails when the returned value is used.
     */
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun resizeRedrawsAtTheNewSize() {
        val id = launcher.add(200, 240)
        launcher.broadcastUpdate(id)
        assertTrue(launcher.waitFor { launcher.view(id) != null })
        assertEquals(200, launcher.bitmap(id, R.id.widget_text).width)

        val bigger = launcher.size(320, 400)
        // The new size is stored in the manager and also carried in the intent, as Android does.
        launcher.manager.updateAppWidgetOptions(id, bigger)
        launcher.deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, bigger))

        // The text bitmap follows the new width of 320.
        assertTrue(launcher.waitFor { launcher.bitmap(id, R.id.widget_text).width == 320 })
    }

    @Test
    fun deletingAWidgetForgetsItsQuararix() {
        record("q1", json("q1", 70, 40))
        val id = watch("q1")
        // Watching stores the quararix id in prefs under the widget id as a string, and deletion
        // removes that entry.
        assertEquals("q1", prefs.getString("$id", null))

        launcher.deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))

        assertNull(prefs.getString("$id", null))
    }

    @Test
    fun disablingClosesTheHeldApiClients() {
        record("q1", json("q1", 70, 40))
        watch("q1")
        // Exactly one WidgetUpdates is held, for the single watched widget.
        val held = field<Map<Int, WidgetUpdates>>(launcher.provider, "widgetMap").values.single()
        val client = field<HttpClient>(field<WidgetApi>(held, "api"), "client")
        assertTrue(client.isActive)

        // Disabling must cancel the held HTTP client and empty widgetMap.
        launcher.deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))

        assertFalse(client.isActive)
        assertTrue(field<Map<Int, WidgetUpdates>>(launcher.provider, "widgetMap").isEmpty())
    }

    @Test
    fun bootRefreshesEveryWidget() {
        val ids = listOf(launcher.add(), launcher.add())

        // The boot broadcast is implicit and reaches the provider through its manifest
        // registration. Both widgets watch nothing, so each ends on the first-time layout.
        launcher.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        assertTrue(launcher.waitFor { ids.all { launcher.view(it)?.id == R.id.layout_widget_first_time } })
    }
}
