/*
 * Renders the player's model in process on a real GL context and checks the graph pipeline, item
 * placement and previews. One bootstrap in load() builds the game, the client session, one model,
 * its GraphPipelineManager and the renderer, and every test shares them, so each test first sets
 * physics and flow profile through configure() and puts back what it changes in finally blocks.
 * draw() opens a new frame, clears the default framebuffer, renders through renderDirect and
 * counts lit pixels, while COLLECTOR records the pose and stack of each item the renderer submits.
 * The last game test instead launches a separate run through GameRun and checks its screenshots.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zalbetro.jni.nativebridge.DataFlowBridge;
import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.graph.GraphExecutor;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * In-process on a real GL context: the pipeline under the player's model (ticks, the
 * physics node on the model's handles, flow profiles, broken graph files), equipment at the
 * model's bones, and the item preview.
 */
class PipelineEquipmentTest {
    /**
     * Viewport size of every draw and of the offscreen framebuffers.
     */
    private static final int W = 160;
    private static final int H = 120;
    /**
     * The same scale is used to read the model and in atBone, so expected bone positions match the
     * drawn ones.
     */
    private static final float SCALE = 0.08f;
    /** PmxWriter's bones, each at (i, 2i, 0) in MMD space: 上半身 (the back point), 右手首, 左手首. */
    private static final int BACK = 1;
    /**
     * Indices into PmxWriter's default bone list, matching the Javadoc above: 3 is 右手首 and 4 is
     * 左手首.
     */
    private static final int RIGHT_WRIST = 3;
    private static final int LEFT_WRIST = 4;
    /**
     * Shared by every test and set up once in load().
     */
    private static Path dir;
    private static Path pmx;
    private static Minecraft mc;
    private static CsmClient client;
    private static ModelSize model;
    private static GraphPipelineManager pipeline;
    private static JaltaLixRenderer renderer;
    /**
     * Filled by COLLECTOR during a draw and cleared by draw() first, so they hold only the latest
     * frame's items, in submit order.
     */
    private static final List<Matrix4f> poses = new ArrayList<>();
    private static final List<ItemStack> items = new ArrayList<>();
    /**
     * The matrix is copied because the renderer keeps changing the pose stack after the submit.
     */
    private static final SubmitNodeCollector COLLECTOR = (pose, stack) -> {
        poses.add(new Matrix4f(pose.last().pose()));
        items.add(stack);
    };

    @BeforeAll
    static void load() throws Exception {
        dir = Files.createTempDirectory("jaltalix-pipeline");
        mc = Main.bootstrap(dir.resolve("game"), W, H);
        client = new CsmClient();
        // Registered as the current session before the config is saved and the pipeline is built.
        CsmClient.currentSession = client;
        configure(true, "base");
        // One box of geometry carrying PmxWriter's five default bones, written to rig.pmx.
        pmx = new PmxWriter().box(0.2f, 0.4f, 1f, 0f, 11f, 0f, 1f, 11f, 3f).write(dir.resolve("rig.pmx"));
        model = ModelSize.read(pmx, SCALE);
        pipeline = new GraphPipelineManager();
        // The pipeline is bound to both the model and its file path; the path is the key later
        // used for equipment attachments.
        pipeline.bindModel(model, pmx.toString());
        renderer = new JaltaLixRenderer(model, null);
        renderer.setPipeline(pipeline);
        renderer.setRenderLayer(new TextureManager());
        // Uploads everything synchronously, so the first test already draws from complete GPU
        // data.
        renderer.fullSyncUpload();
        assertTrue(renderer.isUploadComplete());
    }

    /**
     * A fresh config each time, so settings left by an earlier test are reset; low physics quality
     * is fixed because a test checks its solver iterations.
     */
    private static void configure(boolean physics, String flowProfile) {
        ModConfig config = new ModConfig();
        config.physicsEnabled = physics;
        config.pipelineFlowProfile = flowProfile;
        config.physicsQuality = ModConfig.PHYSICS_QUALITY_LOW;
        config.normalizeSettings();
        client.saveConfig(config);
    }

