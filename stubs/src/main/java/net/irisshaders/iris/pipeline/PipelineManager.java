package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.Iris;

/**
 * Stand-in for Iris's pipeline manager (Iris is not served): the pipeline of the active shader
 * pack, built on first use on the render thread, or null when no pack is active.
 */
public final class PipelineManager {
    private static IrisRenderingPipeline pipeline;

    private PipelineManager() {
    }

    public static IrisRenderingPipeline getPipelineNullable() {
        if (!Iris.isPackActive()) return null;
        if (pipeline == null) pipeline = new IrisRenderingPipeline();
        return pipeline;
    }

    /** Frees the pipeline's GL objects; the next use builds it again (a new context or pack). */
    public static void destroyPipeline() {
        if (pipeline != null) {
            pipeline.destroy();
            pipeline = null;
        }
    }
}
