package net.norterio.jaltalix.client.runtime;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import jaltalix.CsmClient;
import jaltalix.ModConfig;
import jaltalix.PreviewModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Turns and scales the player's pose before its model draws. The model faces -Z (MMD's front);
 * the body yaw turn itself comes later, from the render path or, with an active graph pipeline,
 * from its turned output. The config's scale, in engine units, sets the size in blocks whatever
 * scale the model was loaded with.
 */
public final class CsmAvatarRenderAdjuster {
    private CsmAvatarRenderAdjuster() {
    }

    public static void apply(PoseStack poseStack, AvatarRenderState state, float bodyRot) {
        // Minecraft's body yaw 0 faces +Z, so the -Z facing model turns half a circle.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        PreviewModel model = CsmWorldRendererAccess.current();
        ModConfig config = CsmClient.INSTANCE != null ? CsmClient.INSTANCE.getConfig() : null;
        // The scaling is skipped unless the model, config and both scales are usable. The positive
        // model scale also keeps the division finite.
        if (model != null && config != null && config.scale > 0.0F && model.getModelScale() > 0.0F) {
            // The config's scale counts engine units (0.08 blocks per model unit at 1).
            float ratio = config.scale * ModConfig.ENGINE_UNIT_SCALE / model.getModelScale();
            poseStack.scale(ratio, ratio, ratio);
        }
    }
}
