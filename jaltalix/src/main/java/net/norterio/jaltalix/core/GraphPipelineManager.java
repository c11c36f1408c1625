package net.norterio.jaltalix.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.Graph;
import com.zalbetro.ngengine.graph.GraphExecutor;
import com.zalbetro.ngengine.graph.InputPort;
import com.zalbetro.ngengine.graph.Node;
import com.zalbetro.ngengine.nodes.model.MeshHandle;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.zalbetro.ngengine.nodes.model.RagdollHandle;
import com.zalbetro.ngengine.nodes.model.RigidBodyHandle;
import com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode;

import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltalix.AttachmentPointResolver;
import jaltalix.ConfigPaths;
import jaltalix.CsmClient;
import jaltalix.EquipmentContext;
import jaltalix.ModConfig;
import jaltalix.ModelSize;
import jaltalix.RenderData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

/**
 * Runs the model pipeline: loads the node graph of the configured flow profile (a JSON file of
 * nodes with their class, id and params, and links between their ports), feeds its physics nodes
 * the bound model's handles, publishes the frame keys the nodes read and executes the graph once
 * per render frame. Only the synchronous mode runs; problems with the graph file are logged and
 * kept as the fallback reason while the model keeps drawing from its own data.
 */
public final class GraphPipelineManager {
    private static final String CTX_ATTACHMENT_PMX = "equipmentAttachmentBasePmxPtr";
    private static final String CTX_ATTACHMENT_BONES = "equipmentAttachmentBaseBonesPtr";
    private static final String CTX_ATTACHMENT_MODEL = "equipmentAttachmentBaseModelPath";
    private static final String CTX_DESCRIPTORS = "equipmentAttachmentDescriptors";
    private static final String ASYNC_DISABLE_REASON =
            "Native bridge has no GPU skinning or worker; runs sync.";
    /**
     * The first tick has no previous time, so it assumes one 60 Hz frame.
     */
    private static final float FIRST_FRAME_DT = 1.0F / 60.0F;
    /**
     * Longer gaps, such as a pause or a stall, are capped at a quarter second so physics never
     * takes one huge step.
     */
    private static final float MAX_DT = 0.25F;
    private static final Gson GSON = new Gson();
    /**
     * Used when no client config exists yet, so config() never returns null.
     */
    private static final ModConfig DEFAULT_CONFIG = new ModConfig();

    /** What the pipeline was running when it was asked. */
    public static final class RenderStateSnapshot {
        /**
         * Used while no graph has been built.
         */
        public static final RenderStateSnapshot EMPTY = new RenderStateSnapshot("");
        public final String pipelineName;

        RenderStateSnapshot(String pipelineName) {
            this.pipelineName = pipelineName;
        }
    }

    private final FrameContext frameContext = new FrameContext();
    private Graph graph;
    private GraphExecutor executor;
    private String graphProfile;
    private String pipelineName = "";
    private final List<String> graphProblems = new ArrayList<>();
    private final List<PhysicsWorldNode> physicsNodes = new ArrayList<>();
    private boolean fed;
    private ModConfig fedConfig;

    private ModelSize model;
    private String modelPath = "";
    private RenderData renderData;
    private ByteBuffer bones;
    private ByteBuffer humanoid;
    private PmxSkelHandle skelHandle;
    private MeshHandle meshHandle;
    private RigidBodyHandle rigidBody;
    private RagdollHandle ragdoll;
    private boolean outputPending;
    private ByteBuffer output;
    private float outputYaw = Float.NaN;

    private long lastTickNanos;
    private int debugFrame;
    private float[] lastPos;
    private float[] lastVel;

    public static String getAsyncNativeGpuDisableReason() {
        return ASYNC_DISABLE_REASON;
    }

