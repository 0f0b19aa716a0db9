/*
 * Helpers that set up a widget's RemoteViews. One makes a tap open an app deeplink through a
 * per-widget PendingIntent. The other shows either a given bitmap or a fixed dead-letter image.
 */
package com.dalvotor.quararix.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews

import com.dalvotor.quararix.R

private fun getLinks(link: String): Uri {
    return Uri.parse("quararix:///${link}")
}

private fun getIntent(deeplink: String): Intent {
    return Intent(Intent.ACTION_VIEW, getLinks(deeplink)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

fun RemoteViews.setDeeplinkIntent(layoutId: Int, deeplink: String, context: Context, widgetId: Int) {
    val pendingIntent = PendingIntent.getActivity(
        context,
        widgetId,
        getIntent(deeplink),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    this.setOnClickPendingIntent(layoutId, pendingIntent)
}

fun RemoteViews.updateStackedImages(
    dimensions: Triple<Float, Float, Float>,
    bitmap: Bitmap,
    isDead: Boolean,
    density: Float
) {
    val (height, _, _) = dimensions
    if (isDead) {
        val horizontalPadding = (20 * density).toInt()
        // Only height is read: a height of 200 moves the image 50 pixels down, and the side
        // padding is 20 scaled by density.
        val verticalOffset = (height * 0.25).toInt()

        this.setViewPadding(
            R.id.stacked_images,
            horizontalPadding,
            verticalOffset,
            horizontalPadding,
            0
        )
        this.setImageViewResource(R.id.stacked_images, R.drawable.dead_letter)
    } else {
        // Resets the padding so a view that was shown as dead loses its offset.
        this.setViewPadding(R.id.stacked_images, 0, 0, 0, 0)
        this.setImageViewBitmap(R.id.stacked_images, bitmap)
    }
}
