package jaltalix;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * PBR settings of one material, read from {@code <PBR folder>/<model file name>.json}: an object
 * mapping material names to objects with any of these fields (missing fields keep the defaults
 * below). Map paths are relative to the model's folder.
 */
public final class PbrMaterial {
    /**
     * Field names are the JSON keys Gson matches, so renaming a field renames its key; keys that
     * are absent keep these initial values.
     */
    public float detailStrength = 1f, roughness = 0.5f, metalness = 0f, occlusion = 1f;
    public float albedoScaleR = 1f, albedoScaleG = 1f, albedoScaleB = 1f, alpha = 1f;
    public float normalScale = 1f, normalTiling = 1f, customStrength = 1f;
    public float emissiveIntensity = 0f, emissiveR = 1f, emissiveG = 1f, emissiveB = 1f, emissiveScale = 1f;
    public float celThreshold = 0.7f, celHighlight = 0.85f, celShadow = 0.45f, celSoftness = 0.5f;
    public float celRimPower = 3f, celRimStrength = 0f;
    public int smoothnessChannel = 0, metalnessChannel = 1, occlusionChannel = 2;
    /** 0 white, 1 the albedo map (or the material texture when there is none). */
    public int albedoSource = 1;
    /** 0 none, 1 multiply by albedoScale. */
    public int albedoApplyScale = 0;
    /** 0 takes alpha from this file, 1 albedo map name, 2 material, 3 material texture name. */
    public int alphaSource = 2;
    public int shadingModel = 0, emissiveMode = 0, emissiveBlendMode = 0, emissiveSource = 0, parallaxMode = 0;
    public String detailMap, channelMap, albedoMap, normalMap, occlusionMap, emissiveMap;
    public boolean applyDiffuse = true, useRoughnessAsSpecular = false, celEnabled = true;

    private static final Gson GSON = new Gson();

    /** The PBR file of a model, or null when the folder has none. */
    static Path fileFor(Path pbrDir, Path model) {
        if (pbrDir == null) return null;
        // Drops a trailing .pmx in any case: model.PMX gives model.json, while a.pmd gives
        // a.pmd.json.
        String stem = model.getFileName().toString().replaceFirst("(?i)\\.pmx$", "");
        Path file = pbrDir.resolve(stem + ".json");
        return Files.isRegularFile(file) ? file : null;
    }

    /**
     * One entry per material (null where the file names nothing), or null when the model has no
     * PBR file.
     */
    static List<PbrMaterial> load(Path pbrDir, Path model, List<PmxMaterial> materials) throws IOException {
        Path file = fileFor(pbrDir, model);
        if (file == null) return null;
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file)) {
            // A root that is not an object throws, and that becomes an IOException like a parse
            // error does.
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("Broken PBR file " + file + ": " + e.getMessage(), e);
        }
        Path dir = model.toAbsolutePath().getParent();
        List<PbrMaterial> out = new ArrayList<>(materials.size());
        for (PmxMaterial m : materials) {
            // Looked up by the material's name, not its English name; entries that are not objects
            // count as absent.
            JsonElement entry = root.get(m.name);
            PbrMaterial pbr = entry != null && entry.isJsonObject() ? GSON.fromJson(entry, PbrMaterial.class) : null;
            if (pbr != null) {
                pbr.detailMap = resolve(dir, pbr.detailMap);
                pbr.channelMap = resolve(dir, pbr.channelMap);
                pbr.albedoMap = resolve(dir, pbr.albedoMap);
                pbr.normalMap = resolve(dir, pbr.normalMap);
                pbr.occlusionMap = resolve(dir, pbr.occlusionMap);
                pbr.emissiveMap = resolve(dir, pbr.emissiveMap);
            }
            out.add(pbr);
        }
        return out;
    }

    private static String resolve(Path dir, String map) {
        // A missing or blank map gives null; an absolute path stays absolute after resolve.
        return map == null || map.isBlank() ? null : dir.resolve(map.replace('\\', '/')).normalize().toString();
    }
}
