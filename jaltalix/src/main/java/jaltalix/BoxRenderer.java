/*
 * Draws a shaded unit cube, scaled to player size, with a small GL program of its own that is
 * compiled on first use. renderBox builds the model-view from the inverted camera rotation and the
 * pose, derives the light and brightness, and draws while the caller's GL state is captured and
 * put back afterwards. ensureProgram compiles the shaders and fills a vertex array once, keeping
 * both in static fields for later calls.
 */
package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * The placeholder drawn where the player stands while its model uploads: a player-sized box
 * (0.6 x 1.8 x 0.6 blocks, feet at the pose origin), shaded by face and light level.
 */
public final class BoxRenderer {
    private static final float WIDTH = 0.6F;
    private static final float HEIGHT = 1.8F;
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            layout(location = 1) in vec3 aNormal;
            uniform mat4 uModelView;
            uniform mat4 uProj;
            uniform mat3 uNormalMat;
            out vec3 vNormal;
            void main() {
                vNormal = uNormalMat * aNormal;
                gl_Position = uProj * uModelView * vec4(aPos, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 330 core
            in vec3 vNormal;
            uniform vec3 uLight;
            uniform float uBrightness;
            out vec4 fragColor;
            void main() {
                float shade = 0.55 + 0.45 * max(dot(normalize(vNormal), uLight), 0.0);
                fragColor = vec4(vec3(0.72, 0.76, 0.84) * shade * uBrightness, 1.0);
            }
            """;
    /**
     * Zero until ensureProgram succeeds, so zero means the cube and shaders still have to be
     * built.
     */
    private static int program;
    private static int vao;

    private BoxRenderer() {
    }

    /**
     * Draws the box at the entity pose (camera-relative, world orientation) seen through the
     * camera rotation and the projection; depth-tested in the world view. Nothing is drawn in the
     * pipeline's shadow pass or without a projection (false).
     */
    public static boolean renderBox(PoseStack poseStack, Quaternionf cameraOrientation, int packedLight,
            Matrix4f projection, boolean worldView, PipelineHandle pipeline) {
        // ensureProgram is checked last, so nothing is compiled for a call that would be skipped
        // anyway.
        if (projection == null || pipeline.isShadowOnly() || !ensureProgram()) {
            return false;
        }
        // The conjugate of a unit quaternion is its inverse, which turns world directions into eye
        // space.
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(cameraOrientation).conjugate());
        // Scale runs first on each vertex, then the lift: y in -0.5..0.5 becomes -0.9..0.9, then
        // 0..1.8, so the feet sit at the pose origin.
        Matrix4f modelView = new Matrix4f(view).mul(poseStack.last().pose())
                .translate(0.0F, HEIGHT * 0.5F, 0.0F).scale(WIDTH, HEIGHT, WIDTH);
        // The inverse transpose keeps normals perpendicular under the uneven 0.6, 1.8, 0.6 scale,
        // where the plain 3x3 would tilt them.
        Matrix3f normalMatrix = new Matrix3f(modelView).invert().transpose();
        // The light comes from above and in front of the eye, fixed in eye space.
        float lx = 0.3F, ly = 0.8F, lz = 0.5F;
        // length is sqrt(0.98), about 0.99, so the uploaded light is about (0.303, 0.808, 0.505).
        float length = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
        // Block or sky light, whichever is brighter, sets the level.
        int level = Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight));
        // restore sits in the finally block, so a throw from any GL call below still puts the
        // caller's state back.
        ShaderRenderer.GlState saved = ShaderRenderer.GlState.capture();
        try {
            GL20.glUseProgram(program);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "uModelView"), false, modelView.get(stack.mallocFloat(16)));
                GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "uProj"), false, projection.get(stack.mallocFloat(16)));
                GL20.glUniformMatrix3fv(GL20.glGetUniformLocation(program, "uNormalMat"), false, normalMatrix.get(stack.mallocFloat(9)));
            }
            GL20.glUniform3f(GL20.glGetUniformLocation(program, "uLight"), lx / length, ly / length, lz / length);
            // Level 0 gives 0.2 and level 15 gives 1.0; level 7 gives about 0.57.
            GL20.glUniform1f(GL20.glGetUniformLocation(program, "uBrightness"), 0.2F + 0.8F * Math.min(level, 15) / 15.0F);
            if (worldView) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDepthMask(true);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            // The winding follows the transform, so a mirrored pose keeps the outer faces as front
            // faces under back-face culling.
            GL11.glFrontFace(AbstractModelRenderer.computeFrontFace(new Matrix3f(modelView)));
            GL30.glBindVertexArray(vao);
            // 36 vertices, six per face for six faces.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 36);
        } finally {
            saved.restore();
        }
        return true;
    }

    private static boolean ensureProgram() {
        if (program != 0) {
            return true;
        }
        int created = PhysicsDebugRenderer.compileProgram(VERTEX, FRAGMENT);
        // A result of 0 counts as a failed compile; program stays 0 and the next call tries again.
        if (created == 0) {
            return false;
        }
        // Unit cube around the origin, outward faces counter-clockwise: position then normal.
        float[] data = new float[36 * 6];
        int i = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Two triangles per face as (u, v) corners on the face plane.
                float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
                for (float[] c : corners) {
                    float[] p = new float[3];
                    p[axis] = 0.5F * sign;
                    // Negating u on the minus face reverses its winding, so both faces of an axis
                    // stay counter-clockwise seen from outside.
                    p[(axis + 1) % 3] = 0.5F * c[0] * sign;
                    p[(axis + 2) % 3] = 0.5F * c[1];
                    for (int k = 0; k < 3; k++) {
                        data[i++] = p[k];
                    }
                    for (int k = 0; k < 3; k++) {
                        // The normal is the face's axis, pointing the same way as the face.
                        data[i++] = k == axis ? sign : 0;
                    }
                }
            }
        }
        // The bindings in use are read first and bound again below, so building the cube leaves
        // the game's vertex array and buffer as they were.
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        // Stride 24 bytes is six floats per vertex; the normal starts 12 bytes in, after the three
        // position floats.
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0L);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12L);
        GL20.glEnableVertexAttribArray(0);
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(previousVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        // Set only after the vertex array is complete, so a nonzero program always comes with a
        // usable vao.
        program = created;
        return true;
    }
}
