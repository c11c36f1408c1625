/*
 * Checks the mod's start-up rules without a game window: how ConfigLoader handles missing, broken,
 * legacy and saved files, how RepoKind classifies a repo folder by where .pmx files lie, which
 * failure ShaderDiagnostics reports for a set of keys, and how CsmClientRuntime turns a config and
 * a debug properties file into its static runtime states. The diagnostics and runtime states are
 * static, so values set here stay in place for later tests in the same JVM.
 */
package csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import jaltalix.ModConfig;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.client.runtime.CsmRainRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderDebugRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderModeRuntimeState;
import net.norterio.jaltalix.client.runtime.CsmRenderSurfaceRuntimeState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the mod's start: config reading and writing, repo kinds, diagnostics, runtime state. */
class StartRulesTest {
    @Test
    void missingOrBrokenConfigGivesDefaultsAndLegacyValuesAreNormalized(@TempDir Path dir) throws Exception {
        // A missing file gives defaults and throws nothing.
        ModConfig missing = ConfigLoader.load(dir.resolve("none.json"));
        assertEquals(1.0f, missing.scale);
        assertEquals(ModConfig.DEFAULT_MODEL_REPO_PATH, missing.modelRepoPath);
        // Truncated JSON also falls back to defaults, with renderMode lite.
        Path broken = Files.writeString(dir.resolve("broken.json"), "{\"scale\": ");
        assertEquals("lite", ConfigLoader.load(broken).renderMode);
        // An empty file gives defaults too, with shadowMode native.
        Path empty = Files.writeString(dir.resolve("empty.json"), "");
        assertEquals("native", ConfigLoader.load(empty).shadowMode);

        // Old-style values: scale 0.16 comes back as 2.0, "pmxstyle" as npr, rainQuality off as
        // rain disabled, the old backslash motion folder as the default path, and
        // asyncWorldPipeline true as async-gpu.
        Path legacy = Files.writeString(dir.resolve("legacy.json"), "{\"scale\": 0.16, \"renderMode\": \"pmxstyle\","
                + " \"rainQuality\": \"off\", \"motionPath\": \"csmAssets\\\\motions\", \"asyncWorldPipeline\": true}");
        ModConfig config = ConfigLoader.load(legacy);
        assertEquals(2.0f, config.scale, 1e-5f);
        assertEquals("npr", config.renderMode);
        assertFalse(config.rainEnabled);
        assertEquals(ModConfig.DEFAULT_MOTION_PATH, config.motionPath);
        assertEquals("async-gpu", config.worldPipelineMode);
        // physicsQuality is absent from the file and takes its default.
        assertEquals("medium", config.physicsQuality);
    }

    @Test
    void savedConfigReadsBackAndANaNScaleBecomesOne(@TempDir Path dir) throws Exception {
        ModConfig config = new ModConfig();
        // Normalizing before setting fields gives a complete config to save.
        config.normalizeSettings();
        config.pmxPath = "figure/figure.pmx";
        config.acceptedModelCommentFingerprints.add("abc");
        // A NaN scale is allowed into the save, and after the round trip it reads as 1.0.
        config.scale = Float.NaN;
        Path file = dir.resolve("config/jaltalix/jaltalix.json");
        ConfigLoader.save(file, config);
        ModConfig read = ConfigLoader.load(file);
        assertEquals("figure/figure.pmx", read.pmxPath);
        assertEquals(1, read.acceptedModelCommentFingerprints.size());
        assertEquals(1.0f, read.scale);
    }

    @Test
    void repoKindFollowsWhereThePmxFilesLie(@TempDir Path dir) throws Exception {
        // A missing folder, an empty folder and a folder without any .pmx all give UNKNOWN.
        assertEquals(RepoKind.RepoType.UNKNOWN, RepoKind.detect(dir.resolve("missing")));
        assertEquals(RepoKind.RepoType.UNKNOWN, RepoKind.detect(Files.createDirectories(dir.resolve("empty"))));
        Path other = Files.createDirectories(dir.resolve("other"));
        Files.writeString(other.resolve("readme.txt"), "");
        assertEquals(RepoKind.RepoType.UNKNOWN, RepoKind.detect(other));
        Path flat = Files.createDirectories(dir.resolve("flat"));
        // The extension match ignores case, so A.PMX counts as a flat model.
        Files.writeString(flat.resolve("A.PMX"), "");
        assertEquals(RepoKind.RepoType.FLAT, RepoKind.detect(flat));
        Path folders = Files.createDirectories(dir.resolve("folders/miku"));
        Files.writeString(folders.resolve("miku.pmx"), "");
        // A .pmx only one folder down gives FOLDERS; adding b.pmx at the top level as well gives
        // MIXED.
        assertEquals(RepoKind.RepoType.FOLDERS, RepoKind.detect(folders.getParent()));
        Files.writeString(folders.getParent().resolve("b.pmx"), "");
        assertEquals(RepoKind.RepoType.MIXED, RepoKind.detect(folders.getParent()));
        assertEquals("csm.settings.repo_type.mixed", RepoKind.RepoType.MIXED.translationKey);
    }

