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
    void renderModel(Matrix4f modelMatrix, Matrix4f viewMatrix, Matrix4f projectionMatrix, float partialTick, Matrix4f normalMatrix, String stage);

    Matrix4f getNormalMatrix();

    List<ModelData.ChildPart> getCubes();

    boolean isVisible();

    float getAlpha();

    int getVertexCount();

    int getTextureWidth();

    int getIndexCount();

    boolean isAnimated();

    default boolean shouldRenderOverlay() {
        return false;
    }

    boolean isReady();

    RenderLayer getRenderLayer();

    boolean isEnabled();

    int getLayerCount();

    float getOpacity();

    int getSlotCount();

    int getFrameCount();

    int getBoneCount();

    int getPartCount();

    int getVariantCount();

    @Override
    int getLodLevel();

    @Override
    int getSortOrder();

    Vector3f getOffset();

    Vector3f getRotation();

    Vector3f getOrigin();

    void applyTransform(Matrix4f transform);
}
