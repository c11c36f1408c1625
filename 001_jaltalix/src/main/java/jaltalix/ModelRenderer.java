package jaltalix;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A renderable model part exposing its matrices, counts and transform; the overlay hook defaults
 * to off.
 */
public interface ModelRenderer extends ModelPart {
    Matrix4f getModelMatrix();

    /**
     * The normal matrix is passed alongside the model, view and projection matrices; stage is a
     * free-form name.
     */
    default void renderModel(Matrix4f modelMatrix, Matrix4f viewMatrix, Matrix4f projectionMatrix, float partialTick, Matrix4f normalMatrix, String stage) {
        logFacingDiagnostics(modelMatrix, viewMatrix, projectionMatrix, partialTick, normalMatrix, stage);
    }

    Matrix4f getNormalMatrix();

    List<ModelData.ChildPart> getCubes();

    boolean isVisible();

    float getAlpha();

    int getVertexCount();

    default int getTextureWidth() { return getShadowVao(); }

    int getIndexCount();

    boolean isAnimated();

    default boolean shouldRenderOverlay() {
        return false;
    }

    boolean isReady();

    RenderLayer getRenderLayer();

    default boolean isEnabled() { return true; }

    default int getLayerCount() { return 0; }

    default float getOpacity() { return 0f; }

    default int getSlotCount() { return 0; }

    default int getFrameCount() { return 0; }

    default int getBoneCount() { return 0; }

    default int getPartCount() { return 0; }

    default int getVariantCount() { return 0; }

    @Override
    default int getLodLevel() { return 0; }

    @Override
    default int getSortOrder() { return 0; }

    Vector3f getOffset();

    Vector3f getRotation();

    Vector3f getOrigin();

    void applyTransform(Matrix4f transform);
}
