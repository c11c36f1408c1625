/*
 * Renders the model through the shader programs supplied by a PipelineHandle, with one path for
 * normal frames and one for the shadow pass. For normal frames, render checks its preconditions,
 * sorts materials into opaque and translucent, and runs up to two drawPass calls. Each drawPass
 * wraps setupState and clearState around the sampler setup and one drawMesh call per part, the
 * main model first and then its child parts. UniformState.setProgram must run before the binding
 * and offset getters are read, because they answer for the program it was last given. GL state is
 * captured by GlStateSnapshot only after the early-return checks pass, so every path that takes a
 * snapshot also restores it, except the shadow setupState failure, which relies on restoreState.
 * renderShadow draws either the full per-material mesh or a single simplified mesh, chosen from
 * the configured shadow mode.
 */
package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Lite pipeline renderer (v2) for JaltaLix.
 * Draws the model through the shader pack's entity programs: a cutout pass,
 * an optional translucent pass, and a separate shadow pass.
 */
public final class LitePipelineRenderer extends AbstractModelRenderer<ModelRenderer> {

    /**
     * Supplies the cutout, translucent and shadow programs and the setupState, clearState and
     * restoreState hooks that wrap every pass.
     */
    private final PipelineHandle programs;
    /**
     * Instance side of the uniform state, which provides setMatrices and the uniformBuffer used
     * for per-material tint writes; program-specific offsets and bindings come from the static
     * UniformState getters.
     */
    private final UniformState uniforms;

    public LitePipelineRenderer(JaltaLixRenderer parent,
                                 UniformState uniforms, PipelineHandle programs) {
        super(parent);
        this.programs = programs;
        this.uniforms = uniforms;
    }

