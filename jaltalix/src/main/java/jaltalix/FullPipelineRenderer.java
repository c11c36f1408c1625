/*
 * Draws the model and its child cubes through an external shader pipeline's entity targets. render
 * fetches the cutout and translucent target states, selects the cutout program and decides from
 * the model's materials which passes to run. It captures GL state, runs renderPass once per needed
 * pass, then restores that state. Each pass sets up its target, fills CSM uniforms and texture
 * units, draws materials with drawPartMaterials and drawPrimitive, adds edge shells with
 * drawPartOverlay in the cutout pass, then zeroes the CSM uniforms and clears the target.
 * CsmUniforms locations are read only after loadUniforms(program) has run for the pass's current
 * program.
 */
package jaltalix;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.FloatBuffer;

import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderDebugRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderModeRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderSurfaceRuntimeState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/**
 * Uses the inherited model field for materials, matrices and rain data; subclasses may override
 * setupViewMatrices and resetPrimitiveUniform to add per-frame or per-material work.
 */
public class FullPipelineRenderer extends AbstractModelRenderer<ModelRenderer> {
    /**
     * Sampler units for the rain data. The same units are also bound further down through literal
     * GL_TEXTURE18 to GL_TEXTURE22, so a change here must also change those binds or the samplers
     * will read the wrong unit.
     */
    private static final int RAIN_STATE_UNIT = 18;
    private static final int RAIN_SPLASH_UNIT = 19;
    private static final int RAIN_RIVULET_UNIT = 20;
    private static final int RAIN_EDGE_SCALE_UNIT = 21;
    private static final int RAIN_ADDITIONAL_UV_UNIT = 22;
    /**
     * Supplies target states, program ids and readiness; it is protected so subclasses can reach
     * the same pipeline.
     */
    protected final PipelineHandle pipelineHandle;
    /**
     * Instance used for setMatrices and for its uniformBuffer id, while ProgramState's static
     * methods hold the current program and the dynamic block data.
     */
    private final ProgramState programState;

    public FullPipelineRenderer(JaltaLixRenderer renderer, ProgramState programState, PipelineHandle pipelineHandle) {
        super(renderer);
        this.pipelineHandle = pipelineHandle;
        this.programState = programState;
    }

