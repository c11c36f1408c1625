/*
 * Drives the mod's menus in a real game client: the class bootstraps one window and starts the mod
 * once, then before each test it writes a fresh config to disk and makes it the live one. Tests
 * find widgets by label prefix or by index among the edit boxes, scroll them into view and click
 * or type through the current screen's own mouse and key handlers, so no widget state is set
 * directly. All helpers read whatever `mc.screen` is at the moment of the call, so a click that
 * opens another screen changes what the next lookup finds. Results are checked on the labels
 * shown, the JSON read back from the config file, pixel colours of a drawn frame, or the mod's
 * static model and equipment state.
 */
package csm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jaltalix.BgmSelectScreen;
import jaltalix.CsmClient;
import jaltalix.EquipmentContext;
import jaltalix.EquipmentScreen;
import jaltalix.GestureScreen;
import jaltalix.MainScreen;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.main.Main;
import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * The settings jobs as a user does them, in the game (GL window, no mixins) with the mod started:
 * the settings screen's values, edits, toggles, Save/Load/Back, the PBR hot reload rule, the
 * diagnostics tooltips, and the BGM, equipment and gesture screens. Widgets are found by their
 * labels and clicked at their place on screen.
 */
class SettingsScreensTest {
    /**
     * The single client of the class; every helper works on its current screen.
     */
    private static Minecraft mc;
    /**
     * Per-run folder in the game directory holding the repo, motion, equipment, BGM and PBR
     * folders that the reset config points at.
     */
    private static Path assets;
    /**
     * The mod's config file; tests read it back to check what Save, Load and the screens wrote.
     */
    private static Path configFile;

    @BeforeAll
    static void start() throws Exception {
        // The 640x480 window also fixes the pixel area that hover() reads back.
        mc = Main.bootstrap(Files.createTempDirectory("jaltalix-screens"), 640, 480);
        // The game directory is the first bootstrap's, shared by the tests of this JVM.
        Path game = mc.gameDirectory.toPath().toAbsolutePath();
        // The nanoTime suffix keeps each run's asset folders apart inside the shared game
        // directory.
        assets = Files.createDirectories(game.resolve("screens-" + System.nanoTime()));
        configFile = game.resolve("config/jaltalix/jaltalix.json");
        Files.createDirectories(configFile.getParent());
        // Starts the mod once, so CsmClient.INSTANCE, the model manager and the key mapping used
        // below exist before any test runs.
        new CsmClient().onInitializeClient();
    }

    /** Later test classes of this JVM share the game directory: they get no screen and no config of these tests. */
    @AfterAll
    static void stop() throws Exception {
        mc.setScreen(null);
        Files.deleteIfExists(configFile);
    }

    /** Each test starts from this config, loaded as the live one. */
    @BeforeEach
    void resetConfig() throws Exception {
        // Folder paths are absolute under assets, while pmxPath is relative to the repo, which is
        // why the PBR test expects repo/a/a.pmx as the resolved model. The numbers are picked so
        // the settings boxes show "1.5", "1.2", "10.0" and "50.0".
        Files.writeString(configFile, "{\"modelRepoPath\": \"" + assets.resolve("repo") + "\", \"motionPath\": \""
                + assets.resolve("motions") + "\", \"equipmentPath\": \"" + assets.resolve("equip") + "\", \"bgmPath\": \""
                + assets.resolve("bgm") + "\", \"pbrMaterialsPath\": \"" + assets.resolve("pbr") + "\", \"pmxPath\": \"a/a.pmx\","
                + " \"scale\": 1.5, \"scaleUsesWorldScale\": true, \"renderMode\": \"lite\", \"shadowMode\": \"off\","
                + " \"stateTransformMode\": \"root\", \"autoSwitchMode\": 0, \"thirdPersonCameraDistance\": 1.2,"
                + " \"thirdPersonCameraRotation\": 10, \"battleResetTicks\": 50}");
        // Loading and then saving makes the live config and the file agree, with values already
        // normalized, before the test touches anything.
        CsmClient.INSTANCE.saveConfig(ConfigLoader.load(configFile));
        // Closes any screen a previous test left open.
        mc.setScreen(null);
    }