    /**
     * Returns false without touching GL state when a program, its id, the state hooks or the
     * required uniform layout is missing. It returns true once the passes have run, even if one of
     * them stopped early because setupState failed.
     */
    @Override
    public final boolean render(PoseStack poseStack, Quaternionf camRotation,
                          int packedLight, float bodyYRot) {
        // In shadow-only mode the whole call is delegated, and the result of renderShadow is
        // returned unchanged.
        if (programs.isShadowOnly()) {
            return renderShadow(poseStack, packedLight, bodyYRot);
        }

        Object shaderObj = programs.getProgram(PipelineHandle.PipelineTarget.ENTITY_CUTOUT);
        if (shaderObj == null) return false;

        // Optional translucent shader for filtered passes
        Object translucentObj = programs.getProgram(PipelineHandle.PipelineTarget.ENTITY_TRANSLUCENT);

        // Both passes depend on setupState and clearState, so without them nothing can be drawn.
        if (!programs.hasStateMethods()) return false;

        // A null or non-positive id means there is no usable GL program to query uniform layout
        // from.
        Integer programId = programs.getProgramId(PipelineHandle.PipelineTarget.ENTITY_CUTOUT);
        if (programId == null || programId <= 0) return false;

        // A negative dynamic binding or model-view offset means the matrices could not be written
        // into this program's uniform block.
        UniformState.setProgram(programId);
        if (UniformState.getDynamicBinding() < 0 || UniformState.getMvMatOffset() < 0) return false;

        // A model with three opaque materials and one translucent material ends with both flags
        // true and gets two passes. A model with only translucent materials skips pass 1.
        boolean hasOpaque = false;
        boolean hasTranslucent = false;
        for (MaterialDraw mat : model.getMaterials()) {
            if (mat.isTranslucent()) hasTranslucent = true;
            else hasOpaque = true;
        }
        // Without a translucent program, every material goes through the cutout pass. Forcing
        // hasTranslucent to false also makes pass 1 run with filterMaterials false, so nothing is
        // skipped.
        if (translucentObj == null) {
            hasOpaque = true;
            hasTranslucent = false;
        }

        // These are the block and sky light levels from the packed value; drawMesh shifts each
        // left by 4 before writing it into vertex attribute 4.
        int vanillaBlock = LightTexture.block(packedLight);
        int vanillaSky = LightTexture.sky(packedLight);

        // Captured only after all the early returns, so the restore at the end pairs with it on
        // every path that reaches here.
        var savedState = GlStateSnapshot.capture();

        boolean diagEnabled = DebugLog.isEnabled("render_passthru");
        if (diagEnabled) {
            // Drains any pending GL errors so that the check after the passes reports only errors
            // raised by this draw.
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {}
            System.out.printf("[JaltaLix] Lite v2 DIAG: cutoutProg=%d hasOpaque=%s hasTranslucent=%s prevFbo=%d%n",
                programId, hasOpaque, hasTranslucent, savedState.prevFbo);
        }

        // Copied so that the later matrix multiplications cannot alter the pose stack's own
        // matrix.
        Matrix4f basePose = new Matrix4f(poseStack.last().pose());
        // For a unit quaternion the conjugate is the inverse rotation. The resulting matrix is
        // multiplied on the left of each part's model matrix in drawMesh.
        Quaternionf camConj = new Quaternionf(camRotation).conjugate();
        Matrix4f camRotMat = new Matrix4f().rotation(camConj);
        Minecraft mc = Minecraft.getInstance();
        Matrix4f projection = model.getProjectionMatrix();

        if (mc.options.getCameraType().isFirstPerson()) {
            DebugLog.log("fp_render_space_lite_pipeline", () -> "[JaltaLix] FP space DIAG litePipeline: "
                    + "basePoseAffine=" + DebugLog.formatAffine(basePose)
                    + " basePose=" + DebugLog.formatMatrix(basePose)
                    + " viewRotationAffine=" + DebugLog.formatAffine(camRotMat)
                    + " viewRotation=" + DebugLog.formatMatrix(camRotMat)
                    + " projectionAffine=" + DebugLog.formatAffine(projection)
                    + " projection=" + DebugLog.formatMatrix(projection));
            DebugLog.log("fp_gl_state_lite_pipeline", () -> "[JaltaLix] FP GL state litePipeline: "
                    + "savedCullEnabled=" + savedState.cullEnabled
                    + " savedCullFace=" + DebugLog.formatInt(savedState.cullFace)
                    + " savedFrontFace=" + DebugLog.formatInt(savedState.frontFace));
            model.logFacingDiagnostics(basePose, camRotMat,
                    projection, bodyYRot, model.getModelMatrix(), "litePipeline");
        }

        // Pass 1: opaque / cutout geometry (or everything if no translucent shader)
        if (hasOpaque || !hasTranslucent) {
            // filterMaterials is hasTranslucent. When translucent materials exist and a
            // translucent program is present, this pass skips them; otherwise it draws every
            // material.
            drawPass(shaderObj, basePose, camRotMat, projection, vanillaBlock, vanillaSky, hasTranslucent, true, diagEnabled, bodyYRot);
        }

        // Pass 2: translucent geometry with separate shader
        if (hasTranslucent && translucentObj != null) {
            // Runs with filtering on and isOpaquePass false, so only translucent materials are
            // drawn, with blending enabled.
            drawPass(translucentObj, basePose, camRotMat, projection, vanillaBlock, vanillaSky, true, false, diagEnabled, bodyYRot);
        }

        // glGetError returns only one queued error per call, so at most the first error raised
        // since the drain is reported.
        if (diagEnabled) {
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                System.out.printf("[JaltaLix] Lite v2 GL ERROR: 0x%X%n", err);
            } else {
                System.out.println("[JaltaLix] Lite v2: no GL errors after draw");
            }
        }

        // Runs after both passes, each of which has already called clearState on its own program.
        savedState.restore();

