/*
 * Intercepts the living-entity submit step so that, for the local player only, a custom model or a
 * loading placeholder is drawn instead of the vanilla body. Control runs through early exits:
 * non-avatar states, an active GUI entity context and other players all fall through to vanilla,
 * and in a shadow pass an "off" shadow mode in the active model's config hides the player
 * outright. Otherwise it calls tryFinalize, looks up the current model, adjusts a pushed pose and
 * cancels vanilla when the custom draw reports success. Each pose push is popped in a finally
 * block, so the caller's stack depth is restored even if rendering throws.
 */
package net.norterio.jaltalix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import jaltalix.CsmClient;
import jaltalix.ModConfig;
import jaltalix.PreviewModel;

import net.norterio.jaltalix.client.runtime.CsmAvatarRenderAdjuster;
import net.norterio.jaltalix.client.runtime.CsmClientRenderHooks;
import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.norterio.jaltalix.client.runtime.CsmWorldRendererAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * submit() basinda yerel oyuncunun AvatarRenderState'i icin CSM modeli cizilir;
 * CSM cizerse vanilya cizimi iptal edilir.
 */
@Mixin(LivingEntityRenderer.class)
public class PlayerRendererMixin {

    private static final long SUBMIT_DIAG_INTERVAL_NANOS = 1_000_000_000L;
    private static final double SUBMIT_DIAG_EPSILON = 1.0E-4D;
    private static long lastSubmitDiagNanos = 0L;

    /**
     * Injected at HEAD and cancellable, so ci.cancel() skips the whole vanilla submit body for
     * this entity.
     */
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void jaltalix$onSubmit(LivingEntityRenderState livingState, PoseStack poseStack,
            SubmitNodeCollector nodeCollector, CameraRenderState cameraState, CallbackInfo ci) {
        // Only avatar states are handled; anything else returns without cancelling and vanilla
        // draws it.
        if (!(livingState instanceof AvatarRenderState avatarState)) {
            return;
        }

        // While CsmGuiEntityRenderContext reports active, vanilla drawing is left untouched.
        if (CsmGuiEntityRenderContext.isActive()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // The render-state id is matched against the local player's entity id, so other players,
        // and the case with no local player, always get vanilla rendering.
        if (minecraft == null || minecraft.player == null || avatarState.id != minecraft.player.getId()) {
            return;
        }

        boolean shadowPass = CsmClientRenderHooks.isShadowPass();
        if (shadowPass) {
            // With no active model the config is null and the mode falls back to native, so only
            // an explicit off setting cancels here.
            ModConfig config = CsmClient.activeModel != null
                    ? CsmClient.activeModel.getConfig()
                    : null;
            String normalizedShadowMode = config != null
                    ? ModConfig.normalizeShadowMode(config.shadowMode)
                    : ModConfig.SHADOW_MODE_NATIVE;
            if (ModConfig.SHADOW_MODE_OFF.equals(normalizedShadowMode)) {
                ci.cancel();
                return;
            }
        }

        CsmClientRenderHooks.tryFinalize();

        PreviewModel csmModel = CsmWorldRendererAccess.current();
        if (csmModel != null) {
            // The pose is copied before the adjuster runs, because the stack's top matrix is
            // changed in place and the before and after matrices are both handed to
            // logSubmitChainDiag.
            Matrix4f preMatrix = new Matrix4f(poseStack.last().pose());
            // Pushed so the adjuster's transforms stay local to this draw and are undone by the
            // popPose in finally.
            poseStack.pushPose();
            try {
                CsmAvatarRenderAdjuster.apply(poseStack, avatarState, livingState.bodyRot);
                logSubmitChainDiag(avatarState, cameraState, livingState.bodyRot, preMatrix,
                        new Matrix4f(poseStack.last().pose()));
                boolean rendered = csmModel.renderDirect(poseStack, cameraState.orientation,
                        livingState.lightCoords,
                        livingState.bodyRot, avatarState, nodeCollector, (LivingEntityRenderer) (Object) this,
                        false);
                if (rendered) {
                    ci.cancel();
                } else if (shadowPass) {
                    ci.cancel();
                }
            } finally {
                poseStack.popPose();
            }
            // Returning here skips the placeholder whenever a model exists; outside a shadow pass
            // a failed custom draw leaves vanilla to render.
            return;
        }

        // Only reached with no current model: while loading, a placeholder box is tried, and
        // outside a shadow pass vanilla still draws if it fails.
        if (CsmClientRenderHooks.isLoading()) {
            poseStack.pushPose();
            try {
                boolean placeholderRendered = CsmClientRenderHooks.renderPlaceholderBox(
                        poseStack,
                        cameraState.orientation,
                        livingState.lightCoords);
                if (placeholderRendered) {
                    ci.cancel();
                } else if (shadowPass) {
                    ci.cancel();
                }
            } finally {
                poseStack.popPose();
            }
            return;
        }

        // No model and not loading: outside a shadow pass vanilla renders normally.
        if (shadowPass) {
            ci.cancel();
        }
    }

    private static void logSubmitChainDiag(
            AvatarRenderState avatarState,
            CameraRenderState cameraState,
            float bodyRot,
            Matrix4f before,
            Matrix4f after) {
        // Diagnostics disabled.
    }

    private static String formatSubmitStack() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder out = new StringBuilder();
        int kept = 0;
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            if (cls.equals(Thread.class.getName()) || cls.equals(PlayerRendererMixin.class.getName())) {
                continue;
            }
            if (kept > 0) {
                out.append(" <- ");
            }
            out.append(cls).append("#").append(frame.getMethodName()).append(":")
                    .append(frame.getLineNumber());
            kept++;
            if (kept >= 6) {
                break;
            }
        }
        return out.toString();
    }
}
