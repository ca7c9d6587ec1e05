/*
 * Combines the player's 36 inventory slots with a four-slot work container for the powered armor
 * table. It exposes the current tab as a synced data slot that decides which work slots are
 * active. clickMenuButton treats ids 0 to 3 as tab switches. Other ids run a PoweredArmorWorkshop
 * operation, but only on the matching tab; an OK result marks the work container changed, plays a
 * smithing sound and broadcasts. Shift-clicks fill active work slots before swapping between main
 * inventory and hotbar. Closing returns the work contents to the player where the access has a
 * level.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.crafting.PoweredArmorWorkshop;
import com.veltera.overgrownvegetation.item.ArmorAccessory;
import com.veltera.overgrownvegetation.item.ArmorAccessoryItem;
import com.veltera.overgrownvegetation.item.CartridgeFactor;
import com.veltera.overgrownvegetation.item.CartridgeItem;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprint;
import com.veltera.overgrownvegetation.item.PoweredArmorBlueprintItem;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * 动力护甲工作台：
 * 四个工位槽（menu 内部容器，关闭界面时退还给玩家）：
 *  0 工作槽 · 1 蓝图槽 · 2 套接件槽 · 3 芯片仓。
 */
public class PoweredArmorTableMenu extends AbstractContainerMenu {
    /**
     * Tab ids double as the button ids 0 to 3 that clickMenuButton stores directly into the tab
     * data slot.
     */
    public static final int TAB_CRAFT = 0, TAB_BLUEPRINT = 1, TAB_TREE = 2, TAB_FIT = 3;
    public static final int BUTTON_UPGRADE = 10;   // +0..2：传给 upgrade 的序号
    public static final int BUTTON_COPY = 20;
    public static final int BUTTON_REBUILD = 21;
    public static final int BUTTON_INSERT = 30;
    public static final int BUTTON_ATTACH = 31;
    /**
     * The three detach ids must stay contiguous, because clickMenuButton matches them as the range
     * 32 to 34.
     */
    public static final int BUTTON_DETACH = 32;
    public static final int BUTTON_DETACH_ACCESSORY = 33;
    public static final int BUTTON_DETACH_EXTENSION = 34;

    /**
     * Menu indices 0 to 26 are the main grid and 27 to 35 the hotbar; INV_END is exclusive and
     * equals WORK_SLOT.
     */
    private static final int INV_START = 0, HOTBAR_START = 27, INV_END = 36;
    /**
     * These indices depend on the constructor adding the work slots right after the player slots,
     * in the order work, blueprint, attach, factor.
     */
    public static final int WORK_SLOT = 36, PRINT_SLOT = 37, ATTACH_SLOT = 38, FACTOR_SLOT = 39;

    private final ContainerLevelAccess access;
    /**
     * Registered with addDataSlot so the server's value reaches the client, where each work slot's
     * isActive reads it through tab().
     */
    private final DataSlot tab = DataSlot.standalone();
    /**
     * Forwarding setChanged to slotsChanged makes every change to the work container notify the
     * menu, including the explicit call after a successful action.
     */
    private final SimpleContainer work = new SimpleContainer(4) {
        @Override
        public void setChanged() {
            super.setChanged();
            PoweredArmorTableMenu.this.slotsChanged(this);
        }
    };

    /**
     * With ContainerLevelAccess.NULL, stillValid evaluates to true and removed runs nothing, so
     * only the level-backed side hands items back.
     */
    public PoweredArmorTableMenu(int containerId, Inventory playerInv) {
        this(containerId, playerInv, ContainerLevelAccess.NULL);
    }

