package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Minecraft's key binding: a named GLFW key whose presses are counted as clicks. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int glfwKey, String category) {
        this.name = name;
        this.key = glfwKey;
        this.category = category;
    }

    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    /** A key press with no screen open: every registered mapping of that key gets a click. */
    public static void click(int glfwKey) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == glfwKey) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }
}