        return true;
    }

    /**
     * Runs one pass in a fixed order: setupState, optional framebuffer bind, re-reading the bound
     * program, depth and cull state, blending for the translucent pass, sampler units, drawing the
     * main model and its children, clearState, and rebinding the projection uniform buffer. The
     * uniform locations must be resolved after setupState, because they are looked up on whichever
     * program it left bound.
     */
    private void drawPass(Object shaderObj, Matrix4f basePose,
                           Matrix4f camRotMat, Matrix4f projection,
                           int vanillaBlock, int vanillaSky,
                           boolean filterMaterials, boolean isOpaquePass,
                           boolean diagEnabled, float bodyYRot) {
        // If setup fails, restoreState undoes any partial setup and the pass draws nothing. The
        // caller still restores its own snapshot afterwards.
        try {
            programs.setupState(shaderObj);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Lite v2: iris$setupState failed ("
                + (isOpaquePass ? "cutout" : "translucent") + "): " + e);
            programs.restoreState();
            return;
        }

        // Bind the model's target framebuffer, if it has one
        int fboId = model.getTargetFramebuffer();
        // A value of 0 or below leaves bound whatever framebuffer setupState selected.
        if (fboId > 0) GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fboId);

        // Read the program bound by setupState
        int actualProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // Offsets and bindings are resolved again for the program setupState actually bound, which
        // is not necessarily the id checked in render.
        UniformState.setProgram(actualProgram);

        if (diagEnabled) {
            int fb = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            System.out.printf("[JaltaLix] Lite v2 %s pass: fbo=%d program=%d%n",
                isOpaquePass ? "cutout" : "translucent", fb, actualProgram);
            StringBuilder sb = new StringBuilder("drawBuffers:");
            // Only the first eight draw buffers are inspected, and those set to GL_NONE (0) are
            // left out of the log.
            for (int i = 0; i < 8; i++) {
                int db = GL11.glGetInteger(GL30.GL_DRAW_BUFFER0 + i);
                if (db != 0) sb.append(String.format(" [%d]=0x%X", i, db));
            }
            System.out.println("[JaltaLix] Lite v2: " + sb);
        }

        // Depth test and back-face culling
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        // With LEQUAL, fragments at exactly the stored depth also pass the test, not only those
        // strictly nearer.
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);

        // The opaque pass does not set blending itself, so it runs with whatever blend state
        // setupState left.
        if (!isOpaquePass) {
            // Translucent: alpha blending on the first four draw buffers
            for (int i = 0; i < 4; i++) {
                // Blending is enabled per draw buffer, for indices 0 to 3 only.
                GL30.glEnablei(GL11.GL_BLEND, i);
            }
            // Colour is blended by source alpha, while alpha accumulates as srcA + dstA × (1 −
            // srcA). For example, 0.5 drawn over 0.5 stores 0.75.
            GL14.glBlendFuncSeparate(
                GL11.GL_SRC_ALPHA,           // srcRGB   = 770
                GL11.GL_ONE_MINUS_SRC_ALPHA, // dstRGB   = 771
                GL11.GL_ONE,                 // srcAlpha = 1
                GL11.GL_ONE_MINUS_SRC_ALPHA  // dstAlpha = 771
            );
        }

        // Iris normal matrix uniform
        int irisNormalLoc = UniformState.findLocation(actualProgram,
                "iris_NormalMat", "NormalMat", "normalMatrix");

        // Reset the sampler object on unit 0 before uploading CSM uniforms.
        GL33.glBindSampler(0, 0);

        // Upload CSM uniform locations (cached for the program)
        CsmUniforms.loadUniforms(actualProgram);

        // Bind CSM shader texture samplers to their texture unit indices.
        if (CsmUniforms.getMode() >= 0) {
            // The values are texture unit indices, not GL_TEXTUREn enums. MaterialLiteRenderer
            // binds its auxiliary maps to these same units, 10 to 13 and 16. None of the samplers
            // are set when the mode location is absent.
            GL20.glUniform1i(CsmUniforms.getMode(), 0); // GL_TEXTURE0
            if (CsmUniforms.getToonTex() >= 0) GL20.glUniform1i(CsmUniforms.getToonTex(), 15); // GL_TEXTURE15
            if (CsmUniforms.getSpaTex() >= 0) GL20.glUniform1i(CsmUniforms.getSpaTex(), 14); // GL_TEXTURE14
            if (CsmUniforms.getNormalMap() >= 0) GL20.glUniform1i(CsmUniforms.getNormalMap(), 10); // GL_TEXTURE10
            if (CsmUniforms.getOrmMap() >= 0) GL20.glUniform1i(CsmUniforms.getOrmMap(), 11); // GL_TEXTURE11
            if (CsmUniforms.getNormalSubMap() >= 0) GL20.glUniform1i(CsmUniforms.getNormalSubMap(), 12); // GL_TEXTURE12
            if (CsmUniforms.getMetalnessMap() >= 0) GL20.glUniform1i(CsmUniforms.getMetalnessMap(), 13); // GL_TEXTURE13
            if (CsmUniforms.getEmissiveMap() >= 0) GL20.glUniform1i(CsmUniforms.getEmissiveMap(), 16); // GL_TEXTURE16
            // Rain samplers
            if (CsmUniforms.getRainTex() >= 0) GL20.glUniform1i(CsmUniforms.getRainTex(), 17); // GL_TEXTURE17
            if (CsmUniforms.getRainStateTex() >= 0) GL20.glUniform1i(CsmUniforms.getRainStateTex(), 18); // GL_TEXTURE18
            if (CsmUniforms.getRainSplashBuffer() >= 0) GL20.glUniform1i(CsmUniforms.getRainSplashBuffer(), 19); // GL_TEXTURE19
            if (CsmUniforms.getRainRivuletBuffer() >= 0) GL20.glUniform1i(CsmUniforms.getRainRivuletBuffer(), 20); // GL_TEXTURE20
        }

        // Draw the main model, then its child parts
        int drawnMaterials = drawMesh(model, basePose, camRotMat, projection, irisNormalLoc,
            vanillaBlock, vanillaSky, filterMaterials, isOpaquePass, bodyYRot, model.getModelMatrix());
        // Child parts are drawn with bodyYRot 0 and their own transform, and their draw counts are
        // added to the main model's.
        for (ModelData.ChildPart child : model.getCubes()) {
            drawnMaterials += drawMesh(child.part, basePose, camRotMat, projection, irisNormalLoc,
                vanillaBlock, vanillaSky, filterMaterials, isOpaquePass, 0f, child.transform);
        }
        if (diagEnabled) {
            System.out.printf("[JaltaLix] Lite v2 %s pass: drew %d materials%n",
                isOpaquePass ? "cutout" : "translucent", drawnMaterials);
        }

        // Cleanup
        try {
            // A clearState failure is only logged, so the uniform buffer rebind below still runs.
            programs.clearState(shaderObj);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Lite v2: iris$clearState failed: " + e);
        }

        // Re-bind the uniform buffer after clearState
        if (UniformState.getProjectionBinding() >= 0 && UniformState.getProjectionBuffer() > 0) {
            // The buffer found at the Projection binding goes back on it.
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER,
                UniformState.getProjectionBinding(),
                UniformState.getProjectionBuffer());
        }
    }

    /**
     * Returns the number of materials actually drawn for this part. Material order decides draw
     * order, and the skip rules make the count smaller than the material list when filtering or
     * the animated-texture rule applies.
     */
    private int drawMesh(ModelPart part, Matrix4f basePose,
                          Matrix4f camRotMat, Matrix4f projection,
                          int irisNormalLoc, int vanillaBlock, int vanillaSky,
                          boolean filterMaterials, boolean isOpaquePass, float bodyYRot,
                          Matrix4f partTransform) {
        // computeModelMatrix combines the pose matrix, body yaw, the part's scale and the part
        // transform into a single model matrix.
        Matrix4f modelMat = computeModelMatrix(basePose, bodyYRot, part.getScale(), partTransform);
        // The view rotation is multiplied on the left, so it is applied after the model transform.
        Matrix4f modelView = new Matrix4f(camRotMat).mul(modelMat);
        // This is the upper-left 3×3 of the model-view matrix. It is uploaded as the normal matrix
        // without inverting or transposing it.
        Matrix3f normalMat = new Matrix3f(modelView);

        Minecraft mc = Minecraft.getInstance();
        // Only for the main model in first person: applyFrontFace receives the normal matrix and
        // returns the front-face value it applied. That value is logged next to the determinant,
        // which is negative when the transform mirrors geometry.
        if (mc.options.getCameraType().isFirstPerson() && part == model) {
            float determinant = normalMat.determinant();
            int appliedFront = applyFrontFace(normalMat);
            DebugLog.log("fp_winding_lite_pipeline", () -> "[JaltaLix] FP winding litePipeline: determinant=" + DebugLog.formatFloat(determinant)
                    + " appliedFrontFace=" + DebugLog.formatInt(appliedFront));
        }

        // The matrix is written to both normal-matrix destinations: UniformState's block slot
        // here, and the program's own location further down when one was found.
        uploadNormalMatrix(normalMat);
        // Writes the model-view and projection matrices for this part; each part overwrites the
        // previous part's values before its own draws.
        uniforms.setMatrices(modelView, projection, model.isReady());

        // Iris forward shader NormalMat
        if (irisNormalLoc >= 0) {
            uploadNormalMatrix(irisNormalLoc, normalMat);
        }

        // Bind VAO
        GL30.glBindVertexArray(part.getIrisVao());

        // Constant vertex attributes; attribute 4 carries the packed block/sky light.
        GL20.glVertexAttrib4f(1, 1f, 1f, 1f, 1f);
        // Constant attribute values are used only for attribute slots the bound VAO does not
        // enable as arrays.
        GL20.glVertexAttrib4f(7, 0f, 0f, 0f, 0f);
        GL30.glVertexAttribI4i(3,
            0, 10, 0, 0);
        // For block light 15 and sky light 12, this writes 240 and 192.
        GL30.glVertexAttribI4i(4, vanillaBlock << 4, vanillaSky << 4, 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);

        int submitted = 0;
        // Culling is turned off for a material only when the part disallows culling and the
        // material is double-sided; every other draw re-enables it.
        boolean meshCullEnabled = part.isCullingAllowed();

        for (MaterialDraw mat : part.getMaterials()) {
            // On an animated main model, materials with textureId 0 are skipped. When filtering,
            // the opaque pass skips translucent materials and the translucent pass skips the rest.
            if ((part == model && model.isAnimated() && mat.textureId == 0) ||
                (filterMaterials && (isOpaquePass && mat.isTranslucent() || !isOpaquePass && !mat.isTranslucent()))) continue;

            if (!meshCullEnabled && mat.doubleSided) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }

            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The override texture wins, then the material's own texture, then the part's white
            // texture. For example, override 0 and textureId 0 selects the white texture.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                mat.overrideTexture > 0 ? mat.overrideTexture
                    : mat.textureId > 0 ? mat.textureId
                    : part.getWhiteTexture());

            // The RGBA tint is written at the colour offset of the uniform buffer only when both
            // the offset and the buffer exist. The stack frame that holds the floats is popped
            // when the try block closes.
            if (UniformState.getColorOffset() >= 0 && uniforms.uniformBuffer > 0) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    FloatBuffer tintBuf = stack.floats(
                        mat.diffR, mat.diffG, mat.diffB, mat.diffA);
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniforms.uniformBuffer);
                    GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER,
                        UniformState.getColorOffset(), tintBuf);
                }
            }

            // Material color in vertex attribute 1.
            GL20.glVertexAttrib4f(1, mat.diffR, mat.diffG, mat.diffB, mat.diffA);

            // indexOffset is passed as the offset into the element buffer of the VAO bound above.
            GL11.glDrawElements(GL11.GL_TRIANGLES, mat.indexCount,
                GL11.GL_UNSIGNED_INT, mat.indexOffset);
            submitted++;
        }
        return submitted;
    }

    /**
     * Each bail-out before the snapshot is taken returns false and, when debug logging is on,
     * prints its reason.
     */
    private boolean renderShadow(PoseStack mcPoseStack, int packedLight, float bodyYRot) {
        boolean debug = DebugLog.isEnabled("render_shadow");

        // Shadow mode is read from the current config on every call
        ModConfig shadowCfg = CsmClient.currentSession != null
                ? CsmClient.currentSession.getConfig() : null;
        // Without a session or config, native mode is used. Otherwise the configured mode is
        // normalized first and then compared with SHADOW_MODE_NATIVE.
        boolean nativeMode = ModConfig.SHADOW_MODE_NATIVE.equals(shadowCfg != null ? ModConfig.normalizeShadowMode(shadowCfg.shadowMode) : ModConfig.SHADOW_MODE_NATIVE);

        Object shaderObj = programs.getProgram(PipelineHandle.PipelineTarget.SHADOW_ENTITY_CUTOUT);
        if (shaderObj == null) {
            if (debug) System.out.println("[JaltaLix] Shadow BAIL: shaderObj == null");
            return false;
        }

        Integer programId = programs.getProgramId(PipelineHandle.PipelineTarget.SHADOW_ENTITY_CUTOUT);
        if (programId == null || programId <= 0) {
            if (debug) System.out.println("[JaltaLix] Shadow BAIL: programId=" + programId);
            return false;
        }

        if (!programs.hasStateMethods()) {
            if (debug) System.out.println("[JaltaLix] Shadow BAIL: setupState/clearState methods null");
            return false;
        }

        UniformState.setProgram(programId);
        if (UniformState.getDynamicBinding() < 0 || UniformState.getMvMatOffset() < 0) {
            if (debug) System.out.printf("[JaltaLix] Shadow BAIL: dynBind=%d mvMatOff=%d%n",
                UniformState.getDynamicBinding(), UniformState.getMvMatOffset());
            return false;
        }

        int vanillaBlock = LightTexture.block(packedLight);
        int vanillaSky = LightTexture.sky(packedLight);

        // Taken only after every precondition passes. The setupState failure below returns without
        // restore, after restoreState.
        var savedState = GlStateSnapshot.capture();

        try {
            programs.setupState(shaderObj);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Lite v2: shadow setupState failed: " + e);
            programs.restoreState();
            return false;
        }

        int actualProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        // The layout is re-resolved for the program setupState actually bound, before the
        // projection and colour offsets are used.
        UniformState.setProgram(actualProgram);

        // Copy the program's shadowProjection uniform into the shadow uniform buffer
        // and bind that buffer for the shadow draw.
        if (UniformState.getProjectionBinding() >= 0 && UniformState.getProjMatOffset() >= 0
                && UniformState.getShadowBuffer() > 0) {
            // The program's current 16-float shadowProjection value is read back, so the shadow
            // draw uses the same projection matrix the program already holds.
            int shadowProjLoc = GL20.glGetUniformLocation(actualProgram, "shadowProjection");
            if (shadowProjLoc >= 0) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    FloatBuffer projBuf = stack.mallocFloat(16);
                    GL20.glGetUniformfv(actualProgram, shadowProjLoc, projBuf);
                    if (debug) {
                        System.out.printf("[JaltaLix] Shadow: read shadowProjection uniform (loc=%d):%n", shadowProjLoc);
                        for (int r = 0; r < 4; r++) {
                            System.out.printf("[JaltaLix]   [%.5f, %.5f, %.5f, %.5f]%n",
                                projBuf.get(r*4), projBuf.get(r*4+1), projBuf.get(r*4+2), projBuf.get(r*4+3));
                        }
                    }
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, UniformState.getShadowBuffer());
                    // This reallocates the shadow buffer at the projection block's size; only the
                    // projection matrix at its offset is filled in afterwards.
                    GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, UniformState.getProjectionSize(), GL15.GL_DYNAMIC_DRAW);
                    // Moves the buffer position back to 0 so that all 16 floats are uploaded from
                    // the start.
                    projBuf.rewind();
                    GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, UniformState.getProjMatOffset(), projBuf);
                    // The shadow buffer replaces whatever buffer was bound at the projection
                    // binding for the rest of this shadow draw.
                    GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, UniformState.getProjectionBinding(),
                        UniformState.getShadowBuffer());
                }
            } else if (debug) {
                System.out.println("[JaltaLix] Shadow: shadowProjection uniform not found!");
            }
        }

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        // The simplified path draws with culling off. drawShadowMesh turns culling back on for
        // every material except double-sided ones on parts that disallow culling.
        GL11.glDisable(GL11.GL_CULL_FACE);

        int irisNormalLoc = UniformState.findLocation(actualProgram,
                "iris_NormalMat", "NormalMat", "normalMatrix");

        // Reset the sampler object on unit 0 before uploading CSM uniforms.
        GL33.glBindSampler(0, 0);

        CsmUniforms.loadUniforms(actualProgram);
        // In the shadow pass only the mode sampler and three rain samplers are assigned units.
        if (CsmUniforms.getMode() >= 0) {
            GL20.glUniform1i(CsmUniforms.getMode(), 0); // GL_TEXTURE0
            // Only the rain samplers are set for the shadow pass.
            if (CsmUniforms.getRainStateTex() >= 0) GL20.glUniform1i(CsmUniforms.getRainStateTex(), 18);
            if (CsmUniforms.getRainSplashBuffer() >= 0) GL20.glUniform1i(CsmUniforms.getRainSplashBuffer(), 19);
            if (CsmUniforms.getRainRivuletBuffer() >= 0) GL20.glUniform1i(CsmUniforms.getRainRivuletBuffer(), 20);
        }

        // Native mode draws each part material by material from the pose-stack matrix, without the
        // camera rotation drawPass applies.
        if (nativeMode) {
            Matrix4f entityModelViewMat = new Matrix4f(mcPoseStack.last().pose());
            // Full mesh, drawn material by material through the shadow shader.
            int drawnMaterials = drawShadowMesh(model, entityModelViewMat, bodyYRot, vanillaBlock, vanillaSky,
                irisNormalLoc, model.getModelMatrix());
            for (ModelData.ChildPart child : model.getCubes()) {
                drawnMaterials += drawShadowMesh(child.part, entityModelViewMat, 0f,
                    vanillaBlock, vanillaSky, irisNormalLoc, child.transform);
            }
            // The material count in the log is the main model's list size only, while drawCount
            // also includes child parts.
            if (debug) System.out.printf("[JaltaLix] Shadow: native PMX mesh drawCount=%d materials=%d%n",
                drawnMaterials, model.getMaterials().size());
        } else {
            float modelScale = model.getScale();
            // Rotates by 360 − bodyYRot degrees about Y, then scales uniformly. For example, a
            // bodyYRot of 90 gives a rotation of 270 degrees.
            mcPoseStack.pushPose();
            mcPoseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(360.0 - bodyYRot)));
            mcPoseStack.scale(modelScale, modelScale, modelScale);

            Matrix4f entityModelViewMat = new Matrix4f(mcPoseStack.last().pose());
            Matrix4f modelMat = model.getModelMatrix();
            // The model matrix is appended on the right only when the model has one.
            if (modelMat != null) entityModelViewMat.mul(modelMat);
            // In this path the normal matrix goes only to the program's own location, if one was
            // found.
            Matrix3f normalMat = new Matrix3f(entityModelViewMat);

            if (debug) {
                System.out.printf("[JaltaLix] Shadow: simplified mesh %d tris, ModelViewMat (PoseStack+scale):%n",
                    model.getShadowIndexCount() / 3);
                for (int r = 0; r < 4; r++) {
                    System.out.printf("  [%.5f, %.5f, %.5f, %.5f]%n",
                        entityModelViewMat.get(0, r), entityModelViewMat.get(1, r),
                        entityModelViewMat.get(2, r), entityModelViewMat.get(3, r));
                }
            }

            // Upload matrices.
            uniforms.setMatrices(entityModelViewMat, null, false);
            if (irisNormalLoc >= 0) uploadNormalMatrix(irisNormalLoc, normalMat);

            // Bind the simplified mesh VAO.
            GL30.glBindVertexArray(model.getShadowVao());

            // Constant vertex attributes; attribute 4 carries the packed block/sky light.
            GL20.glVertexAttrib4f(1, 1f, 1f, 1f, 1f);
            GL20.glVertexAttrib4f(7, 0f, 0f, 0f, 0f);
            GL30.glVertexAttribI4i(3,
                0, 10, 0, 0);
            GL30.glVertexAttribI4i(4, vanillaBlock << 4, vanillaSky << 4, 0, 0);
            GL30.glVertexAttribI4i(6, 0, 0, 0, 0);

            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, model.getWhiteTexture());

            // The simplified mesh is drawn in a single call from index offset 0 with the white
            // texture, and has no per-material tint.
            GL11.glDrawElements(GL11.GL_TRIANGLES, model.getShadowIndexCount(), GL11.GL_UNSIGNED_INT, 0);

            // Pops the pose pushed above, leaving the caller's pose stack as it was passed in.
            mcPoseStack.popPose();
        }

        try {
            programs.clearState(shaderObj);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Lite v2: shadow clearState failed: " + e);
        }

        // Runs only on the path that got past setupState; the snapshot taken before it is restored
        // here.
        savedState.restore();

        return true;
    }

    /**
     * Works like drawMesh but without the camera rotation, material filtering or first-person
     * winding check, and it passes no projection to setMatrices. It returns the number of
     * materials drawn.
     */
    private int drawShadowMesh(ModelPart part, Matrix4f basePose,
                                float bodyYRot, int vanillaBlock, int vanillaSky,
                                int irisNormalLoc, Matrix4f partTransform) {
        // Combines the entity pose, body yaw, the part's scale and the part transform; no view
        // rotation is applied.
        Matrix4f worldMat = computeModelMatrix(basePose, bodyYRot, part.getScale(), partTransform);
        Matrix3f normalMat = new Matrix3f(worldMat);
        uploadNormalMatrix(normalMat);
        uniforms.setMatrices(worldMat, null, false);
        if (irisNormalLoc >= 0) {
            uploadNormalMatrix(irisNormalLoc, normalMat);
        }

        GL30.glBindVertexArray(part.getIrisVao());

        // Constant vertex attributes; attribute 4 carries the packed block/sky light.
        GL20.glVertexAttrib4f(1, 1f, 1f, 1f, 1f);
        GL20.glVertexAttrib4f(7, 0f, 0f, 0f, 0f);
        GL30.glVertexAttribI4i(3,
            0, 10, 0, 0);
        GL30.glVertexAttribI4i(4, vanillaBlock << 4, vanillaSky << 4, 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);

        int drawnMaterials = 0;
        boolean meshCullEnabled = part.isCullingAllowed();
        for (MaterialDraw mat : part.getMaterials()) {
            if (!meshCullEnabled && mat.doubleSided) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }

            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                mat.overrideTexture > 0 ? mat.overrideTexture
                    : mat.textureId > 0 ? mat.textureId
                    : part.getWhiteTexture());

            if (UniformState.getColorOffset() >= 0 && uniforms.uniformBuffer > 0) {
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    FloatBuffer tintBuf = stack.floats(
                        mat.diffR, mat.diffG, mat.diffB, mat.diffA);
                    GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniforms.uniformBuffer);
                    GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER,
                        UniformState.getColorOffset(), tintBuf);
                }
            }
            GL20.glVertexAttrib4f(1, mat.diffR, mat.diffG, mat.diffB, mat.diffA);
            GL11.glDrawElements(GL11.GL_TRIANGLES, mat.indexCount,
                GL11.GL_UNSIGNED_INT, mat.indexOffset);
            drawnMaterials++;
        }
        return drawnMaterials;
    }

}
