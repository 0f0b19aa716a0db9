/*
 * Bridges the JavaScript app to the home-screen widgets through one preferences file,
 * "QuararixWidgetData". That file holds the API settings written by init and maps each widget id,
 * as a decimal string, to the quararix it shows. setActiveQuararixId writes that mapping and
 * emitWidgetAdded reads it. Changes reach the widgets only through update broadcasts to
 * QuararixWidgetProvider. A weakly held companion instance lets native code reach the module
 * without a React call, and events are dropped while no React instance is active.
 */
package com.dalvotor.quararix.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

class WidgetModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the module weakly so a static lookup does not keep it alive; instance is null before
     * the first construction, after invalidate, or once the module is collected.
     */
    companion object {
        private var _instance: WeakReference<WidgetModule>? = null
        val instance: WidgetModule?
            get() = _instance?.get()
    }

    // Initialize with QuararixWidgetData file
    private val sharedPreferences: SharedPreferences =
        reactContext.getSharedPreferences("QuararixWidgetData", Context.MODE_PRIVATE)

    init {
        // Each new module replaces the previous reference, so instance returns the most recently
        // created one.
        _instance = WeakReference(this)
    }

    override fun invalidate() {
        super.invalidate()
        // Cleared on teardown so instance returns null instead of a module whose bridge is gone.
        _instance = null
    }

    override fun getName(): String = "WidgetModule"

    private fun sendEvent(eventName: String, params: WritableMap) {
        // Events are dropped, not queued, so widget ids reported while JavaScript is not running
        // are never delivered.
        if (!reactContext.hasActiveReactInstance()) {
            return
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Example: ids [3, 5], where "5" already maps to a quararix, send widgetIds [3]; if every id
     * is assigned, the event still fires with an empty array.
     */
    fun emitWidgetAdded(widgetIds: IntArray) {
        Log.i("[QUARARIX-WIDGET]", "Emitting Widget Added Event for ${widgetIds.toList()}")

        // Only widget IDs with no stored quararix ID are reported, so already assigned widgets are
        // not announced again.
        val newWidgetIds = widgetIds
            .filter { sharedPreferences.getString(it.toString(), null) == null }
            .toIntArray()

        val arrayWidgetIds = Arguments.createArray()
        newWidgetIds.map { arrayWidgetIds.pushInt(it) }

        val params = Arguments.createMap().apply {
            putArray("widgetIds", arrayWidgetIds)
        }

        sendEvent("onWidgetAdded", params)
    }

    @ReactMethod
    fun init(
        apiBaseUrl: String,
        accessToken: String,
        environment: String,
        mugshotVersion: String,
        mugshotUrl: String
    ) {
        Log.i("[QUARARIX-WIDGET]", "init")
        // All five keys are written in one edit; a mugshot version that does not parse as an
        // integer, such as "v2", is stored as 0, and apply() writes asynchronously.
        sharedPreferences.edit()
            .putString("access_token", accessToken)
            .putString("api_base_url", apiBaseUrl)
            .putString("environment", environment)
            .putInt("mugshot_version", mugshotVersion.toIntOrNull() ?: 0)
            .putString("mugshot_url", mugshotUrl)
            .apply()
    }

    @ReactMethod
    fun setActiveQuararixId(activeQuararixId: String?) {
        Log.i("[QUARARIX-WIDGET]", "setActiveQuararixId ${activeQuararixId ?: "null"}")
        // A null id leaves every widget assignment unchanged.
        if (activeQuararixId === null) return

        // Get the widget IDs for quararix widgets
        val widgetIds = AppWidgetManager
            .getInstance(reactApplicationContext)
            .getAppWidgetIds(
                ComponentName(
                    reactApplicationContext,
                    QuararixWidgetProvider::class.java
                )
            )

        // With no widgets placed there is nothing to assign or refresh.
        if (widgetIds.isEmpty()) return

        // An unassigned widget reads as the string "empty", which the free-widget search below
        // matches on.
        class InstalledQuararixWidget(
            val widgetId: Int
        ) {
            val quararixId = sharedPreferences.getString(
                widgetId.toString(),
                "empty"
            )
        }

        val installedQuararixWidgets = widgetIds.map { InstalledQuararixWidget(it) }

        // If any widget already shows this quararix, no second widget is assigned to it.
        if (installedQuararixWidgets.any { it.quararixId == activeQuararixId }) return

        // Only the first free widget gets the quararix; if every widget is taken, nothing is stored
        // or refreshed.
        val emptyQuararixWidget = installedQuararixWidgets.firstOrNull { it.quararixId == "empty" }
            ?: return

        // Store the quararix ID associated with the widget ID
        sharedPreferences.edit().putString(
            emptyQuararixWidget.widgetId.toString(),
            activeQuararixId
        ).apply()

        // Call this to actually refresh it
        sendUpdateBroadcast(intArrayOf(emptyQuararixWidget.widgetId))
    }

    /**
     * Redraws every placed widget with one broadcast; with none placed, sendUpdateBroadcast sends
     * nothing.
     */
    @ReactMethod
    fun refreshWidgets() {
        // Get the widget IDs for quararix widgets
        val widgetIds = AppWidgetManager
            .getInstance(reactApplicationContext)
            .getAppWidgetIds(
                ComponentName(
                    reactApplicationContext,
                    QuararixWidgetProvider::class.java
                )
            )

        sendUpdateBroadcast(widgetIds)
    }

    @ReactMethod
    fun isWidgetInstalled(promise: Promise) {
        try {
            val widgetIds = AppWidgetManager
                .getInstance(reactApplicationContext)
                .getAppWidgetIds(
                    ComponentName(
                        reactApplicationContext,
                        QuararixWidgetProvider::class.java
                    )
                )

            // A failure while querying the widget manager rejects with code ERROR and the
            // exception's message.
            if (widgetIds.firstOrNull() != null) {
                promise.resolve(true)
            } else {
                // no widget is installed
                promise.resolve(false)
            }
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * The explicit intent carries the standard update action and exactly these ids, so only the
     * listed widgets are asked to redraw.
     */
    private fun sendUpdateBroadcast(widgetIds: IntArray) {
        if (widgetIds.isNotEmpty()) {
            val intent = Intent(reactContext, QuararixWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
            }
            reactContext.sendBroadcast(intent)
        }
    }
}
