/*
 * Holds one input and one output slot and turns inputs into a recipe's result. On each server
 * tick, serverTick finds the recipe through recipeFor and uses fits to check the output has room.
 * It then advances progress until it reaches the recipe's time, shrinks the input and merges the
 * result into the output. progress and total are shared live with the open menu through the data
 * view and are saved under Progress and Total.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.crafting.FactorExtractionRecipe;
import com.veltera.overgrownvegetation.menu.FactorExtractorMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The factor extractor: the input slot takes a material, and once the input holds the recipe's
 * {@code count} and the output has room, it works for the recipe's {@code time} ticks, then turns
 * {@code count} inputs into the recipe's result in the output slot.
 */
public class FactorExtractorBlockEntity extends BaseContainerBlockEntity {

    /**
     * Slot indices; SLOT_COUNT sizes the items list.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    public static final int SLOT_COUNT = 2;

    /**
     * Indices into data; DATA_COUNT is how many values the menu syncs.
     */
    public static final int DATA_PROGRESS = 0;
    public static final int DATA_TOTAL = 1;
    public static final int DATA_COUNT = 2;

    /**
     * setItems and loadAdditional replace this list wholesale, so code must fetch it anew rather
     * than keep a reference.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /** Ticks worked on the current input. */
    private int progress;
    /** The current recipe's time, or 0 while nothing can be extracted. */
    private int total;

    /**
     * A live view over progress and total given to the menu; reads and writes go straight to the
     * fields.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_PROGRESS -> progress;
                case DATA_TOTAL -> total;
                // Unknown indices read as 0, and set ignores them.
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == DATA_PROGRESS) progress = value;
            else if (index == DATA_TOTAL) total = value;
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public FactorExtractorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FACTOR_EXTRACTOR.get(), pos, state);
    }

    /** The extraction recipe for {@code input}, or null when there is none. */
    @Nullable
    public static RecipeHolder<FactorExtractionRecipe> recipeFor(Level level, ItemStack input) {
        // An empty input never has a recipe, so the lookup is skipped.
        if (input.isEmpty()) {
            return null;
        }
        // Takes the first matching factor-extraction recipe for this single stack; an empty
        // Optional becomes null.
        return level.getRecipeManager()
                .getRecipeFor(ModRecipes.FACTOR_EXTRACTION_TYPE.get(), new SingleRecipeInput(input), level)
                .orElse(null);
    }

    /**
     * Runs once per server tick through the ticker the block installs.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, FactorExtractorBlockEntity self) {
        ItemStack input = self.items.get(SLOT_INPUT);
        RecipeHolder<FactorExtractionRecipe> holder = recipeFor(level, input);
        FactorExtractionRecipe recipe = holder == null ? null : holder.value();
        // Work only with enough input and room for the whole result.
        if (recipe == null || input.getCount() < recipe.count() || !self.fits(recipe.result())) {
            // Resets only when a counter was set, so an idle extractor does not mark itself
            // changed every tick.
            if (self.progress != 0 || self.total != 0) {
                self.progress = 0;
                self.total = 0;
                self.setChanged();
            }
            return;
        }
        // total is refreshed on every working tick, so the menu's bar follows whichever recipe
        // currently matches.
        self.total = recipe.time();
        // For example, with time 100 and count 4, progress climbs from 1 to 100. On the 100th tick
        // it returns to 0, 4 inputs are removed and the result lands in the output.
        self.progress++;
        if (self.progress >= recipe.time()) {
            self.progress = 0;
            // assemble is given the input before it shrinks, so it sees the full stack.
            ItemStack result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
            input.shrink(recipe.count());
            // fits has already matched item, components and room, so growing by the result's count
            // stays within the stack size.
            ItemStack output = self.items.get(SLOT_OUTPUT);
            if (output.isEmpty()) {
                self.items.set(SLOT_OUTPUT, result);
            } else {
                output.grow(result.getCount());
            }
        }
        // Marked changed on every working tick so the progress is saved.
        self.setChanged();
    }

    /** Whether the output slot can take all of {@code result}. */
    private boolean fits(ItemStack result) {
        // An empty output takes any result. Otherwise item and components must match and the sum
        // must not pass the max stack size; for example, 60 held plus 8 in a 64-stack fails.
        ItemStack output = items.get(SLOT_OUTPUT);
        if (output.isEmpty()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() + result.getCount() <= output.getMaxStackSize();
    }

    @Override
    protected Component getDefaultName() {
        // The menu title when no custom name is set.
        return Component.translatable("container.overgrown_vegetation.factor_extractor");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // The menu gets this container and the live data view, so it shows the same items and
        // counters the tick updates.
        return new FactorExtractorMenu(id, inventory, this, data);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    /**
     * The input accepts any stack, even one with no recipe; such a stack just sits until recipeFor
     * finds a match.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The output slot only ever receives results.
        return slot == SLOT_INPUT;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Starts from a fresh empty list, so slots missing from the tag load empty instead of
        // keeping old stacks.
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        // Missing keys read as 0, the idle values.
        this.progress = tag.getInt("Progress");
        this.total = tag.getInt("Total");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Items are saved with both counters, so a reload resumes mid-extraction.
        ContainerHelper.saveAllItems(tag, this.items, registries);
        tag.putInt("Progress", progress);
        tag.putInt("Total", total);
    }
}
