package jaltalix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import csm.ConfigLoader;
import csm.ShaderDiagnostics;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * The mod's client entrypoint: loads the config, sets up the runtime state, loads the configured
 * model for the player and registers the key (K) that opens the main screen.
 */
public final class CsmClient implements ClientModInitializer {
    public static CsmClient INSTANCE;
    public static ModelManager modelManager;
    /** The client once its config is loaded. */
    public static CsmClient currentSession;
    /** The client while the player has a model, else null; the model manager keeps it. */
    public static CsmClient activeModel;

    private ModConfig config = new ModConfig();
    private KeyMapping openMainScreenKey;
    private boolean contextChecked;

    @Override
    public void onInitializeClient() {
        // Set first, so code reading CsmClient.INSTANCE or modelManager during the steps below
        // sees this instance.
        INSTANCE = this;
        modelManager = new ModelManager();
        Path configDir = getGameDir().resolve("config");
        Path configFile = ConfigPaths.resolveConfigFile(configDir);
        this.config = ConfigLoader.load(configFile);
        // Assigned only after the loaded config has replaced the default one.
        currentSession = this;
        CsmClientRuntime.applyConfig(this.config);
        CsmClientRuntime.applyDebugSettings(ConfigPaths.resolveDebugFile(configDir));
        CsmClientRuntime.graphPipeline();
        System.out.println("[JaltaLix] Config loaded from " + configFile);

        openMainScreenKey = new KeyMapping("key.jaltalix.open_main", GLFW.GLFW_KEY_K, "key.categories.jaltalix");
        KeyBindingHelper.registerKeyBinding(openMainScreenKey);
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);

        // A null path loads nothing. A path that is not a regular file is logged and skipped, and
        // startup carries on without a model.
        String modelPath = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
        if (modelPath != null) {
            if (Files.isRegularFile(Path.of(modelPath))) {
                modelManager.loadPlayerModel(modelPath);
            } else {
                System.err.println("[JaltaLix] Configured model not found: " + modelPath);
            }
        }
    }

    private void onEndTick(Minecraft minecraft) {
        CsmClientRuntime.nextFrame();
        // Runs once, on the first client tick. The flag is set before the call, so an uncaught
        // throw cannot make the check repeat.
        if (!contextChecked) {
            contextChecked = true;
            checkGlContext();
        }
        // Drains every queued press. A screen opens only when none is showing, so K pressed over
        // another screen is consumed and ignored.
        while (openMainScreenKey.consumeClick()) {
            if (minecraft.screen == null) {
                minecraft.setScreen(new MainScreen());
            }
        }
    }

    /** Records for the diagnostics tooltips when the window's context cannot run GL 4.3 compute. */
    private static void checkGlContext() {
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            // Null capabilities record nothing.
            if (capabilities != null && !capabilities.OpenGL43) {
                ShaderDiagnostics.recordContextFailure("window-gl-context",
                        "Window context is OpenGL " + GL11C.glGetString(GL11C.GL_VERSION) + ", below 4.3.");
            }
        } catch (IllegalStateException ignored) {
            // No context on this thread: nothing to report.
        }
    }

    public Path getGameDir() {
        // Absolute and normalized so ConfigPaths path comparisons match.
        return Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize();
    }

    public Path getConfigPath() {
        // Resolved again on every save, so seeding and migration rerun if the file was removed
        // since startup.
        return ConfigPaths.resolveConfigFile(getGameDir().resolve("config"));
    }

    public ModConfig getConfig() {
        return config;
    }

    /** Writes config to the config file (pretty JSON) and makes it the live config. */
    public void saveConfig(ModConfig config) {
        // The new config becomes live and applied even when the write below fails; a failed save
        // is only logged.
        this.config = config;
        CsmClientRuntime.applyConfig(config);
        Path file = getConfigPath();
        try {
            ConfigLoader.save(file, config);
            System.out.println("[JaltaLix] Saved config to " + file);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to save config " + file + ": " + e.getMessage());
        }
    }

    /** Drops the motions kept for the current model; they are read again when next given. */
    public void clearVmdCache() {
        // Only slot 0 is cleared.
        modelManager.setSlotMotions(0, List.of());
        System.out.println("[JaltaLix] VMD cache cleared");
    }
}
