package net.minecraft.client.player;

/** Stand-in for Minecraft's local player: the player this client controls, standing at the origin. */
public class LocalPlayer extends AbstractClientPlayer {
}
