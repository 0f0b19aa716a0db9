/*
 * Routes the system's widget broadcasts to one WidgetUpdates object per widget id. Regular
 * updates, option changes and boot completion all lead into onUpdate. onUpdate tells WidgetModule,
 * when an instance exists, and then creates or reuses the updater for each id before calling
 * update. onDeleted removes each id's entry from the shared "QuararixWidgetData" preferences.
 * onDisabled closes every updater and empties the shared map.
 */
package com.dalvotor.quararix.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.edit

import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.ConcurrentHashMap

class QuararixWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context?,
        manager: AppWidgetManager?,
        widgetIds: IntArray?
    ) {
        // Any null argument ends the update without logging.
        if (context == null) return
        if (manager == null) return
        if (widgetIds == null) return

        Log.i("[QUARARIX-WIDGET]", "Provider available widgets " + widgetIds.contentToString())

        // A missing WidgetModule instance is only logged, and the widgets are still updated.
        WidgetModule.instance?.emitWidgetAdded(widgetIds) ?: SentryLogcatAdapter.e("[QUARARIX-WIDGET]", "WidgetModule is null")

        for (appWidgetId in widgetIds) {
            Log.i("[QUARARIX-WIDGET]", "Provider onUpdate $appWidgetId")
            // Reuses the updater already held for this id; Android makes a new provider instance
            // for each broadcast, so the map is shared by all of them.
            widgetMap.getOrPut(appWidgetId) {
                WidgetUpdates(context, manager, appWidgetId)
            }.update()
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        widgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, manager, widgetId, newOptions)
        // An option change runs the full update path for this one id only.
        onUpdate(context, manager, intArrayOf(widgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        for (appWidgetId in appWidgetIds) {
            Log.i("Widget", "Widget with ID $appWidgetId deleted")
            val prefs = context.getSharedPreferences("QuararixWidgetData", Context.MODE_PRIVATE)
            // The entry removed is keyed by the bare id string, so id 42 removes "42".
            prefs.edit { remove(appWidgetId.toString()) }
        }
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)

        for (widgetUpdates in widgetMap.values) {
            // Each updater is closed before the map is cleared, so none is dropped while still
            // open.
            widgetUpdates.apiClose()
        }

        widgetMap.clear()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // super.onReceive has already dispatched the standard widget actions. Only boot completion
        // is handled here, and it reruns onUpdate for every id bound to this provider.
        if (Intent.ACTION_BOOT_COMPLETED == intent?.action) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context!!, QuararixWidgetProvider::class.java))
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    companion object {
        /**
         * The map lives in the companion object, so it persists across provider instances for as
         * long as the process runs. It is concurrent because broadcasts may touch it from
         * different calls. If the process ends, the next onUpdate rebuilds it.
         */
        private val widgetMap: MutableMap<Int, WidgetUpdates> = ConcurrentHashMap()
    }

}
