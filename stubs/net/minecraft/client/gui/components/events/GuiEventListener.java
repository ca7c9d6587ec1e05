// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener (plain host stand-in, not the real class).
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return m_6375_(mouseX, mouseY, button); }

    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return m_6348_(mouseX, mouseY, button); }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }
    /**
     * The horizontal scroll amount is dropped here, and only the vertical amount reaches m_6050_
     * as its single delta.
     */
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return m_6050_(mouseX, mouseY, scrollY);
    }

    default void m_93692_(boolean focused) { }
    default boolean m_93696_() { return false; }
}
