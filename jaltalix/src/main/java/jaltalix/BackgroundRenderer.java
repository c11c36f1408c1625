package jaltalix;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The screens' backdrop: a vertical night-blue gradient, with a lit floor band behind the model
 * previews when asked. U switches it off (a light dim over the world remains) and on again.
 */
public final class BackgroundRenderer {
    private static final int TOP = 0x1B2735;
    private static final int BOTTOM = 0x090A0F;
    private static final int BANDS = 32;
    /**
     * Static, so the U toggle holds across every screen that draws this backdrop until it is
     * pressed again.
     */
    private static boolean visible = true;

    private BackgroundRenderer() {
    }

    public static void draw(GuiGraphics graphics, int width, int height, boolean floor) {
        if (!visible) {
            graphics.fill(0, 0, width, height, 0x55000000);
            return;
        }
        for (int i = 0; i < BANDS; i++) {
            // Integer edges tile the height with no gap: band i ends exactly where band i + 1
            // begins.
            int y0 = height * i / BANDS, y1 = height * (i + 1) / BANDS;
            // t runs from 0 on the top band to exactly 1 on the last, so the bottom band is BOTTOM
            // itself.
            graphics.fill(0, y0, width, y1, 0xFF000000 | mix(TOP, BOTTOM, i / (float) (BANDS - 1)));
        }
        if (floor) {
            int top = height * 3 / 4;
            for (int i = 0; i < 8; i++) {
                int y0 = top + (height - top) * i / 8, y1 = top + (height - top) * (i + 1) / 8;
                graphics.fill(0, y0, width, y1, 0xFF000000 | mix(0x2A3A4C, BOTTOM, i / 7f));
            }
            graphics.fill(0, top, width, top + 1, 0xFF4A6A8A);
        }
    }

    public static void toggle() {
        visible = !visible;
    }

    /**
     * Linear blend per 8-bit channel, rounded, with alpha dropped. For example, mix(0x000000,
     * 0x0000FF, 0.5f) gives blue round(127.5) = 128, so 0x000080.
     */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
