/*
 * Reads a folder's file list once, at construction, and shows it as one button per file, paged to
 * fit the screen height, with Prev, Next and Back buttons along the bottom. Subclasses supply pick
 * and isChosen; pressing a file calls pick and then relabels every button, so the chosen marker
 * follows the change. Each init call rebuilds all buttons and reapplies the current page. render
 * draws the title and either an empty-folder message or a page counter, then hands the area to the
 * right of the list to renderSide.
 */
package jaltalix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A page of buttons, one per file of a folder, with previous/next page and Back. The BGM,
 * equipment and gesture screens build on it; the area right of the list is theirs to draw in.
 */
abstract class FileListScreen extends Screen {
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_X = 20;
    private static final int LIST_TOP = 28;

    private final Screen parent;
    private final Path folder;
    private final String emptyKey;
    protected final List<Path> files;
    private final List<Button> fileButtons = new ArrayList<>();
    private Button prevButton;
    private Button nextButton;
    private int page;
    private int perPage = 1;
    private int listWidth;

    FileListScreen(String titleKey, String emptyKey, Screen parent, Path folder, String... extensions) {
        super(Component.translatable(titleKey));
        this.parent = parent;
        this.folder = folder;
        this.emptyKey = emptyKey;
        this.files = listFiles(folder, extensions);
    }

    /** The regular files of folder (not its subfolders) with one of the extensions, by name. */
    static List<Path> listFiles(Path folder, String... extensions) {
        // An empty list comes back when folder is null or not a directory, and also when listing
        // fails, after the failure is logged.
        List<Path> result = new ArrayList<>();
        if (folder == null || !Files.isDirectory(folder)) {
            return result;
        }
        try (Stream<Path> stream = Files.list(folder)) {
            // Sorting is case-insensitive and uses the file name only, so "b.json" comes after
            // "A.json".
            stream.filter(Files::isRegularFile)
                    .filter(file -> hasExtension(file, extensions))
                    .sorted((a, b) -> a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString()))
                    .forEach(result::add);
        } catch (IOException e) {
            System.err.println("[JaltaLix] Failed to list " + folder + ": " + e.getMessage());
        }
        return result;
    }

    private static boolean hasExtension(Path file, String... extensions) {
        // The name is lowercased before matching against "." plus each extension, so extensions
        // must be given in lowercase and without the dot; for example, "Gear.JSON" matches "json".
        // With no extensions, no file matches.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /** Called when the file's button is pressed. */
    protected abstract void pick(Path file);

    /** Whether the file is the one currently chosen (its button is marked). */
    protected abstract boolean isChosen(Path file);

    /** Draws what the screen shows beside the list, inside x, y, w, h. */
    protected void renderSide(GuiGraphics graphics, int x, int y, int w, int h, float partialTick) {
    }

    @Override
    protected void init() {
        // The list takes half the screen width less 30, clamped to 80..220; for example, width 400
        // gives 170 and width 600 gives 220.
        listWidth = Math.max(80, Math.min(220, width / 2 - 30));
        // This is the number of 22 px rows between LIST_TOP and 40 px above the bottom, at least
        // 1; for example, height 240 gives (240 - 40 - 28) / 22 = 7.
        perPage = Math.max(1, (height - 40 - LIST_TOP) / ROW_HEIGHT);
        // Cleared so that a repeated init does not keep the previous buttons alongside the new
        // ones.
        fileButtons.clear();
        for (int i = 0; i < files.size(); i++) {
            Path file = files.get(i);
            // The lambda captures the file, not the index, so a button always picks the same file.
            Button button = Button.builder(fileLabel(file), b -> {
                        pick(file);
                        refreshLabels();
                    })
                    .bounds(LIST_X, LIST_TOP + (i % perPage) * ROW_HEIGHT, listWidth, 20)
                    .build();
            fileButtons.add(button);
            addRenderableWidget(button);
        }

        // Same bottom bar as the settings screen: three 60 px buttons with 6 px gaps, centred.
        int buttonW = 60;
        // The bar is 3 * 60 + 12 = 192 px wide; for example, width 400 puts it at x = 104.
        int buttonX = (width - (buttonW * 3 + 12)) / 2;
        int buttonY = height - 26;
        prevButton = Button.builder(Component.translatable("csm.list.prev"), b -> showPage(page - 1))
                .bounds(buttonX, buttonY, buttonW, 20).build();
        nextButton = Button.builder(Component.translatable("csm.list.next"), b -> showPage(page + 1))
                .bounds(buttonX + buttonW + 6, buttonY, buttonW, 20).build();
        addRenderableWidget(prevButton);
        addRenderableWidget(nextButton);
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose())
                .bounds(buttonX + (buttonW + 6) * 2, buttonY, buttonW, 20).build());
        // page survives a re-init, and showPage clamps it to the new page count, which shrinks
        // when a taller screen fits more rows per page.
        showPage(page);
    }

    private int pageCount() {
        // Ceiling division, never below 1 even with no files; for example, 15 files at 7 per page
        // give (15 + 6) / 7 = 3 pages.
        return Math.max(1, (files.size() + perPage - 1) / perPage);
    }

    private void showPage(int newPage) {
        page = Math.max(0, Math.min(pageCount() - 1, newPage));
        for (int i = 0; i < fileButtons.size(); i++) {
            Button button = fileButtons.get(i);
            // A button is visible and active only on its own page; for example, index 9 with 7 per
            // page belongs to page 1.
            button.visible = i / perPage == page;
            button.active = button.visible;
        }
        prevButton.active = page > 0;
        // With a single page, both Prev and Next stay inactive.
        nextButton.active = page < pageCount() - 1;
    }

    protected final void refreshLabels() {
        for (int i = 0; i < fileButtons.size(); i++) {
            fileButtons.get(i).setMessage(fileLabel(files.get(i)));
        }
    }

    private Component fileLabel(Path file) {
        // Chosen files get a "> " prefix. Labels are computed only when the buttons are built and
        // in refreshLabels, so a change to isChosen made elsewhere shows only after one of those
        // runs.
        return Component.literal((isChosen(file) ? "> " : "") + file.getFileName());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BackgroundRenderer.draw(graphics, width, height, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFFFF);
        if (files.isEmpty()) {
            // Wrapped to the list's width, so a long folder path stays clear of the side area.
            int y = LIST_TOP + 6;
            // The folder is passed as the message's argument and printed as "null" when absent;
            // each wrapped line advances 10 px.
            for (FormattedCharSequence line : font.split(Component.literal(I18n.get(emptyKey, String.valueOf(folder))), listWidth)) {
                graphics.drawString(font, line, LIST_X, y, 0xFFFF6666);
                y += 10;
            }
        } else if (pageCount() > 1) {
            // The page counter appears only when there is more than one page, numbered from 1.
            graphics.drawString(font, I18n.get("csm.list.page", page + 1, pageCount()), LIST_X, height - 38, 0xFFAAAAAA);
        }
        // The side area starts 20 px right of the list and ends 20 px before the right edge, with
        // the same top and height as the list area.
        int sideX = LIST_X + listWidth + 20;
        renderSide(graphics, sideX, LIST_TOP, width - 20 - sideX, height - 40 - LIST_TOP, partialTick);
    }

    @Override
    public void onClose() {
        // Back returns to the screen this one was opened from instead of closing the menus.
        minecraft.setScreen(parent);
    }

    static String fileName(String path) {
        if (path == null || path.isBlank()) {
            // A null or blank path gives the translated "csm.none" text; otherwise only the last
            // path element is shown.
            return I18n.get("csm.none");
        }
        return Path.of(path).getFileName().toString();
    }
}
