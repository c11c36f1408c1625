/*
 * Declares what a loaded model offers its callers, with no behaviour of its own: GPU upload (all
 * at once or in budgeted steps), per-frame timing, screen and bone queries, pipeline and target
 * setup, and draws into the world, a preview rectangle, a framebuffer or an item preview.
 * PreviewSource and PreviewTarget reach a model only through it. They check isUploadComplete
 * before drawing, read getModelScale to frame the camera, and send the draw to renderPreview with
 * explicit view and projection matrices.
 */
package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.util.Map;

import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A loaded model as the world, the screens and the previews use it: upload, frame timing, screen
 * queries and the draw calls.
 */
public interface PreviewModel {
    void clearFrameMatrices();

    void beginRenderFrame(long frame);

    boolean hasFrameMatrices();

    float[] projectToScreen(float x, float y, float z);

    Map<String, float[]> getBonePositions();

    Map<String, float[]> getAttachmentPositions(Iterable<AttachmentRequest> requests);

    void setPipeline(GraphPipelineManager pipeline);

    void setRenderLayer(TextureManager layer);

    void setRenderLayer(TextureManager layer, boolean ownsTextures);

    void setSuspended(boolean suspended);

    /**
     * PreviewSource.isReady and PreviewTarget's draw both require this to be true; until then a
     * preview draws nothing and its render returns false.
     */
    boolean isUploadComplete();

    void setAnimated(boolean animated);

    void setStreamUsage(boolean streamUsage);

    /**
     * PreviewSource.bind passes a framebuffer name here, or -1 to point the preview target back at
     * the scene.
     */
    void setTargetFramebuffer(int targetFramebuffer);

    void setModelMatrix(Matrix4f modelMatrix);

    /** The camera projection of the world view. */
    Matrix4f getProjectionMatrix();

    void setRenderScale(float renderScale);

    void setOverlayEnabled(boolean overlayEnabled);

    long getRenderFrameSerial();

    void fullSyncUpload();

    void gradualUploadStep(int budget);

    boolean renderDirect(PoseStack stack, Quaternionf cameraOrientation, int packedLight, float entityYaw,
            AvatarRenderState state, SubmitNodeCollector nodeCollector, LivingEntityRenderer<?, ?, ?> renderer,
            boolean firstPersonRender);

    void uploadVertices(ByteBuffer newBuffer);

    void bindGpuVertexBuffer(int gpuVbo);

    void release();

    /**
     * PreviewTarget multiplies model units by this to get world units; for example, a size of 10
     * model units at scale 0.08 is framed as 0.8 world units.
     */
    float getModelScale();

    void fillStats(ModelSettings stats);

    void syncPipelineOutput();

    void renderPreview(int x, int y, int width, int height, float yaw, float pitch);

    void renderPreview(int x, int y, int width, int height, float yaw, float pitch, float bellyY, float elevation);

    void renderPreview(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
            float panX, float panY, float targetY, float cameraDistance, boolean direct);

    void renderPreviewNoClear(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
            float panX, float panY, float targetY, float cameraDistance, boolean direct);

    /**
     * PreviewTarget calls this overload with a lookAt view and either the caller's projection or
     * its own 30 degree one, wrapped in CsmGuiEntityRenderContext begin and end.
     */
    void renderPreview(int x, int y, int width, int height, Matrix4f view, Matrix4f projection);

    void renderPreviewNoClear(int x, int y, int width, int height, Matrix4f view, Matrix4f projection);

    boolean renderToFramebuffer(int width, int height, int targetFbo, Matrix4f view, Matrix4f projection);

    void renderItemPreview(int x, int y, int width, int height, float qw, float qx, float qy, float qz,
            float panX, float panY, float targetY, float cameraDistance, boolean direct,
            ItemStack stack, long level, long cameraEntity, String itemLayer);

    void renderItemPreview(int x, int y, int width, int height, Matrix4f view, Matrix4f projection,
            ItemStack stack, long level, long cameraEntity, String itemLayer);
}
