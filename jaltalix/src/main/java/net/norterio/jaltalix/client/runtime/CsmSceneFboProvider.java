package net.norterio.jaltalix.client.runtime;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The framebuffer the host is drawing its scene into. The host has no separate scene target: it
 * is the one bound for drawing when asked (0 for the window), which also holds the scene depth.
 */
public final class CsmSceneFboProvider {
    private CsmSceneFboProvider() {
    }

    public static int mainSceneFbo() {
        // Queried on every call, so it returns whatever framebuffer is bound at that moment.
        return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    }
}
