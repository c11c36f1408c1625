/*
 * Describes a renderable model on top of ModelPart: its matrices, child cubes, visibility, target
 * framebuffer and rain-simulation state. Optional features default to off or zero, so an
 * implementation overrides only what it supports.
 */
package jaltalix;

import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface ModelRenderer extends ModelPart {
    Matrix4f getProjectionMatrix();

    Matrix4f getModelMatrix();

    List<ModelData.ChildPart> getCubes();

    boolean isVisible();

    float getRenderScale();

    int getTargetFramebuffer();

    int getShadowIndexCount();

    boolean isAnimated();

    default boolean shouldRenderOverlay() {
        return false;
    }

    boolean isReady();

    RenderLayer getRenderLayer();

    default boolean isEnabled() { return true; }

    default int getLayerCount() { return 0; }

    default float getRainSimTime() { return 0f; }

    default int getSlotCount() { return 0; }

    default int getRainSplashWriteCount() { return 0; }

    default int getRainSplashCapacity() { return 0; }

    default int getPartCount() { return 0; }

    default int getRainRivuletCount() { return 0; }

    /**
     * Level of detail and sort order both default to 0, so renderers that do not override them
     * share the same level and sort position.
     */
    @Override
    default int getLodLevel() { return 0; }

    @Override
    default int getSortOrder() { return 0; }

    Vector3f getRainStateTexelSize();

    Vector3f getRainStateBoundsMin();

    Vector3f getRainStateBoundsSize();

    void applyTransform(Matrix4f transform);
}
