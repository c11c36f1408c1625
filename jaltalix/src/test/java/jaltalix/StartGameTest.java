package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starting the game as a new user: an empty game directory gets the bundled config,
 * K opens the main screen (seen in a shot), and its Settings tab saves the loaded, normalized
 * config back (the chain only works when each screen opened).
 */
class StartGameTest {
    @Test
    void emptyGameDirSeedsConfigAndKeyOpensMainScreen(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Path world = dir.resolve("world.png");
        Path main = dir.resolve("main.png");
        // GUI is 320x240: the Settings tab is the fifth footer button (x 282, y 210), Save the
        // first of the settings screen's bottom buttons (x 64, y 214).
        GameRun.Result run = GameRun.run(game, List.of("frames 2", "shot " + world, "key 75", "frames 3",
                "shot " + main, "click 300 220", "frames 2", "click 94 224", "frames 1", "quit"));
        // On failure the message carries the run's output.
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());

        Path config = game.resolve("config/jaltalix/jaltalix.json");
        // Each count must be exactly 1: the seed happens once, and one click saves once.
        assertEquals(1, run.count("Seeded bundled config default to: " + config), run.stdout());
        assertEquals(1, run.count("Saved config to " + config), run.stdout());
        JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        try (InputStream seed = ConfigPaths.class.getResourceAsStream("/jaltalix-default-config/jaltalix.json")) {
            JsonObject seeded = JsonParser.parseString(new String(seed.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the bundled keys are compared, so the saved file may hold extra keys, but none
            // of the bundled values may change.
            for (String key : seeded.keySet()) {
                assertEquals(seeded.get(key), saved.get(key), key);
            }
        }

        BufferedImage before = ImageIO.read(world.toFile());
        BufferedImage after = ImageIO.read(main.toFile());
        assertEquals(640, after.getWidth());
        int changed = 0;
        // Sampling every second pixel both ways checks a quarter of the pixels; the 10,000
        // threshold counts only those sampled.
        for (int y = 0; y < after.getHeight(); y += 2) {
            for (int x = 0; x < after.getWidth(); x += 2) {
                changed += before.getRGB(x, y) != after.getRGB(x, y) ? 1 : 0;
            }
        }
        assertTrue(changed > 10_000, "main screen not drawn: " + changed);
    }
}
