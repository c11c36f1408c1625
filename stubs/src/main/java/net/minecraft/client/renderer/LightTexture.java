package net.minecraft.client.renderer;

/** Stand-in for Minecraft's light map helpers: packed block and sky light (0..15 each). */
public final class LightTexture {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightTexture() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xF;
    }
}
