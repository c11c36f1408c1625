package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's {@code TextureManager}: the textures registered under identifiers. Registering over
 * an existing texture closes the old one; {@link #release} removes and closes it. Used on the render thread.
 * The host makes one with {@code new TextureManager()}.
 */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** The texture registered under {@code id}, or null. */
    public AbstractTexture getTexture(Identifier id) {
        // Null when nothing is registered here; Minecraft's loads and registers the texture
        // instead.
        return textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
