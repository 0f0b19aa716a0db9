/*
 * Registers one native module with React Native. getModule builds a WidgetPickerModule only for
 * the exact name "WidgetPickerModule" and returns null for any other name. The info provider
 * describes the same class from its ReactModule annotation.
 */
package com.galvotia.widgetpicker

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import java.util.HashMap

class WidgetPickerTurboPackage : TurboReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
        if (name == "WidgetPickerModule") {
            WidgetPickerModule(reactContext)
        } else null

    /**
     * A class without a ReactModule annotation is skipped, so the returned map can be empty. The
     * last flag is true only if the class implements TurboModule.
     */
    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
        val moduleClasses: Array<Class<*>> = arrayOf(WidgetPickerModule::class.java)

        for (moduleClass in moduleClasses) {
            moduleClass.getAnnotation(ReactModule::class.java)?.run {
                // The key comes from the annotation's name and must equal the string that
                // getModule checks. Otherwise the module is listed but never built.
                moduleInfos[name] = ReactModuleInfo(
                    name,
                    moduleClass.name,
                    true,
                    needsEagerInit,
                    hasConstants,
                    isCxxModule,
                    TurboModule::class.java.isAssignableFrom(moduleClass)
                )
            }
        }
        moduleInfos
    }
}