    private static AvatarRenderState state() {
        AvatarRenderState state = new AvatarRenderState();
        // The state carries the player's id and full-bright light, so the draw is tied to the
        // player.
        state.id = mc.player.getId();
        state.lightCoords = LightTexture.FULL_BRIGHT;
        return state;
    }

    /** Draws the model 4 blocks ahead (a new frame); returns how many pixels it covered. */
    private static int draw(AvatarRenderState state) {
        // Starting a new frame first lets this renderDirect tick the pipeline; without it the call
        // would count as another pass of the same frame.
        CsmClientRuntime.nextFrame();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL11.glViewport(0, 0, W, H);
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        PoseStack pose = new PoseStack();
        // Places the model one block down and four ahead; atBone applies the same offset.
        pose.translate(0f, -1f, -4f);
        poses.clear();
        items.clear();
        assertTrue(renderer.renderDirect(pose, new Quaternionf(), LightTexture.FULL_BRIGHT, state.bodyRot, state, COLLECTOR,
                new LivingEntityRenderer<>(), false));
        return litPixels();
    }

    private static int litPixels() {
        // The readback is four bytes per pixel, RGBA, and a pixel counts as lit when R + G + B
        // exceeds 30.
        ByteBuffer pixels = GlTestSupport.readPixels(W, H);
        int count = 0;
        for (int i = 0; i < W * H; i++) {
            if ((pixels.get(i * 4) & 0xFF) + (pixels.get(i * 4 + 1) & 0xFF) + (pixels.get(i * 4 + 2) & 0xFF) > 30) count++;
        }
        return count;
    }

    /** Where a bone lands under the draw's pose (yaw 0); the reader mirrors MMD's x. */
    private static Vector3f atBone(int bone) {
        // Bone i lies at (i, 2i, 0); x is negated, scaled and shifted. For RIGHT_WRIST, 3: (-3, 6,
        // 0) * 0.08 + (0, -1, -4) = (-0.24, -0.52, -4).
        return new Vector3f(-bone, 2 * bone, 0f).mul(SCALE).add(0f, -1f, -4f);
    }

    private static void assertAt(Vector3f expected, Matrix4f pose) {
        // The translation of the recorded pose is where the item is anchored.
        Vector3f at = pose.getTranslation(new Vector3f());
        assertTrue(at.distance(expected) < 1e-3f, "at " + at + ", expected " + expected);
    }

