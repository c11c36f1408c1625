package net.irisshaders.iris.pipeline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shadows.ShadowRenderTargets;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;

/**
 * Stand-in for Iris's rendering pipeline (Iris is not served): the stand-in shader pack under
 * /shaderpacks/standin compiled into its entity programs, plus the shadow map they draw into.
 * Block bindings and sampler units are assigned at link time, as Iris does for a pack.
 */
public final class IrisRenderingPipeline {
    public static final int DYNAMIC_TRANSFORMS_BINDING = 1;
    public static final int PROJECTION_BINDING = 2;
    /**
     * This size is fixed at 1024. Iris takes the shadow map size from the pack's
     * shadowMapResolution setting.
     */
    public static final int SHADOW_RESOLUTION = 1024;
    private static final String PACK = "/shaderpacks/standin/shaders/";
    private static final String[][] SAMPLER_UNITS = {
        {"Sampler0", "0"}, {"csmNormalMap", "10"}, {"csmOrmMap", "11"}, {"csmNormalSubMap", "12"},
        {"csmMetalnessMap", "13"}, {"csmSpaTex", "14"}, {"csmToonTex", "15"}, {"csmEmissiveMap", "16"},
        {"csmRainTex", "17"}, {"csmEdgeScaleBuffer", "21"}, {"csmAdditionalUvBuffer", "22"}};

    private final Map<ShaderKey, ExtendedShader> shaders = new EnumMap<>(ShaderKey.class);
    private final ShadowRenderTargets shadowTargets;
    /**
     * The stand-in has no shadow model-view of its own, so the light's view (from above, a little
     * to the side) is folded into shadowProjection: an 8-block box around the camera.
     */
    private final Matrix4f shadowProjection = new Matrix4f().ortho(-8f, 8f, -8f, 8f, -32f, 32f)
            .lookAlong(-0.3f, -1f, -0.2f, 0f, 0f, -1f);

    public IrisRenderingPipeline() {
        shadowTargets = new ShadowRenderTargets(SHADOW_RESOLUTION);
        // Only these three programs are built, each from a fixed file, so getShader gives null for
        // every other key. The translucent program is the entity fragment shader with TRANSLUCENT
        // defined. It is not a gbuffers_entities_translucent program of its own, which Iris would
        // use when the pack has one.
        String entityVertex = read("gbuffers_entities.vsh");
        String entityFragment = read("gbuffers_entities.fsh");
        add(ShaderKey.ENTITIES_CUTOUT, entityVertex, entityFragment);
        add(ShaderKey.ENTITIES_TRANSLUCENT, entityVertex, define(entityFragment, "TRANSLUCENT"));
        add(ShaderKey.SHADOW_ENTITIES_CUTOUT, read("shadow.vsh"), read("shadow.fsh"));
    }

    public ExtendedShader getShader(ShaderKey key) {
        return shaders.get(key);
    }

    public ShadowRenderTargets getShadowRenderTargets() {
        return shadowTargets;
    }

    public void destroy() {
        for (ExtendedShader shader : shaders.values()) {
            GL20.glDeleteProgram(shader.getProgramId());
        }
        shaders.clear();
        shadowTargets.destroy();
    }

    private void add(ShaderKey key, String vertexSource, String fragmentSource) {
        int program = GL20.glCreateProgram();
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource, key);
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource, key);
        GL20.glAttachShader(program, vertex);
        GL20.glAttachShader(program, fragment);
        GL20.glLinkProgram(program);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            throw new IllegalStateException("Stand-in pack: " + key + " does not link: " + log);
        }
        bindBlock(program, "DynamicTransforms", DYNAMIC_TRANSFORMS_BINDING);
        bindBlock(program, "Projection", PROJECTION_BINDING);
        int previous = GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL20.glUseProgram(program);
        for (String[] sampler : SAMPLER_UNITS) {
            int location = GL20.glGetUniformLocation(program, sampler[0]);
            if (location >= 0) GL20.glUniform1i(location, Integer.parseInt(sampler[1]));
        }
        int shadowLocation = GL20.glGetUniformLocation(program, "shadowProjection");
        if (shadowLocation >= 0) GL20.glUniformMatrix4fv(shadowLocation, false, shadowProjection.get(new float[16]));
        GL20.glUseProgram(previous);
        shaders.put(key, new ExtendedShader(key, program, shadowTargets));
    }

    private static void bindBlock(int program, String name, int binding) {
        int index = GL31.glGetUniformBlockIndex(program, name);
        if (index != GL31.GL_INVALID_INDEX) GL31.glUniformBlockBinding(program, index, binding);
    }

    private static int compile(int type, String source, ShaderKey key) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("Stand-in pack: " + key + " does not compile: " + log);
        }
        return shader;
    }

    /** Puts a #define right after the #version line. */
    private static String define(String source, String name) {
        int lineEnd = source.indexOf('\n');
        return source.substring(0, lineEnd + 1) + "#define " + name + "\n" + source.substring(lineEnd + 1);
    }

    private static String read(String file) {
        try (InputStream in = IrisRenderingPipeline.class.getResourceAsStream(PACK + file)) {
            if (in == null) throw new IllegalStateException("Stand-in pack file missing: " + file);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in pack file unreadable: " + file, e);
        }
    }
}
