// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.AbstractLayout (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

/** A layout: a box holding child elements, placed by its owner. */
public abstract class AbstractLayout implements LayoutElement {
    protected final List<LayoutElement> children = new ArrayList<>();
    private int x;
    private int y;
    protected int width;
    protected int height;

    protected AbstractLayout(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Only the layout's own coordinate is stored here, whereas Minecraft's layout also shifts
     * every child by the same offset.
     */
    @Override public void m_252865_(int x) { this.x = x; }
    @Override public void m_253211_(int y) { this.y = y; }
    @Override public int m_252754_() { return x; }
    @Override public int m_252907_() { return y; }
    @Override public int m_5711_() { return width; }
    @Override public int m_93694_() { return height; }

    @Override
    public void m_264134_(Consumer<AbstractWidget> visitor) {
        for (LayoutElement child : children) {
            if (child instanceof AbstractWidget widget) visitor.accept(widget);
            else child.m_264134_(visitor);
        }
    }
}
