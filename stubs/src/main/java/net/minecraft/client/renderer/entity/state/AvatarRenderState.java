package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's player render state: whose it is and what it holds and wears. */
public class AvatarRenderState extends LivingEntityRenderState {
    public int id;
    public int outlineColor;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public ItemStack rightHandItem = ItemStack.EMPTY;
    public ItemStack leftHandItem = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
}
