package net.minecraft.client.main;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.launch.Knot;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Minecraft's launcher main class: {@code --gameDir DIR --width W --height H}.
 * It starts the game the way the Fabric loader does: mixin configs of every {@code fabric.mod.json}
 * applied, the game's classes loaded again through the transforming class loader, then the mods'
 * client entrypoints, then the loop driven by input lines on standard input.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Path gameDir = Path.of("run-game");
        int width = 854;
        int height = 480;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--width" -> width = Integer.parseInt(args[i + 1]);
                case "--height" -> height = Integer.parseInt(args[i + 1]);
                default -> System.err.println("[host] ignored argument " + args[i]);
            }
        }
        int status = 0;
        try {
            Knot.Launch launch = Knot.launch();
            Class<?> main = Class.forName(Main.class.getName(), true, launch.classLoader());
            main.getMethod("runGame", Path.class, int.class, int.class, List.class)
                    .invoke(null, gameDir, width, height, launch.clientEntrypoints());
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
            System.err.println("[host] game crashed");
            cause.printStackTrace();
            status = 1;
        }
        System.out.flush();
        System.exit(status);
    }

    /** Runs inside the transforming class loader: the game, the mods' client entrypoints, the loop. */
    public static void runGame(Path gameDir, int width, int height, List<String> entrypoints) throws Exception {
        Minecraft minecraft = bootstrap(gameDir, width, height);
        for (String entrypoint : entrypoints) {
            Class<?> type = Class.forName(entrypoint, true, Main.class.getClassLoader());
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        System.out.println("[host] ready (" + entrypoints.size() + " client entrypoints)");
        new InputLines(minecraft, System.in).run();
        minecraft.getWindow().close();
    }

    /**
     * Makes the game (hidden window, GL context current on the calling thread) without loading mods
     * and without running the loop; for in-process GL tests. Later calls return the same game, its
     * window resized to the size asked for.
     */
    public static synchronized Minecraft bootstrap(Path gameDir, int width, int height) {
        Minecraft existing = Minecraft.getInstance();
        if (existing != null) {
            existing.getWindow().makeCurrent();
            if (existing.getWindow().getWidth() != width || existing.getWindow().getHeight() != height) {
                existing.resize(width, height);
            }
            return existing;
        }
        File dir = gameDir.toFile();
        dir.mkdirs();
        return new Minecraft(dir, width, height);
    }
}
