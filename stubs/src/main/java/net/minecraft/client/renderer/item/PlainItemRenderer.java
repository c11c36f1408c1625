package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Stand-in for Minecraft's item renderer: draws an item plainly as a small cube in the item's
 * colour, lit by its face normals. Also draws the host's plain boxes (the vanilla player body).
 * Restores the GL program, vertex array and depth test it changes.
 */
public final class PlainItemRenderer {
    /** Edge length of an item cube, in blocks. */
    public static final float ITEM_SIZE = 0.25F;
    private static final String VERTEX = """
            #version 150
            in vec3 position;
            in vec3 normal;
            uniform mat4 modelView;
            uniform mat4 projection;
            out float shade;
            void main() {
                vec3 n = normalize(mat3(modelView) * normal);
                shade = 0.55 + 0.45 * max(dot(n, normalize(vec3(0.3, 0.8, 0.5))), 0.0);
                gl_Position = projection * modelView * vec4(position, 1.0);
            }
            """;
    private static final String FRAGMENT = """
            #version 150
            in float shade;
            uniform vec3 color;
            out vec4 fragColor;
            void main() {
                fragColor = vec4(color * shade, 1.0);
            }
            """;
    private static int program;
    private static int vao;

    private PlainItemRenderer() {
    }

    /** Draws the stack as a cube centred at the model-view origin; an empty stack draws nothing. */
    public static void draw(ItemStack stack, Matrix4f modelView, Matrix4f projection) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        drawCube(new Matrix4f(modelView).scale(ITEM_SIZE), projection, stack.getItem().getColor());
    }

    /** Draws the unit cube (-0.5..0.5 on each axis) under the given matrices in an RGB colour. */
    public static void drawCube(Matrix4f modelView, Matrix4f projection, int rgb) {
        if (program == 0) {
            setup();
        }
        int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        GL20.glUseProgram(program);
        float[] m = new float[16];
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "modelView"), false, modelView.get(m));
        GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "projection"), false, projection.get(m));
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "color"),
                (rgb >> 16 & 0xFF) / 255.0F, (rgb >> 8 & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL30.glBindVertexArray(vao);
        GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 36);
        GL30.glBindVertexArray(previousVao);
        GL20.glUseProgram(previousProgram);
        if (!depth) {
            GL11.glDisable(GL11.GL_DEPTH_TEST);
        }
    }

    private static void setup() {
        int shader = GL20.glCreateProgram();
        attach(shader, GL20.GL_VERTEX_SHADER, VERTEX);
        attach(shader, GL20.GL_FRAGMENT_SHADER, FRAGMENT);
        GL20.glBindAttribLocation(shader, 0, "position");
        GL20.glBindAttribLocation(shader, 1, "normal");
        GL20.glLinkProgram(shader);
        if (GL20.glGetProgrami(shader, GL20.GL_LINK_STATUS) == 0) {
            throw new IllegalStateException("plain item program: " + GL20.glGetProgramInfoLog(shader));
        }
        // Six faces, two triangles each: position then normal per vertex.
        float[] data = new float[36 * 6];
        int i = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
                for (float[] c : corners) {
                    float[] p = new float[3];
                    p[axis] = 0.5F * sign;
                    p[(axis + 1) % 3] = 0.5F * c[0] * sign;
                    p[(axis + 2) % 3] = 0.5F * c[1];
                    for (int k = 0; k < 3; k++) {
                        data[i++] = p[k];
                    }
                    for (int k = 0; k < 3; k++) {
                        data[i++] = k == axis ? sign : 0;
                    }
                }
            }
        }
        int previousVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        vao = GL30.glGenVertexArrays();
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, GL15.glGenBuffers());
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 24, 0);
        GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 24, 12);
        GL20.glEnableVertexAttribArray(0);
        GL20.glEnableVertexAttribArray(1);
        GL30.glBindVertexArray(previousVao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
        program = shader;
    }

    private static void attach(int shader, int type, String source) {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            throw new IllegalStateException("plain item shader: " + GL20.glGetShaderInfoLog(id));
        }
        GL20.glAttachShader(shader, id);
    }
}
