// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font (plain host stand-in, not the real class).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring. No glyphs are loaded here, so every character is measured with the same
 * advance.
 */
public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * ADVANCE; }
    public int width(String text) { return m_92895_(text); }

    public int m_92852_(Component text) { return m_92895_(text.getString()); }
    public int width(Component text) { return m_92852_(text); }

    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, Math.min(text.length(), maxWidth / ADVANCE));
        return text.substring(0, chars);
    }
    public String plainSubstrByWidth(String text, int maxWidth) { return m_92834_(text, maxWidth); }

    public Component m_92854_(Component text, int maxWidth) { return Component.literal(m_92834_(text.getString(), maxWidth)); }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / ADVANCE);
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut), Style.EMPTY));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest, Style.EMPTY));
        }
        return lines;
    }
    public List<FormattedCharSequence> split(Component text, int maxWidth) { return m_92923_(text, maxWidth); }
}
