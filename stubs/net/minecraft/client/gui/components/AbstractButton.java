// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A left click inside the bounds calls m_5691_ without the click sound the game plays, and
 * rendering passes a null font, so nothing is drawn.
 */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();
    public void onPress() { m_5691_(); }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280139_(graphics, null, f_93623_ && active ? 0xFFFFFF : 0xA0A0A0);
    }

    /** Draws the button's message in its box. */
    public void m_280139_(GuiGraphics graphics, Font font, int color) {
        if (font != null) graphics.m_280653_(font, m_6035_(), m_252754_() + width / 2, m_252907_() + (height - 8) / 2, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && m_5953_(mouseX, mouseY)) {
            m_5691_();
            return true;
        }
        return false;
    }
}
