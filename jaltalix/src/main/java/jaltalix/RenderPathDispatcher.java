package jaltalix;

import java.util.function.BooleanSupplier;

/**
 * Runs one frame of a model: the chosen render path, falling back to the next one down when it
 * draws nothing (full, then lite, then the mod's own GLSL), then the equipment and the debug
 * overlay, timing each.
 */
public final class RenderPathDispatcher {

    /** What a dispatch drew and how long each step took, in milliseconds. */
    public static final class DispatchResult {
        public float pathMs;
        public float equipmentMs;
        public float debugMs;
        public boolean rendered;
    }

    private RenderPathDispatcher() {
    }

    /**
     * A mirrored dispatch draws the model for a second view (the shader pack's shadow pass): the
     * mod's own GLSL would draw into the camera's framebuffer there, so it is no fallback, and
     * neither equipment nor the overlay is drawn.
     */
    public static DispatchResult dispatch(PipelineHandle.RenderPath path, boolean mirrored,
            BooleanSupplier full, BooleanSupplier lite, BooleanSupplier vanilla,
            Runnable equipment, Runnable debugOverlay) {
        DispatchResult result = new DispatchResult();
        long start = System.nanoTime();
        boolean rendered = false;
        if (path == PipelineHandle.RenderPath.FULL) {
            rendered = full.getAsBoolean();
        }
        // Lite runs when the path is not full or full drew nothing. A VANILLA path never tries
        // lite.
        if (!rendered && path != PipelineHandle.RenderPath.VANILLA) {
            rendered = lite.getAsBoolean();
        }
        // A mirrored dispatch that drew neither full nor lite ends here with rendered false.
        if (!rendered && !mirrored) {
            rendered = vanilla.getAsBoolean();
        }
        result.rendered = rendered;
        // This covers every attempt, so time spent on a path that drew nothing counts toward the
        // one that did.
        result.pathMs = (System.nanoTime() - start) / 1_000_000f;
        // When nothing was drawn, or the dispatch is mirrored, equipmentMs and debugMs stay 0.
        if (!rendered || mirrored) {
            return result;
        }
        start = System.nanoTime();
        equipment.run();
        result.equipmentMs = (System.nanoTime() - start) / 1_000_000f;
        start = System.nanoTime();
        debugOverlay.run();
        result.debugMs = (System.nanoTime() - start) / 1_000_000f;
        return result;
    }
}
