package com.quararix

import android.os.Looper
import com.dalvotor.quararix.R
import com.dalvotor.quararix.stubs.JsSide
import com.dalvotor.quararix.widget.ServerWorld
import com.dalvotor.quararix.widget.WidgetModule
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReactNativeModulesTest : ServerWorld() {
    /**
     * single() fails unless exactly one AppSetIdModule is among the modules.
     */
    private val appSetId get() = modules.filterIsInstance<AppSetIdModule>().single()

    /**
     * Returns the promise even if it has not settled within the wait, so its fields may still be
     * null.
     */
    private fun promise(call: (JsSide.JsPromise) -> Unit) = JsSide.JsPromise().also {
        call(it)
        launcher.waitFor(5000) { it.settled }
    }

    @Test
    fun packageHandsBothModulesToReactNative() {
        val pkg = QuararixPackage()
        // List equality also fixes the order in which the package returns the modules.
        assertEquals(listOf("WidgetModule", "AppSetId"), pkg.createNativeModules(js.reactContext).map { it.name })
        assertEquals(0, pkg.createViewManagers(js.reactContext).size)
    }

    @Test
    fun initStoresSettingsWithVersionAsNumber() {
        module.init("https://api.test", "tok", "staging", "12", "https://cdn.test")
        assertEquals(listOf("https://api.test", "tok", "staging", "https://cdn.test"),
            listOf("api_base_url", "access_token", "environment", "mugshot_url").map { prefs.getString(it, null) })
        // The version string "12" is kept as the int 12; the non-numeric "v2" below is stored as
        // 0.
        assertEquals(12, prefs.getInt("mugshot_version", -1))
        module.init("https://api.test", "tok", "staging", "v2", "https://cdn.test")
        assertEquals(0, prefs.getInt("mugshot_version", -1))
    }

    @Test
    fun activeQuararixGoesToTheFirstFreeWidgetOnce() {
        module.setActiveQuararixId("q1")
        // With no widgets yet, setting an id writes no key named by a widget number.
        assertTrue(prefs.all.keys.none { it.toIntOrNull() != null })

        record("q1", json("q1", 70, 40))
        val taken = launcher.add()
        prefs.edit().putString("$taken", "other").commit()
        val free = launcher.add()
        val spare = launcher.add()
        // Clearing and setting again gives q1 to the first widget with no stored value. Taken
        // holds "other", so free gets q1 and spare stays empty.
        module.setActiveQuararixId(null)
        module.setActiveQuararixId("q1")
        assertEquals(listOf("other", "q1", null), listOf(taken, free, spare).map { prefs.getString("$it", null) })
        assertTrue(launcher.waitFor { launcher.view(free)?.id == R.id.layout_widget })

        // Setting the same id again claims no second widget.
        module.setActiveQuararixId("q1")
        assertNull(prefs.getString("$spare", null))
        prefs.edit().putString("$spare", "third").commit()
        // Every widget is now taken, so q4 is stored nowhere.
        module.setActiveQuararixId("q4")
        assertTrue(prefs.all.values.none { it == "q4" })
    }

    @Test
    fun refreshAndInstalledSeeEveryWidget() {
        assertEquals(false, promise { module.isWidgetInstalled(it) }.value)
        val ids = listOf(launcher.add(), launcher.add())
        assertEquals(true, promise { module.isWidgetInstalled(it) }.value)

        module.refreshWidgets()
        // Runs work posted to the main looper before the layouts are checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(launcher.waitFor { ids.all { launcher.view(it)?.id == R.id.layout_widget_first_time } })
    }

    @Test
    fun widgetAddedEventNamesOnlyWidgetsWithoutQuararix() {
        val watching = launcher.add()
        prefs.edit().putString("$watching", "q1").commit()
        val fresh = launcher.add()

        // Only fresh is reported, because watching already holds an id.
        launcher.broadcastUpdate(watching, fresh)

        val (name, params) = js.events.single()
        assertEquals("onWidgetAdded", name)
        val ids = (params as JavaOnlyMap).getArray("widgetIds")!!
        assertEquals(listOf(fresh), (0 until ids.size()).map { ids.getInt(it) })
    }

    @Test
    fun widgetAddedEventNeedsAnActiveReactInstance() {
        // The old JsSide is closed first because it releases its static Arguments mock, and
        // Mockito allows only one static mock of a class per thread.
        module.invalidate()
        js.close()
        js = JsSide(launcher.app, active = false)
        module = QuararixPackage().createNativeModules(js.reactContext).filterIsInstance<WidgetModule>().single()

        launcher.broadcastUpdate(launcher.add())

        assertEquals(emptyList<Any>(), js.events)
    }

    @Test
    fun appSetIdResolvesTheIdOrRejects() {
        val id = promise { appSetId.getAppSetId(it) }
        assertTrue((id.value as String).isNotEmpty())

        // Swaps the private client for one whose task fails, which drives the rejection path.
        AppSetIdModule::class.java.getDeclaredField("client").apply { isAccessible = true }
            .set(appSetId, AppSetIdClient { Tasks.forException(IllegalStateException("no services")) })
        val failed = promise { appSetId.getAppSetId(it) }
        assertEquals("APP_SET_ID_ERROR" to "no services", failed.code to failed.message)
    }
}
