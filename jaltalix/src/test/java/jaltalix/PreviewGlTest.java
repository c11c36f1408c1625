/*
 * Boots a client window, loads a textured test figure as the player model and then drives the
 * renderer's preview, framebuffer, item, world-frame and GUI drawing against one offscreen
 * framebuffer, checking the pixels read back. loadPlayerModel runs once and shares the uploaded
 * model and the framebuffer fbo with every test. Each test clears fbo with clearTarget, draws, and
 * reads the pixels with read as 0xRRGGBB rows from the bottom. count then tallies them inside a
 * rectangle against colour predicates from WorldModelGameTest. glState snapshots the GL bindings
 * and switches that a draw is expected to put back.
 */
package jaltalix;

import static jaltalix.WorldModelGameTest.RED_HALF;
import static jaltalix.WorldModelGameTest.WHITE_HALF;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

/**
 * On a real GL context: the previews draw the player's model into
 * their rectangle or framebuffer (leaving the GL state as found), projectToScreen after a world
 * frame, the bones, the timing figures, release, and PreviewRenderer's GUI previews.
 */
class PreviewGlTest {
    /**
     * Size of the offscreen target; W is also the row stride the short count overload assumes.
     */
    private static final int W = 200;
    private static final int H = 160;
    private static Minecraft mc;
    private static Path pmx;
    private static JaltaLixRenderer model;
    private static int fbo;

