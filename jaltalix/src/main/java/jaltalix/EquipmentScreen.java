/*
 * Lists the json files of the configured equipment folder, attaches the pressed file to the model
 * path it was opened with, and marks each file already attached to that model. Beside the list it
 * shows the model's name and attachment count, plus a front-facing preview of the model held in
 * slot 0 of the model manager, advancing that model's upload each frame until it completes.
 */
package jaltalix;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * Lists the equipment files (JSON descriptors) of the equipment folder; picking one attaches it
 * to the model, which is shown beside the list.
 */
public final class EquipmentScreen extends FileListScreen {
    private static final int MODEL_SLOT = 0;
    /**
     * The number of upload steps allowed per frame while slot 0's model is still uploading, so the
     * preview fills in over several frames rather than in one.
     */
    private static final int UPLOAD_BUDGET = 4;
    private static final Rotation FRONT = Rotation.axisAngle(0f, 1f, 0f, 180f);

    private final String modelPath;
    private final PreviewRenderer preview = new PreviewRenderer("equipment_preview");

    public EquipmentScreen(MainScreen parent, String modelPath) {
        super("csm.equip.title", "csm.equip.empty", parent,
                ModConfig.resolveEquipmentPath(CsmClient.INSTANCE.getGameDir(), CsmClient.INSTANCE.getConfig()), "json");
        this.modelPath = modelPath;
    }

    @Override
    protected void init() {
        super.init();
        // The main screen keeps the browsed model in slot 0; the same path is not loaded again.
        if (hasModel()) {
            CsmClient.modelManager.setSlot(MODEL_SLOT, modelPath);
        }
    }

    private boolean hasModel() {
        return modelPath != null && !modelPath.isBlank();
    }

    @Override
    protected void pick(Path file) {
        // Without a model a press attaches nothing, though the list still relabels afterwards.
        if (hasModel()) {
            EquipmentContext.attachEquipment(modelPath, pathOf(file));
        }
    }

    @Override
    protected boolean isChosen(Path file) {
        // Both pick and this test go through pathOf, so stored and compared paths are absolute and
        // normalized alike; the same file reached by a different relative path still counts as
        // attached.
        return hasModel() && EquipmentContext.getAttachedEquipment(modelPath).contains(pathOf(file));
    }

    private static String pathOf(Path file) {
        return file.toAbsolutePath().normalize().toString();
    }

    @Override
    protected void renderSide(GuiGraphics graphics, int x, int y, int w, int h, float partialTick) {
        if (!hasModel()) {
            graphics.drawString(font, I18n.get("csm.main.no_model"), x, y + 6, 0xFFFF6666);
            return;
        }
        graphics.drawString(font, fileName(modelPath), x, y + 6, 0xFFFFFFFF);
        int attached = EquipmentContext.getAttachedEquipment(modelPath).size();
        graphics.drawString(font, I18n.get("csm.equip.attached", attached), x, y + 18, 0xFFAAAAAA);
        JaltaLixRenderer model = CsmClient.modelManager.slotModel(MODEL_SLOT);
        // When slot 0 has no model, only the name and count lines are drawn.
        if (model == null) {
            return;
        }
        if (!model.isUploadComplete()) {
            model.gradualUploadStep(UPLOAD_BUDGET);
        }
        preview.renderModel(graphics, model, CsmClient.modelManager.slotSize(MODEL_SLOT), x, y + 30, w, h - 30, FRONT);
    }

    @Override
    public void onClose() {
        // The preview is released before control returns to the parent screen.
        preview.release();
        super.onClose();
    }
}