    /**
     * Binds the model the player now has: its bridge handle, a bone buffer at its rest pose and
     * the handles made from them. The render data is kept as the pipeline's initial output.
     */
    public void bindModel(ModelSize modelSize, String modelPath) {
        // Unbinding first unregisters the previous skeleton and unfeeds the physics nodes before
        // the new handles exist.
        unbindModel();
        if (modelSize == null || modelSize.pmxPointer == 0L) {
            return;
        }
        RenderData data = modelSize.peekRenderData();
        // Bone names from the render data win. The model's own list is the fallback.
        List<String> boneNames = data != null && data.boneNames != null ? data.boneNames : modelSize.boneNames;
        int boneCount = boneNames.size();
        // At least one bone record is allocated, so a boneless model still has a buffer with an
        // address.
        bones = ByteBuffer.allocateDirect(Math.max(1, boneCount) * AttachmentPointResolver.BONE_FLOATS * Float.BYTES)
                .order(ByteOrder.nativeOrder());
        humanoid = ByteBuffer.allocateDirect(bones.capacity()).order(ByteOrder.nativeOrder());
        FloatBuffer matrices = bones.asFloatBuffer();
        for (int i = 0; i < boneCount; i++) {
            int at = i * AttachmentPointResolver.BONE_FLOATS;
            // allocateDirect zeroes memory. Writing 1 at floats 0, 5, 10 and 15 makes each bone an
            // identity matrix, and floats 12..14 take its position as translation.
            for (int k = 0; k < 4; k++) {
                matrices.put(at + k * 5, 1.0F);
            }
            // Bones without a position in the array keep a zero translation.
            if (data != null && data.bonePositions != null && data.bonePositions.length >= (i + 1) * 3) {
                matrices.put(at + 12, data.bonePositions[i * 3]);
                matrices.put(at + 13, data.bonePositions[i * 3 + 1]);
                matrices.put(at + 14, data.bonePositions[i * 3 + 2]);
            }
        }
        // The humanoid buffer starts as a copy of the rest pose. The duplicate leaves the bones
        // buffer's position untouched.
        humanoid.put(bones.duplicate());
        long pmx = modelSize.pmxPointer;
        // The handles read these buffers through raw addresses, so the bones and humanoid fields
        // must keep them reachable until unbindModel.
        long bonesPtr = MemoryUtil.memAddress(bones);
        AttachmentPointResolver.registerSkeleton(bonesPtr, boneNames);
        this.model = modelSize;
        this.modelPath = modelPath != null ? modelPath : "";
        this.renderData = data;
        this.skelHandle = new PmxSkelHandle(pmx, bonesPtr);
        this.meshHandle = new MeshHandle(pmx, 0L);
        this.rigidBody = new RigidBodyHandle(pmx, bonesPtr);
        // The ragdoll takes the physics settings current at bind time. Later changes reach the
        // nodes through applyPhysicsConfig.
        this.ragdoll = new RagdollHandle(0L, pmx, MemoryUtil.memAddress(humanoid), ragdollConfig(config()));
        // Makes the first tick report output.
        this.outputPending = true;
        frameContext.put(CTX_ATTACHMENT_PMX, pmx);
        frameContext.put(CTX_ATTACHMENT_BONES, bonesPtr);
        frameContext.put(CTX_ATTACHMENT_MODEL, this.modelPath);
        System.out.println("[JaltaLix] Pipeline bound model " + this.modelPath + " (" + boneCount + " bones)");
    }

    /** Drops the bound model: the physics nodes lose its handles and its bone buffer is freed. */
    public void unbindModel() {
        // Unfeeding comes first: the nodes drop the handles and the executor is destroyed before
        // the buffers are let go.
        feed(false);
        if (skelHandle != null) {
            AttachmentPointResolver.unregisterSkeleton(skelHandle.getBonesPtr());
        }
        model = null;
        modelPath = "";
        renderData = null;
        output = null;
        outputYaw = Float.NaN;
        bones = null;
        humanoid = null;
        skelHandle = null;
        meshHandle = null;
        rigidBody = null;
        ragdoll = null;
        lastPos = null;
        lastVel = null;
        lastTickNanos = 0L;
        // The keys are reset to 0 and "" so nodes and renderers read no pointers to freed buffers.
        frameContext.put(CTX_ATTACHMENT_PMX, 0L);
        frameContext.put(CTX_ATTACHMENT_BONES, 0L);
        frameContext.put(CTX_ATTACHMENT_MODEL, "");
    }

