package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Quaternionf;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * The player model through the Iris stand-in's pack, on a real GL context: the render mode picks
 * the renderer, the shadow pass follows shadowMode, and each draw leaves the GL state it found.
 */
class IrisRenderPathsTest {
    /**
     * Pixel positions in the tests, e.g. (95, 57) and (63, 58), assume this 160 × 120 frame.
     */
    private static final int W = 160;
    private static final int H = 120;
    private static JaltaLixRenderer renderer;
    private static CsmClient client;
    private static CsmClient previousSession;
    private static int fbo;
    private static int program;

    @BeforeAll
    static void loadModel() throws Exception {
        System.setProperty("jaltalix.iris", "pack");
        Path dir = Files.createTempDirectory("jaltalix-iris");
        Main.bootstrap(dir.resolve("game"), W, H);
        client = new CsmClient();
        // currentSession is static; the old one is put back in release.
        previousSession = CsmClient.currentSession;
        CsmClient.currentSession = client;
        // The figure with an opaque box on its left drawn after it, which has no PBR data.
        ModelSize model = ModelSize.read(PmxWriter.figure(dir, new float[]{9, 11, 0, 2, 2, 2}), 0.08f);
        PbrMaterial metal = new PbrMaterial();
        metal.metalness = 1f;
        // Emission is green only: R and B are 0, G is 1.
        metal.emissiveIntensity = metal.emissiveG = 1f;
        metal.emissiveR = metal.emissiveB = 0f;
        metal.emissiveMode = 1;
        // One entry per material in draw order; the box's entry is null.
        model.peekRenderData().pbrMaterials = Arrays.asList(metal, metal, null);
        renderer = new JaltaLixRenderer(model, new CustomPipelineHandle());
        renderer.setRenderLayer(new TextureManager());
        // A full upload now, so every draw in the tests sees the complete model.
        renderer.fullSyncUpload();
        assertTrue(renderer.isUploadComplete());
        fbo = GlTestSupport.framebuffer(W, H)[0];
        // A minimal program, bound before each draw only so the test can check the renderer puts
        // it back.
        program = GL20.glCreateProgram();
        for (int type : new int[]{GL20.GL_VERTEX_SHADER, GL20.GL_FRAGMENT_SHADER}) {
            int shader = GL20.glCreateShader(type);
            GL20.glShaderSource(shader, type == GL20.GL_VERTEX_SHADER ? "#version 330 core\nvoid main() { gl_Position = vec4(0.0); }"
                    : "#version 330 core\nout vec4 c;\nvoid main() { c = vec4(1.0); }");
            GL20.glCompileShader(shader);
            GL20.glAttachShader(program, shader);
        }
        GL20.glLinkProgram(program);
    }

    @AfterAll
    static void release() {
        renderer.release();
        PipelineManager.destroyPipeline();
        System.clearProperty("jaltalix.iris");
        CsmClient.currentSession = previousSession;
        CsmClientRuntime.applyConfig(new ModConfig());
    }

