/*
 * Registers the widget module and the app-set-id module with React Native and contributes no view
 * managers.
 */
package com.quararix

import com.dalvotor.quararix.widget.WidgetModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands the app's native modules to React Native.
 */
class QuararixPackage : ReactPackage {
    /**
     * Each call builds new instances bound to the given context, and callers expect exactly one
     * WidgetModule in the list.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(WidgetModule(reactContext), AppSetIdModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
