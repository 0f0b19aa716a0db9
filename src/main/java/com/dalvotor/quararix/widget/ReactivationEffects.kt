/*
 * Turns a Reactivation's effect names into decoded drawable bitmaps and skips any name it does not
 * recognise.
 */
package com.dalvotor.quararix.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dalvotor.quararix.R

/**
 * Only these six exact uppercase names match, so "rain" or an unknown name gives null.
 */
private fun resourceOfEffect(effect: String, context: Context) : Bitmap? {
    return when (effect) {
        "RAIN" -> BitmapFactory.decodeResource(context.resources, R.drawable.rain)
        "SHINE" -> BitmapFactory.decodeResource(context.resources, R.drawable.shine)
        "DUST_CIRCLES" -> BitmapFactory.decodeResource(context.resources, R.drawable.dust_circles)
        "BROKEN_GLASS" -> BitmapFactory.decodeResource(context.resources, R.drawable.broken_glass)
        "NIGHT_SHINE" -> BitmapFactory.decodeResource(context.resources, R.drawable.night_shine)
        "SPOTLIGHT" -> BitmapFactory.decodeResource(context.resources, R.drawable.spotlight)
        else ->  null
    }
}

fun Reactivation.getDrawablesOfEffects(context: Context): List<Bitmap> {
    // mapNotNull drops the null entries, so the list keeps the order of effects but can be
    // shorter, and no effects give an empty list.
    return this.effects.mapNotNull { effect ->
         resourceOfEffect(effect, context)
    }
}
