package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game with the Iris stand-in's pack on, started as a user would: the player model's shadow
 * pass follows the configured shadowMode (off draws no shadow at all), in pbr mode too.
 */
class IrisShadowGameTest {
    @TempDir
    Path dir;

    private GameRun.Result play(String shadowMode, String renderMode) throws Exception {
        Path model = PmxWriter.figure(dir.resolve("models"));
        // Each run gets its own game directory named after both modes, so the three runs in one
        // test never share a config or its output.
        Path config = dir.resolve(shadowMode + renderMode).resolve("config/jaltalix");
        Files.createDirectories(config);
        // Backslashes become forward slashes so a Windows path is not read as JSON escape
        // sequences.
        Files.writeString(config.resolve("jaltalix.json"), "{\"pmxPath\": \"" + model.toString().replace('\\', '/')
                + "\", \"renderMode\": \"" + renderMode + "\", \"shadowMode\": \"" + shadowMode + "\"}");
        Files.writeString(config.resolve("jaltalix_debug.properties"), "render_shadow=true\nrender_passthru=true\n");
        return GameRun.run(dir.resolve(shadowMode + renderMode), List.of("camera third", "frames 30", "quit"), "-Djaltalix.iris=pack");
    }

    @Test
    void shadowModeOffDrawsNoShadowWhereNativeDrawsTheFullMesh() throws Exception {
        GameRun.Result on = play("native", "lite");
        assertEquals(0, on.exitCode(), on.stderr());
        assertTrue(on.count("Lite v2 DIAG") > 0, on.stdout());
        assertTrue(on.count("Shadow: native PMX mesh drawCount=2") > 0, on.stdout());
        GameRun.Result off = play("off", "lite");
        assertEquals(0, off.exitCode(), off.stderr());
        assertTrue(off.count("Lite v2 DIAG") > 0, off.stdout());
        // Summing both counts makes any shadow line at all fail the check, whether it reports a
        // draw or a bail.
        assertEquals(0, off.count("Shadow:") + off.count("Shadow BAIL"), off.stdout());
        // In pbr mode too the shadow pass follows shadowMode.
        GameRun.Result pbr = play("simplified", "pbr");
        assertEquals(0, pbr.exitCode(), pbr.stderr());
        assertTrue(pbr.count("Shadow: simplified mesh") > 0, pbr.stdout());
    }
}
