package net.minecraft.network.chat;

/**
 * Stand-in for Minecraft's {@code CommonComponents}: shared GUI labels.
 */
public final class CommonComponents {
    public static final Component GUI_BACK = Component.translatable("gui.back");

    private CommonComponents() {
    }
}
