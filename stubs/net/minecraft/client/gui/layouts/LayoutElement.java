// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.layouts.LayoutElement (plain host stand-in, not the real class).
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    void m_252865_(int x);
    void m_253211_(int y);
    int m_252754_();
    int m_252907_();
    int m_5711_();
    int m_93694_();

    void m_264134_(Consumer<AbstractWidget> visitor);

    default void m_264152_(int x, int y) {
        m_252865_(x);
        m_253211_(y);
    }
}
