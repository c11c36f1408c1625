/*
 * Drives the game as a subprocess through GameRun with scripted input lines (key codes, clicks,
 * drags, frame counts and screenshot commands), then judges the saved screenshots by counting
 * pixels where one of red, green or blue clearly dominates inside fixed regions, and checks log
 * lines and the written config. One test instead boots the game in this JVM to read the model
 * statistics. layout, colour and count turn a screenshot into colour names for the previous,
 * current and next preview, and badgeRows counts saturated badge strips.
 */
package jaltalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main screen's jobs as a new user meets them: a game directory whose model repo holds Alice (red,
 * with a header comment and a rigid body), Bob (green) and Carol (blue), nothing configured; K opens
 * the main screen (640x480 window, GUI scale 2).
 */
class MainScreenGameTest {
    /**
     * This comment, joined to the name with a newline, is what the SHA-256 fingerprint checked at
     * the end of commentPromptAgreeRejectAndAcceptedModels is taken from.
     */
    private static final String COMMENT = "Alice by A.\nDo not redistribute.";
    /**
     * MODEL clicks the current preview, and NEXT and PREV step the list forward and back, as the
     * asserted layouts after each of them show.
     */
    private static final String MODEL = "click 160 220", NEXT = "click 290 120", PREV = "click 30 120";

    @TempDir
    Path dir;

    /**
     * Writes three single-colour figures into the game directory's mods/JaltaLix/pmxModels repo,
     * each in its own folder, and returns the game directory with no config written.
     */
    private Path game() throws IOException {
        Path repo = dir.resolve("game/mods/JaltaLix/pmxModels");
        figure("Alice", 1, 0, 0, COMMENT, 1).write(repo.resolve("Alice/Alice.pmx"));
        figure("Bob", 0, 1, 0, "", 0).write(repo.resolve("Bob/Bob.pmx"));
        figure("Carol", 0, 0, 1, "", 0).write(repo.resolve("Carol/Carol.pmx"));
        return dir.resolve("game");
    }

    /**
     * Three boxes give 36 triangles (12 each) and the three materials asserted in
     * statsOverlayFigures; rigidBodies gives Alice the extra badge row that Bob lacks.
     */
    private static PmxWriter figure(String name, float r, float g, float b, String comment, int rigidBodies) {
        PmxWriter w = new PmxWriter().box(r, g, b, 0, 4, 0, 2, 4, 1).box(r, g, b, 0, 11, 0, 2, 3, 1).box(r, g, b, 0, 17, 0, 1.5f, 3, 1.5f);
        w.name = name;
        w.comment = comment;
        w.rigidBodies = rigidBodies;
        return w;
    }

    private String shot(List<String> lines, String name) {
        lines.add("shot " + dir.resolve(name));
        return name;
    }

    @Test
    void browseTurnBadgesBackgroundAndReopen() throws Exception {
        Path game = game();
        // Key 75 is GLFW's K, which opens the main screen; 25 frames give the previews time to
        // load before the first shot.
        List<String> lines = new ArrayList<>(List.of("key 75", "frames 25"));
        shot(lines, "first.png");
        // Dragging across the preview turns the model, so the turned shot must hold under three
        // quarters of the front shot's red pixels in the band y 200 to 440.
        lines.addAll(List.of("drag 160 120 150 0", "frames 3"));
        shot(lines, "turned.png");
        lines.addAll(List.of(NEXT, "frames 20"));
        shot(lines, "next.png");
        // Two PREV clicks from Bob step back past Alice to Carol, the last model, so the list
        // wraps round.
        lines.addAll(List.of(PREV, "frames 3", PREV, "frames 20"));
        shot(lines, "wrapped.png");
        // Key 85 is U, which switches the preview background off; the top-right pixel at (600, 20)
        // is then compared with the wrapped shot.
        lines.addAll(List.of("key 85", "frames 2"));
        shot(lines, "nobackground.png");
        // Key 256 is Escape, closing the screen; reopening with K must show Alice again and load
        // all three previews anew, hence six load lines.
        lines.addAll(List.of("key 256", "frames 3", "key 75", "frames 25"));
        shot(lines, "reopened.png");
        lines.add("quit");
        GameRun.Result run = GameRun.run(game, lines);
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());

