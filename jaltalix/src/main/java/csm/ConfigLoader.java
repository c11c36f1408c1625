package csm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jaltalix.ModConfig;

/**
 * Reads and writes the mod config file as JSON. A missing or unreadable file gives the defaults;
 * whatever is read is normalized before it is returned.
 */
public final class ConfigLoader {
    // Special float values are allowed so a NaN typed into a settings box never fails a save;
    // normalizeSettings repairs them on the next load.
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

    private ConfigLoader() {
    }

    /**
     * Never returns null and never throws for a bad file. A null path, a missing or non-regular
     * file, or any read or parse failure all end in defaults, and normalizeSettings runs on every
     * result.
     */
    public static ModConfig load(Path file) {
        ModConfig config = null;
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                config = GSON.fromJson(json, ModConfig.class);
                // A file older than worldPipelineMode has only the asyncWorldPipeline flag; the
                // mode is left unset so normalizeSettings resolves it from the flag.
                if (config != null && json.isJsonObject() && !json.getAsJsonObject().has("worldPipelineMode")) {
                    config.worldPipelineMode = null;
                }
            } catch (IOException | RuntimeException e) {
                // Only the message is printed. The file on disk is left as it is until the next
                // save overwrites it.
                System.err.println("[JaltaLix] Failed to read config " + file + ", using defaults: " + e.getMessage());
            }
        }
        // An empty file parses to null, the same as a missing one.
        if (config == null) {
            config = new ModConfig();
        }
        config.normalizeSettings();
        return config;
    }

    /**
     * Creates missing parent folders first. The writer truncates any existing file, and IO errors
     * reach the caller instead of being swallowed as in load.
     */
    public static void save(Path file, ModConfig config) throws IOException {
        Path parent = file.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            GSON.toJson(config, writer);
        }
    }
}