    @Test
    void failureReasonIsTheFirstRecordedAmongTheKeys() {
        // With nothing recorded for the keys the result is an empty string.
        assertEquals("", ShaderDiagnostics.getFailureReason("t-a", "t-b"));
        ShaderDiagnostics.recordFailure("t-b", "b failed");
        ShaderDiagnostics.recordFailure("t-c", "c failed");
        // Keys are searched in argument order: t-a has nothing, so t-b's reason wins over t-c's.
        assertEquals("b failed", ShaderDiagnostics.getFailureReason("t-a", "t-b", "t-c"));
        // A blank reason makes t-b count as having none, so t-c is reported.
        ShaderDiagnostics.recordFailure("t-b", " ");
        assertEquals("c failed", ShaderDiagnostics.getFailureReason("t-a", "t-b", "t-c"));
        assertEquals("", ShaderDiagnostics.getContextFailure("t-window"));
        ShaderDiagnostics.recordContextFailure("t-window", "GL 3.3");
        assertEquals("GL 3.3", ShaderDiagnostics.getContextFailure("t-window"));
        // Context failures are kept apart from shader failures under the same key.
        assertEquals("", ShaderDiagnostics.getFailureReason("t-window"));
    }

    @Test
    void runtimeStateFollowsConfigAndDebugFile(@TempDir Path dir) throws Exception {
        ModConfig config = new ModConfig();
        for (String mode : new String[]{"lite", "npr", "pbr"}) {
            config.renderMode = mode;
            CsmClientRuntime.applyConfig(config);
            // Full mode holds for npr and pbr, and PBR mode only for pbr.
            assertEquals(!"lite".equals(mode), CsmRenderModeRuntimeState.isFullMode(), mode);
            assertEquals("pbr".equals(mode), CsmRenderModeRuntimeState.isPbrMode(), mode);
        }
        config.rainEnabled = false;
        CsmClientRuntime.applyConfig(config);
        assertFalse(CsmRainRuntimeState.isRainEnabled());

        // Read back as: normal mode 2, non-numeric shadow mode to 0, rain mode 1, quality
        // lowercased to "ultra", dust 0.25, and wet level 7 clamped to 1.0.
        Path debug = Files.writeString(dir.resolve("debug.properties"),
                "normalDebugMode=2\nshadowDebugMode=x\nrainDebugMode=1\nrainQuality=ULTRA\ndustLevel=0.25\nwetLevel=7\n");
        CsmClientRuntime.applyDebugSettings(debug);
        assertEquals(2, CsmRenderDebugRuntimeState.getNormalDebugMode());
        assertEquals(0, CsmRenderDebugRuntimeState.getShadowDebugMode());
        assertEquals(1, CsmRainRuntimeState.getDebugMode());
        assertEquals("ultra", CsmRainRuntimeState.getRequestedRainQuality());
        assertEquals(0.25f, CsmRenderSurfaceRuntimeState.getDustLevel());
        assertEquals(1.0f, CsmRenderSurfaceRuntimeState.getWetLevel());
        // A missing file resets to defaults: mode 0, quality "fast", wet 0.0.
        CsmClientRuntime.applyDebugSettings(dir.resolve("missing.properties"));
        assertEquals(0, CsmRenderDebugRuntimeState.getNormalDebugMode());
        assertEquals("fast", CsmRainRuntimeState.getRequestedRainQuality());
        assertEquals(0.0f, CsmRenderSurfaceRuntimeState.getWetLevel());

        long frame = CsmClientRuntime.renderFrameSerial();
        CsmClientRuntime.nextFrame();
        // Each nextFrame call raises the serial by one.
        assertEquals(frame + 1, CsmClientRuntime.renderFrameSerial());
        // graphPipeline hands back the same instance on each call.
        assertTrue(CsmClientRuntime.graphPipeline() == CsmClientRuntime.graphPipeline());
    }
}
