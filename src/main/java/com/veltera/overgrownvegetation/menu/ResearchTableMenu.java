/*
 * Runs the Design Desk container: a 5×5 canvas whose output is recomputed on the server whenever a
 * cell changes, and a row of analyze slots whose items are turned into research points by the menu
 * button. Canvas edits reach slotsChanged. On the server it looks for a sized recipe first and a
 * vanilla crafting recipe second, blanks the output if that recipe is research-locked, and pushes
 * the slot to the client itself. Taking a result, shift-clicking and closing all rely on one fixed
 * slot order: result, canvas, analyze slots, then player inventory.
 */
package com.veltera.overgrownvegetation.menu;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.crafting.SizedCraftingRecipe;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.ResearchState;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModMenus;
import com.veltera.overgrownvegetation.registry.ModRecipes;
import com.veltera.overgrownvegetation.research.ResearchLogic;

import java.util.Optional;

import com.veltera.overgrownvegetation.port.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Design Desk container: index 0 = result, [1..1+GRID*GRID) = 5×5 canvas, followed by the
 * analyze slots and the player inventory. The crafted result is hidden while its recipe is
 * research-locked. Points are gained by pressing the analyze button.
 */
public class ResearchTableMenu extends AbstractContainerMenu {
    /**
     * Canvas side length; the canvas fills slot indices 1 to 25 and the result stays at 0.
     */
    public static final int GRID = 5;
    /**
     * Also used as the result slot's container index (0) and as the result slot index checked
     * first in quickMoveStack.
     */
    public static final int ANALYZE_BUTTON = 0;

