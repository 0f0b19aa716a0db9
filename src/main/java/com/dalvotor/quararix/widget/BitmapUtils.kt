package com.dalvotor.quararix.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.dalvotor.quararix.R
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Returns a new ARGB_8888 bitmap of the same size, clipped to a rounded rectangle. Pixels outside
 * the corners stay transparent and the receiver is unchanged.
 */
fun Bitmap.addRoundedCorners(
    cornerRadius: Float,
): Bitmap {
    val width = this.width
    val height = this.height

    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }

    val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
    val roundRectPath = Path().apply {
        addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    canvas.clipPath(roundRectPath)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return output
}

/**
 * The side is the shorter edge and the crop is centred, e.g. 100x140 gives y = 20 and 140x100
 * gives x = 20. Rounding uses 10% of the side, e.g. 10px. Null means not rounded.
 */
fun Bitmap.cropCenterSquare(rounded: Boolean?): Bitmap {
    val side: Int = min(this.width, this.height)
    val x: Int = (this.width - side) / 2
    val y: Int = max((this.height - side) / 2, 0)
    val croppedBitmap = Bitmap.createBitmap(this, x, y, side, side)

    return if (rounded == true) croppedBitmap.addRoundedCorners(side * 0.1f) else croppedBitmap
}

/**
 * Pixels shifted past the edges are lost and the uncovered area stays transparent.
 */
fun Bitmap.shiftBitmap(shiftX: Float, shiftY: Float): Bitmap {
    val shifted = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(shifted)
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    canvas.drawBitmap(this, shiftX, shiftY, null)

    return shifted
}

/**
 * The shader starts at the source's top-left, so a non-square input keeps its top-left
 * size-by-size area.
 */
fun Bitmap.cropToCircle(): Bitmap {
    val size = min(this.width, this.height)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(this@cropToCircle, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

    return output
}

/**
 * Places a 34dp circular avatar on a transparent w x h bitmap, 10dp from the left. For density 2,
 * h 200 and overlapping 20, top = 200 - 68 - 20 - 20 = 92.
 */
fun Bitmap.profile(
    density: Float, dimensions: Triple<Float, Float, Float>,
): Bitmap {
    val w = dimensions.first
    val h = dimensions.second
    val overlapping = dimensions.third

    val profileSize = (34 * density).toInt()
    val profileScaled = Bitmap.createScaledBitmap(this, profileSize, profileSize, true)

    val profileCircled = profileScaled.cropToCircle()

    val combined = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(combined)

    canvas.drawBitmap(profileCircled, 10 * density, h - profileSize - overlapping - (10 * density), null)

    return combined
}

/**
 * Draws into this bitmap in place and returns the same instance.
 */
fun Bitmap.createDefaultProfile(
    sizePx: Int, startColor: Int, endColor: Int, font: Pair<Float, Typeface?>, friendName: String?
): Bitmap {
    val canvas = Canvas(this)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // The gradient runs top to bottom along the vertical centre line.
    val size = sizePx.toFloat()
    paint.shader = LinearGradient(
        size * 0.5f, 0f, size * 0.5f, size, startColor, endColor, Shader.TileMode.CLAMP
    )
    paint.style = Paint.Style.FILL
    canvas.drawCircle((sizePx.toFloat() / 2), (sizePx.toFloat() / 2), (sizePx.toFloat() / 2), paint)

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    textPaint.apply {
        typeface = font.second
        textSize = font.first
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
    }
    // A null or empty name falls back to "!".
    val firstLetter = friendName?.firstOrNull()?.toString() ?: "!"
    val bounds = Rect()
    textPaint.getTextBounds(firstLetter, 0, firstLetter.length, bounds)
    // exactCenterY is negative for glyphs above the baseline, so subtracting it centres the glyph
    // on size / 2.
    val textCenterY: Float = bounds.exactCenterY()

    canvas.drawText(firstLetter, size / 2, (size / 2) - textCenterY, textPaint)

    return this
}

/**
 * Draw and crop images
 * @param images that will be combined
 * @param shiftDownFactor part of the width by which every image is shifted down
 * @param getBitmap function for getting the bitmap of an image
 */
fun Bitmap.combineImages(
    images: List<String>,
    shiftDownFactor: Float,
    getBitmap: (link: String) -> Bitmap?,
): Bitmap {
    val canvas = Canvas(this)
    // Every image gets the same downward offset, e.g. width 200 and factor 0.1 give 20px.
    val offsetY = this.width * shiftDownFactor

    images.forEach { image ->
        val bitmap = getBitmap(image) ?: return@forEach

        val correctedBitmap = bitmap.scaleBitmapToAspectRatio(canvas.width)

        //scale to canvas cause they could be different amount of mipmap
        val x = ((canvas.width.toFloat() - correctedBitmap.width) / 2)
        val y = ((canvas.height.toFloat() - correctedBitmap.height) / 2) + offsetY
        canvas.drawBitmap(correctedBitmap, x, y, null)
    }

    return this.cropCenterSquare(false)
}

/**
 * hungerSaturation is a percentage of maxWidth, rounded up and never below radius, so 0 still
 * draws a rounded stub. For example, 37 and 300 give 111.
 */
fun Bitmap.createHungerBarBitmap(
    maxWidth: Float, barColor: Int, hungerSaturation: Int, density: Float, context: Context
): Bitmap {
    val leftStroke = HUNGER_BAR_STROKE_WIDTH * density
    val top = leftStroke
    val bottom = context.resources.getDimensionPixelSize(R.dimen.bar_height_dp) - leftStroke

    val radius = RADIUS * density
    val fillWidth =
        max(
            ceil(hungerSaturation.toFloat().times(maxWidth).div(100)),
            radius,
        )

    val canvas = Canvas(this)
    val bar = RectF(leftStroke, top, fillWidth - leftStroke, bottom)

    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = barColor
        style = Paint.Style.FILL
    }

    //rounded stroke should be only when full
    val cornerRadius = getDynamicCornerRadius(maxWidth, fillWidth, radius)
    // Radii are x,y pairs clockwise from the top-left. The right corners' y radii are 0 unless the
    // fill nears full width.
    val radii = floatArrayOf(
        radius, radius, radius, cornerRadius, radius, cornerRadius, radius, radius
    )

    val path = Path().apply {
        addRoundRect(bar, radii, Path.Direction.CW)
    }
    canvas.drawPath(path, fillPaint)
    return this
}

