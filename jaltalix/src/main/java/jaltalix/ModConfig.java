/*
 * Holds the mod's user settings as public mutable fields, along with string and number constants
 * that name the allowed values and the default asset locations. normalizeSettings rewrites most
 * fields into a canonical form. It folds free-form mode strings onto the constants, merges the
 * older fields asyncWorldPipeline and rainQuality into their newer counterparts, replaces or
 * clamps bad numbers, and sends blank or legacy paths back to their defaults. The static normalize
 * and resolve helpers serve both that pass and the is/uses query methods. Those query methods
 * re-normalize the raw field on every call, so they give the same answer before and after
 * normalizeSettings. The resolve*Path helpers turn a configured directory into an absolute Path
 * under a base directory that the caller supplies.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Mod config data
 */

public class ModConfig {

    public static final boolean DEBUG_RENDER_CAMERA_DIAGNOSTICS = false;

    /**
     * Divisor used when an absolute world scale is migrated into the relative scale field, so a
     * stored 0.08 becomes a multiplier of 1.0.
     */
    public static final float ENGINE_UNIT_SCALE = 0.08F;
    public static final String STATE_TRANSFORM_ROOT = "root";
    public static final String STATE_TRANSFORM_ENTITY = "entity";
    public static final String WORLD_PIPELINE_SYNC = "sync";
    public static final String WORLD_PIPELINE_ASYNC_CPU = "async-cpu";
    public static final String WORLD_PIPELINE_ASYNC_GPU = "async-gpu";
    public static final String RENDER_MODE_LITE = "lite";
    public static final String RENDER_MODE_NPR = "npr";
    public static final String RENDER_MODE_PBR = "pbr";
    public static final String RAIN_QUALITY_FAST = "fast";
    public static final String RAIN_QUALITY_ULTRA = "ultra";
    public static final int AUTO_SWITCH_OFF = 0;
    public static final int AUTO_SWITCH_RESET = 1;
    public static final int AUTO_SWITCH_HOLD = 2;
    public static final String SHADOW_MODE_OFF = "off";
    public static final String SHADOW_MODE_SIMPLIFIED = "simplified";
    public static final String SHADOW_MODE_NATIVE = "native";
    public static final String PIPELINE_FLOW_BASE = "base";
    public static final String PIPELINE_FLOW_FULL = "full";
    /**
     * Result for null or unrecognized flow profiles; PIPELINE_FLOW_MM on the next line is only
     * another name for full.
     */
    public static final String PIPELINE_FLOW_DEFAULT = PIPELINE_FLOW_BASE;
    public static final String PIPELINE_FLOW_MM = PIPELINE_FLOW_FULL;
    /**
     * normalizeSettings clamps the distance to [MIN, MAX], but a non-positive or non-finite
     * distance resets to this default rather than to MIN; rotation is clamped to plus or minus
     * ROTATION_MAX.
     */
    public static final float THIRD_PERSON_CAMERA_DISTANCE_DEFAULT = 1.0F;
    public static final float THIRD_PERSON_CAMERA_DISTANCE_MIN = 0.3F;
    public static final float THIRD_PERSON_CAMERA_DISTANCE_MAX = 2.0F;
    public static final float THIRD_PERSON_CAMERA_ROTATION_DEFAULT = 0.0F;
    public static final float THIRD_PERSON_CAMERA_ROTATION_MAX = 60.0F;
    /**
     * All defaults below are relative paths, so resolveAssetPath places them under the caller's
     * base directory.
     */
    public static final String DEFAULT_RUNTIME_ASSET_ROOT = "mods/JaltaLix";
    public static final String DEFAULT_MODEL_REPO_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/pmxModels";
    public static final String DEFAULT_MMDB3_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/mmdb3/database.mmdb3";
    public static final String DEFAULT_MOTION_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/motions";
    public static final String DEFAULT_EQUIPMENT_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/equipments";
    public static final String DEFAULT_BGM_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/bgms";
    public static final String DEFAULT_PBR_MATERIALS_PATH = DEFAULT_RUNTIME_ASSET_ROOT + "/PBR_materials";

