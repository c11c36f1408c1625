package csm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Tells how a model repository folder is laid out, for the hint under the repo path box.
 */
public final class RepoKind {
    private RepoKind() {
    }

    public enum RepoType {
        /** Missing or empty folder, or one without any PMX model. */
        UNKNOWN("csm.settings.repo_type.unknown"),
        /** PMX files lie directly in the folder. */
        FLAT("csm.settings.repo_type.flat"),
        /** Each model lies in a subfolder of its own. */
        FOLDERS("csm.settings.repo_type.folders"),
        /** Both loose PMX files and model subfolders. */
        MIXED("csm.settings.repo_type.mixed");

        public final String translationKey;

        RepoType(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Only PMX files decide the result; other files and empty subfolders are ignored. Any walk
     * failure reports UNKNOWN, the same as a folder with no PMX model.
     */
    public static RepoType detect(Path folder) {
        if (folder == null || !Files.isDirectory(folder)) {
            return RepoType.UNKNOWN;
        }
        boolean loose = false;
        boolean nested = false;
        // Depth 4 matches how deep model packs usually nest (pack/model/variant/file.pmx).
        try (Stream<Path> files = Files.walk(folder, 4)) {
            // An unreadable entry met during iteration surfaces as an UncheckedIOException, so the
            // RuntimeException catch below covers it.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!isPmx(file)) {
                    continue;
                }
                // Paths from the walk are resolved against folder, so a file's parent equals
                // folder exactly when the file lies directly inside it.
                if (folder.equals(file.getParent())) {
                    loose = true;
                } else {
                    nested = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            return RepoType.UNKNOWN;
        }
        // Both flags are checked first; otherwise a mixed folder would report FLAT.
        if (loose && nested) {
            return RepoType.MIXED;
        }
        return loose ? RepoType.FLAT : nested ? RepoType.FOLDERS : RepoType.UNKNOWN;
    }

    private static boolean isPmx(Path file) {
        // Locale.ROOT keeps the case folding independent of the user's locale, so "Model.PMX"
        // matches as well.
        return Files.isRegularFile(file) && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pmx");
    }
}
