package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's {@code EditBox}: a one-line text field. While focused it takes typed characters
 * (not control characters or the section sign) at the cursor, up to its maximum length (32 by default), and
 * Backspace, Delete, Left, Right, Home and End; a click places the cursor. Every change of the value, including
 * {@link #setValue}, is passed to the responder. The text scrolls to keep the cursor in view.
 */
public class EditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int displayPos;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            setCursorPosition(cursorPos);
            onValueChange();
        }
    }

    /**
     * Minecraft first tests the text against the box's filter and also resets the selection; this
     * stub has neither, so any text is taken, only cut to the maximum length.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Inserts the allowed characters of {@code text} at the cursor, as many as the maximum length leaves room for. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                allowed.append(c);
            }
        }
        int room = maxLength - value.length();
        if (room <= 0 || allowed.length() == 0) {
            return;
        }
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
        cursorPos += inserted.length();
        onValueChange();
    }

    private static boolean isAllowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    private void deleteAt(int index) {
        if (index < 0 || index >= value.length()) {
            return;
        }
        value = value.substring(0, index) + value.substring(index + 1);
        if (cursorPos > index) {
            cursorPos--;
        }
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return isActive() && isFocused();
    }

    @Override
    public boolean charTyped(char character) {
        if (!canConsumeInput() || !isAllowed(character)) {
            return false;
        }
        insertText(String.valueOf(character));
        return true;
    }

    /**
     * Handles only the GLFW keys Backspace (259), Delete (261), Right (262), Left (263), Home
     * (268) and End (269), and returns false for every other key; unlike Minecraft there is no
     * selection, no Shift or Ctrl handling and no copy, cut, paste or select-all.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (event.key()) {
            case 259 -> deleteAt(cursorPos - 1);
            case 261 -> deleteAt(cursorPos);
            case 262 -> setCursorPosition(cursorPos + 1);
            case 263 -> setCursorPosition(cursorPos - 1);
            case 268 -> setCursorPosition(0);
            case 269 -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int target = (int) event.x() - getX() - PADDING;
        int position = displayPos;
        while (position < value.length()
                && font.width(value.substring(displayPos, position + 1)) - font.width(value.substring(position, position + 1)) / 2 <= target) {
            position++;
        }
        setCursorPosition(position);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int inner = width - PADDING * 2;
        displayPos = Math.min(displayPos, Math.min(cursorPos, value.length()));
        while (displayPos < cursorPos && font.width(value.substring(displayPos, cursorPos)) > inner) {
            displayPos++;
        }
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textY = y + (height - 8) / 2;
        graphics.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        graphics.drawString(font, value.substring(displayPos), x + PADDING, textY, active ? 0xFFE0E0E0 : 0xFF707070);
        if (isFocused()) {
            int cursorX = x + PADDING + font.width(value.substring(displayPos, cursorPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + font.lineHeight, 0xFFD0D0D0);
        }
        graphics.disableScissor();
    }
}
