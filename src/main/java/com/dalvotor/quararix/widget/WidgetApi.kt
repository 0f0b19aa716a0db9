/*
 * Fetches widget data from a backend with Ktor and authenticates with a bearer token. The base URL
 * and token can change, so updateConfig can point an existing instance elsewhere. Each later
 * getWidgetInfo call builds its URL and header from the values current at that time. One HTTP
 * client is created per instance and kept until close is called.
 */
package com.dalvotor.quararix.widget

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.headers
import io.sentry.android.core.SentryLogcatAdapter

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

class WidgetApi(
    private var apiBaseUrl: String,
    private var accessToken: String
) {
    private val client = HttpClient(Android)

    fun updateConfig(apiBaseUrl: String, accessToken: String) {
        this.apiBaseUrl = apiBaseUrl
        this.accessToken = accessToken
    }

    /**
     * Any exception but a cancellation is logged and turned into null; a cancellation is rethrown.
     * A response that does come back is returned whatever its status.
     */
    suspend fun getWidgetInfo(quararixId: String): HttpResponse? {
        try {
            // With base B and id 7, the request goes to B/v1/widget/android?quararixId=7.
            val urlString = "$apiBaseUrl/v1/widget/android?quararixId=$quararixId"

            return client.get(urlString) {
                headers {
                    bearerAuth(accessToken)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation reaches the caller and is not logged as a
            // failure.
            throw e
        } catch (e: Exception) {
            SentryLogcatAdapter.e("[WidgetApi]", "Error fetching widget info for quararixId: $quararixId", e)

            // After the full exception is logged, a second line adds the status for HTTP errors or
            // the message for I/O and other failures.
            when (e) {
                is ClientRequestException -> {
                    SentryLogcatAdapter.e("[WidgetApi]", "Client error: ${e.response.status}")
                }
                is ServerResponseException -> {
                    SentryLogcatAdapter.e("[WidgetApi]", "Server error: ${e.response.status}")
                }
                is IOException -> {
                    SentryLogcatAdapter.e("[WidgetApi]", "Network error: ${e.message}")
                }
                else -> {
                    SentryLogcatAdapter.e("[WidgetApi]", "Unexpected error: ${e.message}")
                }
            }
        }

        return null
    }

    /**
     * A failure while closing is logged as a warning and not rethrown.
     */
    fun close() {
        try {
            client.close()
        } catch (e: Exception) {
            SentryLogcatAdapter.w("[WidgetApi]", "Failed to close", e)
        }
    }
}
