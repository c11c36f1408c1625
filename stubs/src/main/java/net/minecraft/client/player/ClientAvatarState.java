package net.minecraft.client.player;

/**
 * Stand-in for Minecraft's client-side walk state of a player, read by view bobbing. The host's
 * player stands still, so both stay at zero unless set.
 */
public class ClientAvatarState {
    public float walkDistance;
    public float bob;

    public float getBackwardsInterpolatedWalkDistance(float partialTick) {
        return -walkDistance;
    }

    public float getInterpolatedBob(float partialTick) {
        return bob;
    }
}
