/*
 * Checks three rules of the render path. RenderPathDispatcher tries the full, lite and vanilla
 * paths in turn and decides when equipment and overlay run. RenderPathProvider reports a pipeline
 * pass with and without the jaltalix.iris property. UniformState reads the std140 layout of
 * DynamicTransforms from a linked program, and UboManager writes the model-view matrix at the
 * offset found. The dispatch tests record calls in a list; the other two bootstrap a client for a
 * GL context.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.minecraft.client.main.Main;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/** Rules of the render path dispatch, the pass report and the uniform-block layout. */
class RenderRulesTest {

    @Nested
    class Dispatch {
        /**
         * Each fake path and callback appends its name, so the list is the order of calls across a
         * test.
         */
        private final List<String> calls = new ArrayList<>();

        private BooleanSupplier path(String name, boolean draws) {
            // ArrayList.add returns true, so the supplier records the call and then reports draws.
            return () -> calls.add(name) && draws;
        }

        private RenderPathDispatcher.DispatchResult dispatch(PipelineHandle.RenderPath path, boolean mirrored,
                boolean full, boolean lite, boolean vanilla) {
            return RenderPathDispatcher.dispatch(path, mirrored, path("full", full), path("lite", lite),
                    path("vanilla", vanilla), () -> calls.add("equipment"), () -> calls.add("overlay"));
        }

        @Test
        void aPathThatDrawsNothingFallsBackDownToTheModsOwnGlsl() {
            // Starting at FULL, with only vanilla drawing, all three paths are tried in order, and
            // equipment and overlay follow once something drew.
            RenderPathDispatcher.DispatchResult result = dispatch(PipelineHandle.RenderPath.FULL, false, false, false, true);
            assertTrue(result.rendered);
            assertEquals(List.of("full", "lite", "vanilla", "equipment", "overlay"), calls);
            assertTrue(result.pathMs >= 0 && result.equipmentMs >= 0 && result.debugMs >= 0);
        }

        @Test
        void theFirstPathThatDrawsEndsTheChain() {
            // A start at LITE skips full, and a start at VANILLA tries only vanilla; each stops at
            // the first path that draws.
            dispatch(PipelineHandle.RenderPath.LITE, false, true, true, true);
            dispatch(PipelineHandle.RenderPath.VANILLA, false, true, true, true);
            assertEquals(List.of("lite", "equipment", "overlay", "vanilla", "equipment", "overlay"), calls);
        }

        @Test
        void nothingDrawnMeansNoEquipmentOrOverlay() {
            // Lite falls back to vanilla; since neither draws, equipment and overlay are skipped.
            assertFalse(dispatch(PipelineHandle.RenderPath.LITE, false, true, false, false).rendered);
            assertEquals(List.of("lite", "vanilla"), calls);
        }

        @Test
        void theShadowViewNeverFallsBackToTheCamerasGlslNorDrawsExtras() {
            // With mirrored set, FULL stops after lite although vanilla would draw, and a drawing
            // LITE renders without equipment or overlay.
            assertFalse(dispatch(PipelineHandle.RenderPath.FULL, true, false, false, true).rendered);
            assertTrue(dispatch(PipelineHandle.RenderPath.LITE, true, false, true, true).rendered);
            assertEquals(List.of("full", "lite", "lite"), calls);
        }
    }

    @Test
    void theReportedPassFollowsTheShaderPack() throws Exception {
        Main.bootstrap(Files.createTempDirectory("jaltalix-pass"), 64, 64);
        assertSame(DefaultPipelineHandle.INSTANCE, RenderPathProvider.current());
        assertEquals(PipelineHandle.PipelinePass.VANILLA, RenderPathProvider.getInstance().currentPass(true));
        System.setProperty("jaltalix.iris", "pack");
        try {
            // With the property set, the pass is IRIS_MRT for true and IRIS_PASSTHRU for false;
            // the finally block removes the pack again so later tests start without it.
            assertEquals(PipelineHandle.PipelinePass.IRIS_MRT, RenderPathProvider.getInstance().currentPass(true));
            assertEquals(PipelineHandle.PipelinePass.IRIS_PASSTHRU, RenderPathProvider.getInstance().currentPass(false));
        } finally {
            System.clearProperty("jaltalix.iris");
            PipelineManager.destroyPipeline();
        }
    }

    @Test
    void blockLayoutIsReadFromTheProgramAndMatricesLandAtItsOffsets() throws Exception {
        Main.bootstrap(Files.createTempDirectory("jaltalix-ubo"), 64, 64);
        // std140 offsets: Pad at 0 takes 16 bytes, ModelViewMat at 16 takes 64 bytes to 80, Extra
        // sits at 80 and ends at 92, and ColorModulator is aligned to 16, so it starts at 96.
        String block = "layout(std140) uniform DynamicTransforms { vec4 Pad; mat4 ModelViewMat; vec3 Extra; vec4 ColorModulator; };\n";
        // The shader reads every member so that the linker keeps all of them active.
        int program = link("#version 330 core\n" + block + "out vec4 c;\n"
                + "void main() { c = ColorModulator + Pad + vec4(Extra, 1.0); gl_Position = ModelViewMat * vec4(1.0); }",
                "#version 330 core\nin vec4 c;\nout vec4 o;\nvoid main() { o = c; }");
        GL31.glUniformBlockBinding(program, GL31.glGetUniformBlockIndex(program, "DynamicTransforms"), 5);
        int hostBuffer = GL15.glGenBuffers();
        // The host's buffer at binding 5 is what ProgramState must record as the dynamic buffer.
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, 5, hostBuffer);
        UboManager manager = new UboManager();
        try {
            UniformState.setProgram(program);
            assertEquals(5, UniformState.getDynamicBinding());
            assertEquals(16, UniformState.getMvMatOffset());
            assertEquals(96, UniformState.getColorOffset());
            assertEquals(-1, UniformState.getProjectionBinding(), "no Projection block");
            assertEquals(hostBuffer, ProgramState.getDynamicBuffer(), "the buffer found at the binding is recorded");
            Matrix4f modelView = new Matrix4f().translation(1f, 2f, 3f);
            // After setMatrices, binding 5 holds the manager's own buffer; the 16 floats read from
            // byte offset 16 must equal modelView in column order.
            manager.setMatrices(modelView, new Matrix4f(), true);
            assertEquals(manager.uniformBuffer, GL30.glGetIntegeri(GL31.GL_UNIFORM_BUFFER_BINDING, 5));
            FloatBuffer written = BufferUtils.createFloatBuffer(16);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, manager.uniformBuffer);
            GL15.glGetBufferSubData(GL31.GL_UNIFORM_BUFFER, 16, written);
            assertArrayEquals(modelView.get(new float[16]), toArray(written));
        } finally {
            UboManager.releaseShared();
            GL20.glDeleteProgram(program);
            GL15.glDeleteBuffers(hostBuffer);
        }
    }

    private static float[] toArray(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }

    private static int link(String vertex, String fragment) {
        int program = GL20.glCreateProgram();
        for (String source : new String[]{vertex, fragment}) {
            // The reference comparison picks the shader type, which holds because the loop
            // iterates over the same two string references.
            int shader = GL20.glCreateShader(source == vertex ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            assertEquals(1, GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS), GL20.glGetShaderInfoLog(shader));
            GL20.glAttachShader(program, shader);
        }
        GL20.glLinkProgram(program);
        assertEquals(1, GL20.glGetProgrami(program, GL20.GL_LINK_STATUS), GL20.glGetProgramInfoLog(program));
        return program;
    }
}
