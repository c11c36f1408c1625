package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stand-in for Minecraft's {@code ContainerObjectSelectionList}: a selection list whose rows hold widgets.
 * A click on a row goes to the first of its children that takes it, which becomes the row's focused child;
 * keys, typed characters, drags and releases go to that child.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>>
        extends AbstractSelectionList<E> {

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /** A row of widgets. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> {
        private GuiEventListener focusedChild;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public GuiEventListener getFocused() {
            return focusedChild;
        }

        /** Focuses the child; the one focused before loses its focus. */
        public void setFocused(GuiEventListener child) {
            if (focusedChild == child) {
                return;
            }
            if (focusedChild != null) {
                focusedChild.setFocused(false);
            }
            focusedChild = child;
            if (child != null) {
                child.setFocused(true);
            }
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) {
                setFocused((GuiEventListener) null);
            }
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            for (GuiEventListener child : List.copyOf(children())) {
                if (child.mouseClicked(event, doubleClick)) {
                    setFocused(child);
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            return focusedChild != null && focusedChild.mouseReleased(event);
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
            // Drags go to the focused child for any button. Minecraft's container entries pass a
            // drag on only while dragging with the left button.
            return focusedChild != null && focusedChild.mouseDragged(event, dragX, dragY);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            return focusedChild != null && focusedChild.keyPressed(event);
        }

        @Override
        public boolean charTyped(char character) {
            return focusedChild != null && focusedChild.charTyped(character);
        }
    }
}
