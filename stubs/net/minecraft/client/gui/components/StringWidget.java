// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.StringWidget (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws the message at the widget's top-left corner, unlike the game's StringWidget, which centres
 * it by default.
 */
public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(Component message, Font font) {
        this(0, 0, font.m_92852_(message), font.lineHeight, message, font);
    }

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.f_93623_ = false;
        this.active = false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280614_(font, m_6035_(), m_252754_(), m_252907_(), 0xFFFFFF, true);
    }
}
