/*
 * Gives the JS side one promise-based method that asks the home screen launcher to pin the app's
 * widget. The promise is resolved with a boolean within the same call rather than later.
 */
package com.galvotia.widgetpicker

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.dalvotor.quararix.widget.QuararixWidgetProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = "WidgetPickerModule")
class WidgetPickerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "WidgetPickerModule"

    /**
     * Asks the launcher to pin the app's widget. Resolves false where the launcher can't pin.
     */
    @ReactMethod
    fun requestPinWidget(promise: Promise) {
        val manager = AppWidgetManager.getInstance(reactApplicationContext)
        val provider = ComponentName(reactApplicationContext, QuararixWidgetProvider::class.java)
        // The && short-circuits, so requestPinAppWidget is only called where pinning is supported.
        // A false from the launcher itself is passed to JS unchanged.
        promise.resolve(
            manager.isRequestPinAppWidgetSupported &&
                manager.requestPinAppWidget(provider, null, null)
        )
    }
}