    @Override
    public final boolean render(PoseStack matrixStack, Quaternionf cameraRotation, int light, float bodyYRot) {
        // No cutout target means nothing can be drawn, so the method returns false before touching
        // any GL state.
        Object cutoutState = this.pipelineHandle.getTargetState(PipelineHandle.PipelineTarget.ENTITY_CUTOUT);
        if (cutoutState == null) {
            return false;
        }

        // May be null; in that case every material is drawn in the cutout pass.
        Object translucentState = this.pipelineHandle.getTargetState(PipelineHandle.PipelineTarget.ENTITY_TRANSLUCENT);

        if (!this.pipelineHandle.isReady()) {
            return false;
        }

        // A null or non-positive id aborts the render. Only a positive id becomes the static
        // current program.
        Integer cutoutProg = this.pipelineHandle.getProgramId(PipelineHandle.PipelineTarget.ENTITY_CUTOUT);
        if (cutoutProg != null && cutoutProg > 0) {
            ProgramState.setProgram(cutoutProg);
        } else {
            return false;
        }
        // Checked after setProgram, so a failure here leaves the new program recorded but captures
        // and changes no GL state.
        if (ProgramState.getProgram() < 0 || ProgramState.getDynamicBlockIndex() < 0) {
            return false;
        }
        // Only the top-level model's materials are classified, not the child cubes. A model with
        // no materials leaves both flags false, which still selects the cutout pass.
        boolean hasOpaque = false;
        boolean hasTranslucent = false;
        for (MaterialDraw mat : this.model.getMaterials()) {
            if (mat.isTranslucent()) {
                hasTranslucent = true;
            } else {
                hasOpaque = true;
            }
        }
        // Forcing this pair makes the cutout pass run with hasOtherPass false, so it draws
        // translucent materials too.
        if (translucentState == null) {
            hasOpaque = true;
            hasTranslucent = false;
        }
        // Unpacks the packed light into block and sky levels; these are later shifted left by 4
        // into the light attribute.
        int block = LightTexture.block(light);
        int sky = LightTexture.sky(light);

        // Captured before either pass, so the passes may leave depth, cull, blend and framebuffer
        // changes behind; saved.restore() at the end undoes them.
        GlStateSnapshot saved = GlStateSnapshot.capture();
        boolean diagEnabled = DebugLog.isEnabled("render_planb");
        if (diagEnabled) {
            // drain stale GL errors so the check after rendering only reports this draw
            while (GL11.glGetError() != GL11.GL_NO_ERROR) {
            }
            System.out.printf("[JaltaLix] Full v2 DIAG: cutoutProg=%d hasOpaque=%s hasTranslucent=%s prevFbo=%d%n", cutoutProg, hasOpaque, hasTranslucent, saved.prevFbo);
        }

        // A copy, so setupViewMatrices and the passes can change it without altering the caller's
        // PoseStack.
        Matrix4f worldViewMatrix = new Matrix4f(matrixStack.last().pose());
        // For a unit rotation the conjugate is its inverse, so viewMatrix undoes the camera
        // rotation. It holds rotation only, with no translation.
        Quaternionf inverseCamera = new Quaternionf(cameraRotation).conjugate();
        Matrix4f viewMatrix = new Matrix4f().rotation(inverseCamera);
        Minecraft client = Minecraft.getInstance();
        Matrix4f projection = this.model.getProjectionMatrix();
        // Called before the passes. It may change worldViewMatrix in place, and every later
        // transform is built from that matrix.
        this.setupViewMatrices(bodyYRot, worldViewMatrix);
        // First-person diagnostics only; they do not change what is drawn.
        if (client.options.getCameraType().isFirstPerson()) {
            DebugLog.log("fp_render_space_full_pipeline", () -> "[JaltaLix] FP space DIAG fullPipeline: basePoseAffine=" + DebugLog.formatAffine(worldViewMatrix) + " basePose=" + DebugLog.formatMatrix(worldViewMatrix) + " viewRotationAffine=" + DebugLog.formatAffine(viewMatrix) + " viewRotation=" + DebugLog.formatMatrix(viewMatrix) + " projectionAffine=" + DebugLog.formatAffine(projection) + " projection=" + DebugLog.formatMatrix(projection));
            DebugLog.log("fp_gl_state_full_pipeline", () -> "[JaltaLix] FP GL state fullPipeline: savedCullEnabled=" + saved.cullEnabled + " savedCullFace=" + DebugLog.formatInt(saved.cullFace) + " savedFrontFace=" + DebugLog.formatInt(saved.frontFace));
            // In first person an extra logFacingDiagnostics call runs before the passes, with the same
            // matrices.
            this.model.logFacingDiagnostics(worldViewMatrix, viewMatrix, projection, bodyYRot, this.model.getModelMatrix(), "fullPipeline");
        }
        // Pass choice by case: opaque-only runs cutout alone with hasOtherPass false.
        // Translucent-only with a target runs only the translucent pass. Mixed runs both, and each
        // pass then skips the other's materials. The translucent pass always receives hasOtherPass
        // true, so it never draws opaque materials.
        if (hasOpaque || !hasTranslucent) {
            this.renderPass(cutoutState, worldViewMatrix, viewMatrix, projection, block, sky, hasTranslucent, true, diagEnabled, bodyYRot);
        }
        if (hasTranslucent && translucentState != null) {
            this.renderPass(translucentState, worldViewMatrix, viewMatrix, projection, block, sky, true, false, diagEnabled, bodyYRot);
        }
        // Because stale errors were drained before drawing, an error read here came from this
        // render's GL calls.
        if (diagEnabled) {
            int err = GL11.glGetError();
            if (err != GL11.GL_NO_ERROR) {
                System.out.printf("[JaltaLix] Full v2 GL ERROR: 0x%X%n", err);
            }
        }
        // Runs after both passes whatever their outcome; render returns true even when a pass was
        // skipped because setupState failed.
        saved.restore();
        return true;
    }

    /**
     * No-op by default; the hook gets the body yaw and the mutable world-view matrix.
     */
    protected void setupViewMatrices(float bodyYRot, Matrix4f worldViewMatrix) {
    }

