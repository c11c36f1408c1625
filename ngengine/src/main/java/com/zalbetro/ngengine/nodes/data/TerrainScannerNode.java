package com.zalbetro.ngengine.nodes.data;

import java.util.List;

/**
 * Terrain scanning for the physics worlds. Only its output record, {@link SceneBoxData}, is part
 * of this build: whoever scans the terrain around the player publishes one.
 */
public final class TerrainScannerNode {
    /**
     * Never instantiated; it only holds the nested record type.
     */
    private TerrainScannerNode() {}

    /**
     * Collision boxes around the player. Each box is six floats, centre x, y, z and half extents
     * x, y, z, as the ragdoll world takes them; version changes whenever the set changes.
     */
    public static final class SceneBoxData {
        public final int version;
        private final List<float[]> boxes;

        public SceneBoxData(int version, List<float[]> boxes) {
            this.version = version;
            // List.copyOf throws NullPointerException for a null list or a null element; the float
            // arrays themselves are shared, not copied.
            this.boxes = List.copyOf(boxes);
        }

        public int getBoxCount() { return boxes.size(); }

        /**
         * Returns a copy, so callers cannot change the stored box; an index out of range throws.
         */
        public float[] getPhysicsData(int index) { return boxes.get(index).clone(); }
    }
}