    public PoweredArmorTableMenu(int containerId, Inventory playerInv, ContainerLevelAccess access) {
        super(ModMenus.POWERED_ARMOR_TABLE.get(), containerId);
        this.access = access;
        addDataSlot(tab);
        // Inventory index is x + y * 9 + 9; for example column 2 of row 1 maps to inventory index
        // 20 at screen x 239 + 2 * 18 = 275.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 9; x++)
                addSlot(new Slot(playerInv, x + y * 9 + 9, PoweredArmorUi.INV_X + x * PoweredArmorUi.SLOT, PoweredArmorUi.INV_Y + y * PoweredArmorUi.SLOT));
        // Hotbar inventory indices 0 to 8 are added after the main grid, so they occupy menu
        // indices 27 to 35.
        for (int x = 0; x < 9; x++)
            addSlot(new Slot(playerInv, x, PoweredArmorUi.INV_X + x * PoweredArmorUi.SLOT, PoweredArmorUi.HOTBAR_Y));

        // 工作槽：蓝图/升级树/适配页激活
        addSlot(new Slot(work, 0, PoweredArmorUi.WORK_X, PoweredArmorUi.WORK_Y) {
            // Single-item slot that holds the armor piece being edited; it is hidden only on the
            // craft tab.
            @Override public boolean mayPlace(ItemStack stack) { return ArmorAccessory.acceptsAccessories(stack); }
            @Override public int getMaxStackSize() { return 1; }
            @Override public boolean isActive() { int t = tab(); return t == TAB_BLUEPRINT || t == TAB_TREE || t == TAB_FIT; }
        });
        // 蓝图槽：仅蓝图页
        addSlot(new Slot(work, 1, PoweredArmorUi.PRINT_X, PoweredArmorUi.PRINT_Y) {
            // Holds one blueprint, the source or target for copy and the input for rebuild.
            @Override public boolean mayPlace(ItemStack stack) { return stack.getItem() instanceof PoweredArmorBlueprintItem; }
            @Override public int getMaxStackSize() { return 1; }
            @Override public boolean isActive() { return tab() == TAB_BLUEPRINT; }
        });
        // 套接件槽：仅适配页（一次一件）
        addSlot(new Slot(work, 2, PoweredArmorUi.CART_X, PoweredArmorUi.CART_Y) {
            // Also receives the output of attach and detach, so actions that write here first
            // require it to be free or consumed.
            @Override public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof CartridgeItem || stack.getItem() instanceof ArmorAccessoryItem;
            }
            @Override public int getMaxStackSize() { return 1; }
            @Override public boolean isActive() { return tab() == TAB_FIT; }
        });
        // 芯片仓：仅适配页
        addSlot(new Slot(work, 3, PoweredArmorUi.FACTOR_X, PoweredArmorUi.FACTOR_Y) {
            // No getMaxStackSize override, so several factor items may stack here, which is why
            // quickMoveStack uses the stacking variant for this slot.
            @Override public boolean mayPlace(ItemStack stack) { return CartridgeFactor.of(stack) != null; }
            @Override public boolean isActive() { return tab() == TAB_FIT; }
        });
    }

    public ItemStack attachStack() { return work.getItem(2); }
    public ItemStack factorStack() { return work.getItem(3); }
    /**
     * Clamping keeps a stray synced value usable; for example, 7 reads as TAB_FIT and -1 as
     * TAB_CRAFT.
     */
    public int tab() { return Mth.clamp(tab.get(), TAB_CRAFT, TAB_FIT); }
    public ItemStack workStack() { return work.getItem(0); }
    public ItemStack blueprintStack() { return work.getItem(1); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        PoweredArmorWorkshop.Result result = null;
        // Tab switches always succeed and skip the sound and broadcast below.
        if (id >= 0 && id < 4) { tab.set(id); return true; }
        // For example, id 11 on the tree tab calls upgrade with index 1; research is resynced only
        // after an OK result for a server player.
        if (id >= BUTTON_UPGRADE && id < BUTTON_UPGRADE + 3 && tab() == TAB_TREE) {
            result = PoweredArmorWorkshop.upgrade(player, workStack(), id - BUTTON_UPGRADE);
            if (result == PoweredArmorWorkshop.Result.OK && player instanceof ServerPlayer sp) ResearchLogic.sync(sp);
        } else if (id == BUTTON_COPY && tab() == TAB_BLUEPRINT) {
            result = PoweredArmorWorkshop.copy(workStack(), blueprintStack());
        } else if (id == BUTTON_REBUILD && tab() == TAB_BLUEPRINT) {
            result = rebuild(player);
        } else if (id == BUTTON_INSERT && tab() == TAB_FIT) {
            result = PoweredArmorWorkshop.insertFactors(attachStack(), factorStack());
        } else if (id == BUTTON_ATTACH && tab() == TAB_FIT) {
            // A null from attachAny means nothing was attached, so canAttach is called only to
            // report why.
            ItemStack out = PoweredArmorWorkshop.attachAny(workStack(), attachStack());
            if (out == null) {
                result = PoweredArmorWorkshop.canAttach(workStack(), attachStack());
            } else {
                work.setItem(2, out);
                result = PoweredArmorWorkshop.Result.OK;
            }
        } else if (id >= BUTTON_DETACH && id <= BUTTON_DETACH_EXTENSION && tab() == TAB_FIT) {
            // A detached part goes into slot 2, so it must be empty or the detach is refused with
            // SLOT_BUSY.
            if (!attachStack().isEmpty()) {
                result = PoweredArmorWorkshop.Result.SLOT_BUSY;
            } else {
                // Id 32 detaches the main attachment, 33 an ACCESSORY and 34 an EXTENSION.
                ItemStack out = id == BUTTON_DETACH
                        ? PoweredArmorWorkshop.detach(workStack())
                        : PoweredArmorWorkshop.detachAccessory(workStack(),
                            id == BUTTON_DETACH_ACCESSORY ? ArmorAccessory.Kind.ACCESSORY : ArmorAccessory.Kind.EXTENSION);
                if (out == null) {
                    result = PoweredArmorWorkshop.Result.NOT_ATTACHED;
                } else {
                    work.setItem(2, out);
                    result = PoweredArmorWorkshop.Result.OK;
                }
            }
        }
        // Null means the id matched no action or was pressed on the wrong tab.
        if (result == null) return false;
        if (result == PoweredArmorWorkshop.Result.OK) {
            work.setChanged();
            player.level().playSound(null, player.blockPosition(),
                SoundEvents.SMITHING_TABLE_USE, SoundSource.BLOCKS, 1f,
                id == BUTTON_COPY ? 1.4f : 1f);
            broadcastChanges();
        }
        return result == PoweredArmorWorkshop.Result.OK;
    }

    /**
     * Fails in order: no blueprint data gives BLANK, no server or no matching recipe gives
     * NO_RECIPE, and a research-locked recipe gives LOCKED; only then is the workshop rebuild run.
     */
    private PoweredArmorWorkshop.Result rebuild(Player player) {
        PoweredArmorBlueprint bp = PoweredArmorBlueprintItem.data(blueprintStack());
        if (bp == null) return PoweredArmorWorkshop.Result.BLANK;
        if (player.level().getServer() == null) return PoweredArmorWorkshop.Result.NO_RECIPE;
        RecipeHolder<com.veltera.overgrownvegetation.crafting.PoweredArmorTableRecipe> holder = PoweredArmorWorkshop.rebuildRecipe(player.level().getServer().getRecipeManager(), bp);
        if (holder == null) return PoweredArmorWorkshop.Result.NO_RECIPE;
        if (ResearchLogic.isRecipeLocked(player, holder.id())) return PoweredArmorWorkshop.Result.LOCKED;
        return PoweredArmorWorkshop.rebuild(player, blueprintStack(), holder);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Work slots empty into the whole player inventory, filling from the end so the hotbar is
        // tried first.
        if (index >= INV_END) {
            if (!moveItemStackTo(stack, INV_START, INV_END, true)) return ItemStack.EMPTY;
        } else if (!intoActive(stack, WORK_SLOT) && !intoActive(stack, PRINT_SLOT)
                && !intoActive(stack, ATTACH_SLOT) && !intoActiveStacking(stack, FACTOR_SLOT)) {
            if (index < HOTBAR_START) {
                if (!moveItemStackTo(stack, HOTBAR_START, INV_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(stack, INV_START, HOTBAR_START, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // Returning EMPTY when nothing moved stops the caller from repeating the quick move.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    private boolean intoActive(ItemStack stack, int index) {
        Slot slot = slots.get(index);
        // Requires an empty slot, since the work, blueprint and attach slots hold one item each.
        return slot.isActive() && !slot.hasItem() && slot.mayPlace(stack) && moveItemStackTo(stack, index, index + 1, false);
    }

    private boolean intoActiveStacking(ItemStack stack, int index) {
        Slot slot = slots.get(index);
        // Omits the empty check so a matching factor stack can merge into the existing one.
        return slot.isActive() && slot.mayPlace(stack) && moveItemStackTo(stack, index, index + 1, false);
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, ModBlocks.POWERED_ARMOR_TABLE.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // clearContainer gives the items back to the player, dropping whatever does not fit.
        access.execute((level, pos) -> clearContainer(player, work));
    }
}
