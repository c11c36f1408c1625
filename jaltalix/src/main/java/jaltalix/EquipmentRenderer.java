/*
 * Draws a living entity's held items, back-carried weapons and elytra at bone attachment points
 * found on the current PMX skeleton. renderEquipment resolves the EquipmentContext's attachment
 * requests into a map keyed by attachment name and reads per-frame flags from the pipeline's frame
 * context. It then draws the right-hand item, the left-hand item and the elytra, delegating each
 * draw to EquipmentContext helpers. The context is created on first use and returned so the caller
 * can pass it back later.
 */
package jaltalix;

import com.zalbetro.ngengine.graph.FrameContext;
import com.zalbetro.ngengine.nodes.model.PmxSkelHandle;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norterio.jaltalix.client.runtime.CsmGuiEntityRenderContext;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;

/**
 * Renders held items, back-mounted weapons and the elytra on the attachment
 * points resolved against the current PMX skeleton.
 */
public final class EquipmentRenderer {

    private EquipmentRenderer() {}

    /**
     * Returns the context that was passed in, or a new one once the early checks pass. When an
     * argument is null or the view is the local player in first person, the incoming context,
     * possibly null, comes back unchanged, so callers should store the result.
     */
    public static EquipmentContext renderEquipment(EquipmentContext context, GraphPipelineManager pipeline, LivingEntityRenderer<?, ?, ?> renderer, AvatarRenderState state, PoseStack poseStack, Quaternionf tiltRotation, SubmitNodeCollector submitNodeCollector,
                                                   int packedLight, float modelScale, boolean firstPersonRender) {
        if (pipeline == null || state == null || submitNodeCollector == null || renderer == null) {
            return context;
        }
        // The local player seen in first person gets no equipment here unless the caller renders
        // the first-person view itself.
        if (isLocalFirstPerson(state, firstPersonRender)) {
            return context;
        }
        if (context == null) {
            context = new EquipmentContext();
        }
        FrameContext frameContext = pipeline.getFrameContext();
        String modelKey = EquipmentContext.resolveModelKey(frameContext, null);
        // In immediate mode, draws go into Minecraft's shared buffer source, which is flushed at
        // the end of the try block, and the tilt rotation is applied. Otherwise bufferSource stays
        // null and tiltRotation is ignored.
        boolean immediate = EquipmentContext.needsImmediateBuffer(state);
        PmxSkelHandle skelHandle = pipeline.getCurrentPmxSkelHandle();
        // Without a valid skeleton there are no bone positions to attach to. The context has
        // already been created at this point, so a null input still comes back non-null here.
        if (skelHandle == null || !skelHandle.isValid()) {
            return context;
        }

        // Resolve the requested attachment points against the skeleton, keyed by attachment name
        List<AttachmentRequest> requests = context.getAttachmentRequests(modelKey);
        Map<String, ResolvedAttachment> attachments;
        if (requests.isEmpty()) {
            attachments = Map.of();
        } else {
            List<ResolvedAttachment> resolved = context.attachmentResolver.resolve(skelHandle.getPmxPtr(), skelHandle.getBonesPtr(), modelKey, requests);
            if (resolved.isEmpty()) {
                attachments = Map.of();
            } else {
                Map<String, ResolvedAttachment> byKey = new HashMap<>();
                for (ResolvedAttachment attachment : resolved) {
                    // Null results and blank keys are dropped. When two results share a key, the
                    // later one overwrites the earlier one, so only the second of two same-key
                    // results is kept.
                    if (attachment != null && !attachment.key.isBlank()) {
                        byKey.put(attachment.key, attachment);
                    }
                }
                attachments = byKey.isEmpty() ? Map.of() : Map.copyOf(byKey);
            }
        }
        if (attachments.isEmpty()) {
            return context;
        }

        List<AttachmentRequest> descriptors = EquipmentContext.toDescriptorList(frameContext != null ? frameContext.get("equipmentAttachmentDescriptors") : null);
        boolean dualMode = frameContext != null && Boolean.TRUE.equals(frameContext.get("mc.dualMode"));
        // dualMode is on only when the frame value is exactly Boolean.TRUE, while weaponOnBack is
        // on unless the value is exactly Boolean.FALSE. A missing key or a null frame context
        // therefore gives dualMode false and weaponOnBack true.
        boolean weaponOnBack = frameContext == null || !Boolean.FALSE.equals(frameContext.get("mc.weaponOnBack"));
        HumanoidArm mainArm = EquipmentContext.getMainArm(state);
        boolean activeUse = EquipmentContext.isActiveUse(EquipmentContext.getUseAnimation(state));
        boolean leftHeldInRight = EquipmentContext.isLeftItemHeldRight(state);
        LivingEntity entity = EquipmentContext.getEntity(state);
        MultiBufferSource.BufferSource bufferSource = immediate ? Minecraft.getInstance().renderBuffers().bufferSource() : null;
        // The push here is matched by the pop in the finally block, so an exception while drawing
        // still leaves the pose stack at its original depth.
        boolean tilted = immediate && tiltRotation != null;
        if (tilted) {
            poseStack.pushPose();
            EquipmentContext.applyTilt(poseStack, tiltRotation);
        }
        try {
            EquipmentContext.HandItem rightHand = EquipmentContext.HandItem.of(HumanoidArm.RIGHT, state, entity);
            boolean renderRight = EquipmentContext.shouldRenderHand(rightHand, descriptors);
            EquipmentContext.HandItem leftHand = EquipmentContext.HandItem.of(HumanoidArm.LEFT, state, entity);
            boolean renderLeft = EquipmentContext.shouldRenderHand(leftHand, descriptors);
            // Counts right-hand items that were actually drawn on the back, meaning renderHandItem
            // returned true and rightOnBack held. The right call passes 0 in that argument
            // position, and the left call receives this count there.
            int backCount = 0;
            if (renderRight) {
                boolean rightOnBack = EquipmentContext.shouldPlaceOnBack(rightHand, weaponOnBack, dualMode, activeUse, mainArm);
                if (EquipmentContext.renderHandItem(attachments.get(rightOnBack ? AttachmentRequest.BACK : AttachmentRequest.RIGHT_HAND), poseStack, submitNodeCollector, packedLight, state.outlineColor, modelScale,
                        rightHand, rightOnBack, dualMode, activeUse, 0, bufferSource) && rightOnBack) {
                    backCount++;
                }
            }
            if (renderLeft) {
                // When the left item is shown in the right hand, it never goes on the back and
                // uses the right-hand attachment. Otherwise shouldPlaceOnBack chooses between the
                // back and the left-hand attachment.
                boolean leftOnBack = !leftHeldInRight && EquipmentContext.shouldPlaceOnBack(leftHand, weaponOnBack, dualMode, activeUse, mainArm);
                String key = leftHeldInRight ? AttachmentRequest.RIGHT_HAND : leftOnBack ? AttachmentRequest.BACK : AttachmentRequest.LEFT_HAND;
                EquipmentContext.HandItem hand;
                if (leftHeldInRight) {
                    // Left-hand item drawn at the right hand: rebuild it for the right arm
                    hand = leftHand.arm != HumanoidArm.RIGHT
                            ? new EquipmentContext.HandItem(HumanoidArm.RIGHT, leftHand.item, leftHand.itemState, leftHand.twoHanded, leftHand.useAnimation, leftHand.entity)
                            : leftHand;
                } else {
                    hand = leftHand;
                }
                EquipmentContext.renderHandItem(attachments.get(key), poseStack, submitNodeCollector, packedLight, state.outlineColor, modelScale,
                        hand, leftOnBack, dualMode, activeUse, backCount, bufferSource);
            }
            // The elytra uses the back attachment and is skipped whenever a descriptor claims the
            // chest slot.
            if (!EquipmentContext.hasDescriptorForSlot(descriptors, "chest") && state.chestEquipment != null && state.chestEquipment.is(Items.ELYTRA)) {
                EquipmentContext.renderElytra(attachments.get(AttachmentRequest.BACK), renderer, state, poseStack, submitNodeCollector, packedLight, modelScale);
            }
            if (bufferSource != null) {
                // Flushed once, after all draws and before the pose is popped.
                bufferSource.endBatch();
            }
        } finally {
            if (tilted) {
                poseStack.popPose();
            }
        }
        return context;
    }

    /**
     * True only for the local player's own entity while the camera is in first person; the
     * caller's first-person render flag and an active GUI entity render both force false, so the
     * model still shows its equipment in those views.
     */
    private static boolean isLocalFirstPerson(AvatarRenderState state, boolean firstPersonRender) {
        if (firstPersonRender || CsmGuiEntityRenderContext.isActive()) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Matches the render state to the local player by entity id. When there is no local
        // player, for example in menus, the result is false.
        return minecraft.player != null && minecraft.options.getCameraType().isFirstPerson() && minecraft.player.getId() == state.id;
    }

}