    /**
     * True while a model is bound, physics is on in the config and the graph of the configured
     * flow profile has a physics node fed with the model's handles. Switching the flow profile
     * in the config loads the other graph here. When it stops running with a turned output, it
     * stays active for one more tick that hands the unturned rest pose back to the renderer.
     */
    public boolean isActive() {
        boolean running = shouldRun();
        // Once running stops while the output is still turned, this returns true once without
        // unfeeding. tick then poses yaw 0, and on the next call outputYaw is 0, so control falls
        // through to feed(false).
        if (!running && fed && outputYaw != 0.0F && !Float.isNaN(outputYaw) && model != null) {
            return true;
        }
        feed(running);
        ModConfig config = config();
        // Compares config objects by identity. feed resets fedConfig, so each start pushes the
        // config once, and so does each new config object.
        if (fed && config != fedConfig) {
            applyPhysicsConfig(config);
        }
        return fed;
    }

    private boolean shouldRun() {
        ModConfig config = config();
        if (model == null || !config.physicsEnabled) {
            return false;
        }
        String profile = ModConfig.normalizePipelineFlowProfile(config.pipelineFlowProfile);
        // The graph is reloaded only when the profile changes. A file that failed keeps its
        // profile and is not retried every frame.
        if (!profile.equals(graphProfile)) {
            loadGraph(profile);
        }
        // A graph with no physics node, or one that failed to build, never runs.
        return !physicsNodes.isEmpty();
    }

    /**
     * Runs the graph once for this frame: publishes the frame keys, then executes every node in
     * order. Returns true when there is new vertex output to upload.
     */
    public boolean tick() {
        if (!isActive()) {
            return false;
        }
        // This is the extra tick from isActive. It reports the unturned rest pose so the renderer
        // uploads it.
        if (!shouldRun()) {
            poseOutput(0.0F);
            outputPending = false;
            return true;
        }
        long now = System.nanoTime();
        // For example, 20 ms between ticks gives dt 0.02, and a 2 s stall gives 0.25.
        float dt = lastTickNanos == 0L ? FIRST_FRAME_DT : Math.min(MAX_DT, (now - lastTickNanos) / 1.0e9F);
        lastTickNanos = now;
        publishFrameKeys(dt);
        // Initialized on the first run, and again after feed(false) has destroyed the executor.
        if (!executor.isInitialized()) {
            executor.init(frameContext);
        }
        executor.execute(frameContext);
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the output turns by 0, which is the rest pose.
        poseOutput(minecraft != null && minecraft.player != null ? minecraft.player.yBodyRot : 0.0F);
        // True when a bind, a feed change or a new yaw produced output since the last tick.
        boolean changed = outputPending;
        outputPending = false;
        return changed;
    }

    /** The frame context the nodes and renderers share, with the bound model's equipment current. */
    public FrameContext getFrameContext() {
        // Descriptors are refreshed on every call for the bound path, which is "" when none is
        // bound.
        frameContext.put(CTX_DESCRIPTORS, EquipmentContext.descriptorsFor(modelPath));
        return frameContext;
    }

    public PmxSkelHandle getCurrentPmxSkelHandle() {
        return skelHandle;
    }

    public MeshHandle getActiveRenderMeshHandle() {
        return meshHandle;
    }

    /** The bound model's render data: the bridge does no skinning, so this is the pipeline's output too. */
    public RenderData getInitialRenderData() {
        return renderData;
    }

    /** The posed vertices of the last tick (the rest pose before the first one), 32 bytes each. */
    public ByteBuffer getVertexBuffer() {
        // Before the first posed output, the rest pose is handed out.
        ByteBuffer source = output != null ? output : renderData != null ? renderData.vertexBuffer : null;
        if (source == null) {
            return null;
        }
        // duplicate() does not carry the byte order over, so it is set again. The rewind leaves
        // the shared buffer's position alone.
        ByteBuffer vertices = source.duplicate().order(source.order());
        vertices.rewind();
        return vertices;
    }

