/*
 * Only en_us files on the classpath are read, whatever language is selected and without resource
 * packs, unlike Minecraft, which follows the chosen language and the loaded packs.
 */
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for Minecraft's {@code I18n}: resolves translation keys from every
 * {@code assets/<namespace>/lang/en_us.json} on the classpath (read once; on a duplicate key the first
 * file found wins), formatting {@code %s}/{@code %d} arguments; a missing key resolves to itself.
 */
public final class I18n {
    private static final String LANG_FILE = "lang/en_us.json";
    private static Map<String, String> table;

    private I18n() {
    }

    public static String get(String key, Object... args) {
        String pattern = table().getOrDefault(key, key);
        // With no arguments nothing is formatted, so "%%" stays doubled here, while Minecraft
        // formats every time.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            // A bad pattern gives the unformatted text in this stub, while Minecraft returns a
            // "Format error: " message.
            return pattern;
        }
    }

    public static boolean exists(String key) {
        return table().containsKey(key);
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            Map<String, String> loaded = new HashMap<>();
            try {
                Enumeration<URL> roots = I18n.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    loadRoot(roots.nextElement(), loaded);
                }
            } catch (IOException | URISyntaxException e) {
                System.err.println("[I18n] Failed to list language files: " + e);
            }
            table = loaded;
        }
        return table;
    }

    private static void loadRoot(URL root, Map<String, String> out) throws IOException, URISyntaxException {
        if ("file".equals(root.getProtocol())) {
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve(LANG_FILE);
                    if (Files.isRegularFile(file)) {
                        try (InputStream in = Files.newInputStream(file)) {
                            read(in, out);
                        }
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            URLConnection connection = root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    if (entry.getName().matches("assets/[^/]+/" + LANG_FILE.replace(".", "\\."))) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            read(in, out);
                        }
                    }
                }
            }
        }
    }

    private static void read(InputStream in, Map<String, String> out) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    out.putIfAbsent(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad language file: " + e.getMessage(), e);
        }
    }
}
