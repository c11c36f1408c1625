package net.norterio.jaltalix.client.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jaltalix.CsmClient;
import jaltalix.ModConfig;
import jaltalix.PreviewModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Turns and scales the player's pose before its model draws. The model faces -Z (MMD's front)
 * and the render paths turn it by the body yaw themselves, except with an active graph pipeline,
 * which they hand yaw 0; the body turn is then applied here. The config's scale replaces the one
 * the model was loaded with.
 */
public final class CsmAvatarRenderAdjuster {
    private CsmAvatarRenderAdjuster() {
    }

    public static void apply(PoseStack poseStack, AvatarRenderState state, float bodyRot) {
        // Minecraft's body yaw 0 faces +Z, so the -Z facing model turns half a circle.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        if (CsmClientRuntime.graphPipeline().isActive()) {
            poseStack.mulPose(Axis.YP.rotationDegrees(-bodyRot));
        }
        PreviewModel model = CsmWorldRendererAccess.current();
        ModConfig config = CsmClient.INSTANCE != null ? CsmClient.INSTANCE.getConfig() : null;
        if (model != null && config != null && config.scale > 0.0F && model.modelScale() > 0.0F) {
            float ratio = config.scale / model.modelScale();
            poseStack.scale(ratio, ratio, ratio);
        }
    }
}
