/*
 * Holds two debug mode numbers in volatile statics. Each apply call sets both of them from the
 * debug properties, and the getters return the last values applied.
 */
package net.norterio.jaltalix.client.runtime;

import java.util.Properties;

/**
 * Debug views of the full pipeline shaders (0 = off), from the debug settings file.
 */
public final class CsmRenderDebugRuntimeState {
    private static volatile int normalDebugMode;
    private static volatile int shadowDebugMode;

    private CsmRenderDebugRuntimeState() {
    }

    static void apply(Properties debug) {
        // A missing or non-integer key reads as 0 through intSetting.
        normalDebugMode = CsmClientRuntime.intSetting(debug, "normalDebugMode");
        shadowDebugMode = CsmClientRuntime.intSetting(debug, "shadowDebugMode");
    }

    public static int getNormalDebugMode() {
        return normalDebugMode;
    }

    public static int getShadowDebugMode() {
        return shadowDebugMode;
    }
}
