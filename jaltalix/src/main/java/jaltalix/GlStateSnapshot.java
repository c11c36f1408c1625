/*
 * Records GL bindings and switches when capture() builds it and writes them back when restore()
 * runs, so a caller captures before the model's draws and restores after, on the thread that owns
 * the context. Most state is read and set one value at a time. Texture bindings need each unit
 * made active in turn, and indexed uniform bindings keep their start and size so range bindings
 * come back as ranges. Both loops over units end by putting the recorded active unit back.
 */
package jaltalix;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;

/**
 * The GL state the model's draws change, captured before and put back after: program, VAO,
 * framebuffers, viewport, blend (per draw buffer 0-3 and its function), depth, cull, front face,
 * multisample, the texture units the paths bind (2D on 0-17, 3D on 18, buffer on 19-22), the
 * sampler on unit 0, and the uniform-buffer bindings 0-7 (with their ranges) and the generic one.
 */
public final class GlStateSnapshot {
    /**
     * 18 2D units (0-17), one 3D unit (18) and four buffer units (19-22) make 23; targetOf and
     * bindingOf split on the same bounds, so changing this count means changing them too.
     */
    private static final int TEXTURE_UNITS = 23;
    private static final int UNIFORM_BINDINGS = 8;

    /** Draw framebuffer. */
    public final int prevFbo;
    public final int readFramebuffer;
    public final int program;
    public final int vertexArray;
    /**
     * The element-array binding is not read here; it is part of the VAO's state and so returns
     * with vertexArray.
     */
    public final int arrayBuffer;
    public final int[] viewport = new int[4];
    public final boolean[] blendEnabled = new boolean[4];
    public final int blendSrcRgb;
    public final int blendDstRgb;
    public final int blendSrcAlpha;
    public final int blendDstAlpha;
    public final boolean depthTest;
    public final int depthFunc;
    public final boolean depthMask;
    public final boolean cullEnabled;
    public final int cullFace;
    public final int frontFace;
    public final boolean multisample;
    public final int activeTexture;
    public final int[] textures = new int[TEXTURE_UNITS];
    public final int sampler0;
    public final int uniformBuffer;
    public final int[] uniformBindings = new int[UNIFORM_BINDINGS];
    private final long[] uniformStarts = new long[UNIFORM_BINDINGS];
    /**
     * A binding made with glBindBufferBase reports size 0, which restore uses to tell base from
     * range.
     */
    private final long[] uniformSizes = new long[UNIFORM_BINDINGS];

    private GlStateSnapshot() {
        prevFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        for (int i = 0; i < blendEnabled.length; i++) {
            blendEnabled[i] = GL30.glIsEnabledi(GL11.GL_BLEND, i);
        }
        blendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        blendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        blendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        blendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        cullFace = GL11.glGetInteger(GL11.GL_CULL_FACE_MODE);
        frontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        multisample = GL11.glIsEnabled(GL13.GL_MULTISAMPLE);
        activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
            // Binding queries read the active unit, so each unit must be made active before its
            // binding is read.
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            textures[unit] = GL11.glGetInteger(bindingOf(unit));
        }
        GL13.glActiveTexture(activeTexture);
        // Sampler bindings are per unit; only unit 0 is kept.
        sampler0 = GL30.glGetIntegeri(GL33.GL_SAMPLER_BINDING, 0);
        uniformBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);
        for (int i = 0; i < UNIFORM_BINDINGS; i++) {
            uniformBindings[i] = GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, i);
            uniformStarts[i] = GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_START, i);
            uniformSizes[i] = GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_SIZE, i);
        }
    }

    public static GlStateSnapshot capture() {
        return new GlStateSnapshot();
    }

    public void restore() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevFbo);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        for (int i = 0; i < blendEnabled.length; i++) {
            if (blendEnabled[i]) GL30.glEnablei(GL11.GL_BLEND, i);
            else GL30.glDisablei(GL11.GL_BLEND, i);
        }
        // The non-indexed call sets these factors for every draw buffer, while enable was restored
        // per buffer above.
        GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
        set(GL11.GL_DEPTH_TEST, depthTest);
        GL11.glDepthFunc(depthFunc);
        GL11.glDepthMask(depthMask);
        set(GL11.GL_CULL_FACE, cullEnabled);
        GL11.glCullFace(cullFace);
        GL11.glFrontFace(frontFace);
        set(GL13.GL_MULTISAMPLE, multisample);
        for (int unit = 0; unit < TEXTURE_UNITS; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            // Each unit is bound with the target its binding was read from, so a recorded 0
            // unbinds that same target.
            GL11.glBindTexture(targetOf(unit), textures[unit]);
        }
        // Without this, unit 22 would stay active after the loop.
        GL13.glActiveTexture(activeTexture);
        GL33.glBindSampler(0, sampler0);
        for (int i = 0; i < UNIFORM_BINDINGS; i++) {
            // A range binding (the host's transforms in a ring buffer) is put back as a range.
            if (uniformBindings[i] != 0 && uniformSizes[i] > 0) {
                // Example: binding 2 recorded as buffer 5, start 256, size 64 gives
                // glBindBufferRange(GL_UNIFORM_BUFFER, 2, 5, 256, 64); buffer 0 or size 0 goes
                // through glBindBufferBase instead.
                GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, i, uniformBindings[i], uniformStarts[i], uniformSizes[i]);
            } else {
                GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, i, uniformBindings[i]);
            }
        }
        // Last, because each glBindBufferRange and glBindBufferBase above also moves the generic
        // uniform-buffer binding.
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
    }

    private static void set(int capability, boolean enabled) {
        if (enabled) GL11.glEnable(capability);
        else GL11.glDisable(capability);
    }

    private static int targetOf(int unit) {
        return unit < 18 ? GL11.GL_TEXTURE_2D : unit == 18 ? GL12.GL_TEXTURE_3D : GL31.GL_TEXTURE_BUFFER;
    }

    /**
     * Must agree with targetOf unit by unit: restore binds with the target matching the binding
     * query used in capture.
     */
    private static int bindingOf(int unit) {
        return unit < 18 ? GL11.GL_TEXTURE_BINDING_2D : unit == 18 ? GL12.GL_TEXTURE_BINDING_3D : GL31.GL_TEXTURE_BINDING_BUFFER;
    }
}