    @Test
    void eachFrameTicksThePipelineOnceAndThePhysicsNodeStepsOnTheModelsHandles() throws Exception {
        configure(true, "base");
        // Player x of 3 is expected to reach the physics context as its world offset.
        mc.player.x = 3.0;
        draw(state());
        // Baseline frame id, since earlier tests may already have ticked the pipeline.
        int firstFrame = pipeline.getFrameContext().get("physicsDebugFrameId", -1);
        for (int frame = 0; frame < 3; frame++) {
            Thread.sleep(10);
            assertTrue(draw(state()) > 0);
            // A second draw in the same frame (another pass) does not tick again.
            assertTrue(renderer.renderDirect(new PoseStack(), new Quaternionf(), 0, 0f, null, null, null, false));
        }
        FrameContext ctx = pipeline.getFrameContext();
        assertTrue(pipeline.isActive());
        // Six renderDirect calls across three frames add exactly three ticks.
        assertEquals(firstFrame + 3, ctx.get("physicsDebugFrameId", -1));
        assertEquals("Physics World", ctx.get(GraphExecutor.CTX_GRAPH_HOTSPOT_NAME));
        assertEquals("rb", ctx.get(GraphExecutor.CTX_GRAPH_HOTSPOT_DETAIL_LABEL));
        // Only sync runs: an async request is reported with the reason.
        client.getConfig().worldPipelineMode = ModConfig.WORLD_PIPELINE_ASYNC_GPU;
        assertEquals("async-gpu", pipeline.getRequestedPipelineMode());
        assertEquals("sync", pipeline.getPipelineExecutionMode());
        assertTrue(pipeline.getPipelineFallbackReason().contains("async-gpu: Native bridge has no GPU skinning"));
        client.getConfig().worldPipelineMode = ModConfig.WORLD_PIPELINE_SYNC;
        // The bridge stand-in's cloth context of this model (handles come from one counter).
        DataFlowBridge.PhysicsState cloth = null;
        // Scans the hundred handles after the model pointer for the physics state whose pmxPtr is
        // this model.
        for (long handle = model.pmxPointer + 1; cloth == null && handle < model.pmxPointer + 100; handle++) {
            DataFlowBridge.PhysicsState state = DataFlowBridge.physicsState(handle);
            cloth = state != null && state.pmxPtr == model.pmxPointer ? state : null;
        }
        assertNotNull(cloth);
        assertTrue(cloth.steps >= 3, "steps " + cloth.steps);
        // The cloth was stepped on the bones of the pipeline's current skeleton handle.
        assertEquals(pipeline.getCurrentPmxSkelHandle().getBonesPtr(), cloth.lastBonesPtr);
        assertEquals(3f, cloth.worldOffset[0]);
        assertEquals(5f, cloth.config[0], "solver iterations of the config's low quality preset");

        // Attachment points are in unscaled model units with x mirrored: RIGHT_HAND maps to bone 3
        // at (-3, 6, 0), BACK to bone 1 at (-1, 2, 0), and a raw bone name also works as a key.
        Map<String, float[]> points = renderer.getAttachmentPositions(AttachmentRequest.VANILLA);
        assertArrayEquals(new float[]{-3, 6, 0}, points.get(AttachmentRequest.RIGHT_HAND), 1e-5f);
        assertArrayEquals(new float[]{-1, 2, 0}, points.get(AttachmentRequest.BACK), 1e-5f);
        assertArrayEquals(new float[]{-4, 8, 0}, points.get("左手首"), 1e-5f);
        mc.player.x = 0.0;

        // The output carries the body turn (the render path then turns nothing).
        mc.player.yBodyRot = 90f;
        draw(state());
        ByteBuffer rest = pipeline.getInitialRenderData().vertexBuffer;
        ByteBuffer turned = pipeline.getVertexBuffer();
        // With a body yaw of 90, the first output vertex should equal the rest vertex turned 270
        // degrees about Y.
        Vector3f expected = new Vector3f(rest.getFloat(0), rest.getFloat(4), rest.getFloat(8)).rotateY((float) Math.toRadians(270));
        assertTrue(expected.distance(turned.getFloat(0), turned.getFloat(4), turned.getFloat(8)) < 1e-4f);
        // A preview shows the model unturned: the same (narrow) front as at yaw 0.
        int turnedWidth = previewWidth();
        mc.player.yBodyRot = 0f;
        draw(state());
        assertEquals(previewWidth(), turnedWidth);
    }

