// Stand-in for Forge 1.20.1's net.minecraftforge.items.wrapper.InvWrapper (plain host stand-in, not the real class).
package net.minecraftforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/** An item handler over a vanilla Container. */
public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.m_6643_();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.m_8020_(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack existing = inv.m_8020_(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            inv.m_6836_(slot, existing.m_41619_() ? stack.m_255036_(moved) : existing.m_255036_(existing.m_41613_() + moved));
            inv.m_6596_();
        }
        return moved >= stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        ItemStack existing = inv.m_8020_(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int toExtract = Math.min(amount, existing.m_41613_());
        if (simulate) return existing.m_255036_(toExtract);
        ItemStack taken = inv.m_7407_(slot, toExtract);
        inv.m_6596_();
        return taken;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        inv.m_6836_(slot, stack);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.m_6893_();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Always true here; Forge's InvWrapper asks the container whether the item may be placed
        // in the slot.
        return true;
    }
}