    /**
     * normalizeSettings does not touch this field, so a null value stays null.
     */
    public String pmxPath = "";
    public String mmdb3Path = DEFAULT_MMDB3_PATH;
    public String modelRepoPath = DEFAULT_MODEL_REPO_PATH;
    public String motionPath = DEFAULT_MOTION_PATH;
    public String equipmentPath = DEFAULT_EQUIPMENT_PATH;
    public String bgmPath = DEFAULT_BGM_PATH;
    public String pbrMaterialsPath = DEFAULT_PBR_MATERIALS_PATH;
    public String playbackBgmPath = "";
    public float playbackBgmDelaySeconds = 0.0f;
    public float scale = ENGINE_UNIT_SCALE;
    /**
     * Null marks a config whose scale still holds an absolute world scale; normalizeSettings
     * converts it once and then sets TRUE, so a later pass does not divide a second time.
     */
    public Boolean scaleUsesWorldScale = null;
    public boolean physicsEnabled = true;
    /**
     * applyPhysicsQualityPreset overwrites these three values during normalizeSettings, so any
     * hand-set value that disagrees with physicsQuality is lost on the next pass.
     */
    public int physicsSolverIterations = 20;
    public int physicsFrequencyDivisor = 1;
    public int physicsMaxSubsteps = 8;
    public static final String PHYSICS_QUALITY_HIGH = "high";
    public static final String PHYSICS_QUALITY_MEDIUM = "medium";
    public static final String PHYSICS_QUALITY_LOW = "low";
    /**
     * Null or blank lets normalizeSettings choose medium for an async world pipeline and high
     * otherwise.
     */
    public String physicsQuality = null;
    /**
     * Older switch that is read only when worldPipelineMode is null or blank; TRUE then selects
     * async-gpu, and null or FALSE selects sync.
     */
    public Boolean asyncWorldPipeline = null;
    public String worldPipelineMode = WORLD_PIPELINE_SYNC;
    public String renderMode = RENDER_MODE_LITE;
    public String pipelineFlowProfile = null;
    public Boolean rainEnabled = null;
    /**
     * Older field that normalizeSettings folds into rainEnabled and then sets to null.
     */
    public String rainQuality = null;
    public boolean firstPerson = false;
    /**
     * Only a case-insensitive "entity" survives normalization; null or any other text becomes
     * root.
     */
    public String stateTransformMode = STATE_TRANSFORM_ENTITY;
    public boolean autoBattle = true;
    public int autoSwitchMode = AUTO_SWITCH_RESET;
    public String shadowMode = SHADOW_MODE_NATIVE;
    public float battleResetTicks = 100.0f;
    public boolean invertBodyPitch = true;
    public boolean invertNonBattleHeadPitch = true;
    public float thirdPersonCameraDistance = THIRD_PERSON_CAMERA_DISTANCE_DEFAULT;
    public float thirdPersonCameraRotation = THIRD_PERSON_CAMERA_ROTATION_DEFAULT;
    /**
     * Normalization drops null and blank entries and removes duplicates while keeping first-seen
     * order, for example ["a", "", "a", null, "b"] becomes ["a", "b"]; entries are not trimmed.
     */
    public List<String> acceptedModelCommentFingerprints = new ArrayList<>();