    @BeforeAll
    static void loadPlayerModel() throws Exception {
        Path dir = Files.createTempDirectory("jaltalix-preview");
        // The 320×240 window gives the GL context every test draws in; the GUI tests read its
        // default framebuffer at the window's own size and scale.
        mc = Main.bootstrap(dir.resolve("game"), 320, 240);
        // The client, session and model manager statics are installed before loading, since the
        // model is reached only through CsmClient.modelManager.
        CsmClient.INSTANCE = new CsmClient();
        CsmClient.currentSession = CsmClient.INSTANCE;
        CsmClient.modelManager = new ModelManager();
        pmx = WorldModelGameTest.texturedFigure(dir.resolve("figure"));
        CsmClient.modelManager.loadPlayerModel(pmx.toString());
        // playerModel() stays null until a later frame, so this polls up to 500 times with a 10 ms
        // sleep and one frame each, about five seconds; if it never arrives, model is null and
        // fullSyncUpload fails.
        for (int i = 0; i < 500 && CsmClient.modelManager.playerModel() == null; i++) {
            Thread.sleep(10);
            mc.runFrame(false, null);
        }
        model = CsmClient.modelManager.playerModel();
        // Completes the whole upload at once, unlike the stepwise gradualUploadStep used in the
        // albedo test.
        model.fullSyncUpload();
        assertTrue(model.isUploadComplete());
        // Element 0 is the framebuffer id; the default framebuffer is bound again so nothing later
        // draws into fbo by accident.
        fbo = GlTestSupport.framebuffer(W, H)[0];
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    @AfterAll
    static void clear() {
        // Frees the shared model and drops the static manager so it does not outlive this class.
        CsmClient.modelManager.clearPlayerModel();
        CsmClient.modelManager = null;
    }

    @Test
    void previewsDrawIntoTheirRectangleAndClearOnlyItsDepth() {
        clearTarget(1.0);
        model.setTargetFramebuffer(fbo);
        model.renderPreview(20, 10, 80, 120, 30f, 0f);
        int[] rgba = read(fbo, W, H);
        // Both colours of the figure must show inside the 80×120 rectangle at (20, 10), more than
        // 50 pixels each.
        assertTrue(count(rgba, 20, 10, 80, 120, RED_HALF) > 50 && count(rgba, 20, 10, 80, 120, WHITE_HALF) > 50);
        // The target was cleared to 0, so if the non-black pixels over the whole frame equal those
        // inside the rectangle, the preview drew only inside it.
        assertEquals(count(rgba, 0, 0, W, H, rgb -> rgb != 0), count(rgba, 20, 10, 80, 120, rgb -> rgb != 0),
                "nothing outside the rectangle");

        // A depth of 0 everywhere hides anything drawn without clearing the rectangle's depth first.
        clearTarget(0.0);
        // With the same arguments, the no-clear variant must leave all W × H pixels black while
        // renderPreview draws, which shows renderPreview clears the depth it needs.
        model.renderPreviewNoClear(0, 0, W, H, 1f, 0f, 0f, 0f, 0f, 0f, 11f, 25f, false);
        assertEquals(W * H, count(read(fbo, W, H), 0, 0, W, H, rgb -> rgb == 0));
        model.renderPreview(0, 0, W, H, 1f, 0f, 0f, 0f, 0f, 0f, 11f, 25f, false);
        assertTrue(count(read(fbo, W, H), 0, 0, W, H, RED_HALF) > 50);
        // Resetting to -1 keeps this test's target from carrying into the others that share the
        // model.
        model.setTargetFramebuffer(-1);
    }

    @Test
    void renderToFramebufferDrawsAndLeavesTheGlStateAsFound() {
        clearTarget(1.0);
        float s = model.getModelScale();
        // Eye and target heights and distance are multiplied by getModelScale so the camera frames
        // the model at the scale the renderer reports.
        Matrix4f view = new Matrix4f().lookAt(0f, 11f * s, 40f * s, 0f, 11f * s, 0f, 0f, 1f, 0f);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(45), (float) W / H, 0.1f, 100f);
        int vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        // Every switch glState reads is set away from its usual value (additive blend, no depth
        // test or writes, front culling, clockwise fronts, tiny scissor and viewport, texture unit
        // 3), so any state the draw leaves changed shows up in the comparison.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_FRONT);
        GL11.glFrontFace(GL11.GL_CW);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(1, 2, 3, 4);
        GL11.glViewport(5, 6, 7, 8);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        // A uniform buffer bound as a range (as the host binds its transforms) stays that range.
        int ubo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, ubo);
        GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, 512, GL15.GL_DYNAMIC_DRAW);
        // The range starts at byte 256 with size 64, so a draw that rebinds binding 1 as a whole
        // buffer changes the start and size glState records.
        GL30.glBindBufferRange(GL31.GL_UNIFORM_BUFFER, 1, ubo, 256, 64);
        List<Integer> before = glState();
        assertTrue(model.renderToFramebuffer(W, H, fbo, view, projection));
        // The whole snapshot must match, down to the uniform range, and the draw must raise no GL
        // error.
        assertEquals(before, glState());
        assertEquals(0, GL11.glGetError());
        // The odd state is undone here, before the pixel check, so later tests start from ordinary
        // settings.
        GL30.glBindVertexArray(0);
        GL30.glDeleteVertexArrays(vao);
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 1, 0);
        GL15.glDeleteBuffers(ubo);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glFrontFace(GL11.GL_CCW);
        GL11.glDepthMask(true);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        // More than 100 white-half pixels show the model was drawn despite the blend, culling and
        // scissor set before the call.
        assertTrue(count(read(fbo, W, H), 0, 0, W, H, WHITE_HALF) > 100);
    }

    @Test
    void itemPreviewDrawsTheItemThroughTheHostAtTheNamedBone() {
        clearTarget(1.0);
        model.setTargetFramebuffer(fbo);
        Matrix4f view = new Matrix4f().lookAt(0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f);
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(45), (float) W / H, 0.1f, 100f);
        // Counts pixels with red at least 140, blue at most 64 and green above blue as part of the
        // torch.
        IntPredicate torch = rgb -> WorldModelGameTest.r(rgb) >= 140 && WorldModelGameTest.b(rgb) <= 64
                && WorldModelGameTest.g(rgb) > WorldModelGameTest.b(rgb);
        model.renderItemPreview(0, 0, W, H, view, projection, new ItemStack(Items.TORCH), 1L, 1L, "center");
        int[] rgba = read(fbo, W, H);
        assertTrue(count(rgba, 0, 0, W, H, torch) > 100);
        // Index H / 2 * W + W / 2 is 80 * 200 + 100 = 16100, the pixel at the centre of the
        // target.
        assertTrue(torch.test(rgba[H / 2 * W + W / 2]), "the bone 'center' is at the model origin, in the middle");
        model.setTargetFramebuffer(-1);
    }

    @Test
    void worldFrameGivesScreenPointsBonesAndTimings() {
        // Dropping the stored frame matrices first makes projectToScreen return null until a world
        // frame has been drawn.
        model.clearFrameMatrices();
        assertNull(model.projectToScreen(0f, 0f, 0f), "no world frame yet");
        clearTarget(1.0);
        assertTrue(drawWorldFrame());
        assertTrue(count(read(fbo, W, H), 0, 0, W, H, WHITE_HALF) > 100, "the vanilla path drew the model");
        // After the frame the origin projects to about half the GUI width, within 2, and below its
        // middle.
        float[] point = model.projectToScreen(0f, 0f, 0f);
        assertNotNull(point);
        assertEquals(mc.getWindow().getGuiScaledWidth() / 2f, point[0], 2f);
        assertTrue(point[1] > mc.getWindow().getGuiScaledHeight() / 2f, "the feet, below the eye line");
        // A point 60 units along +z lies behind the eye, so there is no screen point.
        assertNull(model.projectToScreen(0f, 0f, 60f), "behind the eye");

        Map<String, float[]> bones = model.getBonePositions();
        // The figure has the single bone "center", with a height of 0.
        assertEquals(List.of("center"), List.copyOf(bones.keySet()));
        assertEquals(0f, bones.get("center")[1]);

        // The frame is advanced before the second draw, so fillStats reports from a finished
        // frame: one sample with a total above zero.
        CsmClientRuntime.nextFrame();
        drawWorldFrame();
        ModelSettings stats = new ModelSettings();
        model.fillStats(stats);
        assertEquals(1, stats.sampleCount, "one sample in the last finished frame");
        assertTrue(stats.lastTotalMs > 0f, "its total time");
    }

    @Test
    void releaseFreesEveryGlObject() throws Exception {
        // A second renderer from the same file lets release be checked without touching the shared
        // model.
        JaltaLixRenderer second = new JaltaLixRenderer(ModelSize.read(pmx, 0.08f), null);
        second.setRenderLayer(new TextureManager());
        second.fullSyncUpload();
        // The ids are taken before release; each must be non-zero and must no longer name a GL
        // object afterwards.
        int[] arrays = {second.vao, second.irisVao, second.shadowVao};
        int[] textures = {second.whiteTexture, second.edgeScaleTexture, second.materials.get(0).textureId};
        second.release();
        for (int array : arrays) {
            assertFalse(array == 0 || GL30.glIsVertexArray(array));
        }
        for (int texture : textures) {
            assertFalse(texture == 0 || GL11.glIsTexture(texture));
        }
    }

    /**
     * With no texture manager set the upload makes its own, which a manager set later releases; an
     * albedo apply scale of 2 scales the colour at every upload, not at the first one alone.
     */
    @Test
    void uploadWithoutATextureManagerAndAlbedoScaleTwo() throws Exception {
        // applyDiffuse is off and albedoApplyScale is 2, so the first material's red is expected
        // to be 0.5 after every upload; the loop runs two full uploads with a fresh ModelSize
        // each.
        PbrMaterial pbr = new PbrMaterial();
        pbr.applyDiffuse = false;
        pbr.albedoApplyScale = 2;
        pbr.albedoScaleR = 0.5f;
        for (int upload = 0; upload < 2; upload++) {
            ModelSize size = ModelSize.read(pmx, 0.08f);
            size.peekRenderData().pbrMaterials = List.of(pbr);
            JaltaLixRenderer renderer = new JaltaLixRenderer(size, null);
            // At most four steps of gradualUploadStep(4) must finish the upload.
            for (int step = 0; step < 4 && !renderer.isUploadComplete(); step++) {
                renderer.gradualUploadStep(4);
            }
            assertTrue(renderer.isUploadComplete());
            assertEquals(0.5f, renderer.materials.get(0).diffR, "upload " + upload);
            int texture = renderer.materials.get(0).textureId;
            assertTrue(GL11.glIsTexture(texture));
            // Setting a texture manager after the upload must delete the texture made without one.
            renderer.setRenderLayer(new TextureManager());
            assertFalse(GL11.glIsTexture(texture));
            renderer.release();
        }
    }

    @Test
    void guiPreviewsShowTheModelInTheirRectangle() throws Exception {
        // The graphics use GUI-scaled units; the rectangles below are in those units.
        GuiGraphics graphics = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        PreviewRenderer preview = new PreviewRenderer("test_preview");
        ModelSize size = ModelSize.read(pmx, 0.08f);
        // The model preview fills (10, 10, 40, 60) and the entity preview (60, 10, 40, 60), and
        // each is checked on its own.
        assertTrue(preview.renderModel(graphics, model, size, 10, 10, 40, 60, Rotation.identity()));
        size.release();
        assertGuiRectangleShowsModel(graphics, 10, 10, 40, 60);
        assertTrue(preview.renderEntity(graphics, PreviewTarget.player(), 0f, false, 60, 10, 40, 60, Rotation.identity(), 0f, 0f));
        assertGuiRectangleShowsModel(graphics, 60, 10, 40, 60);
        preview.release();
        graphics.close();
    }

    /**
     * GUI coordinates run down from the top in scaled units, while GL rows run up from the bottom
     * in pixels; with scale 1 and height 240, y = 10 and h = 60 give ry = 240 - 70 = 170.
     */
    private static void assertGuiRectangleShowsModel(GuiGraphics graphics, int x, int y, int w, int h) {
        int scale = mc.getWindow().getGuiScale();
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL11.glViewport(0, 0, width, height);
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // The default framebuffer is cleared to black first, so only what flush draws can be
        // white.
        graphics.flush();
        int[] rgba = read(0, width, height);
        int rx = x * scale;
        int ry = height - (y + h) * scale;
        int inside = count(rgba, width, rx, ry, w * scale, h * scale, WHITE_HALF);
        assertTrue(inside > 20, "model in the rectangle: " + inside);
        // Every white-half pixel in the window must lie inside the rectangle.
        assertEquals(inside, count(rgba, width, 0, 0, width, height, WHITE_HALF), "and nowhere else");
    }

    private static boolean drawWorldFrame() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, W, H);
        PoseStack pose = new PoseStack();
        // Moves the model down 1 and 4 units along -z, in front of the camera.
        pose.translate(0f, -1f, -4f);
        AvatarRenderState state = new AvatarRenderState();
        state.id = mc.player.getId();
        // Full-bright light with the player's entity id; the result tells whether any path drew.
        boolean drawn = model.renderDirect(pose, new Quaternionf(), LightTexture.FULL_BRIGHT, 0f, state, null, null, false);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        return drawn;
    }

    private static void clearTarget(double depth) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, W, H);
        GL11.glClearColor(0f, 0f, 0f, 0f);
        GL11.glClearDepth(depth);
        // Depth writes must be on, or glClear leaves the depth buffer as it was; clear depth goes
        // back to 1.0 so later clears are not affected.
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glClearDepth(1.0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** 0xRRGGBB, rows from the bottom. */
    private static int[] read(int framebuffer, int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        ByteBuffer pixels = GlTestSupport.readPixels(width, height);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
        int[] rgb = new int[width * height];
        for (int i = 0; i < rgb.length; i++) {
            // Each pixel is 4 bytes, R, G, B, A; alpha is dropped.
            rgb[i] = (pixels.get(i * 4) & 0xFF) << 16 | (pixels.get(i * 4 + 1) & 0xFF) << 8 | pixels.get(i * 4 + 2) & 0xFF;
        }
        return rgb;
    }

    private static int count(int[] rgb, int x, int y, int w, int h, IntPredicate test) {
        return count(rgb, W, x, y, w, h, test);
    }

    private static int count(int[] rgb, int stride, int x, int y, int w, int h, IntPredicate test) {
        int n = 0;
        // Rows and columns are counted from the bottom-left, with row * stride + col giving the
        // pixel.
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                if (test.test(rgb[row * stride + col])) {
                    n++;
                }
            }
        }
        return n;
    }

    private static List<Integer> glState() {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        int[] scissor = new int[4];
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
        // Order matters: the lists are compared element by element, and the uniform binding 1's
        // start and size are cast to int.
        return List.of(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                viewport[0], viewport[1], viewport[2], viewport[3], scissor[0], scissor[1], scissor[2], scissor[3],
                GL11.glIsEnabled(GL11.GL_SCISSOR_TEST) ? 1 : 0, GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0,
                GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                GL11.glIsEnabled(GL11.GL_DEPTH_TEST) ? 1 : 0, GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK) ? 1 : 0,
                GL11.glIsEnabled(GL11.GL_CULL_FACE) ? 1 : 0, GL11.glGetInteger(GL11.GL_CULL_FACE_MODE),
                GL11.glGetInteger(GL11.GL_FRONT_FACE), GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE),
                GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 1), (int) GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_START, 1),
                (int) GL32.glGetInteger64i(GL31.GL_UNIFORM_BUFFER_SIZE, 1));
    }
}
