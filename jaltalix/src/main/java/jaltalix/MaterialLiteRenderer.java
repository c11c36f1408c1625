/*
 * Extends the full pipeline renderer with two steps for each model. Before drawing, it bakes the
 * full model matrix into the model itself. For each material it uploads PBR, emission, subsurface,
 * rain and NPR uniforms and binds the auxiliary texture maps to fixed units, 10 to 13 and 16.
 * Every upload is guarded by a non-negative uniform location, so programs that lack a uniform
 * simply skip it.
 */
package jaltalix;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * Full pipeline renderer variant that also uploads the per-material
 * PBR, emission and NPR uniforms.
 */
public final class MaterialLiteRenderer extends FullPipelineRenderer {

    public MaterialLiteRenderer(JaltaLixRenderer parent,
                                UniformState uniforms, PipelineHandle programs) {
        super(parent, uniforms, programs);
    }

    /**
     * Bakes the model matrix from basePose, body yaw and scale into the model before
     * drawing.
     */
    @Override
    protected final void setupViewMatrices(float bodyYRot, Matrix4f basePose) {
        // No model transform in shadow-only mode.
        if (pipelineHandle.isShadowOnly()) return;

        // Uses the same composition as the lite renderer's drawMesh: pose, body yaw, model scale
        // and the model matrix.
        Matrix4f finalMat = computeModelMatrix(basePose, bodyYRot, model.getScale(), model.getModelMatrix());
        // Hands the finished matrix to the model instead of uploading it as a uniform.
        model.applyTransform(finalMat);
    }