    /**
     * Poses the output: the bridge does no skinning, so the rest pose turned by the body yaw,
     * which the renderer then leaves out of its own draw. Runs again only when the yaw changes.
     */
    private void poseOutput(float yaw) {
        // Poses again only when the yaw changes. The NaN start never compares equal, so the first
        // call always poses.
        if (renderData == null || renderData.vertexBuffer == null || yaw == outputYaw) {
            return;
        }
        ByteBuffer rest = renderData.vertexBuffer.duplicate().order(renderData.vertexBuffer.order());
        rest.rewind();
        // Reallocated only when the size of the vertex data changes.
        if (output == null || output.capacity() != rest.remaining()) {
            output = ByteBuffer.allocateDirect(rest.remaining()).order(rest.order());
        }
        // Turning by 360 - yaw degrees is a turn by -yaw. For example, yaw 90 turns by 270 degrees
        // about Y.
        Quaternionf turn = new Quaternionf().rotationY((float) Math.toRadians(360.0 - yaw));
        Vector3f v = new Vector3f();
        // Only whole 32-byte records are written. A trailing partial record stays unwritten.
        for (int at = 0; at + 32 <= rest.limit(); at += 32) {
            // The float triples at bytes 0 and 12 are turned. The 8 bytes at 24 (the UVs, per
            // UvDebug) are copied as they are.
            for (int part = 0; part < 24; part += 12) {
                turn.transform(v.set(rest.getFloat(at + part), rest.getFloat(at + part + 4), rest.getFloat(at + part + 8)));
                output.putFloat(at + part, v.x).putFloat(at + part + 4, v.y).putFloat(at + part + 8, v.z);
            }
            output.putLong(at + 24, rest.getLong(at + 24));
        }
        outputYaw = yaw;
        outputPending = true;
    }

    /** The body yaw the handed-out vertices are turned by (0 for the rest pose). */
    public float getOutputYaw() {
        // NaN means nothing has been posed yet, so the yaw reads as 0.
        return output != null && !Float.isNaN(outputYaw) ? outputYaw : 0.0F;
    }

    /** The output lives in CPU memory, so the renderer uploads it into its own VBO. */
    public boolean isRenderOutputGpuBacked() {
        return false;
    }

    public int getRenderOutputVbo() {
        return 0;
    }

    /** The pipeline holds no GPU objects of its own. */
    public void releaseRenderThreadGpuResources() {
    }

    /** The origin of the trajectory overlay, when a node of the graph publishes one. */
    public float[] getTrajectorySimPos() {
        return frameContext.get("trajectorySimPos") instanceof float[] position ? position : null;
    }

    public RenderStateSnapshot getRenderStateSnapshot() {
        return executor == null ? RenderStateSnapshot.EMPTY : new RenderStateSnapshot(pipelineName);
    }

    public String getRequestedPipelineMode() {
        return ModConfig.normalizeWorldPipelineMode(config().worldPipelineMode);
    }

    /** "sync" while the graph runs, else "inactive"; no other mode runs here. */
    public String getPipelineExecutionMode() {
        return fed ? ModConfig.WORLD_PIPELINE_SYNC : "inactive";
    }

    /** Why the pipeline does not run as configured: an async request, then the graph file's problems. */
    public String getPipelineFallbackReason() {
        List<String> reasons = new ArrayList<>();
        String requested = getRequestedPipelineMode();
        // Any mode but sync is reported, since only sync runs here.
        if (!ModConfig.WORLD_PIPELINE_SYNC.equals(requested)) {
            reasons.add("Requested " + requested + ": " + ASYNC_DISABLE_REASON);
        }
        reasons.addAll(graphProblems);
        return String.join(" ", reasons);
    }

    private void feed(boolean on) {
        // Acts only on a change. Repeated calls with the same state leave the nodes and executor
        // alone.
        if (on == fed) {
            return;
        }
        for (PhysicsWorldNode node : physicsNodes) {
            // The handles go to the nodes when on and are cleared when off. Linked ports are left
            // to their links.
            setInput(node, "RigidBody", on ? rigidBody : null);
            setInput(node, "Ragdoll", on ? ragdoll : null);
        }
        // Forces applyPhysicsConfig on the next isActive after a start.
        fedConfig = null;
        // Switching off destroys the nodes' native contexts; the next start initializes them again.
        if (!on && executor != null) {
            executor.destroy();
            lastTickNanos = 0L;
            // The next start measures motion afresh, not from where the player was when it stopped.
            lastPos = null;
            lastVel = null;
        }
        fed = on;
        // Marks output pending so the next tick reports the change.
        outputPending = true;
    }

