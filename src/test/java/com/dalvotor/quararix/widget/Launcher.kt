package com.dalvotor.quararix.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Plays the launcher's part: adds widgets, sends the provider what Android sends it, shows its views. */
class Launcher {
    val app: Application = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager = AppWidgetManager.getInstance(app)
    private val component = ComponentName(app, QuararixWidgetProvider::class.java)
    private var nextId = 1

    /** A new home screen holds no widget, so no updater from an earlier test's launcher stays held. */
    init {
        deliver(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    }

    /** The provider instance Android registered from the manifest. */
    val provider: QuararixWidgetProvider
        get() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filterIsInstance<QuararixWidgetProvider>().single()

    fun add(widthDp: Int = 200, heightDp: Int = 240): Int {
        val id = nextId++
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(id, component, size(widthDp, heightDp))
        return id
    }

    fun size(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }

    /** What the system broadcasts to the provider when it wants widgets redrawn. */
    fun broadcastUpdate(vararg ids: Int) {
        app.sendBroadcast(Intent(app, QuararixWidgetProvider::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Android delivers each explicit widget broadcast to the onReceive of a new provider instance. */
    fun deliver(intent: Intent) {
        QuararixWidgetProvider().onReceive(app, intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    /** The widget's view measured and laid out at [widthDp] x [heightDp], as the home screen places it. */
    fun laidOut(id: Int, widthDp: Int, heightDp: Int): View {
        val density = app.resources.displayMetrics.density
        val (width, height) = (widthDp * density).toInt() to (heightDp * density).toInt()
        return view(id)!!.apply {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(0, 0, width, height)
        }
    }

    fun image(id: Int, viewId: Int) = view(id)?.findViewById<ImageView>(viewId)

    fun bitmap(id: Int, viewId: Int) = (image(id, viewId)!!.drawable as BitmapDrawable).bitmap

    fun visibility(id: Int, viewId: Int) = view(id)!!.findViewById<View>(viewId)!!.visibility

    /** Idles the main looper until [done] holds, for at most [millis]. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }
}
