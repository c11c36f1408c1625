package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for Minecraft's entity: an id, a position and a facing (degrees; yaw 0 faces +Z). */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    public double x;
    public double y;
    public double z;
    public float yRot;
    public float xRot;

    public int getId() {
        return id;
    }

    public float getEyeHeight() {
        // Fixed; Minecraft's varies with pose.
        return 1.62F;
    }
}
