package net.norterio.jaltalix.client.runtime;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import jaltalix.DebugLog;
import jaltalix.ModConfig;
import net.norterio.jaltalix.core.GraphPipelineManager;

/**
 * The client's runtime state: the one graph pipeline, the render frame counter, and the runtime
 * state classes fed from the config and the debug settings file.
 */
public final class CsmClientRuntime {
    /**
     * Atomic so readers on other threads see the current serial without locking.
     */
    private static final AtomicLong FRAME_SERIAL = new AtomicLong();
    private static GraphPipelineManager pipeline;

    private CsmClientRuntime() {
    }

    /**
     * Synchronized lazy creation, so at most one pipeline exists even if two threads ask first.
     */
    public static synchronized GraphPipelineManager graphPipeline() {
        if (pipeline == null) {
            pipeline = new GraphPipelineManager();
        }
        return pipeline;
    }

    public static long renderFrameSerial() {
        return FRAME_SERIAL.get();
    }

    /** Called once per game frame (the host ticks once before each frame it renders). */
    public static void nextFrame() {
        FRAME_SERIAL.incrementAndGet();
    }

    public static void applyConfig(ModConfig config) {
        CsmRenderModeRuntimeState.apply(config);
        CsmRainRuntimeState.apply(config);
    }

    /** Reads the debug settings file (missing or unreadable: everything off) into the states and DebugLog. */
    public static void applyDebugSettings(Path file) {
        Properties debug = DebugLog.read(file);
        DebugLog.use(debug);
        CsmRainRuntimeState.apply(debug);
        CsmRenderDebugRuntimeState.apply(debug);
        CsmRenderSurfaceRuntimeState.apply(debug);
    }

    /**
     * Missing keys and unparsable values read as 0, and surrounding spaces are ignored. The debug
     * views treat 0 as off.
     */
    static int intSetting(Properties debug, String key) {
        try {
            return Integer.parseInt(debug.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
