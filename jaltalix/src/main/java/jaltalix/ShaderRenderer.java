package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.item.PlainItemRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * The mod's own GLSL path, used when no shader pack runs: each material textured, tinted by its
 * diffuse colour and lit by two fixed world lights and the light level, opaque materials first,
 * then translucent ones blended. Also draws previews and held items. Leaves the GL state it found.
 */
public final class ShaderRenderer {
    /**
     * Locations 0 to 2 read the 32-byte vertex record: 3 + 3 + 2 floats.
     */
    private static final String VERTEX = """
            #version 330 core
            layout(location = 0) in vec3 aPos;
            layout(location = 1) in vec3 aNormal;
            layout(location = 2) in vec2 aUv;
            uniform mat4 uModelView;
            uniform mat4 uProj;
            uniform mat3 uNormalMat;
            out vec3 vNormal;
            out vec2 vUv;
            void main() {
                vNormal = uNormalMat * aNormal;
                vUv = aUv;
                gl_Position = uProj * uModelView * vec4(aPos, 1.0);
            }
            """;
    /**
     * Back faces flip the normal, so double-sided materials are lit on both sides. Light never
     * falls below 0.4 and is capped at 1. A normal facing both lights fully gives 1.6, which is
     * capped to 1.0.
     */
    private static final String FRAGMENT = """
            #version 330 core
            in vec3 vNormal;
            in vec2 vUv;
            uniform sampler2D uTex;
            uniform vec4 uDiffuse;
            uniform vec3 uLight0;
            uniform vec3 uLight1;
            uniform float uBrightness;
            out vec4 fragColor;
            void main() {
                vec4 tex = texture(uTex, vUv);
                float alpha = tex.a * uDiffuse.a;
                if (alpha < 0.01) discard;
                vec3 n = normalize(gl_FrontFacing ? vNormal : -vNormal);
                float light = min(1.0, (max(dot(n, uLight0), 0.0) + max(dot(n, uLight1), 0.0)) * 0.6 + 0.4);
                fragColor = vec4(tex.rgb * uDiffuse.rgb * (light * uBrightness), alpha);
            }
            """;
    /** Minecraft's two entity light directions, in world space. */
    private static final Vector3f LIGHT0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f LIGHT1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();

    private final ModelRenderer model;
    private int program;
    private int modelViewLocation;
    private int projLocation;
    private int normalMatLocation;
    private int diffuseLocation;
    private int light0Location;
    private int light1Location;
    private int brightnessLocation;
    /** Texture of the current draw for materials without one of their own. */
    private int fallbackTexture;

    public ShaderRenderer(ModelRenderer model) {
        this.model = model;
    }

