package jaltalix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.irisshaders.iris.Iris;
import net.minecraft.client.Minecraft;
import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;

import com.mojang.blaze3d.platform.Window;

/**
 * Owns the models: the player's and the screens' preview slots (by id). Models are read off the
 * render thread and uploaded on it; previews are drawn after the screen, in GUI rectangles.
 * Skeletal motion is the native engine's: motions given to a slot are kept, models show their
 * rest pose.
 */
public final class ModelManager {
    /** Badge bits, in the order of MainScreen's badges. */
    public static final int FLAG_HUMANOID = 1, FLAG_RIGID = 2, FLAG_FIRST_PERSON = 4, FLAG_EQUIPMENT = 8, FLAG_PBR = 16;
    /**
     * Passed to every gradualUploadStep call, so a large model reaches the GPU over several
     * frames.
     */
    private static final int UPLOAD_BUDGET = 4;
    private static final long SLIDE_NANOS = 200_000_000L;
    /**
     * A half turn about Y, so a zero rot shows the front of a model facing -Z.
     */
    private static final Rotation FRONT = Rotation.axisAngle(0f, 1f, 0f, 180f);

    private static final class Slot {
        String path;
        ModelSize size;
        JaltaLixRenderer renderer;
        boolean loading;
        int generation;
        int flags;
        List<String> motions = List.of();
    }

    private final Map<Integer, Slot> slots = new HashMap<>();
    private Runnable postRender;
    private boolean callbackAdded;
    private int[] viewport;
    private int direction;
    private long directionSince;
    private long lastFrameNanos;
    private float frameMs;
    private String lastSelection;

    private JaltaLixRenderer player;
    private ModelSize playerSize;
    private String playerPath;
    private volatile boolean playerLoading;
    private int playerGeneration;

    // ---- the player's model ----

    /** Reads the model off the render thread, then makes it the player's on the render thread. */
    public void loadPlayerModel(String pmxPath) {
        // A later load or a clear bumps the generation. An earlier read that finishes afterwards
        // then releases its result instead of installing it.
        int generation = ++playerGeneration;
        playerLoading = true;
        // Completion runs on the Minecraft executor, the render thread, where the generation check
        // and the GPU objects are handled.
        CompletableFuture.supplyAsync(() -> read(pmxPath)).whenCompleteAsync((size, error) -> {
            if (generation != playerGeneration) {
                if (size != null) size.release();
                return;
            }
            playerLoading = false;
            if (error != null) {
                System.err.println("[JaltaLix] Failed to load model " + pmxPath + ": " + error.getMessage());
                return;
            }
            // The old model is released only once the new one has been read, so it stays shown
            // during loading and survives a failed load.
            releasePlayer();
            GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
            pipeline.bindModel(size, pmxPath);
            JaltaLixRenderer renderer = new JaltaLixRenderer(size, Iris.isPackActive() ? new CustomPipelineHandle() : null);
            renderer.setPipeline(pipeline);
            renderer.setRenderLayer(textures(size));
            player = renderer;
            playerSize = size;
            playerPath = pmxPath;
            CsmClient.activeModel = CsmClient.INSTANCE;
            System.out.println("[JaltaLix] Player model loaded: " + pmxPath + " (" + size.vertexCount + " vertices, "
                    + size.triangleCount + " triangles, " + size.materialCount + " materials)");
        }, Minecraft.getInstance());
    }

    public JaltaLixRenderer playerModel() {
        return player;
    }

    public boolean isPlayerModelLoading() {
        return playerLoading;
    }

