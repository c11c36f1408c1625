package net.norterio.jaltalix.client.runtime;

/**
 * Marks the stretch in which a GUI entity preview draws the player, so the world hooks leave that
 * draw to vanilla. Calls nest.
 */
public final class CsmGuiEntityRenderContext {
    /**
     * Counts nested begins. The context is inactive only once every begin has had its end.
     */
    private static int depth;

    private CsmGuiEntityRenderContext() {
    }

    public static boolean isActive() {
        return depth > 0;
    }

    public static void begin() {
        depth++;
    }

    public static void end() {
        // An unmatched end is ignored, so the depth never goes negative.
        if (depth > 0) {
            depth--;
        }
    }
}
