package jaltalix;

/**
 * The lite renderer's view of the selected program's blocks (see ProgramState): the
 * DynamicTransforms binding and member offsets, and the Projection block that the shadow pass
 * fills from the program's shadowProjection through its own buffer.
 */
public abstract class UniformState extends ProgramState {

    public static int getDynBind() {
        return getBufferBinding();
    }

    public static int getMvMatOffset() {
        return layout.mvOffset;
    }

    public static int findUniformLocation(int program, String... names) {
        return findLocation(program, names);
    }

    /** Binding point of the Projection block, -1 without one. */
    public static int getBindingIndex() {
        return layout.projBinding;
    }

    /** The buffer bound at the Projection binding when the program was selected (a buffer name). */
    public static int getBindingSize() {
        return foundProjectionBuffer();
    }

    /** Offset of ColorModulator, where the tint goes. */
    public static int getDataOffset() {
        return getBufferOffset();
    }

    /** Offset of ProjMat in the Projection block. */
    public static int getShadowDataOffset() {
        return layout.projOffset;
    }

    public static int getShadowBuffer() {
        return sharedShadowBuffer;
    }

    /** Data size of the Projection block. */
    public static int getShadowBufferSize() {
        return layout.projSize;
    }
}
