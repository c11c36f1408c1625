package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.PlainItemRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's buffer sources: here a queue of plain item draws. */
public interface MultiBufferSource {
    /**
     * The host's frame queue: submitted items are kept with a copy of their pose and drawn by
     * {@link #endBatch()} with the main camera's view rotation and the frame's projection.
     */
    final class BufferSource implements MultiBufferSource, SubmitNodeCollector {
        private final List<Matrix4f> poses = new ArrayList<>();
        private final List<ItemStack> stacks = new ArrayList<>();

        @Override
        public void submitItem(PoseStack poseStack, ItemStack stack) {
            poses.add(new Matrix4f(poseStack.last().pose()));
            stacks.add(stack);
        }

        public void endBatch() {
            GameRenderer renderer = Minecraft.getInstance().gameRenderer;
            Matrix4f view = renderer.getViewMatrix();
            Matrix4f projection = renderer.getFrameProjection();
            for (int i = 0; i < poses.size(); i++) {
                PlainItemRenderer.draw(stacks.get(i), new Matrix4f(view).mul(poses.get(i)), projection);
            }
            poses.clear();
            stacks.clear();
        }
    }
}
