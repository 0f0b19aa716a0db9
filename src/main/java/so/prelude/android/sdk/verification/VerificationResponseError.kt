/*
 * Serializable status and reason strings, both required, describing a failed verification
 * response.
 */
package so.prelude.android.sdk.verification

import kotlinx.serialization.Serializable

@Serializable
data class VerificationResponseError(val status: String, val reason: String)
