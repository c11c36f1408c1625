package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's {@code Component}: chat text, either literal or a translation key resolved through
 * {@code I18n} (every {@code assets/<namespace>/lang/en_us.json} on the classpath) when it is read.
 */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, false, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(key, true, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The whole text, this component's own followed by its siblings'. */
    String getString();

    /** A mutable copy with the same content, colour and siblings. */
    MutableComponent copy();

    /** The text as coloured runs for drawing. */
    FormattedCharSequence getVisualOrderText();
}
