// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget (plain host stand-in, not the real class).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Draws through m_87963_ only while both visibility flags are set; the tooltip is stored but never
 * shown, and no hover state is kept, whereas the game records hovering on each render.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
    /** Flags set under either name by callers; the widget counts as active (visible) only while both are set. */
    public boolean active = true;
    public boolean f_93623_ = true;
    public boolean visible = true;
    public boolean f_93624_ = true;
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_ && visible) m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override public void m_252865_(int x) { this.x = x; }
    public void setX(int x) { m_252865_(x); }
    @Override public void m_253211_(int y) { this.y = y; }
    public void setY(int y) { m_253211_(y); }
    @Override public int m_252754_() { return x; }
    public int getX() { return m_252754_(); }
    @Override public int m_252907_() { return y; }
    public int getY() { return m_252907_(); }
    @Override public int m_5711_() { return width; }
    public int getWidth() { return m_5711_(); }
    @Override public int m_93694_() { return height; }
    public int getHeight() { return m_93694_(); }

    public void m_93674_(int width) { this.width = width; }

    @Override
    public void m_264134_(Consumer<AbstractWidget> visitor) { visitor.accept(this); }

    public Component m_6035_() { return message; }
    public Component getMessage() { return m_6035_(); }
    public void m_93666_(Component message) { this.message = message; }

    public void m_257544_(Tooltip tooltip) { this.tooltip = tooltip; }
    public void setTooltip(Tooltip tooltip) { m_257544_(tooltip); }

    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && active && f_93624_ && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override public void m_93692_(boolean focused) { this.focused = focused; }
    @Override public boolean m_93696_() { return focused; }

    /**
     * Never gives HOVERED, unlike the game, which reports it for a widget that is hovered but not
     * focused.
     */
    @Override
    public NarrationPriority m_142684_() { return focused ? NarrationPriority.FOCUSED : NarrationPriority.NONE; }

    @Override
    public void m_142291_(NarrationElementOutput output) { output.m_169146_(NarratedElementType.TITLE, message); }
}
