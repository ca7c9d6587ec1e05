// Stand-in for Forge 1.20.1's net.minecraftforge.items.ItemStackHandler (plain host stand-in, not the real class).
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.INBTSerializable;

/** A fixed number of item slots in memory. */
public class ItemStackHandler implements IItemHandlerModifiable, INBTSerializable<CompoundTag> {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler() {
        this(1);
    }

    public ItemStackHandler(int size) {
        stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public void setSize(int size) {
        stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        validateSlotIndex(slot);
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        validateSlotIndex(slot);
        return stacks.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!isItemValid(slot, stack)) return stack;
        validateSlotIndex(slot);
        ItemStack existing = stacks.get(slot);
        int limit = getStackLimit(slot, stack);
        if (!existing.m_41619_()) {
            // Forge decides stackability with ItemHandlerHelper.canItemStacksStack, which also
            // compares capabilities; here only ItemStack.m_150942_ decides.
            if (!ItemStack.m_150942_(stack, existing)) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        boolean reachedLimit = stack.m_41613_() > limit;
        if (!simulate) {
            int moved = reachedLimit ? limit : stack.m_41613_();
            // Forge stores the passed stack itself when all of it fits and grows a held stack in
            // place; here the slot always gets a stack made by m_255036_.
            if (existing.m_41619_()) stacks.set(slot, stack.m_255036_(moved));
            else stacks.set(slot, existing.m_255036_(existing.m_41613_() + moved));
            onContentsChanged(slot);
        }
        return reachedLimit ? stack.m_255036_(stack.m_41613_() - limit) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.f_41583_;
        validateSlotIndex(slot);
        ItemStack existing = stacks.get(slot);
        if (existing.m_41619_()) return ItemStack.f_41583_;
        int toExtract = Math.min(amount, existing.m_41741_());
        if (existing.m_41613_() <= toExtract) {
            if (!simulate) {
                stacks.set(slot, ItemStack.f_41583_);
                onContentsChanged(slot);
                return existing;
            }
            return existing.m_41777_();
        }
        if (!simulate) {
            stacks.set(slot, existing.m_255036_(existing.m_41613_() - toExtract));
            onContentsChanged(slot);
        }
        return existing.m_255036_(toExtract);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    protected int getStackLimit(int slot, ItemStack stack) {
        return Math.min(getSlotLimit(slot), stack.m_41741_());
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    @Override
    public CompoundTag serializeNBT() {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128405_("Slot", i);
                stacks.get(i).m_41739_(itemTag);
                list.add(itemTag);
            }
        }
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("Items", list);
        nbt.m_128405_("Size", stacks.size());
        return nbt;
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        setSize(nbt.m_128425_("Size", 3) ? nbt.m_128451_("Size") : stacks.size());
        ListTag list = nbt.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag itemTags = list.m_128728_(i);
            int slot = itemTags.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.m_41712_(itemTags));
        }
        onLoad();
    }

    protected void validateSlotIndex(int slot) {
        if (slot < 0 || slot >= stacks.size()) {
            throw new RuntimeException("Slot " + slot + " not in valid range - [0," + stacks.size() + ")");
        }
    }

    protected void onLoad() {
    }

    protected void onContentsChanged(int slot) {
    }
}