    /**
     * Built with this menu as owner, so an edit to any cell calls back into slotsChanged.
     */
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, GRID, GRID);
    /**
     * Holds only the current output in its slot 0; it is rebuilt from the canvas and is not
     * emptied to the player on close.
     */
    private final ResultContainer resultSlots = new ResultContainer();
    /** Items placed here are turned into research points by the analyze button. */
    private final SimpleContainer analyzeSlots;
    private final ContainerLevelAccess access;
    private final Player player;
    private final int analyzeCount;
    /**
     * Index of the first player-inventory slot: with 3 analyze slots it is 1 + 25 + 3 = 29, and
     * the hotbar follows 27 slots later.
     */
    private final int invStart;

    /** Client-side constructor (slot count arrives via the network extra data). */
    public ResearchTableMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Clamped to the same 1..GRID range as the main constructor, so the same count from the
        // server gives the same slot indices on both sides.
        this(id, inv, ContainerLevelAccess.NULL,
                Math.max(1, Math.min(GRID, buf.readVarInt())));
    }

    public ResearchTableMenu(int id, Inventory inv, ContainerLevelAccess access, int analyzeCount) {
        super(ModMenus.RESEARCH_TABLE.get(), id);
        this.access = access;
        this.player = inv.player;
        // Out-of-range counts are pinned: 0 becomes 1 and 8 becomes 5.
        this.analyzeCount = Math.max(1, Math.min(GRID, analyzeCount));
        this.analyzeSlots = new SimpleContainer(this.analyzeCount);
        this.invStart = 1 + GRID * GRID + this.analyzeCount;

        // Result slot first, then the 5×5 canvas.
        addSlot(new ResultSlot(inv.player, craftSlots, resultSlots, ANALYZE_BUTTON,
                ResearchUi.RESULT_X, ResearchUi.RESULT_Y) {
            // Two removal paths: one for recipes of the sized type, one left to the base result
            // slot.
            @Override
            public void onTake(Player taker, ItemStack stack) {
                // The host's result slot asks only crafting recipes for what stays on the canvas;
                // with none matching it puts each cell's own stack back onto itself. A sized
                // result therefore uses up one item of each cell here.
                if (taker.level().getRecipeManager().getRecipeFor(ModRecipes.SIZED_CRAFTING_TYPE.get(),
                        craftSlots.asCraftInput(), taker.level()).isEmpty()) {
                    super.onTake(taker, stack);
                    return;
                }
                // Fires the crafting triggers the base slot would. The loop then takes one item
                // from each of the 25 cells, empty ones included, and on this path no remaining
                // items are handed back.
                checkTakeAchievements(stack);
                for (int i = 0; i < craftSlots.getContainerSize(); i++) {
                    craftSlots.removeItem(i, 1);
                }
            }
        });
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                addSlot(new Slot(craftSlots, col + row * GRID,
                        ResearchUi.GRID_X + col * ResearchUi.SLOT,
                        ResearchUi.GRID_Y + row * ResearchUi.SLOT));
            }
        }
        // Each analyze slot refuses items worth no points, so only scoring stacks can be placed
        // there by hand.
        for (int i = 0; i < this.analyzeCount; i++) {
            addSlot(new Slot(analyzeSlots, i, ResearchUi.ANALYZE_X + i * ResearchUi.SLOT, ResearchUi.ANALYZE_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return DesignData.research().pointsFor(stack) > 0;
                }
            });
        }
        // Player main inventory (container indices 9 to 35) comes after the analyze row, then the
        // hotbar (0 to 8).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9,
                        ResearchUi.INV_X + col * ResearchUi.SLOT,
                        ResearchUi.INV_Y + row * ResearchUi.SLOT));
            }
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(inv, i, ResearchUi.INV_X + i * ResearchUi.SLOT, ResearchUi.HOTBAR_Y));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // Only the canvas drives the result. On the client the access is NULL, whose execute does
        // nothing, so recalculation happens only with a real world access.
        if (container == craftSlots) {
            access.execute((level, pos) -> recalcResult(level));
        }
        super.slotsChanged(container);
    }

    private void recalcResult(Level level) {
        // A server player is needed to send the slot packet to; in any other case the result slot
        // is left as it was.
        if (level.isClientSide() || !(player instanceof ServerPlayer viewer) || level.getServer() == null) {
            return;
        }
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        ResourceLocation recipeId = null;
        Optional<RecipeHolder<SizedCraftingRecipe>> sized = level.getServer().getRecipeManager()
                .getRecipeFor(ModRecipes.SIZED_CRAFTING_TYPE.get(), input, level);
        // A sized recipe wins when both recipe types match the same canvas.
        if (sized.isPresent()) {
            result = sized.get().value().assemble(input, level.registryAccess());
            recipeId = sized.get().id();
        } else {
            // Fall back to a vanilla crafting recipe.
            Optional<RecipeHolder<CraftingRecipe>> vanilla = level.getServer().getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, input, level);
            if (vanilla.isPresent()) {
                result = vanilla.get().value().assemble(input, level.registryAccess());
                recipeId = vanilla.get().id();
            }
        }
        // The lock is checked against whichever recipe matched, so a locked sized recipe shows
        // nothing even if a vanilla recipe would also fit.
        if (!result.isEmpty() && recipeId != null && ResearchLogic.isRecipeLocked(player, recipeId)) {
            result = ItemStack.EMPTY;
        }
        resultSlots.setItem(0, result);
        // Recording the value as already on the client keeps the next broadcast from resending it;
        // the packet below delivers it at once with a fresh state id.
        setRemoteSlot(0, result);
        viewer.connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), 0, result));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id != ANALYZE_BUTTON) {
            return false;
        }
        // The client only reports the click as accepted; points are counted and items consumed on
        // the server.
        if (player.level().isClientSide()) {
            return true;
        }
        int gained = 0;
        for (int i = 0; i < analyzeSlots.getContainerSize(); i++) {
            ItemStack stack = analyzeSlots.getItem(i);
            int value = DesignData.research().pointsFor(stack);
            // Worth is per item: a stack of 3 worth 4 points each adds 12 and empties that slot,
            // while slots holding worthless items keep them.
            if (value > 0 && !stack.isEmpty()) {
                gained += value * stack.getCount();
                analyzeSlots.setItem(i, ItemStack.EMPTY);
            }
        }
        // Nothing scored means no state write and no sync.
        if (gained <= 0) {
            return false;
        }
        ResearchState state = OvAttach.getData(player, ModAttachments.RESEARCH);
        state.addPoints(gained);
        // The changed state is stored back on the player before the sync call below.
        OvAttach.setData(player, ModAttachments.RESEARCH, state);
        analyzeSlots.setChanged();
        if (player instanceof ServerPlayer serverPlayer) {
            ResearchLogic.sync(serverPlayer);
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            // Ranges: canvas 1 to analyzeStart − 1, analyze slots analyzeStart to invStart − 1,
            // player inventory invStart to end − 1.
            int analyzeStart = 1 + GRID * GRID;
            int end = slots.size();
            if (index == ANALYZE_BUTTON) {
                // A crafted result goes into the inventory from its last slot backwards, so the
                // hotbar fills first.
                if (!moveItemStackTo(stack, invStart, end, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < analyzeStart) {
                if (!moveItemStackTo(stack, invStart, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < invStart) {
                if (!moveItemStackTo(stack, invStart, end, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!(DesignData.research().pointsFor(stack) > 0 && moveItemStackTo(stack, analyzeStart, invStart, false))
                    && !moveItemStackTo(stack, 1, analyzeStart, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            // An unchanged count means nothing moved; returning EMPTY stops the base shift-click
            // loop from retrying.
            if (stack.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }
            // For the result slot this runs the onTake above, which consumes the canvas.
            slot.onTake(player, stack);
            return result;
        }
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // With the NULL access on the client this check passes; on the server it tests the block
        // at the desk's position and the player's distance.
        return stillValid(this.access, player, ModBlocks.RESEARCH_TABLE.get());
    }

    /** Return items left on the canvas and in the analyze slots when the menu closes. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        // Runs only with a real world access: canvas and analyze items go back to the player, and
        // the result slot is left alone because its content only mirrors the canvas.
        access.execute((level, pos) -> {
            clearContainer(player, craftSlots);
            clearContainer(player, analyzeSlots);
        });
    }

    /** Number of analyze slots. */
    public int analyzeCount() {
        return analyzeCount;
    }
}