    /**
     * Draws the model 4 blocks ahead with the mode and shadow settings; returns the frame's RGBA
     * bytes. It is turned 30 degrees so that its edge shells stand beside it as bands: face-on, a
     * box shows them only as its side faces' shells seen edge-on, slivers about a pixel wide whose
     * count swung with sub-pixel placement (98 to 245 red pixels).
     */
    private static ByteBuffer draw(String renderMode, String shadowMode, boolean shadowPass) {
        ModConfig config = new ModConfig();
        config.renderMode = renderMode;
        config.shadowMode = shadowMode;
        client.saveConfig(config);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        GL11.glViewport(0, 0, W, H);
        // glClear obeys the depth write mask, so writes are turned on for the clear; they are
        // turned off below as part of the state handed in.
        GL11.glDepthMask(true);
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        // A fresh VAO per draw, bound as the caller's; it is deleted after the check.
        int vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        GL20.glUseProgram(program);
        // Blend ONE/ONE, depth writes off, front-face culling and texture unit 3 are not the GL
        // defaults, so a renderer that resets to defaults instead of restoring fails the
        // comparison.
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LESS);
        GL11.glDepthMask(false);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_FRONT);
        // The lite renderer sets the front face itself (the host's camera is first person), so it
        // is handed a clockwise one to put back; the others draw with the caller's.
        GL11.glFrontFace("lite".equals(renderMode) ? GL11.GL_CW : GL11.GL_CCW);
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        List<Integer> before = glState();
        PoseStack pose = new PoseStack();
        pose.translate(0f, -1f, -4f);
        pose.mulPose(Axis.YP.rotationDegrees(30f));
        // Reset in finally so that a throwing draw does not leave later draws in the shadow pass.
        Iris.setShadowPass(shadowPass);
        boolean drawn;
        try {
            drawn = renderer.renderDirect(pose, new Quaternionf(), LightTexture.FULL_BRIGHT, 0f, null, null, null, false);
        } finally {
            Iris.setShadowPass(false);
        }
        assertEquals(before, glState(), renderMode + "/" + shadowMode + (shadowPass ? " shadow" : "") + " left GL state changed");
        assertEquals(0, GL11.glGetError());
        assertTrue(drawn);
        // Undo the test's own state so the next draw starts from the same point; the framebuffer
        // stays bound for the read below.
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL30.glDeleteVertexArrays(vao);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glFrontFace(GL11.GL_CCW);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        return GlTestSupport.readPixels(W, H);
    }

    /** Program, VAO, framebuffers, viewport, blend, depth, cull, front face, active texture. */
    private static List<Integer> glState() {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        return List.of(GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM), GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING),
                GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING), GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING),
                viewport[0], viewport[1], viewport[2], viewport[3],
                GL11.glIsEnabled(GL11.GL_BLEND) ? 1 : 0, GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA),
                GL11.glIsEnabled(GL11.GL_DEPTH_TEST) ? 1 : 0, GL11.glGetInteger(GL11.GL_DEPTH_FUNC), GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK) ? 1 : 0,
                GL11.glIsEnabled(GL11.GL_CULL_FACE) ? 1 : 0, GL11.glGetInteger(GL11.GL_CULL_FACE_MODE), GL11.glGetInteger(GL11.GL_FRONT_FACE),
                GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE));
    }

    private static int pixel(ByteBuffer pixels, int x, int y, int channel) {
        // Rows count from the bottom, as glReadPixels returns them.
        return pixels.get((y * W + x) * 4 + channel) & 0xFF;
    }

    /** Pixels of the edge shells' colour (pure red; the model itself is blue). */
    private static int redPixels(ByteBuffer pixels) {
        int count = 0;
        for (int i = 0; i < W * H; i++) {
            // Red means R > 200 and B < 60.
            if (pixel(pixels, i % W, i / W, 0) > 200 && pixel(pixels, i % W, i / W, 2) < 60) count++;
        }
        return count;
    }

    /** Texels of the stand-in's shadow map nearer than the far plane; clears it afterwards. */
    private static int shadowTexels() {
        ShadowRenderTargets targets = PipelineManager.getPipelineNullable().getShadowRenderTargets();
        int size = targets.getResolution();
        FloatBuffer depth = BufferUtils.createFloatBuffer(size * size);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targets.getFramebuffer());
        GL11.glReadPixels(0, 0, size, size, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth);
        // The draw handed in depth writes off, and without them glClear would leave the shadow
        // depth in place.
        GL11.glDepthMask(true);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        int count = 0;
        for (int i = 0; i < size * size; i++) {
            // Cleared depth is 1.0, so anything less was written by the draw.
            if (depth.get(i) < 1f) count++;
        }
        return count;
    }

    @Test
    void renderModeChoosesTheRendererAndEachDrawLeavesTheStateItFound() {
        ByteBuffer lite = draw("lite", "native", false);
        ByteBuffer npr = draw("npr", "native", false);
        ByteBuffer pbr = draw("pbr", "native", false);
        // Lite: the pack's cutout program, material tint (0.2, 0.4, 1.0) at full light, no shells.
        assertEquals(255, pixel(lite, W / 2, H / 2, 2), 3);
        assertEquals(102, pixel(lite, W / 2, H / 2, 1), 3);
        assertEquals(0, redPixels(lite));
        // The half-transparent cube (right of the figure) goes through the translucent program,
        // blended half over the black background.
        assertEquals(128, pixel(lite, 95, 57, 2), 8);
        // npr: FullPipelineRenderer's material shading and its red edge shells around the figure.
        assertTrue(pixel(npr, W / 2, H / 2, 2) > 150);
        assertTrue(redPixels(npr) > 100, "edge shells: " + redPixels(npr));
        // pbr: MaterialLiteRenderer sends the figure's PBR material (metalness 1), which halves the
        // shade.
        assertTrue(redPixels(pbr) > 100);
        // Metalness 1 must leave blue below 70 % of the npr shade.
        assertTrue(pixel(pbr, W / 2, H / 2, 2) < pixel(npr, W / 2, H / 2, 2) * 0.7,
                pixel(pbr, W / 2, H / 2, 2) + " vs " + pixel(npr, W / 2, H / 2, 2));
        // Its emission (green) lights the figure alone: the box drawn after it keeps its colour.
        assertTrue(pixel(pbr, W / 2, H / 2, 1) > 200);
        // (63, 58) lies on the box left of the figure; it must match in npr and pbr, i.e. get no
        // emission.
        assertTrue(pixel(npr, 63, 58, 2) > 100);
        for (int channel = 0; channel < 3; channel++) {
            assertEquals(pixel(npr, 63, 58, channel), pixel(pbr, 63, 58, channel), 3);
        }
        // That box, drawn last in the cutout program, leaves no emission behind in it.
        int cutout = new CustomPipelineHandle().getProgramId(PipelineHandle.PipelineTarget.ENTITY_CUTOUT);
        assertEquals(0f, GL20.glGetUniformf(cutout, GL20.glGetUniformLocation(cutout, "csmEmission")));
    }

    @Test
    void shadowPassDrawsTheFullOrTheDecimatedMeshIntoTheShadowMap() {
        // Clears whatever earlier tests left in the shadow map, so the counts start from zero.
        shadowTexels();
        ByteBuffer frame = draw("lite", "native", true);
        int full = shadowTexels();
        draw("npr", "simplified", true);
        int decimated = shadowTexels();
        assertTrue(decimated > 1000, "decimated figure: " + decimated);
        // The 1-unit cube collapses in the decimated mesh, so its shadow is gone.
        assertTrue(full > decimated + 100, full + " vs " + decimated);
        // A shadow-pass draw writes nothing into the camera's framebuffer; the centre's blue stays
        // 0.
        assertEquals(0, pixel(frame, W / 2, H / 2, 2), "nothing is drawn into the camera's frame");
    }
}