    /**
     * Order matters here: the pipeline mode is resolved before physicsQuality is defaulted,
     * because that default depends on whether the pipeline is async. The preset is applied after
     * physicsQuality is settled.
     */
    public final void normalizeSettings() {
        this.worldPipelineMode = resolveWorldPipelineMode(this.worldPipelineMode, this.asyncWorldPipeline);
        this.renderMode = normalizeRenderMode(this.renderMode);
        this.pipelineFlowProfile = normalizePipelineFlowProfile(this.pipelineFlowProfile);
        // Once rain is resolved into the Boolean field, rainQuality is cleared so that it no
        // longer influences isRainActive.
        this.rainEnabled = resolveRainEnabled(this.rainEnabled, this.rainQuality);
        this.rainQuality = null;
        this.stateTransformMode = normalizeStateTransformMode(this.stateTransformMode);
        this.autoSwitchMode = normalizeAutoSwitchMode(this.autoSwitchMode);
        this.shadowMode = normalizeShadowMode(this.shadowMode);
        if (this.physicsQuality == null || this.physicsQuality.isBlank()) {
            // usesAsyncWorldPipeline re-resolves the pipeline mode that was just written, so
            // async-cpu or async-gpu yields medium and sync yields high.
            this.physicsQuality = this.usesAsyncWorldPipeline() ? PHYSICS_QUALITY_MEDIUM : PHYSICS_QUALITY_HIGH;
        } else {
            this.physicsQuality = normalizePhysicsQuality(this.physicsQuality);
        }
        this.applyPhysicsQualityPreset();
        // One-time migration from an absolute world scale to a multiplier of ENGINE_UNIT_SCALE.
        // For example, 0.16 becomes 2.0 and 0.08 becomes 1.0, while 0, a negative value or NaN
        // falls back to 0.08 and so becomes 1.0.
        if (this.scaleUsesWorldScale == null) {
            float legacyWorldScale = Float.isFinite(this.scale) && this.scale > 0.0f ? this.scale : ENGINE_UNIT_SCALE;
            this.scale = legacyWorldScale / ENGINE_UNIT_SCALE;
            this.scaleUsesWorldScale = Boolean.TRUE;
        }
        // Guards configs that were already migrated: a stored non-positive or non-finite
        // multiplier becomes 1.0.
        if (!Float.isFinite(this.scale) || this.scale <= 0.0f) {
            this.scale = 1.0f;
        }
        // Zero is kept; only negative or non-finite tick counts reset to 100.
        if (!Float.isFinite(this.battleResetTicks) || this.battleResetTicks < 0.0f) {
            this.battleResetTicks = 100.0f;
        }
        // Each listed legacy spelling is matched case-insensitively after backslashes become
        // forward slashes, so "csmAssets\motions" maps to the default motion folder.
        this.modelRepoPath = resolveConfiguredPath(this.modelRepoPath, DEFAULT_MODEL_REPO_PATH, "csmAssets");
        this.mmdb3Path = resolveConfiguredPath(this.mmdb3Path, DEFAULT_MMDB3_PATH);
        this.motionPath = resolveConfiguredPath(this.motionPath, DEFAULT_MOTION_PATH, "csmAssets/motions");
        this.equipmentPath = resolveConfiguredPath(this.equipmentPath, DEFAULT_EQUIPMENT_PATH, "csmAssets/equipment", "csmAssets/equipments");
        this.pbrMaterialsPath = resolveConfiguredPath(this.pbrMaterialsPath, DEFAULT_PBR_MATERIALS_PATH,
            "csmAssets/PBR_materials", "D:/JaltaLixModProject/csmAssets/PBR_materials",
            "D:\\JaltaLixModProject\\csmAssets\\PBR_materials");
        // For example, 5.0 clamps to 2.0 and 0.1 clamps to 0.3, but 0 or -1 resets to 1.0.
        if (!Float.isFinite(this.thirdPersonCameraDistance) || this.thirdPersonCameraDistance <= 0.0f) {
            this.thirdPersonCameraDistance = THIRD_PERSON_CAMERA_DISTANCE_DEFAULT;
        } else {
            this.thirdPersonCameraDistance = Math.max(THIRD_PERSON_CAMERA_DISTANCE_MIN,
                Math.min(THIRD_PERSON_CAMERA_DISTANCE_MAX, this.thirdPersonCameraDistance));
        }
        // For example, 75 clamps to 60 and -90 clamps to -60; NaN or infinity resets to 0.
        if (!Float.isFinite(this.thirdPersonCameraRotation)) {
            this.thirdPersonCameraRotation = THIRD_PERSON_CAMERA_ROTATION_DEFAULT;
        } else {
            this.thirdPersonCameraRotation = Math.max(-THIRD_PERSON_CAMERA_ROTATION_MAX,
                Math.min(THIRD_PERSON_CAMERA_ROTATION_MAX, this.thirdPersonCameraRotation));
        }
        if (this.acceptedModelCommentFingerprints == null) {
            this.acceptedModelCommentFingerprints = new ArrayList<>();
        } else {
            // A LinkedHashSet removes duplicates while keeping insertion order, and the field is
            // then replaced with a fresh ArrayList.
            LinkedHashSet<String> normalized = new LinkedHashSet<>();
            for (String fingerprint : this.acceptedModelCommentFingerprints) {
                if (fingerprint != null && !fingerprint.isBlank()) {
                    normalized.add(fingerprint);
                }
            }
            this.acceptedModelCommentFingerprints = new ArrayList<>(normalized);
        }
        if (this.playbackBgmPath == null) {
            this.playbackBgmPath = "";
        }
        if (!Float.isFinite(this.playbackBgmDelaySeconds)) {
            this.playbackBgmDelaySeconds = 0.0f;
        }
        // The bgm path is resolved the same way as the other asset paths, with its own single
        // legacy spelling.
        this.bgmPath = resolveConfiguredPath(this.bgmPath, DEFAULT_BGM_PATH, "csmAssets/bgm");
    }

