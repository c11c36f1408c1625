package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mod's two mixins as the game applies them at start (the game runs as a subprocess, loaded
 * like Fabric does): the window's GL request and the player submit hook.
 */
class HostMixinGameTest {
    /**
     * Matched exactly; a count of 1 shows the line is logged once per start.
     */
    private static final String GL_LOG = "[JaltaLix] Overriding Minecraft window request to OpenGL 4.6.";
    private static final Map<String, String> MESA_45 = Map.of("MESA_GL_VERSION_OVERRIDE", "4.5",
            "MESA_GLSL_VERSION_OVERRIDE", "450");

    @TempDir
    Path dir;

    @Test
    void windowAsksForGl46AndLogsItOnce() throws Exception {
        GameRun.Result run = GameRun.run(dir.resolve("game"), List.of("frames 2"));
        assertEquals(0, run.exitCode(), run.stderr());
        assertEquals(1, run.count(GL_LOG), run.stderr());
        assertTrue(run.stdout().contains("[host] GL context 4.6"), run.stdout());
    }

    @Test
    void propertyOrWslLeavesTheHostsRequest() throws Exception {
        // A driver offering only 4.5 cannot make the 4.6 context, so the request really reaches GLFW.
        GameRun.Result high = GameRun.run(dir.resolve("high"), List.of(), MESA_45);
        // With a 4.5-only driver the 4.6 context cannot be made, so the game fails even with no
        // input, after logging the override once.
        assertNotEquals(0, high.exitCode(), high.stdout());
        assertEquals(1, high.count(GL_LOG), high.stderr());

        // Both the property set to false and a WSL variable keep the host's own request, which
        // then gets 4.5.
        GameRun.Result off = GameRun.run(dir.resolve("off"), List.of("frames 1"), MESA_45,
                "-Djaltalix.requestHighGlContext=false");
        GameRun.Result wsl = GameRun.run(dir.resolve("wsl"), List.of("frames 1"),
                Map.of("MESA_GL_VERSION_OVERRIDE", "4.5", "MESA_GLSL_VERSION_OVERRIDE", "450", "WSL_DISTRO_NAME", "Ubuntu"));
        for (GameRun.Result kept : List.of(off, wsl)) {
            assertEquals(0, kept.exitCode(), kept.stderr());
            assertEquals(0, kept.count(GL_LOG), kept.stderr());
            assertTrue(kept.stdout().contains("[host] GL context 4.5"), kept.stdout());
        }

        // The property wins over the WSL check.
        GameRun.Result forced = GameRun.run(dir.resolve("forced"), List.of("frames 1"),
                Map.of("WSL_INTEROP", "/run/WSL/1_interop"), "-Djaltalix.requestHighGlContext=true");
        assertEquals(0, forced.exitCode(), forced.stderr());
        assertEquals(1, forced.count(GL_LOG), forced.stderr());
    }

    /** Vanilla player draws during the last {@code frames} line (the game may draw idle frames before input). */
    private static long lastVanillaDraws(GameRun.Result run) {
        // Each frames line prints a running total; the last two totals give the draws of the last
        // line.
        List<Long> soFar = Pattern.compile("vanilla player draws so far: (\\d+)\\)").matcher(run.stdout()).results()
                .map(match -> Long.parseLong(match.group(1))).toList();
        assertTrue(soFar.size() >= 2, run.stdout() + run.stderr());
        return soFar.get(soFar.size() - 1) - soFar.get(soFar.size() - 2);
    }

    @Test
    void submitHookCancelsVanillaOnlyWhereTheModDrawsThePlayer() throws Exception {
        // Third person shows the local player, and spawn adds a second player; "frames 1" sets a
        // baseline so only the 20 frames are counted.
        List<String> lines = List.of("camera third", "spawn 1.5 0", "frames 1", "frames 20");
        // No model: the hook leaves the vanilla draws of both players.
        GameRun.Result plain = GameRun.run(dir.resolve("plain"), lines);
        assertEquals(0, plain.exitCode(), plain.stderr());
        // 20 frames × 2 players.
        assertEquals(40, lastVanillaDraws(plain));

        // Iris pack on: the shadow pass is cancelled for the local player only; main passes stay vanilla.
        GameRun.Result shadow = GameRun.run(dir.resolve("shadow"), lines, "-Djaltalix.iris=pack");
        assertEquals(0, shadow.exitCode(), shadow.stderr());
        // 20 frames × (2 main draws + 1 shadow draw for the other player); the local player's
        // shadow draw is cancelled.
        assertEquals(60, lastVanillaDraws(shadow));

        // A model for the player: the mod draws it (or its loading box) and vanilla is cancelled for
        // the local player only; another player is still drawn by vanilla.
        Path model = PmxWriter.figure(dir.resolve("models"));
        // Under the game directory passed to the run below, so the game reads this config at
        // start.
        Path config = dir.resolve("model/config/jaltalix");
        Files.createDirectories(config);
        // Forward slashes keep Windows paths free of JSON escapes.
        Files.writeString(config.resolve("jaltalix.json"),
                "{\"pmxPath\": \"" + model.toString().replace('\\', '/') + "\"}");
        GameRun.Result modelled = GameRun.run(dir.resolve("model"), lines);
        assertEquals(0, modelled.exitCode(), modelled.stderr());
        // Only the other player's 20 main draws remain.
        assertEquals(20, lastVanillaDraws(modelled));
    }
}
