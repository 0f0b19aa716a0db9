package so.prelude.android.sdk.verification

/**
 * Receives the outcome of a verification.
 */
interface VerificationListener {
    fun onVerificationSuccess(code: String)
    /**
     * Failure carries no reason or code; only success passes a code.
     */
    fun onVerificationFailure()
}
