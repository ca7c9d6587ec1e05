/*
 * A menu for a spore device: the device's container slots come first, then the player's main
 * inventory and hotbar, plus data values that the game syncs to the client. The client constructor
 * builds an empty container and data holder for the device kind read from the packet, and slot and
 * data sync then fill them. The accessors and the two status checks read those synced copies.
 * Shift-clicks go through quickMoveStack, which moves stacks between device slots and inventory.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceKind;
import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.spore.SporeFilters;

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

/**
 * 孢子设备的界面：燃料（红石）、孢子、滤网三个槽加玩家背包，以及四个同步数值
 * （剩余供能、每粒红石的 tick、本轮进度、一轮长度）。滤网槽只在需要滤网的设备上显示。
 */
public class SporeDeviceMenu extends AbstractContainerMenu {
    /** 设备槽之后的第一个玩家背包槽。 */
    private static final int INV_START = SporeDeviceBlockEntity.SLOT_COUNT;

    /**
     * The slots share this container. On the client it is the placeholder, so needsFilter and
     * isJammed see the synced stacks.
     */
    private final Container container;
    private final ContainerData data;
    private final SporeDeviceKind kind;

    /** 客户端构造：设备种类随开屏封包送来。 */
    public SporeDeviceMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The placeholder container is filled by the usual slot sync.
        this(id, inv, new SimpleContainer(SporeDeviceBlockEntity.SLOT_COUNT),
                new SimpleContainerData(SporeDeviceBlockEntity.DATA_COUNT), SporeDeviceKind.byOrdinal(buf.readVarInt()));
    }

    public SporeDeviceMenu(int id, Inventory inv, Container container, ContainerData data, SporeDeviceKind kind) {
        super(ModMenus.SPORE_DEVICE.get(), id);
        // Rejects a data holder with fewer than DATA_COUNT values, because the accessors below
        // read fixed indices up to that count.
        checkContainerDataCount(data, SporeDeviceBlockEntity.DATA_COUNT);
        this.container = container;
        this.data = data;
        this.kind = kind;

        // Fuel left of the gauges, the spore slot right of them, the filter further left.
        addSlot(new Slot(container, SporeDeviceBlockEntity.SLOT_FUEL, 56, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(Items.REDSTONE);
            }
        });
        // Players can still take from the purifier's spore slot even though they cannot place
        // anything in it.
        addSlot(new Slot(container, SporeDeviceBlockEntity.SLOT_SPORE, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The purifier's spore slot is output only; the diffuser is fed spores here.
                return SporeDeviceMenu.this.kind == SporeDeviceKind.DIFFUSER && stack.is(ModItems.SPORE.get());
            }
        });
        addSlot(new Slot(container, SporeDeviceBlockEntity.SLOT_FILTER, 34, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return SporeFilters.is(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            // An inactive slot is hidden, and quickMoveStack also skips it when placing.
            @Override
            public boolean isActive() {
                // Devices that run without a filter hide the slot.
                return SporeDeviceMenu.this.kind.spec().requiresFilter();
            }
        });

        // Menu index INV_START onward maps to inventory indices 9–35 in rows at y 84, 102 and 120;
        // the hotbar (inventory 0–8) follows at y 142.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
        }
        // Registers each data value so that changes on the server reach the client copy.
        addDataSlots(data);
    }

    public SporeDeviceKind kind() {
        return kind;
    }

    public int remainingTicks() {
        return data.get(SporeDeviceBlockEntity.DATA_REMAINING);
    }

    public int ticksPerFuel() {
        return data.get(SporeDeviceBlockEntity.DATA_TICKS_PER_FUEL);
    }

    public int cycleTicks() {
        return data.get(SporeDeviceBlockEntity.DATA_CYCLE);
    }

    public int cycleLength() {
        return data.get(SporeDeviceBlockEntity.DATA_CYCLE_LENGTH);
    }

    /** 需要滤网却没有能用的——读同步来的滤网槽。 */
    public boolean needsFilter() {
        // True only for a kind that needs a filter and whose filter slot, which may be empty,
        // fails SporeFilters.isUsable.
        return kind.spec().requiresFilter()
                && !SporeFilters.isUsable(container.getItem(SporeDeviceBlockEntity.SLOT_FILTER));
    }

    /** 净化器的孢子槽满了一整组——读同步来的孢子槽。 */
    public boolean isJammed() {
        // A purifier holding 64 of a 64-stack item is jammed; 63 is not, and neither is any
        // diffuser.
        ItemStack payload = container.getItem(SporeDeviceBlockEntity.SLOT_SPORE);
        return kind == SporeDeviceKind.PURIFIER && !payload.isEmpty()
                && payload.getCount() >= payload.getMaxStackSize();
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
            // Device → inventory.
            if (!moveItemStackTo(stack, INV_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Inventory → the first device slot that takes the stack.
            boolean moved = false;
            // Tries device slots in menu order and stops at the first accepting slot that takes
            // any items. For example, 10 redstone land in the fuel slot, while a filter stack
            // gives up just one item because that slot holds one.
            for (int i = 0; i < INV_START && !moved; i++) {
                Slot target = slots.get(i);
                if (target.isActive() && target.mayPlace(stack)) {
                    moved = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            // Clears the source slot through the player path once the whole stack has left it.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // An unchanged count returns EMPTY, which stops the shift-click repeat.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        // Runs the slot's take hook on what remains. The caller gets a copy of the stack from
        // before the move.
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
