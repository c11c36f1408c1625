/*
 * Maps each of the mod's configuration files to a canonical path inside a jaltalix subfolder of
 * the given config directory, and tries to make that path hold content before callers read it. The
 * resolve methods first seed the file from a bundled classpath default. If the file still does not
 * exist, they copy the first existing fallback: the same name directly in the config directory, a
 * dev source file for the full profile, or a copy found in run folders under the enclosing project
 * root. Profiles that normalize to "full" select a _full-suffixed variant of the animation,
 * pipeline and pipeline layout files. The returned path may not exist when no source was found.
 */
package jaltalix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {
    private static final String MOD_ID = "jaltalix";
    /**
     * Classpath folder that holds the bundled defaults; the leading slash makes
     * getResourceAsStream look it up from the classpath root rather than from this class's
     * package, e.g. "/jaltalix-default-config/jaltalix.json".
     */
    private static final String DEFAULT_CONFIG_PATH = "/jaltalix-default-config/";
    /**
     * The same default folder as a relative source-tree path; it is only used after being resolved
     * against a root found by findProjectRoot.
     */
    private static final Path DEFAULT_CONFIG_DIR = Paths.get("common", "src", "main", "resources", "jaltalix-default-config");
    private static final String CONFIG_FILE = "jaltalix.json";
    private static final String MODEL_REGISTRY_FILE = "csm_model_registry.json";
    private static final String ANIMATION_FILE = "animation.json";
    private static final String ANIMATION_FULL_FILE = "animation_full.json";
    private static final String ANIMATION_LAYOUT_FILE = "jaltalix_anim_layout.properties";
    private static final String DEBUG_FILE = "jaltalix_debug.properties";
    private static final String PIPELINE_FILE = "pipeline.graph";
    private static final String PIPELINE_FULL_FILE = "pipeline_full.graph";
    private static final String PIPELINE_LAYOUT_FILE = "pipeline_layout.json";
    private static final String PIPELINE_LAYOUT_FULL_FILE = "pipeline_layout_full.json";
    /**
     * Fixed absolute path returned by getDevAnimationFile and tried as the first fallback source
     * for the full animation profile; it is only read if it exists.
     */
    private static final Path DEV_ANIMATION_FILE = Paths.get("D:\\JaltaLixModProject\\csmAssets\\animation.json");

    private ConfigPaths() {
    }

    /**
     * Canonical files live one level below configDir, in a folder named after MOD_ID; files with
     * the same names directly in configDir count as an older location.
     */
    private static Path modConfigDir(Path configDir) {
        return configDir.resolve(MOD_ID);
    }

    public static Path getConfigFile(Path configDir) {
        return modConfigDir(configDir).resolve(CONFIG_FILE);
    }

    private static Path getRootConfigFile(Path configDir) {
        return configDir.resolve(CONFIG_FILE);
    }

    /**
     * Seeding runs before migration, so when the bundled jaltalix.json resource exists the
     * canonical file is created from it and the root and project fallbacks are never consulted.
     */
    public static Path resolveConfigFile(Path configDir) {
        Path modFile = getConfigFile(configDir);
        seedDefaultConfig(modFile, CONFIG_FILE);
        return migrateConfigFile(modFile, getRootConfigFile(configDir), findExistingLegacyFile(configDir, CONFIG_FILE));
    }

    public static Path findLegacyConfigFile(Path configDir) {
        return findExistingLegacyFile(configDir, CONFIG_FILE);
    }

    public static Path getModelRegistryFile(Path configDir) {
        return modConfigDir(configDir).resolve(MODEL_REGISTRY_FILE);
    }

    private static Path getRootModelRegistryFile(Path configDir) {
        return configDir.resolve(MODEL_REGISTRY_FILE);
    }

    /**
     * Unlike the other resolve methods this one seeds no bundled default, so only a root-level or
     * project copy can fill a missing canonical registry file.
     */
    public static Path resolveModelRegistryFile(Path configDir) {
        Path modFile = getModelRegistryFile(configDir);
        return migrateConfigFile(modFile, getRootModelRegistryFile(configDir),
                findExistingLegacyFile(configDir, MODEL_REGISTRY_FILE));
    }

    public static Path findLegacyModelRegistryFile(Path configDir) {
        return findExistingLegacyFile(configDir, MODEL_REGISTRY_FILE);
    }

    private static Path getDefaultAnimationFile(Path configDir) {
        return getAnimationFile(configDir, "base");
    }

    /**
     * The profile is normalized inside toFullVariantName, so any value that normalizes to "full"
     * yields animation_full.json and every other value yields animation.json.
     */
    public static Path getAnimationFile(Path configDir, String flowProfile) {
        String packagedName = toFullVariantName(ANIMATION_FILE, flowProfile);
        return modConfigDir(configDir).resolve(packagedName);
    }

    public static Path getDevAnimationFile() {
        return DEV_ANIMATION_FILE;
    }

    private static Path resolveDefaultAnimationFile(Path configDir) {
        return resolveAnimationFile(configDir, "base");
    }

    /**
     * Normalizes once so that the seeded resource name, the canonical path and the legacy lookup
     * all agree. For "full" the fallbacks run in order: DEV_ANIMATION_FILE, then a run-folder copy
     * of animation_full.json; other profiles have no root-level fallback.
     */
    private static Path resolveAnimationFile(Path configDir, String flowProfile) {
        String resolvedFlowProfile = ModConfig.normalizePipelineFlowProfile(flowProfile);
        String packagedName = toFullVariantName(ANIMATION_FILE, resolvedFlowProfile);
        Path modFile = getAnimationFile(configDir, resolvedFlowProfile);
        seedDefaultConfig(modFile, packagedName);
        if ("full".equals(resolvedFlowProfile)) {
            return migrateConfigFile(modFile, DEV_ANIMATION_FILE, findLegacyAnimationFile(configDir, resolvedFlowProfile));
        }
        return migrateConfigFile(modFile, findLegacyAnimationFile(configDir, resolvedFlowProfile));
    }

    /**
     * Prefers the animation file inside the project's source resources, so edits there take effect
     * without any copy; the seeded or migrated config copy is used only when there is no project
     * root or that file is missing.
     */
    public static Path locateAnimationFile(Path configDir, String flowProfile) {
        Path devAnimation = findDevAnimationFile(configDir, flowProfile);
        if (devAnimation != null) {
            return devAnimation;
        }
        return resolveAnimationFile(configDir, flowProfile);
    }

    public static Path findDevAnimationFile(Path configDir, String flowProfile) {
        Path projectRoot = findProjectRoot(configDir);
        if (projectRoot == null) {
            return null;
        }
        // E.g. projectRoot /p with profile full gives
        // /p/common/src/main/resources/jaltalix-default-config/animation_full.json, made absolute
        // and normalized.
        Path bundledDefault = projectRoot.resolve(DEFAULT_CONFIG_DIR).resolve(toFullVariantName(ANIMATION_FILE, flowProfile)).toAbsolutePath().normalize();
        return Files.exists(bundledDefault) ? bundledDefault : null;
    }

    private static Path findLegacyDefaultAnimationFile(Path configDir) {
        return findLegacyAnimationFile(configDir, "base");
    }

    public static Path findLegacyAnimationFile(Path configDir, String flowProfile) {
        return findExistingLegacyFile(configDir, toFullVariantName(ANIMATION_FILE, flowProfile));
    }

    public static Path getAnimationLayoutFile(Path configDir) {
        return modConfigDir(configDir).resolve(ANIMATION_LAYOUT_FILE);
    }

    private static Path getRootAnimationLayoutFile(Path configDir) {
        return configDir.resolve(ANIMATION_LAYOUT_FILE);
    }

    public static Path resolveAnimationLayoutFile(Path configDir) {
        Path modFile = getAnimationLayoutFile(configDir);
        seedDefaultConfig(modFile, ANIMATION_LAYOUT_FILE);
        return migrateConfigFile(modFile, getRootAnimationLayoutFile(configDir),
                findExistingLegacyFile(configDir, ANIMATION_LAYOUT_FILE));
    }

    private static Path findLegacyAnimationLayoutFile(Path configDir) {
        return findExistingLegacyFile(configDir, ANIMATION_LAYOUT_FILE);
    }

    public static Path getDebugFile(Path configDir) {
        return modConfigDir(configDir).resolve(DEBUG_FILE);
    }

    private static Path getRootDebugFile(Path configDir) {
        return configDir.resolve(DEBUG_FILE);
    }

    public static Path resolveDebugFile(Path configDir) {
        Path modFile = getDebugFile(configDir);
        seedDefaultConfig(modFile, DEBUG_FILE);
        return migrateConfigFile(modFile, getRootDebugFile(configDir),
                findExistingLegacyFile(configDir, DEBUG_FILE));
    }

    private static Path findLegacyDebugFile(Path configDir) {
        return findExistingLegacyFile(configDir, DEBUG_FILE);
    }

    private static Path getDefaultPipelineFile(Path configDir) {
        return getPipelineFile(configDir, "base");
    }

    public static Path getPipelineFile(Path configDir, String flowProfile) {
        String packagedName = toFullVariantName(PIPELINE_FILE, flowProfile);
        return modConfigDir(configDir).resolve(packagedName);
    }

    /**
     * Points at the unsuffixed pipeline.graph under csmAssets/graphs whatever the profile;
     * resolvePipelineFile uses it only as a source for the full variant.
     */
    public static Path getDevPipelineGraph(Path projectRoot) {
        return projectRoot.resolve("csmAssets").resolve("graphs").resolve(PIPELINE_FILE);
    }

    private static Path resolveDefaultPipelineFile(Path configDir, Path projectRoot) {
        return resolvePipelineFile(configDir, projectRoot, "base");
    }

    /**
     * Follows the same seed-then-migrate order as resolveAnimationFile. For "full",
     * csmAssets/graphs/pipeline.graph is copied to pipeline_full.graph before any run-folder copy
     * is tried, so the project graph wins when both exist.
     */
    public static Path resolvePipelineFile(Path configDir, Path projectRoot, String flowProfile) {
        String resolvedFlowProfile = ModConfig.normalizePipelineFlowProfile(flowProfile);
        String packagedName = toFullVariantName(PIPELINE_FILE, resolvedFlowProfile);
        Path modFile = getPipelineFile(configDir, resolvedFlowProfile);
        seedDefaultConfig(modFile, packagedName);
        if ("full".equals(resolvedFlowProfile)) {
            return migrateConfigFile(modFile, getDevPipelineGraph(projectRoot), findLegacyPipelineFile(configDir, resolvedFlowProfile));
        }
        return migrateConfigFile(modFile, findLegacyPipelineFile(configDir, resolvedFlowProfile));
    }

    private static Path findLegacyDefaultPipelineFile(Path configDir) {
        return findLegacyPipelineFile(configDir, "base");
    }

    public static Path findLegacyPipelineFile(Path configDir, String flowProfile) {
        return findExistingLegacyFile(configDir, toFullVariantName(PIPELINE_FILE, flowProfile));
    }

    private static Path getDefaultPipelineLayoutFile(Path configDir) {
        return getPipelineLayoutFile(configDir, "base");
    }

    public static Path getPipelineLayoutFile(Path configDir, String flowProfile) {
        String packagedName = toFullVariantName(PIPELINE_LAYOUT_FILE, flowProfile);
        return modConfigDir(configDir).resolve(packagedName);
    }

    public static Path getDevPipelineLayout(Path projectRoot) {
        return projectRoot.resolve("csmAssets").resolve("graphs").resolve(PIPELINE_LAYOUT_FILE);
    }

    private static Path resolveDefaultPipelineLayoutFile(Path configDir, Path projectRoot) {
        return resolvePipelineLayoutFile(configDir, projectRoot, "base");
    }

    /**
     * Mirrors resolvePipelineFile for the layout file. It seeds from the bundled layout variant
     * first, then for "full" tries the project's csmAssets/graphs/pipeline_layout.json, then
     * run-folder copies.
     */
    public static Path resolvePipelineLayoutFile(Path configDir, Path projectRoot, String flowProfile) {
        String resolvedFlowProfile = ModConfig.normalizePipelineFlowProfile(flowProfile);
        String packagedName = toFullVariantName(PIPELINE_LAYOUT_FILE, resolvedFlowProfile);
        Path modFile = getPipelineLayoutFile(configDir, resolvedFlowProfile);
        seedDefaultConfig(modFile, packagedName);
        if ("full".equals(resolvedFlowProfile)) {
            return migrateConfigFile(modFile, getDevPipelineLayout(projectRoot), findLegacyPipelineLayoutFile(configDir, resolvedFlowProfile));
        }
        return migrateConfigFile(modFile, findLegacyPipelineLayoutFile(configDir, resolvedFlowProfile));
    }

    private static Path findLegacyDefaultPipelineLayoutFile(Path configDir) {
        return findLegacyPipelineLayoutFile(configDir, "base");
    }

    public static Path findLegacyPipelineLayoutFile(Path configDir, String flowProfile) {
        return findExistingLegacyFile(configDir, toFullVariantName(PIPELINE_LAYOUT_FILE, flowProfile));
    }

    private static Path migrateFromFallback(Path modFile, Path legacyFile) {
        return migrateConfigFile(modFile, legacyFile);
    }

    /**
     * Never overwrites: an existing canonical file is returned untouched. Otherwise fallbacks are
     * tried in argument order, and the first that exists is copied, with parent folders created as
     * needed. Null entries, entries equal to the canonical path and missing files are skipped, so
     * callers can pass lookups that found nothing.
     */
    private static Path migrateConfigFile(Path canonicalFile, Path... fallbackFiles) {
        if (Files.exists(canonicalFile)) {
            return canonicalFile;
        }
        for (Path legacy : fallbackFiles) {
            if (legacy == null || canonicalFile.equals(legacy) || !Files.exists(legacy)) {
                continue;
            }
            try {
                Path parent = canonicalFile.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.copy(legacy, canonicalFile);
                System.out.println("[JaltaLix] Migrated config file to: " + canonicalFile);
                return canonicalFile;
            } catch (IOException e) {
                System.err.println("[JaltaLix] Failed to migrate config file from " + legacy + " to "
                        + canonicalFile + ": " + e.getMessage());
                // Returning the source path on failure lets the caller still read the old content;
                // later fallbacks are not tried.
                return legacy;
            }
        }
        // No source was found, so the canonical path is returned even though it does not exist.
        return canonicalFile;
    }

    private static void seedDefaultConfig(Path target, String resourceName) {
        // Skipping an existing target means the bundled default never replaces a file that is
        // already there.
        if (target == null || resourceName == null || resourceName.isBlank() || Files.exists(target)) {
            return;
        }
        try (InputStream in = ConfigPaths.class.getResourceAsStream(DEFAULT_CONFIG_PATH + resourceName)) {
            // A missing resource is not an error; the target stays absent and migration may still
            // fill it.
            if (in == null) {
                return;
            }
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Without a replace option this copy throws if the target appeared after the existence
            // check; like any other I/O failure, that is only logged.
            Files.copy(in, target);
            System.out.println("[JaltaLix] Seeded bundled config default to: " + target);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to seed bundled config default " + resourceName + " to "
                    + target + ": " + e.getMessage());
        }
    }

    /**
     * Looks for old copies only when configDir sits inside a project checkout; otherwise it
     * returns null, which migrateConfigFile skips.
     */
    private static Path findExistingLegacyFile(Path configDir, String fileName) {
        Path projectRoot = findProjectRoot(configDir);
        if (projectRoot == null) {
            return null;
        }
        Path modFile = modConfigDir(configDir).resolve(fileName).toAbsolutePath().normalize();
        Path rootFile = configDir.resolve(fileName).toAbsolutePath().normalize();
        // Candidate locations in priority order: Fabric runs/client, Fabric run, then NeoForge
        // run, each checking the jaltalix subfolder before the bare file.
        Path[] legacyPaths = new Path[] {
                projectRoot.resolve("fabric").resolve("runs").resolve("client").resolve("config").resolve(MOD_ID).resolve(fileName),
                projectRoot.resolve("fabric").resolve("runs").resolve("client").resolve(fileName),
                projectRoot.resolve("fabric").resolve("run").resolve("config").resolve(MOD_ID).resolve(fileName),
                projectRoot.resolve("fabric").resolve("run").resolve(fileName),
                projectRoot.resolve("neoforge").resolve("run").resolve("config").resolve(MOD_ID).resolve(fileName),
                projectRoot.resolve("neoforge").resolve("run").resolve(fileName)
        };
        for (Path path : legacyPaths) {
            Path absolute = path.toAbsolutePath().normalize();
            // Skips a candidate that is the canonical or root-level file itself, so a run folder
            // used as the live config directory is never reported as its own legacy copy.
            if (absolute.equals(modFile) || absolute.equals(rootFile)) {
                continue;
            }
            if (Files.exists(absolute)) {
                return absolute;
            }
        }
        return null;
    }

    /**
     * Only a profile that normalizes to "full" changes the name. The suffix goes before the last
     * dot: pipeline.graph becomes pipeline_full.graph. A name with no dot, or whose only dot comes
     * first, gets _full appended at the end.
     */
    private static String toFullVariantName(String fileName, String flowProfile) {
        if (!"full".equals(ModConfig.normalizePipelineFlowProfile(flowProfile))) {
            return fileName;
        }
        String base = fileName;
        String ext = "";
        int extIndex = fileName.lastIndexOf('.');
        if (extIndex > 0) {
            base = fileName.substring(0, extIndex);
            ext = fileName.substring(extIndex);
        }
        return base + "_full" + ext;
    }

    // Walks up to 8 directories looking for a Gradle settings file or a .git folder.
    private static Path findProjectRoot(Path configDir) {
        Path current = configDir != null ? configDir.toAbsolutePath().normalize() : null;
        // Checks configDir itself and up to seven ancestors, and stops early at the filesystem
        // root; any one of the three markers is enough, and the nearest match is returned.
        for (int i = 0; current != null && i < 8; i++, current = current.getParent()) {
            if (Files.exists(current.resolve("settings.gradle.kts")) || Files.exists(current.resolve("settings.gradle")) || Files.exists(current.resolve(".git"))) {
                return current;
            }
        }
        return null;
    }
}