    public void clearPlayerModel() {
        // Bumping the generation drops any load still in flight.
        playerGeneration++;
        playerLoading = false;
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            CsmClientRuntime.graphPipeline().unbindModel();
            player.release();
            // playerSize and playerPath are always set together with player, so they are non-null
            // here.
            playerSize.release();
        }
        player = null;
        playerSize = null;
        playerPath = null;
        CsmClient.activeModel = null;
    }

    /** Makes the model the player's and saves it as pmxPath (relative to the repo when inside it). */
    public void setCurrent(String path) {
        if (path == null || path.isBlank()) return;
        String previous = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
        if (previous != null && !previous.equals(path)) lastSelection = previous;
        ModConfig config = getModelPaths();
        Path model = Path.of(path).toAbsolutePath().normalize();
        Path repo = ModConfig.resolveModelRepoPath(getModelRoot(), config);
        // Inside the repo the path is saved relative with '/' separators; outside it, absolute.
        config.pmxPath = model.startsWith(repo) ? repo.relativize(model).toString().replace('\\', '/') : model.toString();
        CsmClient.INSTANCE.saveConfig(config);
        loadPlayerModel(model.toString());
    }

    // ---- paths ----

    public Path getModelRoot() {
        return CsmClient.INSTANCE.getGameDir();
    }

    /** The player's configured model file, or null when none is configured. */
    public Path getConfiguredModel() {
        String path = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
        return path == null ? null : Path.of(path);
    }

    public ModConfig getModelPaths() {
        return CsmClient.INSTANCE.getConfig();
    }

    /**
     * The repo's model the screen starts on: the configured one when the repo holds it, else the
     * repo's first (the one the catalog's index falls back to); with an empty repo the configured
     * model, else "".
     */
    public String getDefaultModel() {
        String path = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
        Path repo = ModConfig.resolveModelRepoPath(getModelRoot(), getModelPaths()).toAbsolutePath().normalize();
        // The configured model is used only when it lies in the repo and exists as a file.
        if (path != null && Path.of(path).startsWith(repo) && Files.isRegularFile(Path.of(path))) return path;
        // A null current model leaves the index at 0, so this is the first entry in sorted order.
        String first = ModelCatalog.load(null, repo, null).resolvePath(repo);
        return first != null ? first : path != null ? path : "";
    }

    /** The player's model before the last setCurrent, or null. */
    public String getLastSelection() {
        return lastSelection;
    }

    // ---- slots ----

    public void ensureSlot(int id) {
        slots.computeIfAbsent(id, k -> new Slot());
    }

    public boolean hasSlot(int id) {
        Slot slot = slots.get(id);
        return slot != null && slot.renderer != null;
    }

    /** Loads the model into the slot (off the render thread, installed on it); the same path is kept. */
    public void setSlot(int id, String path) {
        ensureSlot(id);
        Slot slot = slots.get(id);
        // && binds tighter than ||. The same path is skipped only while it is loaded or loading,
        // so a path whose load failed is read again.
        if (path == null || path.isBlank() || path.equals(slot.path) && (slot.renderer != null || slot.loading)) return;
        // releaseSlot bumps the generation, discarding any read still running for the old path.
        releaseSlot(slot);
        slot.path = path;
        load(slot);
    }

    private void load(Slot slot) {
        int generation = ++slot.generation;
        String path = slot.path;
        slot.loading = true;
        CompletableFuture.supplyAsync(() -> read(path)).whenCompleteAsync((size, error) -> {
            if (generation != slot.generation) {
                if (size != null) size.release();
                return;
            }
            slot.loading = false;
            if (error != null) {
                System.err.println("[JaltaLix] Failed to load preview " + path + ": " + error.getMessage());
                return;
            }
            slot.size = size;
            slot.flags = badgeFlags(size, size.peekRenderData().pbrMaterials != null);
            slot.renderer = new JaltaLixRenderer(size, null);
            slot.renderer.setRenderLayer(textures(size));
            System.out.println("[JaltaLix] Preview loaded: " + path);
        }, Minecraft.getInstance());
    }

    /** Clears the slot's motions and pose; the model stays. */
    public void resetSlot(int id) {
        ensureSlot(id);
        slots.get(id).motions = List.of();
    }

    /** Loads again every slot whose model was released but whose path is kept. */
    public void rebuildSlots() {
        for (Slot slot : slots.values()) {
            // Slots still loading are skipped so a model is not read twice.
            if (slot.path != null && slot.renderer == null && !slot.loading) load(slot);
        }
    }

    /**
     * Swaps the contents of two slots, as the screen moves a model from one place to another. A
     * slot never given a model (no neighbours when the repo holds one model) swaps nothing, so the
     * current model stays.
     */
    public void swapSlots(int from, int to) {
        ensureSlot(from);
        ensureSlot(to);
        Slot a = slots.get(from), b = slots.get(to);
        if (a.path == null || b.path == null) return;
        // The Slot objects themselves move, and a pending load captures its Slot, so it completes
        // into whichever id that Slot now has.
        slots.put(from, b);
        slots.put(to, a);
    }

    /** The side the current slot's model slides in from: 1 from the left, -1 from the right. */
    public void setDirection(int direction) {
        this.direction = direction;
        this.directionSince = System.nanoTime();
    }

    public void setSlotMotions(int id, List<String> motions) {
        ensureSlot(id);
        // Copied so later changes to the caller's list do not reach the slot.
        slots.get(id).motions = List.copyOf(motions);
    }

    /** The slot's model once read (it may still be uploading), or null; used by EquipmentScreen. */
    public JaltaLixRenderer slotModel(int id) {
        Slot slot = slots.get(id);
        return slot == null ? null : slot.renderer;
    }

    public ModelSize slotSize(int id) {
        Slot slot = slots.get(id);
        return slot == null ? null : slot.size;
    }

    public List<String> getSlotMotions(int id) {
        Slot slot = slots.get(id);
        return slot == null ? List.of() : slot.motions;
    }

    public int getSlotFlags(int id) {
        Slot slot = slots.get(id);
        // Flags read 0 until the slot's model is read.
        return slot == null || slot.size == null ? 0 : slot.flags;
    }

    /**
     * Badges from what the file shows: humanoid (センター, 上半身 and 頭 bones), rigid bodies,
     * first person (vertices weighted to 頭, so the head can be hidden), equipment (both wrist
     * bones) and a PBR material file.
     */
    static int badgeFlags(ModelSize size, boolean hasPbr) {
        List<String> bones = size.boneNames;
        int flags = 0;
        if (bones.contains("センター") && bones.contains("上半身") && bones.contains("頭")) flags |= FLAG_HUMANOID;
        if (size.rigidBodyCount > 0) flags |= FLAG_RIGID;
        int head = bones.indexOf("頭");
        if (head >= 0 && size.weightedBones.get(head)) flags |= FLAG_FIRST_PERSON;
        if (bones.contains("右手首") && bones.contains("左手首")) flags |= FLAG_EQUIPMENT;
        if (hasPbr) flags |= FLAG_PBR;
        return flags;
    }

    /** Figures for the stats overlay from the player's model and the pipeline. */
    public ModelSettings getSettings() {
        ModelSettings s = new ModelSettings();
        ModConfig config = getModelPaths();
        GraphPipelineManager pipeline = CsmClientRuntime.graphPipeline();
        s.renderMode = ModConfig.normalizeRenderMode(config.renderMode);
        // Uses the smoothed frame time: 16.7 ms gives 60.
        s.fps = frameMs > 0f ? Math.round(1000f / frameMs) : 0;
        s.frameMs = frameMs;
        s.pipelineActive = pipeline.isActive();
        s.pipelineMode = pipeline.getPipelineExecutionMode();
        s.requestedPipelineMode = pipeline.getRequestedPipelineMode();
        s.fallbackReason = pipeline.getPipelineFallbackReason();
        if (player != null) {
            player.fillStats(s);
            s.modelFileName = Path.of(playerPath).getFileName().toString();
            s.triangleCount = playerSize.triangleCount;
            s.boneCount = playerSize.boneNames.size();
            s.materialCount = playerSize.materialCount;
        }
        List<String> motions = getSlotMotions(0);
        // Only the first motion of slot 0 is shown.
        if (!motions.isEmpty()) s.bodyMotion = Path.of(motions.get(0)).getFileName().toString();
        return s;
    }

    // ---- drawing (GUI rectangles; models are drawn after the screen) ----

    /** Runs the screen's preview drawing once, after this frame's screen is drawn. */
    public void setPostRender(Runnable callback) {
        postRender = callback;
        // Registered once per manager. Later calls only replace the runnable.
        if (!callbackAdded) {
            callbackAdded = true;
            Minecraft.getInstance().addPostRenderCallback(this::runPostRender);
        }
    }

    private void runPostRender() {
        long now = System.nanoTime();
        if (lastFrameNanos != 0L) {
            float ms = (now - lastFrameNanos) / 1_000_000f;
            // Moving average weighting the newest frame 0.1: an average of 20 ms followed by a 10
            // ms frame gives 19 ms.
            frameMs = frameMs == 0f ? ms : frameMs * 0.9f + ms * 0.1f;
        }
        lastFrameNanos = now;
        Runnable callback = postRender;
        // Cleared before running, so each callback runs once. A screen must set it again every
        // frame to keep drawing.
        postRender = null;
        if (callback != null) callback.run();
    }

    /** The footer strip (buttons); previews are cut off above it so the buttons stay visible. */
    public void drawViewport(int x, int y, int w, int h) {
        viewport = new int[]{x, y, w, h};
    }

    /**
     * The model the player wears, behind the browsed one when they differ, seen by an orbit camera
     * {@code distance} away aiming at {@code height} (units of a 20-unit model).
     */
    public void drawPreview(int x, int y, int w, int h, Rotation rot, float distance, float height) {
        Slot current = slots.get(0);
        // Skipped when slot 0 already shows the player's model. A slot 0 with no path never equals
        // playerPath.
        if (player == null || current != null && playerPath.equals(current.path)) return;
        // Distance and height are given for a 20-unit model: for a 40-unit model, unit is 2 and
        // height 10 aims at 20.
        float unit = playerSize.modelHeight() / 20f;
        draw(player, x, y, w, h, rot, height * unit, distance * unit);
    }

    /** The slot's whole model; {@code depth} below 0 moves the camera back, {@code lift} raises the aim. */
    public void drawSlot(int id, int x, int y, int w, int h, Rotation rot, float depth, float lift) {
        Slot slot = slots.get(id);
        if (slot == null || slot.renderer == null) return;
        if (id == 0 && System.nanoTime() - directionSince < SLIDE_NANOS) {
            // The offset shrinks linearly to 0 over SLIDE_NANOS. At 100 ms with w 200 and
            // direction 1, x is 100 to the left.
            x -= Math.round(direction * w * (1f - (System.nanoTime() - directionSince) / (float) SLIDE_NANOS));
        }
        ModelSize size = slot.size;
        // The 1e-3 floor keeps a flat or empty model from putting the camera at distance 0. Depth
        // -10 doubles the distance.
        float fit = Math.max(size.modelHeight(), 1e-3f) * 0.62f;
        draw(slot.renderer, x, y, w, h, rot, size.bellyHeight() + lift * size.modelHeight() / 20f, fit * (1f - depth / 10f));
    }

    /** While a slot loads: the player's model at {@code size} of its usual size, if it has one. */
    public void drawFallback(int x, int y, int w, int h, Rotation rot, float size) {
        if (player == null || size <= 0f) return;
        // size 0.5 doubles the distance, so the model shows at half size.
        draw(player, x, y, w, h, rot, playerSize.bellyHeight(), playerSize.modelHeight() * 0.62f / size);
    }

    /** Advances the uploads of the slots that are loaded but not yet on the GPU. */
    public void drawBackdrop(int x, int y, int w, int h, Rotation rot) {
        for (Slot slot : slots.values()) {
            if (slot.renderer != null && !slot.renderer.isUploadComplete()) slot.renderer.gradualUploadStep(UPLOAD_BUDGET);
        }
    }

    /** The floor slot is drawn by drawSlot; its frame adds nothing drawn of its own. */
    public void drawFrame(int x, int y, int w, int h, Rotation rot) {
    }

    /**
     * Draws with an orbit camera turned by {@code rot} from the model's front (MMD models face -Z).
     */
    private void draw(JaltaLixRenderer renderer, int x, int y, int w, int h, Rotation rot, float targetY, float distance) {
        if (!renderer.isUploadComplete()) {
            renderer.gradualUploadStep(UPLOAD_BUDGET);
            // Nothing is drawn until the upload finishes. Each draw call advances it by one
            // budget.
            if (!renderer.isUploadComplete()) return;
        }
        // A preview overlapping the footer is cut at its top edge. One starting at or below that
        // edge gets height 0 and is skipped.
        if (viewport != null && y + h > viewport[1] && y < viewport[1] + viewport[3]) h = Math.max(0, viewport[1] - y);
        if (w <= 0 || h <= 0) return;
        Window window = Minecraft.getInstance().getWindow();
        int scale = window.getGuiScale();
        Rotation camera = Rotation.identity().compose(rot).compose(FRONT);
        // GUI units are scaled to pixels and y is flipped to a bottom-left origin: y 10, h 50,
        // scale 2 in a 720-pixel window gives 600.
        renderer.renderPreview(x * scale, window.getHeight() - (y + h) * scale, w * scale, h * scale,
                camera.w, camera.x, camera.y, camera.z, 0f, 0f, targetY, distance, false);
    }

    /** Releases the slot models (the player's stays); paths are forgotten, so the next screen loads anew. */
    public void release() {
        // The player's model is not touched here.
        for (Slot slot : slots.values()) releaseSlot(slot);
        slots.clear();
        postRender = null;
        viewport = null;
    }

    private static void releaseSlot(Slot slot) {
        // The generation bump discards loads in flight for this slot.
        slot.generation++;
        slot.loading = false;
        if (slot.renderer != null) slot.renderer.release();
        if (slot.size != null) slot.size.release();
        slot.renderer = null;
        slot.size = null;
        slot.flags = 0;
    }

    // ---- reading ----

    private ModelSize read(String pmxPath) {
        try {
            Path file = Path.of(pmxPath);
            // Runs on a worker thread. The scale is read from the config at read time.
            ModelSize size = ModelSize.read(file, getModelPaths().scale);
            RenderData data = size.peekRenderData();
            try {
                data.pbrMaterials = PbrMaterial.load(
                        ModConfig.resolvePbrMaterialsPath(getModelRoot(), getModelPaths()), file, data.materials);
            } catch (IOException e) {
                System.err.println("[JaltaLix] " + e.getMessage());
            }
            return size;
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** A texture manager with the model's textures (and PBR maps) queued; render thread only. */
    private static TextureManager textures(ModelSize size) {
        TextureManager textures = new TextureManager();
        RenderData data = size.peekRenderData();
        List<String> paths = new ArrayList<>(data.texturePaths);
        if (data.pbrMaterials != null) {
            for (PbrMaterial pbr : data.pbrMaterials) {
                if (pbr == null) continue;
                for (String map : new String[]{pbr.detailMap, pbr.channelMap, pbr.albedoMap, pbr.normalMap, pbr.occlusionMap, pbr.emissiveMap}) {
                    // Only maps that exist as files are queued; missing ones are skipped silently.
                    if (map != null && Files.isRegularFile(Path.of(map))) paths.add(map);
                }
            }
        }
        textures.queue(paths);
        return textures;
    }
}
