package jaltalix;

import java.nio.file.Path;

import csm.SettingsScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/**
 * Lists the audio files of the BGM folder; picking one makes it the playback BGM and saves the
 * config. Opened from the main screen or from the settings screen, and returns to it.
 */
public final class BgmSelectScreen extends FileListScreen {
    private static final String[] AUDIO_EXTENSIONS = {"ogg", "mp3", "wav", "flac"};

    /**
     * True only through the settings-screen constructor. From the main screen the list stays open
     * after a pick.
     */
    private final boolean returnOnPick;

    public BgmSelectScreen(MainScreen parent) {
        // Starts in the folder that the saved config resolves to.
        this(parent, false, ModConfig.resolveBgmPath(CsmClient.INSTANCE.getGameDir(), CsmClient.INSTANCE.getConfig()));
    }

    /**
     * The settings screen passes its own folder box value and is returned to as the same
     * instance, so its unsaved edits stay; with returnOnPick a pick goes straight back.
     */
    public BgmSelectScreen(SettingsScreen parent, boolean returnOnPick, Path bgmFolder) {
        // The cast selects the private constructor. Without it, the call would name this
        // constructor itself.
        this((Screen) parent, returnOnPick, bgmFolder);
    }

    private BgmSelectScreen(Screen parent, boolean returnOnPick, Path bgmFolder) {
        super("csm.bgm.title", "csm.bgm.empty", parent, bgmFolder, AUDIO_EXTENSIONS);
        this.returnOnPick = returnOnPick;
    }

    @Override
    protected void pick(Path file) {
        CsmClient client = CsmClient.INSTANCE;
        ModConfig config = client.getConfig();
        // Stored as a normalized absolute path, the same form isChosen builds for comparison.
        config.playbackBgmPath = pathOf(file);
        client.saveConfig(config);
        if (returnOnPick) {
            onClose();
        }
    }

    @Override
    protected boolean isChosen(Path file) {
        // Both sides pass through normalizePath before the plain string compare.
        return pathOf(file).equals(ModConfig.normalizePath(CsmClient.INSTANCE.getConfig().playbackBgmPath));
    }

    private static String pathOf(Path file) {
        return ModConfig.normalizePath(file.toAbsolutePath().normalize().toString());
    }

    @Override
    protected void renderSide(GuiGraphics graphics, int x, int y, int w, int h, float partialTick) {
        String current = CsmClient.INSTANCE.getConfig().playbackBgmPath;
        graphics.drawString(font, I18n.get("csm.bgm.current", fileName(current)), x, y + 6, 0xFFFFFFFF);
    }
}
