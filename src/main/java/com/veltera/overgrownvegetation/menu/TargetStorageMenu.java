/*
 * Shows one 54-slot page of a paged target storage above the player's 36 inventory slots, and
 * syncs the page number and the target's hp values to the client. The page number is a data slot
 * set by menu buttons 0 to 3. PageView reads it on every access, so the same 54 slots show a
 * different part of the storage as soon as it changes. On the client there is no storage; the same
 * slots are built over a plain 54-slot container and filled by normal menu sync.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.td.TargetStorage;

import javax.annotation.Nullable;

import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** 54+36 menu over a {@link TargetStorage} broker, with hp and max hp ferried as 16-bit halves in four data slots. */
public class TargetStorageMenu extends AbstractContainerMenu {
    /**
     * PAGES × PAGE_SLOTS gives 216 storage indices reachable through the view.
     */
    public static final int ROWS = 6;
    public static final int PAGE_SLOTS = ROWS * 9;
    public static final int PAGES = 4;
    /**
     * Low and high half of hp, then low and high half of max hp, in data indices 0 to 3.
     */
    public static final int HP_DATA_COUNT = 4;

    @Nullable
    private final TargetStorage storage;
    /**
     * Owned by this menu and shared with PageView, which reads it for every slot access.
     */
    private final DataSlot page = DataSlot.standalone();
    private final ContainerData hp;

    /** Client-side constructor from the registered menu type. */
    public TargetStorageMenu(int id, Inventory inv, @Nullable RegistryFriendlyByteBuf buf) {
        // The buffer is not read; hp values start at zero and are filled from the server by
        // data-slot sync.
        this(id, inv, null, new SimpleContainerData(HP_DATA_COUNT));
    }

    public TargetStorageMenu(int id, Inventory inv, @Nullable TargetStorage storage, ContainerData hp) {
        super(ModMenus.TARGET_STORAGE.get(), id);
        // Throws if the supplied data holds fewer than four values, since hp() and maxHp() read
        // indices 0 to 3.
        checkContainerDataCount(hp, HP_DATA_COUNT);
        this.storage = storage;
        this.hp = hp;
        Container pages = storage != null ? new PageView(storage, page) : new SimpleContainer(PAGE_SLOTS);
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(pages, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        // Six 18 px rows below an 18 px header plus a 13 px gap put the inventory at y = 139; the
        // hotbar sits 4 px below its three rows, at y = 197.
        int invY = 18 + ROWS * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, invY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, invY + 3 * 18 + 4));
        }
        // Registration order fixes the data indices on both sides: page first, then the four hp
        // values.
        addDataSlot(page);
        addDataSlots(hp);
    }

    public int page() {
        // Clamped because the synced slot can hold any value; 7 reads as page 3.
        return Mth.clamp(page.get(), 0, PAGES - 1);
    }

    public int hp() {
        // Halves are masked because container data crosses the network as a short: 0xFFFF arrives
        // as -1, and masking restores 65535. For 70000 the halves are 4464 and 1, and 4464 | 1 <<
        // 16 = 70000.
        return (hp.get(0) & 0xFFFF) | ((hp.get(1) & 0xFFFF) << 16);
    }

    public int maxHp() {
        return (hp.get(2) & 0xFFFF) | ((hp.get(3) & 0xFFFF) << 16);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids are page numbers; anything outside 0 to 3 is rejected.
        if (id < 0 || id >= PAGES) {
            return false;
        }
        page.set(id);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Storage slots empty into the inventory from its last slot backwards.
        if (index < PAGE_SLOTS) {
            // Storage → inventory.
            if (!moveItemStackTo(stack, PAGE_SLOTS, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (storage != null) {
            // With a broker, inventory stacks go through its insert method, given the current
            // page's first index, and only the returned leftover stays in the source stack; an
            // unchanged count means nothing fit.
            ItemStack insertLeft = storage.insert(stack, page() * PAGE_SLOTS);
            if (insertLeft.getCount() == stack.getCount()) {
                return ItemStack.EMPTY;
            }
            stack.setCount(insertLeft.getCount());
        } else if (!moveItemStackTo(stack, 0, PAGE_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when nothing moved ends the base shift-click loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // With no storage, as on the client, the menu never closes itself.
        return storage == null || storage.stillValid(player);
    }

    /** Exposes the current page of a broker as a 54-slot container. */
    private static final class PageView implements Container {
        private final TargetStorage storage;
        private final DataSlot page;

        PageView(TargetStorage storage, DataSlot page) {
            this.storage = storage;
            this.page = page;
        }

        private int base() {
            // Page 2 gives base 108, so view slot 5 maps to storage index 113.
            return Mth.clamp(page.get(), 0, PAGES - 1) * PAGE_SLOTS;
        }

        @Override
        public int getContainerSize() {
            return PAGE_SLOTS;
        }

        @Override
        public boolean isEmpty() {
            // Emptiness covers only the visible page, not the whole storage.
            int base = base();
            for (int i = 0; i < PAGE_SLOTS; i++) {
                if (!storage.getItem(base + i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return storage.getItem(base() + slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return storage.removeItem(base() + slot, amount);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return storage.removeItemNoUpdate(base() + slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            storage.setItem(base() + slot, stack);
        }

        @Override
        public int getMaxStackSize() {
            return storage.getMaxStackSize();
        }

        @Override
        public void setChanged() {
            storage.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return storage.stillValid(player);
        }

        @Override
        public void clearContent() {
            // Clears only the current page's 54 indices.
            int base = base();
            for (int i = 0; i < PAGE_SLOTS; i++) {
                storage.setItem(base + i, ItemStack.EMPTY);
            }
        }
    }
}