    /**
     * Covers the whole settings round trip: the initial box texts, repo-kind detection on edit,
     * every toggle's full cycle, number parsing on Save, Load from a file changed on disk, and
     * Back returning to the same main screen instance.
     */
    @Test
    void settingsShowEditToggleSaveLoadAndBack() throws Exception {
        // Presses the K mapping; the following frame lets the mod react and open its main screen.
        KeyMapping.click(GLFW.GLFW_KEY_K);
        frame();
        Screen main = mc.screen;
        assertTrue(main instanceof MainScreen, String.valueOf(main));
        // The leading spaces are part of the button text, so the prefix has to include them.
        click(button("   Settings"));
        SettingsScreen settings = (SettingsScreen) mc.screen;
        // The box order here is the index scheme used everywhere else: 0 repo, 1 database, 2
        // motions, 3 equipment, 4 BGM, 5 PBR, 6 scale, 7 camera distance, 8 camera rotation, 9
        // battle reset ticks. Rotation 10 and ticks 50 come back as floats, so they show "10.0"
        // and "50.0".
        assertEquals(List.of(assets.resolve("repo").toString(), "mods/JaltaLix/mmdb3/database.mmdb3",
                assets.resolve("motions").toString(), assets.resolve("equip").toString(), assets.resolve("bgm").toString(),
                assets.resolve("pbr").toString(), "1.5", "1.2", "10.0", "50.0"), boxes().stream().map(EditBox::getValue).toList());
        // The repo folder named in the config does not exist yet, so its kind is UNKNOWN.
        assertEquals(RepoKind.RepoType.UNKNOWN, settings.repoType);

        Path repo2 = assets.resolve("repo2");
        Files.createDirectories(repo2.resolve("figure"));
        Files.writeString(repo2.resolve("figure/figure.pmx"), "");
        // Typed with backslashes; the box is expected to show forward slashes, and the kind is
        // detected again on the edit because repo2 holds a .pmx one folder down.
        type(boxes().get(0), repo2.toString().replace('/', '\\'));
        assertEquals(repo2.toString(), boxes().get(0).getValue());
        assertEquals(RepoKind.RepoType.FOLDERS, settings.repoType);

        // Each cycle starts from the value in the reset config or its default and returns to it
        // after a full lap, leaving the toggle unchanged.
        cycle("Render mode", "Lite", "NPR", "PBR", "Lite");
        cycle("Rain", "On", "Off", "On");
        cycle("Shadow", "Off", "Simplified", "Native", "Off");
        // The colon keeps this prefix from matching the "Physics quality" button.
        cycle("Physics:", "On", "Off", "On");
        cycle("First person", "Off", "On", "Off");
        cycle("Physics quality", "High", "Medium", "Low", "High");
        cycle("World pipeline", "Sync", "Async CPU", "Async GPU", "Sync");
        cycle("Pipeline flow", "Base", "Full", "Base");
        cycle("Auto battle", "On", "Off", "On");
        cycle("Auto switch", "Off", "Reset", "Hold", "Off");
        // One more click each moves every toggle one step on from its start, e.g. Lite to NPR,
        // Shadow Off to Simplified and Auto switch Off to Reset; the saved string checked below
        // lists exactly these values.
        for (String label : List.of("Render mode", "Rain", "Shadow", "Physics:", "First person", "Physics quality",
                "World pipeline", "Pipeline flow", "Auto battle", "Auto switch")) {
            click(button(label));
        }
        // Typed as the three characters m, backslash, n; the saved motion path becomes "m/n".
        type(boxes().get(2), "m\\n");
        // "2.5x" is not a number, so the saved scale stays 1.5 from the reset config.
        type(boxes().get(6), "2.5x");
        type(boxes().get(7), "1.8");
        type(boxes().get(8), "-20");
        type(boxes().get(9), "75");
        click(button("Save"));

        // The file is read fresh, so these checks see only what Save wrote.
        JsonObject saved = savedConfig();
        assertEquals(repo2.toString(), saved.get("modelRepoPath").getAsString());
        assertEquals("m/n", saved.get("motionPath").getAsString());
        assertEquals(1.5f, saved.get("scale").getAsFloat());
        assertEquals(1.8f, saved.get("thirdPersonCameraDistance").getAsFloat());
        assertEquals(-20f, saved.get("thirdPersonCameraRotation").getAsFloat());
        assertEquals(75f, saved.get("battleResetTicks").getAsFloat());
        // Expected fields in order: npr, simplified shadow, rain off, physics off, first person
        // on, medium quality with 10 solver iterations, async-cpu, full flow, auto battle off,
        // auto switch 1 for Reset, and stateTransformMode "entity" although the config had "root"
        // and no button set it.
        assertEquals("npr|simplified|false|false|true|medium|10|async-cpu|full|false|1|entity", String.join("|",
                List.of("renderMode", "shadowMode", "rainEnabled", "physicsEnabled", "firstPerson", "physicsQuality",
                        "physicsSolverIterations", "worldPipelineMode", "pipelineFlowProfile", "autoBattle", "autoSwitchMode",
                        "stateTransformMode").stream().map(key -> saved.get(key).getAsString()).toList()));

        // The file is changed behind the screen's back; Load has to show these values without any
        // Save in between.
        saved.addProperty("motionPath", "x/y");
        saved.addProperty("scale", 3.0f);
        saved.addProperty("renderMode", "pbr");
        saved.addProperty("shadowMode", "native");
        saved.addProperty("autoBattle", true);
        Files.writeString(configFile, saved.toString());
        click(button("Load"));
        assertEquals("x/y", boxes().get(2).getValue());
        assertEquals("3.0", boxes().get(6).getValue());
        // Toggle buttons are labelled as "Name: Value".
        assertEquals(List.of("Render mode: PBR", "Shadow: Native", "Auto battle: On"),
                List.of(label("Render mode"), label("Shadow"), label("Auto battle")));

        click(button("Back"));
        // The parent given to the settings screen is the very main screen instance that opened it.
        assertSame(main, mc.screen);
    }