    /**
     * Trims the value and turns backslashes into forward slashes. A blank result or a legacy match
     * returns defaultPath unchanged; otherwise the normalized configured path is returned.
     */
    private static String resolveConfiguredPath(String configuredPath, String defaultPath, String... legacyPaths) {
        String normalizedPath = normalizePath(configuredPath);
        if (normalizedPath.isBlank()) {
            return defaultPath;
        }
        for (String legacyPath : legacyPaths) {
            if (normalizedPath.equalsIgnoreCase(normalizePath(legacyPath))) {
                return defaultPath;
            }
        }
        return normalizedPath;
    }

    /**
     * Null becomes "", which callers treat as blank and so as "use the default".
     */
    public static String normalizePath(String value) {
        return value == null ? "" : value.trim().replace('\\', '/');
    }

    /**
     * Passes no legacy paths, so only a blank value falls back to the default. A relative result
     * is resolved against basePath, then dot segments are removed and the path is made absolute;
     * for example, base /game with "mods/JaltaLix/bgms" gives /game/mods/JaltaLix/bgms. Path.of
     * throws InvalidPathException for strings the file system cannot parse.
     */
    public static Path resolveAssetPath(Path basePath, String configuredPath, String defaultPath) {
        Path resolved = Path.of(resolveConfiguredPath(configuredPath, defaultPath));
        if (!resolved.isAbsolute()) {
            resolved = basePath.resolve(resolved);
        }
        return resolved.normalize().toAbsolutePath();
    }

