package app.perf;

/**
 * Shared defaults: monitoring off by default, a version string and log tag.
 */
public final class PerfConstants {
    public static final Boolean DEFAULT_ENABLED = false;
    public static final String VERSION = "20.1.1";
    public static final String LOG_TAG = "FIREPERF";
}