    /** Lit columns of a front preview of the model. */
    private static int previewWidth() {
        // The returned array holds the framebuffer, its texture and its renderbuffer, at 0, 1 and
        // 2; the finally block deletes all three.
        int[] target = GlTestSupport.framebuffer(W, H);
        renderer.setTargetFramebuffer(target[0]);
        try {
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            renderer.renderPreview(0, 0, W, H, 1f, 0f, 0f, 0f, 0f, 0f, 11f, 25f, false);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target[0]);
            ByteBuffer pixels = GlTestSupport.readPixels(W, H);
            int columns = 0;
            for (int x = 0; x < W; x++) {
                boolean lit = false;
                // A column is lit when any pixel in it has a blue channel above 30.
                for (int y = 0; y < H && !lit; y++) lit = (pixels.get((y * W + x) * 4 + 2) & 0xFF) > 30;
                if (lit) columns++;
            }
            return columns;
        } finally {
            // Restores drawing to the default framebuffer so later draws in other tests reach the
            // screen.
            renderer.setTargetFramebuffer(-1);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(target[0]);
            GL30.glDeleteRenderbuffers(target[2]);
            GL11.glDeleteTextures(target[1]);
        }
    }

    @Test
    void physicsOffOrNoModelLeavesThePipelineInactiveAndTheModelDrawsItsOwnData() {
        configure(false, "base");
        int before = pipeline.getFrameContext().get("physicsDebugFrameId", -1);
        // More than 100 lit pixels shows the model still draws without the pipeline.
        assertTrue(draw(state()) > 100);
        assertFalse(pipeline.isActive());
        assertEquals("inactive", pipeline.getPipelineExecutionMode());
        assertEquals(before, pipeline.getFrameContext().get("physicsDebugFrameId", -1));
        // Moved while physics was off: the restart starts at rest, not with a jump.
        mc.player.x = 50.0;
        configure(true, "base");
        draw(state());
        // The default {1} has length 1, so a missing key fails this check just like a nonzero
        // velocity.
        assertArrayEquals(new float[3], pipeline.getFrameContext().get("physicsEntityVel", new float[]{1}));
        mc.player.x = 0.0;
        // A manager with no model bound reports inactive.
        assertFalse(new GraphPipelineManager().isActive());
    }

    @Test
    void flowProfileLoadsTheOtherGraphAndABrokenGraphIsReportedWhileTheModelDraws() throws Exception {
        configure(true, "full");
        draw(state());
        assertEquals("full", pipeline.getRenderStateSnapshot().pipelineName);
        // The full graph publishes its ragdoll context pointer in the frame context.
        Object ragdollCtx = pipeline.getFrameContext().get("ragdollCtxPtr");
        DataFlowBridge.RagdollState ragdoll = DataFlowBridge.ragdollState((Long) ragdollCtx);
        assertEquals(model.pmxPointer, ragdoll.pmxPtr);
        assertTrue(ragdoll.steps >= 1);

        // The base profile's graph file in the game config; its content is saved and put back in
        // the finally block.
        Path base = mc.gameDirectory.toPath().resolve("config/jaltalix/pipeline.graph");
        String seeded = Files.readString(base);
        // One unknown node class, plus a link from an output that the physics node lacks.
        Files.writeString(base, """
                {"name": "broken", "nodes": [
                  {"id": 1, "class": "com.zalbetro.ngengine.nodes.physics.PhysicsWorldNode"},
                  {"id": 2, "class": "com.example.NoSuchNode"}],
                 "links": [{"from": 1, "output": "Nope", "to": 1, "input": "RigidBody"}]}""");
        try {
            configure(true, "base");
            assertTrue(draw(state()) > 100);
            String reason = pipeline.getPipelineFallbackReason();
            assertTrue(reason.contains("Unknown node class com.example.NoSuchNode"), reason);
            assertTrue(reason.contains("1.Nope -> 1.RigidBody"), reason);
            assertTrue(pipeline.isActive(), "the physics node of the file still runs");
            assertEquals("broken", pipeline.getRenderStateSnapshot().pipelineName);

            // Only an unknown node remains; switching to full and back makes the base profile
            // reload this file, and with no physics node the pipeline stays inactive.
            Files.writeString(base, "{\"nodes\": [{\"id\": 1, \"class\": \"com.example.NoSuchNode\"}]}");
            configure(true, "full");
            draw(state());
            configure(true, "base");
            assertTrue(draw(state()) > 100);
            assertFalse(pipeline.isActive());
        } finally {
            // Switching profiles again and calling isActive makes the base graph reload from the
            // restored file, so later tests start from a working pipeline.
            Files.writeString(base, seeded);
            configure(true, "full");
            pipeline.isActive();
            configure(true, "base");
        }
        assertTrue(pipeline.isActive());
        // A clean reload clears the fallback reason to empty.
        assertEquals("", pipeline.getPipelineFallbackReason());
    }

    @Test
    void physicsDebugOverlayDrawsTheSegmentsPublishedInTheFrameContext() throws Exception {
        configure(false, "base");
        Path debug = mc.gameDirectory.toPath().resolve("config/jaltalix/jaltalix_debug.properties");
        Files.createDirectories(debug.getParent());
        // Enables the physics debug overlay for this test only.
        Files.writeString(debug, "physics_debug=true\n");
        // The debug file is read once per run; forget what an earlier test class read.
        java.lang.reflect.Field settings = DebugLog.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(null, null);
        try {
            // One green segment across the view, a block in front of the model's origin.
            pipeline.getFrameContext().put("debugDraw", new float[]{-3f, 0.5f, 1f, 0f, 1f, 0f, 1f, 3f, 0.5f, 1f, 0f, 1f, 0f, 1f});
            draw(state());
            ByteBuffer pixels = GlTestSupport.readPixels(W, H);
            int green = 0;
            // Green means R below 30, G above 200 and B below 30; more than W / 2 = 80 such pixels
            // shows a line drawn across the view.
            for (int i = 0; i < W * H; i++) {
                if ((pixels.get(i * 4) & 0xFF) < 30 && (pixels.get(i * 4 + 1) & 0xFF) > 200 && (pixels.get(i * 4 + 2) & 0xFF) < 30) green++;
            }
            assertTrue(green > W / 2, "green pixels " + green);
        } finally {
            pipeline.getFrameContext().put("debugDraw", null);
            // Disables the overlay and clears the cached settings again, so other tests read the
            // file afresh.
            Files.writeString(debug, "physics_debug=false\n");
            settings.set(null, null);
            configure(true, "base");
        }
    }

    @Test
    void heldItemsGoToTheHandWeaponsAndTheElytraToTheBackAndFirstPersonShowsNone() throws Exception {
        configure(false, "base");
        // Third person, so held and worn items are drawn on the model.
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        AvatarRenderState state = state();
        state.rightHandItem = new ItemStack(Items.APPLE);
        draw(state);
        // An apple in the main hand is submitted once and anchored at the right wrist bone.
        assertEquals(List.of(state.rightHandItem), items);
        assertAt(atBone(RIGHT_WRIST), poses.get(0));

        state.rightHandItem = new ItemStack(Items.DIAMOND_SWORD);
        draw(state);
        assertEquals(List.of(state.rightHandItem), items);
        assertAt(atBone(BACK), poses.get(0));
        // A nonzero m10 means the sword's pose is rotated, not just moved to the back point.
        assertNotEquals(0f, poses.get(0).m10(), 1e-3f, "laid across the back");
        // Blocking with a shield in the main hand is a fighting stance: the off-hand sword stays in hand.
        state.rightHandItem = new ItemStack(Items.SHIELD);
        state.leftHandItem = new ItemStack(Items.IRON_SWORD);
        draw(state);
        // Two items are submitted, and the second, the sword, sits at the left wrist.
        assertEquals(2, items.size());
        assertAt(atBone(LEFT_WRIST), poses.get(1));

        // A fresh state, so no hand items carry over.
        state = state();
        state.chestEquipment = new ItemStack(Items.ELYTRA);
        draw(state);
        assertEquals(List.of(state.chestEquipment), items);
        assertAt(atBone(BACK), poses.get(0));

        mc.options.setCameraType(CameraType.FIRST_PERSON);
        try {
            state.rightHandItem = new ItemStack(Items.APPLE);
            draw(state);
            // In first person the model submits no items at all.
            assertTrue(items.isEmpty());
        } finally {
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }

        // Attached equipment files (saved in the config) move a slot's point, or hide its item.
        Path hand = Files.writeString(dir.resolve("hand.json"), "{\"slot\": \"mainhand\", \"bone\": \"左手首\", \"offset\": [0, -1, 0]}");
        Path wings = Files.writeString(dir.resolve("wings.json"), "{\"slot\": \"chest\", \"hide\": true}");
        // Both files are attached to this model's path, the same key the pipeline was bound with.
        EquipmentContext.attachEquipment(pmx.toString(), hand.toString());
        EquipmentContext.attachEquipment(pmx.toString(), wings.toString());
        assertTrue(Files.readString(mc.gameDirectory.toPath().resolve("config/jaltalix/equipment_attachments.json"))
                .contains("wings.json"));
        state.chestEquipment = new ItemStack(Items.ELYTRA);
        draw(state);
        // The apple from the first-person block is still held; the elytra is hidden by wings.json.
        assertEquals(List.of(state.rightHandItem), items);
        // The main hand now anchors at 左手首, one scaled unit lower.
        assertAt(atBone(LEFT_WRIST).add(0f, -SCALE, 0f), poses.get(0));
    }

    @Test
    void heldItemShowsOnTheModelInTheGameAndNotInFirstPerson(@TempDir Path tmp) throws Exception {
        Path game = tmp.resolve("game");
        // A separate game directory holding the model and a config whose pmxPath points at it.
        Path rig = new PmxWriter().box(0.2f, 0.4f, 1f, 0f, 11f, 0f, 1f, 11f, 1f).write(game.resolve("mods/JaltaLix/pmxModels/rig.pmx"));
        Files.createDirectories(game.resolve("config/jaltalix"));
        // Backslashes become forward slashes so the path needs no escaping inside the JSON string.
        Files.writeString(game.resolve("config/jaltalix/jaltalix.json"), "{\"pmxPath\": \"" + rig.toString().replace('\\', '/') + "\"}");
        // The script waits 20 frames, gives the player an apple, then takes one screenshot in
        // third person and one in first person before quitting.
        GameRun.Result run = GameRun.run(game, List.of("frames 20", "hold main apple", "frames 3", "shot " + tmp.resolve("third.png"),
                "camera first", "frames 3", "shot " + tmp.resolve("first.png"), "quit"));
        // The run's output is attached to the failure message.
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());
        assertTrue(applePixels(tmp.resolve("third.png")) > 20, run.stdout());
        assertEquals(0, applePixels(tmp.resolve("first.png")));
    }

    private static int applePixels(Path shot) throws Exception {
        BufferedImage image = ImageIO.read(shot.toFile());
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                // Apple red means R above 100 with G and B both below 30.
                if ((rgb >> 16 & 0xFF) > 100 && (rgb >> 8 & 0xFF) < 30 && (rgb & 0xFF) < 30) count++;
            }
        }
        return count;
    }

    @Test
    void itemPreviewDrawsTheItemBesideTheModel() {
        int[] target = GlTestSupport.framebuffer(W, H);
        int fbo = target[0];
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        renderer.setTargetFramebuffer(fbo);
        try {
            renderer.renderPreview(0, 0, W, H, 1f, 0f, 0f, 0f, 0f, 0f, 11f, 25f, false);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            // Model pixels are counted first; the item preview then draws into the same
            // framebuffer.
            int modelOnly = litPixels();
            renderer.renderItemPreview(0, 0, W, H, 1f, 0f, 0f, 0f, 0f, 0f, 11f, 25f, false,
                    new ItemStack(Items.APPLE), 0L, 0L, "右手首");
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            ByteBuffer pixels = GlTestSupport.readPixels(W, H);
            int red = 0;
            for (int i = 0; i < W * H; i++) {
                // Red here means R above 80 and G below 30.
                if ((pixels.get(i * 4) & 0xFF) > 80 && (pixels.get(i * 4 + 1) & 0xFF) < 30) red++;
            }
            assertTrue(modelOnly > 100, "model pixels " + modelOnly);
            assertTrue(red > 20, "apple pixels " + red);
        } finally {
            renderer.setTargetFramebuffer(-1);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(fbo);
            GL30.glDeleteRenderbuffers(target[2]);
            GL11.glDeleteTextures(target[1]);
        }
    }
}
