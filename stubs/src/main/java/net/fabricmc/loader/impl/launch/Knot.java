package net.fabricmc.loader.impl.launch;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for the Fabric loader's start (Knot): reads every {@code fabric.mod.json} on the class
 * path, applies their {@code mixins} configs with the real Mixin library and gives the class loader
 * the game runs in and the {@code client} entrypoint class names.
 */
public final class Knot {
    /** The transforming class loader and the client entrypoints of all mods found. */
    public record Launch(ClassLoader classLoader, List<String> clientEntrypoints) {
    }

    private Knot() {
    }

    public static Launch launch() throws Exception {
        List<String> entrypoints = new ArrayList<>();
        List<String> mixinConfigs = new ArrayList<>();
        Enumeration<URL> mods = Knot.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject points = mod.getAsJsonObject("entrypoints");
                // Only client entrypoints are gathered; the Fabric loader also runs the main ones
                // before them.
                if (points != null && points.has("client")) {
                    points.getAsJsonArray("client").forEach(e -> entrypoints.add(nameOf(e, "value")));
                }
                if (mod.has("mixins")) {
                    // Each config is applied whatever its environment; the Fabric loader skips
                    // those marked for the server.
                    mod.getAsJsonArray("mixins").forEach(e -> mixinConfigs.add(nameOf(e, "config")));
                }
            }
        }
        KnotClassLoader loader = new KnotClassLoader(Knot.class.getClassLoader());
        KnotMixinService.classLoader = loader;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        mixinConfigs.forEach(Mixins::addConfiguration);
        // As the Fabric loader does: the phase switch is not public in Mixin.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(loader);
        return new Launch(loader, entrypoints);
    }

    private static String nameOf(JsonElement entry, String key) {
        return entry.isJsonObject() ? entry.getAsJsonObject().get(key).getAsString() : entry.getAsString();
    }
}
