/*
 * Builds an in-game screen that edits the mod's shared config through a scrolling list of header,
 * labeled text box and button rows. Cycle and toggle buttons write straight into this screen's
 * state fields and refresh their own labels. Text boxes are read back into those fields by
 * collectFields before saving, before opening the music browser and when init runs again. Save
 * copies the state into the config, persists it and hot-loads the current model if the PBR
 * materials path changed. Load rereads the config file into the state and the widgets. Each frame,
 * render also checks GL and pipeline runtime status to color labels and draw diagnostic tooltips.
 */
package csm;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jaltalix.BackgroundRenderer;
import jaltalix.BgmSelectScreen;
import jaltalix.CsmClient;
import jaltalix.MainScreen;
import jaltalix.ModConfig;
import jaltalix.PipelineHandle;
import jaltalix.RenderPathProvider;
import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.norterio.jaltalix.client.runtime.CsmClientRuntime;
import net.norterio.jaltalix.core.GraphPipelineManager;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * 模型设置界面。
 * 在游戏内直接编辑 JaltaLix 的常用配置。
 */
public final class SettingsScreen extends Screen {

    /**
     * Screen restored by onClose and by the Back button; closing never writes the config.
     */
    private final MainScreen previousScreen;

    // 滚动列表（标签+输入框行）
    private EntryList entryList;

    // 编辑框
    private EditBox repoPathBox;
    /**
     * Each path box is created in init with a 512-character limit and a backslash-normalizing
     * responder.
     */
    private EditBox mmdb3PathBox;
    private EditBox motionPathBox;
    private EditBox equipmentPathBox;
    private EditBox bgmPathBox;
    private EditBox pbrMaterialsPathBox;
    /**
     * The four numeric boxes hold free text, limited to 16 characters, that is parsed only in
     * saveSettings.
     */
    private EditBox scaleBox;
    private EditBox cameraDistanceBox;
    private EditBox cameraRotationBox;
    private EditBox battleResetTicksBox;

    // 按钮
    private Button physicsButton;
    private Button firstPersonButton;
    private Button renderModeButton;
    private Button worldPipelineButton;
    private Button pipelineFlowButton;
    private Button rainButton;
    private Button shadowButton;
    private Button autoBattleButton;
    private Button autoSwitchButton;
    private Button clearVmdCacheButton;
    private Button bgmButton;
    private Button physicsQualityButton;

    // 状态
    private boolean physicsEnabled;
    /**
     * Mode fields hold raw strings; every label and next-value helper passes them through a
     * ModConfig normalizer first, so an unknown value still shows and cycles as that helper's
     * default case.
     */
    private String physicsQuality;
    private boolean firstPerson;
    private String renderMode;
    private String worldPipelineMode;
    private String pipelineFlowProfile;
    private boolean rainEnabled;
    private String shadowMode;
    private boolean autoBattle;
    /**
     * Int mode code compared against the ModConfig AUTO_SWITCH constants after normalization.
     */
    private int autoSwitchMode;
    /**
     * Set by applyConfig and collectFields; once true, init keeps the edited state instead of
     * rereading the config.
     */
    private boolean settingsLoaded;
    private String repoPath;
    private String mmdb3Path;
    private String motionPath;
    private String equipmentPath;
    private String bgmPath;
    private String pbrMaterialsPath;
    /**
     * Text copies of the numeric settings, carried between inits so partly typed numbers survive a
     * resize.
     */
    private String scaleText;
    private String cameraDistanceText;
    private String cameraRotationText;
    private String battleResetTicksText;

    /**
     * Package-visible so RepoTypeEntry can read it every frame; only updateRepoType changes it.
     */
    RepoKind.RepoType repoType = RepoKind.RepoType.UNKNOWN;

    public SettingsScreen(MainScreen previous) {
        super(Component.translatable("csm.settings.title"));
        this.previousScreen = previous;
    }

