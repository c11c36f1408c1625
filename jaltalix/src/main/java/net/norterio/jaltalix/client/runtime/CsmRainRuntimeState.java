/*
 * Keeps the rain settings in volatile statics. apply(ModConfig) sets only the on/off switch,
 * apply(Properties) sets only the quality and the debug mode, so a config save and a debug file
 * reload never overwrite each other's fields. The runtime status is written back through
 * setRuntimeStatus and read like the other values.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Properties;

import jaltalix.ModConfig;

/**
 * Rain switch from the config, requested quality and debug view from the debug settings file,
 * and the status the renderer last reported.
 */
public final class CsmRainRuntimeState {
    private static volatile boolean rainEnabled = true;
    private static volatile String requestedRainQuality = ModConfig.RAIN_QUALITY_FAST;
    private static volatile int debugMode;
    private static volatile String runtimeStatus = "";

    private CsmRainRuntimeState() {
    }

    static void apply(ModConfig config) {
        rainEnabled = config.isRainActive();
    }

    static void apply(Properties debug) {
        // Ultra only when rainQuality, trimmed, equals the ultra constant ignoring case; a
        // missing, blank or any other value falls back to fast.
        requestedRainQuality = ModConfig.RAIN_QUALITY_ULTRA.equalsIgnoreCase(debug.getProperty("rainQuality", "").trim())
                ? ModConfig.RAIN_QUALITY_ULTRA : ModConfig.RAIN_QUALITY_FAST;
        // intSetting returns 0 for a missing or non-integer rainDebugMode.
        debugMode = CsmClientRuntime.intSetting(debug, "rainDebugMode");
    }

    public static boolean isRainEnabled() {
        return rainEnabled;
    }

    public static String getRequestedRainQuality() {
        return requestedRainQuality;
    }

    public static int getDebugMode() {
        return debugMode;
    }

    public static void setRuntimeStatus(String status) {
        // Null is stored as the empty string, so getRuntimeStatus never returns null.
        runtimeStatus = status != null ? status : "";
    }

    public static String getRuntimeStatus() {
        return runtimeStatus;
    }
}
