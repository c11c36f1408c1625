/*
 * Lists the .vmd files of the motion folder resolved from the game directory and config, and ties
 * the list's pick, chosen-mark and side-panel hooks to motion slot 0 of the model manager,
 * comparing files by their normalized absolute path.
 */
package jaltalix;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * Lists the .vmd motions of the motion folder; picking one gives it to the current model's slot.
 * The player is shown beside the list.
 */
public final class GestureScreen extends FileListScreen {
    private static final int CURRENT_SLOT = 0;
    private static final Rotation FRONT = Rotation.axisAngle(0f, 1f, 0f, 180f);

    private final PreviewRenderer preview = new PreviewRenderer("gesture_preview");
    private final PreviewTarget player = PreviewTarget.player();

    public GestureScreen(MainScreen parent) {
        super("csm.gesture.title", "csm.gesture.empty", parent,
                ModConfig.resolveMotionPath(CsmClient.INSTANCE.getGameDir(), CsmClient.INSTANCE.getConfig()), "vmd");
    }

    @Override
    protected void pick(Path file) {
        // Replaces the slot's whole list with this one file, so a second pick drops the first.
        CsmClient.modelManager.setSlotMotions(CURRENT_SLOT, List.of(pathOf(file)));
    }

    @Override
    protected boolean isChosen(Path file) {
        // Matches only because pick stores the same pathOf form.
        return CsmClient.modelManager.getSlotMotions(CURRENT_SLOT).contains(pathOf(file));
    }

    private static String pathOf(Path file) {
        return file.toAbsolutePath().normalize().toString();
    }

    @Override
    protected void renderSide(GuiGraphics graphics, int x, int y, int w, int h, float partialTick) {
        List<String> motions = CsmClient.modelManager.getSlotMotions(CURRENT_SLOT);
        String current = motions.isEmpty() ? "" : motions.get(0);
        graphics.drawString(font, I18n.get("csm.gesture.current", fileName(current)), x, y + 6, 0xFFFFFFFF);
        // The preview starts 18 pixels down, below the text line drawn at y + 6, and its height
        // shrinks by the same 18 so it stays inside the panel.
        preview.renderEntity(graphics, player, partialTick, false, x, y + 18, w, h - 18, FRONT, 0f, 0f);
    }

    @Override
    public void onClose() {
        preview.release();
        super.onClose();
    }
}
