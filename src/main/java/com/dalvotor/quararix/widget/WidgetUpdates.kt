/*
 * Renders one home-screen app widget as bitmaps pushed through RemoteViews, based on data fetched
 * for the quararix that the widget watches. update() refreshes the API client from shared
 * preferences. It then shows a first-time layout when no quararix id is stored under the widget id;
 * otherwise it fetches widget info on an IO coroutine, parses it into the shared state field and
 * draws either the mugshot layout or a reactivation event. Nearly every drawing helper picks its
 * colors, text, font and visibility from getContent() and sizes its bitmaps from
 * getWidgetDimensionsInPixels(). Downloads run on Dispatchers.IO, while RemoteViews are built and
 * sent on Dispatchers.Main, so state must be assigned before drawing starts.
 */
package com.dalvotor.quararix.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.scale
import com.dalvotor.quararix.R
import io.ktor.client.call.body
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val HUNGER_BAR_STROKE_WIDTH = 1F

/**
 * Fixed mugshot ratio; changing it reshapes every rendered mugshot.
 */
const val MUGSHOT_ASPECT_RATIO = 0.45976096F

const val RADIUS = 18

const val SHIFT_DOWN_FACTOR = 0.35F

class WidgetUpdates(
    private val context: Context,
    private val manager: AppWidgetManager,
    private val widgetId: Int
) {
    /**
     * Uses the same preferences file that initApi reads; it holds the quararix id stored under each
     * widget id plus the mugshot URL and version.
     */
    private val pref: SharedPreferences = context.getSharedPreferences("QuararixWidgetData", Context.MODE_PRIVATE)
    /**
     * Stays null until both the access token and the base URL are present in preferences;
     * updateWithApi silently does nothing while it is null.
     */
    private var api: WidgetApi? = null
    /**
     * Null until a widget-info response has been parsed; while null, getContent reports NoQuararix
     * and every state-driven helper falls back to its default branch.
     */
    private var state: WidgetState? = null
    private val density: Float = context.resources.displayMetrics.density


    /**
     * Builds the client as early as possible; update() calls initApi again so that a token or URL
     * changed later is picked up.
     */
    init {
        initApi()
    }

    /**
     * Returns VISIBLE only when the current classification matches the requested type, so at most
     * one of the hunger bar and the heart row is shown.
     */
    private fun getVisibilityOf(which: EContentType): Int {
        return if (which == getContent().content) View.VISIBLE else View.GONE
    }

    /**
     * Classifies the state in priority order: reactivation, then dead, then happy, then whichever
     * need is lower. Example: love 70 and hunger 40 gives Hunger, because love >= hunger, and 40
     * falls in 28..50, so the stage is Two. Saturation 0, a negative value or anything above 100
     * falls through to stage Four. Every call draws a fresh random stage for Happy, so two calls
     * during one render can return different Happy stages.
     */
    private fun getContent(): ContentInfo {
        return state?.let { state ->
            state.reactivation?.let {
                return@getContent ContentInfo(EContentType.Reactivation, EContentStage.One)
            }

            if (state.isDead) {
                return@getContent ContentInfo(EContentType.Dead, EContentStage.One)
            }

            // Both needs must be strictly above 88; a value of exactly 88 still leads to the
            // hunger or love branch.
            if (state.loveSaturation > 88 && state.hungerSaturation > 88) {
                return@getContent ContentInfo(EContentType.Happy, EContentStage.entries.random())
            }

            // When the two saturations are equal, Hunger wins.
            val isHunger = state.loveSaturation >= state.hungerSaturation
            val type = if (isHunger) EContentType.Hunger else EContentType.Love
            val saturation = if (isHunger) state.hungerSaturation else state.loveSaturation

            val stage = when {
                saturation in 51..100 -> EContentStage.One
                saturation in 28..50 -> EContentStage.Two
                saturation in 1..27 -> EContentStage.Three
                else -> EContentStage.Four
            }

            ContentInfo(type, stage)

        } ?: ContentInfo(EContentType.NoQuararix, EContentStage.One)
    }

    /**
     * The factor is passed to combineImages when the mugshot layers are stacked; the four listed
     * evolution stages get 0.25 and every other stage, or a null state, gets SHIFT_DOWN_FACTOR.
     */
    private fun getShiftDownFactor(): Float {
        return when (state?.evolutionStage) {
            "EVO01_B", "EVO02_K1", "EVO03_K2", "EVO04_K3" -> 0.25f
            else -> SHIFT_DOWN_FACTOR
        }
    }

    private fun getColor(color: Int): Int {
        return ContextCompat.getColor(context, color)
    }

    /**
     * Returns early and leaves any existing client untouched if either preference is missing or
     * empty. Otherwise it creates the client once and reconfigures that same instance on later
     * calls instead of replacing it.
     */
    private fun initApi() {
        val token = pref.getString("access_token", null)
        val baseUrl = pref.getString("api_base_url", null)
        if (token.isNullOrEmpty() || baseUrl.isNullOrEmpty()) {
            return
        }

        val currentApi = api
        if (currentApi == null) {
            api = WidgetApi(baseUrl, token)
        } else {
            currentApi.updateConfig(baseUrl, token)
        }
    }

    /**
     * Entry point for a refresh. It returns immediately because all drawing work is launched in a
     * coroutine.
     */
    fun update() {

        initApi()

        // The quararix this widget shows is stored under the widget id written as a decimal string.
        val watchingQuararix = pref.getString(widgetId.toString(), null)

        if (watchingQuararix != null) {
            val mugshotBaseUrl = pref.getString("mugshot_url", null) ?: "https://cdn.example"
            // Defaults to 0 when no mugshot version has been saved.
            val version = pref.getInt("mugshot_version", 0)

            Log.i("[QUARARIX-WIDGET]", "[$widgetId] - updateWithApi: $watchingQuararix")
            updateWithApi(watchingQuararix, mugshotBaseUrl, version)

        } else {
            Log.i("[QUARARIX-WIDGET]", "[$widgetId] - udpateNoQuararix")
            updateNoQuararix()
        }
    }

    /**
     * Launches on a fresh IO scope; any exception is only printed, so the widget keeps whatever it
     * showed before.
     */
    private fun updateNoQuararix() {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                updateToDefaultPlus()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Releases the client's resources if one was created; nothing else in this class closes it.
     */
    fun apiClose() {
        api?.close()
    }

    /**
     * Runs on the main thread because it builds RemoteViews and updates the widget. With a null
     * state, getContent gives NoQuararix, so the gradient is the happy stage-one pair and the text
     * uses the no-quararix string at 32sp.
     */
    private suspend fun updateToDefaultPlus() = withContext(Dispatchers.Main) {
        val views = RemoteViews(context.packageName, R.layout.widget_first_time)
        updateBackground(views)

        // Only the width is needed here; the text bitmap's height then follows from the number of
        // wrapped lines.
        val (widgetWidth, _, _) = getWidgetDimensionsInPixels()

        val text = getText()
        val textAsImage = createTextBitmap(text, widgetWidth.toFloat())
        views.setImageViewBitmap(R.id.widget_text, textAsImage)

        views.setDeeplinkIntent(R.id.layout_widget_first_time,"screen/contacts", context, widgetId)

        manager.updateAppWidget(widgetId, views)
    }

    /**
     * The whole fetch, parse and draw runs in a single IO coroutine. A missing client ends it
     * silently, and any thrown exception is printed without updating the widget.
     */
    private fun updateWithApi(quararixId: String, mugshotBaseUrl: String, version: Int) {
        val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {
            try {
                val response = api?.getWidgetInfo(quararixId) ?: return@launch
                val bodyJson = response.body<String>()

                val localState = WidgetState.init(quararixId, bodyJson, mugshotBaseUrl, version, context)
                // Stored in the field before drawing because every helper reads the field through
                // getContent rather than taking the state as a parameter.
                state = localState

                // A reactivation event takes the place of the normal mugshot layout entirely.
                if (localState.reactivation == null) {
                    updateWithMugshot(quararixId, localState)

                } else {
                    updateWithReactivation(localState.reactivation)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called on the IO dispatcher. The friend photo and each layer image are downloaded one after
     * another through getBitmapFromUrl before the main-thread step builds the views.
     */
    private suspend fun updateWithMugshot(quararixId: String, state: WidgetState) {
        val (width, height, _) = getWidgetDimensionsInPixels()

        val friendProfile = getBitmapFromUrl(state.friendProfileUrl)
        val urls = state.images

        // A transparent canvas of the full widget size that combineImages draws the downloaded
        // layers into.
        val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
        val composedImage = bitmap.combineImages(urls, getShiftDownFactor()) { url -> getBitmapFromUrl(url) }

        withContext(Dispatchers.Main) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)

            syncAllElements(composedImage, views, friendProfile)

            views.setDeeplinkIntent(R.id.layout_widget, "$quararixId/", context, widgetId)
            manager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * Composes the event image at the size of the downloaded background rather than the widget
     * size. If that download fails or does not decode, it falls back to the first-time layout.
     */
    private suspend fun updateWithReactivation(reactivation: Reactivation) {
        val dimensions = getWidgetDimensionsInPixels()

        val background = getBitmapFromUrl(reactivation.backgroundImage) ?: return updateToDefaultPlus()
        val effects = reactivation.getDrawablesOfEffects(context)

        // The output keeps the source image's size, and each effect is scaled to that same size so
        // the overlays line up with it at the origin.
        val finalBitmap = Bitmap.createBitmap(background.width, background.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalBitmap)

        canvas.drawBitmap(background.cropCenterSquare(true), 0f, 0f, null)

        // Effects are drawn in list order, so later effects cover earlier ones.
        for (effect in effects) {
            val scaledEffect = effect.scale(background.width, background.height, true)
            canvas.drawBitmap(scaledEffect, 0f, 0f, null)
        }

        withContext(Dispatchers.Main) {
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            // Passes false for the dead flag because a reactivation is never drawn as dead here.
            views.updateStackedImages(dimensions, finalBitmap, false, density)

            // With a reactivation present, updateText places the event text in the dead_text view.
            updateText(views)
            manager.updateAppWidget(widgetId, views)
        }
    }

    /**
     * RemoteViews replays its actions in the order they were added, so where two helpers set
     * alert_badge visibility, the later call wins. updateHeartRow runs after updateHungerBar.
     */
    private fun syncAllElements(
        widgetBitmap: Bitmap,
        views: RemoteViews,
        friendProfile: Bitmap?
    ) {
        val dimensions = getWidgetDimensionsInPixels()
        updateStackedImages(views, widgetBitmap)
        updateProfile(views, dimensions, friendProfile)
        updateBackground(views)
        updateHungerBar(views)
        updateText(views)
        updateHeartRow(views)
    }

    /**
     * Builds a 34dp square default avatar from the gradient colors and the friend's name. For
     * example, at density 3 this is 102 px. The default is replaced whenever a downloaded photo
     * exists and its profile() call returns a bitmap.
     */
    private fun updateProfile(views: RemoteViews, dimensions: Triple<Float, Float, Float>, bitmap: Bitmap?) {
        val profileWH = (34 * density).toInt()
        val profile = Bitmap.createBitmap(profileWH, profileWH, Bitmap.Config.ARGB_8888)

        val startColor = getColor(R.color.profile_state_1_start)
        val endColor = getColor(R.color.profile_state_1_end)

        val fontConfig = getFontConfig(true)

        var finalProfile = profile.createDefaultProfile(profileWH, startColor, endColor, fontConfig, state?.friendName)

        bitmap?.profile(density, dimensions)?.let { photoProfile ->
            finalProfile = photoProfile
        }

        views.setImageViewBitmap(R.id.profile_image, finalProfile)
    }

    private fun updateStackedImages(views: RemoteViews, widgetBitmap: Bitmap) {
        val dimensions = getWidgetDimensionsInPixels()
        views.updateStackedImages(dimensions, widgetBitmap, state?.isDead ?: false, density)
    }

    /**
     * Blocking network call, which the shown code only invokes from IO coroutines. A null URL or
     * an IOException gives null, and BitmapFactory also returns null for data it cannot decode.
     * Other exceptions, such as a non-HTTP URL failing the cast, reach the caller's catch.
     */
    private fun getBitmapFromUrl(url: String?): Bitmap? {
        if (url == null) return null

        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream

            BitmapFactory.decodeStream(input)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Only an explicit true selects the 18sp profile font; false and null both use the size for
     * the current classification, where Love and Hunger get 19sp. The sp value goes through
     * applyDimension, so it follows the user's font-size setting.
     */
    private fun getFontConfig(isProfile: Boolean? = false): Pair<Float, Typeface?> {
        val (fontSizeSp, fontFamilyRes) = if (isProfile == true) {
            18f to R.font.nunito_black
        } else {
            when (getContent().content) {
                EContentType.Dead -> 36f to R.font.playball_regular
                EContentType.Happy -> 32f to R.font.nunito_black
                EContentType.NoQuararix -> 32f to R.font.nunito_black
                EContentType.Reactivation -> 16f to R.font.nunito_black
                else -> 19f to R.font.nunito_black
            }
        }

        val fontSizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            fontSizeSp,
            context.resources.displayMetrics
        )

        val fontTypeface = ResourcesCompat.getFont(context, fontFamilyRes)

        return fontSizePx to fontTypeface
    }

    /**
     * Wraps the text to the given width and draws each line centered with a colored outline. When
     * no height is given, the bitmap is exactly as tall as the wrapped lines.
     */
    private fun createTextBitmap(
        text: String,
        width: Float,
        height: Float? = null
    ): Bitmap {
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            val (fontSize, fontType) = getFontConfig()

            typeface = fontType
            textSize = fontSize
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            setShadowLayer(0.5f, 0f, 0.5f, Color.argb(140, 0, 0, 0))
        }

        // Copies the fill paint so the typeface, size and alignment match, then drops the shadow
        // and draws a 1sp outline in the stroke color.
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            set(fillPaint)
            clearShadowLayer()
            style = Paint.Style.STROKE
            color = getColor(R.color.stroke_color)
            strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                1f,
                context.resources.displayMetrics
            )
        }

        val lines = mutableListOf<String>()
        var index = 0

        while (index < text.length) {
            // breakText returns how many characters from index fit within the width. Example: with
            // "Feed me now" and room for 8 characters, nextIndex is 8, which lands on 'n'. The
            // last space before it is at 7, so the first line is "Feed me" and the next starts at
            // 8.
            var nextIndex = index + fillPaint.breakText(text, index, text.length, true, width, null)

            // Break at the last space that still fits instead of inside a word
            if (nextIndex < text.length && text[nextIndex] != ' ') {
                val lastSpace = text.lastIndexOf(' ', nextIndex - 1)
                if (lastSpace > index) {
                    nextIndex = lastSpace
                }
            }

            val line = text.substring(index, nextIndex)
            lines.add(line.trim())

            // Adding one skips the space the line was broken at.
            index = nextIndex + 1
        }

        // Full line height from the font metrics, used to size the bitmap when no height is given.
        val lineHeight = fillPaint.fontMetrics.run { bottom - top }

        val bitmap = Bitmap.createBitmap(
            width.toInt(),
            (height ?: (lineHeight * lines.size)).toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        lines.forEachIndexed { i, line ->
            val y = (i + 1) * -fillPaint.fontMetrics.top
            // The outline is drawn first so the white fill paints over its inner half.
            canvas.drawText(line, width / 2, y, strokePaint)
            canvas.drawText(line, width / 2, y, fillPaint)
        }

        return bitmap
    }

    /**
     * Maps the classification to a start and end color resource pair. Dead and Reactivation share
     * the dead colors, and NoQuararix always has stage One, so it always gets the first happy pair.
     */
    private fun getGradient(): Pair<Int, Int> {
        val (startColor, endColor) = when (getContent().content) {
            EContentType.Dead, EContentType.Reactivation -> R.color.dead_state_1_start to R.color.dead_state_1_end
            EContentType.Happy, EContentType.NoQuararix -> {
                when (getContent().stage) {
                    EContentStage.One -> R.color.happy_state_1_start to R.color.happy_state_1_end
                    EContentStage.Two -> R.color.happy_state_2_start to R.color.happy_state_2_end
                    EContentStage.Three -> R.color.happy_state_3_start to R.color.happy_state_3_end
                    EContentStage.Four -> R.color.happy_state_4_start to R.color.happy_state_4_end
                }
            }
            EContentType.Love -> {
                when (getContent().stage) {
                    EContentStage.One -> R.color.love_state_1_start to R.color.love_state_1_end
                    EContentStage.Two -> R.color.love_state_2_start to R.color.love_state_2_end
                    EContentStage.Three -> R.color.love_state_3_start to R.color.love_state_3_end
                    EContentStage.Four -> R.color.love_state_4_start to R.color.love_state_4_end
                }
            }
            EContentType.Hunger -> {
                when (getContent().stage) {
                    EContentStage.One -> R.color.hunger_state_1_start to R.color.hunger_state_1_end
                    EContentStage.Two -> R.color.hunger_state_2_start to R.color.hunger_state_2_end
                    EContentStage.Three -> R.color.hunger_state_3_start to R.color.hunger_state_3_end
                    EContentStage.Four -> R.color.hunger_state_4_start to R.color.hunger_state_4_end
                }
            }
        }

        return getColor(startColor) to getColor(endColor)
    }

    /**
     * Returns whether the background is radial, plus the center as fractions of width and height.
     * Dead centers the glow in the middle, and Love or Hunger at stage Four place it at the top
     * center. Every other case uses the linear gradient.
     */
    private fun getRadialGradient(): Triple<Boolean, Float, Float> {
        var values = Triple(false, 0f, 0f)

        when (getContent().content) {
            EContentType.Dead -> {
                values = Triple(true, 0.5f, 0.5f)
            }

            EContentType.Happy, EContentType.NoQuararix, EContentType.Reactivation -> {}

            EContentType.Love, EContentType.Hunger -> {
                when (getContent().stage) {
                    EContentStage.One, EContentStage.Two, EContentStage.Three -> {}
                    EContentStage.Four -> {
                        values = Triple(true, 0.5f, 0f)
                    }
                }
            }
        }

        return values
    }

    /**
     * Reactivation text comes from the parsed event rather than resources and is empty if the
     * event has none.
     */
    private fun getText(): String {
        return when (getContent().content) {
            EContentType.Dead -> context.getString(R.string.widget_dead)

            EContentType.Happy -> {
                when (getContent().stage) {
                    EContentStage.One -> context.getString(R.string.widget_happy_stage_one)
                    EContentStage.Two -> context.getString(R.string.widget_happy_stage_two)
                    EContentStage.Three -> context.getString(R.string.widget_happy_stage_three)
                    EContentStage.Four -> context.getString(R.string.widget_happy_stage_four)
                }
            }

            EContentType.NoQuararix -> context.getString(R.string.widget_no_quararix)

            EContentType.Reactivation -> {
                state?.reactivation?.text ?: ""
            }

            EContentType.Love -> {
                when (getContent().stage) {
                    EContentStage.One -> context.getString(R.string.widget_love_stage_one)
                    EContentStage.Two -> context.getString(R.string.widget_love_stage_two)
                    EContentStage.Three -> context.getString(R.string.widget_love_stage_three)
                    EContentStage.Four -> context.getString(R.string.widget_love_stage_four)
                }
            }

            EContentType.Hunger -> {
                when (getContent().stage) {
                    EContentStage.One -> context.getString(R.string.widget_hunger_stage_one)
                    EContentStage.Two -> context.getString(R.string.widget_hunger_stage_two)
                    EContentStage.Three -> context.getString(R.string.widget_hunger_stage_three)
                    EContentStage.Four -> context.getString(R.string.widget_hunger_stage_four)
                }
            }
        }
    }

    /**
     * Chooses by stage only, without checking the content type.
     */
    private fun getHungerBarColor(): Int {
        return when (getContent().stage) {
            EContentStage.One -> getColor(R.color.hunger_state_1_bar)
            EContentStage.Two -> getColor(R.color.hunger_state_2_bar)
            EContentStage.Three -> getColor(R.color.hunger_state_3_bar)
            EContentStage.Four -> getColor(R.color.hunger_state_3_bar)
        }
    }

    /**
     * Width comes from the minimum width and height from the maximum height, both in dp scaled by
     * density. The third value is half the height surplus over the width, used as top padding. A
     * null bundle gives 500dp for both, while a missing key reads as 0. Example: 150dp wide and
     * 200dp tall at density 2 gives 300 px, 400 px and (200 - 150) / 2 = 25dp, which is 50 px.
     */
    private fun getWidgetDimensionsInPixels(): Triple<Float, Float, Float> {
        val options = manager.getAppWidgetOptions(widgetId)

        val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ?: 500
        val maxHeightDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) ?: 500
        val paddingTopDp = maxOf((maxHeightDp - minWidthDp) / 2, 0)

        return Triple(minWidthDp * density, maxHeightDp * density, paddingTopDp * density)
    }

    /**
     * Hunger bar and badge visibility follow the Hunger classification. The bar is 55% of the
     * widget width and starts 10dp below the computed top padding. The background and fill are
     * shifted by the same amount so they stay aligned.
     */
    private fun updateHungerBar(views: RemoteViews) {
        val (viewWidth, viewHeight, paddingTop) = getWidgetDimensionsInPixels()
        val visibility = getVisibilityOf(EContentType.Hunger)

        views.setViewVisibility(R.id.hunger_bar, visibility)
        views.setViewVisibility(R.id.alert_badge, visibility)

        val foregroundColor = getHungerBarColor()
        // Example: a 300 px wide widget gives a 165 px bar, and the badge offset passed below is
        // 300 × 0.45 / 2 = 67.5 px.
        val hungerBarWidth = viewWidth - (viewWidth * 0.45f)
        val hungerBarTopPadding = paddingTop + (10 * density)
        val value = state?.hungerSaturation ?: 0

        val bitmapWidth = hungerBarWidth.toInt()
        val bitmapHeight = viewHeight.toInt()
        val foreground = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        val hungerBar = foreground.createHungerBarBitmap(hungerBarWidth, foregroundColor, value, density, context)

        var background = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        background = background.createHungerBarBackground(hungerBarWidth, density, context)
        background = background.shiftBitmap(0f, hungerBarTopPadding)

        val shiftedHungerBar = hungerBar.shiftBitmap(0f, hungerBarTopPadding)

        if (getContent().content == EContentType.Hunger) {
            val badge = getAlertBadge(views, (viewWidth * 0.45f) / 2, hungerBarTopPadding)
            views.setImageViewBitmap(R.id.alert_badge, badge)
        }

        views.setImageViewBitmap(R.id.hunger_bar_background, background)
        views.setImageViewBitmap(R.id.hunger_bar_foreground, shiftedHungerBar)
    }

    /**
     * Draws the icon on a transparent bitmap the size of the widget, aligned with the right side
     * of the row it marks. The icon is as tall as the heart row for Love and as tall as the bar
     * otherwise. It sets badge visibility to shown only for Love or Hunger at stage Three or Four.
     * It returns null if the drawable cannot be loaded.
     */
    private fun getAlertBadge(
        views: RemoteViews,
        alertBadgeX: Float,
        alertBadgeY: Float
    ): Bitmap? {
        val alertIcon = ContextCompat.getDrawable(context, R.drawable.alert_icon) ?: return null

        val (widgetWidth, widgetHeight) = getWidgetDimensionsInPixels()
        val visibility = when (getContent().content) {
            EContentType.Love,
            EContentType.Hunger -> {
                when (getContent().stage) {
                    EContentStage.One -> View.GONE
                    EContentStage.Two -> View.GONE
                    EContentStage.Three -> View.VISIBLE
                    EContentStage.Four -> View.VISIBLE
                }
            }

            else -> View.GONE
        }

        views.setViewVisibility(R.id.alert_badge, visibility)

        val size = if (getContent().content == EContentType.Love) {
            context.resources.getDimensionPixelSize(R.dimen.hearts_height_dp)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.bar_height_dp)
        }

        val alertLayout = Bitmap.createBitmap(widgetWidth.toInt(), widgetHeight.toInt(), Bitmap.Config.ARGB_8888)
        val alertCanvas = Canvas(alertLayout)

        // Example: width 300, density 2, x 67.5 and size 40 give right = 300 - (67.5 - 20) = 252.5
        // and left = 212.5, both truncated to integers for the bounds.
        val left = widgetWidth - size - (alertBadgeX - (10 * density))
        val top = alertBadgeY
        val right = widgetWidth - (alertBadgeX - (10 * density))
        val bottom = size + alertBadgeY

        alertIcon.setBounds(
            left.toInt(),
            top.toInt(),
            right.toInt(),
            bottom.toInt(),
        )

        alertIcon.draw(alertCanvas)

        return alertLayout
    }

    /**
     * Renders the text on a full-widget-size bitmap and then places it in one of two image views.
     * A reactivation uses dead_text shifted by 1.6 times the padding. Dead or Happy uses dead_text
     * shifted by the padding. Everything else uses widget_text below the bar or the heart row.
     */
    private fun updateText(views: RemoteViews) {
        val (widgetWidth, widgetHeight, paddingTop) = getWidgetDimensionsInPixels()

        val text = getText()
        val textAsImage = createTextBitmap(text, widgetWidth, widgetHeight)

        val top = when (getContent().content) {
            // Hunger text clears the bar height plus 2dp; every other non-centered case clears the
            // heart row height.
            EContentType.Hunger -> context.resources.getDimension(R.dimen.bar_height_dp) + (2 * density)
            else -> context.resources.getDimension(R.dimen.hearts_height_dp)
        }

        val isPassedOut = state?.isDead == true

        val isCenter = isPassedOut || getContent().content == EContentType.Happy
        val isReactivation = state?.reactivation != null

        // Checked first, so a reactivation wins over the dead and happy placements. Example: 50 px
        // of padding shifts the event text down by 80 px.
        if (isReactivation) {
            val eventText = textAsImage.shiftBitmap(0f, paddingTop * 1.6f)
            views.setImageViewBitmap(R.id.dead_text, eventText)
            views.setViewVisibility(R.id.widget_text, View.GONE)
            views.setViewVisibility(R.id.dead_text, View.VISIBLE)

        } else if (isCenter) {
            val topShift = textAsImage.shiftBitmap(0f, paddingTop)
            views.setImageViewBitmap(R.id.dead_text, topShift)

            views.setViewVisibility(R.id.widget_text, View.GONE)
            views.setViewVisibility(R.id.dead_text, View.VISIBLE)
        } else {
            val bottomShift = textAsImage.shiftBitmap(0f, top + paddingTop)
            views.setImageViewBitmap(R.id.widget_text, bottomShift)
            views.setViewVisibility(R.id.dead_text, View.GONE)
            views.setViewVisibility(R.id.widget_text, View.VISIBLE)
        }
    }

    /**
     * Draws the translucent bar track with a 1dp white outline, narrower than the widget by the
     * given padding. The rectangle is inset by half the stroke width so the outline stays inside
     * the bitmap. Its height is the bar dimension, not the bitmap height.
     */
    private fun createHungerBarBackground(horizontalPadding: Float): Bitmap {
        val (viewWidth, viewHeight) = getWidgetDimensionsInPixels()
        val adjustedHeight = context.resources.getDimensionPixelSize(R.dimen.bar_height_dp)

        val cornerRadius = 85 * density

        val strokeWidth = HUNGER_BAR_STROKE_WIDTH * density
        val actualViewWidth = viewWidth - horizontalPadding

        val bitmap = Bitmap.createBitmap(actualViewWidth.toInt(), viewHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Fill paint
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.black_30_alpha)
            style = Paint.Style.FILL
        }

        // Stroke paint
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.white_50)
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
        }

        val halfStroke = strokeWidth / 2

        val rectF = RectF(
            halfStroke, // left
            halfStroke, // top
            actualViewWidth - halfStroke, // right
            adjustedHeight - halfStroke  // bottom
        )

        // Draw fill
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, fillPaint)

        // Draw stroke on top
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, strokePaint)

        return bitmap
    }

    /**
     * Draws the filled part of the bar in proportion to hungerSaturation. barColor is a color
     * resource id, resolved here through getColor.
     */
    private fun createHungerBarBitmap(barColor: Int, horizontalPadding: Float): Bitmap {
        val (_, viewHeight) = getWidgetDimensionsInPixels()

        val strokeWidth = HUNGER_BAR_STROKE_WIDTH * density
        val adjustedHeight = context.resources.getDimensionPixelSize(R.dimen.bar_height_dp)
        val cornerRadius = RADIUS * density

        val workingColor = getColor(barColor)
        val viewWidth = getWidgetDimensionsInPixels().first - horizontalPadding
        // The fill is never narrower than the corner radius. Example: 165 px wide at saturation 40
        // gives 66 px, and saturation 0 gives 18dp, which is 36 px at density 2.
        val targetWidth = ceil((viewWidth * (state?.hungerSaturation ?: 0) / 100f)).coerceAtLeast(cornerRadius)

        val bitmap = Bitmap.createBitmap(viewWidth.toInt(), viewHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Create the rectangle for the bar
        val rect = RectF(strokeWidth, strokeWidth, targetWidth - strokeWidth, adjustedHeight - strokeWidth)

        // Paint for the bar fill
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = workingColor
            style = Paint.Style.FILL
        }

        val dynamicCornerRadius = getDynamicCornerRadius(viewWidth, targetWidth, cornerRadius)

        // Create path and add round rect with custom corner radii
        val path = Path()
        // Each corner takes an x and y radius. The left corners are always rounded; the right
        // corners keep their x radius but use the dynamic y radius, so the right end is square
        // when that radius is 0.
        val radii = floatArrayOf(
            cornerRadius, cornerRadius, // top-left
            cornerRadius, dynamicCornerRadius, // top-right
            cornerRadius, dynamicCornerRadius, // bottom-right
            cornerRadius, cornerRadius  // bottom-left
        )

        path.addRoundRect(rect, radii, Path.Direction.CW)

        // Draw the path
        canvas.drawPath(path, paint)

        return bitmap
    }

    /**
     * Shows four hearts with one fewer filled at each stage, from three at stage One to none at
     * stage Four. The container is visible only for Love. The row spans 80% of the widget width,
     * and each heart is centered in its equal slot.
     */
    private fun updateHeartRow(views: RemoteViews) {
        val (widgetWidth, widgetHeight, paddingTop) = getWidgetDimensionsInPixels()

        val visibility = getVisibilityOf(EContentType.Love)
        views.setViewVisibility(R.id.hearts_container, visibility)

        val actualWidgetWidth = widgetWidth - (widgetWidth * 0.2f)

        val bitmap = Bitmap.createBitmap(actualWidgetWidth.toInt(), widgetHeight.toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val hearts: List<Boolean> = when (getContent().stage) {
            EContentStage.One -> listOf(true, true, true, false)
            EContentStage.Two -> listOf(true, true, false, false)
            EContentStage.Three -> listOf(true, false, false, false,)
            EContentStage.Four -> listOf(false, false, false, false)
        }

        val activeHeart = BitmapFactory.decodeResource(context.resources, R.drawable.heart_filled)
        val emptyHeart = BitmapFactory.decodeResource(context.resources, R.drawable.heart_empty)

        val spacing = actualWidgetWidth / hearts.size
        val offsetX = 0f
        val offsetY = paddingTop + (10 * density)
        val heartSize = context.resources.getDimensionPixelSize(R.dimen.hearts_height_dp)

        hearts.forEachIndexed { index, isActive ->
            val resBitmap = if (isActive) activeHeart else emptyHeart
            // Example: 300 px width gives a 240 px row and a 60 px slot; with 40 px hearts, x is
            // 10, 70, 130 and 190.
            val x = offsetX + (index * spacing) + ((spacing - heartSize) / 2f)

            val scaledBitmap = resBitmap.scale(heartSize, heartSize, true)
            canvas.drawBitmap(scaledBitmap, x, offsetY, null)
        }

        if (getContent().content == EContentType.Love) {
            val badge = getAlertBadge(views, 20 * density, offsetY)
            views.setImageViewBitmap(R.id.alert_badge, badge)
        }

        views.setImageViewBitmap(R.id.hearts_container, bitmap)
    }

    /**
     * Fills a widget-size bitmap with the gradient for the current classification and passes it
     * through cropCenterSquare before it is set on the background view.
     */
    private fun updateBackground(views: RemoteViews) {
        val (widgetWidth, widgetHeight) = getWidgetDimensionsInPixels()

        val (startColor, endColor) = getGradient()
        val (isRadial, startX, startY) = getRadialGradient()

        var shader: Shader = if (isRadial) {
            // The fractions from getRadialGradient become pixels, with a radius of half the
            // height. Example: a dead quararix on 300 × 400 px gives center (150, 200) and radius
            // 200. The linear case runs diagonally from the top-left to the bottom-right.
            val startX = startX * widgetWidth
            val startY = startY * widgetHeight
            val radius = widgetHeight * 0.5f

            RadialGradient(startX, startY, radius, startColor, endColor, Shader.TileMode.CLAMP)

        } else {
            LinearGradient(0f, 0f, widgetWidth, widgetHeight, startColor, endColor, Shader.TileMode.CLAMP)
        }

        var bitmap = Bitmap.createBitmap(widgetWidth.toInt(), widgetHeight.toInt(), Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)
        val paint = Paint().apply { this.shader = shader }

        canvas.drawRect(0f, 0f, widgetWidth, widgetHeight, paint)

        bitmap = bitmap.cropCenterSquare(true)

        views.setImageViewBitmap(R.id.widget_background_gradient, bitmap)
    }

    // Rounds the right end of the bar only once it nearly reaches the full width
    private fun getDynamicCornerRadius(maxWidth: Float, progressWidth: Float, radius: Float): Float {
        // Example: max 165 px and radius 36 px set the threshold at 129. A 132 px fill gets the
        // full radius, and a 99 px fill gets 0.
        return if (progressWidth >= maxWidth - radius) radius else 0f
    }

}