    /** The config's physics quality preset goes to the physics nodes (and their live contexts). */
    private void applyPhysicsConfig(ModConfig config) {
        for (PhysicsWorldNode node : physicsNodes) {
            node.solverIterations = config.physicsSolverIterations;
            node.clothMaxSubsteps = config.physicsMaxSubsteps;
            node.physicsFrequencyDivisor = config.physicsFrequencyDivisor;
            node.applyConfigToLiveContext();
        }
        fedConfig = config;
    }

    private static void setInput(Node node, String name, Object value) {
        InputPort input = node.getInput(name);
        // Missing ports are skipped, and ports fed by a link keep the linked value.
        if (input != null && !input.isConnected()) {
            input.setDefaultValue(value);
        }
    }

    private void publishFrameKeys(float dt) {
        frameContext.dt = dt;
        frameContext.put("physicsMode", 1);
        // A new id for every tick that executes the graph.
        frameContext.put("physicsDebugFrameId", ++debugFrame);
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft != null ? minecraft.player : null;
        // Without a player, dt is still set but the position keys and the motion history keep
        // their last values.
        if (player == null) {
            return;
        }
        float[] pos = {(float) player.x, (float) player.y, (float) player.z};
        // Finite differences per tick: 0.1 blocks moved in a 0.05 s tick gives 2 blocks/s. After a
        // start, the first tick gives zero velocity and zero acceleration.
        float[] vel = lastPos == null ? new float[3] : new float[]{
                (pos[0] - lastPos[0]) / dt, (pos[1] - lastPos[1]) / dt, (pos[2] - lastPos[2]) / dt};
        float[] accel = lastVel == null ? new float[3] : new float[]{
                (vel[0] - lastVel[0]) / dt, (vel[1] - lastVel[1]) / dt, (vel[2] - lastVel[2]) / dt};
        lastPos = pos;
        lastVel = vel;
        frameContext.put("physicsEntityPos", pos);
        // The target position is the same as the current position.
        frameContext.put("physicsEntityTargetPos", pos);
        frameContext.put("physicsEntityVel", vel);
        frameContext.put("physicsEntityAccel", accel);
    }

