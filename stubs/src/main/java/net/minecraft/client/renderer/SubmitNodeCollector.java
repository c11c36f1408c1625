package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's collector of things to draw this frame (here: items, drawn plainly). */
public interface SubmitNodeCollector {
    /** Queues the stack to be drawn at the pose's current (camera-relative) matrix. */
    void submitItem(PoseStack poseStack, ItemStack stack);
}
