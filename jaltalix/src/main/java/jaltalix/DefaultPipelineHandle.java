/*
 * A stateless singleton that answers null or false to every query, and whose setup, clear, restore
 * and release calls do nothing, so callers asking it for a target state, program or program id get
 * nothing back.
 */
package jaltalix;

/** No shader pack: nothing to draw through but the mod's own GLSL, so every frame takes the vanilla path. */
public final class DefaultPipelineHandle implements PipelineHandle {
    /**
     * This is the only instance, because the constructor is private; it holds no state, so every
     * caller can share it.
     */
    public static final DefaultPipelineHandle INSTANCE = new DefaultPipelineHandle();

    private DefaultPipelineHandle() {
    }

    @Override
    public Object getTargetState(PipelineTarget target) {
        return null;
    }

    @Override
    public Object getProgram(PipelineTarget target) {
        return null;
    }

    @Override
    public Integer getProgramId(PipelineTarget target) {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean hasStateMethods() {
        return false;
    }

    @Override
    public void setupState(Object program) {
    }

    @Override
    public void clearState(Object program) {
    }

    @Override
    public void restoreState() {
    }

    @Override
    public boolean isShadowOnly() {
        return false;
    }

    @Override
    public boolean shouldMirror() {
        return false;
    }

    @Override
    public RenderPath resolveRenderPath(boolean fullMode) {
        // fullMode is ignored, so both modes resolve to VANILLA.
        return RenderPath.VANILLA;
    }

    @Override
    public void release() {
    }
}
