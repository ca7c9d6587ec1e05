// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ContainerData (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

public interface ContainerData {
    default int get(int index) { return m_6413_(index); }
    default int m_6413_(int index) { return get(index); }
    default void set(int index, int value) { m_8050_(index, value); }
    default void m_8050_(int index, int value) { set(index, value); }
    default int getCount() { return m_6499_(); }
    default int m_6499_() { return getCount(); }
}
