package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's {@code Font}: text measured and drawn with a {@link java.awt.Font} (the logical
 * SansSerif face at 9 px, baseline 7 px below the top of a 9 px line, as the vanilla glyphs sit). The host
 * makes one with {@code new Font()}.
 */
public class Font {
    private static final int BASELINE = 7;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    public final int lineHeight = 9;
    private final java.awt.Font face = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        applyHints(g);
        metrics = g.getFontMetrics(face);
        g.dispose();
    }

    /** The rendering hints text is measured and drawn with. */
    static void applyHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
    }

    public int width(String text) {
        // Widths come from the AWT face, so they differ from vanilla's bitmap glyph advances.
        return metrics.stringWidth(text);
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /**
     * Breaks the text into lines no wider than {@code maxWidth}: at each newline, else after the last space that
     * fits (the space is dropped), else inside the word. Colours are kept per character.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        StringBuilder sb = new StringBuilder();
        List<Integer> colors = new ArrayList<>();
        for (FormattedCharSequence.Run run : text.getVisualOrderText().runs()) {
            sb.append(run.text());
            for (int i = 0; i < run.text().length(); i++) {
                colors.add(run.rgb());
            }
        }
        String s = sb.toString();
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.add(slice(s, colors, start, i));
                start = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            int cw = metrics.charWidth(c);
            if (lineWidth + cw > maxWidth && i > start) {
                int end = c == ' ' ? i : lastSpace > start ? lastSpace : i;
                lines.add(slice(s, colors, start, end));
                start = s.charAt(end) == ' ' ? end + 1 : end;
                lastSpace = -1;
                if (start > i) {
                    lineWidth = 0;
                    continue;
                }
                lineWidth = width(s.substring(start, i));
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += cw;
        }
        lines.add(slice(s, colors, start, s.length()));
        return lines;
    }

    private static FormattedCharSequence slice(String s, List<Integer> colors, int from, int to) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        int runStart = from;
        for (int i = from + 1; i <= to; i++) {
            if (i == to || !colors.get(i).equals(colors.get(runStart))) {
                runs.add(new FormattedCharSequence.Run(s.substring(runStart, i), colors.get(runStart)));
                runStart = i;
            }
        }
        return FormattedCharSequence.of(runs);
    }

    /**
     * Draws the runs from (x, y) as the top-left of the line. A run's own colour replaces the RGB of
     * {@code argb} and keeps its alpha. The shadow is the colour at a quarter brightness, one pixel down-right.
     */
    void draw(Graphics2D g, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if ((argb & 0xFC000000) == 0) {
            argb |= 0xFF000000;
        }
        g.setFont(face);
        if (shadow) {
            drawRuns(g, text, x + 1, y + 1, argb, true);
        }
        drawRuns(g, text, x, y, argb, false);
    }

    private void drawRuns(Graphics2D g, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        for (FormattedCharSequence.Run run : text.runs()) {
            int color = run.rgb() == -1 ? argb : (argb & 0xFF000000) | run.rgb();
            if (shadow) {
                color = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
            }
            g.setColor(new Color(color, true));
            g.drawString(run.text(), x, y + BASELINE);
            x += width(run.text());
        }
    }
}