    /**
     * A PBR path that differs only in slash direction must not reload the player model, while a
     * real change must start a reload.
     */
    @Test
    void pbrPathChangeReloadsTheModelButOtherSlashesDoNot() throws Exception {
        mc.setScreen(new SettingsScreen(new MainScreen()));
        // Clears the model first, so isPlayerModelLoading starts out false.
        CsmClient.modelManager.clearPlayerModel();
        String pbr = boxes().get(5).getValue();
        type(boxes().get(5), pbr.replace('/', '\\'));
        click(button("Save"));
        // After backslashes become slashes the path equals the old one, so Save starts no load.
        assertFalse(CsmClient.modelManager.isPlayerModelLoading());
        type(boxes().get(5), pbr + "2");
        click(button("Save"));
        assertTrue(CsmClient.modelManager.isPlayerModelLoading());
        assertEquals(pbr + "2", savedConfig().get("pbrMaterialsPath").getAsString());
        // The resolved model path is the repo folder joined with the relative pmxPath "a/a.pmx".
        assertEquals(assets.resolve("repo/a/a.pmx").toString(), CsmClientConfigCoordinator.getResolvedCurrentModelPath());
        frame();
    }

    /**
     * Accepting "f1" twice and a blank fingerprint leaves exactly one entry, and the list appears
     * in the config file without any Save from a screen.
     */
    @Test
    void acceptedCommentFingerprintIsSavedOnce() throws Exception {
        assertFalse(CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint("f1"));
        CsmClientConfigCoordinator.acceptModelCommentFingerprint("f1");
        CsmClientConfigCoordinator.acceptModelCommentFingerprint("f1");
        CsmClientConfigCoordinator.acceptModelCommentFingerprint(" ");
        assertTrue(CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint("f1"));
        assertEquals("[\"f1\"]", savedConfig().get("acceptedModelCommentFingerprints").toString());
    }

    @Test
    void hoverShowsDescriptionOrRedDiagnostics() {
        mc.setScreen(new SettingsScreen(new MainScreen()));
        // setLabel clicks until the wanted value shows, so the test does not depend on the
        // toggle's starting value.
        setLabel("Render mode", "Render mode: Lite");
        int[] lite = hover(button("Render mode"));
        // More than 20 pixels counts as shown and fewer than 5 as absent, which allows for stray
        // pixels of those colours elsewhere in the frame.
        assertTrue(lite[0] > 20 && lite[1] < 5, lite[0] + " yellow, " + lite[1] + " red");
        setLabel("World pipeline", "World pipeline: Sync");
        int[] sync = hover(button("World pipeline"));
        assertTrue(sync[0] > 20 && sync[1] < 5, sync[0] + " yellow, " + sync[1] + " red");
        // The pipeline runs sync only, so async-gpu gets the red report.
        setLabel("World pipeline", "World pipeline: Async GPU");
        int[] gpu = hover(button("World pipeline"));
        assertTrue(gpu[1] > 20 && gpu[0] < 5, gpu[0] + " yellow, " + gpu[1] + " red");
    }

