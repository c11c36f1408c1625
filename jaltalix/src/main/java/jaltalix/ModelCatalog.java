package jaltalix;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * The .pmx files under the model repo, sorted by their path in it, with the index of the one the
 * screen shows.
 */
public final class ModelCatalog {
    /** One model: its file name without ".pmx" and its path relative to the repo. */
    public static final class Entry {
        public final String name;
        public final String relativePath;

        Entry(String name, String relativePath) {
            this.name = name;
            this.relativePath = relativePath;
        }
    }

    public final List<Entry> entries;
    public int index;
    private final Path root;

    private ModelCatalog(Path root, List<Entry> entries) {
        this.root = root;
        this.entries = entries;
    }

    /**
     * Scans {@code root}; the index points at {@code currentModel}, else at {@code fallback}, else
     * at the first entry. A missing repo gives an empty catalog.
     */
    public static ModelCatalog load(Path currentModel, Path root, String fallback) {
        List<Entry> entries = new ArrayList<>();
        Path base = root.toAbsolutePath().normalize();
        if (Files.isDirectory(base)) {
            try (Stream<Path> files = Files.walk(base)) {
                // Only the suffix test is lowercased, so .PMX counts too. The regular-file check
                // drops folders ending in .pmx. Paths use '/' and are sorted ignoring case, then
                // by exact case, so names that differ only in case keep a fixed order.
                files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pmx") && Files.isRegularFile(p))
                        .map(p -> base.relativize(p).toString().replace('\\', '/'))
                        .sorted(Comparator.comparing((String s) -> s.toLowerCase(Locale.ROOT)).thenComparing(s -> s))
                        .forEach(rel -> {
                            String file = rel.substring(rel.lastIndexOf('/') + 1);
                            // Cutting 4 characters is safe because the filter guarantees a ".pmx"
                            // suffix in some case.
                            entries.add(new Entry(file.substring(0, file.length() - 4), rel));
                        });
            } catch (IOException | UncheckedIOException e) {
                // Sorting buffers the whole walk first, so a failure part way through adds no
                // entries and leaves the catalog empty.
                System.err.println("[JaltaLix] Model scan failed in " + base + ": " + e.getMessage());
            }
        }
        ModelCatalog catalog = new ModelCatalog(base, entries);
        int found = catalog.find(currentModel);
        if (found < 0 && fallback != null && !fallback.isBlank()) found = catalog.find(Path.of(fallback));
        // Falls back to 0 when nothing matched, and also on an empty catalog, where neighbor
        // returns null anyway.
        catalog.index = Math.max(0, found);
        return catalog;
    }

    public int size() {
        return entries.size();
    }

    public Entry current() {
        return neighbor(0);
    }

    /** The entry {@code offset} steps from the current one, wrapping around; null when empty. */
    public Entry neighbor(int offset) {
        if (entries.isEmpty()) return null;
        // floorMod keeps negative offsets in range: with index 0, offset -1 and 5 entries this
        // gives entry 4.
        return entries.get(Math.floorMod(index + offset, entries.size()));
    }

    /**
     * Absolute path of the current entry; null when empty. Entries are resolved in the folder that
     * was scanned, which differs from {@code repo} only once the repo path was changed in the
     * settings and the screen has not scanned again yet.
     */
    public String resolvePath(Path repo) {
        return neighborPath(repo, 0);
    }

    public String neighborPath(Path repo, int offset) {
        Entry entry = neighbor(offset);
        return entry == null ? null : root.resolve(entry.relativePath).toString();
    }

    /** Points the index at {@code model} when it is in the catalog. */
    public void syncIndex(Path model) {
        int found = find(model);
        if (found >= 0) index = found;
    }

    /** Index of a model file given absolute or relative to the repo, matched ignoring separators. */
    private int find(Path model) {
        if (model == null) return -1;
        Path p = model.isAbsolute() ? model.normalize() : root.resolve(model).normalize();
        // A path outside the scanned root never matches, since relativizing it would give a "../"
        // path.
        if (!p.startsWith(root)) return -1;
        String rel = root.relativize(p).toString().replace('\\', '/');
        // An exact match comes first, so two files that differ only in case each resolve to
        // themselves.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).relativePath.equals(rel)) return i;
        }
        // The case-insensitive pass then finds a model whose saved path differs only in letter
        // case.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).relativePath.equalsIgnoreCase(rel)) return i;
        }
        return -1;
    }
}
