// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ItemCombinerMenu (plain host stand-in, not the real class).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** Two inputs and a result (anvil, smithing table). */
public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ResultContainer resultSlots = new ResultContainer();
    protected final Container inputSlots;
    protected final ContainerLevelAccess access;
    protected final Player player;

    /**
     * This stub adds no slots, unlike Minecraft, whose constructor builds the input, result and
     * player inventory slots.
     */
    public ItemCombinerMenu(MenuType<?> type, int id, Inventory inventory, ContainerLevelAccess access) {
        super(type, id);
        this.access = access; this.player = inventory.player;
        this.inputSlots = new SimpleContainer(3) { @Override public void setChanged() { super.setChanged(); ItemCombinerMenu.this.m_6199_(this); } };
    }
    public abstract void createResult();
    @Override public void slotsChanged(Container container) { super.m_6199_(container); if (container == inputSlots) createResult(); }
    @Override public void m_6199_(Container container) { slotsChanged(container); }
}
