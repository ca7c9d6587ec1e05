/*
 * Container menu for the factor extractor: an input slot, an output slot that refuses placement,
 * then the player's inventory and hotbar, plus two synced ints and the level for the screen's
 * recipe lookup. The server passes the machine's container and data; the client builds empty ones
 * of the same sizes that fill by sync. Shift-click sends machine items to the player and player
 * items only to the input slot.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.block.FactorExtractorBlockEntity;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.registry.ModMenus;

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
import net.minecraft.world.level.Level;

/**
 * The factor extractor's panel: the input slot left of the progress arrow, the output slot right
 * of it, the player inventory, and the synced progress and total.
 */
public class FactorExtractorMenu extends AbstractContainerMenu {
    /**
     * Menu indices 0 to SLOT_COUNT-1 are the machine; player slots follow, 27 main then 9 hotbar.
     */
    private static final int INV_START = FactorExtractorBlockEntity.SLOT_COUNT;

    private final Container container;
    private final ContainerData data;
    private final Level level;

    /** Client-side constructor; the slots fill through the usual sync. */
    public FactorExtractorMenu(int id, Inventory inv, @Nullable RegistryFriendlyByteBuf buf) {
        this(id, inv, new SimpleContainer(FactorExtractorBlockEntity.SLOT_COUNT),
                new SimpleContainerData(FactorExtractorBlockEntity.DATA_COUNT));
    }

    public FactorExtractorMenu(int id, Inventory inv, Container container, ContainerData data) {
        super(ModMenus.FACTOR_EXTRACTOR.get(), id);
        checkContainerDataCount(data, FactorExtractorBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;
        // Taken from the opening player, so it is the client level in the screen and the server
        // level in the server-side menu.
        this.level = inv.player.level();
        addSlot(new Slot(container, FactorExtractorBlockEntity.SLOT_INPUT, 56, 35));
        // Output sits 60 pixels right of the input on the same row, at y 35.
        addSlot(new Slot(container, FactorExtractorBlockEntity.SLOT_OUTPUT, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Players can only take from the output; shift-click never targets it either.
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + row*9 + 9 skips the hotbar; row 2, col 8 is index 35 at x
                // 152, y 120.
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 on the bottom row at y 142.
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        }
        // Registers the two values so the server's progress and total reach the client.
        addDataSlots(data);
    }

    public int progress() {
        return data.get(FactorExtractorBlockEntity.DATA_PROGRESS);
    }

    public int total() {
        return data.get(FactorExtractorBlockEntity.DATA_TOTAL);
    }

    /** The level the menu is open in, for the screen's recipe lookup. */
    public Level level() {
        return level;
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
            // Input or output back to the player, filling from the last slot, so the hotbar first.
            if (!moveItemStackTo(stack, INV_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, FactorExtractorBlockEntity.SLOT_INPUT,
                FactorExtractorBlockEntity.SLOT_INPUT + 1, false)) {
            // Player items go only to the input slot, since the end index is exclusive and +1
            // covers that one slot. There is no recipe check here, and a plain Slot accepts any
            // item.
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the stack in place, so an empty stack clears the source slot.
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
