/*
 * Renders one model with direct OpenGL, both in the entity pass and in preview viewports. GPU
 * state is built in phases tracked by UploadState. initGpuBuffers creates the main, irisVao and
 * shadow VAOs over one interleaved 32-byte vertex layout, plus helper buffer textures; the
 * TextureManager then loads textures; finalizeGpuMaterials turns the kept RenderData into
 * MaterialDraw entries. Once complete, renderDirect ticks the optional GraphPipelineManager once
 * per render frame, points the VAOs at whichever VBO holds the current vertices, refreshes the
 * pose cache and dispatches the path chosen by the PipelineHandle. Preview calls go through
 * renderIris, which freezes their parameters in a RenderSnapshot read by a second ShaderRenderer.
 * release deletes the GL objects created here and clears the upload flags so the instance can
 * upload again.
 */
package jaltalix;

import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import net.norterio.jaltalix.client.camera.GameplayCameraHooks;
import net.norterio.jaltalix.client.runtime.CsmClientDebugHooksAccess;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderModeRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmSceneFboProvider;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * Direct OpenGL renderer for a model: owns its VAOs, buffers and helper textures,
 * uploads them over one or more frames and dispatches the active render path.
 */
public final class JaltaLixRenderer implements PreviewModel, ModelRenderer {

    /**
     * Source of render data when no pipeline is active, and fallback PMX pointer, preview heights
     * and vertex count for the UV debug summary.
     */
    private final ModelSize modelSize;

    // Main VAO: location 0 = position, 1 = normal, 2 = texcoord.
    int vao;
    /** Iris VAO — pos(0), uv(2), normal(5), base position(8), base normal(9). */
    int irisVao;
    /**
     * Own vertex buffer, 32 bytes per vertex: position at bytes 0-11, normal at 12-23, texcoord at
     * 24-31. uploadVertices overwrites it from offset 0 whenever the pipeline output lives on the
     * CPU.
     */
    private int vbo;
    /** Copy of the initial vertex data; feeds the base attributes of the Iris VAO. */
    private int shadowVbo;
    /**
     * 32-bit indices for all materials; each MaterialDraw addresses its range by a byte offset
     * into this buffer, and the irisVao records it as its element buffer too.
     */
    private int ibo;

    /** Edge scale buffer — per-vertex R32F data. */
    private int edgeScaleBuffer;
    /** Edge scale buffer texture. */
    int edgeScaleTexture;

    /** UV1 buffer — per-vertex RG32F data. */
    private int uv1Buffer;
    /** UV1 buffer texture. */
    int uv1Texture;

    /** Shadow mesh — decimated triangles sharing the main VBO. */
    int shadowVao;
    /**
     * Decimated indices built by buildShadowMesh, read through the main vertex layout of whichever
     * VBO is active.
     */
    private int shadowIbo;
    /**
     * Index count in shadowIbo, always a multiple of three because triangles are kept or dropped
     * whole; it is zero when every triangle collapsed.
     */
    int shadowIndexCount;
    /** 1x1 white texture, also used as fallback for unresolved material textures. */
    int whiteTexture;

    /**
     * Model scale copied from the render data in initGpuBuffers; it scales the pose captured for
     * screen projection, the facing diagnostics, equipment and the preview camera distances.
     */
    float scale;
    /**
     * Phase flags started, complete and failed. failed latches: fullSyncUpload and
     * gradualUploadStep do nothing while it is set, and only release clears it.
     */
    final UploadState uploadState = new UploadState();

    private boolean animated;

    /** When true, the main VBO is allocated with dynamic usage. */
    private boolean streamUsage;

    /** Target framebuffer for preview rendering; values <= 0 select the main scene framebuffer. */
    private int targetFramebuffer = -1;

    /**
     * Optional extra transform for previews; null is allowed and buildPivotMatrix then returns
     * only the pivot rotation.
     */
    private Matrix4f modelMatrix;

    /**
     * Scale handed to the preview snapshot; renderToFramebuffer passes 0 instead of this value.
     */
    private float renderScale;

    private boolean overlayEnabled;

    // Render data fetched in initGpuBuffers, consumed by finalizeGpuMaterials.
    private RenderData pendingRenderData;

    private static final int SLOT_COUNT = 4;

    /**
     * One entry per render-data material in draw order, appended by buildMaterials and emptied by
     * release; render paths and the snapshot read this same list, not a copy.
     */
    final List<MaterialDraw> materials = new ArrayList<>();
    /**
     * True when any material's group path contains a "/pupil" segment; recomputed by
     * buildMaterials and cleared by release.
     */
    boolean hasPupilMaterial;

    /**
     * Resolves texture paths to GL ids; if none was set before initGpuBuffers, that method creates
     * one and marks it owned.
     */
    TextureManager textureManager;
    // Whether this renderer created the texture manager and must release it.
    private boolean ownsTextures = true;

    /**
     * Never null, because the constructor substitutes the default handle; it chooses the render
     * path and whether to mirror on each renderDirect call.
     */
    private final PipelineHandle pipelineHandle;
    /**
     * Created in initGpuBuffers and passed to all three pipeline renderers; release calls the
     * shared UBO release once when it is set.
     */
    private UboManager uboManager;
    private ShaderRenderer vanillaShaders;
    /**
     * The three pipeline renderers are built together in initGpuBuffers, so they are null before
     * the first upload and again after release.
     */
    private FullPipelineRenderer renderPathFull;
    private LitePipelineRenderer renderPathBase;
    private MaterialLiteRenderer renderPathPbr;
    /**
     * Created together with irisShaders; holds one preview call's parameters only between setState
     * and reset in renderIris.
     */
    private RenderSnapshot renderSnapshot;
    private ShaderRenderer irisShaders;
    public RainSettings settings;
    private final Vector3f rainVector = new Vector3f();
    private boolean rainActive;
    /**
     * Integer.MIN_VALUE marks "no rain frame yet"; resetRainState restores it.
     */
    private int rainFrame = Integer.MIN_VALUE;
    private GraphPipelineManager pipeline;
    /**
     * Created on first use by renderPhysicsDebug; release deletes its GL objects and drops it.
     */
    private PhysicsDebugState debugDraw;

    /**
     * Snapshot ModelRenderer — frozen copy of one preview render call's parameters.
     * Everything else is delegated back to the owner.
     */
    static final class RenderSnapshot implements ModelRenderer {
        /**
         * Target of every getter the snapshot does not freeze, so those always see the owner's
         * live buffers, materials and poses.
         */
        private final JaltaLixRenderer owner;

        /**
         * -1 outside a render call; renderIris stores an id above zero here, either the caller's
         * or the main scene framebuffer.
         */
        int targetFbo = -1;
        Matrix4f projection;
        Matrix4f modelTransform;
        float scaleFactor;
        boolean animated;
        boolean overlayEnabled;

        RenderSnapshot(JaltaLixRenderer owner) {
            this.owner = owner;
        }

        /** Update snapshot state before each render call. */
        private void setState(int targetFbo, Matrix4f projection, Matrix4f modelTransform,
                               float scaleFactor, boolean animated, boolean overlayEnabled) {
            // Matrices are copied, so a caller may reuse or change its own instances while the
            // render runs without touching the frozen values.
            this.targetFbo = targetFbo;
            this.projection = projection != null ? new Matrix4f(projection) : null;
            this.modelTransform = modelTransform != null ? new Matrix4f(modelTransform) : null;
            this.scaleFactor = scaleFactor;
            this.animated = animated;
            this.overlayEnabled = overlayEnabled;
        }

        /** Clear state after the render call. */
        final void reset() {
            this.targetFbo = -1;
            this.projection = null;
            this.modelTransform = null;
            this.scaleFactor = 0f;
            this.animated = false;
            this.overlayEnabled = false;
        }

        @Override
        public Matrix4f getProjectionMatrix() {
            // Returns a fresh copy each time, so a renderer that changes the result cannot alter
            // the snapshot; without a preview projection it uses the owner's game projection.
            if (projection != null) return new Matrix4f(projection);
            return owner.getProjectionMatrix();
        }

        @Override
        public void logFacingDiagnostics(Matrix4f pose, Matrix4f view, Matrix4f projection, float yaw,
                Matrix4f modelTransform, String label) {
            owner.logFacingDiagnostics(pose, view, projection, yaw, modelTransform, label);
        }

        /**
         * Returns the stored copy itself, not a new one; it is null when the preview passed no
         * transform.
         */
        @Override
        public Matrix4f getModelMatrix() { return modelTransform; }

        @Override
        public List<ModelData.ChildPart> getCubes() { return owner.poseCache.cubes; }

        @Override
        public boolean isVisible() { return owner.isVisible(); }

        @Override
        public float getRenderScale() { return scaleFactor; }

        @Override
        public int getTargetFramebuffer() { return targetFbo; }

        @Override
        public int getShadowVao() { return owner.shadowVao; }

        @Override
        public int getShadowIndexCount() { return owner.shadowIndexCount; }

        @Override
        public boolean isAnimated() { return animated; }

        /**
         * Always true, independent of the overlayEnabled value that isOverlayEnabled reports.
         */
        @Override
        public boolean shouldRenderOverlay() { return true; }

        /**
         * A preview with a projection counts as ready even during a first-person render, when the
         * owner itself reports not ready.
         */
        @Override
        public boolean isReady() { return projection != null || owner.isReady(); }

        @Override
        public TextureManager getRenderLayer() { return owner.textureManager; }

        /**
         * Previews get no rain: every rain getter below reports inactive, id 0 or intensity 0,
         * except the state vectors, which come from the owner.
         */
        @Override
        public boolean isRainActive() { return false; }

        @Override
        public int getRainTexture() { return 0; }

        @Override
        public float getRainIntensity() { return 0f; }

        @Override
        public int getRainMaskTexture() { return 0; }

        @Override
        public int getRainFramebuffer() { return 0; }

        @Override
        public int getRainColorTexture() { return 0; }

        @Override
        public int getRainDepthTexture() { return 0; }

        @Override
        public int getRainParticleCount() { return 0; }

        @Override
        public Vector3f getRainStateTexelSize() { return owner.getRainStateTexelSize(); }

        @Override
        public Vector3f getRainStateBoundsMin() { return owner.getRainStateBoundsMin(); }

        @Override
        public Vector3f getRainStateBoundsSize() { return owner.getRainStateBoundsSize(); }

        @Override
        public void applyTransform(Matrix4f transform) { owner.applyTransform(transform); }

        @Override
        public int getIrisVao() { return owner.irisVao; }

        @Override
        public int getWhiteTexture() { return owner.whiteTexture; }

        @Override
        public int getEdgeScaleTexture() { return owner.edgeScaleTexture; }

        @Override
        public int getUv1Texture() { return owner.uv1Texture; }

        @Override
        public boolean isOverlayEnabled() { return overlayEnabled; }

        @Override
        public boolean hasPupilMaterial() { return owner.hasPupilMaterial; }

        @Override
        public int getVao() { return owner.vao; }

        @Override
        public List<MaterialDraw> getMaterials() { return owner.materials; }

        @Override
        public int getActiveVbo() { return owner.getActiveVbo(); }

        @Override
        public boolean isUploadComplete() { return owner.uploadState.complete; }

        @Override
        public float getScale() { return owner.scale; }
    }

    /**
     * Cube and bone poses for the current frame, exposed through getCubes and used for bone
     * positions; beginRenderFrame resets its lastFrame stamp on each new frame.
     */
    final PoseCache poseCache = new PoseCache();
    private final AttachmentPointResolver attachmentResolver = new AttachmentPointResolver();
    /**
     * Created on demand by renderEquipment and the item previews, and shared by both; release
     * frees its mesh cache and clears its entries.
     */
    private EquipmentContext equipmentContext;
    /**
     * Set only for the duration of a renderDirect call; it selects the first-person projection and
     * makes isVisible and isReady return false.
     */
    private boolean inFirstPersonRender;
    /**
     * volatile so a value written from another thread is seen by the render thread without further
     * locking.
     */
    private volatile boolean suspended = false;
    /**
     * Render frame in which the pipeline was last ticked; Long.MIN_VALUE until the first tick, so
     * the first call always ticks.
     */
    private long renderFrameSerial = Long.MIN_VALUE;
    /**
     * Counts uploads so logUploadDebug can sample every n-th one.
     */
    private long uploadSerial;
    /**
     * True when the own VBO lacks the pipeline's latest CPU output and must be uploaded again
     * before drawing.
     */
    private boolean renderOutputStale;
    /**
     * VBO the VAOs currently read vertices from: either the own vbo or a pipeline-produced buffer;
     * 0 before initGpuBuffers and after release.
     */
    private int activeRenderVbo;

    // Time spent updating the pipeline output in the last call.
    private float pipelineUpdateMs;
    // Time spent uploading CPU vertex data in the last upload.
    private float uploadTimeMs;

    // Per-frame timing sums, moved to the last* fields when a new frame begins.
    private long sampleFrame = Long.MIN_VALUE;
    private float frameTotalMs;
    private float framePathMs;
    private float frameBoneMs;
    private float frameEquipmentMs;
    private float frameDebugMs;
    private int frameSamples;
    private float lastTotalMs;
    private float lastPathMs;
    private float lastBoneMs;
    private float lastEquipmentMs;
    private float lastDebugMs;
    private int lastSamples;

