package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.PlainItemRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Stand-in for Minecraft's living entity renderer. Its vanilla draw is plain: a 0.6x1.8x0.6 box
 * turned by the body yaw and, for avatars, the held items as cubes at the hands (submitted).
 * {@link #submit} is the method the mod's mixin intercepts; {@link #vanillaDraws} counts the
 * vanilla draws that ran.
 */
public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M> {
    public static final int BODY_COLOR = 0x3C6EB4;
    public static int vanillaDraws;

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        vanillaDraws++;
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        Matrix4f view = new Matrix4f().rotation(new Quaternionf(camera.orientation).conjugate());
        Matrix4f body = new Matrix4f(view).mul(poseStack.last().pose()).translate(0.0F, 0.9F, 0.0F).scale(0.6F, 1.8F, 0.6F);
        PlainItemRenderer.drawCube(body, Minecraft.getInstance().gameRenderer.getFrameProjection(), BODY_COLOR);
        if (state instanceof AvatarRenderState avatar) {
            // After the turn the entity faces local -Z and its right hand is at local +X.
            poseStack.translate(0.4F, 0.8F, -0.2F);
            collector.submitItem(poseStack, avatar.rightHandItem);
            poseStack.translate(-0.8F, 0.0F, 0.0F);
            collector.submitItem(poseStack, avatar.leftHandItem);
        }
        poseStack.popPose();
    }
}
