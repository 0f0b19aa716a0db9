package so.prelude.android.sdk

/**
 * A structure containing web platform-specific data as part of application feature vector data.
 */
public data class ApplicationWebPlatform(
    public val userAgent: String?,
    public val connectionType: String?,
    public val rtt: Int?,
    public val cookiesEnabled: Boolean?,
    public val indexedDbEnabled: Boolean?,
    public val localStorageEnabled: Boolean?,
    public val doNotTrack: String?,
    public val multiTouchDevice: Boolean?,
    public val mediaCapabilities: String?,
    public val maybeHeadless: Boolean?,
    public val pluginsDigest: String?,
    public val webGlEnabled: Boolean?,
) {
    /**
     * Every property is nullable, so any field may be absent. The empty companion allows
     * extensions called as ApplicationWebPlatform.name.
     */
    public companion object
}
