package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player model in the world, as a user runs it: with a model configured and no shader pack, the world shows
 * the placeholder box while the model uploads, then the model at the player's place and size in
 * its materials' texture and colours, facing where the player faces (vanilla's own player never
 * draws); in first person the camera stands inside the body and sees only the nose below.
 */
class WorldModelGameTest {
    /** The box's grey (0.72, 0.76, 0.84) under its face shading. */
    private static final IntPredicate BOX = rgb -> r(rgb) >= 90 && b(rgb) > r(rgb) && b(rgb) - r(rgb) < 40 && g(rgb) >= r(rgb);
    /** The texture's red half times the material's diffuse (0.2, 0.4, 1.0): dark red. */
    static final IntPredicate RED_HALF = rgb -> r(rgb) >= 10 && g(rgb) <= 4 && b(rgb) <= 4;
    /** The texture's white half times the diffuse: blue, far darker in red than the sky. */
    static final IntPredicate WHITE_HALF = rgb -> b(rgb) >= 90 && r(rgb) <= 60 && g(rgb) > r(rgb) && b(rgb) > g(rgb);

    @Test
    void placeholderThenModelFacingLikeThePlayerAndNoneInFirstPerson(@TempDir Path dir) throws Exception {
        Path game = dir.resolve("game");
        Path modelDir = game.resolve("mods/JaltaLix/pmxModels/figure");
        // Writes tex.png and figure.pmx; nosed.pmx below shares tex.png in the same folder.
        texturedFigure(modelDir);
        // A textured nose on the front (MMD's -Z) of an untextured body.
        Path pmx = PmxWriter.flat(1f, "tex.png", new float[]{0, 16, -4, 2, 2, 1}, new float[]{0, 11, 0, 5, 11, 3})
                .write(modelDir.resolve("nosed.pmx"));
        Path config = game.resolve("config/jaltalix/jaltalix.json");
        Files.createDirectories(config.getParent());
        // Backslashes become slashes so a Windows path holds no JSON escape sequences.
        Files.writeString(config, "{\"pmxPath\": \"" + pmx.toAbsolutePath().toString().replace('\\', '/') + "\"}");

        List<String> lines = new ArrayList<>();
        // The box-then-model sequence must show within these eight shots.
        for (int i = 0; i < 8; i++) {
            lines.add("shot " + dir.resolve("upload" + i + ".png"));
        }
        lines.addAll(List.of("frames 3", "shot " + dir.resolve("third.png"), "camera front", "frames 2",
                "shot " + dir.resolve("front.png"), "camera first", "frames 2", "shot " + dir.resolve("first.png"), "quit"));
        GameRun.Result run = GameRun.run(game, lines);
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());
        // At least three log reports must show vanilla's player drawn 0 times.
        assertTrue(run.count("vanilla player draws so far: 0)") >= 3, run.stdout());

        int firstBox = -1;
        int firstModel = -1;
        int[] box = null;
        for (int i = 0; i < 8; i++) {
            BufferedImage shot = ImageIO.read(dir.resolve("upload" + i + ".png").toFile());
            // The box bounds come from the first shot showing it and serve below as the reference
            // for size and place.
            if (firstBox < 0 && count(shot, BOX) > 500) {
                firstBox = i;
                box = bounds(shot, BOX);
            }
            if (firstModel < 0 && count(shot, WHITE_HALF) > 500) {
                firstModel = i;
            }
        }
        assertTrue(firstBox >= 0, "the placeholder box shows while the model uploads");
        // Strictly later: the model may not show in the same shot as the first box.
        assertTrue(firstModel > firstBox, "the model replaces the box once uploaded");

        // Seen from behind the player: the body (white texture times its diffuse), nose hidden.
        BufferedImage third = ImageIO.read(dir.resolve("third.png").toFile());
        assertEquals(0, count(third, BOX), "no box once the model draws");
        assertEquals(0, count(third, RED_HALF), "the nose points away, as the player looks");
        // The 22-unit figure at 0.08 blocks a unit stands about as tall as the 1.8-block box, where it stood.
        int[] figure = bounds(third, WHITE_HALF);
        // Height within 10% of the box, feet within 3 pixels, and the centre within 3 pixels.
        assertEquals(box[3] - box[1], figure[3] - figure[1], (box[3] - box[1]) * 0.1, "height on screen");
        assertEquals(box[3], figure[3], 3, "feet where the box stood");
        assertEquals((box[0] + box[2]) / 2, (figure[0] + figure[2]) / 2, 3, "centred on the player");
        BufferedImage front = ImageIO.read(dir.resolve("front.png").toFile());
        assertTrue(count(front, RED_HALF) > 200, "seen from the front, the nose in its texture's red, tinted");
        // From the eyes, inside the body (its outward faces culled), only the nose below shows.
        BufferedImage first = ImageIO.read(dir.resolve("first.png").toFile());
        // bounds[1] is the topmost matching row; below half the height means nothing of the model
        // shows in the upper half.
        assertTrue(count(first, RED_HALF) > 200 && bounds(first, RED_HALF.or(WHITE_HALF))[1] > first.getHeight() / 2);
    }

    /**
     * A 22-unit box figure whose material samples a texture, left half white, right half red;
     * the material's diffuse colour is (0.2, 0.4, 1.0).
     */
    static Path texturedFigure(Path modelDir) throws IOException {
        Files.createDirectories(modelDir);
        BufferedImage texture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // Columns 0 to 7 are opaque white, 8 to 15 opaque red.
                texture.setRGB(x, y, x < 8 ? 0xFFFFFFFF : 0xFFFF0000);
            }
        }
        ImageIO.write(texture, "png", modelDir.resolve("tex.png").toFile());
        return PmxWriter.flat(1f, "tex.png", new float[]{0, 11, 0, 5, 11, 3}).write(modelDir.resolve("figure.pmx"));
    }

    /** Smallest x, smallest y, largest x, largest y of the matching pixels. */
    private static int[] bounds(BufferedImage image, IntPredicate test) {
        // With no match this returns {MAX_VALUE, MAX_VALUE, -1, -1}, so a missing figure fails the
        // size checks.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (test.test(image.getRGB(x, y))) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
            }
        }
        return b;
    }

    private static int count(BufferedImage image, IntPredicate test) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (test.test(image.getRGB(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    static int r(int rgb) {
        // Shift binds tighter than &, so this is (rgb >> 16) & 0xFF; the mask drops the alpha that
        // the shift sign-extends.
        return rgb >> 16 & 0xFF;
    }

    static int g(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    static int b(int rgb) {
        return rgb & 0xFF;
    }
}