    /**
     * Model-view and projection of the local player's last render, consumed by projectToScreen.
     */
    private final FrameMatrices frameMatrices = new FrameMatrices();

    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private static long lastLogTime;

    @Override
    public void clearFrameMatrices() {
        frameMatrices.clear();
    }

    /**
     * Called by renderDirect on each frame that gets past the upload, so rain state never carries
     * over from a previous frame.
     */
    private void resetRainState() {
        rainVector.zero();
        rainActive = false;
        rainFrame = Integer.MIN_VALUE;
    }

    @Override
    public void beginRenderFrame(long frame) {
        // Idempotent within one frame: every renderDirect and recordSample call in the same frame
        // returns here and keeps adding to the running sums.
        if (this.sampleFrame == frame) {
            return;
        }
        // On the very first frame there are no sums to publish yet. Example: frames 10, 10, 11
        // reset the sums at 10, skip the second call, and publish frame 10's sums as last* at 11.
        if (this.sampleFrame != Long.MIN_VALUE) {
            lastTotalMs = frameTotalMs;
            lastPathMs = framePathMs;
            lastBoneMs = frameBoneMs;
            lastEquipmentMs = frameEquipmentMs;
            lastDebugMs = frameDebugMs;
            lastSamples = frameSamples;
        }
        this.sampleFrame = frame;
        frameTotalMs = 0.0F;
        framePathMs = 0.0F;
        frameBoneMs = 0.0F;
        frameEquipmentMs = 0.0F;
        frameDebugMs = 0.0F;
        frameSamples = 0;
        // Resetting the stamp makes the next pose cache update treat this frame as new rather than
        // as a repeat of the previous one.
        poseCache.lastFrame = Long.MIN_VALUE;
    }

    /**
     * Calls beginRenderFrame first so a sample always lands in the sums of its own frame, even if
     * the frame changed since the render began.
     */
    private void recordSample(long frame, float totalMs, float pathMs, float boneMs, float equipmentMs, float debugMs) {
        beginRenderFrame(frame);
        frameTotalMs += totalMs;
        framePathMs += pathMs;
        frameBoneMs += boneMs;
        frameEquipmentMs += equipmentMs;
        frameDebugMs += debugMs;
        frameSamples++;
    }

    private static void noop() {}

    @Override
    public boolean hasFrameMatrices() {
        return frameMatrices.isValid();
    }

