package com.zalbetro.ngengine.nodes.model;

/**
 * Native pointers for the ragdoll world: the model, the humanoid pose buffer the ragdoll writes,
 * an optional ragdoll context of its own (0 when none) and the raw config floats a fallback
 * context is created from (may be null).
 */
public final class RagdollHandle {
    private final long ragdollCtxPtr;
    private final long pmxPtr;
    private final long humanoidBufPtr;
    private final float[] configFloats;

    public RagdollHandle(long ragdollCtxPtr, long pmxPtr, long humanoidBufPtr, float[] configFloats) {
        this.ragdollCtxPtr = ragdollCtxPtr;
        this.pmxPtr = pmxPtr;
        this.humanoidBufPtr = humanoidBufPtr;
        this.configFloats = configFloats;
    }

    /**
     * Validity needs only the model and humanoid buffer; the context pointer may be 0 and the
     * config null.
     */
    public boolean isValid() { return pmxPtr != 0L && humanoidBufPtr != 0L; }
    public long getRagdollCtxPtr() { return ragdollCtxPtr; }
    public long getPmxPtr() { return pmxPtr; }
    public long getHumanoidBufPtr() { return humanoidBufPtr; }
    /**
     * Returns the array itself. PhysicsWorldNode compares it by identity to decide whether to
     * rebuild its fallback, so changing its contents in place triggers no rebuild.
     */
    public float[] getConfigFloats() { return configFloats; }
}
