package jaltalix;

import org.lwjgl.opengl.GL15;

/**
 * Owner of the uniform buffers the shader-pack paths write: one for DynamicTransforms, one for
 * Projection and one for the shadow projection, shared by every model. The last manager released
 * frees them.
 */
public final class UboManager extends UniformState {
    private static int users;

    public UboManager() {
        // users counts live managers. Only the first creates the three shared buffers; later
        // managers reuse them.
        if (users++ == 0) {
            sharedUniformBuffer = GL15.glGenBuffers();
            sharedProjectionBuffer = GL15.glGenBuffers();
            sharedShadowBuffer = GL15.glGenBuffers();
            sharedCapacity = 0;
            ensureCapacity(256);
        }
        uniformBuffer = sharedUniformBuffer;
    }

    /** Drops one manager; with none left the buffers go. */
    public static void releaseShared() {
        // An extra release with no managers left does nothing, so the count never goes below zero.
        if (users == 0 || --users > 0) return;
        GL15.glDeleteBuffers(new int[]{sharedUniformBuffer, sharedProjectionBuffer, sharedShadowBuffer});
        // Zeroed so getters such as getShadowBuffer return 0 instead of a deleted buffer name.
        sharedUniformBuffer = sharedProjectionBuffer = sharedShadowBuffer = sharedCapacity = 0;
        setProgram(-1);
    }
}
