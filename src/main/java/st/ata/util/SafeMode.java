package st.ata.util;

/**
 * Settings of the safe mode, read from system properties: {@code st.ata.util.SafeMode.safeMode}
 * (true or false, default false), {@code st.ata.util.SafeMode.selector} (default "safemode") and
 * {@code st.ata.util.SafeMode.queryMode} (a bit set, default 8: list calendar recurrences).
 */
public final class SafeMode {

    private static final String PREFIX = SafeMode.class.getName() + ".";

    private SafeMode() {}

    /** Whether queries without the safe-mode override are refused. */
    public static boolean safeMode() {
        // Read on every call, so a changed property takes effect at once. Only "true", in any
        // case, turns it on.
        return Boolean.getBoolean(PREFIX + "safeMode");
    }

    /** The selector name whose ":0" term overrides safe mode. */
    public static String safeModeQuerySelector() {
        return System.getProperty(PREFIX + "selector", "safemode");
    }

    /** Query mode bits; bit 8 queues calendar recurrence instances. */
    public static int queryMode() {
        // A value that is not a number gives the default.
        return Integer.getInteger(PREFIX + "queryMode", 8).intValue();
    }
}