    /**
     * Each picker lists only its own kind of file from its configured folder: .mp3 and .ogg for
     * BGM, .json for equipment, .vmd for gestures. The choice is applied at once, and returning
     * keeps the parent screen and its unsaved edits.
     */
    @Test
    void bgmEquipmentAndGestureScreensListTheirFoldersAndApplyTheChoice() throws Exception {
        for (String file : List.of("bgm/b.mp3", "bgm/a.ogg", "bgm/notes.txt", "equip/sword.json", "equip/readme.txt",
                "motions/wave.vmd", "motions/idle.vmd", "motions/x.txt")) {
            Files.createDirectories(assets.resolve(file).getParent());
            // Every file gets the same JSON body; only sword.json is read as equipment, the others
            // just need to exist.
            Files.writeString(assets.resolve(file), "{\"slot\": \"back\", \"bone\": \"center\"}");
        }
        // An existing but empty folder, used for the empty BGM list.
        Files.createDirectories(assets.resolve("empty"));
        MainScreen main = new MainScreen();
        mc.setScreen(main);

        click(button("   BGM"));
        assertTrue(mc.screen instanceof BgmSelectScreen);
        // notes.txt is left out and the two tracks are sorted by name; the paging and Back buttons
        // are listed even when one page holds everything.
        assertEquals(List.of("a.ogg", "b.mp3", "< Prev", "Next >", "Back"), labels());
        click(button("b.mp3"));
        // The choice is written to the config file on click; endsWith is used because the stored
        // path is absolute.
        assertTrue(savedConfig().get("playbackBgmPath").getAsString().endsWith("/bgm/b.mp3"));
        // The chosen entry gets a "> " mark, and b.mp3 is second after a.ogg.
        assertEquals("> b.mp3", labels().get(1));
        click(button("Back"));
        assertSame(main, mc.screen);

        click(button("   Settings"));
        Screen settings = mc.screen;
        // An unsaved edit that has to survive the trip to the BGM screen and back.
        type(boxes().get(6), "9");
        click(button("Select playback BGM"));
        click(button("a.ogg"));
        assertSame(settings, mc.screen);
        assertEquals("9", boxes().get(6).getValue());
        assertTrue(savedConfig().get("playbackBgmPath").getAsString().endsWith("/bgm/a.ogg"));
        // The BGM picker reads this edited folder even though it was never saved, and shows only
        // the navigation buttons.
        type(boxes().get(4), assets.resolve("empty").toString());
        click(button("Select playback BGM"));
        assertEquals(List.of("< Prev", "Next >", "Back"), labels());
        click(button("Back"));
        assertSame(settings, mc.screen);

        // EquipmentContext keeps attached equipment per model path string, so the same string is
        // used to look it up.
        String model = assets.resolve("repo/a.pmx").toString();
        mc.setScreen(new EquipmentScreen(main, model));
        assertEquals(List.of("sword.json", "< Prev", "Next >", "Back"), labels());
        click(button("sword.json"));
        assertEquals(List.of(assets.resolve("equip/sword.json").toString()), EquipmentContext.getAttachedEquipment(model));
        assertEquals("> sword.json", labels().get(0));

        mc.setScreen(new GestureScreen(main));
        assertEquals(List.of("idle.vmd", "wave.vmd", "< Prev", "Next >", "Back"), labels());
        click(button("wave.vmd"));
        // The clicked gesture is set as the motion list of slot 0.
        assertEquals(List.of(assets.resolve("motions/wave.vmd").toString()), CsmClient.modelManager.getSlotMotions(0));
        frame();
    }

