package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's {@code AbstractSelectionList}: a vertical list of entries in rows of
 * {@code itemHeight}, {@code getRowWidth()} wide and centred, clipped to the list's rectangle. The wheel scrolls
 * it by half a row per notch, and a scrollbar on the right edge can be dragged. A click goes to the entry under
 * the mouse, which becomes the focused one; keys and typed characters go to the focused entry.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget {
    private static final int SCROLLBAR_WIDTH = 6;

    protected final Minecraft minecraft;
    protected final int itemHeight;
    protected boolean centerListVertically = true;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private boolean scrolling;
    private E focused;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public final List<E> children() {
        return children;
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected void clearEntries() {
        children.clear();
        focused = null;
        selected = null;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2;
    }

    protected int getRowTop(int index) {
        int contentHeight = children.size() * itemHeight;
        int offset = centerListVertically && contentHeight < height - 4 ? (height - 4 - contentHeight) / 2 : 0;
        return getY() + 2 + offset - (int) scrollAmount + index * itemHeight;
    }

    public int maxScrollAmount() {
        return Math.max(0, children.size() * itemHeight + 4 - height);
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        scrollAmount = Math.max(0, Math.min(maxScrollAmount(), amount));
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        selected = entry;
    }

    public E getFocused() {
        return focused;
    }

    /** Focuses the entry; the one focused before loses its focus. */
    public void setFocused(E entry) {
        if (focused == entry) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = entry;
        if (entry != null) {
            entry.setFocused(true);
        }
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            setFocused((E) null);
        }
    }

    private void layoutEntries() {
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setBounds(getRowLeft(), getRowTop(i), getRowWidth(), itemHeight);
        }
    }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        if (!isMouseOver(mouseX, mouseY) || mouseX < getRowLeft() || mouseX >= getRowLeft() + getRowWidth()) {
            return null;
        }
        int index = (int) Math.floor((mouseY - getRowTop(0)) / itemHeight);
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    private boolean overScrollbar(double mouseX) {
        return maxScrollAmount() > 0 && mouseX >= getX() + width - SCROLLBAR_WIDTH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        if (event.button() == 0 && overScrollbar(event.x())) {
            scrolling = true;
            return true;
        }
        layoutEntries();
        E entry = getEntryAtPosition(event.x(), event.y());
        if (entry != null && entry.mouseClicked(event, doubleClick)) {
            setFocused(entry);
            setSelected(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (scrolling) {
            scrolling = false;
            return true;
        }
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (scrolling) {
            int bar = scrollbarHeight();
            setScrollAmount(scrollAmount + dragY * maxScrollAmount() / Math.max(1, height - bar));
            return true;
        }
        return focused != null && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    private int scrollbarHeight() {
        int content = children.size() * itemHeight + 4;
        return Math.max(16, Math.min(height, height * height / Math.max(1, content)));
    }

    /**
     * Draws only the entries, a line above and below and a flat scrollbar; unlike Minecraft, which
     * outlines the selected entry, this stub gives the selected entry no highlight, so it shows
     * only in what the entry draws itself.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        setScrollAmount(scrollAmount);
        layoutEntries();
        int x = getX();
        int y = getY();
        graphics.fill(x, y, x + width, y + 1, 0x80FFFFFF);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x80FFFFFF);
        E hovered = getEntryAtPosition(mouseX, mouseY);
        graphics.enableScissor(x, y, x + width, y + height);
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight > y && top < y + height) {
                E entry = children.get(i);
                entry.renderContent(graphics, mouseX, mouseY, entry == hovered, partialTick);
            }
        }
        graphics.disableScissor();
        if (maxScrollAmount() > 0) {
            int bar = scrollbarHeight();
            int barY = y + (int) (scrollAmount * (height - bar) / maxScrollAmount());
            int barX = x + width - SCROLLBAR_WIDTH;
            graphics.fill(barX, y, barX + SCROLLBAR_WIDTH, y + height, 0xFF000000);
            graphics.fill(barX, barY, barX + SCROLLBAR_WIDTH, barY + bar, 0xFF808080);
            graphics.fill(barX, barY, barX + SCROLLBAR_WIDTH - 1, barY + bar - 1, 0xFFC0C0C0);
        }
    }

    /** A row of the list; the list sets its bounds before drawing and before routing a click. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;
        private boolean focused;

        public abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered,
                                           float partialTick);

        void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** The row inset by 2 px on each side. */
        public int getContentX() {
            return x + 2;
        }

        public int getContentY() {
            return y + 2;
        }

        public int getContentWidth() {
            return width - 4;
        }

        public int getContentHeight() {
            return height - 4;
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
