// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style (plain host stand-in, not the real class).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An immutable text style: colour, flags and click/hover events. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
    /**
     * Colour is held as a raw Integer, and getColor returns it that way, where Minecraft uses
     * TextColor; this stub also keeps no font or insertion text, both of which Minecraft's Style
     * holds and compares.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined;
        this.strikethrough = strikethrough; this.obfuscated = obfuscated; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
    }

    public Integer getColor() { return color; }
    public boolean isEmpty() { return this == EMPTY || equals(EMPTY); }

    public Style withColor(ChatFormatting f) { return new Style(f == null ? null : f.getColor(), bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withColor(int rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }
    public Style m_131142_(ClickEvent e) { return withClickEvent(e); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }
    public Style m_131144_(HoverEvent e) { return withHoverEvent(e); }

    /** This style with the formatting applied (RESET clears). */
    public Style applyFormat(ChatFormatting f) {
        switch (f) {
            case BOLD: return withBold(true);
            case ITALIC: return withItalic(true);
            case UNDERLINE: return withUnderlined(true);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET: return EMPTY;
            default: return withColor(f);
        }
    }
    public Style m_131140_(ChatFormatting f) { return applyFormat(f); }
    public Style m_131162_(Boolean b) { return withUnderlined(b); }
    public Style applyFormats(ChatFormatting... fs) {
        Style s = this;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return s;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
                && java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated)
                && java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent);
    }
    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
}
