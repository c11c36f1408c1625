package jaltalix;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The uniform-block layout of the selected shader-pack program, read with GL introspection: the
 * DynamicTransforms block (ModelViewMat, ColorModulator) and the Projection block (ProjMat),
 * their binding points and member offsets, read anew for each program selected (GL may give a
 * rebuilt program an old name). setProgram also records which buffers the program
 * found bound there, so a draw can put them back. An instance writes the matrices into the
 * shared uniform buffers.
 */
public abstract class ProgramState {
    static final String DYNAMIC_BLOCK = "DynamicTransforms";
    static final String PROJECTION_BLOCK = "Projection";

    /** One program's blocks; -1 for what the program lacks. */
    static final class Layout {
        /**
         * Sizes are block data sizes in bytes; offsets are byte offsets of members within their
         * block.
         */
        int dynIndex = -1;
        int dynBinding = -1;
        int dynSize;
        int mvOffset = -1;
        int colorOffset = -1;
        int projBinding = -1;
        int projSize;
        int projOffset = -1;
    }

    /**
     * The layout of no program: every binding and offset is -1, so setMatrices does nothing.
     */
    private static final Layout NONE = new Layout();
    static Layout layout = NONE;
    /**
     * -1 until the first setProgram call.
     */
    private static int program = -1;
    private static int foundDynBuffer;
    private static int foundProjBuffer;

    // Shared by every manager; UboManager creates and frees them.
    static int sharedUniformBuffer;
    static int sharedProjectionBuffer;
    static int sharedShadowBuffer;
    static int sharedCapacity;

    /** The buffer behind the DynamicTransforms block. */
    public int uniformBuffer;

