/*
 * A short run of the app's parts as their hosts start them, against the app server stand-in
 * (start it first, see README). Robolectric plays Android; this class plays the launcher and the
 * JS app, prints what the modules answer and what is sent to JS, and writes the widget as the
 * home screen shows it to target/widget.png. Not a test: run it with
 *   mvn -B test -Dtest=WidgetExample [-Dexample.url=...] [-Dexample.token=...] [-Dexample.quararix=...]
 */
package com.dalvotor.quararix.example

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dalvotor.quararix.R
import com.dalvotor.quararix.stubs.JsSide
import com.dalvotor.quararix.widget.Launcher
import com.dalvotor.quararix.widget.WidgetModule
import com.facebook.react.bridge.NativeModule
import com.galvotia.widgetpicker.WidgetPickerModule
import com.galvotia.widgetpicker.WidgetPickerTurboPackage
import com.quararix.AppSetIdModule
import com.quararix.QuararixPackage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetExample {
    private val url = System.getProperty("example.url", "http://127.0.0.1:8080")
    private val token = System.getProperty("example.token", "sample-token")
    private val quararixId = System.getProperty("example.quararix", "sample-quararix")

    @Test
    fun run() {
        val launcher = Launcher()
        val widthDp = 200
        val heightDp = 240
        val widget = launcher.add(widthDp, heightDp)
        JsSide(launcher.app).use { js ->
            val modules: List<NativeModule> = QuararixPackage().createNativeModules(js.reactContext) +
                listOfNotNull(WidgetPickerTurboPackage().getModule("WidgetPickerModule", js.reactContext))
            val widgets = modules.filterIsInstance<WidgetModule>().single()
            launcher.broadcastUpdate(widget)
            fun ask(what: String, call: (JsSide.JsPromise) -> Unit) = JsSide.JsPromise().also { promise ->
                call(promise)
                launcher.waitFor(5000) { promise.settled }
                println("$what -> ${promise.value ?: "rejected ${promise.code}: ${promise.message}"}")
            }

            widgets.init(url, token, "example", "1", "$url/mugshots")
            println("init($url, ...) stored")
            ask("isWidgetInstalled") { widgets.isWidgetInstalled(it) }
            widgets.setActiveQuararixId(quararixId)
            println("setActiveQuararixId($quararixId) done")
            ask("AppSetId.getAppSetId") { modules.filterIsInstance<AppSetIdModule>().single().getAppSetId(it) }
            ask("WidgetPickerModule.requestPinWidget") { modules.filterIsInstance<WidgetPickerModule>().single().requestPinWidget(it) }

            val drawn = launcher.waitFor(15_000) { launcher.view(widget)?.id == R.id.layout_widget }
            println(if (drawn) "widget $widget shows $quararixId" else "widget $widget stayed on its first-time layout")
            js.events.forEach { (name, params) -> println("event to JS: $name $params") }
            widgets.invalidate()
        }

        val view = launcher.laidOut(widget, widthDp, heightDp)
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val out = File("target/widget.png")
        out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("home screen view written to ${out.absolutePath}")
    }
}
