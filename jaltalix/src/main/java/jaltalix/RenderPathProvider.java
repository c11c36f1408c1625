package jaltalix;

import net.irisshaders.iris.Iris;

/**
 * The pipeline in use right now: the shader pack's (Iris) when one is active, else the vanilla
 * one; and what pass a render mode gets on it.
 */
public final class RenderPathProvider {
    private static final RenderPathProvider INSTANCE = new RenderPathProvider();
    /**
     * Made on the first call while a pack is active and kept after that.
     */
    private static CustomPipelineHandle packHandle;

    private RenderPathProvider() {
    }

    public static PipelineHandle current() {
        // The vanilla handle is returned whenever no pack is active, even if packHandle was
        // already made.
        if (!Iris.isPackActive()) return DefaultPipelineHandle.INSTANCE;
        if (packHandle == null) packHandle = new CustomPipelineHandle();
        return packHandle;
    }

    public static RenderPathProvider getInstance() {
        return INSTANCE;
    }

    /**
     * VANILLA without a shader pack. With one, a full mode (npr, pbr) draws through the pack's
     * programs with the full material set (IRIS_MRT) when the pack is ready; lite, or a full mode
     * on a pack that is not, stays on the lite passthrough (IRIS_PASSTHRU); null when the pack
     * offers neither.
     */
    public PipelineHandle.PipelinePass currentPass(boolean fullMode) {
        PipelineHandle handle = current();
        if (handle == DefaultPipelineHandle.INSTANCE) return PipelineHandle.PipelinePass.VANILLA;
        // The full material set needs a ready pack that also has an entity cutout state.
        if (fullMode && handle.isReady()
                && handle.getTargetState(PipelineHandle.PipelineTarget.ENTITY_CUTOUT) != null) {
            return PipelineHandle.PipelinePass.IRIS_MRT;
        }
        // Passthrough needs state methods and an entity cutout program. Without them currentPass
        // gives null.
        if (handle.hasStateMethods() && handle.getProgram(PipelineHandle.PipelineTarget.ENTITY_CUTOUT) != null) {
            return PipelineHandle.PipelinePass.IRIS_PASSTHRU;
        }
        return null;
    }
}
