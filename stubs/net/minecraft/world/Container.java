// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (plain host stand-in, not the real class).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Both names of each member default to the other; an implementer supplies one of them. */
public interface Container {
    /** The largest stack size a container slot takes (a full stack). */
    int LARGEST_MAX_STACK_SIZE = 64;
    default int getContainerSize() { return m_6643_(); }
    default int m_6643_() { return getContainerSize(); }
    default boolean isEmpty() { return m_7983_(); }
    default boolean m_7983_() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
    default ItemStack getItem(int slot) { return m_8020_(slot); }
    default ItemStack m_8020_(int slot) { return getItem(slot); }
    default ItemStack removeItem(int slot, int count) { return m_7407_(slot, count); }
    default ItemStack m_7407_(int slot, int count) { return removeItem(slot, count); }
    default ItemStack removeItemNoUpdate(int slot) { return m_8016_(slot); }
    default ItemStack m_8016_(int slot) { return removeItemNoUpdate(slot); }
    default void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
    default void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
    default int getMaxStackSize() { return m_6893_(); }
    default int m_6893_() { return 64; }
    default void setChanged() { m_6596_(); }
    /**
     * Does nothing here, while setChanged is abstract in the public interface.
     */
    default void m_6596_() { }
    default boolean stillValid(Player player) { return m_6542_(player); }
    /**
     * Always true here, while the public interface leaves stillValid abstract.
     */
    default boolean m_6542_(Player player) { return true; }
    default void clearContent() { m_6211_(); }
    default void m_6211_() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
    default boolean canPlaceItem(int slot, ItemStack stack) { return m_7013_(slot, stack); }
    default boolean m_7013_(int slot, ItemStack stack) { return true; }
    default void startOpen(Player player) { }
    default void stopOpen(Player player) { }
}
