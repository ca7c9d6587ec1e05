// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.MutableComponent (plain host stand-in, not the real class).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** A component whose style and siblings can be changed. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style s) { this.style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent m_7220_(Component c) { return append(c); }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent m_130946_(String text) { return append(text); }
    public MutableComponent withStyle(Style s) { return setStyle(s); }
    public MutableComponent withStyle(UnaryOperator<Style> f) { return setStyle(f.apply(style)); }
    public MutableComponent m_130938_(UnaryOperator<Style> f) { return withStyle(f); }
    public MutableComponent withStyle(ChatFormatting f) { return setStyle(style.applyFormat(f)); }
    public MutableComponent m_130940_(ChatFormatting f) { return withStyle(f); }
    public MutableComponent withStyle(ChatFormatting... fs) { return setStyle(style.applyFormats(fs)); }

    /** The text cut for drawing. */
    public net.minecraft.util.FormattedCharSequence getVisualOrderText() { String s = getString(); return () -> s; }
    /**
     * The getVisualOrderText called here keeps only the plain string, dropping the per-character
     * styling that Minecraft carries through the current language.
     */
    public net.minecraft.util.FormattedCharSequence m_7532_() { return getVisualOrderText(); }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof MutableComponent m && contents.equals(m.contents) && style.equals(m.style) && siblings.equals(m.siblings));
    }
    @Override public int hashCode() { return java.util.Objects.hash(contents, style, siblings); }
    /**
     * Gives only the plain text, unlike Minecraft, whose toString lists the contents, siblings and
     * style.
     */
    @Override public String toString() { return getString(); }
}