    @Override
    protected final void resetPrimitiveUniform(MaterialDraw mat) {
        if (CsmUniforms.getPbrMode() < 0) return;

        // PBR mode is set per material; face mode 2 is set when PBR is enabled.
        GL20.glUniform1i(CsmUniforms.getPbrMode(), mat.pbrEnabled ? 1 : 0);
        // Face mode is written only for PBR materials, so a non-PBR material leaves the value set
        // by the previous material.
        if (mat.pbrEnabled && CsmUniforms.getFaceMode() >= 0)
            GL20.glUniform1i(CsmUniforms.getFaceMode(), 2);

        // Non-PBR materials get only their emission and NPR mode (both off); their other PBR
        // values are left unset, since csmPbrMode 0 turns them off.
        if (mat.pbrEnabled) {
            if (CsmUniforms.getRoughness() >= 0)
                GL20.glUniform1f(CsmUniforms.getRoughness(), mat.roughness);
            if (CsmUniforms.getMetalness() >= 0)
                GL20.glUniform1f(CsmUniforms.getMetalness(), mat.metalness);
            if (CsmUniforms.getOcclusion() >= 0)
                GL20.glUniform1f(CsmUniforms.getOcclusion(), mat.occlusion);

            // -- Normal Map --
            if (CsmUniforms.getNormalScale() >= 0)
                GL20.glUniform1f(CsmUniforms.getNormalScale(), mat.normalScale);
            if (CsmUniforms.getNormalSubFlag() >= 0)
                GL20.glUniform1i(CsmUniforms.getNormalSubFlag(), mat.normalSubFlag ? 1 : 0);
            if (CsmUniforms.getNormalSubBC5() >= 0)
                GL20.glUniform1i(CsmUniforms.getNormalSubBC5(), mat.normalSubBC5 ? 1 : 0);
            if (CsmUniforms.getOrmSwizzle() >= 0)
                GL20.glUniform3i(CsmUniforms.getOrmSwizzle(), mat.ormSwizzleR, mat.ormSwizzleG, mat.ormSwizzleB);

            // -- Auxiliary texture binding --
            // Units 10-13 and 16: auxiliary textures from CSM materials.
            if (CsmUniforms.getNormalMap() >= 0) {
                // These units match the sampler indices assigned in the draw pass: 10 normal, 11
                // ORM, 12 sub-normal, 13 metalness, 16 emissive. Without a normal map, 0 unbinds
                // the previous material's.
                GL20.glUniform1i(CsmUniforms.getNormalMap(), 10);
                // After this method the active texture unit can be left anywhere from 10 to 16, so
                // any later bind of the base texture has to select unit 0 first.
                GL13.glActiveTexture(GL13.GL_TEXTURE10);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.normalMapId);
            }
            // -- ORM Map --
            if (CsmUniforms.getOrmMap() >= 0 && mat.ormMapId != 0) {
                // The ORM map is bound only when its id is non-zero; otherwise unit 11 keeps
                // whatever was bound there before.
                GL20.glUniform1i(CsmUniforms.getOrmMap(), 11);
                GL13.glActiveTexture(GL13.GL_TEXTURE11);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.ormMapId);
            }
            if (CsmUniforms.getNormalSubMap() >= 0 && mat.normalSubMapId != 0) {
                // Follows the same rule as ORM: a zero sub-normal id leaves unit 12 unchanged.
                GL20.glUniform1i(CsmUniforms.getNormalSubMap(), 12);
                GL13.glActiveTexture(GL13.GL_TEXTURE12);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.normalSubMapId);
            }
            if (CsmUniforms.getNormalSubScale() >= 0)
                GL20.glUniform1f(CsmUniforms.getNormalSubScale(), mat.normalSubScale);
            if (CsmUniforms.getNormalSubLoopNum() >= 0)
                GL20.glUniform1f(CsmUniforms.getNormalSubLoopNum(), mat.normalSubLoopNum);

            // -- ORM / Metalness --
            if (CsmUniforms.getSmoothness() >= 0)
                GL20.glUniform1f(CsmUniforms.getSmoothness(), mat.smoothness);
            if (CsmUniforms.getSmoothnessMapType() >= 0)
                GL20.glUniform1i(CsmUniforms.getSmoothnessMapType(), mat.smoothnessMapType);
            if (CsmUniforms.getOrmLoopNum() >= 0)
                GL20.glUniform1f(CsmUniforms.getOrmLoopNum(), mat.ormLoopNum);
            if (CsmUniforms.getMetalnessMap() >= 0 && mat.metalnessMapId != 0) {
                // A zero metalness id leaves unit 13 unchanged.
                GL20.glUniform1i(CsmUniforms.getMetalnessMap(), 13);
                GL13.glActiveTexture(GL13.GL_TEXTURE13);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.metalnessMapId);
            }

            // -- Subsurface --
            if (CsmUniforms.getSubsurfaceMode() >= 0)
                GL20.glUniform1i(CsmUniforms.getSubsurfaceMode(), mat.subsurfaceMode);

            // -- Emission --
            if (CsmUniforms.getEmission() >= 0)
                GL20.glUniform1f(CsmUniforms.getEmission(), mat.emission);
            if (CsmUniforms.getEmissiveMapMode() >= 0)
                GL20.glUniform1i(CsmUniforms.getEmissiveMapMode(), mat.emissiveMapMode);
            if (CsmUniforms.getEmissiveColor() >= 0)
                GL20.glUniform3f(CsmUniforms.getEmissiveColor(), mat.emissiveR, mat.emissiveG, mat.emissiveB);
            if (CsmUniforms.getEmissiveBlinkMode() >= 0)
                GL20.glUniform1i(CsmUniforms.getEmissiveBlinkMode(), mat.emissiveBlinkMode);
            if (CsmUniforms.getEmissiveBlinkSpeed() >= 0)
                GL20.glUniform1f(CsmUniforms.getEmissiveBlinkSpeed(), mat.emissiveBlinkSpeed);

            // -- Emissive Map --
            if (mat.emissiveMapMode == 1 && mat.emissiveMapId != 0) {
                if (CsmUniforms.getEmissiveMap() >= 0) {
                    GL20.glUniform1i(CsmUniforms.getEmissiveMap(), 16);
                    GL13.glActiveTexture(GL13.GL_TEXTURE16);
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, mat.emissiveMapId);
                }
            }

            // -- Rain Translucency --
            if (CsmUniforms.getRainTranslucency() >= 0)
                GL20.glUniform1f(CsmUniforms.getRainTranslucency(), mat.rainTranslucency);

            // -- NPR (Non-Photorealistic) --
            if (CsmUniforms.getNprMode() >= 0)
                GL20.glUniform1i(CsmUniforms.getNprMode(), mat.nprMode);
            // Shadow and rim parameters are uploaded only when nprMode is above 0; otherwise the
            // previous values stay in place.
            if (mat.nprMode > 0) {
                if (CsmUniforms.getNprShadowParams() >= 0)
                    GL20.glUniform3f(CsmUniforms.getNprShadowParams(),
                        mat.nprShadowX, mat.nprShadowY, mat.nprShadowZ);
                if (CsmUniforms.getNprRimParams() >= 0)
                    GL20.glUniform2f(CsmUniforms.getNprRimParams(),
                        mat.nprRimX, mat.nprRimY);
            }
        } else {
            // Emission and the NPR mode are always written for non-PBR materials, so a value from
            // an earlier material cannot carry over into them.
            if (CsmUniforms.getEmission() >= 0)
                GL20.glUniform1f(CsmUniforms.getEmission(), mat.emission);
            if (CsmUniforms.getNprMode() >= 0)
                GL20.glUniform1i(CsmUniforms.getNprMode(), mat.nprMode);
        }
    }
}
