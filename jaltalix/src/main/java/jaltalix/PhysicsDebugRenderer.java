package jaltalix;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * GL objects of the physics debug overlay (the owner creates and frees them): one program, one
 * interleaved position/colour buffer drawn as lines then points.
 */
public final class PhysicsDebugRenderer {
    private static final float POINT_SIZE = 6.0F;

    public int vao;
    public int vbo;
    /** Size of the buffer's store in floats. */
    public int capacity;
    public int vertexCount;
    public int program;
    public FloatBuffer scratch;
    public boolean initialized;
    public int viewLocation;
    public int projLocation;
    public int pointSizeLocation;
    public int cameraOffsetLocation;

    /** Compiles and links a program; 0 (after logging why) when either stage or the link fails. */
    public static int compileProgram(String vertexSource, String fragmentSource) {
        int vs = compileShader(GL20.GL_VERTEX_SHADER, vertexSource);
        // The fragment stage is compiled only when the vertex stage succeeded; on either failure
        // the shader that did compile is deleted.
        int fs = vs != 0 ? compileShader(GL20.GL_FRAGMENT_SHADER, fragmentSource) : 0;
        if (fs == 0) {
            if (vs != 0) GL20.glDeleteShader(vs);
            return 0;
        }
        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vs);
        GL20.glAttachShader(program, fs);
        GL20.glLinkProgram(program);
        // Deleting the shaders after linking frees them together with the program.
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            System.err.println("[JaltaLix] Program link failed: " + GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            System.err.println("[JaltaLix] Shader compile failed: " + GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Draws the data with the caller's view and projection; the shader subtracts the offset from
     * each position. Program, VAO, blend and depth are the caller's to restore; the array buffer
     * binding and program point size are put back here.
     */
    public void draw(DebugDrawData data, Matrix4f view, Matrix4f projection, float offsetX, float offsetY, float offsetZ) {
        // Nothing is drawn until the owner sets initialized and a program.
        if (!initialized || program == 0 || data == null || !data.hasContent()) {
            return;
        }
        int lineVertices = data.lineVertexCount();
        int pointVertices = data.pointVertexCount();
        int floats = (lineVertices + pointVertices) * DebugDrawData.FLOATS_PER_VERTEX;
        // The scratch buffer only grows; memRealloc of null allocates fresh native memory, which
        // the garbage collector never frees.
        if (scratch == null || scratch.capacity() < floats) {
            scratch = MemoryUtil.memRealloc(scratch, floats);
        }
        scratch.clear();
        // Lines go first so the points start at vertex lineVertices in the point draw.
        scratch.put(data.lines, 0, lineVertices * DebugDrawData.FLOATS_PER_VERTEX);
        scratch.put(data.points, 0, pointVertices * DebugDrawData.FLOATS_PER_VERTEX);
        scratch.flip();
        vertexCount = lineVertices + pointVertices;

        int previousArrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        // Point size is switched back off afterwards only when it was off before.
        boolean pointSizeWasEnabled = GL11.glIsEnabled(GL32.GL_PROGRAM_POINT_SIZE);
        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(viewLocation, false, view.get(stack.mallocFloat(16)));
            GL20.glUniformMatrix4fv(projLocation, false, projection.get(stack.mallocFloat(16)));
        }
        GL20.glUniform1f(pointSizeLocation, POINT_SIZE);
        GL20.glUniform3f(cameraOffsetLocation, offsetX, offsetY, offsetZ);
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        if (floats > capacity) {
            // Grows to the next power of two so a slowly growing overlay reallocates rarely.
            capacity = Integer.highestOneBit(Math.max(floats, 64) - 1) << 1;
            // Reallocates with no data; the contents come from the glBufferSubData call below.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) capacity * Float.BYTES, GL15.GL_STREAM_DRAW);
        }
        GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, scratch);
        GL11.glEnable(GL32.GL_PROGRAM_POINT_SIZE);
        if (lineVertices >= 2) {
            // An odd trailing line vertex is not drawn: 5 vertices draw 4.
            GL11.glDrawArrays(GL11.GL_LINES, 0, lineVertices - lineVertices % 2);
        }
        if (pointVertices > 0) {
            GL11.glDrawArrays(GL11.GL_POINTS, lineVertices, pointVertices);
        }
        if (!pointSizeWasEnabled) {
            GL11.glDisable(GL32.GL_PROGRAM_POINT_SIZE);
        }
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousArrayBuffer);
    }
}
