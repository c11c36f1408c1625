package jaltalix;

import java.util.List;

import org.joml.Matrix4f;

/**
 * A drawable piece of a model: its GL objects, materials, scale and rain figures, as the render
 * paths read them.
 */
public interface ModelPart {
    int getLodLevel();

    int getSortOrder();

    /**
     * Only logs; the label marks which call the logged lines belong to.
     */
    void logFacingDiagnostics(Matrix4f pose, Matrix4f view, Matrix4f projection, float yaw,
            Matrix4f modelTransform, String label);

    /** VAO of the decimated shadow mesh. */
    int getShadowVao();

    boolean isRainActive();

    int getRainTexture();

    float getRainIntensity();

    int getRainMaskTexture();

    int getRainFramebuffer();

    int getRainColorTexture();

    int getRainDepthTexture();

    int getRainParticleCount();

    /** VAO laid out for the shader pack's programs: attributes 0, 2, 5, 8 and 9. */
    int getIrisVao();

    /** The 1x1 white texture. */
    int getWhiteTexture();

    /** Buffer texture of per-vertex edge scales (unit 21). */
    int getEdgeScaleTexture();

    /** Buffer texture of the first additional UV (unit 22). */
    int getUv1Texture();

    boolean isOverlayEnabled();

    boolean hasPupilMaterial();

    int getVao();

    List<MaterialDraw> getMaterials();

    int getActiveVbo();

    boolean isUploadComplete();

    float getScale();

    /**
     * Whether the part keeps culling on even for double-sided materials; false for a PMX part, so
     * double-sided materials draw both faces.
     */
    default boolean isCullingAllowed() {
        // PMX parts keep this default; a part that must cull double-sided materials overrides it.
        return false;
    }
}
