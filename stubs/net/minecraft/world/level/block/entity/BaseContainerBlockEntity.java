// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BaseContainerBlockEntity (plain host stand-in, not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity holding an item list. Each pair of names calls the other: a subclass overrides one of
 * getItems/setItems, getDefaultName and createMenu.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    /**
     * The custom name lives only in memory here, since this class saves and loads nothing; the
     * game's class also writes and reads it as CustomName, along with the lock as Lock.
     */
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected NonNullList<ItemStack> getItems() { return m_7086_(); }
    protected NonNullList<ItemStack> m_7086_() { return getItems(); }
    protected void setItems(NonNullList<ItemStack> items) { m_6520_(items); }
    protected void m_6520_(NonNullList<ItemStack> items) { setItems(items); }
    protected Component getDefaultName() { return m_6820_(); }
    protected Component m_6820_() { return getDefaultName(); }
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return m_6555_(id, inventory); }
    protected AbstractContainerMenu m_6555_(int id, Inventory inventory) { return createMenu(id, inventory); }

    public void setCustomName(Component name) { this.name = name; }
    public Component getName() { return name != null ? name : getDefaultName(); }
    public Component getCustomName() { return name; }

    @Override public Component getDisplayName() { return getName(); }
    /**
     * Opens the menu without any lock check; the game's class refuses a player who lacks the lock
     * key, shows a locked message and returns null.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return createMenu(id, inventory); }

    @Override public int getContainerSize() { return m_6643_(); }
    @Override public int m_6643_() { return getItems().size(); }
    @Override public boolean isEmpty() {
        for (ItemStack s : getItems()) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = slot >= 0 && slot < getItems().size() && !getItems().get(slot).isEmpty() && count > 0 ? getItems().get(slot).split(count) : ItemStack.EMPTY;
        if (!s.isEmpty()) setChanged();
        return s;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getItems().size()) return ItemStack.EMPTY;
        ItemStack s = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        if (stack.getCount() > getMaxStackSize()) stack.setCount(getMaxStackSize());
        setChanged();
    }
    @Override public boolean stillValid(Player player) { return m_6542_(player); }
    @Override public boolean m_6542_(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
    }
    @Override public void clearContent() { getItems().clear(); }
    @Override public void startOpen(Player player) { m_5856_(player); }
    public void m_5856_(Player player) {}
    @Override public void stopOpen(Player player) { m_5785_(player); }
    public void m_5785_(Player player) {}
}
