package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's living entity: health, the hurt and death timers the camera shake reads,
 * body yaw, main arm, and what is held in each hand and worn on the chest.
 */
public class LivingEntity extends Entity {
    public int hurtTime;
    public int hurtDuration = 10;
    public int deathTime;
    public float hurtDir;
    public float yBodyRot;
    public float health = 20.0F;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private ItemStack chest = ItemStack.EMPTY;

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public float getHurtDir() {
        return hurtDir;
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    public ItemStack getOffhandItem() {
        return offHand;
    }

    public ItemStack getChestItem() {
        return chest;
    }

    /** Puts a stack into {@code main}, {@code off} or {@code chest}. */
    public void setItem(String slot, ItemStack stack) {
        switch (slot) {
            case "main" -> mainHand = stack;
            case "off" -> offHand = stack;
            case "chest" -> chest = stack;
            default -> throw new IllegalArgumentException("unknown slot " + slot);
        }
    }

    /**
     * Only these two timers advance, unlike Minecraft's full living-entity tick.
     */
    public void tick() {
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying()) {
            deathTime++;
        }
    }
}
