package com.veltera.overgrownvegetation.gear.attach;

import com.veltera.overgrownvegetation.port.component.ItemContainerContents;
import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.registry.ModArmorAttach;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The belt window: a menu over the storage belt attached to the player's leggings.
 *
 * <p>The leggings are read once at construction; the menu stays valid only while those same
 * leggings are worn and still carry a belt. Every change is written straight back into the belt.
 */
public class BeltPouchMenu extends AbstractContainerMenu {

    private final int size;
    private final SimpleContainer box;
    @Nullable
    private final Player owner;
    @Nullable
    private final ItemStack legs;

    /** Client: the size travels in the open-screen buffer. */
    public static BeltPouchMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client has no owner or leggings, so it never writes back and always stays valid.
        return new BeltPouchMenu(id, inv, buf.m_130242_(), null);
    }

    public static BeltPouchMenu server(int id, Inventory inv, Player player) {
        return new BeltPouchMenu(id, inv, configuredSize(), player);
    }

    public static int configuredSize() {
        // one row of at most 9 slots
        return Math.max(1, Math.min(9, ArmorAttachments.table().beltSlots));
    }

    private BeltPouchMenu(int id, Inventory inv, int size, @Nullable Player owner) {
        super(ModArmorAttach.BELT_MENU.get(), id);
        this.size = size;
        this.owner = owner;
        // The worn leggings stack is kept by reference. Validity compares it by identity, so
        // swapping in equal leggings still closes the menu.
        this.legs = owner != null ? owner.m_6844_(EquipmentSlot.LEGS) : null;
        this.box = new SimpleContainer(size) {
            @Override
            public void m_6596_() {
                // Every change to the row calls writeBack, so the belt never lags the screen.
                super.m_6596_();
                // keep the belt's stored contents in sync
                writeBack();
            }
        };

        if (this.legs != null) {
            var contents = OvItemData.get(belt(), ModArmorAttach.BELT_CONTENTS.get());
            if (contents != null) {
                // The row starts all empty; stored contents fill it only when the belt has any.
                NonNullList<ItemStack> items = NonNullList.m_122780_(size, ItemStack.f_41583_);
                contents.copyInto(items);
                for (int i = 0; i < size; i++) box.m_6836_(i, items.get(i));
            }
        }

        // storage row, centered over the inventory
        int left = 8 + (9 - size) / 2 * 18;
        for (int i = 0; i < size; i++) {
            m_38897_(new Slot(box, i, left + i * 18, 18) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return allowed(stack);
                }
            });
        }
        // the usual 3x9 + hotbar under it (menu slots size..size+35 in the quick-move math)
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                // Inventory indices 9..35 are the main grid; the hotbar, indices 0..8, comes next
                // at y 108.
                m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 50 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            m_38897_(new Slot(inv, c, 8 + c * 18, 108));
        }
    }

    public int size() {
        return size;
    }

    /**
     * Only items that may go inside containers, and nothing that is or holds a belt within two
     * levels of nesting.
     */
    public static boolean allowed(ItemStack stack) {
        // Blocks belts nested in one another, which would store contents inside their own copy.
        return stack.m_41720_().m_142095_() && !holdsBelt(stack, 2);
    }

    /**
     * True when `stack` is a belt, wears one, or (within `depth` levels of block entity or
     * bundle contents) stores one.
     */
    static boolean holdsBelt(ItemStack stack, int depth) {
        if (stack.m_41619_()) return false;
        if (stack.m_150930_(ModArmorAttach.STORAGE_BELT.get())
                || ArmorAttachments.count(stack, ModArmorAttach.STORAGE_BELT.get()) > 0) return true;
        // Depth counts nesting: from allowed, a belt in a box inside a box is caught, one a level
        // deeper is not.
        if (depth <= 0) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        // NBT type 10 is a compound tag; both lists hold item compounds.
        if (tag.m_128425_("BlockEntityTag", 10)) {
            ListTag items = tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++) {
                if (holdsBelt(ItemStack.m_41712_(items.m_128728_(i)), depth - 1)) return true;
            }
        }
        // bundle contents sit directly in the tag under "Items"
        if (stack.m_41720_() instanceof BundleItem) {
            ListTag items = tag.m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++) {
                if (holdsBelt(ItemStack.m_41712_(items.m_128728_(i)), depth - 1)) return true;
            }
        }
        return false;
    }

    /** The belt attached to the leggings, or empty when there is none. */
    private ItemStack belt() {
        if (legs == null) return ItemStack.f_41583_;
        int i = ArmorAttachments.indexOf(legs, ModArmorAttach.STORAGE_BELT.get());
        return i < 0 ? ItemStack.f_41583_ : ArmorAttachments.get(legs, i);
    }

    /**
     * Writes the row back into the belt on the leggings' attachment list; an empty row removes
     * the stored contents. Does nothing once the menu is no longer valid.
     */
    private void writeBack() {
        // Skipped on the client and once the menu is invalid, so leggings that were swapped out
        // are never written.
        if (legs == null || owner == null || !m_6875_(owner)) return;
        int i = ArmorAttachments.indexOf(legs, ModArmorAttach.STORAGE_BELT.get());
        // The belt may have been removed since opening; then there is nothing to write.
        if (i < 0) return;
        ItemStack belt = ArmorAttachments.get(legs, i);
        List<ItemStack> items = new ArrayList<>(size);
        for (int k = 0; k < size; k++) items.add(box.m_8020_(k));
        if (items.stream().allMatch(ItemStack::m_41619_)) {
            OvItemData.remove(belt, ModArmorAttach.BELT_CONTENTS.get()); // empty pouch: no stored contents
        } else {
            OvItemData.set(belt, ModArmorAttach.BELT_CONTENTS.get(), ItemContainerContents.fromItems(items));
        }
        // The changed belt is put back at its index in the leggings' list.
        ArmorAttachments.replace(legs, i, belt);
    }

    // -- slots ------------------------------------------------------------------------------

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Pouch slots are 0..size-1 and the player's 36 follow, so the ranges below use size as
        // the split.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < size) {
            // From the pouch, items go to the player slots, filled from the end.
            if (!m_38903_(stack, size, size + 36, true)) return ItemStack.f_41583_;
        } else if (!allowed(stack) || !m_38903_(stack, 0, size, false)) {
            return ItemStack.f_41583_;
        }
        // Empty slots are cleared explicitly; others are marked changed so the change triggers
        // writeBack.
        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
        else slot.m_6654_();
        return copy;
    }

    /** Valid while the same leggings are worn and still carry a belt. */
    @Override
    public boolean m_6875_(Player player) {
        if (legs == null) return true; // client side: nothing to check
        return !legs.m_41619_()
                && player.m_6844_(EquipmentSlot.LEGS) == legs
                && ArmorAttachments.count(legs, ModArmorAttach.STORAGE_BELT.get()) > 0;
    }

    @Override
    public void m_6877_(Player player) {
        // A last write on close saves the final row.
        super.m_6877_(player);
        writeBack();
    }
}
