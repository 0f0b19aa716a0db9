/*
 * Holds the parsed snapshot that one widget draws for a quararix: both saturation levels, the
 * evolution stage, mugshot layer URLs, a death flag, friend details and any reactivation event.
 * init decodes the JSON response leniently, then passes the decoded data to MugshotValidate for
 * the image list before copying fields across.
 */
package com.dalvotor.quararix.widget

import android.content.Context
import kotlinx.serialization.json.Json

data class WidgetState(
    val quararixId: String,
    val loveSaturation: Int,
    val hungerSaturation: Int,
    val evolutionStage: String,
    val images: List<String>,
    val isDead: Boolean,
    val friendName: String?,
    val friendProfileUrl: String?,
    val reactivation: Reactivation?,
) {
    companion object {
        /**
         * quararixId is passed through unchanged rather than read from the body.
         */
        fun init(quararixId: String, responseBody: String, mugshotUrl: String, mugshotVersion: Int, context: Context): WidgetState {
            // Unknown keys are skipped, so extra response fields do not fail decoding.
            val json = Json {
                ignoreUnknownKeys = true
                coerceInputValues = true // Prevents NPE by using default values when null is received
            }
            // A malformed body throws a serialization exception out of init to its caller.
            val widgetInterface = json.decodeFromString<WidgetInterface>(responseBody)
            val mugshotList = MugshotValidate(widgetInterface, mugshotUrl, mugshotVersion, context).generateAndReturnValidMugshot()

            // Missing evolution stage falls back to "EVO00_P". The quararix counts as dead whenever
            // diedAt is present.
            return WidgetState(
                quararixId,
                widgetInterface.loveLevel,
                widgetInterface.hungerLevel,
                widgetInterface.evolutionStageV2 ?: "EVO00_P",
                mugshotList,
                widgetInterface.diedAt != null,
                widgetInterface.friend?.name,
                widgetInterface.friend?.profilePictureUrl,
                widgetInterface.reactivation
            )
        }
    }
}
