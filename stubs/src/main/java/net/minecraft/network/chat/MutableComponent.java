package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for Minecraft's {@code MutableComponent}: own text (literal or translation key with arguments),
 * an optional colour that siblings inherit unless they have their own, and appended siblings.
 */
public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Integer color;

    MutableComponent(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Only the format's colour is recorded, so bold or italic have no effect here, unlike
     * Minecraft, which applies the whole style.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        color = format.getColor();
        return this;
    }

    private String ownText() {
        if (!translatable) {
            return text;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Component arguments are flattened to plain strings, so their own colours are lost,
            // unlike Minecraft, which keeps their styling.
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        return I18n.get(text, resolved);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, translatable, args);
        copy.siblings.addAll(siblings);
        copy.color = color;
        return copy;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        collectRuns(runs, -1);
        return FormattedCharSequence.of(runs);
    }

    private void collectRuns(List<FormattedCharSequence.Run> out, int inherited) {
        int rgb = color != null ? color : inherited;
        out.add(new FormattedCharSequence.Run(ownText(), rgb));
        for (Component sibling : siblings) {
            if (sibling instanceof MutableComponent m) {
                m.collectRuns(out, rgb);
            } else {
                for (FormattedCharSequence.Run run : sibling.getVisualOrderText().runs()) {
                    out.add(new FormattedCharSequence.Run(run.text(), run.rgb() != -1 ? run.rgb() : rgb));
                }
            }
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
