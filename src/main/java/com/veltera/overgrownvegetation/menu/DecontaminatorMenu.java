/*
 * Container menu for the decontaminator: one row of machine slots that accept only stacks needing
 * a wash or carrying contamination, then 27 inventory and 9 hotbar slots, plus three synced values
 * read through getters. The server passes the machine's own container and data. The client builds
 * an empty container and data of the same sizes, which fill through the normal sync. Shift-click
 * moves machine items to the player and player items into the machine row.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.block.DecontaminatorBlockEntity;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.spore.GearContamination;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 除染装置の画面の中身：洗う物の槽の列、プレイヤーの持ち物、同期する三つの値
 * （段の進み・段の長さ・最も高い汚れ）。
 */
public class DecontaminatorMenu extends AbstractContainerMenu {
    /**
     * Machine slots are menu indices 0 to SLOTS-1; the player's 27 main slots start here, then the
     * 9 hotbar slots.
     */
    private static final int INV_START = DecontaminatorBlockEntity.SLOTS;

    private final Container container;
    private final ContainerData data;

    /** クライアント側の構造。中身はいつもの槽の同期で埋まる。 */
    public DecontaminatorMenu(int id, Inventory inv, @Nullable RegistryFriendlyByteBuf buf) {
        this(id, inv, new SimpleContainer(DecontaminatorBlockEntity.SLOTS),
                new SimpleContainerData(DecontaminatorBlockEntity.DATA_COUNT));
    }

    public DecontaminatorMenu(int id, Inventory inv, Container container, ContainerData data) {
        super(ModMenus.DECONTAMINATOR.get(), id);
        checkContainerDataCount(data, DecontaminatorBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;
        // One row of slots right above the progress gauge.
        for (int i = 0; i < DecontaminatorBlockEntity.SLOTS; i++) {
            // Each slot sits 18 pixels right of the last, starting at x 45.
            addSlot(new Slot(container, i, 45 + i * 18, 35) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Accepts a stack that SporeFilters marks for washing or whose contamination
                    // is above zero; the same check gates shift-clicks.
                    return SporeFilters.needsWashing(stack) || GearContamination.percent(stack) > 0.0F;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row*9 + 9 skips hotbar indices 0 to 8; for example row 1,
                // col 2 is index 20, drawn at x 44, y 102.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 on the bottom row at y 142.
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        }
        // Registers the values so the server's numbers are sent to the client's data.
        addDataSlots(data);
    }

    public int cycleTicks() {
        return data.get(DecontaminatorBlockEntity.DATA_CYCLE);
    }

    public int cycleLength() {
        return data.get(DecontaminatorBlockEntity.DATA_CYCLE_LENGTH);
    }

    /** 最も高い汚れ（%）。 */
    public float worstContamination() {
        // Synced as an int in tenths of a percent: 125 reads as 12.5.
        return data.get(DecontaminatorBlockEntity.DATA_WORST) / 10.0F;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < INV_START) {
            // Machine to player; reverse order fills from the last slot, so the hotbar first.
            if (!moveItemStackTo(stack, INV_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!slots.get(0).mayPlace(stack) || !moveItemStackTo(stack, 0, INV_START, false)) {
            // Slot 0's filter stands for the whole row because every machine slot uses the same
            // rule; a rejected stack moves nowhere.
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the stack in place, so an empty stack means the source slot must
        // be cleared.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved; EMPTY ends the repeated shift-click loop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        // The copy from before the move is returned.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client the SimpleContainer always answers true.
        return container.stillValid(player);
    }
}