    /** Loads and builds the graph file of the profile; problems are kept and the rest is built. */
    private void loadGraph(String profile) {
        // Unfeeding first, so the old nodes lose the handles and the old executor is destroyed
        // before it is dropped.
        feed(false);
        graph = null;
        executor = null;
        physicsNodes.clear();
        graphProblems.clear();
        // The profile is recorded before reading, so shouldRun does not retry a failing file every
        // frame.
        graphProfile = profile;
        Path configDir = gameDir().resolve("config");
        Path file = ConfigPaths.resolvePipelineFile(configDir, gameDir(), profile);
        // The file name is the pipeline name unless the JSON gives a "name".
        pipelineName = file.getFileName().toString();
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            problem("Pipeline graph " + file + " could not be read: " + e.getMessage());
            return;
        }
        if (root.has("name")) {
            pipelineName = root.get("name").getAsString();
        }
        Graph built = new Graph();
        Map<Integer, Node> byId = new HashMap<>();
        int maxId = 0;
        for (JsonElement element : array(root, "nodes")) {
            JsonObject entry = element.getAsJsonObject();
            String className = entry.has("class") ? entry.get("class").getAsString() : "";
            // A node without an id gets 0.
            int id = entry.has("id") ? entry.get("id").getAsInt() : 0;
            Node node;
            try {
                // Only Node subclasses with a no-argument constructor load. Any other class is
                // reported and its node skipped.
                Class<?> type = Class.forName(className, true, GraphPipelineManager.class.getClassLoader());
                node = type.asSubclass(Node.class).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                problem("Unknown node class " + className + " (node " + id + ") in " + file.getFileName() + ".");
                continue;
            }
            node.setId(id);
            applyParams(node, entry.has("params") ? entry.getAsJsonObject("params") : new JsonObject(), file);
            try {
                built.addNode(node);
            } catch (IllegalArgumentException e) {
                problem(e.getMessage() + " in " + file.getFileName() + ".");
                continue;
            }
            byId.put(id, node);
            maxId = Math.max(maxId, id);
            if (node instanceof PhysicsWorldNode physics) {
                physicsNodes.add(physics);
            }
        }
        // Ids created later start above every id in the file, so they cannot collide with the
        // loaded nodes.
        Node.setNextNodeId(Math.max(Node.peekNextNodeId(), maxId + 1));
        for (JsonElement element : array(root, "links")) {
            JsonObject link = element.getAsJsonObject();
            Node from = byId.get(link.has("from") ? link.get("from").getAsInt() : -1);
            Node to = byId.get(link.has("to") ? link.get("to").getAsInt() : -1);
            String output = link.has("output") ? link.get("output").getAsString() : "";
            String input = link.has("input") ? link.get("input").getAsString() : "";
            // A link with a missing or unknown endpoint is reported and skipped. The rest of the
            // graph still builds.
            if (from == null || to == null) {
                problem("Link " + link + " names a missing node in " + file.getFileName() + ".");
                continue;
            }
            try {
                built.link(from, output, to, input);
            } catch (IllegalArgumentException e) {
                problem("Link " + from.getId() + "." + output + " -> " + to.getId() + "." + input + ": "
                        + e.getMessage() + " in " + file.getFileName() + ".");
            }
        }
        // The graph is kept only if an executor can be built from it.
        try {
            executor = new GraphExecutor(built);
            graph = built;
        } catch (IllegalStateException e) {
            problem(e.getMessage() + " in " + file.getFileName() + ".");
            // Without an executor there must be no physics nodes, so shouldRun stays false.
            physicsNodes.clear();
        }
        System.out.println("[JaltaLix] Pipeline graph " + pipelineName + " loaded from " + file + ": "
                + built.getNodes().size() + " nodes, " + physicsNodes.size() + " physics");
    }

    private void applyParams(Node node, JsonObject params, Path file) {
        for (Map.Entry<String, JsonElement> param : params.entrySet()) {
            Node.ParamField match = null;
            for (Node.ParamField field : node.getParamFields()) {
                // Matches on either the declared param name or the Java field name. The last match
                // wins.
                if (field.name.equals(param.getKey()) || field.field.getName().equals(param.getKey())) {
                    match = field;
                }
            }
            try {
                if (match == null) {
                    throw new IllegalArgumentException("no such param");
                }
                // Gson converts the value to the field's declared type. A failed conversion is
                // reported and the field keeps its default.
                match.field.set(node, GSON.fromJson(param.getValue(), match.field.getGenericType()));
            } catch (RuntimeException | IllegalAccessException e) {
                problem("Param " + param.getKey() + " of node " + node.getId() + " ignored (" + e.getMessage()
                        + ") in " + file.getFileName() + ".");
            }
        }
    }

    private void problem(String message) {
        graphProblems.add(message);
        System.err.println("[JaltaLix] " + message);
    }

    private static JsonArray array(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonArray() ? root.getAsJsonArray(name) : new JsonArray();
    }

    private static float[] ragdollConfig(ModConfig config) {
        // The same three settings that applyPhysicsConfig gives the nodes.
        return new float[]{config.physicsSolverIterations, config.physicsMaxSubsteps, config.physicsFrequencyDivisor};
    }

    private static ModConfig config() {
        // The session's config wins over the global client's.
        CsmClient client = CsmClient.currentSession != null ? CsmClient.currentSession : CsmClient.INSTANCE;
        ModConfig config = client != null ? client.getConfig() : null;
        return config != null ? config : DEFAULT_CONFIG;
    }

    private static Path gameDir() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a game directory, the working directory is used.
        return minecraft != null && minecraft.gameDirectory != null
                ? minecraft.gameDirectory.toPath().toAbsolutePath().normalize()
                : Path.of("").toAbsolutePath();
    }
}
