package net.minecraft.client;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Minecraft's camera: at the entity's eyes in first person, 4 blocks behind (or, for
 * the front view, in front of) them otherwise. It looks along its local -Z, as in vanilla.
 */
public class Camera {
    private static final float THIRD_PERSON_DISTANCE = 4.0F;
    private final Vector3f position = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private float partialTick;

    public void setup(Entity entity, CameraType type, float partialTick) {
        this.partialTick = partialTick;
        float yaw = type.isMirrored() ? entity.yRot + 180.0F : entity.yRot;
        float pitch = type.isMirrored() ? -entity.xRot : entity.xRot;
        float toRadians = (float) Math.PI / 180.0F;
        rotation.rotationYXZ((float) Math.PI - yaw * toRadians, -pitch * toRadians, 0.0F);
        // Uses the entity's current position, not one interpolated by partialTick as vanilla does.
        position.set((float) entity.x, (float) entity.y + entity.getEyeHeight(), (float) entity.z);
        if (!type.isFirstPerson()) {
            position.add(rotation.transform(new Vector3f(0.0F, 0.0F, THIRD_PERSON_DISTANCE)));
        }
    }

    public float getPartialTickTime() {
        return partialTick;
    }

    public Vector3f position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
