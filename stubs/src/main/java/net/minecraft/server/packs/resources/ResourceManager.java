package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's {@code ResourceManager}: finds {@code namespace:path} as the classpath resource
 * {@code assets/<namespace>/<path>}, which is where the game reads mod assets from. The host makes one with
 * {@code new ResourceManager()}.
 */
public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        // Classpath only; resource packs are never consulted, unlike Minecraft's.
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
