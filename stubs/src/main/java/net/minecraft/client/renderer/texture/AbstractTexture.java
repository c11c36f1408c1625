package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

/**
 * Stand-in for Minecraft's {@code AbstractTexture}: owns a GL texture name, made on first use and deleted on
 * {@link #close()}.
 */
public abstract class AbstractTexture implements AutoCloseable {
    private int id = -1;

    public int getId() {
        if (id == -1) {
            id = GL11.glGenTextures();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }

    @Override
    public void close() {
        releaseId();
    }
}
