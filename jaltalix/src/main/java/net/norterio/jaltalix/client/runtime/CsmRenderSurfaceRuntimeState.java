package net.norterio.jaltalix.client.runtime;

import java.util.Properties;

/**
 * Dust and wetness of the model's surface (0..1) that the full pipeline shaders blend in, from
 * the debug settings file.
 */
public final class CsmRenderSurfaceRuntimeState {
    private static volatile float dustLevel;
    private static volatile float wetLevel;

    private CsmRenderSurfaceRuntimeState() {
    }

    static void apply(Properties debug) {
        dustLevel = level(debug.getProperty("dustLevel"));
        wetLevel = level(debug.getProperty("wetLevel"));
    }

    public static float getDustLevel() {
        return dustLevel;
    }

    public static float getWetLevel() {
        return wetLevel;
    }

    private static float level(String text) {
        try {
            float value = Float.parseFloat(text == null ? "" : text.trim());
            // Values are clamped to 0..1: "1.5" gives 1 and "-2" gives 0. NaN, infinities, missing
            // and unparsable text give 0.
            return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
        } catch (NumberFormatException e) {
            return 0.0F;
        }
    }
}
