package net.minecraft.client.renderer.state;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's per-frame camera state: its orientation (the camera's rotation). */
public class CameraRenderState {
    /**
     * Only the orientation is kept; Minecraft's camera state also carries the camera position.
     */
    public final Quaternionf orientation = new Quaternionf();
}
