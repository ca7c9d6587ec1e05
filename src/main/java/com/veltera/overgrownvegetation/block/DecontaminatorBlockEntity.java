/*
 * Holds five item slots and a tick counter for the current cleaning cycle. On each server tick, it
 * checks whether any slot still needs work. While one does, the counter runs up to cycleLength(),
 * then every slot is cleaned by one step and the LIT state is set to match. A ContainerData
 * computes progress, cycle length and worst contamination live for the menu. Only items that still
 * need work can be placed, and the slots and counter are saved under the NBT tag.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.menu.DecontaminatorMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.spore.GearContamination;
import com.veltera.overgrownvegetation.spore.SporeFilters;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * 除染装置の中身。汚れた器具と目詰まりした胞子フィルターを受け取り、
 * {@code decontaminationTicksPerPercent} tick ごとに一段きれいにする:
 * 器具は汚染度を 1% 下げ、フィルターは {@link SporeFilters#repairPerCycle()} だけ洗う。
 * きれいになった物は槽に残り、倉庫の係が棚へ戻す。
 */
public class DecontaminatorBlockEntity extends BaseContainerBlockEntity {

    /**
     * Sets the size of the item list; getContainerSize() reads the list itself.
     */
    public static final int SLOTS = 5;

    public static final int DATA_CYCLE = 0;         // 今の段の進み
    public static final int DATA_CYCLE_LENGTH = 1;  // 一段の長さ
    public static final int DATA_WORST = 2;         // 最も高い汚れ（0.1% 単位）
    /**
     * getCount() returns this, so it must stay one past the highest data index.
     */
    public static final int DATA_COUNT = 3;

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Ticks into the current cycle. Between ticks it stays below cycleLength() unless the setting
     * shrinks, in which case the next working tick finishes the cycle at once.
     */
    private int cycleTicks;

    /**
     * Nothing is cached here: every get reads the fields and settings at call time.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_CYCLE -> cycleTicks;
                case DATA_CYCLE_LENGTH -> cycleLength();
                // Tenths of a percent fit the 16-bit data slot: 100% is 1000.
                case DATA_WORST -> Math.round(worstContamination() * 10.0F);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Only the progress is stored here; the other two are derived.
            if (index == DATA_CYCLE) cycleTicks = value;
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public DecontaminatorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DECONTAMINATOR.get(), pos, state);
    }

    /** 一段の長さ（tick）。設定が 0 以下でも 1 tick は掛かる。 */
    private static int cycleLength() {
        // A setting of 0 or -5 gives 1, so a cycle completes on every working tick.
        return Math.max(1, GearContamination.spec().decontaminationTicksPerPercent());
    }

    /** まだ洗う物か：洗う余地のあるフィルター、または汚れの残る器具。 */
    private static boolean needsWork(ItemStack stack) {
        return SporeFilters.needsWashing(stack) || GearContamination.percent(stack) > 0.0F;
    }

    /** 洗う物が一つでも入っているか。 */
    public boolean isWorking() {
        // Stops at the first stack that needs work; a list where no stack needs work gives false.
        for (ItemStack stack : items) {
            if (needsWork(stack)) return true;
        }
        return false;
    }

    /**
     * 入っている物の最も高い汚れ（%）。器具は汚染度、フィルターは目詰まり（耐久の減り）で量る。
     */
    public float worstContamination() {
        float worst = 0.0F;
        for (ItemStack stack : items) {
            float dirt = GearContamination.percent(stack);
            if (SporeFilters.needsWashing(stack) && stack.getMaxDamage() > 0) {
                // Clogging is float math: damage 30 of max 120 gives 25%. The maxDamage guard
                // keeps an undamageable stack from dividing by zero.
                dirt = Math.max(dirt, 100.0F * stack.getDamageValue() / stack.getMaxDamage());
            }
            worst = Math.max(worst, dirt);
        }
        return worst;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DecontaminatorBlockEntity self) {
        boolean working = self.isWorking();
        if (working) {
            // With a length of 20, ticks 1 to 19 only count; tick 20 resets to 0 and cleans.
            // setChanged runs on every working tick so progress is saved.
            self.cycleTicks++;
            if (self.cycleTicks >= cycleLength()) {
                self.cycleTicks = 0;
                self.cleanOnce();
            }
            self.setChanged();
        } else if (self.cycleTicks != 0) {
            // Nothing to wash: the next item starts from a fresh cycle.
            self.cycleTicks = 0;
            self.setChanged();
        }
        // The lamp follows the work, written only on change.
        if (state.hasProperty(BlockStateProperties.LIT) && state.getValue(BlockStateProperties.LIT) != working) {
            // The hasProperty check covers a state without LIT. The block is written only when the
            // lamp must flip, which avoids an update every tick.
            level.setBlock(pos, state.setValue(BlockStateProperties.LIT, working), Block.UPDATE_ALL);
        }
    }

    /** 一段ぶん洗う。 */
    private void cleanOnce() {
        for (ItemStack stack : items) {
            // The filter check comes first, so a stack that counts as both is only washed as a
            // filter in that cycle.
            if (SporeFilters.needsWashing(stack)) {
                SporeFilters.wash(stack, SporeFilters.repairPerCycle());
            } else if (GearContamination.percent(stack) > 0.0F) {
                // Each cycle lowers gear contamination by one percentage point.
                GearContamination.add(stack, -1.0);
            }
        }
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.overgrown_vegetation.decontaminator");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // The menu works on this container and the live data view, not on copies.
        return new DecontaminatorMenu(id, inventory, this, data);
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
        // Follows the current list, so loadAdditional rebuilds the list at that size.
        return items.size();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only things that still need washing go in; clean ones are taken back out.
        return needsWork(stack);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh empty list is made first, so slots missing from the tag end up empty instead of
        // keeping old stacks.
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        // An absent key reads as 0, so older saves start a fresh cycle.
        this.cycleTicks = tag.getInt("CycleTicks");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
        // Must match the key read in loadAdditional.
        tag.putInt("CycleTicks", cycleTicks);
    }
}
