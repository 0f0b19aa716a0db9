/*
 * Exposes the Google Play services App Set ID to JavaScript as "AppSetId". getAppSetId uses a
 * client created once per module instance and settles the caller's promise asynchronously.
 */
package com.quararix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdClient
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Task

class AppSetIdModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    private val client: AppSetIdClient = AppSet.getClient(reactContext)

    override fun getName(): String = "AppSetId"

    @ReactMethod
    fun getAppSetId(promise: Promise) {
        // The promise resolves with the ID string or rejects with code APP_SET_ID_ERROR and the
        // exception message.
        val task: Task<AppSetIdInfo> = client.appSetIdInfo
        task
            .addOnSuccessListener { info ->
                promise.resolve(info.id)
            }
            .addOnFailureListener { e ->
                promise.reject("APP_SET_ID_ERROR", e.message)
            }
    }
}