    /**
     * Does nothing once compiled. If compilation fails, program stays 0 and every render returns
     * false.
     */
    public void init() {
        if (program != 0) {
            return;
        }
        program = PhysicsDebugRenderer.compileProgram(VERTEX, FRAGMENT);
        if (program == 0) {
            return;
        }
        modelViewLocation = GL20.glGetUniformLocation(program, "uModelView");
        projLocation = GL20.glGetUniformLocation(program, "uProj");
        normalMatLocation = GL20.glGetUniformLocation(program, "uNormalMat");
        diffuseLocation = GL20.glGetUniformLocation(program, "uDiffuse");
        light0Location = GL20.glGetUniformLocation(program, "uLight0");
        light1Location = GL20.glGetUniformLocation(program, "uLight1");
        brightnessLocation = GL20.glGetUniformLocation(program, "uBrightness");
        // Setting a sampler uniform needs the program bound. The caller's program is put back
        // afterwards. Unit 0 matches glActiveTexture in beginDraw.
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL20.glUseProgram(program);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "uTex"), 0);
        GL20.glUseProgram(previous);
    }

    public void release() {
        if (program != 0) {
            GL20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Draws the model at the entity pose (camera-relative, world orientation) under the world
     * projection, turned by the body yaw. False when nothing could be drawn, so vanilla draws.
     */
    public boolean render(PoseStack poseStack, Quaternionf cameraOrientation, int packedLight, float entityYaw) {
        Matrix4f projection = model.getProjectionMatrix();
        // Any missing piece returns false, so the caller falls back to vanilla.
        if (program == 0 || projection == null || !model.isUploadComplete() || model.getMaterials().isEmpty()) {
            return false;
        }
        // The pose is already camera-relative, so the view only undoes the camera's rotation (the
        // conjugate of a unit quaternion).
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(cameraOrientation).conjugate());
        Matrix4f pose = new Matrix4f(poseStack.last().pose());
        // The brighter of block and sky light maps to 0.2 to 1.0. Level 0 gives 0.2, level 7 gives
        // 0.573 and level 15 gives 1.0.
        int level = Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight));
        float brightness = 0.2F + 0.8F * Math.min(level, 15) / 15.0F;
        // Captured before any binding, so the finally block restores state even when a draw
        // throws.
        GlState saved = GlState.capture();
        try {
            // With no target framebuffer, the draw goes into whatever framebuffer is bound.
            int fbo = model.getTargetFramebuffer();
            if (fbo > 0) {
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
            }
            beginDraw(view, projection, brightness, model.getWhiteTexture());
            if (Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
                model.logFacingDiagnostics(pose, view, projection, entityYaw, model.getModelMatrix(), "vanillaShader");
            }
            drawModel(view, pose, entityYaw);
        } finally {
            saved.restore();
        }
        return true;
    }

    /**
     * Preview: draws the model into the rectangle (window pixels, origin bottom left) of the
     * model's target framebuffer with the given view and projection, clearing the rectangle's
     * depth first when asked. Missing material textures use {@code whiteTexture}.
     */
    public boolean render(int x, int y, int width, int height, int whiteTexture,
            Matrix4f view, Matrix4f projection, boolean clear) {
        // Preview rectangles with zero or negative size draw nothing.
        if (program == 0 || view == null || projection == null || width <= 0 || height <= 0) {
            return false;
        }
        GlState saved = GlState.capture();
        try {
            bindTarget(x, y, width, height, clear);
            beginDraw(view, projection, 1.0F, whiteTexture);
            // A preview scale factor (getRenderScale) above 0 multiplies the model's size.
            float previewScale = model.getRenderScale() > 0.0F ? model.getRenderScale() : 1.0F;
            // A preview has no body yaw. Its pose is only the preview scale.
            drawModel(view, new Matrix4f().scale(previewScale), 0.0F);
        } finally {
            saved.restore();
        }
        return true;
    }

    /**
     * Item preview with an orbit camera: the rotation (w first) turns the camera around the
     * target at height {@code targetY} (model units), far enough for {@code cameraDistance} model
     * units to fill a 30 degree view, as the model previews frame it.
     */
    public boolean renderItem(int x, int y, int width, int height,
            float qw, float qx, float qy, float qz,
            float panX, float panY, float targetY,
            float cameraDistance, boolean direct,
            ItemStack stack, EquipmentContext state,
            float scale, long level, long cameraEntity, String itemLayer) {
        // Quaternionf takes x, y, z, w, so w is passed last.
        Quaternionf rotation = new Quaternionf(qx, qy, qz, qw).normalize();
        Vector3f up = rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
        Vector3f target = new Vector3f(0.0F, targetY * scale, 0.0F);
        // A direct pan moves along the camera's own axes, otherwise along world X and Y.
        if (direct) {
            target.fma(panX * scale, rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F))).fma(panY * scale, up);
        } else {
            target.add(panX * scale, panY * scale, 0.0F);
        }
        // tan(15 degrees) is half the 30 degree field of view. cameraDistance 2 at scale 1 gives 2
        // * 0.86 / 0.268, about 6.42.
        float distance = cameraDistance * 0.86F * scale / (float) Math.tan(Math.toRadians(15.0));
        // The eye sits on the rotated +Z axis, looking back at the target.
        Vector3f eye = new Vector3f(target).add(rotation.transform(new Vector3f(0.0F, 0.0F, distance)));
        Matrix4f view = new Matrix4f().lookAt(eye, target, up);
        // The last argument asks JOML for a 0..1 depth range. max(1, height) keeps the aspect
        // finite; a zero height is then refused by the overload.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(30.0),
                (float) width / Math.max(1, height), 0.1F, 100.0F, true);
        return renderItem(x, y, width, height, view, projection, stack, state, scale, level, cameraEntity, itemLayer);
    }

    /**
     * Draws the item through the host's item renderer at the model point named by
     * {@code itemLayer} (a bone of the model; the model origin when it has no such bone), into the
     * rectangle of the model's target framebuffer.
     */
    public boolean renderItem(int x, int y, int width, int height,
            Matrix4f view, Matrix4f projection, ItemStack stack, EquipmentContext state,
            float scale, long level, long cameraEntity, String itemLayer) {
        if (stack == null || stack.isEmpty() || view == null || projection == null || width <= 0 || height <= 0) {
            return false;
        }
        // When no cube matches itemLayer, the anchor stays at the model origin. The first match
        // wins.
        Vector3f anchor = new Vector3f();
        for (ModelData.ChildPart cube : model.getCubes()) {
            if (cube != null && cube.name != null && cube.name.equals(itemLayer)) {
                // Transforming the zero vector yields the cube transform's translation.
                cube.transform.transformPosition(anchor);
                break;
            }
        }
        Matrix4f modelView = new Matrix4f(view).translate(anchor.mul(scale));
        GlState saved = GlState.capture();
        try {
            // No depth clear here, so the item is depth-tested against the model already in the
            // rectangle.
            bindTarget(x, y, width, height, false);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GL11.glDepthMask(true);
            PlainItemRenderer.draw(stack, modelView, projection);
        } finally {
            saved.restore();
        }
        return true;
    }

    /**
     * glClear ignores the viewport but honours the scissor, so the scissor keeps the depth clear
     * inside the rectangle.
     */
    private void bindTarget(int x, int y, int width, int height, boolean clearDepth) {
        int fbo = model.getTargetFramebuffer();
        if (fbo > 0) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo);
        }
        GL11.glViewport(x, y, width, height);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, width, height);
        if (clearDepth) {
            double clearValue = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
            // glClear respects the depth mask, so it must be on. The caller's clear depth is put
            // back afterwards.
            GL11.glDepthMask(true);
            GL11.glClearDepth(1.0);
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glClearDepth(clearValue);
        }
    }

    /**
     * Projection, lights and brightness are set once per draw. Model-view and normal matrix are
     * set per part in drawPart.
     */
    private void beginDraw(Matrix4f view, Matrix4f projection, float brightness, int whiteTexture) {
        fallbackTexture = whiteTexture;
        GL20.glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(projLocation, false, projection.get(stack.mallocFloat(16)));
        }
        // Lights are fixed in the world, so they turn with the view into eye space.
        Matrix3f viewRotation = new Matrix3f(view);
        Vector3f l0 = viewRotation.transform(new Vector3f(LIGHT0)).normalize();
        Vector3f l1 = viewRotation.transform(new Vector3f(LIGHT1)).normalize();
        GL20.glUniform3f(light0Location, l0.x, l0.y, l0.z);
        GL20.glUniform3f(light1Location, l1.x, l1.y, l1.z);
        GL20.glUniform1f(brightnessLocation, brightness);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_BLEND);
        // Colour is alpha-blended. Target alpha adds source alpha, leaving the target's alpha as
        // the combined coverage of all layers.
        GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glCullFace(GL11.GL_BACK);
        // The material textures are bound on unit 0, which uTex samples.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    /** Opaque materials of the model and its parts first, then the translucent ones. */
    private void drawModel(Matrix4f view, Matrix4f pose, float yaw) {
        // Pass 0 draws all opaque materials of the model and its parts. Translucent ones then
        // blend over all of them.
        for (int pass = 0; pass < 2; pass++) {
            boolean translucent = pass == 1;
            drawPart(model, view, pose, yaw, model.getModelMatrix(), translucent);
            for (ModelData.ChildPart child : model.getCubes()) {
                // Parts get no body yaw of their own. Their transform places them.
                drawPart(child.part, view, pose, 0.0F, child.transform, translucent);
            }
        }
    }

    private void drawPart(ModelPart part, Matrix4f view, Matrix4f pose, float yaw, Matrix4f transform, boolean translucent) {
        if (part == null || part.getMaterials().isEmpty()) {
            return;
        }
        // Same model matrix as the shader pack paths: body yaw, scale, then the part's own transform.
        Matrix4f modelMatrix = AbstractModelRenderer.computeModelMatrix(pose, yaw, part.getScale(), transform);
        Matrix4f modelView = new Matrix4f(view).mul(modelMatrix);
        // The inverse transpose keeps normals perpendicular to surfaces under non-uniform scale.
        Matrix3f normalMatrix = new Matrix3f(modelView).invert().transpose();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(modelViewLocation, false, modelView.get(stack.mallocFloat(16)));
            GL20.glUniformMatrix3fv(normalMatLocation, false, normalMatrix.get(stack.mallocFloat(9)));
        }
        // A mirroring transform flips the winding of every triangle.
        GL11.glFrontFace(AbstractModelRenderer.computeFrontFace(new Matrix3f(modelView)));
        GL30.glBindVertexArray(part.getVao());
        // A part that allows culling keeps it even for double-sided materials.
        boolean keepCulling = part.isCullingAllowed();
        for (MaterialDraw mat : part.getMaterials()) {
            // Skipped: materials of the other pass, empty ranges, hidden-flag materials on parts
            // with a pupil material, and untextured materials of the animated main model.
            if (mat.isTranslucent() != translucent || mat.indexCount <= 0
                    || (part.hasPupilMaterial() && mat.hiddenFlags != 0)
                    || (part == model && model.isAnimated() && mat.textureId == 0)) {
                continue;
            }
            if (mat.doubleSided && !keepCulling) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }
            // Order of choice: override texture, own texture, then the draw's fallback for the
            // main model or the part's white texture for other parts.
            int texture = mat.overrideTexture > 0 ? mat.overrideTexture
                    : mat.textureId > 0 ? mat.textureId : part == model ? fallbackTexture : part.getWhiteTexture();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL20.glUniform4f(diffuseLocation, mat.diffR, mat.diffG, mat.diffB, mat.diffA);
            // indexOffset is a byte offset into the part's element buffer; each index takes 4
            // bytes.
            GL11.glDrawElements(GL11.GL_TRIANGLES, mat.indexCount, GL11.GL_UNSIGNED_INT, mat.indexOffset);
        }
    }

    /** The shared GL snapshot plus the scissor test and box, which a preview rectangle changes. */
    static final class GlState {
        /**
         * Restore applies the shared snapshot first, then the scissor box and test.
         */
        private final GlStateSnapshot snapshot;
        private final int[] scissorBox = new int[4];
        private final boolean scissor;

        private GlState() {
            snapshot = GlStateSnapshot.capture();
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
            scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        }

        static GlState capture() {
            return new GlState();
        }

        void restore() {
            snapshot.restore();
            GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            if (scissor) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            } else {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
        }
    }
}
