package jaltalix;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Diagnostic output switched per key by the debug properties file
 * (config/jaltalix/jaltalix_debug.properties): a key is on when the file sets it to true, e.g.
 * {@code render_planb=true}. The client hands over the settings it read at start; otherwise the
 * file is read on the first use after the game exists.
 */
public final class DebugLog {
    /**
     * Volatile, so settings passed to use from another thread are seen. The lazy read takes no
     * lock, so two threads may both read the file; the last write wins.
     */
    private static volatile Properties settings;
    private static final Set<String> seen = ConcurrentHashMap.newKeySet();

    private DebugLog() {
    }

    /** Read once the game exists; before that every key is off. */
    private static Properties settings() {
        Properties loaded = settings;
        if (loaded != null) return loaded;
        Minecraft mc = Minecraft.getInstance();
        // The empty result is not stored, so every call before the game exists retries the read.
        if (mc == null || mc.gameDirectory == null) return new Properties();
        loaded = read(ConfigPaths.resolveDebugFile(mc.gameDirectory.toPath().resolve("config")));
        // Once stored, the settings are not read again; edits to the file take effect only through
        // use.
        settings = loaded;
        return loaded;
    }

    /** Reads a debug properties file; a missing or unreadable file sets no key. */
    public static Properties read(Path file) {
        Properties loaded = new Properties();
        if (file != null && Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException | IllegalArgumentException e) {
                System.err.println("[JaltaLix] Debug settings unreadable: " + file + " (" + e + ")");
            }
        }
        return loaded;
    }

    /** Makes settings already read from the debug file the ones every key is looked up in. */
    public static void use(Properties loaded) {
        settings = loaded;
    }

    /** The raw value of a key, or the fallback when the file does not set it. */
    static String value(String key, String fallback) {
        // Values are trimmed, so " TRUE " turns a key on. The fallback must not be null when the
        // key may be absent, because the result is trimmed.
        return settings().getProperty(key, fallback).trim();
    }

    public static boolean isEnabled(String key) {
        return "true".equalsIgnoreCase(value(key, ""));
    }

    /** True only the first time a key is asked for. */
    public static boolean firstTime(String key) {
        // One set is shared by every caller, so a key already passed to firstTime elsewhere makes
        // logOnce print nothing.
        return seen.add(key);
    }

    public static void log(String key, Supplier<String> message) {
        if (isEnabled(key)) System.out.println(message.get());
    }

    /** Logs once per key, and only when the key is on. */
    public static void logOnce(String key, Supplier<String> message) {
        // isEnabled is checked first, so asking while the key is off does not use up the single
        // line. Turning the key on later still prints once.
        if (isEnabled(key) && firstTime(key)) System.out.println(message.get());
    }

    /** The translation and the 3x3 part, row by row. */
    public static String formatAffine(Matrix4f m) {
        if (m == null) return "null";
        // JOML's mCR names are column then row: m30 is the x translation, and m00, m10, m20 make
        // the first row.
        return String.format(Locale.ROOT, "t=(%.4f, %.4f, %.4f) r=[%.4f %.4f %.4f | %.4f %.4f %.4f | %.4f %.4f %.4f]",
                m.m30(), m.m31(), m.m32(), m.m00(), m.m10(), m.m20(), m.m01(), m.m11(), m.m21(), m.m02(), m.m12(), m.m22());
    }

    /** All sixteen values, row by row. */
    public static String formatMatrix(Matrix4f m) {
        if (m == null) return "null";
        StringBuilder out = new StringBuilder("[");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                // Matrix4f.get takes column then row. Values in a row are joined by spaces, rows
                // by " | ", and the last value closes the bracket.
                out.append(String.format(Locale.ROOT, "%.4f", m.get(col, row))).append(col < 3 ? " " : row < 3 ? " | " : "]");
            }
        }
        return out.toString();
    }

    /** Decimal and hex, as GL enums are read. */
    public static String formatInt(int value) {
        // Negative values print as two's complement, so -1 gives "-1 (0xFFFFFFFF)".
        return value + " (0x" + Integer.toHexString(value).toUpperCase(Locale.ROOT) + ")";
    }

    public static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    public static String frontFaceName(int frontFace) {
        return frontFace == GL11.GL_CCW ? "CCW" : frontFace == GL11.GL_CW ? "CW" : formatInt(frontFace);
    }
}
