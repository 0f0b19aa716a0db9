/*
 * Checks that WidgetPickerTurboPackage offers only WidgetPickerModule. It also checks that
 * requestPinWidget resolves false until the launcher supports pinning, then resolves true with one
 * widget bound.
 */
package com.galvotia.widgetpicker

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.dalvotor.quararix.stubs.JsSide
import com.dalvotor.quararix.widget.QuararixWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetPickerTurboPackageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun packageGivesPickerModuleWhichPinsTheWidgetWhereTheLauncherCan() = JsSide(app).use { js ->
        val pkg = WidgetPickerTurboPackage()
        // An unknown module name gives null.
        assertNull(pkg.getModule("Other", js.reactContext))
        assertEquals(listOf("WidgetPickerModule"), pkg.reactModuleInfoProvider.reactModuleInfos.keys.toList())
        val module = pkg.getModule("WidgetPickerModule", js.reactContext) as WidgetPickerModule

        val refused = JsSide.JsPromise().also { module.requestPinWidget(it) }
        // The promise is read straight after the call, because the module resolves it
        // synchronously.
        assertEquals(false, refused.value)

        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        val pinned = JsSide.JsPromise().also { module.requestPinWidget(it) }
        assertEquals(true, pinned.value)
        // The accepted pin request binds exactly one widget id to the provider.
        assertEquals(1, manager.getAppWidgetIds(ComponentName(app, QuararixWidgetProvider::class.java)).size)
    }
}
