package net.minecraft.client;

/**
 * Stand-in for Minecraft's frame timer. The host runs one game tick per rendered frame, so a frame
 * is always drawn at the end of its tick (partial tick 1).
 */
public class DeltaTracker {
    private float partialTick = 1.0F;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
