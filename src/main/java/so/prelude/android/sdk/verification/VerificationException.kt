/*
 * Exception whose non-null message overrides and is passed to the base Exception.
 */
package so.prelude.android.sdk.verification

class VerificationException(override val message: String): Exception(message)