    public static void setProgram(int program) {
        ProgramState.program = program;
        // A program name of 0 or below uses NONE and records no found buffers.
        layout = program > 0 ? introspect(program) : NONE;
        // Indexed query: the buffer bound at that binding point at this moment, 0 when none.
        foundDynBuffer = layout.dynBinding >= 0 ? GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, layout.dynBinding) : 0;
        foundProjBuffer = layout.projBinding >= 0 ? GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, layout.projBinding) : 0;
    }

    public static int getProgram() {
        return program;
    }

    /** Index of the program's DynamicTransforms block, -1 without one. */
    public static int getDynamicBlockIndex() {
        return layout.dynIndex;
    }

    /** The first of the names the program has a uniform for, or -1. */
    public static int findLocation(int program, String... names) {
        // Names are tried in order; the first one with a location wins.
        for (String name : names) {
            int location = GL20.glGetUniformLocation(program, name);
            if (location >= 0) return location;
        }
        return -1;
    }

    public static int getDynamicBinding() {
        return layout.dynBinding;
    }

    /** The buffer bound at the DynamicTransforms binding when the program was selected. */
    public static int getDynamicBuffer() {
        return foundDynBuffer;
    }

    /** Offset of ColorModulator, -1 without one. */
    public static int getColorOffset() {
        return layout.colorOffset;
    }

    /** The buffer bound at the Projection binding when the program was selected (a buffer name). */
    public static int getProjectionBuffer() {
        return foundProjBuffer;
    }

    private static Layout introspect(int program) {
        Layout l = new Layout();
        int dynIndex = GL31.glGetUniformBlockIndex(program, DYNAMIC_BLOCK);
        // GL_INVALID_INDEX means the program has no such block; its fields keep -1 and 0.
        if (dynIndex != GL31.GL_INVALID_INDEX) {
            l.dynIndex = dynIndex;
            l.dynBinding = GL31.glGetActiveUniformBlocki(program, dynIndex, GL31.GL_UNIFORM_BLOCK_BINDING);
            l.dynSize = GL31.glGetActiveUniformBlocki(program, dynIndex, GL31.GL_UNIFORM_BLOCK_DATA_SIZE);
            int[] offsets = offsets(program, "ModelViewMat", "ColorModulator");
            l.mvOffset = offsets[0];
            l.colorOffset = offsets[1];
        }
        int projIndex = GL31.glGetUniformBlockIndex(program, PROJECTION_BLOCK);
        if (projIndex != GL31.GL_INVALID_INDEX) {
            l.projBinding = GL31.glGetActiveUniformBlocki(program, projIndex, GL31.GL_UNIFORM_BLOCK_BINDING);
            l.projSize = GL31.glGetActiveUniformBlocki(program, projIndex, GL31.GL_UNIFORM_BLOCK_DATA_SIZE);
            l.projOffset = offsets(program, "ProjMat")[0];
        }
        return l;
    }

    /** Byte offsets of block members, -1 for a name the program lacks. */
    private static int[] offsets(int program, String... names) {
        int[] result = new int[names.length];
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer indices = stack.mallocInt(names.length);
            // Names the program lacks come back as GL_INVALID_INDEX.
            GL31.glGetUniformIndices(program, names, indices);
            IntBuffer params = stack.mallocInt(names.length);
            for (int i = 0; i < names.length; i++) {
                int index = indices.get(i);
                if (index == GL31.GL_INVALID_INDEX) {
                    result[i] = -1;
                    continue;
                }
                // One uniform at a time; params holds only the first value.
                GL31.glGetActiveUniformsiv(program, stack.ints(index), GL31.GL_UNIFORM_OFFSET, params);
                result[i] = params.get(0);
            }
        }
        return result;
    }

    /** Grows a shared buffer to at least size bytes, zero-filled. */
    static void ensureCapacity(int size) {
        // Grows only; a size at or below the current capacity changes nothing.
        if (size <= sharedCapacity) return;
        ByteBuffer zeros = MemoryUtil.memCalloc(size);
        // Saves the general uniform-buffer binding, which glBindBuffer below overwrites, and
        // restores it afterwards.
        int bound = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        try {
            // Both shared buffers are reallocated to the same size, and their previous contents
            // are lost.
            for (int buffer : new int[]{sharedUniformBuffer, sharedProjectionBuffer}) {
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, buffer);
                GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, zeros, GL15.GL_DYNAMIC_DRAW);
            }
        } finally {
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, bound);
            MemoryUtil.memFree(zeros);
        }
        // Recorded only after both buffers were reallocated.
        sharedCapacity = size;
    }

    /**
     * Writes ModelViewMat into the shared buffer and binds it at the program's DynamicTransforms
     * binding. A projection goes into the Projection block when uploadProjection is set (the world
     * view) or when nothing is bound there; otherwise the projection bound there stays (the host's
     * in first person). A null projection leaves the Projection block alone (the shadow pass).
     */
    public void setMatrices(Matrix4f modelView, Matrix4f projection, boolean uploadProjection) {
        Layout l = layout;
        // Nothing is written or bound when the program has no DynamicTransforms block or this
        // instance has no buffer.
        if (l.dynBinding < 0 || uniformBuffer <= 0) return;
        // Grown before any write, since reallocation zero-fills and would wipe values written
        // first.
        ensureCapacity(Math.max(l.dynSize, l.projSize));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (l.mvOffset >= 0) {
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
                // 16 floats, 64 bytes, in JOML's column-major order, as a GLSL mat4 expects.
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, l.mvOffset, modelView.get(stack.mallocFloat(16)));
            }
            // Bound even when ModelViewMat is missing, so the block still reads from this buffer.
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, l.dynBinding, uniformBuffer);
            // When a buffer was found at the Projection binding and uploadProjection is false,
            // that buffer and its projection are kept.
            if (projection != null && l.projBinding >= 0 && l.projOffset >= 0 && sharedProjectionBuffer > 0
                    && (uploadProjection || foundProjBuffer == 0)) {
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, sharedProjectionBuffer);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, l.projOffset, projection.get(stack.mallocFloat(16)));
                GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, l.projBinding, sharedProjectionBuffer);
            }
        }
    }
}
