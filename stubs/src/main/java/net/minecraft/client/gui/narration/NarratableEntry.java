package net.minecraft.client.gui.narration;

/**
 * Stand-in for Minecraft's {@code NarratableEntry}: an element the narrator could read. The stand-in host has
 * no narrator, so this only marks the type.
 */
public interface NarratableEntry {
}
