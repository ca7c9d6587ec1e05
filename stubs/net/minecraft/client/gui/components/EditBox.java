// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws the value in the stored colour even when not editable and never shows the hint; the game
 * greys uneditable text and shows the hint while the box is empty and unfocused.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) m_94144_(value.substring(0, maxLength));
    }

    /** Sets the text if the filter accepts it (cut to the maximum length), telling the responder. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(this.value);
    }
    public void setValue(String text) { m_94144_(text); }

    public String m_94155_() { return value; }
    public String getValue() { return m_94155_(); }

    public void m_94151_(Consumer<String> responder) { this.responder = responder; }

    public void m_94153_(Predicate<String> filter) { this.filter = filter; }
    public void setFilter(Predicate<String> filter) { m_94153_(filter); }

    public void m_94186_(boolean editable) { this.editable = editable; }

    public void m_94202_(int color) { this.textColor = color; }

    public void m_257771_(Component hint) { this.hint = hint; }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280056_(font, value, m_252754_() + 4, m_252907_() + (height - 8) / 2, textColor, true);
    }
}
