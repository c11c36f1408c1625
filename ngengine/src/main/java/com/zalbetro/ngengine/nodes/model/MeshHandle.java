package com.zalbetro.ngengine.nodes.model;

/** Native pointers of a render mesh: its model and its morph weights (0 when it has none). */
public final class MeshHandle {
    private final long pmxPtr;
    private final long morphsPtr;

    public MeshHandle(long pmxPtr, long morphsPtr) {
        this.pmxPtr = pmxPtr;
        this.morphsPtr = morphsPtr;
    }

    /**
     * Only the model pointer decides validity; a zero morphs pointer is allowed.
     */
    public boolean isValid() { return pmxPtr != 0L; }
    public long getPmxPtr() { return pmxPtr; }
    public long getMorphsPtr() { return morphsPtr; }
}
