/*
 * Stand-in for React Native's JavaScript side and native bridge, which cannot run on the JVM.
 * It answers Arguments.createArray/createMap with React Native's own pure-Java JavaOnlyArray and
 * JavaOnlyMap (Mockito's static mock, bound to the thread that creates this object), gives a
 * ReactApplicationContext an active instance whose RCTDeviceEventEmitter records what is emitted,
 * and hands out Promises that record how they were settled, as the JS app would see them.
 */
package com.dalvotor.quararix.stubs

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.mockito.MockedStatic
import org.mockito.Mockito

class JsSide(context: Context, private val active: Boolean = true) : AutoCloseable {
    /** Every event the native side emitted to JS, in order. */
    val events = mutableListOf<Pair<String, Any?>>()

    private val arguments: MockedStatic<Arguments> = Mockito.mockStatic(Arguments::class.java).apply {
        `when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
        `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
    }

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events += eventName to data
        }
    }

    val reactContext: ReactApplicationContext = object : ReactApplicationContext(context) {
        override fun hasActiveReactInstance() = active

        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) emitter as T
            else throw IllegalArgumentException("no JS module ${jsInterface.name}")
    }

    override fun close() = arguments.close()

    /** A Promise as JS holds it: settled once, with a value or a code and message. */
    class JsPromise : Promise {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var code: String? = null
        @Volatile var message: String? = null

        override fun resolve(value: Any?) = settle(value, null, null)
        override fun reject(code: String?, message: String?) = settle(null, code, message)
        override fun reject(code: String?, throwable: Throwable?) = settle(null, code, throwable?.message)
        override fun reject(code: String?, message: String?, throwable: Throwable?) = settle(null, code, message)
        override fun reject(throwable: Throwable) = settle(null, null, throwable.message)
        override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, null, throwable.message)
        override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, throwable?.message)
        override fun reject(code: String?, message: String?, userInfo: WritableMap) = settle(null, code, message)
        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
        @Deprecated("React Native deprecates it too")
        override fun reject(message: String) = settle(null, null, message)

        private fun settle(value: Any?, code: String?, message: String?) {
            check(!settled) { "promise settled twice" }
            this.value = value
            this.code = code
            this.message = message
            settled = true
        }
    }
}
