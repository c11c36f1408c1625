package net.norterio.jaltalix.client.camera;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Camera hooks of gameplay motion playback. A playback projection exists only while a camera
 * motion drives the view; camera motions belong to the native engine, which plays none here, so
 * the world projection is always the game's own.
 */
public final class GameplayCameraHooks {
    private GameplayCameraHooks() {
    }

    /**
     * Null means there is no playback projection, so callers keep the game's own projection.
     */
    public static Matrix4f resolveGameplayPlaybackProjection(Minecraft minecraft, Entity cameraEntity, float tickDelta) {
        return null;
    }
}
