package jaltalix;

/**
 * The shader pipeline a model is drawn through: its entity programs per target, the state hooks
 * that enter and leave them, and the render path it resolves to.
 */
public interface PipelineHandle {

    /** The entity programs the render paths draw with. */
    enum PipelineTarget {
        ENTITY_CUTOUT,
        ENTITY_TRANSLUCENT,
        SHADOW_ENTITY_CUTOUT
    }

    /** The renderer a frame goes through: the mod's own GLSL, or the pack's programs. */
    enum RenderPath {
        VANILLA,
        LITE,
        FULL
    }

    /**
     * What the pass in use does with the selected mode: the vanilla pipeline, the pack's programs
     * with the full material set (MRT), or the pack's lite passthrough.
     */
    enum PipelinePass {
        VANILLA,
        IRIS_MRT,
        IRIS_PASSTHRU
    }

    /** The program object used for the target in the current pass, or null when there is none. */
    Object getTargetState(PipelineTarget target);

    Object getProgram(PipelineTarget target);

    /** GL name of the target's program in the current pass, or null. */
    Integer getProgramId(PipelineTarget target);

    boolean isReady();

    boolean hasStateMethods();

    /** Enters the program's state (binds it and what it draws into). */
    void setupState(Object program) throws ReflectiveOperationException;

    /**
     * Leaves the state that setupState entered for the same program object.
     */
    void clearState(Object program) throws ReflectiveOperationException;

    /** Puts back the program and framebuffer found before a setupState that failed. */
    void restoreState();

    /** True during the pipeline's shadow pass: only the shadow program draws. */
    boolean isShadowOnly();

    /** True when the model is drawn for a second view (the shadow pass), not the camera. */
    boolean shouldMirror();

    RenderPath resolveRenderPath(boolean fullMode);

    void release();
}
