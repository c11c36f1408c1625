/*
 * Shows a model picker: a carousel of models is scanned in the background into a static catalog
 * that every instance shares, and the model manager's four slots (previous, current, next, floor)
 * are drawn around a rotatable preview. The catalog is built off the client thread and then
 * applied on it; the arrow buttons move the catalog index and shuffle the slots. The model tab
 * applies the shown model, but first raises a modal comment panel unless the model's comment is
 * empty or its fingerprint was accepted before. While that panel is up, input handlers swallow
 * events and the tracked widgets are disabled. Closing releases the model manager and clears the
 * catalog, so the next open scans again.
 */
package jaltalix;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import csm.SettingsScreen;
import net.norterio.jaltalix.client.runtime.CsmClientConfigCoordinator;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public final class MainScreen extends Screen {
    /**
     * Shared by every instance and null until the async scan finishes; render shows the scanning
     * text while it is null. Navigation writes its index directly, and onClose sets it back to
     * null.
     */
    private static ModelCatalog catalog;
    /**
     * Yaw of the main preview, built up by left-dragging inside the preview and reset to identity
     * whenever the arrows move the selection.
     */
    private Rotation rotation = Rotation.identity();
    /**
     * Set only by a left press inside previewBounds and cleared by a left release, so drags that
     * start elsewhere do not rotate the model.
     */
    private boolean dragging = false;

    /**
     * Slot ids for the model manager; PREV_SLOT and NEXT_SLOT also serve as the -1 and +1 offsets
     * passed to catalog.neighbor and neighborPath.
     */
    private static final int PREV_SLOT = -1;
    private static final int CURRENT_SLOT = 0;
    private static final int NEXT_SLOT = 1;
    /**
     * Holds the manager's last selection and is drawn tilted behind the current model.
     */
    private static final int FLOOR_SLOT = 99;
    private static final Rotation IDENTITY = Rotation.identity();
    /**
     * Built in the static block as identity composed with a -20 degree turn about the Y axis; used
     * for the floor slot and its frame.
     */
    private static final Rotation TILT;
    /**
     * Depth argument for the floor slot's drawSlot call; the other slots pass 0.
     */
    private static final float FLOOR_DEPTH = -5f;
    private static final int ARROW_SIZE = 40;
    /**
     * Camera distance and height passed to drawPreview for the main preview.
     */
    private static float previewDistance = 10f;
    private static float previewHeight = 8f;

    static {
        TILT = Rotation.identity();
        TILT.compose(Rotation.axisAngle(0f, 1f, 0f, -20f));
    }

    /**
     * Catalog index at load time or at the last applied selection; -1 means none yet, which makes
     * isSelectionChanged report false.
     */
    private int lastIndex = -1;
    /**
     * Keeps renderPreview from asking for idle motions every frame; the arrows clear it so the
     * newly shown model gets its own request.
     */
    private boolean motionsLoaded = false;

    /**
     * Parallel to BUTTON_KEYS and the tab order: icon i is loaded from gui/<name>.png and drawn on
     * tab button i.
     */
    private static final String[] ICON_NAMES = {"motion", "equipment", "model", "gesture", "config"};
    private static final String[] BUTTON_KEYS = {"csm.main.btn.animation", "csm.main.btn.equipment", "csm.main.btn.model", "csm.main.btn.gesture", "csm.main.btn.settings"};
    /**
     * An entry stays null when the resource is missing or fails to load, and render skips null
     * entries.
     */
    private Identifier[] iconTextures;
    private int[] iconWidths;
    private int[] iconHeights;
    private boolean iconsLoaded = false;
    /**
     * Five tabs 4 px apart take 5 * 76 + 16 = 396 px, the width init centres in the footer.
     */
    private static final int BUTTON_WIDTH = 76;
    private static final int BUTTON_HEIGHT = 20;
    private static final int ICON_SIZE = 14;
    private Button[] tabButtons;
    private static final int TAB_WIDTH = 72;

    private boolean showHints = true;
    /**
     * Widgets added through addTrackedWidget; updateButtonStates disables all of them while the
     * comment panel is up. The agree and reject buttons are not in this list.
     */
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button agreeButton;
    private Button rejectButton;
    /**
     * Modal flag: while true, input is consumed, the preview callback is not registered and the
     * comment panel is drawn over everything.
     */
    private boolean commentVisible = false;
    private ModelComment comment = ModelComment.of("");
    private String commentSource = "";
    private boolean commentScanned = false;
    /**
     * Comment text already wrapped to the comment box width minus PADDING; commentScroll is the
     * index of the first line shown.
     */
    private List<FormattedCharSequence> commentLines = List.of();
    private int commentScroll = 0;

    /**
     * Parallel to CERT_BITS: badge i is drawn when the current slot's flags contain bit i, loaded
     * from gui/certs/<name>.png.
     */
    private static final String[] CERT_NAMES = {"hsk", "rgd", "fps", "rpg", "pbr"};
    private static final int[] CERT_BITS = {ModelManager.FLAG_HUMANOID, ModelManager.FLAG_RIGID, ModelManager.FLAG_FIRST_PERSON,
            ModelManager.FLAG_EQUIPMENT, ModelManager.FLAG_PBR};
    /**
     * Inset of the comment box inside the panel and the margin taken off its wrap width.
     */
    private static final int PADDING = 12;
    private Identifier[] certTextures;
    private int[] certWidths;
    private int[] certHeights;
    private boolean certsLoaded = false;
    /**
     * Slot flags equal to this value mean no badges are drawn.
     */
    private static final int FLAG_NONE = 0;
    /**
     * Distance of the tab row from the bottom edge; the neighbour boxes are also pushed down by it
     * and the name labels subtract it again.
     */
    private static final int FOOTER_OFFSET = 30;

    public MainScreen() {
        super(Component.literal("JaltaLix"));
    }

    /**
     * Returning false leaves the game running while this screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Slots are made to exist first, so the setSlot calls below and the async slot loading
        // always have a target.
        CsmClient.modelManager.ensureSlot(PREV_SLOT);
        CsmClient.modelManager.ensureSlot(CURRENT_SLOT);
        CsmClient.modelManager.ensureSlot(NEXT_SLOT);
        CsmClient.modelManager.ensureSlot(FLOOR_SLOT);

        // The first open starts the scan; ModelCatalog.load runs on a pool thread and the result
        // is stored on the client thread through the Minecraft executor. Later opens reuse the
        // catalog and only refill the neighbour slots.
        if (catalog == null) {
            MainScreen self = this;
            var root = CsmClient.modelManager.getModelRoot();
            var configuredModel = CsmClient.modelManager.getConfiguredModel();
            var pathConfig = CsmClient.modelManager.getModelPaths();
            Path path = ModConfig.resolveModelRepoPath(root, pathConfig);
            String fallback = CsmClient.modelManager.getDefaultModel();
            CompletableFuture.supplyAsync(() -> ModelCatalog.load(configuredModel, path, fallback))
                    .thenAcceptAsync(cat -> {
                        catalog = cat;
                        // The scanned index becomes the baseline that isSelectionChanged compares
                        // against.
                        lastIndex = cat.index;
                        loadSlotsFromCatalog();
                    }, self.minecraft);
        } else {
            lastIndex = catalog.index;
            loadSlotsFromCatalog();
        }

        MainScreen self = this;
        // Icon and badge textures are reloaded on every init, so resizing or reopening the screen
        // rebuilds them.
        iconTextures = new Identifier[ICON_NAMES.length];
        self.iconWidths = new int[ICON_NAMES.length];
        self.iconHeights = new int[ICON_NAMES.length];
        for (int i = 0; i < ICON_NAMES.length; i++) {
            self.loadIcon(i, ICON_NAMES[i]);
        }
        self.iconsLoaded = true;

        MainScreen owner = this;
        certTextures = new Identifier[CERT_NAMES.length];
        owner.certWidths = new int[CERT_NAMES.length];
        owner.certHeights = new int[CERT_NAMES.length];
        for (int i = 0; i < CERT_NAMES.length; i++) {
            owner.loadCertIcon(i, CERT_NAMES[i]);
        }
        owner.certsLoaded = true;

        // With no catalog yet, resolveModelPath falls back to the default model, so the current
        // slot is filled even while scanning.
        String currentModel;
        if ((currentModel = resolveModelPath()) != null && !currentModel.isEmpty()) {
            CsmClient.modelManager.setSlot(CURRENT_SLOT, currentModel);
        }
        // Rebuilt after the current slot is set, before the floor slot takes the last selection.
        CsmClient.modelManager.rebuildSlots();
        String previousModel;
        if ((previousModel = CsmClient.modelManager.getLastSelection()) != null) {
            CsmClient.modelManager.setSlot(FLOOR_SLOT, previousModel);
        }

        // Centres the tab row; for a 480 px wide screen startX = (480 - 396) / 2 = 42, giving tabs
        // at 42, 122, 202, 282 and 362.
        int startX = (this.width - (BUTTON_WIDTH * 5 + 16)) / 2;
        int footerY = this.height - FOOTER_OFFSET;
        // Actions follow the ICON_NAMES order; all open other screens except the third (model)
        // tab, which runs the comment and apply flow.
        Button.OnPress[] actions = new Button.OnPress[]{
                btn -> this.minecraft.setScreen(new BgmSelectScreen(this)),
                btn -> this.minecraft.setScreen(new EquipmentScreen(this, resolveModelPath())),
                btn -> {
                    // Model tab: resolves the shown catalog entry, applies it at once when its
                    // comment has neither title nor body or its fingerprint was accepted before,
                    // and otherwise raises the comment panel for agree or reject.
                    MainScreen screen = this;
                    // Nothing happens while scanning or when the catalog holds no models.
                    if (catalog == null || catalog.size() == 0) return;
                    var root = CsmClient.modelManager.getModelRoot();
                    var pathConfig = CsmClient.modelManager.getModelPaths();
                    Path resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
                    String source;
                    if ((source = catalog.resolvePath(resolved)) != null) {
                        ModelComment parsed = ModelComment.parse(source);
                        String finalSource = source;
                        boolean hasText = !parsed.title.isBlank() || !parsed.body.isBlank();
                        if (!hasText) {
                            screen.applySelection(finalSource, false);
                            return;
                        }
                        String fingerprint = parsed.fingerprint();
                        if (CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint(fingerprint)) {
                            screen.applySelection(finalSource, false);
                            return;
                        }
                        // Panel state is set before commentBounds and the split, so the wrap width
                        // matches the panel drawn next frame.
                        screen.commentSource = finalSource != null ? finalSource : "";
                        screen.comment = parsed != null ? parsed : ModelComment.of(screen.commentSource);
                        screen.commentScanned = false;
                        screen.commentVisible = true;
                        screen.commentScroll = 0;
                        int[] bounds = screen.commentBounds();
                        String text = screen.comment.text();
                        if (text == null || text.isEmpty()) {
                            text = "";
                        } else {
                            // Normalises line breaks so the splitter sees only LF; for example
                            // "a\r\nb\rc" becomes "a\nb\nc" with three lines.
                            text = text.replace("\r\n", "\n").replace('\r', '\n');
                        }
                        screen.commentLines = screen.font.split(Component.literal(text), bounds[2] - PADDING);
                        // Buttons are placed before updateButtonStates makes them visible and
                        // disables the tracked widgets.
                        screen.layoutCommentButtons();
                        screen.updateButtonStates();
                    }
                },
                btn -> this.minecraft.setScreen(new GestureScreen(this)),
                btn -> this.minecraft.setScreen(new SettingsScreen(this)),
        };
        tabButtons = new Button[5];
        int bx = startX;
        for (int i = 0; i < 5; i++) {
            // Labels start with three spaces; render later draws each tab's icon at the button's
            // left edge, 3 px in from x and y.
            Button b = addTrackedWidget(Button.builder(Component.literal("   " + I18n.get(BUTTON_KEYS[i])), actions[i])
                    .bounds(bx, footerY, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
            tabButtons[i] = b;
            // Advances by button width plus the 4 px gap, 80 px per tab.
            bx += BUTTON_WIDTH + 4;
        }

        // Centres the 40 px arrows vertically; at height 270 they sit at y = 135 - 20 = 115.
        int arrowY = (this.height / 2) - (ARROW_SIZE / 2);
        // The arrows are tracked, so they go inactive while the comment panel is up.
        addTrackedWidget(Button.builder(Component.literal("«"), this::prevModel)
                .bounds(10, arrowY, ARROW_SIZE, ARROW_SIZE)
                .build());
        addTrackedWidget(Button.builder(Component.literal("»"), this::nextModel)
                .bounds(this.width - ARROW_SIZE - 10, arrowY, ARROW_SIZE, ARROW_SIZE)
                .build());


        // Reject only closes the panel; no selection is applied and no fingerprint is stored.
        rejectButton = Button.builder(Component.literal("拒绝 / Reject"),
                btn -> {
                    hideComment();
                }).bounds(0, 0, 120, BUTTON_HEIGHT).build();
        // Agree stores the comment's fingerprint so this comment is not asked about again, then
        // applies the model; the source is copied first because hideComment clears commentSource.
        agreeButton = Button.builder(Component.literal("同意 / Agree"),
                btn -> {
                    if (commentVisible && !commentSource.isBlank()) {
                        MainScreen screen = this;
                        String finalSource = screen.commentSource;
                        CsmClientConfigCoordinator.acceptModelCommentFingerprint(comment.fingerprint());
                        hideComment();
                        applySelection(finalSource, false);
                    }
                }).bounds(0, 0, 120, BUTTON_HEIGHT).build();
        // Both start hidden and inactive; they are not tracked, so updateButtonStates toggles them
        // separately and opposite to the tracked widgets.
        rejectButton.visible = false;
        rejectButton.active = false;
        agreeButton.visible = false;
        agreeButton.active = false;
        addRenderableWidget(agreeButton);
        addRenderableWidget(rejectButton);
        layoutCommentButtons();
        updateButtonStates();
    }

    /**
     * Adds the widget to the screen and to the tracked list, returning it so callers can keep a
     * reference.
     */
    private <T extends AbstractWidget> T addTrackedWidget(T widget) {
        addRenderableWidget(widget);
        widgets.add(widget);
        return widget;
    }

    /**
     * Keeps the rule that the comment panel being visible means tracked widgets are inactive and
     * agree/reject are shown and active, and the reverse when it is hidden.
     */
    private void updateButtonStates() {
        for (AbstractWidget widget : widgets) {
            widget.active = !commentVisible;
        }
        if (rejectButton != null) {
            rejectButton.visible = commentVisible;
            rejectButton.active = commentVisible;
        }
        if (agreeButton != null) {
            agreeButton.visible = commentVisible;
            agreeButton.active = commentVisible;
        }
    }

    /**
     * Centres agree and reject with a 10 px gap, 30 px above the panel's bottom edge; with a 620
     * px panel and two 120 px buttons, agree starts 185 px in from the panel's left.
     */
    private void layoutCommentButtons() {
        if (agreeButton == null || rejectButton == null) {
            return;
        }
        int[] bounds = panelBounds();
        int buttonY = bounds[1] + bounds[3] - 30;
        int totalWidth = agreeButton.getWidth() + 10 + rejectButton.getWidth();
        int startX = bounds[0] + (bounds[2] - totalWidth) / 2;
        agreeButton.setPosition(startX, buttonY);
        rejectButton.setPosition(startX + agreeButton.getWidth() + 10, buttonY);
    }

    /**
     * Makes sure the four slots exist, the same calls init makes first.
     */
    private static void resetSlots() {
        CsmClient.modelManager.ensureSlot(PREV_SLOT);
        CsmClient.modelManager.ensureSlot(CURRENT_SLOT);
        CsmClient.modelManager.ensureSlot(NEXT_SLOT);
        CsmClient.modelManager.ensureSlot(FLOOR_SLOT);
    }

    /**
     * Delegates to ensureSlot with the given id.
     */
    private static void clearSlot(int id) {
        CsmClient.modelManager.ensureSlot(id);
    }

    /**
     * Allocates the icon arrays and loads every icon, the same steps as init's icon block.
     */
    private void initIcons() {
        iconTextures = new Identifier[ICON_NAMES.length];
        iconWidths = new int[ICON_NAMES.length];
        iconHeights = new int[ICON_NAMES.length];
        for (int i = 0; i < ICON_NAMES.length; i++) {
            loadIcon(i, ICON_NAMES[i]);
        }
        iconsLoaded = true;
    }

    /**
     * A missing resource returns early, leaving the texture null and the size 0; any exception is
     * logged and also leaves the entry null.
     */
    private void loadIcon(int idx, String name) {
        try {
            Identifier path = Identifier.fromNamespaceAndPath("jaltalix", "gui/" + name + ".png");
            Optional<Resource> resource = this.minecraft.getResourceManager().getResource(path);
            if (resource.isEmpty()) return;

            NativeImage img;
            try (InputStream in = resource.get().open()) {
                img = NativeImage.read(in);
            }
            iconWidths[idx] = img.getWidth();
            iconHeights[idx] = img.getHeight();
            // Alpha from inverted brightness: dark pixels become opaque, light ones transparent.
            for (int p = 0; p < img.getHeight(); p++) {
                for (int q = 0; q < img.getWidth(); q++) {
                    // Each pixel is read as ARGB; the source alpha is thrown away and rebuilt from
                    // brightness.
                    int argb = img.getPixel(q, p);
                    int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, blue = argb & 0xff;
                    // Average of the three channels with integer division; white gives alpha 0,
                    // black gives 255, and (30, 60, 90) gives 255 - 60 = 195.
                    int alpha = (255 - (r + g + blue) / 3);
                    alpha = Math.max(0, alpha);
                    // Writes the pixel back with the new alpha and the unchanged colour channels.
                    img.setPixel(q, p, (alpha << 24) | (r << 16) | (g << 8) | blue);
                }
            }

            // The rewritten image becomes a texture registered under jaltalix:gui_icon_<name>, the
            // id render blits.
            DynamicTexture dynTex = new DynamicTexture(() -> "csm_icon_" + name, img);
            Identifier texId = Identifier.fromNamespaceAndPath(
                    "jaltalix", "gui_icon_" + name);
            minecraft.getTextureManager().register(texId, dynTex);
            iconTextures[idx] = texId;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load icon: " + name + " - " + e.getMessage());
        }
    }

    private void initCertIcons() {
        certTextures = new Identifier[CERT_NAMES.length];
        certWidths = new int[CERT_NAMES.length];
        certHeights = new int[CERT_NAMES.length];
        for (int i = 0; i < CERT_NAMES.length; i++) {
            loadCertIcon(i, CERT_NAMES[i]);
        }
        certsLoaded = true;
    }

    /**
     * Loads a badge like loadIcon, but keeps the image's own alpha; failures leave the entry null
     * and are logged.
     */
    private void loadCertIcon(int idx, String name) {
        try {
            Identifier path = Identifier.fromNamespaceAndPath("jaltalix", "gui/certs/" + name + ".png");
            Optional<Resource> resource = this.minecraft.getResourceManager().getResource(path);
            if (resource.isEmpty()) return;

            NativeImage img;
            try (InputStream in = resource.get().open()) {
                img = NativeImage.read(in);
            }
            certWidths[idx] = img.getWidth();
            certHeights[idx] = img.getHeight();

            DynamicTexture dynTex = new DynamicTexture(() -> "csm_cert_" + name, img);
            Identifier texId = Identifier.fromNamespaceAndPath(
                    "jaltalix", "gui_cert_" + name);
            minecraft.getTextureManager().register(texId, dynTex);
            certTextures[idx] = texId;
        } catch (Exception e) {
            System.err.println("[JaltaLix] Failed to load cert badge: " + name + " - " + e.getMessage());
        }
    }

    /**
     * Returns the catalog path for the configured repository path, or the manager's default model
     * when there is no catalog or the lookup gives null.
     */
    static String resolveModelPath() {
        if (catalog != null) {
            var pathConfig = CsmClient.modelManager.getModelPaths();
            var root = CsmClient.modelManager.getModelRoot();
            var resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
            String path;
            if ((path = catalog.resolvePath(resolved)) != null) {
                return path;
            }
        }
        return CsmClient.modelManager.getDefaultModel();
    }

    private static String resolveModelPathOrDefault() {
        return resolveModelPath();
    }

    /**
     * Starts a background catalog scan and applies the result on the client thread, the same as
     * init's first-open branch.
     */
    private void startScan() {
        var root = CsmClient.modelManager.getModelRoot();
        var configuredModel = CsmClient.modelManager.getConfiguredModel();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        Path resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
        String fallback = CsmClient.modelManager.getDefaultModel();
        CompletableFuture.supplyAsync(() -> ModelCatalog.load(configuredModel, resolved, fallback))
                .thenAcceptAsync(cat -> {
                    catalog = cat;
                    lastIndex = cat.index;
                    loadSlotsFromCatalog();
                }, minecraft);
    }

    private static void refreshSlots() {
        loadSlotsFromCatalog();
    }

    /**
     * Needs at least two models; fills the previous and next slots from the neighbours at offsets
     * -1 and +1, and a null neighbour leaves that slot unchanged.
     */
    private static void loadSlotsFromCatalog() {
        if (catalog == null || catalog.size() <= 1) return;
        var pathConfig = CsmClient.modelManager.getModelPaths();
        var root = CsmClient.modelManager.getModelRoot();
        Path resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
        String prevPath = catalog.neighborPath(resolved, PREV_SLOT);
        String nextPath = catalog.neighborPath(resolved, NEXT_SLOT);
        if (prevPath != null) {
            CsmClient.modelManager.setSlot(PREV_SLOT, prevPath);
        }
        if (nextPath != null) {
            CsmClient.modelManager.setSlot(NEXT_SLOT, nextPath);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // While the panel is up, clicks still reach the widgets so agree and reject work, but the
        // event is always consumed and no drag starts.
        if (commentVisible) {
            super.mouseClicked(event, doubled);
            return true;
        }
        // Widgets get the click first; only clicks they do not take can start a drag.
        if (super.mouseClicked(event, doubled)) return true;

        double mx = event.x();
        double my = event.y();
        double x = mx;
        int[] bounds = previewBounds();
        boolean inPreview = x >= bounds[0] && x <= bounds[0] + bounds[2] &&
                my >= bounds[1] && my <= bounds[1] + bounds[3];
        // A left press inside the preview box starts rotation; other buttons or places fall
        // through as unhandled.
        if (inPreview && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // With the panel up the release is still passed on but always consumed; dragging is not
        // cleared here.
        if (commentVisible) {
            super.mouseReleased(event);
            return true;
        }
        if (event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (commentVisible) {
            return true;
        }
        if (dragging && event.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Horizontal movement maps to yaw about Y at -0.6 degrees per pixel; a 10 px drag
            // right turns the model by -6 degrees.
            float yaw = (float) -dragX * 0.6f;
            // Moves too small to matter are skipped, so a purely vertical drag composes no
            // rotation.
            if (Math.abs(yaw) > 0.001f) {
                rotation.rotateBy(Rotation.axisAngle(0f, 1f, 0f, yaw));
            }
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls the comment by three lines per notch, clamped to 0..maxScroll; with 40 lines and
        // 13 visible, maxScroll is 27.
        if (commentVisible) {
            int maxScroll = Math.max(0, commentLines.size() - visibleLineCount());
            if (scrollY > 0) {
                commentScroll = Math.max(0, commentScroll - 3);
            } else if (scrollY < 0) {
                commentScroll = Math.min(maxScroll, commentScroll + 3);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Middle third of the width, from y = 50 down to 65 px above the bottom; at 480x270 this is
     * {160, 50, 160, 205}.
     */
    private int[] previewBounds() {
        int h = this.height - 45 - BUTTON_HEIGHT;
        int cx = this.width / 2;
        int w = this.width / 3;
        int x = cx - w / 2;
        return new int[]{x, 50, w, h};
    }

    /**
     * A sixth of the width, a twelfth in from the left, covering the middle half of the height
     * pushed down by FOOTER_OFFSET; at 480x270 this is {40, 97, 80, 135}.
     */
    private int[] prevBounds() {
        int top = this.height / 4;
        int bot = this.height * 3 / 4;
        int w = this.width / 6;
        int x = this.width / 12;
        return new int[]{x, top + FOOTER_OFFSET, w, bot - top};
    }

    /**
     * Mirror of prevBounds on the right; at 480x270 x = 480 - 40 - 80 = 360.
     */
    private int[] nextBounds() {
        int top = this.height / 4;
        int bot = this.height * 3 / 4;
        int w = this.width / 6;
        int x = this.width - this.width / 12 - w;
        return new int[]{x, top + FOOTER_OFFSET, w, bot - top};
    }

    /**
     * Inclusive hit test on previewBounds, the same test mouseClicked makes inline.
     */
    private boolean isInPreview(double mx, double my) {
        int[] b = previewBounds();
        return mx >= b[0] && mx <= b[0] + b[2] && my >= b[1] && my <= b[1] + b[3];
    }

    /**
     * Replaces the default background with BackgroundRenderer.
     */
    public void renderBackground(GuiGraphics ctx, int mouseX, int mouseY, float partialTick) {
        BackgroundRenderer.draw(ctx, this.width, this.height, true);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // With the panel up every key is consumed: Escape closes it without applying, arrows move
        // by one line and Page Up or Page Down by a page, all clamped.
        if (commentVisible) {
            if (event.isEscape()) {
                dismissComment();
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_UP) {
                commentScroll = Math.max(0, commentScroll - 1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_DOWN) {
                commentScroll = Math.min(Math.max(0, commentLines.size() - visibleLineCount()), commentScroll + 1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
                commentScroll = Math.max(0, commentScroll - visibleLineCount());
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
                commentScroll = Math.min(Math.max(0, commentLines.size() - visibleLineCount()), commentScroll + visibleLineCount());
                return true;
            }
            return true;
        }
        // U toggles BackgroundRenderer; other keys go to the default handling.
        if (event.key() == GLFW.GLFW_KEY_U) {
            BackgroundRenderer.toggle();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void render(GuiGraphics ctx, int mx, int my, float pt) {
        // let vanilla draw background and widgets
        super.render(ctx, mx, my, pt);

        {
            GuiGraphics graphics = ctx;
            MainScreen self = this;
            // Draws each loaded tab icon over its button, fitting the whole image into a 14x14
            // square at the button's corner plus 3 px.
            if (self.iconsLoaded && self.tabButtons != null) {
                for (int k = 0; k < self.tabButtons.length; k++) {
                    if (self.iconTextures[k] == null) continue;
                    Button button;
                    int iconX = (button = self.tabButtons[k]).getX() + 3;
                    int iconY = button.getY() + 3;
                    try {
                        graphics.blit(RenderPipelines.GUI_TEXTURED,
                                self.iconTextures[k],
                                iconX, iconY,
                                0, 0, ICON_SIZE, ICON_SIZE,
                                self.iconWidths[k], self.iconHeights[k],
                                self.iconWidths[k], self.iconHeights[k]);
                    } catch (Exception e) {
                    }
                }
            }
        }

        {
            GuiGraphics graphics = ctx;
            MainScreen self = this;
            // Label state comes only from the catalog: null shows the scanning text, empty shows
            // the no-model text outlined in black, otherwise the name and 1-based position such as
            // "name  (3/7)".
            if (catalog == null) {
                graphics.drawCenteredString(self.font, I18n.get("csm.main.scanning"), self.width / 2, self.height / 2, 0xFF888888);
            } else if (catalog.size() == 0) {
                int[] bounds = self.previewBounds();
                String noModelText = I18n.get("csm.main.no_model");
                int centerX = (self.width / 2);
                int centerY = (bounds[1] + bounds[3] / 2);
                int textY = centerY - font.lineHeight / 2;
                int x = centerX - font.width(noModelText) / 2;
                // Four black copies offset by one pixel, then the white text on top, give a 1 px
                // outline.
                graphics.drawString(font, noModelText, x - 1, textY, 0xFF000000);
                graphics.drawString(font, noModelText, x + 1, textY, 0xFF000000);
                graphics.drawString(font, noModelText, x, textY - 1, 0xFF000000);
                graphics.drawString(font, noModelText, x, textY + 1, 0xFF000000);
                graphics.drawString(font, noModelText, x, textY, 0xFFFFFFFF);
            } else {
                ModelCatalog.Entry displayEntry;
                if ((displayEntry = catalog.current()) != null) {
                    String name = displayEntry.name;
                    String label = name + "  (" + (catalog.index + 1) + "/" + catalog.size() + ")";
                    graphics.drawCenteredString(self.font, label, self.width / 2, self.height - 42, 0xFFFFFFFF);
                }
                // Neighbour names sit under the side boxes: pb[1] + pb[3] + 6 - FOOTER_OFFSET
                // equals the unshifted box bottom plus 6, so at 480x270 they land at y = 202 + 6 =
                // 208.
                if (catalog.size() > 1) {
                    int[] pb = self.prevBounds();
                    int[] nb = self.nextBounds();
                    ModelCatalog.Entry prev = catalog.neighbor(PREV_SLOT);
                    ModelCatalog.Entry next = catalog.neighbor(NEXT_SLOT);
                    if (prev != null) {
                        graphics.drawCenteredString(self.font, prev.name,
                                pb[0] + pb[2] / 2, pb[1] + pb[3] + 6 - FOOTER_OFFSET, 0xFFAAAAAA);
                    }
                    if (next != null) {
                        graphics.drawCenteredString(self.font, next.name,
                                nb[0] + nb[2] / 2, nb[1] + nb[3] + 6 - FOOTER_OFFSET, 0xFFAAAAAA);
                    }
                }
            }
        }

        {
            GuiGraphics graphics = ctx;
            MainScreen self = this;
            int slotFlags;
            // Badges stack upward from y = height - 42, 12 px each, keeping their aspect ratio; a
            // 64x32 image becomes 24 px wide. The loop runs from the last cert to the first, so
            // the highest index sits lowest.
            if (self.certsLoaded && catalog != null && catalog.size() != 0
                    && (slotFlags = CsmClient.modelManager.getSlotFlags(CURRENT_SLOT)) != FLAG_NONE) {
                int[] bounds = self.previewBounds();
                int baseX = bounds[0] + 4;
                int baseY = self.height - 42;
                int iconHeight = 12;
                for (int i = CERT_NAMES.length - 1; i >= 0; i--) {
                    if ((slotFlags & CERT_BITS[i]) == 0 || self.certTextures[i] == null) continue;
                    int iconW = Math.round((float) iconHeight * ((float) self.certWidths[i] / (float) self.certHeights[i]));
                    baseY -= iconHeight;
                    try {
                        graphics.blit(RenderPipelines.GUI_TEXTURED,
                                self.certTextures[i],
                                baseX, baseY,
                                0, 0, iconW, iconHeight,
                                self.certWidths[i], self.certHeights[i],
                                self.certWidths[i], self.certHeights[i]);
                    } catch (Exception e) {
                        // ignore texture render errors
                    }
                }
            }
        }

        {
            GuiGraphics graphics = ctx;
            MainScreen self = this;
            // Builds five status lines from the manager's settings; line2 only feeds into line4,
            // so the order drawn is line1, line4, line3, line5, line6, with colours paired by
            // index.
            var stats = CsmClient.modelManager.getSettings();
            String line1 = "CSM v1.0 | " + stats.renderMode + " | " + stats.fps + " FPS";
            String line2 = stats.pipelineActive ? ("Pipeline " + stats.pipelineMode) : "Pipeline OFF";
            // The configured pipeline mode is appended only when it is set and differs from the
            // active one.
            if (stats.pipelineActive && stats.requestedPipelineMode != null && !stats.requestedPipelineMode.isBlank() && !stats.requestedPipelineMode.equals(stats.pipelineMode)) {
                line2 = line2 + " (cfg " + stats.requestedPipelineMode + ")";
            }
            if (stats.pipelineActive && stats.fallbackReason != null && !stats.fallbackReason.isBlank()) {
                line2 = line2 + " | " + stats.fallbackReason;
            }
            // Locale.ROOT keeps a period as the decimal separator whatever the user's locale is.
            String line4 = String.format(Locale.ROOT, "dt: %.1fms | %s", stats.frameMs, line2);
            if (stats.pipelineActive && (stats.workerMs > 0 || stats.gpuMicros > 0)) {
                line4 = line4 + String.format(Locale.ROOT, " | worker %.2fms%s",
                        stats.workerMs,
                        stats.gpuMicros > 0 ? String.format(Locale.ROOT, " | gpu %.1fus", stats.gpuMicros) : "");
            }
            String line3;
            if (!stats.modelFileName.isEmpty()) {
                String fn = stats.modelFileName;
                if (fn.endsWith(".pmx")) fn = fn.substring(0, fn.length() - 4);
                // The file name loses a .pmx suffix and the triangle count is shown in whole
                // thousands; 12345 triangles prints as 12k.
                line3 = fn + " (" + (stats.triangleCount / 1000) + "k△ " + stats.boneCount + "B " + stats.materialCount + "M)";
            } else {
                line3 = "Model: None";
            }

            String body = stats.bodyMotion.isEmpty() ? "-" : stats.bodyMotion;
            String upper = stats.upperMotion.isEmpty() ? "-" : stats.upperMotion;
            String rightHand = stats.rightHandMotion.isEmpty() ? "-" : stats.rightHandMotion;
            String leftHand = stats.leftHandMotion.isEmpty() ? "-" : stats.leftHandMotion;
            String line5 = "body:" + body + " | upper:" + upper + " | dual:" + (stats.dualMotion ? "on" : "off");
            String line6 = "action R:" + rightHand + " L:" + leftHand;

            String[] lines = new String[]{line1, line4, line3, line5, line6};
            int maxWidth = 0;
            for (String line : lines) {
                maxWidth = Math.max(maxWidth, self.font.width(line));
            }
            int panelWidth = maxWidth + 6;
            // The backdrop has a fixed bottom at y = 60; with a 9 px line height the five lines
            // end at 7 + 5 * 10 = 57.
            graphics.fill(4, 4, 4 + panelWidth, 60, 0x88000000);

            int lineY = 4 + 3;
            int[] colors = {0xFFCCCCCC, 0xFFAAAAAA, 0xFFAAAAAA, 0xFF88AAAA, 0xFF88AAAA};
            for (int j = 0; j < lines.length; j++) {
                graphics.drawString(self.font, lines[j], 4 + 3, lineY, colors[j]);
                lineY += font.lineHeight + 1;
            }
        }

        MainScreen screen = this;
        // Viewport is 75 % of the width at a 5:1 ratio, 5 px above the bottom; at 480x270 this is
        // 360x72 at (60, 193).
        int vpWidth = (int) (screen.width * 0.75);
        int vpHeight = vpWidth / 5;
        int vpX = (screen.width - vpWidth) / 2;
        int vpY = (screen.height - 5) - vpHeight;
        CsmClient.modelManager.drawViewport(vpX, vpY, vpWidth, vpHeight);
        // The preview callback is only handed to setPostRender while no comment panel is shown.
        if (!commentVisible) {
            CsmClient.modelManager.setPostRender(this::renderPreview);
        }
        if (commentVisible) {
            GuiGraphics graphics = ctx;
            MainScreen owner = this;
            // Dims the whole screen, then draws the panel body and its 1 px grey border.
            graphics.fill(0, 0, owner.width, owner.height, 0xAA000000);
            int[] bounds = owner.panelBounds();
            graphics.fill(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], 0xF0181818);
            graphics.fill(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + 1, 0xFF707070);
            graphics.fill(bounds[0], bounds[1] + bounds[3] - 1, bounds[0] + bounds[2], bounds[1] + bounds[3], 0xFF707070);
            graphics.fill(bounds[0], bounds[1], bounds[0] + 1, bounds[1] + bounds[3], 0xFF707070);
            graphics.fill(bounds[0] + bounds[2] - 1, bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], 0xFF707070);

            int titleY = bounds[1] + 10;
            String title = owner.comment.headline();
            String source = owner.comment.subline();
            graphics.drawCenteredString(owner.font, title, bounds[0] + bounds[2] / 2, titleY, 0xFFFFFFFF);
            graphics.drawCenteredString(owner.font, source, bounds[0] + bounds[2] / 2, titleY + 11, 0xFFB8B8B8);

            int[] text = owner.commentBounds();
            graphics.fill(text[0], text[1], text[0] + text[2], text[1] + text[3], 0xCC050505);
            graphics.fill(text[0], text[1], text[0] + text[2], text[1] + 1, 0xFF404040);
            graphics.fill(text[0], text[1] + text[3] - 1, text[0] + text[2], text[1] + text[3], 0xFF404040);
            graphics.fill(text[0], text[1], text[0] + 1, text[1] + text[3], 0xFF404040);
            graphics.fill(text[0] + text[2] - 1, text[1], text[0] + text[2], text[1] + text[3], 0xFF404040);

            int maxLines = owner.visibleLineCount();
            int maxScroll = Math.max(0, owner.commentLines.size() - maxLines);
            // Scroll is clamped each frame, because the line count or window size may have changed
            // since the last input.
            owner.commentScroll = Math.max(0, Math.min(owner.commentScroll, maxScroll));
            int y = text[1] + 4;
            // Draws at most one box of lines starting at commentScroll, stopping early at the end
            // of the text.
            for (int i = 0; i < maxLines; i++) {
                int idx = owner.commentScroll + i;
                if (idx >= owner.commentLines.size()) break;
                graphics.drawString(owner.font, owner.commentLines.get(idx), text[0] + 6, y, 0xFFE8E8E8);
                y += font.lineHeight;
            }
            // The scroll hint appears only when the text is longer than the box.
            if (maxScroll > 0) {
                String page = "Scroll / PgUp / PgDn";
                graphics.drawString(owner.font, page, text[0] + text[2] - owner.font.width(page) - 6, text[1] + text[3] - font.lineHeight - 2, 0xFF909090);
            }

            // Agree and reject are drawn again after the dimming fill so they stay above it.
            rejectButton.render(ctx, mx, my, pt);
            agreeButton.render(ctx, mx, my, pt);
        }
    }

    /**
     * Draws tab icons the same way as the first block in render.
     */
    private void renderIcons(GuiGraphics ctx) {
        if (!iconsLoaded || tabButtons == null) return;

        for (int i = 0; i < tabButtons.length; i++) {
            if (iconTextures[i] == null) continue;

            Button button;
            int iconX = (button = tabButtons[i]).getX() + 3;
            int iconY = button.getY() + 3;
            try {
                ctx.blit(RenderPipelines.GUI_TEXTURED,
                        iconTextures[i],
                        iconX, iconY,
                        0, 0, ICON_SIZE, ICON_SIZE,
                        iconWidths[i], iconHeights[i],
                        iconWidths[i], iconHeights[i]);
            } catch (Exception e) {
                // ignore texture render errors
            }
        }
    }

    /**
     * Draws the scanning, no-model or current and neighbour labels, the same branches as the
     * second block in render.
     */
    private void renderModelLabel(GuiGraphics ctx) {
        if (catalog == null) {
            ctx.drawCenteredString(this.font, I18n.get("csm.main.scanning"), this.width / 2, this.height / 2, 0xFF888888);
            return;
        }
        if (catalog.size() == 0) {
            int[] bounds = previewBounds();
            String noModelText = I18n.get("csm.main.no_model");
            int centerX = (this.width / 2);
            int centerY = (bounds[1] + bounds[3] / 2);
            int textY = centerY - font.lineHeight / 2;
            int x = centerX - font.width(noModelText) / 2;
            ctx.drawString(font, noModelText, x - 1, textY, 0xFF000000);
            ctx.drawString(font, noModelText, x + 1, textY, 0xFF000000);
            ctx.drawString(font, noModelText, x, textY - 1, 0xFF000000);
            ctx.drawString(font, noModelText, x, textY + 1, 0xFF000000);
            ctx.drawString(font, noModelText, x, textY, 0xFFFFFFFF);
            return;
        }
        ModelCatalog.Entry displayEntry;
        if ((displayEntry = catalog.current()) != null) {
            String name = displayEntry.name;
            String label = name + "  (" + (catalog.index + 1) + "/" + catalog.size() + ")";
            ctx.drawCenteredString(this.font, label, this.width / 2, this.height - 42, 0xFFFFFFFF);
        }
        if (catalog.size() > 1) {
            int[] pb = prevBounds();
            int[] nb = nextBounds();
            ModelCatalog.Entry prev = catalog.neighbor(PREV_SLOT);
            ModelCatalog.Entry next = catalog.neighbor(NEXT_SLOT);
            if (prev != null) {
                ctx.drawCenteredString(this.font, prev.name, pb[0] + pb[2] / 2, pb[1] + pb[3] + 6 - FOOTER_OFFSET, 0xFFAAAAAA);
            }
            if (next != null) {
                ctx.drawCenteredString(this.font, next.name, nb[0] + nb[2] / 2, nb[1] + nb[3] + 6 - FOOTER_OFFSET, 0xFFAAAAAA);
            }
        }
    }

    /**
     * Centres the text at cx and draws it white with a 1 px black outline from four offset copies.
     */
    private void drawShadowedText(GuiGraphics ctx, String text, int cx, int y) {
        int x = cx - this.font.width(text) / 2;
        ctx.drawString(this.font, text, x - 1, y, 0xFF000000);
        ctx.drawString(this.font, text, x + 1, y, 0xFF000000);
        ctx.drawString(this.font, text, x, y - 1, 0xFF000000);
        ctx.drawString(this.font, text, x, y + 1, 0xFF000000);
        ctx.drawString(this.font, text, x, y, 0xFFFFFFFF);
    }

    /**
     * Draws the current slot's cert badges stacked upward, as in render's badge block; it returns
     * early when nothing is loaded or no flag is set.
     */
    private void renderCertBadges(GuiGraphics ctx) {
        if (!certsLoaded || catalog == null || catalog.size() == 0) return;
        int slotFlags;
        if ((slotFlags = CsmClient.modelManager.getSlotFlags(CURRENT_SLOT)) == FLAG_NONE) return;

        int[] bounds = previewBounds();
        int baseX = bounds[0] + 4;
        int baseY = this.height - 42;
        int iconHeight = 12;
        for (int i = CERT_NAMES.length - 1; i >= 0; i--) {
            if ((slotFlags & CERT_BITS[i]) == 0 || certTextures[i] == null) continue;
            int iconW = Math.round((float) iconHeight * ((float) certWidths[i] / (float) certHeights[i]));
            baseY -= iconHeight;
            try {
                ctx.blit(RenderPipelines.GUI_TEXTURED,
                        certTextures[i],
                        baseX, baseY,
                        0, 0, iconW, iconHeight,
                        certWidths[i], certHeights[i],
                        certWidths[i], certHeights[i]);
            } catch (Exception e) {
                // ignore texture render errors
            }
        }
    }

    /**
     * Draws the 5:1 viewport strip at 75 % of the width near the bottom edge, as in render.
     */
    private void renderViewport() {
        int viewportWidth = (int) (this.width * 0.75);
        int viewportHeight = viewportWidth / 5;
        int x = (this.width - viewportWidth) / 2;
        int y = this.height - 5 - viewportHeight;
        CsmClient.modelManager.drawViewport(x, y, viewportWidth, viewportHeight);
    }

    private void renderPreview() {
        {
            int[] b;
            // The main preview area extends 40 px past previewBounds on the left, right and top;
            // {160, 50, 160, 205} becomes {120, 10, 240, 205}.
            int py = (b = previewBounds())[1] - 40;
            int px = b[0] - 40;
            int pw = b[2] + 80;
            CsmClient.modelManager.drawPreview(px, py, pw, b[3], rotation, previewDistance, previewHeight);

            // The floor slot and its frame are drawn tilted and pushed back by FLOOR_DEPTH only
            // when that slot holds a model.
            if (CsmClient.modelManager.hasSlot(FLOOR_SLOT)) {
                CsmClient.modelManager.drawSlot(FLOOR_SLOT, px, py, pw, b[3], TILT, FLOOR_DEPTH, 0f);
                CsmClient.modelManager.drawFrame(px, py, pw, b[3], TILT);
            }

            if (CsmClient.modelManager.hasSlot(CURRENT_SLOT)) {
                // Motions are requested once per selected model, once the catalog has arrived. The
                // flag is set before the async lookup starts, so later frames don't start it again.
                if (!motionsLoaded) {
                    MainScreen self = this;
                    if (catalog != null) {
                        motionsLoaded = true;
                        var root = CsmClient.modelManager.getModelRoot();
                        var pathConfig = CsmClient.modelManager.getModelPaths();
                        Path resolved = root.resolve(pathConfig.modelRepoPath);
                        String path;
                        // A missing or empty catalog path falls back to the default model; with
                        // neither, no motion request is made, but the flag stays set.
                        if ((path = catalog.resolvePath(resolved)) == null || path.isEmpty()) {
                            path = CsmClient.modelManager.getDefaultModel();
                        }
                        if (path != null && !path.isEmpty()) {
                            String finalPath = path;
                            // Motion files are gathered off the client thread and applied on it;
                            // an empty result leaves the slot's motions as they were.
                            CompletableFuture.supplyAsync(() -> MainScreen.collectMotionFiles(finalPath))
                                    .thenAcceptAsync(list -> {
                                        if (!list.isEmpty()) {
                                            CsmClient.modelManager.setSlotMotions(CURRENT_SLOT, list);
                                        }
                                    }, self.minecraft);
                        }
                    }
                }
                CsmClient.modelManager.drawSlot(CURRENT_SLOT, b[0], b[1], b[2], b[3], rotation, 0f, 0f);
            } else {
                // Without a current model a fallback is drawn in the preview box with the user's
                // rotation.
                CsmClient.modelManager.drawFallback(b[0], b[1], b[2], b[3], rotation, 0.3f);
            }

            CsmClient.modelManager.drawBackdrop(b[0], b[1], b[2], b[3], rotation);

            // Side neighbours are drawn unrotated and only when there are at least two models.
            if (catalog != null && catalog.size() > 1) {
                int[] pb;
                renderSlot(PREV_SLOT, (pb = prevBounds())[0], pb[1], pb[2], pb[3], IDENTITY);
                int[] nb;
                renderSlot(NEXT_SLOT, (nb = nextBounds())[0], nb[1], nb[2], nb[3], IDENTITY);
            }
        }
    }

    /**
     * Draws the slot if it holds a model, otherwise the fallback at 0.3 in the same box.
     */
    private static void renderSlot(int slot, int x, int y, int w, int h, Rotation rotation) {
        if (CsmClient.modelManager.hasSlot(slot)) {
            CsmClient.modelManager.drawSlot(slot, x, y, w, h, rotation, 0f, 0f);
        } else {
            CsmClient.modelManager.drawFallback(x, y, w, h, rotation, 0.3f);
        }
    }

    /**
     * Builds and draws the same five status lines and panel as render's stats block.
     */
    private void renderStatsOverlay(GuiGraphics ctx) {
        var stats = CsmClient.modelManager.getSettings();
        String line1 = "CSM v1.0 | " + stats.renderMode + " | " + stats.fps + " FPS";
        String line2 = stats.pipelineActive ? ("Pipeline " + stats.pipelineMode) : "Pipeline OFF";
        if (stats.pipelineActive && stats.requestedPipelineMode != null && !stats.requestedPipelineMode.isBlank() && !stats.requestedPipelineMode.equals(stats.pipelineMode)) {
            line2 = line2 + " (cfg " + stats.requestedPipelineMode + ")";
        }
        if (stats.pipelineActive && stats.fallbackReason != null && !stats.fallbackReason.isBlank()) {
            line2 = line2 + " | " + stats.fallbackReason;
        }
        String line4 = String.format(Locale.ROOT, "dt: %.1fms | %s", stats.frameMs, line2);
        if (stats.pipelineActive && (stats.workerMs > 0 || stats.gpuMicros > 0)) {
            line4 = line4 + String.format(Locale.ROOT, " | worker %.2fms%s",
                    stats.workerMs,
                    stats.gpuMicros > 0 ? String.format(Locale.ROOT, " | gpu %.1fus", stats.gpuMicros) : "");
        }
        String line3;
        if (!stats.modelFileName.isEmpty()) {
            String fn = stats.modelFileName;
            if (fn.endsWith(".pmx")) fn = fn.substring(0, fn.length() - 4);
            line3 = fn + " (" + (stats.triangleCount / 1000) + "k△ " + stats.boneCount + "B " + stats.materialCount + "M)";
        } else {
            line3 = "Model: None";
        }

        String body = stats.bodyMotion.isEmpty() ? "-" : stats.bodyMotion;
        String upper = stats.upperMotion.isEmpty() ? "-" : stats.upperMotion;
        String rightHand = stats.rightHandMotion.isEmpty() ? "-" : stats.rightHandMotion;
        String leftHand = stats.leftHandMotion.isEmpty() ? "-" : stats.leftHandMotion;
        String line5 = "body:" + body + " | upper:" + upper + " | dual:" + (stats.dualMotion ? "on" : "off");
        String line6 = "action R:" + rightHand + " L:" + leftHand;

        String[] lines = new String[]{line1, line4, line3, line5, line6};
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, this.font.width(line));
        }
        int panelWidth = maxWidth + 6;
        ctx.fill(4, 4, 4 + panelWidth, 60, 0x88000000);

        int lineY = 4 + 3;
        int[] colors = {0xFFCCCCCC, 0xFFAAAAAA, 0xFFAAAAAA, 0xFF88AAAA, 0xFF88AAAA};
        for (int j = 0; j < lines.length; j++) {
            ctx.drawString(this.font, lines[j], 4 + 3, lineY, colors[j]);
            lineY += font.lineHeight + 1;
        }
    }

    /**
     * Draws two shortcut panels centred at a quarter and three quarters of the width when
     * showHints is true.
     */
    private void renderShortcutHints(GuiGraphics ctx) {
        if (!showHints) return;

        String editHint = I18n.get("csm.equip.gizmo.move") + " / " + I18n.get("csm.equip.gizmo.rotate") + " / " + I18n.get("csm.equip.gizmo.scale");
        String[] viewLines = {
                "B - " + I18n.get("csm.equip.bones"),
                "G / R / S - " + editHint,
                I18n.get("csm.camera.hint.orbit"),
                I18n.get("csm.camera.hint.zoom")
        };
        String[] editLines = {
                "Ctrl+C - " + I18n.get("csm.equip.copy"),
                "Ctrl+V - " + I18n.get("csm.equip.paste"),
                "M - " + I18n.get("csm.equip.mirror"),
                "Ctrl+Z / Ctrl+Y - " + I18n.get("csm.main.shortcuts.undo_redo")
        };

        drawShortcutPanel(ctx, this.width / 4, this.height / 2,
                I18n.get("csm.main.shortcuts.view_title"), viewLines, 0xFF88AAFF);

        drawShortcutPanel(ctx, this.width * 3 / 4, this.height / 2,
                I18n.get("csm.main.shortcuts.edit_title"), editLines, 0xFF88FF88);
    }

    private void drawShortcutPanel(GuiGraphics ctx, int cx, int cy, String title, String[] lines, int titleColor) {
        int maxW = this.font.width(title);
        for (String line : lines) {
            maxW = Math.max(maxW, this.font.width(line));
        }
        // Width fits the widest of the title and lines plus 12 px; the height is fixed at 62, and
        // with four lines the text ends at 6 + 5 * 10 = 56 px from the top.
        int pw = maxW + 12;
        int ph = 62;
        int px = cx - pw / 2;
        int py = cy - ph / 2;
        ctx.fill(px, py, px + pw, py + ph, 0x88000000);

        int y = py + 4 + 2;
        ctx.drawCenteredString(this.font, title, cx, y, titleColor);
        y += font.lineHeight + 1;
        for (String line : lines) {
            ctx.drawString(this.font, line, px + 6, y, 0xFFD0D0D0);
            y += font.lineHeight + 1;
        }
    }

    private void renderToggleHint(GuiGraphics ctx) {
        // Right-aligned 6 px from the edge on the same row as the model label.
        String text = I18n.get("csm.main.shortcuts.toggle_hint");
        int textW = this.font.width(text);
        ctx.drawString(this.font, text, this.width - textW - 6, this.height - 42, 0xFF777777);
    }

    // ==================== Navigation ====================

    private void prevModel(Button btn) {
        // Previous arrow: moves the catalog index back with wrap-around and rotates the slots so
        // the old previous model becomes current without a reload. Nothing is applied to the
        // manager's configured model until the model tab is used.
        if (catalog == null || catalog.size() == 0) return;
        if (!catalog.entries.isEmpty()) {
            // Adding size before the modulo keeps the index non-negative; index 0 of 5 gives (0 -
            // 1 + 5) % 5 = 4.
            catalog.index = (catalog.index - 1 + catalog.entries.size()) % catalog.entries.size();
        }
        motionsLoaded = false;
        // The outgoing current slot is reset before it moves into NEXT.
        CsmClient.modelManager.resetSlot(CURRENT_SLOT);
        CsmClient.modelManager.setDirection(1);
        // With P = a, C = b, N = c, the two swaps leave C = a, N = b and P = c, and P is then
        // refilled with the new previous neighbour.
        CsmClient.modelManager.swapSlots(CURRENT_SLOT, NEXT_SLOT);
        CsmClient.modelManager.swapSlots(PREV_SLOT, CURRENT_SLOT);

        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        var modelPath = root.resolve(pathConfig.modelRepoPath);
        String prevPath;
        if ((prevPath = catalog.neighborPath(modelPath, PREV_SLOT)) != null) {
            CsmClient.modelManager.setSlot(PREV_SLOT, prevPath);
        }
        rotation = Rotation.identity();
    }

    /**
     * Next arrow: moves the index forward with wrap-around (index 4 of 5 becomes 0) and shifts the
     * slots the other way.
     */
    private void nextModel(Button btn) {
        if (catalog == null || catalog.size() == 0) return;
        if (!catalog.entries.isEmpty()) {
            catalog.index = (catalog.index + 1) % catalog.entries.size();
        }
        motionsLoaded = false;
        CsmClient.modelManager.resetSlot(CURRENT_SLOT);
        CsmClient.modelManager.setDirection(-1);
        // With P = a, C = b, N = c, the swaps leave P = b, C = c and N = a, and N is then refilled
        // with the new next neighbour.
        CsmClient.modelManager.swapSlots(CURRENT_SLOT, PREV_SLOT);
        CsmClient.modelManager.swapSlots(NEXT_SLOT, CURRENT_SLOT);

        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        var modelPath = root.resolve(pathConfig.modelRepoPath);
        String nextPath;
        if ((nextPath = catalog.neighborPath(modelPath, NEXT_SLOT)) != null) {
            CsmClient.modelManager.setSlot(NEXT_SLOT, nextPath);
        }
        rotation = Rotation.identity();
    }

    /**
     * Refills the current and both neighbour slots from the catalog and resets the rotation;
     * catalog must be non-null here, as nothing is checked.
     */
    private void reapplyModel() {
        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        var modelPath = ModConfig.resolveModelRepoPath(root, pathConfig);
        String currentPath;
        if ((currentPath = catalog.resolvePath(modelPath)) != null) {
            CsmClient.modelManager.setSlot(CURRENT_SLOT, currentPath);
        }
        if (catalog.size() > 1) {
            String prevPath = catalog.neighborPath(modelPath, PREV_SLOT);
            String nextPath = catalog.neighborPath(modelPath, NEXT_SLOT);
            if (prevPath != null) CsmClient.modelManager.setSlot(PREV_SLOT, prevPath);
            if (nextPath != null) CsmClient.modelManager.setSlot(NEXT_SLOT, nextPath);
        }
        rotation = Rotation.identity();
    }

    /**
     * Same idle-motion request as renderPreview, without the motionsLoaded guard.
     */
    private void reloadMotions() {
        if (catalog == null) return;
        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        Path resolved = root.resolve(pathConfig.modelRepoPath);
        String path;
        if ((path = catalog.resolvePath(resolved)) == null || path.isEmpty()) {
            path = CsmClient.modelManager.getDefaultModel();
        }
        if (path == null || path.isEmpty()) return;
        String finalPath = path;
        CompletableFuture.supplyAsync(() -> MainScreen.collectMotionFiles(finalPath))
                .thenAcceptAsync(list -> {
                    if (!list.isEmpty()) {
                        CsmClient.modelManager.setSlotMotions(CURRENT_SLOT, list);
                    }
                }, minecraft);
    }

    /**
     * Looks for idle motions in up to three places, each tried only if the earlier ones found
     * nothing: a motion folder next to the model file, then the configured motion path when set,
     * then resolveMotionPath again regardless of the setting. For /m/a/a.pmx the first is
     * /m/a/motion.
     */
    private static List<String> collectMotionFiles(String modelPath) {
        List<String> res = new ArrayList<>();
        Path motionDir;
        if (Files.isDirectory(motionDir = Paths.get(modelPath).toAbsolutePath().getParent().resolve("motion"))) {
            addIdleMotions(motionDir, res);
        }
        ModConfig pathConfig;
        Path defaultDir;
        if (res.isEmpty()
                && (pathConfig = CsmClient.modelManager.getModelPaths()).motionPath != null
                && !pathConfig.motionPath.isEmpty()
                && Files.isDirectory(defaultDir = ModConfig.resolveMotionPath(CsmClient.modelManager.getModelRoot(), pathConfig))) {
            addIdleMotions(defaultDir, res);
        }
        Path managerDir;
        if (res.isEmpty()
                && Files.isDirectory(managerDir = ModConfig.resolveMotionPath(CsmClient.modelManager.getModelRoot(), CsmClient.modelManager.getModelPaths()))) {
            addIdleMotions(managerDir, res);
        }
        return res;
    }

    private static void addIdleMotions(Path dir, List<String> out) {
        // Lists only .vmd files and keeps those whose lower-cased name contains idle or stand;
        // idle_loop.vmd is kept, walk.vmd is not. An IOException ends the listing silently,
        // keeping whatever was already added.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.vmd")) {
            for (Path p : stream) {
                String n;
                if ((n = p.getFileName().toString().toLowerCase()).contains("idle") || n.contains("stand")) {
                    out.add(p.toAbsolutePath().toString());
                }
            }
        } catch (IOException ignored) {
        }
    }

    // ==================== Comment ====================

    private void tryLoadComment() {
        // Runs the model tab flow: apply directly for an empty or already accepted comment,
        // otherwise raise the panel.
        MainScreen owner = this;
        if (catalog == null || catalog.size() == 0) return;
        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        Path resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
        String source;
        if ((source = catalog.resolvePath(resolved)) != null) {
            ModelComment parsed = ModelComment.parse(source);
            boolean hasText = !parsed.title.isBlank() || !parsed.body.isBlank();
            if (!hasText) {
                owner.applySelection(source, false);
                return;
            }
            String fingerprint = parsed.fingerprint();
            if (CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint(fingerprint)) {
                owner.applySelection(source, false);
                return;
            }
            owner.commentSource = source != null ? source : "";
            owner.comment = parsed != null ? parsed : ModelComment.of(owner.commentSource);
            owner.commentScanned = false;
            owner.commentVisible = true;
            owner.commentScroll = 0;
            int[] bounds = owner.commentBounds();
            String text = owner.comment.text();
            if (text == null || text.isEmpty()) {
                text = "";
            } else {
                text = text.replace("\r\n", "\n").replace('\r', '\n');
            }
            owner.commentLines = owner.font.split(Component.literal(text), bounds[2] - PADDING);
            owner.layoutCommentButtons();
            owner.updateButtonStates();
        }
    }

    /**
     * Same resolve, check and panel steps as tryLoadComment.
     */
    private void loadCommentFromModel() {
        if (catalog == null || catalog.size() == 0) return;
        var root = CsmClient.modelManager.getModelRoot();
        var pathConfig = CsmClient.modelManager.getModelPaths();
        Path resolved = ModConfig.resolveModelRepoPath(root, pathConfig);
        String source;
        if ((source = catalog.resolvePath(resolved)) != null) {
            MainScreen owner = this;
            ModelComment parsed = ModelComment.parse(source);
            boolean hasText = !parsed.title.isBlank() || !parsed.body.isBlank();
            if (!hasText) {
                owner.applySelection(source, false);
                return;
            }
            String fingerprint = parsed.fingerprint();
            if (CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint(fingerprint)) {
                owner.applySelection(source, false);
                return;
            }
            owner.commentSource = source != null ? source : "";
            owner.comment = parsed != null ? parsed : ModelComment.of(owner.commentSource);
            owner.commentScanned = false;
            owner.commentVisible = true;
            owner.commentScroll = 0;
            int[] bounds = owner.commentBounds();
            String text = owner.comment.text();
            if (text == null || text.isEmpty()) {
                text = "";
            } else {
                text = text.replace("\r\n", "\n").replace('\r', '\n');
            }
            owner.commentLines = owner.font.split(Component.literal(text), bounds[2] - PADDING);
            owner.layoutCommentButtons();
            owner.updateButtonStates();
        }
    }

    /**
     * Runs the comment check for a given source path: an empty or already accepted comment applies
     * at once, otherwise the panel opens.
     */
    private void showComment(String source) {
        ModelComment parsed = ModelComment.parse(source);
        boolean hasText = !parsed.title.isBlank() || !parsed.body.isBlank();
        if (!hasText) {
            applySelection(source, false);
            return;
        }
        String fingerprint = parsed.fingerprint();
        if (CsmClientConfigCoordinator.hasAcceptedModelCommentFingerprint(fingerprint)) {
            applySelection(source, false);
            return;
        }

        commentSource = source != null ? source : "";
        this.comment = parsed != null ? parsed : ModelComment.of(commentSource);
        commentScanned = false;
        commentVisible = true;
        commentScroll = 0;
        int[] bounds = commentBounds();
        String text = this.comment.text();
        if (text == null || text.isEmpty()) {
            text = "";
        } else {
            text = text.replace("\r\n", "\n").replace('\r', '\n');
        }
        commentLines = font.split(Component.literal(text), bounds[2] - PADDING);
        layoutCommentButtons();
        updateButtonStates();
    }

    private void applySelection(String path, boolean dontAskEnabled) {
        // Sets the manager's current model, then moves the catalog index to match the configured
        // model and records it as lastIndex.
        CsmClient.modelManager.setCurrent(path);
        catalog.syncIndex(CsmClient.modelManager.getConfiguredModel());
        lastIndex = catalog.index;
    }

    /**
     * Opens the panel unconditionally with the given comment, or one built from the source when it
     * is null, and wraps its text.
     */
    private void setComment(String source, ModelComment fallback) {
        commentSource = source != null ? source : "";
        comment = fallback != null ? fallback : ModelComment.of(commentSource);
        commentScanned = false;
        commentVisible = true;
        commentScroll = 0;
        int[] bounds = commentBounds();
        String text = comment.text();
        if (text == null || text.isEmpty()) {
            text = "";
        } else {
            text = text.replace("\r\n", "\n").replace('\r', '\n');
        }
        commentLines = font.split(Component.literal(text), bounds[2] - PADDING);
        layoutCommentButtons();
        updateButtonStates();
    }

    /**
     * Same steps as the agree button; it does nothing when the panel is hidden or the source is
     * blank.
     */
    private void acceptComment() {
        if (!commentVisible || commentSource.isBlank()) return;
        String finalSource = commentSource;
        CsmClientConfigCoordinator.acceptModelCommentFingerprint(comment.fingerprint());
        hideComment();
        applySelection(finalSource, false);
    }

    private void dismissComment() {
        hideComment();
    }

    /**
     * Clears every piece of panel state back to empty and restores the widget states, so a later
     * open starts at the top.
     */
    private void hideComment() {
        commentVisible = false;
        comment = ModelComment.of("");
        commentSource = "";
        commentScanned = false;
        commentLines = List.of();
        commentScroll = 0;
        updateButtonStates();
    }

    /**
     * Panel of at most 620x420 with at least a 20 px margin, centred; at 480x270 this is {20, 20,
     * 440, 230}.
     */
    private int[] panelBounds() {
        int width = Math.min(620, this.width - 40);
        int height = Math.min(420, this.height - 40);
        int x = (this.width - width) / 2;
        int y = (this.height - height) / 2;
        return new int[]{x, y, width, height};
    }

    /**
     * Text box inset by PADDING, with 32 px more above for the title lines and 42 px below for the
     * buttons; panel {20, 20, 440, 230} gives {32, 64, 416, 132}.
     */
    private int[] commentBounds() {
        int[] panel = panelBounds();
        int x = panel[0] + PADDING;
        int y = panel[1] + PADDING + 32;
        int width = panel[2] - PADDING - PADDING;
        int height = panel[3] - PADDING - PADDING - 32 - 42;
        return new int[]{x, y, width, height};
    }

    /**
     * Whole lines that fit after 8 px of padding, at least 1; a 132 px box with a 9 px line height
     * gives (132 - 8) / 9 = 13.
     */
    private int visibleLineCount() {
        int[] bounds = commentBounds();
        int available = bounds[3] - 8;
        return Math.max(1, available / font.lineHeight);
    }

    /**
     * Returns empty for null or empty input, otherwise converts CRLF and lone CR to LF.
     */
    private static String normalizeNewlines(String text) {
        if (text == null || text.isEmpty()) return "";
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Draws the dimming, panel, title lines, text box and visible comment lines as render's
     * overlay block does, but not the buttons.
     */
    private void renderCommentPanel(GuiGraphics ctx) {
        ctx.fill(0, 0, this.width, this.height, 0xAA000000);
        int[] panel = panelBounds();
        int x = panel[0];
        int y = panel[1];
        int w = panel[2];
        int h = panel[3];
        ctx.fill(x, y, x + w, y + h, 0xF0181818);
        ctx.fill(x, y, x + w, y + 1, 0xFF707070);
        ctx.fill(x, y + h - 1, x + w, y + h, 0xFF707070);
        ctx.fill(x, y, x + 1, y + h, 0xFF707070);
        ctx.fill(x + w - 1, y, x + w, y + h, 0xFF707070);

        int titleY = y + 10;
        String title = comment.headline();
        String source = comment.subline();
        ctx.drawCenteredString(this.font, title, x + w / 2, titleY, 0xFFFFFFFF);
        ctx.drawCenteredString(this.font, source, x + w / 2, titleY + 11, 0xFFB8B8B8);

        int[] text = commentBounds();
        ctx.fill(text[0], text[1], text[0] + text[2], text[1] + text[3], 0xCC050505);
        ctx.fill(text[0], text[1], text[0] + text[2], text[1] + 1, 0xFF404040);
        ctx.fill(text[0], text[1] + text[3] - 1, text[0] + text[2], text[1] + text[3], 0xFF404040);
        ctx.fill(text[0], text[1], text[0] + 1, text[1] + text[3], 0xFF404040);
        ctx.fill(text[0] + text[2] - 1, text[1], text[0] + text[2], text[1] + text[3], 0xFF404040);

        int maxLines = visibleLineCount();
        int maxScroll = Math.max(0, commentLines.size() - maxLines);
        commentScroll = Math.max(0, Math.min(commentScroll, maxScroll));
        int textY = text[1] + 4;
        for (int i = 0; i < maxLines; i++) {
            int idx = commentScroll + i;
            if (idx >= commentLines.size()) break;
            ctx.drawString(this.font, commentLines.get(idx), text[0] + 6, textY, 0xFFE8E8E8);
            textY += font.lineHeight;
        }
        if (maxScroll > 0) {
            String page = "Scroll / PgUp / PgDn";
            ctx.drawString(this.font, page, text[0] + text[2] - this.font.width(page) - 6, text[1] + text[3] - font.lineHeight - 2, 0xFF909090);
        }

    }

    private boolean isSelectionChanged() {
        // Reports a change only once a catalog exists and a baseline index has been recorded.
        if (catalog == null || lastIndex < 0) return false;
        return catalog.index != lastIndex;
    }

    /**
     * Releases the manager and drops the shared catalog before closing.
     */
    private void releaseAndClose() {
        CsmClient.modelManager.release();
        catalog = null;
        super.onClose();
    }

    @Override
    public void onClose() {
        // With the panel up, a close request only hides it; a second request closes the screen,
        // releases the manager and clears the catalog so the next open scans again.
        if (commentVisible) {
            hideComment();
            return;
        }
        CsmClient.modelManager.release();
        catalog = null;
        super.onClose();
    }
}
