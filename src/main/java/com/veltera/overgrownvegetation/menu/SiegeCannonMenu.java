package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The siege cannon's panel: the shell and powder slots, the player inventory, and the cannon's
 * six synced values (aim, charge, reload, limits). Buttons 30 and 31 step the charge down and up.
 */
public class SiegeCannonMenu extends AbstractContainerMenu {
    /** Menu button ids for the charge. */
    public static final int BUTTON_CHARGE_DOWN = 30;
    public static final int BUTTON_CHARGE_UP = 31;
    /** Players farther than this (squared, from the cannon's centre) can no longer use it. */
    private static final double MAX_USE_DISTANCE_SQR = 64.0;
    private static final int INV_START = 2;

    private final Container container;
    private final ContainerData data;
    private final BlockPos pos;
    /** The cannon itself, server side only. */
    @Nullable
    private final SiegeCannonBlockEntity cannon;

    /** Client-side constructor: the cannon's position comes with the open-screen packet. */
    public SiegeCannonMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, new SimpleContainer(2), new SimpleContainerData(SiegeCannonBlockEntity.DATA_COUNT),
                buf.readBlockPos(), null);
    }

    public SiegeCannonMenu(int id, Inventory inv, Container container, ContainerData data, BlockPos pos,
                           @Nullable SiegeCannonBlockEntity cannon) {
        super(ModMenus.SIEGE_CANNON.get(), id);
        checkContainerDataCount(data, SiegeCannonBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;
        this.pos = pos;
        this.cannon = cannon;

        // Both slots sit between the aim line and the charge row.
        addSlot(new Slot(container, SiegeCannonBlockEntity.SLOT_SHELL, 62, 33) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.SIEGE_SHELL.get());
            }
        });
        addSlot(new Slot(container, SiegeCannonBlockEntity.SLOT_POWDER, 98, 33) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.GUNPOWDER);
            }
        });
        // The inventory sits under the label at y 88.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 98 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 156));
        }
        addDataSlots(data);
    }

    public int elevationTenths() {
        return data.get(SiegeCannonBlockEntity.DATA_ELEVATION);
    }

    public int azimuthTenths() {
        return data.get(SiegeCannonBlockEntity.DATA_AZIMUTH);
    }

    public int charge() {
        return data.get(SiegeCannonBlockEntity.DATA_CHARGE);
    }

    public int maxCharge() {
        return data.get(SiegeCannonBlockEntity.DATA_MAX_CHARGE);
    }

    public int reloadTicks() {
        return data.get(SiegeCannonBlockEntity.DATA_RELOAD);
    }

    public int reloadTotal() {
        return data.get(SiegeCannonBlockEntity.DATA_RELOAD_TOTAL);
    }

    /** Read from the synced shell slot. */
    public boolean hasShell() {
        return container.getItem(SiegeCannonBlockEntity.SLOT_SHELL).is(ModItems.SIEGE_SHELL.get());
    }

    /** Read from the synced powder slot. */
    public int powderCount() {
        ItemStack powder = container.getItem(SiegeCannonBlockEntity.SLOT_POWDER);
        return powder.is(Items.GUNPOWDER) ? powder.getCount() : 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != BUTTON_CHARGE_DOWN && id != BUTTON_CHARGE_UP) {
            return false;
        }
        // Only the server holds the cannon; the client just acknowledges the click.
        if (cannon != null) {
            cannon.adjustCharge(id == BUTTON_CHARGE_UP ? 1 : -1);
        }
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
        if (index < INV_START) {
            if (!moveItemStackTo(stack, INV_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (slots.get(SiegeCannonBlockEntity.SLOT_SHELL).mayPlace(stack)) {
            if (!moveItemStackTo(stack, SiegeCannonBlockEntity.SLOT_SHELL, SiegeCannonBlockEntity.SLOT_SHELL + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (slots.get(SiegeCannonBlockEntity.SLOT_POWDER).mayPlace(stack)) {
            if (!moveItemStackTo(stack, SiegeCannonBlockEntity.SLOT_POWDER, SiegeCannonBlockEntity.SLOT_POWDER + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The cannon is a large structure, so reach is measured from its core block.
        return container.stillValid(player)
                && player.distanceToSqr(Vec3.atCenterOf(pos)) <= MAX_USE_DISTANCE_SQR;
    }
}