    /**
     * A null config yields the default location under basePath; the sibling methods below follow
     * the same pattern for their own fields.
     */
    public static Path resolveModelRepoPath(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.modelRepoPath, DEFAULT_MODEL_REPO_PATH);
    }

    public static Path resolveMotionPath(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.motionPath, DEFAULT_MOTION_PATH);
    }

    public static Path resolveEquipmentPath(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.equipmentPath, DEFAULT_EQUIPMENT_PATH);
    }

    public static Path resolveBgmPath(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.bgmPath, DEFAULT_BGM_PATH);
    }

    public static Path resolvePbrMaterialsPath(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.pbrMaterialsPath, DEFAULT_PBR_MATERIALS_PATH);
    }

    public static Path resolveMmdb3Path(Path basePath, ModConfig config) {
        return resolveAssetPath(basePath, config == null ? null : config.mmdb3Path, DEFAULT_MMDB3_PATH);
    }

    public static String normalizeStateTransformMode(String mode) {
        if (STATE_TRANSFORM_ENTITY.equalsIgnoreCase(mode)) {
            return STATE_TRANSFORM_ENTITY;
        }
        return STATE_TRANSFORM_ROOT;
    }

    /**
     * Matching is case-insensitive, and null or any unrecognized text becomes sync.
     */
    public static String normalizeWorldPipelineMode(String mode) {
        if (WORLD_PIPELINE_ASYNC_CPU.equalsIgnoreCase(mode)) {
            return WORLD_PIPELINE_ASYNC_CPU;
        } else if (WORLD_PIPELINE_ASYNC_GPU.equalsIgnoreCase(mode)) {
            return WORLD_PIPELINE_ASYNC_GPU;
        }
        return WORLD_PIPELINE_SYNC;
    }

    /**
     * A non-blank mode always wins over the older Boolean. Because worldPipelineMode defaults to
     * "sync", the Boolean only takes effect when the mode field holds null or blank.
     */
    private static String resolveWorldPipelineMode(String mode, Boolean asyncWorldPipeline) {
        if (mode != null && !mode.isBlank()) {
            return normalizeWorldPipelineMode(mode);
        } else if (Boolean.TRUE.equals(asyncWorldPipeline)) {
            return WORLD_PIPELINE_ASYNC_GPU;
        }
        return WORLD_PIPELINE_SYNC;
    }

    /**
     * "pmxstyle" is accepted as an alias for npr; null or anything unrecognized becomes lite.
     */
    public static String normalizeRenderMode(String mode) {
        if (RENDER_MODE_NPR.equalsIgnoreCase(mode) || "pmxstyle".equalsIgnoreCase(mode)) {
            return RENDER_MODE_NPR;
        } else if (RENDER_MODE_PBR.equalsIgnoreCase(mode)) {
            return RENDER_MODE_PBR;
        }
        return RENDER_MODE_LITE;
    }

    /**
     * no-mm, nomm and fk map to base, and motionmatching maps to full; null or unknown text takes
     * the default, base.
     */
    public static String normalizePipelineFlowProfile(String profile) {
        if (PIPELINE_FLOW_BASE.equalsIgnoreCase(profile)
                || "no-mm".equalsIgnoreCase(profile)
                || "nomm".equalsIgnoreCase(profile)
                || "fk".equalsIgnoreCase(profile)) {
            return PIPELINE_FLOW_BASE;
        } else if (PIPELINE_FLOW_FULL.equalsIgnoreCase(profile)
                || "motionmatching".equalsIgnoreCase(profile)) {
            return PIPELINE_FLOW_FULL;
        }
        return PIPELINE_FLOW_DEFAULT;
    }

    /**
     * An explicit Boolean wins. Otherwise a missing quality means rain is on, and only off, false,
     * disabled or none (trimmed, any case) turn it off, so "fast" and "ultra" both yield true.
     */
    private static boolean resolveRainEnabled(Boolean rainEnabled, String rainQuality) {
        if (rainEnabled != null) {
            return rainEnabled;
        } else if (rainQuality == null || rainQuality.isBlank()) {
            return true;
        }
        String normalized = rainQuality.trim();
        return !"off".equalsIgnoreCase(normalized)
            && !"false".equalsIgnoreCase(normalized)
            && !"disabled".equalsIgnoreCase(normalized)
            && !"none".equalsIgnoreCase(normalized);
    }

    /**
     * Clamps to the three known values, for example -3 becomes 0, 5 becomes 2 and 1 stays 1.
     */
    public static int normalizeAutoSwitchMode(int mode) {
        if (mode <= AUTO_SWITCH_OFF) {
            return AUTO_SWITCH_OFF;
        } else if (mode >= AUTO_SWITCH_HOLD) {
            return AUTO_SWITCH_HOLD;
        }
        return AUTO_SWITCH_RESET;
    }

    public static String normalizeShadowMode(String mode) {
        if (SHADOW_MODE_OFF.equalsIgnoreCase(mode)) {
            return SHADOW_MODE_OFF;
        } else if (SHADOW_MODE_SIMPLIFIED.equalsIgnoreCase(mode)) {
            return SHADOW_MODE_SIMPLIFIED;
        }
        return SHADOW_MODE_NATIVE;
    }

    /**
     * Normalizes on each call, so a null or unknown stateTransformMode counts as root even before
     * normalizeSettings runs.
     */
    public final boolean isRootTransform() {
        return STATE_TRANSFORM_ROOT.equals(normalizeStateTransformMode(stateTransformMode));
    }

    private boolean usesRootTransform() {
        return this.isRootTransform();
    }

    private boolean usesEntityTransform() {
        return STATE_TRANSFORM_ENTITY.equals(normalizeStateTransformMode(stateTransformMode));
    }

    /**
     * A tolerance of 0.0001 keeps float rounding of the stored default from counting as a user
     * override.
     */
    private boolean hasCameraOverride() {
        return Math.abs(this.thirdPersonCameraDistance - THIRD_PERSON_CAMERA_DISTANCE_DEFAULT) > 0.0001f
            || Math.abs(this.thirdPersonCameraRotation) > 0.0001f;
    }

    /**
     * Matching is case-insensitive, and null or unknown quality gets the high preset (20, 1, 8),
     * the same values as the field initializers. The frequency divisor is 1 in all three presets.
     */
    public final void applyPhysicsQualityPreset() {
        if (PHYSICS_QUALITY_MEDIUM.equalsIgnoreCase(physicsQuality)) {
            physicsSolverIterations = 10;
            physicsFrequencyDivisor = 1;
            physicsMaxSubsteps = 2;
        } else if (PHYSICS_QUALITY_LOW.equalsIgnoreCase(physicsQuality)) {
            physicsSolverIterations = 5;
            physicsFrequencyDivisor = 1;
            physicsMaxSubsteps = 1;
        } else {
            physicsSolverIterations = 20;
            physicsFrequencyDivisor = 1;
            physicsMaxSubsteps = 8;
        }
    }

    /**
     * Null or unrecognized text becomes high, which is the same fallback that
     * applyPhysicsQualityPreset uses.
     */
    public static String normalizePhysicsQuality(String quality) {
        if (PHYSICS_QUALITY_MEDIUM.equalsIgnoreCase(quality)) {
            return PHYSICS_QUALITY_MEDIUM;
        } else if (PHYSICS_QUALITY_LOW.equalsIgnoreCase(quality)) {
            return PHYSICS_QUALITY_LOW;
        }
        return PHYSICS_QUALITY_HIGH;
    }

    /**
     * Resolves from the raw fields on each call, so it gives the correct answer even before
     * worldPipelineMode has been normalized.
     */
    private boolean usesAsyncWorldPipeline() {
        return !WORLD_PIPELINE_SYNC.equals(resolveWorldPipelineMode(worldPipelineMode, asyncWorldPipeline));
    }

    private boolean usesAsyncGpuPipeline() {
        return WORLD_PIPELINE_ASYNC_GPU.equals(resolveWorldPipelineMode(worldPipelineMode, asyncWorldPipeline));
    }

    /**
     * Delegates to the same resolution that normalizeSettings uses, so the result does not change
     * when normalizeSettings clears rainQuality.
     */
    public final boolean isRainActive() {
        return resolveRainEnabled(rainEnabled, rainQuality);
    }

    private boolean usesFullPipelineFlow() {
        return PIPELINE_FLOW_FULL.equals(normalizePipelineFlowProfile(pipelineFlowProfile));
    }

    private boolean usesSimplifiedShadow() {
        return SHADOW_MODE_SIMPLIFIED.equals(normalizeShadowMode(shadowMode));
    }

    private boolean usesNativeShadow() {
        return SHADOW_MODE_NATIVE.equals(normalizeShadowMode(shadowMode));
    }

    /**
     * Copies every field and gives the copy its own fingerprint list, then normalizes the copy.
     * Because scaleUsesWorldScale is copied, an already-migrated scale is not divided a second
     * time.
     */
    private ModConfig copy() {
        ModConfig copy = new ModConfig();
        copy.pmxPath = this.pmxPath;
        copy.mmdb3Path = this.mmdb3Path;
        copy.modelRepoPath = this.modelRepoPath;
        copy.motionPath = this.motionPath;
        copy.equipmentPath = this.equipmentPath;
        copy.bgmPath = this.bgmPath;
        copy.pbrMaterialsPath = this.pbrMaterialsPath;
        copy.playbackBgmPath = this.playbackBgmPath;
        copy.playbackBgmDelaySeconds = this.playbackBgmDelaySeconds;
        copy.scale = this.scale;
        copy.scaleUsesWorldScale = this.scaleUsesWorldScale;
        copy.physicsEnabled = this.physicsEnabled;
        copy.physicsSolverIterations = this.physicsSolverIterations;
        copy.physicsFrequencyDivisor = this.physicsFrequencyDivisor;
        copy.physicsMaxSubsteps = this.physicsMaxSubsteps;
        copy.physicsQuality = this.physicsQuality;
        copy.asyncWorldPipeline = this.asyncWorldPipeline;
        copy.worldPipelineMode = this.worldPipelineMode;
        copy.renderMode = this.renderMode;
        copy.pipelineFlowProfile = this.pipelineFlowProfile;
        copy.rainEnabled = this.rainEnabled;
        copy.rainQuality = this.rainQuality;
        copy.firstPerson = this.firstPerson;
        copy.stateTransformMode = this.stateTransformMode;
        copy.autoBattle = this.autoBattle;
        copy.autoSwitchMode = this.autoSwitchMode;
        copy.shadowMode = this.shadowMode;
        copy.battleResetTicks = this.battleResetTicks;
        copy.invertBodyPitch = this.invertBodyPitch;
        copy.invertNonBattleHeadPitch = this.invertNonBattleHeadPitch;
        copy.thirdPersonCameraDistance = this.thirdPersonCameraDistance;
        copy.thirdPersonCameraRotation = this.thirdPersonCameraRotation;
        copy.acceptedModelCommentFingerprints = new ArrayList<>(this.acceptedModelCommentFingerprints);
        copy.normalizeSettings();
        return copy;
    }
}
