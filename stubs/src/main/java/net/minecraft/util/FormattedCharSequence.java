package net.minecraft.util;

import java.util.List;

/**
 * Stand-in for Minecraft's {@code FormattedCharSequence}: text laid out for drawing, as runs that each
 * carry their own colour. {@code Font.split} returns one per line; {@code GuiGraphics.drawString} draws it.
 */
public interface FormattedCharSequence {
    /** The runs in drawing order. */
    List<Run> runs();

    /** A run of text; {@code rgb} is 0xRRGGBB, or -1 for the colour the caller draws with. */
    record Run(String text, int rgb) {
    }

    static FormattedCharSequence of(List<Run> runs) {
        List<Run> copy = List.copyOf(runs);
        return () -> copy;
    }

    /** The plain text of all runs. */
    default String text() {
        StringBuilder sb = new StringBuilder();
        for (Run run : runs()) {
            sb.append(run.text());
        }
        return sb.toString();
    }
}
