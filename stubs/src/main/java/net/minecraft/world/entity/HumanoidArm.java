package net.minecraft.world.entity;

/** Stand-in for Minecraft's arm side. */
public enum HumanoidArm {
    LEFT,
    RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