    /**
     * Runs one pass on its pipeline target. The order is setup, framebuffer, fixed GL state, CSM
     * uniforms, materials, edges, uniform reset, clearState, uniform buffer rebind. hasOtherPass
     * and isCutout together decide which materials the pass draws.
     */
    private void renderPass(Object targetState, Matrix4f worldViewMatrix, Matrix4f viewMatrix,
                            Matrix4f projection, int block, int sky, boolean hasOtherPass,
                            boolean isCutout, boolean diagEnabled, float bodyYRot) {
        try {
            // On failure the pipeline state is restored and this pass is skipped; the other pass
            // may still run.
            this.pipelineHandle.setupState(targetState);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Full v2: iris$setupState failed (" + (isCutout ? "cutout" : "translucent") + "): " + e);
            this.pipelineHandle.restoreState();
            return;
        }

        // The value returned by getTargetFramebuffer is bound as the draw framebuffer (GL_FRAMEBUFFER).
        // A value of 0 or less keeps the framebuffer the pipeline bound.
        int renderFbo = this.model.getTargetFramebuffer();
        if (renderFbo > 0) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, renderFbo);
        }
        // Read after setupState, because the pipeline may have bound a program other than
        // cutoutProg. Uniform locations for the pass are looked up on this program.
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        ProgramState.setProgram(program);
        if (diagEnabled) {
            int activeFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            System.out.printf("[JaltaLix] Full v2 %s pass: fbo=%d program=%d%n", isCutout ? "cutout" : "translucent", activeFbo, program);
            StringBuilder db = new StringBuilder("drawBuffers:");
            // Logs the first eight draw buffers and omits those set to GL_NONE (0).
            for (int i = 0; i < 8; ++i) {
                int drawBuf = GL11.glGetInteger(GL30.GL_DRAW_BUFFER0 + i);
                if (drawBuf == 0) continue;
                db.append(String.format(" [%d]=0x%X", i, drawBuf));
            }
            System.out.println("[JaltaLix] Full v2: " + db);
        }
        // Both passes depth-test with LEQUAL and write depth, and cull back faces;
        // drawPartMaterials may later turn culling off per material.
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);
        // Blending is switched per draw buffer, and only for buffers 0 to 3. The translucent pass
        // blends color by source alpha, and alpha as src + dst·(1 − srcA).
        if (isCutout) {
            for (int i = 0; i < 4; ++i) {
                GL30.glDisablei(GL11.GL_BLEND, i);
            }
        } else {
            for (int i = 0; i < 4; ++i) {
                GL30.glEnablei(GL11.GL_BLEND, i);
            }
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Tries three uniform names in turn. A negative result means none exist, and the normal
        // matrix upload is then skipped for every part.
        int normalLoc = ProgramState.findLocation(program, "iris_NormalMat", "NormalMat", "normalMatrix");
        // Unbinds any sampler object from unit 0, so the diffuse textures bound there use their
        // own filtering and wrap parameters.
        GL33.glBindSampler(0, 0);

        // A mode location of zero or more marks the program as a CSM shader. Mode is set to 1 for
        // material draws, 3 for edge shells and 0 on reset.
        CsmUniforms.loadUniforms(program);
        boolean csmActive = CsmUniforms.getMode() >= 0;
        if (csmActive) {
            GL20.glUniform1i(CsmUniforms.getMode(), 1);
            // Fixed unit map for CSM samplers: 15 toon, 14 sphere, 10 normal, 11 ORM, 17 rain, and
            // 18 to 22 for the rain constants.
            if (CsmUniforms.getToonTex() >= 0) {
                GL20.glUniform1i(CsmUniforms.getToonTex(), 15);
            }
            if (CsmUniforms.getSpaTex() >= 0) {
                GL20.glUniform1i(CsmUniforms.getSpaTex(), 14);
            }
            if (CsmUniforms.getNormalMap() >= 0) {
                GL20.glUniform1i(CsmUniforms.getNormalMap(), 10);
            }
            if (CsmUniforms.getOrmMap() >= 0) {
                GL20.glUniform1i(CsmUniforms.getOrmMap(), 11);
            }
            if (CsmUniforms.getRainTex() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainTex(), 17);
            }
            if (CsmUniforms.getRainStateTex() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainStateTex(), RAIN_STATE_UNIT);
            }
            if (CsmUniforms.getRainSplashBuffer() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashBuffer(), RAIN_SPLASH_UNIT);
            }
            if (CsmUniforms.getRainRivuletBuffer() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainRivuletBuffer(), RAIN_RIVULET_UNIT);
            }
            if (CsmUniforms.getEdgeScaleBuffer() >= 0) {
                GL20.glUniform1i(CsmUniforms.getEdgeScaleBuffer(), RAIN_EDGE_SCALE_UNIT);
            }
            if (CsmUniforms.getAdditionalUvBuffer() >= 0) {
                GL20.glUniform1i(CsmUniforms.getAdditionalUvBuffer(), RAIN_ADDITIONAL_UV_UNIT);
            }
            // Width and height are clamped to at least 1, so a zero-sized viewport uploads 1
            // rather than 0.
            if (CsmUniforms.getViewportSize() >= 0) {
                int[] viewport = new int[4];
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                GL20.glUniform2f(CsmUniforms.getViewportSize(), Math.max(1, viewport[2]), Math.max(1, viewport[3]));
            }
            if (CsmUniforms.getDustLevel() >= 0) {
                GL20.glUniform1f(CsmUniforms.getDustLevel(), CsmRenderSurfaceRuntimeState.getDustLevel());
            }
            if (CsmUniforms.getWetLevel() >= 0) {
                GL20.glUniform1f(CsmUniforms.getWetLevel(), CsmRenderSurfaceRuntimeState.getWetLevel());
            }
            // Set once per pass here and again per part, because child cubes use body yaw 0.
            if (CsmUniforms.getBodyRot() >= 0) {
                GL20.glUniform1f(CsmUniforms.getBodyRot(), bodyYRot);
            }
            // The rain texture is bound on unit 17 (GL_TEXTURE0 + 17).
            int rainTextureId = this.model.getRenderLayer().rainTexture;
            GL13.glActiveTexture(GL13.GL_TEXTURE17);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, rainTextureId);
            // Units 18 to 20 are left with texture 0 on their 3D and buffer targets; units 21 and
            // 22 are bound per part further down.
            GL13.glActiveTexture(GL13.GL_TEXTURE18);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE19);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE20);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            // Returns to unit 0 so the later TEXTURE_2D binds in drawPrimitive land on the diffuse
            // unit.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Rain-state bounds, texel size, time and counts come from the model once per pass and
            // are shared by all its parts.
            if (CsmUniforms.getRainStateTexelSize() >= 0) {
                Vector3f texelSize = this.model.getRainStateTexelSize();
                GL20.glUniform3f(CsmUniforms.getRainStateTexelSize(), texelSize.x, texelSize.y, texelSize.z);
            }
            if (CsmUniforms.getRainStateBoundsMin() >= 0) {
                Vector3f boundsMin = this.model.getRainStateBoundsMin();
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsMin(), boundsMin.x, boundsMin.y, boundsMin.z);
            }
            if (CsmUniforms.getRainStateBoundsSize() >= 0) {
                Vector3f boundsSize = this.model.getRainStateBoundsSize();
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsSize(), boundsSize.x, boundsSize.y, boundsSize.z);
            }
            if (CsmUniforms.getRainSimTime() >= 0) {
                GL20.glUniform1f(CsmUniforms.getRainSimTime(), this.model.getRainSimTime());
            }
            if (CsmUniforms.getRainSplashWriteCount() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashWriteCount(), this.model.getRainSplashWriteCount());
            }
            if (CsmUniforms.getRainSplashCapacity() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashCapacity(), this.model.getRainSplashCapacity());
            }
            if (CsmUniforms.getRainRivuletCount() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainRivuletCount(), this.model.getRainRivuletCount());
            }
        }
        if (diagEnabled) {
            System.out.printf("[JaltaLix] Full v2 %s: CSM unified %s (csmMode=%d)%n", isCutout ? "cutout" : "translucent", csmActive ? "ACTIVE" : "NOT AVAILABLE", CsmUniforms.getMode());
        }
        // The main model uses the pass's body yaw and the model matrix; count totals draw calls
        // and is used only for the diagnostic line.
        int count = this.drawPartMaterials(this.model, worldViewMatrix, viewMatrix, projection, normalLoc, block, sky, hasOtherPass, isCutout, csmActive, bodyYRot, this.model.getModelMatrix());
        // Child cubes are drawn with body yaw 0 and their own transform instead of the model's.
        for (ModelData.ChildPart cube : this.model.getCubes()) {
            count += this.drawPartMaterials(cube.part, worldViewMatrix, viewMatrix, projection, normalLoc, block, sky, hasOtherPass, isCutout, csmActive, 0.0f, cube.transform);
        }
        int edgeCount = 0;
        // Edge shells are drawn only in the cutout pass, with CSM active and the program exposing
        // an edge-size uniform. An invisible model skips them.
        if (isCutout && csmActive && CsmUniforms.getEdgeSize() >= 0) {
            if (this.model.isVisible()) {
                // Edge shells blend on buffers 0 to 3 with the same alpha equation as the
                // translucent pass, and run in mode 3.
                GL11.glEnable(GL13.GL_MULTISAMPLE);
                for (int i = 0; i < 4; ++i) {
                    GL30.glEnablei(GL11.GL_BLEND, i);
                }
                GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL20.glUniform1i(CsmUniforms.getMode(), 3);
                GL11.glEnable(GL11.GL_CULL_FACE);
                // Front faces are culled, so only each shell's back faces are drawn.
                GL11.glCullFace(GL11.GL_FRONT);
                edgeCount = this.drawPartOverlay(this.model, worldViewMatrix, viewMatrix, projection, normalLoc, block, sky, bodyYRot, this.model.getModelMatrix());
                for (ModelData.ChildPart cube : this.model.getCubes()) {
                    edgeCount += this.drawPartOverlay(cube.part, worldViewMatrix, viewMatrix, projection, normalLoc, block, sky, 0.0f, cube.transform);
                }
                // Culling and blending are left off after the shells; saved.restore() in render
                // brings back the caller's state.
                GL11.glCullFace(GL11.GL_BACK);
                GL11.glDisable(GL11.GL_CULL_FACE);
                for (int i = 0; i < 4; ++i) {
                    GL30.glDisablei(GL11.GL_BLEND, i);
                }
            } else {
                DebugLog.log("fp_skip_outline_edges", () -> "[JaltaLix] FP hand pass: skipping PMX edge shells to avoid inside-head artifacts");
            }
        }
        // Uniform values stay in the program object until changed, so every CSM uniform is zeroed
        // here to keep this model's settings out of later draws with the same program.
        if (csmActive) {
            GL20.glUniform1i(CsmUniforms.getMode(), 0);
            if (CsmUniforms.getFaceMode() >= 0) {
                GL20.glUniform1i(CsmUniforms.getFaceMode(), 0);
            }
            if (CsmUniforms.getPupilMode() >= 0) {
                GL20.glUniform1i(CsmUniforms.getPupilMode(), 0);
            }
            if (CsmUniforms.getPupilTime() >= 0) {
                GL20.glUniform1f(CsmUniforms.getPupilTime(), 0.0f);
            }
            if (CsmUniforms.getDebugNormal() >= 0) {
                GL20.glUniform1i(CsmUniforms.getDebugNormal(), 0);
            }
            if (CsmUniforms.getDebugShadow() >= 0) {
                GL20.glUniform1i(CsmUniforms.getDebugShadow(), 0);
            }
            if (CsmUniforms.getRainDebug() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainDebug(), 0);
            }
            if (CsmUniforms.getDustLevel() >= 0) {
                GL20.glUniform1f(CsmUniforms.getDustLevel(), 0.0f);
            }
            if (CsmUniforms.getWetLevel() >= 0) {
                GL20.glUniform1f(CsmUniforms.getWetLevel(), 0.0f);
            }
            if (CsmUniforms.getRainQuality() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainQuality(), 0);
            }
            if (CsmUniforms.getUltraRainActive() >= 0) {
                GL20.glUniform1i(CsmUniforms.getUltraRainActive(), 0);
            }
            if (CsmUniforms.getRainStateTexelSize() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateTexelSize(), 0.0f, 0.0f, 0.0f);
            }
            if (CsmUniforms.getRainStateBoundsMin() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsMin(), 0.0f, 0.0f, 0.0f);
            }
            if (CsmUniforms.getRainStateBoundsSize() >= 0) {
                GL20.glUniform3f(CsmUniforms.getRainStateBoundsSize(), 0.0f, 0.0f, 0.0f);
            }
            if (CsmUniforms.getRainSimTime() >= 0) {
                GL20.glUniform1f(CsmUniforms.getRainSimTime(), 0.0f);
            }
            if (CsmUniforms.getRainSplashWriteCount() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashWriteCount(), 0);
            }
            if (CsmUniforms.getRainSplashCapacity() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainSplashCapacity(), 0);
            }
            if (CsmUniforms.getRainRivuletCount() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainRivuletCount(), 0);
            }
            if (CsmUniforms.getPbrMode() >= 0) {
                GL20.glUniform1i(CsmUniforms.getPbrMode(), 0);
            }
            // Units 21 and 22 were already unbound per part, so only units 18 to 20 need clearing
            // here.
            GL13.glActiveTexture(GL13.GL_TEXTURE18);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE19);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE20);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
        if (diagEnabled) {
            System.out.printf("[JaltaLix] Full v2 %s: drew %d materials + %d edges%n", isCutout ? "cutout" : "translucent", count, edgeCount);
        }
        // A clearState failure is only logged; the uniform buffer rebind below still runs.
        try {
            this.pipelineHandle.clearState(targetState);
        } catch (Exception e) {
            System.err.println("[JaltaLix] Full v2: iris$clearState failed: " + e);
        }
        // Binds the shared dynamic uniform buffer back to its binding point after the pipeline's
        // clearState. It is skipped when the binding is negative or the buffer id is 0.
        if (ProgramState.getDynamicBinding() >= 0 && ProgramState.getDynamicBuffer() > 0) {
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, ProgramState.getDynamicBinding(), ProgramState.getDynamicBuffer());
        }
    }

    /**
     * Draws one part's materials for the current pass and returns how many draw calls it made.
     * hasOtherPass is true only when the other pass also runs.
     */
    private int drawPartMaterials(ModelPart part, Matrix4f worldViewMatrix, Matrix4f viewMatrix,
                                  Matrix4f projection, int normalLoc,
                                  int block, int sky, boolean hasOtherPass, boolean isCutout, boolean csmActive, float bodyYRot,
                                  Matrix4f partTransform) {
        // modelView applies the part transform first and the inverse camera rotation last.
        Matrix4f transform = this.computePartTransform(worldViewMatrix, bodyYRot, part.getScale(), partTransform);
        Matrix4f modelView = new Matrix4f(viewMatrix).mul(transform);
        // The upper-left 3x3 is used without an inverse-transpose. Normal directions stay correct
        // only while modelView carries no non-uniform scale.
        Matrix3f normalMat = new Matrix3f(modelView);
        // Logged only for the top-level model in first person. A negative determinant means the
        // transform mirrors geometry, which flips triangle winding.
        if (Minecraft.getInstance().options.getCameraType().isFirstPerson() && part == this.model) {
            float determinant = normalMat.determinant();
            int frontFace = this.computeFrontFace(normalMat);
            DebugLog.log("fp_winding_full_pipeline", () -> "[JaltaLix] FP winding fullPipeline: determinant=" + DebugLog.formatFloat(determinant) + " appliedFrontFace=" + DebugLog.formatInt(frontFace));
        }
        this.setNormalMatrix(normalMat);
        // Model-view and projection go through programState, together with the model's ready flag.
        this.programState.setMatrices(modelView, projection, this.model.isReady());
        if (normalLoc >= 0) {
            this.uploadNormalMatrix(normalLoc, normalMat);
        }
        // Constant attributes feed indices for which the VAO has no enabled array: 1 starts as
        // white color and drawPrimitive overrides it, 3 is (0, 10), and 4 holds the light. For
        // example, block 15 and sky 12 give (240, 192).
        GL30.glBindVertexArray(part.getIrisVao());
        GL20.glVertexAttrib4f(1, 1.0f, 1.0f, 1.0f, 1.0f);
        GL20.glVertexAttrib4f(7, 0.0f, 0.0f, 0.0f, 0.0f);
        GL30.glVertexAttribI4i(3, 0, 10, 0, 0);
        GL30.glVertexAttribI4i(4, (block << 4), (sky << 4), 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);
        if (csmActive && CsmUniforms.getRainDownModel() >= 0) {
            // Maps (0, −1, 0) through the inverse of the transform's 3x3 into part space and
            // normalizes it. A part flipped 180° about X gets (0, 1, 0); a pure yaw leaves (0, −1,
            // 0).
            Vector3f downModel = new Matrix3f(transform).invert().transform(new Vector3f(0.0f, -1.0f, 0.0f)).normalize();
            GL20.glUniform3f(CsmUniforms.getRainDownModel(), downModel.x, downModel.y, downModel.z);
        }
        if (csmActive && CsmUniforms.getBodyRot() >= 0) {
            GL20.glUniform1f(CsmUniforms.getBodyRot(), bodyYRot);
        }
        if (csmActive) {
            // Ultra rain quality applies only to the top-level model, and only when ultra is
            // requested; child cubes always get 0, and ultraRainActive is always forced to 0.
            int rainQuality = part == this.model && ModConfig.RAIN_QUALITY_ULTRA.equals(CsmRainRuntimeState.getRequestedRainQuality()) ? 1 : 0;
            if (CsmUniforms.getRainQuality() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainQuality(), rainQuality);
            }
            if (CsmUniforms.getUltraRainActive() >= 0) {
                GL20.glUniform1i(CsmUniforms.getUltraRainActive(), 0);
            }
            // The part's second-UV buffer sits on unit 22 while its materials draw, and is unbound
            // after the loop.
            if (CsmUniforms.getAdditionalUvBuffer() >= 0) {
                GL13.glActiveTexture(GL13.GL_TEXTURE22);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, part.getUv1Texture());
                GL13.glActiveTexture(GL13.GL_TEXTURE0);
            }
        }
        int count = 0;
        // Culling is disabled for a material only when the part forbids culling and the material
        // is double-sided; in every other case faces are culled.
        boolean cullingAllowed = part.isCullingAllowed();
        for (MaterialDraw mat : part.getMaterials()) {
            // when both passes run, the cutout pass draws opaque materials and the translucent pass the rest
            if (isHiddenPrimitive(part, mat) || hasOtherPass && isCutout == mat.isTranslucent()) continue;
            if (!cullingAllowed && mat.doubleSided) {
                GL11.glDisable(GL11.GL_CULL_FACE);
            } else {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }
            // drawPrimitive returns 0 when it skips a material, so count holds actual draw calls.
            count += this.drawPrimitive(part, mat, csmActive);
        }
        if (csmActive && CsmUniforms.getAdditionalUvBuffer() >= 0) {
            GL13.glActiveTexture(GL13.GL_TEXTURE22);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }
        return count;
    }

    /**
     * Draws edge shells for one part and returns how many materials it drew. It is only called
     * from the CSM cutout branch, so it sets CSM uniforms without checking csmActive.
     */
    private int drawPartOverlay(ModelPart part, Matrix4f worldViewMatrix, Matrix4f viewMatrix,
                                Matrix4f projection, int normalLoc,
                                int block, int sky, float bodyYRot, Matrix4f partTransform) {
        // Matrices and constant attributes are built the same way as in drawPartMaterials, so the
        // shell lines up with the surface it outlines.
        Matrix4f transform = this.computePartTransform(worldViewMatrix, bodyYRot, part.getScale(), partTransform);
        Matrix4f modelView = new Matrix4f(viewMatrix).mul(transform);
        Matrix3f normalMat = new Matrix3f(modelView);
        this.setNormalMatrix(normalMat);
        this.programState.setMatrices(modelView, projection, this.model.isReady());
        if (normalLoc >= 0) {
            this.uploadNormalMatrix(normalLoc, normalMat);
        }
        GL30.glBindVertexArray(part.getIrisVao());
        GL20.glVertexAttrib4f(1, 1.0f, 1.0f, 1.0f, 1.0f);
        GL20.glVertexAttrib4f(7, 0.0f, 0.0f, 0.0f, 0.0f);
        GL30.glVertexAttribI4i(3, 0, 10, 0, 0);
        GL30.glVertexAttribI4i(4, (block << 4), (sky << 4), 0, 0);
        GL30.glVertexAttribI4i(6, 0, 0, 0, 0);
        if (CsmUniforms.getRainDownModel() >= 0) {
            Vector3f downModel = new Matrix3f(transform).invert().transform(new Vector3f(0.0f, -1.0f, 0.0f)).normalize();
            GL20.glUniform3f(CsmUniforms.getRainDownModel(), downModel.x, downModel.y, downModel.z);
        }
        if (CsmUniforms.getBodyRot() >= 0) {
            GL20.glUniform1f(CsmUniforms.getBodyRot(), bodyYRot);
        }
        // The part's edge-scale buffer sits on unit 21 for this part's shells only.
        GL13.glActiveTexture(GL13.GL_TEXTURE21);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, part.getEdgeScaleTexture());
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        int count = 0;
        for (MaterialDraw mat : part.getMaterials()) {
            // Skips untextured materials of the animated top-level model, hidden materials,
            // materials without an edge, and edges with alpha under 0.01.
            if (part == this.model && this.model.isAnimated() && mat.textureId == 0 || isHiddenPrimitive(part, mat) || !mat.hasEdge || mat.edgeA < 0.01f) continue;
            GL20.glUniform4f(CsmUniforms.getDiffColor(), mat.edgeR, mat.edgeG, mat.edgeB, mat.edgeA);
            // The edge width scales with the part's scale. For example, edgeSize 1.0 at scale 0.1
            // uploads 1.0 × 0.1 × 0.008 = 0.0008.
            GL20.glUniform1f(CsmUniforms.getEdgeSize(), (mat.edgeSize * part.getScale() * 0.008f));
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // A white texture makes the shell's color come only from the edge RGBA uploaded as the
            // diffuse color.
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, part.getWhiteTexture());
            // indexOffset is read as a byte offset into the bound element buffer. With unsigned
            // ints, index i starts at 4·i bytes, so the 100th index is at 400.
            GL11.glDrawElements(GL11.GL_TRIANGLES, mat.indexCount, GL11.GL_UNSIGNED_INT, mat.indexOffset);
            ++count;
        }
        GL13.glActiveTexture(GL13.GL_TEXTURE21);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        return count;
    }

    /**
     * Returns 0 without drawing for an untextured material on the animated top-level model.
     * Otherwise it sets the material's uniforms, binds its texture, issues one indexed draw and
     * returns 1.
     */
    private int drawPrimitive(ModelPart part, MaterialDraw mat, boolean csmActive) {
        if (part == this.model && this.model.isAnimated() && mat.textureId == 0) {
            return 0;
        }
        if (csmActive) {
            GL20.glUniform4f(CsmUniforms.getDiffColor(), mat.diffR, mat.diffG, mat.diffB, mat.diffA);
            GL20.glUniform3f(CsmUniforms.getAmbColor(), mat.ambR, mat.ambG, mat.ambB);
            if (CsmUniforms.getFaceMode() >= 0) {
                GL20.glUniform1i(CsmUniforms.getFaceMode(), 1);
            }
            if (CsmUniforms.getPupilMode() >= 0) {
                GL20.glUniform1i(CsmUniforms.getPupilMode(), mat.pupilMode);
            }
            if (CsmUniforms.getPupilTime() >= 0) {
                // Seconds taken from System.nanoTime, whose origin is arbitrary, so only the
                // change in this value over time carries meaning.
                GL20.glUniform1f(CsmUniforms.getPupilTime(), (float) (System.nanoTime() * 1.0E-9));
            }
            if (CsmUniforms.getDebugNormal() >= 0) {
                GL20.glUniform1i(CsmUniforms.getDebugNormal(), CsmRenderDebugRuntimeState.getNormalDebugMode());
            }
            if (CsmUniforms.getDebugShadow() >= 0) {
                GL20.glUniform1i(CsmUniforms.getDebugShadow(), CsmRenderDebugRuntimeState.getShadowDebugMode());
            }
            if (CsmUniforms.getRainDebug() >= 0) {
                GL20.glUniform1i(CsmUniforms.getRainDebug(), CsmRainRuntimeState.getDebugMode());
            }
            if (CsmUniforms.getSpecColor() >= 0) {
                GL20.glUniform3f(CsmUniforms.getSpecColor(), mat.specR, mat.specG, mat.specB);
            }
            if (CsmUniforms.getShininess() >= 0) {
                GL20.glUniform1f(CsmUniforms.getShininess(), mat.shininess);
            }
            // Toon mode is 1 exactly when the material has a toon texture; only then is it bound
            // to unit 15.
            if (CsmUniforms.getToonMode() >= 0) {
                int toonMode = mat.toonTexture != 0 ? 1 : 0;
                GL20.glUniform1i(CsmUniforms.getToonMode(), toonMode);
                if (toonMode == 1) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE15);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.toonTexture);
                }
            }
            // Sphere mode by case: a missing sphere texture gives 0. Full mode (without PBR) uses
            // mat.spaMode. PBR mode gives 0 for a PBR-enabled material that does not skip the
            // sphere, and mat.spaMode otherwise. Any other mode gives 0.
            if (CsmUniforms.getSpaMode() >= 0) {
                boolean fullMode = CsmRenderModeRuntimeState.isFullMode() && !CsmRenderModeRuntimeState.isPbrMode();
                boolean pbrMode = CsmRenderModeRuntimeState.isPbrMode();
                int spaMode = 0;
                if (mat.spaTexture != 0) {
                    if (fullMode) {
                        spaMode = mat.spaMode;
                    } else if (pbrMode) {
                        spaMode = mat.pbrEnabled && !mat.skipsSpa ? 0 : mat.spaMode;
                    }
                }
                GL20.glUniform1i(CsmUniforms.getSpaMode(), spaMode);
                // Unit 14 is bound only for a nonzero mode; at mode 0 the shader is told not to
                // use it.
                if (spaMode != 0) {
                    GL13.glActiveTexture(GL13.GL_TEXTURE14);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.spaTexture);
                }
            }
            // Per-material hook; the default zeroes pbrMode so a previous material's value does
            // not carry over.
            this.resetPrimitiveUniform(mat);
        }
        // The toon and sphere binds may have left another unit active, so unit 0 is selected
        // before the diffuse bind.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        float r = mat.diffR;
        float g = mat.diffG;
        float b = mat.diffB;
        float a = mat.diffA;
        // Texture choice: a positive override wins, then a positive textureId, then the part's
        // white texture. For example, override 0 with textureId 7 binds 7.
        int texId = mat.overrideTexture > 0 ? mat.overrideTexture : (mat.textureId > 0 ? mat.textureId : part.getWhiteTexture());
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
        // When the program has a color slot and a uniform buffer exists, the diffuse color is also
        // written there. The stack buffer is freed when the try block ends, and the uniform buffer
        // stays bound to the generic GL_UNIFORM_BUFFER target.
        if (ProgramState.getColorOffset() >= 0 && this.programState.uniformBuffer > 0) {
            try (MemoryStack stack = MemoryStack.stackPush();){
                FloatBuffer colorData = stack.floats(r, g, b, a);
                GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, this.programState.uniformBuffer);
                GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, ProgramState.getColorOffset(), colorData);
            }
        }
        // Replaces the white constant color set per part, so shaders that read color from
        // attribute 1 see the material color.
        GL20.glVertexAttrib4f(1, r, g, b, a);
        GL11.glDrawElements(GL11.GL_TRIANGLES, mat.indexCount, GL11.GL_UNSIGNED_INT, mat.indexOffset);
        return 1;
    }

    // a part may hide materials that carry a hidden flag
    private static boolean isHiddenPrimitive(ModelPart part, MaterialDraw mat) {
        // Only parts that have a pupil material hide anything, and then only materials whose
        // hiddenFlags are nonzero; all other parts draw every material.
        return part.hasPupilMaterial() && mat.hiddenFlags != 0;
    }

    /**
     * Default per-material reset sets pbrMode to 0 when the uniform exists; subclasses can
     * override it to set their own per-material uniforms.
     */
    protected void resetPrimitiveUniform(MaterialDraw mat) {
        if (CsmUniforms.getPbrMode() >= 0) {
            GL20.glUniform1i(CsmUniforms.getPbrMode(), 0);
        }
    }
}
