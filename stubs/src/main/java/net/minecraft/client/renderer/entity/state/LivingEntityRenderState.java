package net.minecraft.client.renderer.entity.state;

/** Stand-in for Minecraft's per-frame render state of a living entity. */
public class LivingEntityRenderState {
    public float bodyRot;
    public int lightCoords;
}