    /**
     * Maps a model-space point to GUI-scaled screen pixels through the matrices captured for the
     * local player; null when nothing was captured, no game instance exists, or the point is
     * behind the camera or beyond the far plane.
     */
    @Override
    public float[] projectToScreen(float x, float y, float z) {
        FrameMatrices frame = this.frameMatrices;
        if (!frame.isValid()) {
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        // JOML's Vector4f.mul(matrix) applies the matrix to the vector, so this yields projection
        // × modelView × point.
        Vector4f clip = new Vector4f(x, y, z, 1.0F).mul(frame.modelView).mul(frame.projection);
        // A w at or below 0.0001 means the point lies on or behind the camera plane, where the
        // perspective divide is meaningless.
        if (clip.w <= 0.0001F) {
            return null;
        }
        float invW = 1.0F / clip.w;
        float ndcX = clip.x * invW;
        float ndcY = clip.y * invW;
        float ndcZ = clip.z * invW;
        // Requires finite NDC values and a depth no greater than 1; points nearer than the near
        // plane are not rejected here.
        if (Float.isFinite(ndcX) && Float.isFinite(ndcY) && Float.isFinite(ndcZ) && !(ndcZ > 1.0F)) {
            // NDC −1..1 becomes 0..width and the Y axis is flipped so screen Y grows downward.
            // Example: ndc (0, 1) in a 480×270 GUI gives (240, 0), the top centre.
            return new float[]{(ndcX + 1.0F) * 0.5F * mc.getWindow().getGuiScaledWidth(),
                    (1.0F - ndcY) * 0.5F * mc.getWindow().getGuiScaledHeight()};
        }
        return null;
    }

    @Override
    public Map<String, float[]> getBonePositions() {
        return collectCubePositions(poseCache.cubes);
    }

    @Override
    public Map<String, float[]> getAttachmentPositions(Iterable<AttachmentRequest> requests) {
        // Starts from cube positions; resolver results are added only for names not already
        // present, so a cube position wins over an attachment with the same name.
        HashMap<String, float[]> positions = new HashMap<>(getBonePositions());
        // Without requests, or without a pipeline or frame context below, only the cube positions
        // are returned, and in the latter cases the resolver cache is cleared.
        if (requests == null) {
            if (positions.isEmpty()) {
                return Map.of();
            }
            return Map.copyOf(positions);
        }
        if (pipeline == null) {
            attachmentResolver.reset();
            if (positions.isEmpty()) {
                return Map.of();
            }
            return Map.copyOf(positions);
        }
        FrameContext frameContext = pipeline.getFrameContext();
        if (frameContext == null) {
            attachmentResolver.reset();
            if (positions.isEmpty()) {
                return Map.of();
            }
            return Map.copyOf(positions);
        }
        // Missing or non-numeric context values read as 0 and a missing path reads as "", which
        // makes the check below fail and the resolver reset.
        long pmxPtr = readLong(frameContext, "equipmentAttachmentBasePmxPtr");
        long bonesPtr = readLong(frameContext, "equipmentAttachmentBaseBonesPtr");
        String modelPath = readString(frameContext, "equipmentAttachmentBaseModelPath");
        if (pmxPtr != 0L && bonesPtr != 0L && !modelPath.isBlank()) {
            MeshHandle activeMesh = pipeline.getActiveRenderMeshHandle();
            // Prefers the frame in which this renderer last ticked the pipeline, falling back to
            // the client's current frame before the first tick.
            long frame = renderFrameSerial != Long.MIN_VALUE ? renderFrameSerial : CsmClientRuntime.renderFrameSerial();
            // The morph pointer is 0 when the pipeline has no active mesh handle.
            attachmentResolver.update(frame, pmxPtr, bonesPtr, activeMesh != null ? activeMesh.getMorphsPtr() : 0L, modelPath);
            for (Map.Entry<String, float[]> entry : attachmentResolver.resolve(requests).entrySet()) {
                positions.putIfAbsent(entry.getKey(), entry.getValue());
            }
            if (positions.isEmpty()) {
                return Map.of();
            }
            return Map.copyOf(positions);
        }
        attachmentResolver.reset();
        if (positions.isEmpty()) {
            return Map.of();
        }
        return Map.copyOf(positions);
    }

    /**
     * Returns cube origins by name as an immutable map; an empty map for a null or empty list or
     * when no cube has a usable name.
     */
    private static Map<String, float[]> collectCubePositions(List<ModelData.ChildPart> cubes) {
        if (cubes != null && !cubes.isEmpty()) {
            HashMap<String, float[]> positions = new HashMap<>();
            Vector3f position = new Vector3f();
            for (ModelData.ChildPart cube : cubes) {
                if (cube != null && cube.name != null && !cube.name.isBlank()) {
                    position.set(0.0F, 0.0F, 0.0F);
                    // Transforming the origin leaves only the transform's translation, i.e. the
                    // cube's position. Cubes with null or blank names are skipped; with duplicate
                    // names the later cube overwrites the earlier one.
                    cube.transform.transformPosition(position);
                    positions.put(cube.name, new float[]{position.x, position.y, position.z});
                }
            }
            if (positions.isEmpty()) {
                return Map.of();
            }
            return Map.copyOf(positions);
        }
        return Map.of();
    }

    /**
     * Returns 0 when the context is null, the key is absent or the value is not a Number.
     */
    private static long readLong(FrameContext context, String key) {
        Object value;
        if (context != null && (value = context.get(key)) instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    /**
     * Returns "" when the context is null, the key is absent or the value is not a String.
     */
    private static String readString(FrameContext context, String key) {
        Object value;
        if (context != null && (value = context.get(key)) instanceof String) {
            return (String) value;
        }
        return "";
    }

    /** Stores the local player's model-view and projection matrices for screen projection. */
    private void captureFrameMatrices(PoseStack stack, Quaternionf cameraOrientation, AvatarRenderState state) {
        // Without a game instance nothing is captured, so projectToScreen keeps using the previous
        // matrices.
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return;
        }
        FrameMatrices frame = this.frameMatrices;
        Matrix4f projection = resolveProjection(mc, inFirstPersonRender);
        // Only the local player's render state is captured; other entities drawn through this
        // renderer leave the matrices untouched.
        if (mc.player != null && state != null && state.id == mc.player.getId()) {
            Matrix4f pose = new Matrix4f(stack.last().pose()).scale(scale);
            // The conjugate of the camera orientation is its inverse rotation, giving a view
            // rotation without translation; the pose already holds the camera-relative position.
            Matrix4f cameraRotation = new Matrix4f().rotation(new Quaternionf(cameraOrientation).conjugate());
            frame.modelView = new Matrix4f(cameraRotation).mul(pose);
            frame.projection = projection != null ? new Matrix4f(projection) : null;
        }
    }

    public static boolean drawBox(PoseStack poseStack, Quaternionf cameraOrientation, int packedLight) {
        return drawBox(poseStack, cameraOrientation, packedLight, false);
    }

    /**
     * Draws the placeholder box with the projection matching the render kind; the fifth argument
     * is true for world renders and false for first-person ones.
     */
    private static boolean drawBox(PoseStack poseStack, Quaternionf cameraOrientation, int packedLight, boolean firstPersonRender) {
        return BoxRenderer.renderBox(poseStack, cameraOrientation, packedLight,
                resolveProjection(Minecraft.getInstance(), firstPersonRender),
                !firstPersonRender, RenderPathProvider.current());
    }

    /**
     * A null handle is replaced by the default one, so pipelineHandle is never null afterwards.
     */
    public JaltaLixRenderer(ModelSize data, CustomPipelineHandle handle) {
        this.modelSize = data;
        this.pipelineHandle = handle != null ? handle : DefaultPipelineHandle.INSTANCE;
    }

    @Override
    public void setPipeline(GraphPipelineManager pipeline) {
        // Poses and attachment lookups depend on the pipeline, so both caches are invalidated
        // whenever it changes, including when it is set to null.
        this.pipeline = pipeline;
        poseCache.invalidate();
        attachmentResolver.reset();
    }

    @Override
    public void setRenderLayer(TextureManager layer) {
        setRenderLayer(layer, true);
    }

    @Override
    public void setRenderLayer(TextureManager layer, boolean ownsTextures) {
        // A different texture manager makes the cached materials refer to foreign textures, so
        // they are released, and so is the old manager when this renderer owns it. The same
        // manager only needs them rebuilt.
        if (this.textureManager != layer) {
            poseCache.release();
            if (this.textureManager != null && this.ownsTextures) this.textureManager.release();
        } else {
            poseCache.invalidate();
        }
        this.textureManager = layer;
        this.ownsTextures = ownsTextures;
    }

    @Override
    public void setSuspended(boolean suspended) {
        // Only stores the flag.
        this.suspended = suspended;
    }

    private boolean isSuspended() {
        return suspended;
    }

    @Override
    public boolean isUploadComplete() {
        return uploadState.complete;
    }

    @Override
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public boolean isAnimated() {
        return animated;
    }

    @Override
    public void setStreamUsage(boolean streamUsage) {
        this.streamUsage = streamUsage;
    }

    @Override
    public void setTargetFramebuffer(int targetFramebuffer) {
        this.targetFramebuffer = targetFramebuffer;
    }

    @Override
    public int getTargetFramebuffer() {
        return targetFramebuffer;
    }

    @Override
    public void setModelMatrix(Matrix4f modelMatrix) {
        this.modelMatrix = modelMatrix;
    }

    @Override
    public Matrix4f getModelMatrix() { return modelMatrix; }

    @Override
    public void setRenderScale(float renderScale) {
        this.renderScale = renderScale;
    }

    @Override
    public float getRenderScale() { return renderScale; }

    @Override
    public void setOverlayEnabled(boolean overlayEnabled) {
        this.overlayEnabled = overlayEnabled;
    }

    @Override
    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    @Override
    public boolean isVisible() {
        // Hidden only while a first-person renderDirect call is running.
        return !inFirstPersonRender;
    }

    @Override
    public long getRenderFrameSerial() {
        return renderFrameSerial;
    }

    @Override
    public void fullSyncUpload() {
        // Runs the whole upload in one call: buffers, then textures until loading reports done,
        // then materials. The call blocks until finished.
        GpuUploadSteps.InitStep initStep = this::initGpuBuffers;
        // Read at call time: initGpuBuffers creates the texture manager when none was set.
        BooleanSupplier texturesDone = () -> textureManager.isLoadingDone();
        IntConsumer loadTextures = n -> textureManager.loadStep(n);
        GpuUploadSteps.FinishStep finishStep = this::finalizeGpuMaterials;
        LongConsumer onComplete = ms -> System.out.printf("[JaltaLix] fullSyncUpload complete in %dms%n", ms);
        Consumer<Exception> onError = error -> { System.err.println("[JaltaLix] fullSyncUpload failed"); error.printStackTrace(); };
        // Does nothing once the upload has completed or failed.
        if (!uploadState.complete && !uploadState.failed) {
            long nanoTime = System.nanoTime();
            try {
                // initGpuBuffers returns false when no render data is available; that latches the
                // failure rather than retrying later.
                if (!initStep.getAsBoolean()) {
                    uploadState.failed = true;
                    return;
                }
                uploadState.started = true;
                while (!texturesDone.getAsBoolean()) {
                    // Integer.MAX_VALUE as the budget asks the manager to load as much as it can
                    // per step; the loop repeats until it reports done.
                    loadTextures.accept(Integer.MAX_VALUE);
                }
                finishStep.run();
                uploadState.complete = true;
                if (onComplete != null) onComplete.accept((System.nanoTime() - nanoTime) / 1_000_000L);
            } catch (Exception error) {
                // An exception at any phase also latches failed, leaving complete false.
                uploadState.failed = true;
                if (onError != null) onError.accept(error);
            }
        }
    }

    @Override
    public void gradualUploadStep(int budget) {
        // Advances the upload by one phase per call. The first call only creates buffers; later
        // calls load up to budget textures until loading is done; the next call builds the
        // materials. With textures already loaded it completes on the second call.
        GpuUploadSteps.InitStep initStep = this::initGpuBuffers;
        // Read at call time: initGpuBuffers creates the texture manager when none was set.
        BooleanSupplier texturesDone = () -> textureManager.isLoadingDone();
        IntConsumer loadTextures = n -> textureManager.loadStep(n);
        GpuUploadSteps.FinishStep finishStep = this::finalizeGpuMaterials;
        Consumer<Exception> onError = error -> { System.err.println("[JaltaLix] gradualUploadStep failed"); error.printStackTrace(); };
        if (!uploadState.complete && !uploadState.failed) {
            try {
                if (!uploadState.started) {
                    if (!initStep.getAsBoolean()) {
                        uploadState.failed = true;
                        return;
                    }
                    uploadState.started = true;
                    // Returns right after init so buffer creation and the first texture batch
                    // never share one call.
                    return;
                }
                if (!texturesDone.getAsBoolean()) {
                    loadTextures.accept(budget);
                    return;
                }
                finishStep.run();
                uploadState.complete = true;
            } catch (Exception error) {
                // Exceptions are caught here and latch failed, so callers never see them.
                uploadState.failed = true;
                if (onError != null) onError.accept(error);
            }
        }
    }

    private boolean renderDirect(PoseStack stack, Quaternionf cameraOrientation, int packedLight, float entityYaw) {
        return renderDirect(stack, cameraOrientation, packedLight, entityYaw, null, null, null, false);
    }

    private boolean renderDirect(PoseStack stack, Quaternionf cameraOrientation, int packedLight, float entityYaw,
            AvatarRenderState state, SubmitNodeCollector nodeCollector, LivingEntityRenderer<?, ?, ?> renderer) {
        return renderDirect(stack, cameraOrientation, packedLight, entityYaw, state, nodeCollector, renderer, false);
    }

    /**
     * Renders the model. While the GPU upload is still in progress the upload is advanced
     * and a placeholder box is drawn instead.
     */
    @Override
    public boolean renderDirect(PoseStack stack, Quaternionf cameraOrientation,
                     int packedLight, float entityYaw,
                     AvatarRenderState state, SubmitNodeCollector nodeCollector,
                     LivingEntityRenderer<?, ?, ?> renderer, boolean firstPersonRender) {
        // The previous value is restored in finally, so a nested call (for example a first-person
        // render inside a world render) does not leave the flag changed.
        boolean prevFirstPerson = this.inFirstPersonRender;
        this.inFirstPersonRender = firstPersonRender;
        // beginRenderFrame runs before timing starts so the sample below is added to the current
        // frame's sums.
        long frameSerial = CsmClientRuntime.renderFrameSerial();
        beginRenderFrame(frameSerial);
        long start = System.nanoTime();
        float pathMs = 0.0f;
        float equipmentMs = 0.0f;
        float debugMs = 0.0f;
        float boneMs = 0.0f;
        try {
            // Advances the upload by one step per frame, also updating the pipeline output and
            // drawing the placeholder while not ready; all log lines go to standard output.
            GpuUploadSteps.StepResult result = GpuUploadSteps.step(this.uploadState, this::initGpuBuffers,
                    n -> this.textureManager.loadStep(n), () -> this.textureManager.remainingTextures(),
                    this::finalizeGpuMaterials,
                    this::updatePipelineOutput,
                    () -> drawBox(stack, cameraOrientation, packedLight, firstPersonRender),
                    ms -> System.out.printf("[JaltaLix] renderDirect: initGpuBuffers total %dms%n", ms),
                    batch -> System.out.printf("[JaltaLix] renderDirect: uploadBatch(%d) %dms, remaining=%d, progress=%d%%%n",
                            batch.batchSize, batch.elapsedMs, batch.remaining, batch.progressPercent),
                    ms -> System.out.printf("[JaltaLix] renderDirect: finalizeGpuMaterials %dms%n", ms),
                    error -> { System.err.println("[JaltaLix] GPU upload failed"); error.printStackTrace(); });
            // While the upload is unfinished, the step's own result is returned and nothing below
            // runs.
            if (!result.ready) {
                return result.result;
            }
            // The pose translation is the model's position relative to the camera; it is read now,
            // before any render path changes the stack, and becomes the physics debug origin.
            Matrix4f pose = stack.last().pose();
            float m30 = pose.m30();
            float m31 = pose.m31();
            float m32 = pose.m32();
            resetRainState();
            // Ticks the pipeline at most once per render frame and points the VAOs at its current
            // output before the bones and draws use it.
            updatePipelineOutput();
            long boneStart = System.nanoTime();
            updateBones();
            boneMs = (System.nanoTime() - boneStart) / 1_000_000f;
            PipelineHandle.RenderPath renderPath = pipelineHandle.resolveRenderPath(CsmRenderModeRuntimeState.isFullMode());
            // A null path means nothing is drawn for this frame, yet true is still returned.
            if (renderPath == null) {
                return true;
            }
            DebugLog.logOnce("render_path_detected_" + renderPath.name().toLowerCase(), () -> "[JaltaLix] Render path detected: " + renderPath);
            boolean shouldMirror = pipelineHandle.shouldMirror();
            // With an active pipeline the entity yaw is not applied, since the pipeline's output
            // already carries the body turn.
            float renderYaw = (pipeline != null && pipeline.isActive()) ? 0f : entityYaw;
            // Frame matrices are captured only for non-mirrored renders, so projectToScreen keeps
            // the last unmirrored matrices.
            if (!shouldMirror) {
                captureFrameMatrices(stack, cameraOrientation, state);
            }
            // The shadow pass takes the lite renderer in every mode: its shadow program follows shadowMode.
            AbstractModelRenderer<ModelRenderer> liteRenderer = CsmRenderModeRuntimeState.isPbrMode() && !shouldMirror ? this.renderPathPbr : this.renderPathBase;
            // The dispatcher receives one task per path plus equipment and physics debug; the time
            // it reports for each is added to this frame's sample.
            RenderPathDispatcher.DispatchResult pathResult = RenderPathDispatcher.dispatch(renderPath, shouldMirror,
                    () -> this.renderPathFull.render(stack, cameraOrientation, packedLight, renderYaw),
                    () -> liteRenderer.render(stack, cameraOrientation, packedLight, renderYaw),
                    () -> this.vanillaShaders.render(stack, cameraOrientation, packedLight, renderYaw),
                    () -> renderEquipment(stack, cameraOrientation, packedLight, state, nodeCollector, renderer, firstPersonRender),
                    () -> renderPhysicsDebug(cameraOrientation, m30, m31, m32));
            pathMs += pathResult.pathMs;
            equipmentMs += pathResult.equipmentMs;
            debugMs += pathResult.debugMs;
            return pathResult.rendered;
        } finally {
            // Recorded even on early returns and exceptions, so sample counts match the number of
            // renderDirect calls in the frame.
            recordSample(frameSerial, (System.nanoTime() - start) / 1_000_000f, pathMs, boneMs, equipmentMs, debugMs);
            this.inFirstPersonRender = prevFirstPerson;
        }
    }

    /**
     * Keyed by the client's render frame serial, with the current pipeline and textures.
     */
    private void updateBones() {
        poseCache.update(CsmClientRuntime.renderFrameSerial(), pipeline, textureManager);
    }

    private void renderEquipment(PoseStack stack, Quaternionf cameraOrientation, int packedLight, AvatarRenderState state,
            SubmitNodeCollector nodeCollector, LivingEntityRenderer<?, ?, ?> renderer, boolean firstPersonRender) {
        // The returned context replaces the stored one, so equipment state persists from call to
        // call and is shared with the item previews.
        equipmentContext = EquipmentRenderer.renderEquipment(equipmentContext, pipeline, renderer, state, stack, cameraOrientation,
                nodeCollector, packedLight, scale, firstPersonRender);
    }

    private static String formatFloat(float value) {
        // Locale.ROOT keeps a dot as decimal separator. Example: 0.75 → "0.7500".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    @Override
    public void logFacingDiagnostics(Matrix4f pose, Matrix4f view, Matrix4f projection, float yaw,
            Matrix4f modelTransform, String label) {
        // No materials means the upload has not finished; logOnce is keyed by label, so each
        // label's report is logged a single time.
        if (materials.isEmpty()) {
            return;
        }
        DebugLog.logOnce("fp_facing_diag_" + label,
                () -> buildFacingDiagnostics(pose, view, projection, yaw, modelTransform, label));
    }

    /** Counts front-, back-facing and degenerate triangles per material in screen space. */
    private String buildFacingDiagnostics(Matrix4f pose, Matrix4f view, Matrix4f projection, float yaw,
            Matrix4f modelTransform, String label) {
        // Uses the pipeline's initial vertex data when it is active, otherwise a peek at the
        // model's render data.
        RenderData renderData = null;
        if (pipeline != null && pipeline.isActive()) {
            renderData = pipeline.getInitialRenderData();
        }
        if (renderData == null) {
            renderData = modelSize.peekRenderData();
        }
        if (renderData != null && renderData.vertexBuffer != null && renderData.indexBuffer != null) {
            // duplicate keeps the shared buffers' positions and byte order unchanged; all reads
            // below use absolute byte indices.
            ByteBuffer vertices = renderData.vertexBuffer.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer indices = renderData.indexBuffer.duplicate().order(ByteOrder.nativeOrder());
            Matrix4f model = new Matrix4f(pose);
            // Applies the same transform chain as the draw: pose, then the Y turn of 360 − yaw
            // degrees, then uniform scale, then the optional model transform. A yaw of 0 skips the
            // rotation.
            if (yaw != 0.0F) {
                model.rotate(new Quaternionf().rotationY((float) Math.toRadians(360.0F - yaw)));
            }
            model.scale(scale, scale, scale);
            if (modelTransform != null) {
                model.mul(modelTransform);
            }
            Matrix4f modelView = new Matrix4f(view).mul(model);
            Matrix4f mvp = new Matrix4f(projection).mul(modelView);
            // Reads live GL state, so this must run on the thread that owns the GL context.
            int frontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
            StringBuilder builder = new StringBuilder("[JaltaLix] FP facing diag ").append(label).append(": frontFace=")
                    .append(DebugLog.frontFaceName(frontFace)).append(" materialCount=").append(materials.size());
            Vector4f corner0 = new Vector4f();
            Vector4f corner1 = new Vector4f();
            Vector4f corner2 = new Vector4f();
            for (MaterialDraw material : materials) {
                int counterClockwise = 0;
                int clockwise = 0;
                int skipped = 0;
                int triangleCount = material.indexCount / 3;
                int indexOffset = material.indexOffset;
                for (int t = 0; t < triangleCount; t++) {
                    // indexOffset is already a byte offset (indexStart × 4) and each triangle
                    // takes 12 bytes. Shifting a vertex index left by 5 multiplies it by the
                    // 32-byte stride: vertex 10 starts at byte 320.
                    int base = indexOffset + t * 12;
                    int offset0 = indices.getInt(base) << 5;
                    int offset1 = indices.getInt(base + 4) << 5;
                    int offset2 = indices.getInt(base + 8) << 5;
                    corner0.set(vertices.getFloat(offset0), vertices.getFloat(offset0 + 4), vertices.getFloat(offset0 + 8), 1.0F);
                    corner1.set(vertices.getFloat(offset1), vertices.getFloat(offset1 + 4), vertices.getFloat(offset1 + 8), 1.0F);
                    corner2.set(vertices.getFloat(offset2), vertices.getFloat(offset2 + 4), vertices.getFloat(offset2 + 8), 1.0F);
                    mvp.transform(corner0);
                    mvp.transform(corner1);
                    mvp.transform(corner2);
                    // Corners with |w| below 1e-7 cannot be divided, so the triangle counts as
                    // skipped.
                    if (!(Math.abs(corner0.w) < 1e-07F) && !(Math.abs(corner1.w) < 1e-07F)
                            && !(Math.abs(corner2.w) < 1e-07F)) {
                        float x0 = corner0.x / corner0.w;
                        float y0 = corner0.y / corner0.w;
                        float x1 = corner1.x / corner1.w;
                        float y1 = corner1.y / corner1.w;
                        float x2 = corner2.x / corner2.w;
                        float y2 = corner2.y / corner2.w;
                        if (Float.isFinite(x0) && Float.isFinite(y0) && Float.isFinite(x1) && Float.isFinite(y1)
                                && Float.isFinite(x2) && Float.isFinite(y2)) {
                            // Twice the signed area in NDC: positive means counter-clockwise on
                            // screen. Example: (0,0), (1,0), (0,1) gives 1·1 − 0·0 = 1,
                            // counter-clockwise.
                            float signedArea = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
                            if (Math.abs(signedArea) < 1e-07F) {
                                skipped++;
                            } else if (signedArea > 0.0F) {
                                counterClockwise++;
                            } else {
                                clockwise++;
                            }
                        } else {
                            skipped++;
                        }
                    } else {
                        skipped++;
                    }
                }
                // Front and back are named from the current GL_FRONT_FACE, so the same winding
                // counts swap when the front face is clockwise.
                int front = frontFace == GL11.GL_CCW ? counterClockwise : clockwise;
                int back = frontFace == GL11.GL_CCW ? clockwise : counterClockwise;
                int total = front + back;
                // Skipped triangles are excluded from the ratio. Example: 30 front, 10 back →
                // 0.75; a material with no counted triangles reports 0.
                float frontRatio = total > 0 ? (float) front / total : 0.0F;
                String name = material.name;
                builder.append("\n  [").append(material.index).append("] ")
                        .append(name != null && !name.isBlank() ? name : "<unnamed>").append(" blend=").append(material.blendMode())
                        .append(" noCull=").append(material.doubleSided).append(" front=").append(front).append(" back=").append(back)
                        .append(" skipped=").append(skipped).append(" frontRatio=")
                        .append(formatFloat(frontRatio));
            }
            return builder.toString();
        }
        return "[JaltaLix] FP facing diag " + label + ": unavailable";
    }

    /**
     * Creates the GPU buffers, shadow mesh and renderer objects from the current render data.
     * Materials are built later in finalizeGpuMaterials.
     */
    private boolean initGpuBuffers() {
        // Requires a current GL context; it leaves the upload incomplete, and finalizeGpuMaterials
        // must run later with the data kept in pendingRenderData.
        long t0 = System.nanoTime();

        long t1 = System.nanoTime();
        RenderData renderData;
        // The pipeline's initial data is used when a pipeline is active; otherwise the model's
        // data is taken.
        if (pipeline != null && pipeline.isActive()) {
            renderData = pipeline.getInitialRenderData();
        } else {
            renderData = modelSize.takeRenderData();
        }
        // No data yet: returns false without creating any GL object; both upload methods treat
        // that as a failure.
        if (renderData == null) return false;
        // Kept for material building in finalizeGpuMaterials
        pendingRenderData = renderData;
        System.out.printf("[JaltaLix] initGpu: getRenderData %dms%n", (System.nanoTime() - t1) / 1_000_000L);

        scale = renderData.scale;
        ByteBuffer vertexBuffer = renderData.vertexBuffer;
        ByteBuffer indexBuffer = renderData.indexBuffer;

        // Static usage only when streaming is off and no pipeline is active; otherwise
        // uploadVertices rewrites the buffer and dynamic usage is chosen.
        int vboUsage = !streamUsage && (pipeline == null || !pipeline.isActive()) ? GL15.GL_STATIC_DRAW : GL15.GL_DYNAMIC_DRAW;

        long t2 = System.nanoTime();

        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        vbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // The main VAO is bound at this point, so the element buffer bound a few lines below is
        // recorded in it.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer, vboUsage);
        // Shadow VBO — copy of the initial vertex data
        shadowVbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, shadowVbo);
        // Filled from the same initial bytes; uploadVertices never writes this buffer, so the base
        // attributes keep the initial pose while the main buffer changes.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, vertexBuffer.duplicate(), GL15.GL_STATIC_DRAW);
        ibo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL15.GL_STATIC_DRAW);

        // The PMX pointer feeds the native copies of edge scales and UV1; when it is 0 both helper
        // textures stay 0.
        long pmxPtr = resolvePmxPointer();
        // These two bind only GL_TEXTURE_BUFFER. ARRAY_BUFFER still points at shadowVbo
        // afterwards, which is why vbo is bound again before the attribute pointers below.
        createEdgeScaleBuffer(pmxPtr, renderData.vertexCount);
        createUv1Buffer(pmxPtr, renderData.vertexCount);

        // Main VAO: loc 0=pos, 1=nrm, 2=texcoord.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);

        // Iris VAO: POS(0), UV0(2), NRM(5) from the render VBO; base POS(8), base NRM(9) from shadowVbo.
        irisVao = GL30.glGenVertexArrays();
        // Element-array binding is per-VAO state, so ibo has to be bound again while irisVao is
        // current.
        GL30.glBindVertexArray(irisVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        // POS at location 0
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        // UV0 at location 2
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        // NRM at location 5 (same offset 12)
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(5);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, shadowVbo);
        // Locations 8 and 9 read position and normal at the same offsets, but from the unchanging
        // copy.
        GL20.glVertexAttribPointer(8, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(8);
        GL20.glVertexAttribPointer(9, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(9);
        GL30.glBindVertexArray(0);
        // Marks the own vbo as the current vertex source so updatePipelineOutput can detect a
        // switch to a pipeline buffer.
        activeRenderVbo = vbo;

        long vboTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: VAO+VBO+IBO %dms%n", vboTotal);

        t2 = System.nanoTime();
        // Runs after vbo exists because the shadow VAO reads from it; it also creates
        // whiteTexture, which buildMaterials and renderIris rely on.
        buildShadowMesh(vertexBuffer, indexBuffer);
        long shadowMeshTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: shadowMesh %dms%n", shadowMeshTotal);

        t2 = System.nanoTime();
        // An explicitly set manager is kept along with its ownership flag; one created here is
        // owned and released by this renderer.
        if (textureManager == null) {
            textureManager = new TextureManager();
            ownsTextures = true;
        }
        textureManager.rainTexture = TextureManager.loadRainTexture();
        long rainTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: rainTex %dms%n", rainTotal);

        t2 = System.nanoTime();
        // All render-path objects are built only after buffers and textures exist, so renderDirect
        // never dispatches before a successful init.
        uboManager = new UboManager();
        long uboTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: uboManager %dms%n", uboTotal);

        t2 = System.nanoTime();
        vanillaShaders = new ShaderRenderer(this);
        vanillaShaders.init();
        long vanillaTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: vanillaShaders %dms%n", vanillaTotal);

        t2 = System.nanoTime();
        renderPathFull = new FullPipelineRenderer(this, uboManager, pipelineHandle);
        renderPathBase = new LitePipelineRenderer(this, uboManager, pipelineHandle);
        renderPathPbr = new MaterialLiteRenderer(this, uboManager, pipelineHandle);
        long irisTotal = (System.nanoTime() - t2) / 1_000_000L;
        System.out.printf("[JaltaLix] initGpu: irisPipelines %dms%n", irisTotal);

        // Publishes the rain setting as "On" or "Off" once the buffers are ready; applyTransform
        // updates it later.
        CsmRainRuntimeState.setRuntimeStatus(CsmRainRuntimeState.isRainEnabled() ? "On" : "Off");
        long totalMs = (System.nanoTime() - t0) / 1_000_000L;
        System.out.printf("[JaltaLix] GPU buffers ready in %dms (VAO=%d irisVao=%d VBO=%d IBO=%d)%n",
                          totalMs, vao, irisVao, vbo, ibo);
        return true;
    }

    /**
     * Must follow a successful initGpuBuffers, whose render data it consumes; the reference is
     * dropped afterwards so the data can be collected.
     */
    private void finalizeGpuMaterials() {
        long start = System.nanoTime();
        buildMaterials(pendingRenderData);
        this.pendingRenderData = null;
        long elapsed = (System.nanoTime() - start) / 1_000_000L;
        System.out.printf("[JaltaLix] Materials finalized in %dms (%d materials)%n", elapsed, materials.size());
    }

    /**
     * Prefers the active pipeline's mesh when its handle is valid with a non-zero pointer;
     * otherwise the model's pointer, which may itself be 0.
     */
    private long resolvePmxPointer() {
        MeshHandle activeMesh;
        if (pipeline != null && pipeline.isActive() && (activeMesh = pipeline.getActiveRenderMeshHandle()) != null
                && activeMesh.isValid() && activeMesh.getPmxPtr() != 0L) {
            return activeMesh.getPmxPtr();
        }
        if (modelSize != null) {
            return modelSize.pmxPointer;
        }
        return 0L;
    }

    /**
     * One 32-bit float per vertex, exposed as an R32F buffer texture. Example: 1000 vertices →
     * 4000 bytes. Skipped when the pointer is 0 or there are no vertices.
     */
    private void createEdgeScaleBuffer(long pmxPtr, int vertexCount) {
        if (pmxPtr != 0L && vertexCount > 0) {
            ByteBuffer edgeBuffer = ByteBuffer.allocateDirect(vertexCount * 4).order(ByteOrder.nativeOrder());
            DataFlowBridge.dfCopyEdgeScalesToBuffer(pmxPtr, edgeBuffer, vertexCount);
            // rewind sets the position back to 0 so the upload below covers the buffer from its
            // start.
            edgeBuffer.rewind();

            edgeScaleBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, edgeScaleBuffer);
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, edgeBuffer, GL15.GL_STATIC_DRAW);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

            edgeScaleTexture = GL11.glGenTextures();
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, edgeScaleTexture);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_R32F, edgeScaleBuffer);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        }
    }

    /**
     * Two floats per vertex (8 bytes), exposed as an RG32F buffer texture; 1000 vertices → 8000
     * bytes. Same skip conditions as the edge-scale buffer.
     */
    private void createUv1Buffer(long pmxPtr, int vertexCount) {
        if (pmxPtr != 0L && vertexCount > 0) {
            ByteBuffer uv1Data = ByteBuffer.allocateDirect(vertexCount * 4 * 2).order(ByteOrder.nativeOrder());
            DataFlowBridge.dfCopyAdditionalUv1ToBuffer(pmxPtr, uv1Data, vertexCount);
            uv1Data.rewind();

            uv1Buffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, uv1Buffer);
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, uv1Data, GL15.GL_STATIC_DRAW);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

            uv1Texture = GL11.glGenTextures();
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, uv1Texture);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RG32F, uv1Buffer);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        }
    }

    /** Ticks the pipeline once per frame and keeps the VAOs bound to its current output VBO. */
    private void updatePipelineOutput() {
        // Without an active pipeline this only records the elapsed time, leaving the VAOs and the
        // VBO as they are.
        long t = System.nanoTime();
        if (pipeline != null && pipeline.isActive()) {
            try {
                long frameSerial = CsmClientRuntime.renderFrameSerial();
                // Several renders in one frame share a single pipeline tick.
                if (this.renderFrameSerial != frameSerial) {
                    this.renderFrameSerial = frameSerial;
                    if (pipeline.tick()) {
                        // A tick that produced new output leaves the own VBO stale only when that
                        // output is on the CPU; GPU output is read in place.
                        renderOutputStale = !pipeline.isRenderOutputGpuBacked();
                    }
                }

                boolean gpuBacked = pipeline.isRenderOutputGpuBacked();
                // VAOs are repointed only after init has created both of them.
                if (uploadState.started && vao != 0 && irisVao != 0) {
                    // VBO the VAOs pointed at before this update
                    int oldActive = activeRenderVbo;

                    int desiredVbo = pipeline.getRenderOutputVbo();
                    // A pipeline without its own output VBO falls back to the renderer's own
                    // buffer.
                    if (desiredVbo == 0) {
                        desiredVbo = vbo;
                    }
                    // Rebinding only on change avoids re-issuing all attribute pointers every
                    // frame.
                    if (desiredVbo != 0 && desiredVbo != activeRenderVbo) {
                        bindVboAttribs(desiredVbo);
                    }

                    // Switched back from a pipeline VBO to our own: its contents must be re-uploaded.
                    if (!gpuBacked && desiredVbo == vbo
                            && oldActive != 0 && oldActive != vbo) {
                        renderOutputStale = true;
                    }
                }

                // GPU-backed output needs no upload, so the upload time is reported as zero and
                // the stale flag is cleared.
                if (gpuBacked) {
                    uploadTimeMs = 0f;
                    renderOutputStale = false;
                } else if (renderOutputStale && uploadState.started && vbo != 0) {
                    uploadVertices(pipeline.getVertexBuffer());
                    renderOutputStale = false;
                }
            } finally {
                pipelineUpdateMs = (System.nanoTime() - t) / 1_000_000f;
            }
            return;
        }
        pipelineUpdateMs = (System.nanoTime() - t) / 1_000_000f;
    }

    /**
     * Build shadow mesh — decimated triangles for shadow rendering.
     *
     * Clusters vertices into a grid of 3-unit cells, remaps every vertex to the first
     * vertex of its cell and drops triangles that collapse. Shares the main VBO.
     * Also creates the 1x1 white texture.
     */
    private void buildShadowMesh(ByteBuffer vertexBuffer, ByteBuffer indexBuffer) {
        // Counts come from remaining bytes: 32 per vertex, 4 per index. Reads start at the
        // buffer's current position, not at 0.
        int vertexCount = vertexBuffer.remaining() / 32;  // 32 stride
        int indexCount = indexBuffer.remaining() / 4;

        int stride = 32;
        int posOffset = vertexBuffer.position();

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        // The bounding box over all positions defines the grid origin (min) and extent.
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float[] posX = new float[vertexCount];
        float[] posY = new float[vertexCount];
        float[] posZ = new float[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            int base = posOffset + i * stride;
            posX[i] = vertexBuffer.getFloat(base);
            posY[i] = vertexBuffer.getFloat(base + 4);
            posZ[i] = vertexBuffer.getFloat(base + 8);
            minX = Math.min(minX, posX[i]); maxX = Math.max(maxX, posX[i]);
            minY = Math.min(minY, posY[i]); maxY = Math.max(maxY, posY[i]);
            minZ = Math.min(minZ, posZ[i]); maxZ = Math.max(maxZ, posZ[i]);
        }

        float cellSize = 3f;
        // Cells per axis, at least 1. Example: an X extent of 10 gives ceil(10 / 3) = 4 cells.
        int sx = Math.max(1, (int)Math.ceil((maxX - minX) / cellSize));
        int sy = Math.max(1, (int)Math.ceil((maxY - minY) / cellSize));
        int sz = Math.max(1, (int)Math.ceil((maxZ - minZ) / cellSize));

        // Cluster vertices into grid cells — keep FIRST vertex per cell.
        int[] remap = new int[vertexCount]; // old→new mapping
        HashMap<Long, Integer> cellToIdx = new HashMap<>(vertexCount / 4);
        for (int i = 0; i < vertexCount; i++) {
            // Clamping puts vertices on the max face into the last cell. Example: extent 9 gives 3
            // cells, and x = max maps to 9 / 3 = 3, clamped to 2.
            int cx = Math.min((int)((posX[i] - minX) / cellSize), sx - 1);
            int cy = Math.min((int)((posY[i] - minY) / cellSize), sy - 1);
            int cz = Math.min((int)((posZ[i] - minZ) / cellSize), sz - 1);
            // Row-major cell id, unique per (cx, cy, cz); long prevents overflow for large grids.
            long key = (long)cx * sy * sz + (long)cy * sz + cz;
            Integer existing = cellToIdx.get(key);
            if (existing == null) {
                cellToIdx.put(key, i);
                remap[i] = i; // this is the representative
            } else {
                remap[i] = existing; // remap to representative
            }
        }

        // ── Build decimated index buffer (skip degenerate triangles) ──
        int indexPosition = indexBuffer.position();
        // Sized for the worst case where no triangle collapses; only the first decimatedCount
        // entries are uploaded.
        int[] decimatedIndices = new int[indexCount];  // worst case: same as original
        int decimatedCount = 0;
        // Indices are read in groups of three from the buffer's current position; a trailing
        // partial group is not expected.
        for (int i = 0; i < indexCount; i += 3) {
            int i0 = remap[indexBuffer.getInt(indexPosition + i * 4)];
            int i1 = remap[indexBuffer.getInt(indexPosition + (i + 1) * 4)];
            int i2 = remap[indexBuffer.getInt(indexPosition + (i + 2) * 4)];
            // Skip triangle if any two vertices collapsed into the same cell
            if (i0 == i1 || i1 == i2 || i0 == i2) continue;
            decimatedIndices[decimatedCount++] = i0;
            decimatedIndices[decimatedCount++] = i1;
            decimatedIndices[decimatedCount++] = i2;
        }

        // ── Create shadow VAO + IBO ──
        this.shadowIndexCount = decimatedCount;
        shadowVao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(shadowVao);
        // The shadow mesh indexes the main vertex buffer directly; bindVboAttribs later repoints
        // it with the other VAOs.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        shadowIbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, shadowIbo);
        // Allocated off-heap and freed in finally, so a failing upload does not leak it.
        IntBuffer shadowIndexData = MemoryUtil.memAllocInt(decimatedCount);
        try {
            shadowIndexData.put(decimatedIndices, 0, decimatedCount).flip();
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, shadowIndexData, GL15.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(shadowIndexData);
        }
        // Attrib pointers (same stride as main VAO)
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
        GL20.glEnableVertexAttribArray(2);
        // NRM at location 5
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(5);
        GL30.glBindVertexArray(0);

        System.out.printf("[JaltaLix] Shadow mesh: %d \u2192 %d triangles (cell=%.0f, grid=%dx%dx%d, %d unique cells)%n",
                indexCount / 3, decimatedCount / 3, cellSize, sx, sy, sz, cellToIdx.size());

        // ── 1x1 white texture ──
        whiteTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, whiteTexture);
        // Unbind any pixel unpack buffer so glTexImage2D reads from client memory
        int previousUnpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Default unpack state makes glTexImage2D read exactly the four bytes supplied, whatever
        // state the game left set.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        // A bound pixel-unpack buffer would make the data pointer an offset into that buffer, so
        // it is unbound for the upload and restored afterwards.
        if (previousUnpackBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        ByteBuffer whitePixel = MemoryUtil.memAlloc(4);
        try {
            whitePixel.put((byte)0xFF).put((byte)0xFF).put((byte)0xFF).put((byte)0xFF).flip();
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 1, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, whitePixel);
        } finally {
            MemoryUtil.memFree(whitePixel);
        }
        if (previousUnpackBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUnpackBuffer);
        // Nearest filtering on a single texel returns pure white at any coordinate.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }

    // ================================================================
    // Build material draw list (called once on render thread)
    // ================================================================

    private void buildMaterials(RenderData renderData) {
        // Needs whiteTexture from buildShadowMesh for the fallbacks below, and a texture manager
        // whose material textures are cleared first.
        hasPupilMaterial = false;
        textureManager.clearMaterialTextures();
        List<PbrMaterial> pbrEntries = renderData.pbrMaterials;

        for (int i = 0; i < renderData.materials.size(); i++) {
            PmxMaterial mat = renderData.materials.get(i);

            int textureId = 0;
            boolean hasTex = mat.textureIndex >= 0 && mat.textureIndex < renderData.texturePaths.size();
            if (hasTex) textureId = textureManager.getTexture(renderData.texturePaths.get(mat.textureIndex));
            int toonTexId = 0;
            boolean hasToon;
            if (mat.toonMode == 1) {
                // Shared toon textures are looked up with a one-based offset
                int toonIdx = mat.toonIndex + 1;
                // Shared toon slots are one-based: toonIndex −1 uses slot 0, toonIndex 2 uses slot
                // 3. An out-of-range slot gives id 0 and no toon.
                toonTexId = toonIdx >= 0 && toonIdx < textureManager.sharedToonTextures.length
                        ? textureManager.sharedToonTextures[toonIdx] : 0;
                hasToon = toonTexId != 0;
            } else {
                hasToon = mat.toonIndex >= 0 && mat.toonIndex < renderData.texturePaths.size();
                if (hasToon) toonTexId = textureManager.getTexture(renderData.texturePaths.get(mat.toonIndex));
            }
            int sphereTexId = 0;
            boolean hasSphere = mat.sphereIndex >= 0 && mat.sphereIndex < renderData.texturePaths.size();
            if (hasSphere) sphereTexId = textureManager.getTexture(renderData.texturePaths.get(mat.sphereIndex));
            // Referenced but unresolved textures fall back to the white texture
            if (hasTex && textureId == 0) textureId = whiteTexture;
            if (hasToon && toonTexId == 0) toonTexId = whiteTexture;
            if (hasSphere && sphereTexId == 0) sphereTexId = whiteTexture;
            // Flag bit 0x10 enables the edge outline and bit 0x01 disables back-face culling.
            boolean drawEdge = (mat.flags & 0x10) != 0;
            boolean doubleSided = (mat.flags & 1) != 0;
            // Pupil detection — path contains "/pupil" or "/hidePupil"
            boolean isPupil = pathContains(mat.groupPath, "pupil");
            boolean isHidePupil = pathContains(mat.groupPath, "hidePupil");
            // hasPupilMaterial stays true once any material matches.
            hasPupilMaterial |= isPupil;

            // PBR data — draw-order index matching pbrEntries
            PbrMaterial pbr = (pbrEntries != null && i < pbrEntries.size()) ? pbrEntries.get(i) : null;

            // Defaults used when the material has no PBR entry; a channel value of −1 means "no
            // channel".
            boolean hasPbr = false;
            int detailTexId = 0;
            int channelTexId = 0;
            float smoothness = 0.5f;
            float metalness = 0.0f;
            float occlusion = 1.0f;
            float detailStrength = 1.0f;
            int smoothnessChannel = 0;
            int metalnessChannel = 1;
            int occlusionChannel = 2;
            int albedoTexId = 0;
            int normalTexId = 0;
            float normalScale = 1.0f;
            float normalTiling = 1.0f;
            float specularLevel = 1.0f;
            int shadingModel = 0;
            float customStrength = 1.0f;
            int occlusionTexId = 0;
            int occlusionMapChannel = -1;
            int emissiveMode = 0;
            float emissiveIntensity = 0.0f;
            int emissiveTexId = 0;
            int emissiveSource = 0;
            float emissiveR = 1.0f;
            float emissiveG = 1.0f;
            float emissiveB = 1.0f;
            int emissiveBlendMode = 0;
            float emissiveScale = 1.0f;
            int parallaxMode = 0;
            float celThreshold = 0.7f;
            float celHighlight = 0.85f;
            float celShadow = 0.45f;
            float celSoftness = 0.5f;
            float celRimPower = 3.0f;
            float celRimStrength = 0.0f;
            boolean celEnabled = true;
            float diffuseR = mat.diffuseR;
            float diffuseG = mat.diffuseG;
            float diffuseB = mat.diffuseB;
            float diffuseA = mat.diffuseA;

            // PBR entries pair with materials by draw-order index; materials past the end of the
            // list keep the defaults.
            if (pbr != null) {
                hasPbr = true;
                detailStrength = pbr.detailStrength;
                // Roughness is inverted into smoothness: roughness 0.3 → smoothness 0.7.
                smoothness = 1.0f - pbr.roughness;
                metalness = pbr.metalness;
                occlusion = pbr.occlusion;
                smoothnessChannel = pbr.smoothnessChannel;
                metalnessChannel = pbr.metalnessChannel;
                occlusionChannel = pbr.occlusionChannel;

                if (pbr.detailMap != null) {
                    detailTexId = textureManager.getTexture(pbr.detailMap);
                }
                // Without a resolved detail texture the detail effect is turned off rather than
                // sampling nothing.
                if (detailTexId == 0) detailStrength = 0.0f;
                if (pbr.channelMap != null) {
                    channelTexId = textureManager.getTexture(pbr.channelMap);
                }
                // Without a channel map no packed channel can be sampled, so all three selectors
                // become −1.
                if (channelTexId == 0) {
                    smoothnessChannel = -1;
                    metalnessChannel = -1;
                    occlusionChannel = -1;
                }

                // Albedo source 0 uses the white texture; other sources use the albedo map when
                // one is named, else id 0, which leaves the base texture in use below.
                if (pbr.albedoSource == 0) {
                    albedoTexId = whiteTexture;
                } else if (pbr.albedoMap != null) {
                    albedoTexId = textureManager.getTexture(pbr.albedoMap);
                }
                // With applyDiffuse off, the diffuse colour is neutral white so only the scale
                // below and the albedo texture tint the material.
                if (!pbr.applyDiffuse) {
                    diffuseR = 1.0f;
                    diffuseG = 1.0f;
                    diffuseB = 1.0f;
                }
                // Both scale modes multiply the diffuse colour by the albedo scale.
                if (pbr.albedoApplyScale == 1) {
                    diffuseR *= pbr.albedoScaleR;
                    diffuseG *= pbr.albedoScaleG;
                    diffuseB *= pbr.albedoScaleB;
                } else if (pbr.albedoApplyScale == 2) {
                    if (DebugLog.firstTime("pbr_albedo_pow_" + i))
                        System.out.printf("[JaltaLix] PBR mat[%d] '%s': ALBEDO_MAP_APPLY_SCALE=2 not yet modeled exactly; using multiply fallback%n", i, mat.name);
                    diffuseR *= pbr.albedoScaleR;
                    diffuseG *= pbr.albedoScaleG;
                    diffuseB *= pbr.albedoScaleB;
                }
                // Alpha source 0 replaces the material's diffuse alpha with the PBR alpha.
                if (pbr.alphaSource == 0) {
                    diffuseA = pbr.alpha;
                }
                if (pbr.normalMap != null) {
                    normalTexId = textureManager.getTexture(pbr.normalMap);
                }
                // Without a normal texture the normal strength is 0, so shaders see no
                // perturbation.
                if (normalTexId == 0) normalScale = 0.0f;
                else normalScale = pbr.normalScale;
                normalTiling = pbr.normalTiling;
                // The occlusion map id is assigned inside the condition; id 0 keeps the packed
                // channel setup.
                if (pbr.occlusionMap != null && (occlusionTexId = textureManager.getTexture(pbr.occlusionMap)) != 0) {
                    // A dedicated occlusion map replaces the packed occlusion channel
                    occlusionMapChannel = pbr.occlusionChannel;
                    occlusionChannel = -1;
                }
                // With useRoughnessAsSpecular the roughness value itself (not the smoothness)
                // becomes the specular level; otherwise it is 1.
                specularLevel = pbr.useRoughnessAsSpecular ? pbr.roughness : 1.0f;
                shadingModel = pbr.shadingModel;
                customStrength = pbr.customStrength;
                emissiveMode = pbr.emissiveMode;
                emissiveIntensity = pbr.emissiveIntensity;
                emissiveR = pbr.emissiveR;
                emissiveG = pbr.emissiveG;
                emissiveB = pbr.emissiveB;
                emissiveBlendMode = pbr.emissiveBlendMode;
                emissiveScale = pbr.emissiveScale;
                // Source 3 is passed through as is; sources 1 and 2 become 1 only when their map
                // resolves; everything else leaves emissive source 0.
                if (pbr.emissiveSource == 3) {
                    emissiveSource = 3;
                } else if ((pbr.emissiveSource == 1 || pbr.emissiveSource == 2) && pbr.emissiveMap != null
                        && (emissiveTexId = textureManager.getTexture(pbr.emissiveMap)) != 0) {
                    emissiveSource = 1;
                }
                parallaxMode = pbr.parallaxMode;
                celThreshold = pbr.celThreshold;
                celHighlight = pbr.celHighlight;
                celShadow = pbr.celShadow;
                celSoftness = pbr.celSoftness;
                celRimPower = pbr.celRimPower;
                celRimStrength = pbr.celRimStrength;
                celEnabled = pbr.celEnabled;
            }

            String texturePath = hasTex ? renderData.texturePaths.get(mat.textureIndex) : "<none>";
            // Transparency is judged on the texture actually shown: the PBR albedo when set,
            // otherwise the base texture.
            int resolvedTexId = albedoTexId != 0 ? albedoTexId : textureId;
            boolean materialTransparent = textureManager.transparentTextures.contains(resolvedTexId);
            if (!materialTransparent && isDdsAlphaSource(pbr, texturePath)) {
                materialTransparent = true;
            }

            // indexStart counts indices, so shifting by 2 turns it into a byte offset: index 300 →
            // byte 1200.
            materials.add(new MaterialDraw(i, mat.name, textureId, mat.indexCount, mat.indexStart << 2,
                    diffuseR, diffuseG, diffuseB, diffuseA,
                    mat.specularR, mat.specularG, mat.specularB, mat.specularPower,
                    mat.ambientR, mat.ambientG, mat.ambientB,
                    toonTexId, sphereTexId,
                    mat.sphereMode,
                    isPupil ? 1 : 0, isHidePupil ? 1 : 0,
                    drawEdge, mat.edgeR, mat.edgeG, mat.edgeB, mat.edgeA, mat.edgeSize,
                    materialTransparent, doubleSided,
                    hasPbr, detailTexId, TextureInfo.formatOf(detailTexId),
                    channelTexId, smoothness, metalness, occlusion, detailStrength,
                    smoothnessChannel, metalnessChannel, occlusionChannel,
                    albedoTexId, normalTexId, TextureInfo.formatOf(normalTexId), normalScale, normalTiling,
                    specularLevel, shadingModel, customStrength, occlusionTexId, occlusionMapChannel,
                    emissiveMode, emissiveIntensity, emissiveTexId, emissiveSource,
                    emissiveR, emissiveG, emissiveB, emissiveBlendMode, emissiveScale,
                    parallaxMode, celThreshold, celHighlight, celShadow, celSoftness, celRimPower, celRimStrength,
                    celEnabled));
        }
    }

    /** Case-insensitive check whether {@code path} contains "/" followed by {@code name}. */
    private static boolean pathContains(String path, String name) {
        // Matches a path segment prefix, case-insensitively. Example: "Face/Pupil_L" with "pupil"
        // matches "/pupil"; "Eyes/hidePupil" does not, since "/hidepupil" lacks "/pupil".
        if (path == null || path.isBlank() || name.isBlank()) return false;
        return path.toLowerCase(Locale.ROOT).contains("/" + name.toLowerCase(Locale.ROOT));
    }

    /**
     * Alpha source 1 checks the albedo map name; source 3 checks the material's base texture path;
     * other sources never force transparency.
     */
    private static boolean isDdsAlphaSource(PbrMaterial pbr, String materialPath) {
        if (pbr == null) return false;
        return switch (pbr.alphaSource) {
            case 1 -> isDdsName(pbr.albedoMap);
            case 3 -> isDdsName(materialPath);
            default -> false;
        };
    }

    private static boolean isDdsName(String name) {
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".dds")) return true;
        return false;
    }

    // ================================================================
    // Upload vertex buffer
    // ================================================================

    @Override
    public void uploadVertices(ByteBuffer newBuffer) {
        // The data is written into the own vbo, so the VAOs are switched back to it first if they
        // were reading a pipeline buffer.
        long t0 = System.nanoTime();
        if (activeRenderVbo != 0 && activeRenderVbo != vbo) {
            bindVboAttribs(vbo);
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        // Writes from offset 0; newBuffer's remaining bytes must fit within the size allocated in
        // initGpuBuffers.
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, newBuffer);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        uploadTimeMs = (System.nanoTime() - t0) / 1_000_000f;
        logUploadDebug(newBuffer);
    }

    /** Points the VAOs at a GPU-produced vertex buffer. */
    @Override
    public void bindGpuVertexBuffer(int gpuVbo) {
        // A 0 id or the already active buffer leaves the bindings as they are; the upload time is
        // zeroed either way because no CPU copy took place.
        if (gpuVbo != 0 && gpuVbo != activeRenderVbo) {
            bindVboAttribs(gpuVbo);
        }
        uploadTimeMs = 0f;
    }

    private void logUploadDebug(ByteBuffer newBuffer) {
        if (!UvDebug.isEnabled()) return;
        // Logs every n-th upload starting with the first. Example: interval 30 logs uploads 0, 30
        // and 60.
        if (uploadSerial++ % UvDebug.sampleInterval() != 0L) return;
        long frame = CsmClientRuntime.renderFrameSerial();
        GraphPipelineManager.RenderStateSnapshot stateSnapshot = pipeline != null
                ? pipeline.getRenderStateSnapshot()
                : GraphPipelineManager.RenderStateSnapshot.EMPTY;
        UvDebug.Summary summary = UvDebug.summarize(newBuffer, modelSize.vertexCount);
        System.out.printf(Locale.ROOT,
                "[JaltaLix][UVDBG][upload] renderFrame=%d pipeline=%s vbo=%d activeVbo=%d pending=%s summary=%s%n",
                frame,
                stateSnapshot.pipelineName,
                vbo,
                activeRenderVbo,
                renderOutputStale,
                summary.describe());
    }

    /** Rebinds the vertex attributes of the main and Iris VAOs to {@code gpuVbo}. */
    private void bindVboAttribs(int gpuVbo) {
        // Does nothing until both VAOs exist, so calls before init or after release are ignored.
        if (gpuVbo == 0 || vao == 0 || irisVao == 0) return;
        // Main VAO: loc 0=pos, 1=nrm, 2=texcoord.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, gpuVbo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);        // POSITION
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 32, 12L);       // normal
        GL20.glEnableVertexAttribArray(1);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);       // texcoord
        GL20.glEnableVertexAttribArray(2);
        GL30.glBindVertexArray(0);
        // Iris VAO — POS(0) + UV0(2) + NRM(5) from gpuVbo, base POS(8) + NRM(9) from shadowVbo
        GL30.glBindVertexArray(irisVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, gpuVbo);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);        // POSITION (stride 32)
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);       // UV0 (stride 32)
        GL20.glEnableVertexAttribArray(2);
        GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);       // NRM (stride 32)
        GL20.glEnableVertexAttribArray(5);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, shadowVbo);
        GL20.glVertexAttribPointer(8, 3, GL11.GL_FLOAT, false, 32, 0L);
        GL20.glEnableVertexAttribArray(8);
        GL20.glVertexAttribPointer(9, 3, GL11.GL_FLOAT, false, 32, 12L);
        GL20.glEnableVertexAttribArray(9);
        GL30.glBindVertexArray(0);
        // Shadow VAO — the decimated mesh indexes the same live vertices (POS 0, UV0 2, NRM 5).
        if (shadowVao != 0) {
            // The shadow VAO's arrays were enabled in buildShadowMesh, so only the pointers need
            // changing.
            GL30.glBindVertexArray(shadowVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, gpuVbo);
            GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 32, 0L);
            GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT, false, 32, 24L);
            GL20.glVertexAttribPointer(5, 3, GL11.GL_FLOAT, false, 32, 12L);
            GL30.glBindVertexArray(0);
        }
        // Updated last, so getActiveVbo and updatePipelineOutput see the new source only after all
        // three VAOs point at it.
        activeRenderVbo = gpuVbo;
    }

    @Override
    public void release() {
        // Releases render-thread resources in dependency order: users of GPU data first
        // (equipment, poses, debug drawing, pipeline resources, shaders, UBOs, textures), then
        // VAOs before the buffers they reference.
        if (this.equipmentContext != null) {
            equipmentContext.meshCache.release();
            equipmentContext.entries.clear();
            this.equipmentContext = null;
        }
        poseCache.release();
        attachmentResolver.reset();
        // The physics debug renderer's VAO, VBO, program and native scratch memory are freed here,
        // and the debug state is dropped entirely.
        if (this.debugDraw != null) {
            if (debugDraw.renderer != null) {
                PhysicsDebugRenderer debugRenderer = debugDraw.renderer;
                if (debugRenderer.vao != 0) {
                    GL30.glDeleteVertexArrays(debugRenderer.vao);
                    debugRenderer.vao = 0;
                }
                if (debugRenderer.vbo != 0) {
                    GL30.glDeleteBuffers(debugRenderer.vbo);
                    debugRenderer.vbo = 0;
                }
                if (debugRenderer.scratch != null) {
                    MemoryUtil.memFree(debugRenderer.scratch);
                    debugRenderer.scratch = null;
                }
                debugRenderer.capacity = 0;
                debugRenderer.vertexCount = 0;
                if (debugRenderer.program != 0) {
                    GL30.glDeleteProgram(debugRenderer.program);
                    debugRenderer.program = 0;
                }
                debugRenderer.initialized = false;
                debugDraw.renderer = null;
            }
            debugDraw.lastFrameId = Integer.MIN_VALUE;
            debugDraw.lastTrajectoryFrameId = Integer.MIN_VALUE;
            debugDraw.debugSource = null;
            debugDraw.trajectorySource = null;
            debugDraw.debugData = null;
            debugDraw.trajectoryData = null;
            this.debugDraw = null;
        }
        frameMatrices.clear();
        if (pipeline != null) {
            // Asks the pipeline to free its render-thread GPU resources; the pipeline reference
            // itself is kept.
            pipeline.releaseRenderThreadGpuResources();
        }
        if (vanillaShaders != null) {
            vanillaShaders.release();
            vanillaShaders = null;
        }
        if (irisShaders != null) {
            irisShaders.release();
            irisShaders = null;
        }
        renderSnapshot = null;
        renderPathFull = null;
        renderPathBase = null;
        renderPathPbr = null;
        // The shared UBO release happens at most once for each init, since uboManager is nulled
        // afterwards.
        if (this.uboManager != null) {
            UboManager.releaseShared();
            this.uboManager = null;
        }
        if (textureManager != null) {
            // A borrowed manager is only dropped, not released; ownership returns to the default
            // of true for the next upload.
            if (ownsTextures) {
                textureManager.release();
            }
            textureManager = null;
            ownsTextures = true;
        }
        pipelineHandle.release();
        if (vao != 0) {
            GL30.glDeleteVertexArrays(vao);
            vao = 0;
        }
        if (irisVao != 0) {
            GL30.glDeleteVertexArrays(irisVao);
            irisVao = 0;
        }
        if (shadowVao != 0) {
            GL30.glDeleteVertexArrays(shadowVao);
            shadowVao = 0;
        }
        if (vbo != 0) {
            GL15.glDeleteBuffers(vbo);
            vbo = 0;
        }
        if (shadowVbo != 0) {
            GL15.glDeleteBuffers(shadowVbo);
            shadowVbo = 0;
        }
        if (ibo != 0) {
            GL15.glDeleteBuffers(ibo);
            ibo = 0;
        }
        if (edgeScaleBuffer != 0) {
            GL15.glDeleteBuffers(edgeScaleBuffer);
            edgeScaleBuffer = 0;
        }
        if (uv1Buffer != 0) {
            GL15.glDeleteBuffers(uv1Buffer);
            uv1Buffer = 0;
        }
        if (shadowIbo != 0) {
            GL15.glDeleteBuffers(shadowIbo);
            shadowIbo = 0;
        }
        if (edgeScaleTexture != 0) {
            GL11.glDeleteTextures(edgeScaleTexture);
            edgeScaleTexture = 0;
        }
        if (uv1Texture != 0) {
            GL11.glDeleteTextures(uv1Texture);
            uv1Texture = 0;
        }
        if (whiteTexture != 0) {
            GL11.glDeleteTextures(whiteTexture);
            whiteTexture = 0;
        }
        // Clearing the materials and all three upload flags lets a later fullSyncUpload or
        // gradualUploadStep rebuild everything from scratch.
        materials.clear();
        hasPupilMaterial = false;
        uploadState.complete = false;
        uploadState.started = false;
        uploadState.failed = false;
        activeRenderVbo = 0;
    }

    @Override
    public int getVao() { return vao; }

    @Override
    public int getIrisVao() { return irisVao; }

    @Override
    public int getShadowVao() { return shadowVao; }

    @Override
    public int getShadowIndexCount() { return shadowIndexCount; }

    private float getPipelineUpdateMs() { return pipelineUpdateMs; }

    private float getUploadTimeMs() { return uploadTimeMs; }

    private float getLastTotalMs() { return lastTotalMs; }

    private float getLastPathMs() { return lastPathMs; }

    private float getLastBoneMs() { return lastBoneMs; }

    private float getLastEquipmentMs() { return lastEquipmentMs; }

    private float getLastDebugMs() { return lastDebugMs; }

    private int getLastSampleCount() { return lastSamples; }

    @Override
    public int getWhiteTexture() { return whiteTexture; }

    @Override
    public int getEdgeScaleTexture() { return edgeScaleTexture; }

    @Override
    public int getUv1Texture() { return uv1Texture; }

    @Override
    public float getScale() { return scale; }

    @Override
    public float getModelScale() { return scale; }

    /**
     * Returns the buffer the VAOs read from, falling back to the own vbo; both are 0 before init
     * and after release.
     */
    @Override
    public int getActiveVbo() {
        if (activeRenderVbo != 0) {
            return activeRenderVbo;
        }
        return vbo;
    }

    @Override
    public List<MaterialDraw> getMaterials() { return materials; }

    @Override
    public boolean hasPupilMaterial() { return hasPupilMaterial; }

    @Override
    public TextureManager getRenderLayer() { return textureManager; }

    /**
     * Copies the last pipeline and upload times and the previous frame's summed timings; the
     * current frame's sums appear only after the next frame begins.
     */
    @Override
    public void fillStats(ModelSettings s) {
        s.pipelineUpdateMs = pipelineUpdateMs;
        s.uploadMs = uploadTimeMs;
        s.lastTotalMs = lastTotalMs;
        s.lastPathMs = lastPathMs;
        s.lastBoneMs = lastBoneMs;
        s.lastEquipmentMs = lastEquipmentMs;
        s.lastDebugMs = lastDebugMs;
        s.sampleCount = lastSamples;
    }

    /**
     * This renderer reports no rain to its render paths; the rain getters below return 0 or false,
     * and new zero vectors for the state.
     */
    @Override
    public boolean isRainActive() {
        return false;
    }

    @Override
    public int getRainTexture() {
        return 0;
    }

    private int getRainSplashTexture() { return 0; }

    private int getRainNormalTexture() { return 0; }

    @Override public float getRainIntensity() { return 0f; }

    @Override public int getRainMaskTexture() { return 0; }

    @Override public int getRainFramebuffer() { return 0; }

    @Override public int getRainColorTexture() { return 0; }

    @Override public int getRainDepthTexture() { return 0; }

    @Override public int getRainParticleCount() { return 0; }

    private float getRainSpeed() { return 0f; }

    @Override public Vector3f getRainStateTexelSize() { return new Vector3f(); }

    @Override public Vector3f getRainStateBoundsMin() { return new Vector3f(); }

    @Override public Vector3f getRainStateBoundsSize() { return new Vector3f(); }

    /**
     * Only publishes the rain runtime status, "On" when rain is enabled and "Off" otherwise.
     */
    @Override
    public void applyTransform(Matrix4f transform) {
        if (!CsmRainRuntimeState.isRainEnabled()) {
            CsmRainRuntimeState.setRuntimeStatus("Off");
            return;
        }
        CsmRainRuntimeState.setRuntimeStatus("On");
    }

    private boolean isRainLoaded() { return false; }

    private boolean isRainVisible() { return false; }

    private int getRainDropCount() { return 0; }

    private Path getRainTexturePath() { return null; }

    @Override
    public List<ModelData.ChildPart> getCubes() { return poseCache.cubes; }

    /**
     * Lets callers refresh pipeline output and VAO bindings outside renderDirect, with the same
     * once-per-frame tick rule.
     */
    @Override
    public void syncPipelineOutput() {
        updatePipelineOutput();
    }

    /**
     * The preview ShaderRenderer is built on the snapshot rather than on this renderer, so it
     * reads the frozen preview parameters instead of the live fields.
     */
    private void ensureIrisShaders() {
        if (irisShaders == null) {
            renderSnapshot = new RenderSnapshot(this);
            irisShaders = new ShaderRenderer(renderSnapshot);
            irisShaders.init();
        }
    }

    private boolean renderIris(int x, int y, int width, int height,
                                Matrix4f view, Matrix4f projection,
                                boolean clearTarget, int targetFbo,
                                Matrix4f modelTransform,
                                float scaleFactor, boolean animated, boolean overlay) {
        // Nothing is drawn until the upload completes or without both matrices; a missing white
        // texture also returns false.
        if (!uploadState.complete) return false;
        if (view == null || projection == null) return false;
        ensureIrisShaders();
        if (whiteTexture <= 0) return false;
        // A target id of 0 or less selects the main scene framebuffer.
        int destFbo = targetFbo > 0 ? targetFbo : CsmSceneFboProvider.mainSceneFbo();
        // The pipeline's output carries the player's body turn; a preview turns the model back.
        if (pipeline != null && pipeline.getOutputYaw() != 0.0f) {
            // Rotates by outputYaw − 360 degrees, the same turn as outputYaw itself: a yaw of 90
            // rotates by −270°. A null transform starts from identity.
            modelTransform = new Matrix4f(modelTransform != null ? modelTransform : new Matrix4f())
                    .rotateY((float) Math.toRadians(pipeline.getOutputYaw() - 360.0f));
        }
        // The snapshot exposes these values through its overrides (getProjectionMatrix,
        // getModelMatrix, getTargetFramebuffer, getRenderScale, isAnimated, isOverlayEnabled).
        renderSnapshot.setState(destFbo, projection, modelTransform, scaleFactor, animated, overlay);
        // reset in finally keeps a failed render from leaving preview state in the snapshot for
        // later calls.
        try {
            irisShaders.render(x, y, width, height, whiteTexture, view, projection, clearTarget);
        } finally {
            renderSnapshot.reset();
        }
        return true;
    }

    // ================================================================
    // Camera helpers
    // ================================================================
    private static Matrix4f buildViewMatrix(float qw, float qx, float qy, float qz,
                                            float panX, float panY,
                                            float targetY, float cameraDistance,
                                            float panScale, boolean screenSpacePan) {
        // JOML takes the components as (x, y, z, w); normalizing tolerates non-unit input.
        Quaternionf quat = new Quaternionf(qx, qy, qz, qw).normalize();
        // Camera up is world up rotated by the orientation, so lookAt keeps the roll the
        // quaternion carries.
        Vector3f screenUp = quat.transform(new Vector3f(0f, 1f, 0f));

        Vector3f target = new Vector3f(0f, targetY, 0f);
        // Screen-space pan moves the target along the rotated right and up axes; otherwise it
        // moves along world X and Y. Both are multiplied by panScale.
        if (screenSpacePan) {
            target.fma(panX * panScale, quat.transform(new Vector3f(1f, 0f, 0f)))
                    .fma(panY * panScale, screenUp);
        } else {
            target.add(panX * panScale, panY * panScale, 0f);
        }

        // The eye sits cameraDistance units from the target along the rotated +Z axis.
        Vector3f localDir = quat.transform(new Vector3f(0f, 0f, cameraDistance));
        Vector3f eye = new Vector3f(target).add(localDir);
        return new Matrix4f().lookAt(eye, target, screenUp);
    }

    /**
     * Build a model matrix that rotates around a pivot at height {@code bellyY}:
     * translate pivot to origin → rotate Y then X → translate back → model matrix.
     */
    private static Matrix4f buildPivotMatrix(float yaw, float pitch, float bellyY, Matrix4f modelMatrix) {
        // A yaw of 0 still turns the model by 180°, and the caller's model matrix is applied
        // before the pivot rotation.
        Matrix4f pivot = new Matrix4f()
                .translate(0f, bellyY, 0f)
                .rotateY((float) Math.toRadians(yaw + 180.0f))
                .rotateX((float) Math.toRadians(pitch))
                .translate(0f, -bellyY, 0f);
        if (modelMatrix != null) {
            pivot.mul(modelMatrix);
        }
        return pivot;
    }

    @Override
    public void renderPreview(int x, int y, int width, int height,
                  float yaw, float pitch) {
        // Uses the model's own belly height and model height as pivot and framing height.
        renderPreview(x, y, width, height, yaw, pitch, modelSize.bellyHeight(), modelSize.modelHeight());
    }

    @Override
    public void renderPreview(int x, int y, int width, int height,
                  float yaw, float pitch,
                  float bellyY, float elevation) {
        if (!uploadState.complete) return;
        float scaledBellyY = bellyY * scale;
        // With a 30° vertical field of view the half-angle is 15°, so at this distance a height of
        // elevation·0.86·scale above bellyY reaches the top edge. Example: elevation 1.6, scale
        // 0.1 → 0.1376 / 0.2679 ≈ 0.51.
        float distance = elevation * 0.86f * scale / (float) Math.tan(Math.toRadians(15.0));
        Matrix4f view = new Matrix4f().lookAt(
            0, scaledBellyY, distance,
            0, scaledBellyY, 0,
            0, 1, 0
        );
        // max(1, height) avoids dividing by zero; the last argument maps depth to 0..1, with near
        // 0.1 and far 100.
        Matrix4f projection = new Matrix4f().perspective(
            (float) Math.toRadians(30.0), (float) width / Math.max(1, height), 0.1f, 100f, true);
        renderIris(x, y, width, height, view, projection, true, targetFramebuffer,
                buildPivotMatrix(yaw, pitch, bellyY, modelMatrix), renderScale, animated, overlayEnabled);
    }

    @Override
    public void renderPreview(int x, int y, int width, int height,
                  float qw, float qx, float qy, float qz,
                  float panX, float panY, float targetY,
                  float cameraDistance, boolean direct) {
        if (!uploadState.complete) return;
        // Target height and distance are scaled by the model scale, and pan uses the same scale;
        // the distance follows the same 15° half-angle framing as above.
        Matrix4f view = buildViewMatrix(
            qw, qx, qy, qz, panX, panY, targetY * scale,
            cameraDistance * 0.86f * scale / (float) Math.tan(Math.toRadians(15.0)), scale, direct);
        Matrix4f projection = new Matrix4f().perspective(
            (float) Math.toRadians(30.0), (float) width / Math.max(1, height), 0.1f, 100f, true);
        renderIris(x, y, width, height, view, projection, true, targetFramebuffer, modelMatrix, renderScale, animated, overlayEnabled);
    }

    @Override
    public void renderPreviewNoClear(int x, int y, int width, int height,
                  float qw, float qx, float qy, float qz,
                  float panX, float panY, float targetY,
                  float cameraDistance, boolean direct) {
        if (!uploadState.complete) return;
        Matrix4f view = buildViewMatrix(
            qw, qx, qy, qz, panX, panY, targetY * scale,
            cameraDistance * 0.86f * scale / (float) Math.tan(Math.toRadians(15.0)), scale, direct);
        Matrix4f projection = new Matrix4f().perspective(
            (float) Math.toRadians(30.0), (float) width / Math.max(1, height), 0.1f, 100f, true);
        // Identical to the clearing variant except that the target is not cleared first, so the
        // model is drawn over existing content.
        renderIris(x, y, width, height, view, projection, false, targetFramebuffer, modelMatrix, renderScale, animated, overlayEnabled);
    }

    @Override
    public void renderPreview(int x, int y, int width, int height,
                  Matrix4f view, Matrix4f projection) {
        // Uses the caller's matrices directly; null matrices make renderIris return without
        // drawing.
        renderIris(x, y, width, height, view, projection, true, targetFramebuffer, modelMatrix, renderScale, animated, overlayEnabled);
    }

    @Override
    public void renderPreviewNoClear(int x, int y, int width, int height,
                  Matrix4f view, Matrix4f projection) {
        renderIris(x, y, width, height, view, projection, false, targetFramebuffer, modelMatrix, renderScale, animated, overlayEnabled);
    }

    @Override
    public boolean renderToFramebuffer(int width, int height, int targetFbo,
                     Matrix4f view, Matrix4f projection) {
        // Draws at the origin into the given framebuffer without clearing, with no model
        // transform, scale 0, no animation and no overlay; returns false when renderIris could not
        // draw.
        return renderIris(0, 0,
            width, height, view, projection,
            false, targetFbo, null, 0f, false, false);
    }

    // ================================================================
    // MMD shader item rendering
    // ================================================================

    @Override
    public void renderItemPreview(int x, int y, int width, int height,
                  float qw, float qx, float qy, float qz,
                  float panX, float panY, float targetY,
                  float cameraDistance, boolean direct,
                  ItemStack stack,
                  long level, long cameraEntity, String itemLayer) {
        // Requires a completed upload and the shader renderer built in initGpuBuffers; an empty
        // stack draws nothing.
        if (!uploadState.complete || vanillaShaders == null) return;
        if (stack.isEmpty()) return;
        // The context is shared with equipment rendering, so cached meshes are reused between the
        // two.
        if (equipmentContext == null) equipmentContext = new EquipmentContext();
        vanillaShaders.renderItem(x, y, width, height,
            qw, qx, qy, qz, panX, panY, targetY,
            cameraDistance, direct, stack, equipmentContext,
            scale, level, cameraEntity, itemLayer);
    }

    @Override
    public void renderItemPreview(int x, int y, int width, int height,
                  Matrix4f view, Matrix4f projection,
                  ItemStack stack,
                  long level, long cameraEntity, String itemLayer) {
        if (!uploadState.complete || vanillaShaders == null) return;
        if (stack.isEmpty()) return;
        if (equipmentContext == null) equipmentContext = new EquipmentContext();
        // Level and camera entity are handles passed straight through; this variant draws nothing
        // when either is 0.
        if (equipmentContext != null && level != 0L && cameraEntity != 0L) {
            vanillaShaders.renderItem(x, y, width, height,
                view, projection, stack, equipmentContext,
                scale, level, cameraEntity, itemLayer);
        }
    }

    /** Draws the physics debug and trajectory overlays published in the pipeline's frame context. */
    private void renderPhysicsDebug(Quaternionf cameraOrientation, float originX, float originY, float originZ) {
        // Runs only while the debug hooks report open; otherwise no debug state is created.
        if (!CsmClientDebugHooksAccess.hooks().isOpen()) {
            return;
        }
        if (this.debugDraw == null) {
            this.debugDraw = new PhysicsDebugState();
        }
        // Uses the current game projection, first-person or world depending on the ongoing render.
        Matrix4f projection = getProjectionMatrix();
        if (pipeline == null || projection == null) {
            return;
        }
        FrameContext frameContext = pipeline.getFrameContext();
        if (frameContext == null) {
            return;
        }
        // The frame id defaults to −1 when absent; both decodes receive it, with the last argument
        // selecting the trajectory data.
        int frameId = frameContext.get("physicsDebugFrameId", -1);
        DebugDrawData debugData = debugDraw.decode(frameContext.get("debugDraw"), frameId, false);
        DebugDrawData trajectoryData = debugDraw.decode(frameContext.get("trajectoryDraw"), frameId, true);
        boolean drawDebug = debugData != null && debugData.hasContent();
        boolean drawTrajectory = trajectoryData != null && trajectoryData.hasContent();
        if (!drawDebug && !drawTrajectory) {
            return;
        }
        // The program, uniforms, VAO and VBO are created on first use; a failed compile leaves the
        // renderer null so the next call tries again.
        if (debugDraw.renderer == null) {
            debugDraw.renderer = new PhysicsDebugRenderer();
            PhysicsDebugRenderer debugRenderer = debugDraw.renderer;
            // The vertex shader subtracts uCameraOffset from each position before applying view
            // and projection, and passes the per-vertex colour through.
            debugRenderer.program = PhysicsDebugRenderer.compileProgram("#version 330 core\nlayout(location = 0) in vec3 aPos;\nlayout(location = 1) in vec4 aColor;\nuniform mat4 uView;\nuniform mat4 uProj;\nuniform float uPointSize;\nuniform vec3 uCameraOffset;\nout vec4 vColor;\nvoid main() {\n    gl_Position = uProj * uView * vec4(aPos - uCameraOffset, 1.0);\n    vColor = aColor;\n    gl_PointSize = uPointSize;\n}\n",
                    "#version 330 core\nin vec4 vColor;\nout vec4 FragColor;\nvoid main() {\n    FragColor = vColor;\n}\n");
            if (debugRenderer.program == 0) {
                debugDraw.renderer = null;
                return;
            }
            debugRenderer.viewLocation = GL30.glGetUniformLocation(debugRenderer.program, "uView");
            debugRenderer.projLocation = GL30.glGetUniformLocation(debugRenderer.program, "uProj");
            debugRenderer.pointSizeLocation = GL30.glGetUniformLocation(debugRenderer.program, "uPointSize");
            debugRenderer.cameraOffsetLocation = GL30.glGetUniformLocation(debugRenderer.program, "uCameraOffset");
            debugRenderer.vao = GL30.glGenVertexArrays();
            debugRenderer.vbo = GL30.glGenBuffers();
            GL30.glBindVertexArray(debugRenderer.vao);
            GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, debugRenderer.vbo);
            // Starts with an empty buffer; the vertex data is supplied at draw time.
            GL30.glBufferData(GL15.GL_ARRAY_BUFFER, 0L, GL15.GL_STREAM_DRAW);
            // Interleaved position (3 floats) + color (4 floats)
            GL30.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 28, 0L);
            GL30.glEnableVertexAttribArray(0);
            GL30.glVertexAttribPointer(1, 4, GL11.GL_FLOAT, false, 28, 12L);
            GL30.glEnableVertexAttribArray(1);
            GL30.glBindVertexArray(0);
            debugRenderer.initialized = true;
            System.out.println("[JaltaLix] PhysicsDebugRenderer initialized");
        }
        // The caller's program, VAO, framebuffer and blend/depth enable flags are saved so the
        // finally block can put them back.
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        int previousFramebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        Quaternionf inverseCamera = new Quaternionf(cameraOrientation).conjugate();
        // The view is the inverse camera rotation only; positions are made camera-relative by the
        // offsets passed to draw.
        Matrix4f view = new Matrix4f().rotation(inverseCamera);
        try {
            int mainSceneFbo = CsmSceneFboProvider.mainSceneFbo();
            // Draws into the main scene framebuffer when one exists, otherwise into whatever
            // framebuffer is bound.
            if (mainSceneFbo > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, mainSceneFbo);
            }
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            if (drawDebug) {
                debugDraw.renderer.draw(debugData, view, projection, -originX, -originY, -originZ);
            }
            if (drawTrajectory) {
                // The trajectory offset adds the simulation position to the negated origin.
                // Example: origin (2, 1, −5) and sim position (10, 0, 0) give (8, −1, 5); a point
                // at (10, 0, 0) minus that offset lands at (2, 1, −5), the model's position.
                float offsetX = -originX;
                float offsetY = -originY;
                float offsetZ = -originZ;
                float[] trajectorySimPos = pipeline.getTrajectorySimPos();
                if (trajectorySimPos != null && trajectorySimPos.length >= 3) {
                    offsetX += trajectorySimPos[0];
                    offsetY += trajectorySimPos[1];
                    offsetZ += trajectorySimPos[2];
                }
                debugDraw.renderer.draw(trajectoryData, view, projection, offsetX, offsetY, offsetZ);
            }
        } finally {
            // Restored even if drawing throws, so the game's later draws see their own bindings.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFramebuffer);
            GL20.glUseProgram(previousProgram);
            GL30.glBindVertexArray(previousVao);
            if (!blendWasEnabled) {
                GL11.glDisable(GL11.GL_BLEND);
            }
            if (!depthWasEnabled) {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
        }
    }

    @Override
    public Matrix4f getProjectionMatrix() {
        // Follows the ongoing render: the first-person projection while inFirstPersonRender is
        // set, otherwise the world projection with hurt tilt and bobbing.
        return resolveProjection(Minecraft.getInstance(), inFirstPersonRender);
    }

    @Override
    public boolean isReady() {
        // Not ready only while a first-person render is in progress.
        return !inFirstPersonRender;
    }

    /**
     * Resolve the projection matrix from Minecraft's camera, including the
     * hurt tilt and view bobbing of the world view.
     */
    private static Matrix4f resolveProjection(Minecraft mc, boolean firstPersonRender) {
        // First-person renders use a plain perspective without hurt tilt or view bobbing.
        if (firstPersonRender) {
            return buildCameraProjection(mc);
        }
        Camera camera = mc.gameRenderer.getMainCamera();
        // Prefers the camera's partial tick and falls back to the delta tracker when no camera
        // exists.
        float tickDelta = camera != null ? camera.getPartialTickTime() : mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Matrix4f gameplayPlaybackProjection = GameplayCameraHooks.resolveGameplayPlaybackProjection(
                mc, mc.getCameraEntity(), tickDelta);
        // A projection from the gameplay camera hooks takes priority over the game's own
        // projection.
        if (gameplayPlaybackProjection != null) {
            return gameplayPlaybackProjection;
        }
        float fov = FovHelper.resolveFov(mc.gameRenderer, camera, tickDelta, true);
        Matrix4f projection = mc.gameRenderer.getProjectionMatrix(fov);
        // Without a hook projection, the game projection is combined with the hurt tilt and view
        // bob built below.
        return buildPlaybackView(mc, projection, tickDelta);
    }

    private static Matrix4f buildCameraProjection(Minecraft mc) {
        Camera camera = mc.gameRenderer.getMainCamera();
        float tickDelta = camera != null ? camera.getPartialTickTime() : mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float fov = FovHelper.resolveFov(mc.gameRenderer, camera, tickDelta, false);
        // Aspect comes from the window size; near plane 0.05 and far plane 100.
        float aspectRatio = (float) mc.getWindow().getWidth() / mc.getWindow().getHeight();
        // 0.017453292 is π / 180, converting the FOV from degrees to radians.
        return new Matrix4f().perspective(fov * 0.017453292F, aspectRatio, 0.05F, 100.0F);
    }

    private static Matrix4f buildPlaybackView(Minecraft mc, Matrix4f projection, float tickDelta) {
        // Hurt tilt is pushed before view bob, so the result is projection × tilt × bob; mul
        // changes the passed projection matrix in place and returns it.
        PoseStack stack = new PoseStack();
        applyHurtTilt(stack, mc, tickDelta);
        applyViewBob(stack, mc, tickDelta);
        return projection.mul(new Matrix4f(stack.last().pose()));
    }

    private static void applyViewBob(PoseStack stack, Minecraft mc, float tickDelta) {
        // Skipped when options are unavailable, bobbing is switched off, or the camera entity is
        // not a client player.
        if (mc.options == null || !mc.options.bobView().get()) return;
        Entity cameraEntity = mc.getCameraEntity();
        if (!(cameraEntity instanceof AbstractClientPlayer player)) return;

        float walkDistance = player.avatarState().getBackwardsInterpolatedWalkDistance(tickDelta);
        float walkSpeed = player.avatarState().getInterpolatedBob(tickDelta);
        // Sideways sway follows sin and the downward dip follows |cos| of the walk phase. Example:
        // walk distance 0.5 and bob 0.1 give sin(0.5π) = 1, so x = 0.05 and y = 0, plus a 0.3°
        // roll and a pitch of about |cos(0.5π − 0.2)|·0.1·5 ≈ 0.1°.
        stack.translate(
                Mth.sin(walkDistance * Mth.PI) * walkSpeed * 0.5f,
                -Math.abs(Mth.cos(walkDistance * Mth.PI) * walkSpeed),
                0.0f
        );
        stack.mulPose(Axis.ZP.rotationDegrees(Mth.sin(walkDistance * Mth.PI) * walkSpeed * 3.0f));
        stack.mulPose(Axis.XP.rotationDegrees(Math.abs(Mth.cos(walkDistance * Mth.PI - 0.2f) * walkSpeed) * 5.0f));
    }

    private static void applyHurtTilt(PoseStack stack, Minecraft mc, float tickDelta) {
        Entity cameraEntity = mc.getCameraEntity();
        if (!(cameraEntity instanceof LivingEntity living)) return;

        // Negative when no hurt animation is running; the death roll below is applied even then.
        float hurtProgress = living.hurtTime - tickDelta;
        if (living.isDeadOrDying()) {
            // Death progress is capped at 20, so the roll grows from 0° at 0 to 40 − 8000/220 ≈
            // 3.6° at the cap.
            float deathProgress = Math.min(living.deathTime + tickDelta, 20.0f);
            stack.mulPose(Axis.ZP.rotationDegrees(40.0f - 8000.0f / (deathProgress + 200.0f)));
        }
        if (hurtProgress < 0.0f) return;

        // Normalized to 0..1 by the hurt duration. Example: hurtTime 5, delta 0, duration 10 →
        // 0.5, shake = sin(0.0625π) ≈ 0.195, tilt ≈ −2.7° at full damage-tilt strength.
        hurtProgress /= living.hurtDuration;
        float shake = Mth.sin(hurtProgress * hurtProgress * hurtProgress * hurtProgress * Mth.PI);
        float yaw = living.getHurtDir();
        // Turning by −yaw, rolling, then turning back by +yaw tilts the view around the hurt
        // direction instead of the view axis.
        stack.mulPose(Axis.YP.rotationDegrees(-yaw));
        float tilt = (float) (-shake * 14.0 * mc.options.damageTiltStrength().get());
        stack.mulPose(Axis.ZP.rotationDegrees(tilt));
        stack.mulPose(Axis.YP.rotationDegrees(yaw));
    }

    private static float currentFov() {
        Minecraft mc = Minecraft.getInstance();
        float tickDelta = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        return FovHelper.resolveFov(mc.gameRenderer, mc.gameRenderer.getMainCamera(), tickDelta, true);
    }
}
