/*
 * Picks the mugshot image URL a widget should show, and checks with the server before it trusts a
 * hash. generateAndReturnValidMugshot starts from the high-quality hash. getValidMugshotFor
 * returns a URL at once if the hash is already marked reachable. Otherwise it reads a
 * "hash:millis" entry for this widget, screenshot type and quality to limit how often HEAD probes
 * run, records the new attempt, probes, and saves the result under the hash. If the probe fails or
 * the cooldown blocks it, it falls back once to the medium-quality hash. All state lives in the
 * "QuararixWidgetData" preferences, which the widget provider also edits.
 */
package com.dalvotor.quararix.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import io.sentry.android.core.SentryLogcatAdapter

import java.net.HttpURLConnection
import java.net.URL

class MugshotValidate(
    private val quararix: WidgetInterface,
    private val mugshotUrl: String,
    private val mugshotVersion: Int,
    context: Context
) {

    /**
     * Holds two kinds of entries: a reachability boolean keyed by the bare hash, and a
     * "hash:millis" string keyed by widget id, screenshot type and quality.
     */
    private val pref: SharedPreferences = context.getSharedPreferences("QuararixWidgetData", Context.MODE_PRIVATE)

    /**
     * Only a direct 200 answer to a HEAD request counts, because redirects are not followed. A
     * 3xx, a 404, a malformed URL or a timeout after 3 s all yield false, and any exception is
     * logged first.
     */
    private fun isUrlReachable(urlString: String): Boolean {
        return try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "HEAD"
                    connectTimeout = 3000
                    readTimeout = 3000
                    instanceFollowRedirects = false
                    connect()
                }
                connection.responseCode == 200
            } finally {
                // Runs in finally, so the connection is released even when connect or responseCode
                // throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("[Widget] - error", e.toString(), e)
            false
        }
    }

    private fun canRequestMugshot(
        which: Mugshots.Companion.EScreenshot,
        quality: String,
        hash: String
    ): Boolean {
        // Enum values print as their names, so widget id 7, QUARARIX and medium give
        // "mugshot_for_7_QUARARIX_medium".
        val prefKey = "mugshot_for_${quararix.id}_${which}_$quality"
        val timestampData = pref.getString(prefKey, null)

        // A missing or malformed entry means no probe has been recorded, so a probe is allowed.
        if (timestampData == null) {
            return true
        }

        val parts = timestampData.split(":")
        if (parts.size != 2) {
            return true
        }

        val existingHash = parts[0]
        val timestampMillis = parts[1].toLongOrNull() ?: return true

        // A different hash means the stored validity flag of the old hash is stale
        if (existingHash != hash) {
            pref.edit { remove(existingHash) }
            // The new hash has no attempt recorded against it, so it may be probed right away.
            return true
        }

        // Medium probes wait 4 hours and high probes wait 24 hours. For example, an entry stored
        // at time t lets a medium probe run again from t + 14,400,000 ms.
        val cooldown = if (quality == "medium") {
            14_400_000L
        } else {
            86_400_000L
        }

        // If the clock has moved behind the stored time, the difference is negative and probing
        // stays blocked.
        return System.currentTimeMillis() - timestampMillis >= cooldown
    }

    private fun isMugshotValid(hash: String): Boolean {
        return pref.getBoolean(hash, false)
    }

    private fun updateMugshotTimestamp(
        which: Mugshots.Companion.EScreenshot,
        quality: String,
        hash: String
    ) {
        val prefKey = "mugshot_for_${quararix.id}_${which}_$quality"
        val timestamp = System.currentTimeMillis()
        pref.edit { putString(prefKey, "$hash:$timestamp") }
    }

    private fun getValidMugshotFor(
        which: Mugshots.Companion.EScreenshot,
        isLowQuality: Boolean,
        shouldEnd: Boolean = false
    ): String? {
        // skipDefault is the inverse of isLowQuality. A high-quality request for a widget without
        // its own keys gets null and returns null. A low-quality request falls back to the
        // default-key hash.
        val hash = Mugshots.getHashOrDefault(
            quararix = quararix,
            which = which,
            isLowQuality = isLowQuality,
            skipDefault = !isLowQuality,
            mugshotVersion = mugshotVersion
        ) ?: return null

        val quality = if (isLowQuality) "medium" else "high"

        // Only a stored true skips the cooldown and the network. A stored false is ignored here,
        // so a failing hash is retried once its cooldown has passed.
        if (isMugshotValid(hash)) {
            return "$mugshotUrl/$hash"
        }

        // The fallback passes shouldEnd = true, so recursion goes at most one level deep.
        if (!canRequestMugshot(which, quality, hash)) {
            return when {
                shouldEnd -> null
                else -> getValidMugshotFor(which, isLowQuality = true, shouldEnd = true)
            }
        }

        // The timestamp is written before the probe, so a failed probe still starts the cooldown.
        updateMugshotTimestamp(which, quality, hash)

        val url = "$mugshotUrl/$hash"
        val isValid = isUrlReachable(url)

        pref.edit { putBoolean(hash, isValid) }

        if (isValid) {
            return url
        }

        return when {
            shouldEnd -> null
            else -> getValidMugshotFor(which, isLowQuality = true, shouldEnd = true)
        }
    }

    fun generateAndReturnValidMugshot(): List<String> {
        // The list holds zero or one URL.
        return listOfNotNull(getValidMugshotFor(Mugshots.Companion.EScreenshot.QUARARIX, isLowQuality = false, shouldEnd = false))
    }
}