    /**
     * Runs on first open, on every resize and on each return from BgmSelectScreen, so widgets are
     * rebuilt from the state fields each time.
     */
    @Override
    protected void init() {
        CsmClient client = CsmClient.INSTANCE;
        ModConfig config = client.getConfig();
        // Normalizes the shared config in place before anything is read from it.
        config.normalizeSettings();
        // 只在首次打开时从配置加载，回退后保留编辑状态。
        if (!settingsLoaded) {
            // applyConfig sets settingsLoaded, so every later init takes the branch below and
            // reads the old boxes instead.
            applyConfig(config);
        } else {
            // A re-init (resize) keeps what was typed into the boxes it replaces.
            collectFields();
        }

        // Example: width 480 gives fieldWidth 360, leftX 60, fieldX 140, contentWidth 280; width
        // 300 gives 260, 20, 100 and 180. Labels get the first 80 pixels of the column.
        int fieldWidth = Math.min(360, width - 40);
        int leftX = (width - fieldWidth) / 2;
        int fieldX = leftX + 80;
        int contentWidth = fieldWidth - 80;

        int listTop = 24;
        int buttonAreaHeight = 32;
        // Space left between the 24-pixel title band and the 32-pixel bottom button bar; with
        // height 240 the list is 184 pixels tall.
        int listHeight = height - listTop - buttonAreaHeight;
        // The list owns row layout; the widgets created below get their real positions from their
        // row each frame.
        entryList = new EntryList(minecraft, width, listHeight);

        // 路径设置
        entryList.addRow(new HeaderEntry("csm.settings.group.paths", leftX));
        repoPathBox = createTextBox(fieldX, contentWidth, repoPath, 512);
        // The repo type is recomputed only after the responder has finished rewriting backslashes,
        // so detection sees the final path.
        bindPathResponder(repoPathBox, () -> updateRepoType(repoPathBox.getValue()));
        entryList.addRow(new LabeledEditEntry("csm.settings.label.repo", repoPathBox,
                leftX, fieldX));
        // Row with no widget of its own; it shows this screen's repoType under the repo box.
        entryList.addRow(new RepoTypeEntry(this, fieldX));

        mmdb3PathBox = createTextBox(fieldX, contentWidth, mmdb3Path, 512);
        bindPathResponder(mmdb3PathBox, null);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.mmdb3", mmdb3PathBox,
                leftX, fieldX));

        motionPathBox = createTextBox(fieldX, contentWidth, motionPath, 512);
        bindPathResponder(motionPathBox, null);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.motion", motionPathBox,
                leftX, fieldX));

        equipmentPathBox = createTextBox(fieldX, contentWidth, equipmentPath, 512);
        bindPathResponder(equipmentPathBox, null);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.equip", equipmentPathBox,
                leftX, fieldX));

        bgmPathBox = createTextBox(fieldX, contentWidth, bgmPath, 512);
        bindPathResponder(bgmPathBox, null);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.bgm", bgmPathBox,
                leftX, fieldX));

        pbrMaterialsPathBox = createTextBox(fieldX, contentWidth, pbrMaterialsPath, 512);
        bindPathResponder(pbrMaterialsPathBox, null);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.pbr_materials", pbrMaterialsPathBox,
                leftX, fieldX));
        // Built at (0, 0) because ButtonEntry sets the button's position each frame; the full
        // fieldWidth lets it span the label column too.
        bgmButton = Button.builder(Component.translatable("csm.settings.select_playback_bgm"), button -> openBgmBrowser())
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(bgmButton, leftX));

        // 渲染设置
        entryList.addRow(new HeaderEntry("csm.settings.group.render", leftX));

        scaleBox = createTextBox(fieldX, contentWidth, scaleText, 16);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.scale", scaleBox,
                leftX, fieldX));

        cameraDistanceBox = createTextBox(fieldX, contentWidth, cameraDistanceText, 16);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.third_person_camera_distance", cameraDistanceBox,
                leftX, fieldX));

        cameraRotationBox = createTextBox(fieldX, contentWidth, cameraRotationText, 16);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.third_person_camera_rotation", cameraRotationBox,
                leftX, fieldX));

        // Cycles lite, npr, pbr, then back to lite; the label is recomputed so its diagnostic
        // color follows the new mode.
        renderModeButton = Button.builder(renderModeLabelStyled(), button -> {
                    renderMode = nextRenderMode(renderMode);
                    button.setMessage(renderModeLabelStyled());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(renderModeButton, leftX));

        // 画质
        entryList.addRow(new HeaderEntry("csm.settings.group.quality", leftX));

        // Only flips the local flag; the config changes only on save.
        rainButton = Button.builder(rainLabel(), button -> {
                    rainEnabled = !rainEnabled;
                    button.setMessage(rainLabel());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(rainButton, leftX));

        // Cycles off, simplified, native, then back to off.
        shadowButton = Button.builder(shadowLabel(), button -> {
                    shadowMode = nextShadowMode(shadowMode);
                    button.setMessage(shadowLabel());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(shadowButton, leftX));

        // 控制
        entryList.addRow(new HeaderEntry("csm.settings.group.control", leftX));

        // Each half button is fieldWidth / 2 - 2 wide. With fieldWidth 360 and leftX 60 the left
        // one spans 60 to 238, and DualButtonEntry puts the right one at 242 to 420, leaving a
        // 4-pixel gap and ending at leftX + fieldWidth.
        physicsButton = Button.builder(toggleLabel("csm.settings.physics", physicsEnabled), button -> {
                    physicsEnabled = !physicsEnabled;
                    button.setMessage(toggleLabel("csm.settings.physics", physicsEnabled));
                })
                .bounds(0, 0, fieldWidth / 2 - 2, 20)
                .build();
        firstPersonButton = Button.builder(toggleLabel("csm.settings.first_person", firstPerson), button -> {
                    firstPerson = !firstPerson;
                    button.setMessage(toggleLabel("csm.settings.first_person", firstPerson));
                })
                .bounds(0, 0, fieldWidth / 2 - 2, 20)
                .build();
        entryList.addRow(new DualButtonEntry(physicsButton, firstPersonButton, leftX, fieldWidth));

        // Cycles high, medium, low, then back to high.
        physicsQualityButton = Button.builder(physicsQualityLabel(), button -> {
                    physicsQuality = nextPhysicsQuality(physicsQuality);
                    button.setMessage(physicsQualityLabel());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(physicsQualityButton, leftX));

        // Cycles sync, async-cpu, async-gpu, then back to sync.
        worldPipelineButton = Button.builder(worldPipelineLabelStyled(), button -> {
                    worldPipelineMode = nextWorldPipelineMode(worldPipelineMode);
                    button.setMessage(worldPipelineLabelStyled());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(worldPipelineButton, leftX));

        // Toggles between full and base; any value other than full moves to full.
        pipelineFlowButton = Button.builder(pipelineFlowLabel(), button -> {
                    pipelineFlowProfile = nextPipelineFlow(pipelineFlowProfile);
                    button.setMessage(pipelineFlowLabel());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(pipelineFlowButton, leftX));

        // 动画
        entryList.addRow(new HeaderEntry("csm.settings.group.animation", leftX));

        autoBattleButton = Button.builder(toggleLabel("csm.settings.auto_battle", autoBattle), button -> {
                    autoBattle = !autoBattle;
                    button.setMessage(toggleLabel("csm.settings.auto_battle", autoBattle));
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(autoBattleButton, leftX));

        // Cycles OFF, RESET, HOLD, then back to OFF.
        autoSwitchButton = Button.builder(autoSwitchLabel(), button -> {
                    autoSwitchMode = nextAutoSwitchMode(autoSwitchMode);
                    button.setMessage(autoSwitchLabel());
                })
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(autoSwitchButton, leftX));

        // Unlike the other controls this acts at once on the client and does not wait for save.
        clearVmdCacheButton = Button.builder(Component.translatable("csm.settings.clear_vmd_cache"), button -> CsmClient.INSTANCE.clearVmdCache())
                .bounds(0, 0, fieldWidth, 20)
                .build();
        entryList.addRow(new ButtonEntry(clearVmdCacheButton, leftX));

        battleResetTicksBox = createTextBox(fieldX, contentWidth, battleResetTicksText, 16);
        entryList.addRow(new LabeledEditEntry("csm.settings.label.battle_reset_ticks", battleResetTicksBox,
                leftX, fieldX));

        // The list is added as a single widget, and it forwards input to the children each row
        // exposes.
        addRenderableWidget(entryList);

        // 保存、读取和返回按钮（滚动区域外）
        int buttonW = 60;
        int buttonGap = 6;
        // Three 60-pixel buttons with two 6-pixel gaps make 192 pixels; with width 480 they start
        // at x 144. At y = height - 26 they sit inside the 32-pixel area kept below the list.
        int totalButtonW = buttonW * 3 + buttonGap * 2;
        int buttonX = (width - totalButtonW) / 2;
        int buttonY = height - 26;
        // Save writes the config but stays on this screen.
        addRenderableWidget(Button.builder(Component.translatable("csm.settings.save"), this::saveSettings)
                .bounds(buttonX, buttonY, buttonW, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("csm.settings.load"), this::loadSettings)
                .bounds(buttonX + buttonW + buttonGap, buttonY, buttonW, 20)
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, button -> onClose())
                .bounds(buttonX + buttonW * 2 + buttonGap * 2, buttonY, buttonW, 20).build());

        // The value was set before the responder was bound, so nothing has computed the repo type
        // for the current text yet.
        updateRepoType(repoPathBox.getValue());
    }

    // 创建输入框
    private EditBox createTextBox(int x, int width, String value, int maxLength) {
        // Only x is meaningful here; LabeledEditEntry moves the box to its row's y on every frame.
        EditBox box = new EditBox(font, x, 0, width, 18, Component.empty());
        box.setMaxLength(maxLength);
        box.setValue(value);
        return box;
    }

    /**
     * Maps null to an empty string and turns every backslash into a forward slash, so "a\b\c"
     * becomes "a/b/c"; path comparisons and stored config paths use this form.
     */
    private static String normalizePath(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\\', '/');
    }

    /**
     * The responder fires on each edit. If the text had backslashes it writes back the fixed text
     * and restores the cursor; EditBox.setValue fires the responder again with clean text, and
     * that second call runs onReady. The early return stops onReady running twice. Typing "a\b"
     * leaves "a/b" with the cursor still at 3.
     */
    private static void bindPathResponder(EditBox box, Runnable onReady) {
        box.setResponder(value -> {
            String normalized = normalizePath(value);
            if (!normalized.equals(value)) {
                int cursorPos = box.getCursorPosition();
                box.setValue(normalized);
                box.setCursorPosition(cursorPos);
                return;
            }
            if (onReady != null) {
                onReady.run();
            }
        });
    }

    // 当前聚焦行的输入框是否有焦点
    private boolean isEditBoxFocused() {
        if (entryList == null) return false;
        EntryList.EntryBase focused = entryList.getFocused();
        if (focused instanceof LabeledEditEntry row) {
            return row.editBox.isFocused();
        }
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the vanilla background; this draw happens inside super.render before the
        // widgets.
        BackgroundRenderer.draw(guiGraphics, width, height, false);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // 输入框未聚焦时处理 U 键
        if (keyEvent.key() == GLFW.GLFW_KEY_U && !isEditBoxFocused()) {
            // The U shortcut toggles the background only when no text box is focused, so typing
            // "u" in a box still inserts the letter.
            BackgroundRenderer.toggle();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Both diagnostic labels are rebuilt every frame because their red style depends on runtime GL
     * and pipeline state that can change while the screen stays open.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Labels are refreshed before super.render so the list draws this frame's text.
        if (renderModeButton != null) {
            renderModeButton.setMessage(renderModeLabelStyled());
        }
        if (worldPipelineButton != null) {
            worldPipelineButton.setMessage(worldPipelineLabelStyled());
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);

        // Tooltips are drawn after super.render so they cover the widgets. A non-empty diagnostics
        // list wins over the plain two-line description.
        if (renderModeButton != null && renderModeButton.isMouseOver(mouseX, mouseY)) {
            List<Component> diagnostics = renderModeDiagnostics();
            if (!diagnostics.isEmpty()) {
                drawRedTitleTooltip(guiGraphics, diagnostics, mouseX, mouseY);
            } else {
                drawYellowTitleTooltip(guiGraphics, List.of(
                        Component.translatable(renderModeKey()).withStyle(ChatFormatting.YELLOW),
                        Component.translatable(switch (ModConfig.normalizeRenderMode(renderMode)) {
                            case "npr" -> "csm.tooltip.render_mode.npr";
                            case "pbr" -> "csm.tooltip.render_mode.pbr";
                            default -> "csm.tooltip.render_mode.lite";
                        })), mouseX, mouseY);
            }
        }
        if (worldPipelineButton != null && worldPipelineButton.isMouseOver(mouseX, mouseY)) {
            List<Component> diagnostics = asyncGpuDiagnostics();
            if (!diagnostics.isEmpty()) {
                drawRedTitleTooltip(guiGraphics, diagnostics, mouseX, mouseY);
            } else {
                drawYellowTitleTooltip(guiGraphics, List.of(
                        Component.translatable(worldPipelineKey()).withStyle(ChatFormatting.YELLOW),
                        Component.translatable(switch (ModConfig.normalizeWorldPipelineMode(worldPipelineMode)) {
                            case "async-cpu" -> "csm.tooltip.world_pipeline.async_cpu";
                            case "async-gpu" -> "csm.tooltip.world_pipeline.async_gpu";
                            default -> "csm.tooltip.world_pipeline.sync";
                        })), mouseX, mouseY);
            }
        }
        // The pipeline flow tooltip has no diagnostic variant and always shows the title line and
        // the base or full description.
        if (pipelineFlowButton != null && pipelineFlowButton.isMouseOver(mouseX, mouseY)) {
            drawYellowTitleTooltip(guiGraphics, List.of(
                    Component.translatable(pipelineFlowKey()).withStyle(ChatFormatting.YELLOW),
                    Component.translatable("base".equals(ModConfig.normalizePipelineFlowProfile(pipelineFlowProfile))
                            ? "csm.tooltip.pipeline_flow.base"
                            : "csm.tooltip.pipeline_flow.full")), mouseX, mouseY);
        }
    }

    @Override
    public void onClose() {
        // Returns without saving, so unsaved edits are dropped once this screen instance is gone.
        minecraft.setScreen(previousScreen);
    }

    // 更新仓库类型
    private void updateRepoType(String path) {
        // Normalizing first makes a backslash path resolve the same as its slash form.
        String normalized = normalizePath(path);
        // An empty box shows as UNKNOWN without touching the filesystem.
        if (normalized.isEmpty()) {
            repoType = RepoKind.RepoType.UNKNOWN;
        } else {
            // The text is resolved against the game directory, with the default model repo path
            // passed as the fallback, and RepoKind inspects the result.
            Path resolved = ModConfig.resolveAssetPath(
                    CsmClient.INSTANCE.getGameDir(),
                    normalized,
                    ModConfig.DEFAULT_MODEL_REPO_PATH);
            repoType = RepoKind.detect(resolved);
        }
    }

    /**
     * Copies the config into the screen state. Paths get slash-normalized, physics quality is
     * normalized, rain comes from isRainActive rather than the raw flag, and numbers become text
     * through String.valueOf, so a scale of 1.0f shows as "1.0".
     */
    private void applyConfig(ModConfig config) {
        physicsEnabled = config.physicsEnabled;
        physicsQuality = ModConfig.normalizePhysicsQuality(config.physicsQuality);
        firstPerson = config.firstPerson;
        renderMode = config.renderMode;
        worldPipelineMode = config.worldPipelineMode;
        pipelineFlowProfile = config.pipelineFlowProfile;
        rainEnabled = config.isRainActive();
        shadowMode = config.shadowMode;
        autoBattle = config.autoBattle;
        autoSwitchMode = config.autoSwitchMode;
        repoPath = normalizePath(config.modelRepoPath);
        mmdb3Path = normalizePath(config.mmdb3Path);
        motionPath = normalizePath(config.motionPath);
        equipmentPath = normalizePath(config.equipmentPath);
        bgmPath = normalizePath(config.bgmPath);
        pbrMaterialsPath = normalizePath(config.pbrMaterialsPath);
        scaleText = String.valueOf(config.scale);
        cameraDistanceText = String.valueOf(config.thirdPersonCameraDistance);
        cameraRotationText = String.valueOf(config.thirdPersonCameraRotation);
        battleResetTicksText = String.valueOf(config.battleResetTicks);
        settingsLoaded = true;
    }

    /**
     * Pulls text back from the current boxes. The null checks cover calls made before init has
     * created them. Button state needs no collecting because the click handlers write the fields
     * directly.
     */
    private void collectFields() {
        if (repoPathBox != null) {
            repoPath = normalizePath(repoPathBox.getValue());
        }
        if (motionPathBox != null) {
            motionPath = normalizePath(motionPathBox.getValue());
        }
        if (mmdb3PathBox != null) {
            mmdb3Path = normalizePath(mmdb3PathBox.getValue());
        }
        if (equipmentPathBox != null) {
            equipmentPath = normalizePath(equipmentPathBox.getValue());
        }
        if (bgmPathBox != null) {
            bgmPath = normalizePath(bgmPathBox.getValue());
        }
        if (pbrMaterialsPathBox != null) {
            pbrMaterialsPath = normalizePath(pbrMaterialsPathBox.getValue());
        }
        if (scaleBox != null) {
            scaleText = scaleBox.getValue();
        }
        if (cameraDistanceBox != null) {
            cameraDistanceText = cameraDistanceBox.getValue();
        }
        if (cameraRotationBox != null) {
            cameraRotationText = cameraRotationBox.getValue();
        }
        if (battleResetTicksBox != null) {
            battleResetTicksText = battleResetTicksBox.getValue();
        }
        settingsLoaded = true;
    }

    /**
     * Text is collected before leaving, so resolveBgmPath sees the typed music path and the next
     * init, run when BgmSelectScreen hands control back to this screen, keeps the edits.
     */
    private void openBgmBrowser() {
        collectFields();
        Path bgmDir = resolveBgmPath();
        minecraft.setScreen(new BgmSelectScreen(this, true, bgmDir));
    }

    /**
     * A blank or null music path falls back to DEFAULT_BGM_PATH before resolving against the game
     * directory.
     */
    private Path resolveBgmPath() {
        String resolved = bgmPath;
        if (resolved == null || resolved.isBlank()) {
            resolved = ModConfig.DEFAULT_BGM_PATH;
        }
        return ModConfig.resolveAssetPath(
                CsmClient.INSTANCE.getGameDir(),
                resolved,
                ModConfig.DEFAULT_BGM_PATH);
    }

    /**
     * Order matters: collect the box text, remember the old PBR path, overwrite the config,
     * persist it, then compare the old and new PBR paths.
     */
    private void saveSettings(Button btn) {
        collectFields();
        CsmClient client = CsmClient.INSTANCE;
        ModConfig config = client.getConfig();
        // Taken before the assignments below overwrite the config, so the comparison after saving
        // sees the old value.
        String previousPbrPath = normalizePath(config.pbrMaterialsPath);

        config.modelRepoPath = repoPath;
        config.mmdb3Path = mmdb3Path;
        config.motionPath = motionPath;
        config.equipmentPath = equipmentPath;
        config.bgmPath = bgmPath;
        config.pbrMaterialsPath = pbrMaterialsPath;
        // Unparsable text keeps the config's current value; "abc" in the scale box leaves scale
        // unchanged, while "1.5" stores 1.5.
        config.scale = parseFloatOr(scaleText, config.scale);
        config.thirdPersonCameraDistance = parseFloatOr(cameraDistanceText, config.thirdPersonCameraDistance);
        config.thirdPersonCameraRotation = parseFloatOr(cameraRotationText, config.thirdPersonCameraRotation);
        config.physicsEnabled = physicsEnabled;
        config.physicsQuality = ModConfig.normalizePhysicsQuality(physicsQuality);
        // Runs only after the normalized quality has been stored in the config.
        config.applyPhysicsQualityPreset();
        config.firstPerson = firstPerson;
        config.renderMode = renderMode;
        config.worldPipelineMode = worldPipelineMode;
        config.pipelineFlowProfile = pipelineFlowProfile;
        config.rainEnabled = rainEnabled;
        // Every save clears rain quality and sets the entity state transform mode, whatever was in
        // the config before.
        config.rainQuality = null;
        config.stateTransformMode = ModConfig.STATE_TRANSFORM_ENTITY;
        config.shadowMode = shadowMode;
        config.autoBattle = autoBattle;
        config.autoSwitchMode = autoSwitchMode;
        // Battle reset ticks are parsed as a float with the same keep-old-value fallback.
        config.battleResetTicks = parseFloatOr(battleResetTicksText, config.battleResetTicks);
        client.saveConfig(config);

        // Both sides are normalized, so changing only "a\b" to "a/b" does not trigger a reload.
        if (!previousPbrPath.equals(normalizePath(config.pbrMaterialsPath))) {
            String currentModel = CsmClientConfigCoordinator.getResolvedCurrentModelPath();
            // Hot-loads only when a current model path is resolved and not blank.
            if (currentModel != null && !currentModel.isBlank()) {
                CsmClientConfigCoordinator.hotLoadModel(currentModel);
            }
        }
    }

    /**
     * Rereads the config file through ConfigLoader, so unsaved edits on screen are replaced by
     * what is on disk. Every box and button is then refreshed from the new state.
     */
    private void loadSettings(Button btn) {
        ModConfig config = ConfigLoader.load(CsmClient.INSTANCE.getConfigPath());
        applyConfig(config);
        // Setting the path boxes fires their responders; paths are already normalized here, so the
        // repo box runs its repo type update.
        repoPathBox.setValue(repoPath);
        mmdb3PathBox.setValue(mmdb3Path);
        motionPathBox.setValue(motionPath);
        equipmentPathBox.setValue(equipmentPath);
        bgmPathBox.setValue(bgmPath);
        pbrMaterialsPathBox.setValue(pbrMaterialsPath);
        scaleBox.setValue(scaleText);
        cameraDistanceBox.setValue(cameraDistanceText);
        cameraRotationBox.setValue(cameraRotationText);
        physicsButton.setMessage(toggleLabel("csm.settings.physics", physicsEnabled));
        firstPersonButton.setMessage(toggleLabel("csm.settings.first_person", firstPerson));
        renderModeButton.setMessage(renderModeLabelStyled());
        worldPipelineButton.setMessage(worldPipelineLabelStyled());
        pipelineFlowButton.setMessage(pipelineFlowLabel());
        rainButton.setMessage(rainLabel());
        shadowButton.setMessage(shadowLabel());
        autoBattleButton.setMessage(toggleLabel("csm.settings.auto_battle", autoBattle));
        autoSwitchButton.setMessage(autoSwitchLabel());
        physicsQualityButton.setMessage(physicsQualityLabel());
        battleResetTicksBox.setValue(battleResetTicksText);
        // The repo type is recomputed from the box after all values are set.
        updateRepoType(repoPathBox.getValue());
    }

    /**
     * Produces "<label>: <on/off>", with both parts translated.
     */
    private static Component toggleLabel(String key, boolean value) {
        return Component.translatable(key)
                .append(": ")
                .append(Component.translatable(value ? "csm.on" : "csm.off"));
    }

    private Component rainLabel() {
        return toggleLabel("csm.settings.rain", rainEnabled);
    }

    private Component worldPipelineLabel() {
        return Component.translatable("csm.settings.world_pipeline")
                .append(": ")
                .append(Component.translatable(worldPipelineKey()));
    }

    /**
     * Styles a copy red when diagnostics exist, so the component from worldPipelineLabel is left
     * as built.
     */
    private Component worldPipelineLabelStyled() {
        Component base = worldPipelineLabel();
        if (!asyncGpuDiagnostics().isEmpty()) {
            return base.copy().withStyle(ChatFormatting.RED);
        }
        return base;
    }

    private Component pipelineFlowLabel() {
        return Component.translatable("csm.settings.pipeline_flow")
                .append(": ")
                .append(Component.translatable(pipelineFlowKey()));
    }

    private Component renderModeLabel() {
        return Component.translatable("csm.settings.render_mode")
                .append(": ")
                .append(Component.translatable(renderModeKey()));
    }

    /**
     * Same rule as the world pipeline label: red only when renderModeDiagnostics returns lines.
     */
    private Component renderModeLabelStyled() {
        Component base = renderModeLabel();
        if (!renderModeDiagnostics().isEmpty()) {
            return base.copy().withStyle(ChatFormatting.RED);
        }
        return base;
    }

    /**
     * Any normalized value other than the two async modes is shown as sync.
     */
    private String worldPipelineKey() {
        return switch (ModConfig.normalizeWorldPipelineMode(worldPipelineMode)) {
            case "async-cpu" -> "csm.settings.world_pipeline.async_cpu";
            case "async-gpu" -> "csm.settings.world_pipeline.async_gpu";
            default -> "csm.settings.world_pipeline.sync";
        };
    }

    /**
     * Example: "sync" gives "async-cpu", "async-cpu" gives "async-gpu", and "async-gpu" or any
     * other value gives "sync".
     */
    private static String nextWorldPipelineMode(String current) {
        return switch (ModConfig.normalizeWorldPipelineMode(current)) {
            case "sync" -> "async-cpu";
            case "async-cpu" -> "async-gpu";
            default -> "sync";
        };
    }

    private String pipelineFlowKey() {
        return "base".equals(ModConfig.normalizePipelineFlowProfile(pipelineFlowProfile))
                ? "csm.settings.pipeline_flow.base"
                : "csm.settings.pipeline_flow.full";
    }

    /**
     * Only a normalized "full" moves to "base"; every other value moves to "full".
     */
    private static String nextPipelineFlow(String current) {
        return "full".equals(ModConfig.normalizePipelineFlowProfile(current))
                ? "base"
                : "full";
    }

    private String renderModeKey() {
        return switch (ModConfig.normalizeRenderMode(renderMode)) {
            case "npr" -> "csm.settings.render_mode.npr";
            case "pbr" -> "csm.settings.render_mode.pbr";
            default -> "csm.settings.render_mode.lite";
        };
    }

    /**
     * Any normalized value other than lite and npr, pbr included, wraps back to lite.
     */
    private static String nextRenderMode(String current) {
        return switch (ModConfig.normalizeRenderMode(current)) {
            case "lite" -> "npr";
            case "npr" -> "pbr";
            default -> "lite";
        };
    }

    /**
     * Modes other than off and simplified are labeled native, matching the default case of
     * nextShadowMode.
     */
    private Component shadowLabel() {
        MutableComponent base = Component.translatable("csm.settings.shadow")
                .append(": ");
        String key = switch (ModConfig.normalizeShadowMode(shadowMode)) {
            case "off" -> "csm.settings.shadow.off";
            case "simplified" -> "csm.settings.shadow.simplified";
            default -> "csm.settings.shadow.native";
        };
        return base.append(Component.translatable(key));
    }

    /**
     * Builds "<label>: <quality>"; values other than medium and low are labeled high.
     */
    private Component physicsQualityLabel() {
        MutableComponent base = Component.translatable("csm.settings.physics_quality").append(": ");
        String key = switch (ModConfig.normalizePhysicsQuality(physicsQuality)) {
            case "medium" -> "csm.settings.physics_quality.medium";
            case "low" -> "csm.settings.physics_quality.low";
            default -> "csm.settings.physics_quality.high";
        };
        return base.append(Component.translatable(key));
    }

    private String physicsQualityKey() {
        return switch (ModConfig.normalizePhysicsQuality(physicsQuality)) {
            case "medium" -> "csm.settings.physics_quality.medium";
            case "low" -> "csm.settings.physics_quality.low";
            default -> "csm.settings.physics_quality.high";
        };
    }

    /**
     * Example: "high" gives "medium", "medium" gives "low", and "low" or anything else gives
     * "high".
     */
    private static String nextPhysicsQuality(String current) {
        return switch (ModConfig.normalizePhysicsQuality(current)) {
            case "high" -> "medium";
            case "medium" -> "low";
            default -> "high";
        };
    }

    private String shadowKey() {
        return switch (ModConfig.normalizeShadowMode(shadowMode)) {
            case "off" -> "csm.settings.shadow.off";
            case "simplified" -> "csm.settings.shadow.simplified";
            default -> "csm.settings.shadow.native";
        };
    }

    /**
     * Example: "off" gives "simplified", "simplified" gives "native", and "native" or anything
     * else gives "off".
     */
    private static String nextShadowMode(String current) {
        return switch (ModConfig.normalizeShadowMode(current)) {
            case "off" -> "simplified";
            case "simplified" -> "native";
            default -> "off";
        };
    }

    /**
     * Unlike the other button labels this one has no "<label>:" prefix. HOLD shows as mode2, and
     * RESET or any other normalized code shows as mode1.
     */
    private Component autoSwitchLabel() {
        String key = switch (ModConfig.normalizeAutoSwitchMode(autoSwitchMode)) {
            case ModConfig.AUTO_SWITCH_OFF -> "csm.settings.auto_switch_mode.off";
            case ModConfig.AUTO_SWITCH_HOLD -> "csm.settings.auto_switch_mode.mode2";
            default -> "csm.settings.auto_switch_mode.mode1";
        };
        return Component.translatable(key);
    }

    private String autoSwitchKey() {
        return switch (ModConfig.normalizeAutoSwitchMode(autoSwitchMode)) {
            case ModConfig.AUTO_SWITCH_OFF -> "csm.settings.auto_switch_mode.off";
            case ModConfig.AUTO_SWITCH_HOLD -> "csm.settings.auto_switch_mode.mode2";
            default -> "csm.settings.auto_switch_mode.mode1";
        };
    }

    /**
     * Example: OFF gives RESET, RESET gives HOLD, and HOLD or any other normalized code gives OFF.
     */
    private static int nextAutoSwitchMode(int current) {
        return switch (ModConfig.normalizeAutoSwitchMode(current)) {
            case ModConfig.AUTO_SWITCH_OFF -> ModConfig.AUTO_SWITCH_RESET;
            case ModConfig.AUTO_SWITCH_RESET -> ModConfig.AUTO_SWITCH_HOLD;
            default -> ModConfig.AUTO_SWITCH_OFF;
        };
    }

    // 将 float 字符串解析成 float，失败时返回既定数
    private static float parseFloatOr(String text, float defaultValue) {
        try {
            return Float.parseFloat(text);
        }
        catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private void drawRedTitleTooltip(GuiGraphics guiGraphics, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }

        int lineHeight = Math.max(9, font.lineHeight);
        int textWidth = 0;
        for (Component line : lines) {
            textWidth = Math.max(textWidth, font.width(line));
        }

        int padding = 4;
        int boxWidth = textWidth + padding * 2;
        int boxHeight = lines.size() * lineHeight + padding * 2;
        int x = Math.max(4, Math.min(mouseX + 12, this.width - boxWidth - 4));
        int y = Math.max(4, Math.min(mouseY + 12, this.height - boxHeight - 4));

        // The first fill is one pixel larger on every side and becomes the border behind the inner
        // fill.
        guiGraphics.fill(x - 1, y - 1, x + boxWidth + 1, y + boxHeight + 1, 0xF0B00000);
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xE0101010);

        int textY = y + padding;
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            // The first line is drawn in the title color and the rest in the body color.
            int color = i == 0 ? 0xFFFF5555 : 0xFFFFFFFF;
            guiGraphics.drawString(font, line, x + padding, textY, color);
            textY += lineHeight;
        }
    }

    /**
     * Same geometry and clamping as drawRedTitleTooltip; only the border, background and text
     * colors differ.
     */
    private void drawYellowTitleTooltip(GuiGraphics guiGraphics, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }

        int lineHeight = Math.max(9, font.lineHeight);
        int textWidth = 0;
        for (Component line : lines) {
            textWidth = Math.max(textWidth, font.width(line));
        }

        int padding = 4;
        int boxWidth = textWidth + padding * 2;
        int boxHeight = lines.size() * lineHeight + padding * 2;
        int x = Math.max(4, Math.min(mouseX + 12, this.width - boxWidth - 4));
        int y = Math.max(4, Math.min(mouseY + 12, this.height - boxHeight - 4));

        guiGraphics.fill(x - 1, y - 1, x + boxWidth + 1, y + boxHeight + 1, 0xF0505050);
        guiGraphics.fill(x, y, x + boxWidth, y + boxHeight, 0xE0181818);

        int textY = y + padding;
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            int color = i == 0 ? 0xFFFFFF00 : 0xFFCCCCCC;
            guiGraphics.drawString(font, line, x + padding, textY, color);
            textY += lineHeight;
        }
    }

    /**
     * Two lines: the mode name in yellow, then the description key for the normalized mode.
     */
    private List<Component> renderModeTooltip() {
        return List.of(
                Component.translatable(renderModeKey()).withStyle(ChatFormatting.YELLOW),
                Component.translatable(switch (ModConfig.normalizeRenderMode(renderMode)) {
                    case "npr" -> "csm.tooltip.render_mode.npr";
                    case "pbr" -> "csm.tooltip.render_mode.pbr";
                    default -> "csm.tooltip.render_mode.lite";
                })
        );
    }

    /**
     * Two lines: the pipeline mode name in yellow, then the description key for the normalized
     * mode.
     */
    private List<Component> worldPipelineTooltip() {
        return List.of(
                Component.translatable(worldPipelineKey()).withStyle(ChatFormatting.YELLOW),
                Component.translatable(switch (ModConfig.normalizeWorldPipelineMode(worldPipelineMode)) {
                    case "async-cpu" -> "csm.tooltip.world_pipeline.async_cpu";
                    case "async-gpu" -> "csm.tooltip.world_pipeline.async_gpu";
                    default -> "csm.tooltip.world_pipeline.sync";
                })
        );
    }

    /**
     * Two lines: the flow profile name in yellow, then the base or full description.
     */
    private List<Component> pipelineFlowTooltip() {
        return List.of(
                Component.translatable(pipelineFlowKey()).withStyle(ChatFormatting.YELLOW),
                Component.translatable("base".equals(ModConfig.normalizePipelineFlowProfile(pipelineFlowProfile))
                        ? "csm.tooltip.pipeline_flow.base"
                        : "csm.tooltip.pipeline_flow.full")
        );
    }

    /**
     * Lite never reports problems, and neither does a current pass of VANILLA or IRIS_MRT.
     * Otherwise a summary is picked in this order: a failure recorded under one of the listed
     * diagnostic categories, then no pass, then Iris passthrough, then Iris missing, then no
     * shaderpack, then a generic message. The summary is followed by GL and Iris details.
     */
    private List<Component> renderModeDiagnostics() {
        String normalizedMode = ModConfig.normalizeRenderMode(this.renderMode);
        if ("lite".equals(normalizedMode)) {
            return List.of();
        }

        PipelineHandle.PipelinePass activePass = RenderPathProvider.getInstance().currentPass(true);
        boolean irisDetected = IrisStatus.isIrisDetected();
        boolean shaderpackActive = IrisStatus.hasActiveShaderpack();
        if (activePass == PipelineHandle.PipelinePass.VANILLA
                || activePass == PipelineHandle.PipelinePass.IRIS_MRT) {
            return List.of();
        }

        String reason = ShaderDiagnostics.getFailureReason(
                        "render-mode",
                        "shader-injection",
                        "iris-shader-capture",
                        "iris-setup-state",
                        "iris-api",
                        "iris-fbo",
                        "iris-gl-access");
        String summary = null;
        if (reason != null && !reason.isBlank()) {
            summary = reason;
        } else if (activePass == null) {
            summary = "Selected render path is unavailable on the current pass.";
        } else if (activePass == PipelineHandle.PipelinePass.IRIS_PASSTHRU) {
            summary = "Shaderpack is active, but JaltaLix remained on Lite passthrough instead of the selected render mode.";
        } else if (!irisDetected) {
            summary = "Iris is not detected, but the vanilla pipeline should still support this render mode.";
        } else if (!shaderpackActive) {
            summary = "No active shaderpack, but the vanilla pipeline should still support this render mode.";
        } else {
            summary = "Selected render mode could not determine a usable render path.";
        }

        if (summary == null || summary.isBlank()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        // I18n.get resolves the mode name to text first, because the line is a literal component
        // and would otherwise show the raw key.
        lines.add(Component.literal(I18n.get(renderModeKey()) + " startup failed").withStyle(ChatFormatting.RED));
        lines.add(Component.literal(summary));
        lines.add(Component.literal("GL_VERSION: " + glString(GL11C.GL_VERSION)
                + " | OpenGL43=" + supportsGl43()));
        lines.add(Component.literal("GL_VENDOR: " + glString(GL11C.GL_VENDOR)));
        lines.add(Component.literal("GL_RENDERER: " + glString(GL11C.GL_RENDERER)));
        lines.add(Component.literal("Iris: " + (irisDetected ? "detected" : "not detected")));
        lines.add(Component.literal("Shaderpack: " + (shaderpackActive ? "active" : "inactive")));
        return List.copyOf(lines);
    }

    /**
     * Only async-gpu gets diagnostics. The reason starts as the recorded async failure, is
     * replaced by the native disable reason, or, without GL 4.3, by the context failure or a
     * generic compute message. With a manager present, a pipeline fallback reason beats them all,
     * and an execution mode of async-gpu or async-gpu-pending clears the reason completely.
     */
    private List<Component> asyncGpuDiagnostics() {
        if (!"async-gpu".equals(ModConfig.normalizeWorldPipelineMode(worldPipelineMode))) {
            return List.of();
        }

        GraphPipelineManager graphPipelineManager = CsmClientRuntime.graphPipeline();
        String contextReason = ShaderDiagnostics.getContextFailure("window-gl-context");
        String reason = ShaderDiagnostics.getFailureReason("async-gpu", "async-worker");
        String disableReason = GraphPipelineManager.getAsyncNativeGpuDisableReason();
        if (!disableReason.isBlank()) {
            reason = disableReason;
        } else if (!supportsGl43()) {
            reason = contextReason.isBlank()
                    ? "GL 4.3 compute is unavailable on the current render context."
                    : contextReason;
        }
        if (graphPipelineManager != null) {
            String pipelineReason = graphPipelineManager.getPipelineFallbackReason();
            if (pipelineReason != null && !pipelineReason.isBlank()) {
                reason = pipelineReason;
            } else {
                String executionMode = graphPipelineManager.getPipelineExecutionMode();
                boolean supportedRuntime = "async-gpu".equals(executionMode)
                        || "async-gpu-pending".equals(executionMode);
                if (supportedRuntime) {
                    reason = "";
                } else if (reason.isBlank() && "async-gpu".equals(ModConfig.normalizeWorldPipelineMode(graphPipelineManager.getRequestedPipelineMode()))) {
                    reason = "Runtime is not on async-gpu. Current execution mode: " + executionMode;
                }
            }
        }

        // An empty result also keeps the world pipeline label from turning red.
        if (reason == null || reason.isBlank()) {
            return List.of();
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Async GPU unavailable").withStyle(ChatFormatting.RED));
        lines.add(Component.literal(reason));
        // Without a graph pipeline manager the runtime line shows "unavailable".
        if (graphPipelineManager != null) {
            lines.add(Component.literal("Requested: " + graphPipelineManager.getRequestedPipelineMode()
                    + " | Runtime: " + graphPipelineManager.getPipelineExecutionMode()));
        } else {
            lines.add(Component.literal("Requested: async-gpu | Runtime: unavailable"));
        }
        // The context line is added only when a context failure was recorded.
        if (!contextReason.isBlank()) {
            lines.add(Component.literal("Context: " + contextReason));
        }
        lines.add(Component.literal("GL_VERSION: " + glString(GL11C.GL_VERSION)
                + " | OpenGL43=" + supportsGl43()));
        lines.add(Component.literal("GL_VENDOR: " + glString(GL11C.GL_VENDOR)));
        lines.add(Component.literal("GL_RENDERER: " + glString(GL11C.GL_RENDERER)));
        return List.copyOf(lines);
    }

    /**
     * LWJGL throws IllegalStateException when the calling thread has no current GL context; that
     * case and missing capabilities both count as no GL 4.3.
     */
    private static boolean supportsGl43() {
        try {
            GLCapabilities capabilities = GL.getCapabilities();
            return capabilities != null && capabilities.OpenGL43;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    /**
     * Gives "unavailable" when GL returns null or no context is current, so the diagnostic lines
     * always have text.
     */
    private static String glString(int name) {
        try {
            String value = GL11C.glGetString(name);
            return value != null ? value : "unavailable";
        } catch (IllegalStateException ignored) {
            return "unavailable";
        }
    }

    // --- 自定义行类型 ---

    static final class EntryList extends ContainerObjectSelectionList<EntryList.EntryBase> {
        /**
         * The fourth and fifth arguments are the top y and the row height, both 24; the top
         * matches listTop in init. Disabling vertical centering keeps a short list anchored under
         * the title.
         */
        public EntryList(Minecraft mc, int width, int height) {
            super(mc, width, height, 24, 24);
            this.centerListVertically = false;
        }

        public void addRow(EntryBase entry) {
            this.addEntry(entry);
        }

        /**
         * Rows span the full list width; each entry places its widgets by its own stored x.
         */
        @Override
        public int getRowWidth() {
            return this.width;
        }

        // 列表行不可被选中
        @Override
        public void setSelected(EntryBase entry) {
        }

        /**
         * By default a row exposes no children, so header and repo type rows never take focus or
         * input.
         */
        abstract static class EntryBase extends ContainerObjectSelectionList.Entry<EntryBase> {
            @Override
            public List<? extends GuiEventListener> children() {
                return Collections.emptyList();
            }

            @Override
            public List<? extends NarratableEntry> narratables() {
                return Collections.emptyList();
            }
        }
    }

    // 区标题行
    static final class HeaderEntry extends EntryList.EntryBase {
        /**
         * Translation key, resolved with I18n each frame so a language change shows without
         * rebuilding.
         */
        private final String title;
        private final int indentX;

        HeaderEntry(String title, int indentX) {
            this.title = title;
            this.indentX = indentX;
        }

        /**
         * Draws the title between two box-drawing dashes on each side, 4 pixels below the row's
         * content top.
         */
        @Override
        public void renderContent(GuiGraphics g, int mouseX, int mouseY,
                                  boolean hovered, float delta) {
            Minecraft mc = Minecraft.getInstance();
            int y = this.getContentY();
            String text = "\u2500\u2500 " + I18n.get(title) + " \u2500\u2500";
            g.drawString(mc.font, text, indentX, y + 4, 0xFFFFAA00);
        }
    }

    // 标签+输入框行
    static final class LabeledEditEntry extends EntryList.EntryBase {
        private final String labelKey;
        /**
         * Package-visible so isEditBoxFocused can read the focus state of the focused row's box.
         */
        final EditBox editBox;
        private final int labelX;
        private final int editX;

        LabeledEditEntry(String labelKey, EditBox editBox,
                         int labelX, int editX) {
            this.labelKey = labelKey;
            this.editBox = editBox;
            this.labelX = labelX;
            this.editX = editX;
        }

        /**
         * Returning the box lets the list route clicks and keystrokes to it and make it the
         * focused child.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(editBox);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(editBox);
        }

        @Override
        public void renderContent(GuiGraphics g, int mouseX, int mouseY,
                                  boolean hovered, float delta) {
            Minecraft mc = Minecraft.getInstance();
            int y = this.getContentY();
            g.drawString(mc.font, I18n.get(labelKey), labelX, y + 5, 0xFFAAAAAA);
            // The box is moved to the row's current content y before drawing, so it scrolls with
            // the list; mouse handling uses the position from the last frame.
            editBox.setPosition(editX, y + 1);
            editBox.render(g, mouseX, mouseY, delta);
        }
    }

    // 仓库类型提示行
    static final class RepoTypeEntry extends EntryList.EntryBase {
        private final SettingsScreen owner;
        private final int textX;

        RepoTypeEntry(SettingsScreen owner, int textX) {
            this.owner = owner;
            this.textX = textX;
        }

        @Override
        public void renderContent(GuiGraphics g, int mouseX, int mouseY,
                                  boolean hovered, float delta) {
            Minecraft mc = Minecraft.getInstance();
            int y = this.getContentY();
            // An UNKNOWN repo type is drawn in the warning color and any detected type in the
            // success color.
            int color = (owner.repoType == RepoKind.RepoType.UNKNOWN) ? 0xFFFF6666 : 0xFF66FF66;
            g.drawString(mc.font,
                    I18n.get("csm.settings.repo_type")
                            + I18n.get(owner.repoType.translationKey),
                    textX, y + 4, color);
        }
    }

    // 双按钮行
    static final class DualButtonEntry extends EntryList.EntryBase {
        private final Button leftButton;
        private final Button rightButton;
        private final int x;
        private final int width;

        DualButtonEntry(Button left, Button right, int x, int width) {
            this.leftButton = left;
            this.rightButton = right;
            this.x = x;
            this.width = width;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(leftButton, rightButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(leftButton, rightButton);
        }

        @Override
        public void renderContent(GuiGraphics g, int mouseX, int mouseY,
                                  boolean hovered, float delta) {
            int y = this.getContentY();
            leftButton.setPosition(x, y);
            // The right button starts at width / 2 + 2, matching the fieldWidth / 2 - 2 widths set
            // in init, which leaves a 4-pixel gap.
            rightButton.setPosition(x + width / 2 + 2, y);
            leftButton.render(g, mouseX, mouseY, delta);
            rightButton.render(g, mouseX, mouseY, delta);
        }
    }

    // 单按钮行
    static final class ButtonEntry extends EntryList.EntryBase {
        private final Button button;
        private final int x;

        ButtonEntry(Button button, int x) {
            this.button = button;
            this.x = x;
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(button);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(button);
        }

        @Override
        public void renderContent(GuiGraphics g, int mouseX, int mouseY,
                                  boolean hovered, float delta) {
            // Like the other widget rows, the button is moved to the row's content y each frame,
            // so a scrolled row moves its button along with it.
            button.setPosition(x, this.getContentY());
            button.render(g, mouseX, mouseY, delta);
        }
    }
}
