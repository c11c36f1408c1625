package jaltalix;

import java.util.ArrayList;
import java.util.List;

import net.norterio.jaltalix.core.GraphPipelineManager;

import org.joml.Matrix4f;

/**
 * The model's bones as named child parts, refreshed at most once per render frame from the
 * pipeline's model. The native engine runs no skinning here, so each bone stays at its rest
 * position (model units); the parts carry no mesh of their own.
 */
public final class PoseCache {
    public final List<ModelData.ChildPart> cubes = new ArrayList<>();
    /**
     * Long.MIN_VALUE stands for never updated; update never treats it as a frame already seen.
     */
    public long lastFrame = Long.MIN_VALUE;
    /** Render data the cubes were built from; a different one rebuilds them. */
    private RenderData source;

    /** Rebuilds on the next update. */
    public void invalidate() {
        lastFrame = Long.MIN_VALUE;
        source = null;
    }

    /**
     * Unlike invalidate, which keeps the old cubes until the next update, this also empties the
     * list at once.
     */
    public void release() {
        invalidate();
        cubes.clear();
    }

    public void update(long frame, GraphPipelineManager pipeline, TextureManager textures) {
        // A repeated frame returns early, but the Long.MIN_VALUE sentinel always falls through, so
        // invalidate takes effect.
        if (frame == lastFrame && frame != Long.MIN_VALUE) {
            return;
        }
        lastFrame = frame;
        RenderData data = pipeline != null ? pipeline.getInitialRenderData() : null;
        // Compared by identity. Right after invalidate with no render data, null equals null, so
        // this returns before clearing and the old cubes are kept.
        if (data == source) {
            return;
        }
        source = data;
        cubes.clear();
        if (data == null || data.boneNames == null || data.bonePositions == null) {
            return;
        }
        // Bone count is the shorter of the names and the xyz triples: 5 names with 12 floats give
        // 4 bones.
        int count = Math.min(data.boneNames.size(), data.bonePositions.length / 3);
        for (int i = 0; i < count; i++) {
            float[] p = data.bonePositions;
            // Translation only, in model units; a bone gets no rotation.
            Matrix4f transform = new Matrix4f().translation(p[i * 3], p[i * 3 + 1], p[i * 3 + 2]);
            cubes.add(new ModelData.ChildPart(BonePart.INSTANCE, transform, data.boneNames.get(i)));
        }
    }

    /** A bone's part: no mesh, no materials, so the render paths draw nothing for it. */
    private static final class BonePart implements ModelPart {
        /**
         * One stateless instance shared by every bone part.
         */
        static final BonePart INSTANCE = new BonePart();

        @Override public int getLodLevel() { return 0; }
        @Override public int getSortOrder() { return 0; }
        @Override public void logFacingDiagnostics(Matrix4f pose, Matrix4f view, Matrix4f projection, float yaw,
                Matrix4f modelTransform, String label) { }
        @Override public int getShadowVao() { return 0; }
        @Override public boolean isRainActive() { return false; }
        @Override public int getRainTexture() { return 0; }
        @Override public float getRainIntensity() { return 0.0F; }
        @Override public int getRainMaskTexture() { return 0; }
        @Override public int getRainFramebuffer() { return 0; }
        @Override public int getRainColorTexture() { return 0; }
        @Override public int getRainDepthTexture() { return 0; }
        @Override public int getRainParticleCount() { return 0; }
        @Override public int getIrisVao() { return 0; }
        @Override public int getWhiteTexture() { return 0; }
        @Override public int getEdgeScaleTexture() { return 0; }
        @Override public int getUv1Texture() { return 0; }
        @Override public boolean isOverlayEnabled() { return false; }
        @Override public boolean hasPupilMaterial() { return false; }
        @Override public int getVao() { return 0; }
        @Override public List<MaterialDraw> getMaterials() { return List.of(); }
        @Override public int getActiveVbo() { return 0; }
        @Override public boolean isUploadComplete() { return true; }
        @Override public float getScale() { return 1.0F; }
    }
}