    /**
     * Parses the file anew on each call, so it always shows the latest write.
     */
    private static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
    }

    private static void frame() {
        // One frame with no read-back callback; hover() passes one instead.
        mc.runFrame(false, null);
    }

    /** The screen's widgets, those in list rows included, in the order they were added. */
    private static List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        for (GuiEventListener child : mc.screen.children()) {
            // Widgets inside list rows are flattened in row order, so indices from boxes() follow
            // the screen from top to bottom. Each row is cast to
            // ContainerObjectSelectionList.Entry, so a list with another entry type would throw
            // here.
            if (child instanceof AbstractSelectionList<?> list) {
                for (Object entry : list.children()) {
                    for (GuiEventListener widget : ((ContainerObjectSelectionList.Entry<?>) entry).children()) {
                        out.add((AbstractWidget) widget);
                    }
                }
            } else if (child instanceof AbstractWidget widget) {
                out.add(widget);
            }
        }
        return out;
    }

    private static List<EditBox> boxes() {
        // Tests address boxes by index; a box added earlier on the screen shifts every later
        // index.
        return widgets().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    private static List<String> labels() {
        // Hidden buttons are left out, so labels match what the user sees.
        return widgets().stream().filter(w -> w instanceof Button && w.visible).map(w -> w.getMessage().getString()).toList();
    }

    private static Button button(String prefix) {
        // Takes the first visible match, so a prefix must not also start an earlier button's
        // label; the failure message lists all visible labels to help find the right prefix.
        return (Button) widgets().stream().filter(w -> w instanceof Button && w.visible && w.getMessage().getString().startsWith(prefix))
                .findFirst().orElseThrow(() -> new AssertionError("no button " + prefix + " in " + labels()));
    }

    private static String label(String prefix) {
        return button(prefix).getMessage().getString();
    }

    /**
     * Checks the label ends with values[i] and clicks between checks but not after the last one,
     * so n values cost n-1 clicks; cycle("Rain", "On", "Off", "On") clicks twice.
     */
    private static void cycle(String prefix, String... values) {
        for (int i = 0; i < values.length; i++) {
            assertTrue(label(prefix).endsWith(values[i]), label(prefix) + " at step " + i);
            if (i < values.length - 1) {
                click(button(prefix));
            }
        }
    }

    private static void setLabel(String prefix, String wanted) {
        // At most four clicks, enough to reach any value of the toggles used here, whose longest
        // cycle has three states; the assertEquals below fails if the value never comes up.
        for (int i = 0; i < 4 && !label(prefix).equals(wanted); i++) {
            click(button(prefix));
        }
        assertEquals(wanted, label(prefix));
    }

    /** Scrolls the settings list so the widget's row is in view, and lays the screen out. */
    private static void show(AbstractWidget widget) {
        for (GuiEventListener child : mc.screen.children()) {
            if (child instanceof AbstractSelectionList<?> list) {
                for (int i = 0; i < list.children().size(); i++) {
                    if (((ContainerObjectSelectionList.Entry<?>) list.children().get(i)).children().contains(widget)) {
                        // Rows are taken as 24 pixels high, and the offset of 60 puts the row
                        // about two and a half rows below the top; row 10 scrolls to 180.
                        list.setScrollAmount(i * 24 - 60);
                    }
                }
            }
        }
        // Lays out after the scroll, so getX and getY are read at the row's new place.
        frame();
    }

    private static void click(AbstractWidget widget) {
        show(widget);
        // Aims at the widget's centre with the left mouse button.
        MouseButtonEvent event = new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
        // The mouse position is moved too, so hover state matches the click.
        mc.setMousePosition((int) event.x(), (int) event.y());
        mc.screen.mouseClicked(event, false);
        mc.screen.mouseReleased(event);
    }

    private static void type(EditBox box, String text) {
        click(box);
        // END then Backspace until empty clears the whole text no matter where the cursor was
        // left.
        mc.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_END, 0, 0));
        while (!box.getValue().isEmpty()) {
            mc.screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        }
        // Each character goes through charTyped, so the box's filter and change handler see it
        // just as they would real typing.
        text.chars().forEach(c -> mc.screen.charTyped((char) c));
    }

    /** Draws a frame with the mouse over the widget; counts tooltip-yellow and title-red pixels. */
    private static int[] hover(AbstractWidget widget) {
        show(widget);
        mc.setMousePosition(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2);
        int width = mc.getWindow().getWidth();
        int height = mc.getWindow().getHeight();
        // Four bytes per pixel for RGBA.
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        // The read is passed as the frame callback, so it captures this frame drawn with the mouse
        // over the widget.
        mc.runFrame(false, () -> GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels));
        int[] counts = new int[2];
        for (int i = 0; i < width * height * 4; i += 4) {
            int r = pixels.get(i) & 0xFF;
            int g = pixels.get(i + 1) & 0xFF;
            int b = pixels.get(i + 2) & 0xFF;
            // Yellow means high red and green with low blue, e.g. (255, 255, 85) counts.
            counts[0] += r >= 230 && g >= 230 && b <= 110 ? 1 : 0;
            // Red means high red with green and blue both in 60..110, e.g. (255, 85, 85) counts.
            counts[1] += r >= 230 && g >= 60 && g <= 110 && b >= 60 && b <= 110 ? 1 : 0;
        }
        return counts;
    }
}
