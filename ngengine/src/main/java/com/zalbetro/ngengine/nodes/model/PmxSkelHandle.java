package com.zalbetro.ngengine.nodes.model;

/** Native pointers of a model and its posed skeleton (bone buffer). */
public final class PmxSkelHandle {
    private final long pmxPtr;
    private final long bonesPtr;

    public PmxSkelHandle(long pmxPtr, long bonesPtr) {
        this.pmxPtr = pmxPtr;
        this.bonesPtr = bonesPtr;
    }

    /**
     * Both pointers must be nonzero.
     */
    public boolean isValid() { return pmxPtr != 0L && bonesPtr != 0L; }
    public long getPmxPtr() { return pmxPtr; }
    public long getBonesPtr() { return bonesPtr; }
}