        BufferedImage first = image("first.png");
        assertEquals("blue red green", layout(first), "Alice (1/3) between Carol and Bob");
        int front = count(image("first.png"), 0, 200, 640, 440, 0);
        int side = count(image("turned.png"), 0, 200, 640, 440, 0);
        assertTrue(side < front * 3 / 4, "dragging turned Alice sideways: " + front + " -> " + side);
        assertEquals("red green blue", layout(image("next.png")), "» steps to Bob");
        BufferedImage wrapped = image("wrapped.png");
        assertEquals("green blue red", layout(wrapped), "«« wraps round to Carol");
        assertTrue(badgeRows(first) == 4 && badgeRows(image("next.png")) == 3, "Alice has a rigid body, Bob not");
        assertTrue(Math.abs(brightness(wrapped.getRGB(600, 20)) - brightness(image("nobackground.png").getRGB(600, 20))) > 30,
                "U switches the background off");
        assertEquals("blue red green", layout(image("reopened.png")));
        assertEquals(6, run.count("[JaltaLix] Preview loaded: "), "three previews, released on close, loaded anew");
    }

    @Test
    void commentPromptAgreeRejectAndAcceptedModels() throws Exception {
        Path game = game();
        // Clicking Alice, whose header has a comment, brings up the prompt; the click at 225 200
        // is Reject and the one at 95 200 Agree, as only the latter leads to a load line.
        List<String> lines = new ArrayList<>(List.of("key 75", "frames 25", MODEL, "frames 2"));
        shot(lines, "prompt.png");
        lines.addAll(List.of("click 225 200", "frames 2"));
        shot(lines, "rejected.png");
        lines.addAll(List.of(MODEL, "frames 2", "key 256", "frames 2"));
        shot(lines, "escaped.png");
        // Agree loads Alice; NEXT and MODEL load Bob, who has no comment and so no prompt; PREV
        // and MODEL load Alice again without a prompt, her fingerprint being accepted, giving the
        // three loads asserted below.
        lines.addAll(List.of(MODEL, "frames 2", "click 95 200", "frames 10", NEXT, "frames 10", MODEL, "frames 10",
                PREV, "frames 5", MODEL, "frames 10"));
        shot(lines, "applied.png");
        lines.add("quit");
        GameRun.Result run = GameRun.run(game, lines);
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());

        // While the prompt is up the centre region holds no red pixels; once it is gone, more than
        // 500.
        assertEquals(0, count(image("prompt.png"), 280, 120, 360, 280, 0), "the prompt covers the preview");
        for (String open : new String[]{"rejected.png", "escaped.png", "applied.png"}) {
            assertTrue(count(image(open), 280, 120, 360, 280, 0) > 500, open + " shows no prompt");
        }
        // Each matching line's path starts after the 32-character prefix and ends before the
        // opening parenthesis; only its file name is kept.
        List<String> loaded = run.stdout().lines().filter(l -> l.startsWith("[JaltaLix] Player model loaded: "))
                .map(l -> Path.of(l.substring(32, l.indexOf(" (")).trim()).getFileName().toString()).toList();
        assertEquals(List.of("Alice.pmx", "Bob.pmx", "Alice.pmx"), loaded, "Agree, no comment, accepted before");
        assertEquals(4, run.count("[JaltaLix] Saved config"), "fingerprint + three models; Reject and Escape save nothing");

        // pmxPath is stored relative to the repo, and the accepted fingerprints are a one-element
        // list of lowercase hex.
        JsonObject config = JsonParser.parseString(Files.readString(game.resolve("config/jaltalix/jaltalix.json"))).getAsJsonObject();
        assertEquals("Alice/Alice.pmx", config.get("pmxPath").getAsString());
        String fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(("Alice\n" + COMMENT).getBytes(StandardCharsets.UTF_8)));
        assertEquals("[\"" + fingerprint + "\"]", config.get("acceptedModelCommentFingerprints").toString());
    }

    @Test
    void emptyRepoShowsTheNoModelText() throws Exception {
        // A fresh directory has no model repo, so the screen shows outlined text and no coloured
        // preview in any slot; more than 50 pure-white pixels in x 200 to 440, y 255 to 295 stand
        // for the text.
        GameRun.Result run = GameRun.run(dir.resolve("empty"), List.of("key 75", "frames 10", "shot " + dir.resolve("empty.png"), "quit"));
        assertEquals(0, run.exitCode(), run.stdout() + run.stderr());
        BufferedImage shot = image("empty.png");
        int white = 0;
        for (int x = 200; x < 440; x++) {
            for (int y = 255; y < 295; y++) white += (shot.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        assertTrue(white > 50, "the outlined no-model text in the preview's middle");
        assertEquals("none none none", layout(shot));
    }

    /** The overlay figures come from the player's model and the pipeline. */
    @Test
    void statsOverlayFigures() throws Exception {
        // Boots the game in this JVM at 64x64 and swaps in a fresh CsmClient and ModelManager,
        // putting the previous ones back in finally so later tests see them unchanged.
        Minecraft minecraft = Main.bootstrap(dir.resolve("game"), 64, 64);
        CsmClient client = CsmClient.INSTANCE;
        ModelManager manager = CsmClient.modelManager;
        CsmClient.INSTANCE = new CsmClient();
        CsmClient.modelManager = new ModelManager();
        try {
            Path alice = figure("Alice", 1, 0, 0, COMMENT, 1).write(dir.resolve("Alice.pmx"));
            CsmClient.modelManager.loadPlayerModel(alice.toString());
            // Frames are pumped until the asynchronous load finishes, for at most 200 tries of
            // about 10 ms.
            for (int i = 0; i < 200 && CsmClient.modelManager.playerModel() == null; i++) {
                minecraft.runFrame(false, null);
                Thread.sleep(10);
            }
            ModelSettings s = CsmClient.modelManager.getSettings();
            assertEquals("Alice.pmx", s.modelFileName);
            assertEquals(36, s.triangleCount);
            assertEquals(5, s.boneCount);
            assertEquals(3, s.materialCount);
            assertEquals(CsmClientRuntime.graphPipeline().isActive(), s.pipelineActive);
            assertEquals(CsmClientRuntime.graphPipeline().getPipelineExecutionMode(), s.pipelineMode);
            assertSame(CsmClient.INSTANCE, CsmClient.activeModel);
            // Clearing the model must also reset activeModel and the settings' file name to empty.
            CsmClient.modelManager.clearPlayerModel();
            assertNull(CsmClient.activeModel);
            assertEquals("", CsmClient.modelManager.getSettings().modelFileName);
        } finally {
            CsmClient.INSTANCE = client;
            CsmClient.modelManager = manager;
        }
    }

    private BufferedImage image(String name) throws IOException {
        return ImageIO.read(dir.resolve(name).toFile());
    }

    /** Dominant colour of the previous, current and next preview. */
    private static String layout(BufferedImage image) {
        return colour(image, 76, 180, 136, 320) + " " + colour(image, 280, 150, 360, 290) + " " + colour(image, 504, 180, 564, 320);
    }

    /**
     * Picks the channel with the most dominant pixels, a tie keeping the lower channel, and
     * answers none unless that channel has over 300 of them, so an empty slot reads as none.
     */
    private static String colour(BufferedImage image, int x0, int y0, int x1, int y1) {
        String[] names = {"red", "green", "blue"};
        int best = 0;
        for (int c = 1; c < 3; c++) {
            if (count(image, x0, y0, x1, y1, c) > count(image, x0, y0, x1, y1, best)) best = c;
        }
        return count(image, x0, y0, x1, y1, best) > 300 ? names[best] : "none";
    }

    /** Pixels where channel c (0 red, 1 green, 2 blue) clearly leads. */
    private static int count(BufferedImage image, int x0, int y0, int x1, int y1, int c) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = image.getRGB(x, y);
                int[] ch = {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
                // A channel leads when it is above 90 and more than twice each of the others:
                // (200, 90, 80) counts as red, (200, 100, 80) does not.
                if (ch[c] > 90 && ch[c] > 2 * ch[(c + 1) % 3] && ch[c] > 2 * ch[(c + 2) % 3]) n++;
            }
        }
        return n;
    }

    /** Badge rows (12 GUI px each) stacked above the name line at the preview's left edge. */
    private static int badgeRows(BufferedImage image) {
        int rows = 0;
        for (int row = 0; row < 6; row++) {
            // Rows are sampled 24 window pixels apart, the 12 GUI px at scale 2, each at its
            // middle: y 384, 360 and on down to 264.
            int y = 396 - 24 * row - 12;
            int saturated = 0;
            for (int x = 222; x < 262; x++) {
                int rgb = image.getRGB(x, y);
                int max = Math.max((rgb >> 16) & 255, Math.max((rgb >> 8) & 255, rgb & 255));
                int min = Math.min((rgb >> 16) & 255, Math.min((rgb >> 8) & 255, rgb & 255));
                // A pixel is saturated when its highest and lowest channels differ by more than
                // 80; a row counts when over 8 of its 40 sampled pixels are.
                if (max - min > 80) saturated++;
            }
            if (saturated > 8) rows++;
        }
        return rows;
    }

    /**
     * Sum of the three channels, 0 to 765; the background check wants the two shots to differ by
     * more than 30.
     */
    private static int brightness(int rgb) {
        return ((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255);
    }
}
