package so.prelude.android.sdk

/**
 * Phone battery state as part of application signals.
 */
public enum class BatteryState {
    /**
     * Declaration order fixes ordinal values and compareTo results, so reordering entries changes
     * both.
     */
    UNSPECIFIED, UNKNOWN, UNPLUGGED, CHARGING, FULL;

    public companion object
}