fun Bitmap.createHungerBarBackground(maxWidth: Float, density: Float, context: Context): Bitmap {
    val bottom = context.resources.getDimensionPixelSize(R.dimen.bar_height_dp)
    val radius = 85 * density // force the background to always be rounded

    val strokeWidth = HUNGER_BAR_STROKE_WIDTH * density
    val canvas = Canvas(this)

    val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.black_30_alpha)
        style = Paint.Style.FILL
    }

    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white_50)
        style = Paint.Style.STROKE
        this.strokeWidth = strokeWidth // Set the stroke width
    }

    // Define bounds with inset for stroke, if needed
    val bounds = RectF(strokeWidth / 2, strokeWidth / 2, maxWidth - strokeWidth / 2, bottom - strokeWidth / 2)

    // Draw the rounded rectangle background
    canvas.drawRoundRect(bounds, radius, radius, backgroundPaint)

    // Draw the border (stroke)
    canvas.drawRoundRect(bounds, radius, radius, borderPaint)

    return this
}

fun Bitmap.scaleBitmapToAspectRatio(canvasWidth: Int): Bitmap {
    // The source's own aspect ratio is ignored: width is 1.75 times the canvas and height is width
    // / MUGSHOT_ASPECT_RATIO, e.g. 200 gives 350 x 761.
    val newWidth = (canvasWidth * 1.75).toInt()
    val newHeight = (newWidth / MUGSHOT_ASPECT_RATIO).toInt()

    return Bitmap.createScaledBitmap(this, newWidth, newHeight, true)
}

private fun getDynamicCornerRadius(
    widthPx: Float, fillWidth: Float, radius: Float
): Float {
    // Returns radius once fillWidth is within radius of widthPx, otherwise 0.
    return if (fillWidth >= widthPx - radius) radius else 0f
}
