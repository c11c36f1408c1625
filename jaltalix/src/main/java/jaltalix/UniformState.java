package jaltalix;

/**
 * The lite renderer's view of the selected program's blocks (see ProgramState): the
 * DynamicTransforms binding and member offsets, and the Projection block that the shadow pass
 * fills from the program's shadowProjection through its own buffer.
 */
public abstract class UniformState extends ProgramState {

    /**
     * Like the other offsets, this is read from the layout of the currently selected program.
     */
    public static int getMvMatOffset() {
        return layout.mvOffset;
    }

    /** Binding point of the Projection block, -1 without one. */
    public static int getProjectionBinding() {
        return layout.projBinding;
    }

    /** Offset of ProjMat in the Projection block. */
    public static int getProjMatOffset() {
        return layout.projOffset;
    }

    /**
     * The buffer the shadow pass fills from shadowProjection. It is 0 once the last UboManager is
     * released.
     */
    public static int getShadowBuffer() {
        return sharedShadowBuffer;
    }

    /** Data size of the Projection block. */
    public static int getProjectionSize() {
        return layout.projSize;
    }
}
