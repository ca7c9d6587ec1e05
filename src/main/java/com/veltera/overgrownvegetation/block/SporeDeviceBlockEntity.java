/*
 * Runs the shared container and tick logic for both spore devices; the behaviour is picked on each
 * call from the block the entity sits in. Each server tick, serverTick() first checks for a jam or
 * a missing filter. It then counts down burn time (a purifier also advances a cycle that produces
 * spores and wears the filter) and refuels from the fuel slot. Finally it syncs the block's LIT
 * property and clears nearby concentration caches when the powered state flips.
 * jamPurifiersInDisc() lets outside code fill purifiers' spore slots so they block. The three
 * slots, burn time and cycle progress are saved to NBT and shown to the menu through a
 * ContainerData view.
 */
package com.veltera.overgrownvegetation.block;

import com.veltera.overgrownvegetation.data.EffectTable;
import com.veltera.overgrownvegetation.menu.SporeDeviceMenu;
import com.veltera.overgrownvegetation.registry.ModBlockEntities;
import com.veltera.overgrownvegetation.registry.ModItems;
import com.veltera.overgrownvegetation.spore.SporeConcentration;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.SporeFilters;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 净化器与扩散器共用的方块实体，具体是哪一种由所在方块的 {@link SporeDeviceBlock#kind} 决定。
 *
 * <ul>
 *   <li>每粒红石供能 {@link EffectTable.DeviceSpec#ticksPerRedstone()} tick；</li>
 *   <li>扩散器烧一粒红石时还要从孢子槽里扣掉 {@link EffectTable.DeviceSpec#sporesPerRedstone()} 个孢子，不够就不烧；</li>
 *   <li>净化器工作时每 {@link EffectTable.DeviceSpec#sporeIntervalTicks()} tick 按本地浓度产出孢子，并磨损滤网；</li>
 *   <li>净化器的孢子槽满一整组即视为堵塞，停止工作。</li>
 * </ul>
 */
public class SporeDeviceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {

    public static final int SLOT_FUEL = 0;      // 燃料（红石）
    public static final int SLOT_SPORE = 1;     // 孢子
    public static final int SLOT_FILTER = 2;    // 滤网
    public static final int SLOT_COUNT = 3;

    /**
     * Every face exposes all three slots; what may go in or come out is decided per slot by
     * canPlaceItem and canTakeItemThroughFace.
     */
    private static final int[] ALL_SLOTS = {SLOT_FUEL, SLOT_SPORE, SLOT_FILTER};

    /**
     * Indices into the ContainerData view that is synced to the menu.
     */
    public static final int DATA_REMAINING = 0;
    public static final int DATA_TICKS_PER_FUEL = 1;
    public static final int DATA_CYCLE = 2;         // 本轮已累积的进度
    public static final int DATA_CYCLE_LENGTH = 3;  // 目标进度
    public static final int DATA_COUNT = 4;

    /** 堵塞净化器时允许的最大竖直距离。 */
    private static final double JAM_VERTICAL_REACH = 24.0;

    /**
     * Always SLOT_COUNT entries; loadAdditional rebuilds it at that size before reading NBT.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Burn time left from the last redstone. Any value above zero means the device is active and
     * its block is LIT.
     */
    private int remainingTicks;
    private int cycleTicks;   // 净化器本轮累积的进度（持久化）

    /**
     * Values are read fresh on every get. Indices 0 and 2 come from fields, and 1 and 3 come from
     * the current kind's spec, so the menu always sees the configured totals.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            EffectTable.DeviceSpec spec = kind().spec();
            return switch (index) {
                case DATA_REMAINING -> remainingTicks;
                case DATA_TICKS_PER_FUEL -> spec.ticksPerRedstone();
                case DATA_CYCLE -> cycleTicks;
                case DATA_CYCLE_LENGTH -> spec.sporeIntervalTicks();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // 只有剩余时间与周期进度可写，其余两项来自配置。
            if (index == DATA_REMAINING) remainingTicks = value;
            else if (index == DATA_CYCLE) cycleTicks = value;
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public SporeDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPORE_DEVICE.get(), pos, state);
    }

    /** 由所在方块决定种类；方块不是设备方块时按净化器处理。 */
    public SporeDeviceKind kind() {
        // Decided from the current block on each call; if the block is not a SporeDeviceBlock, the
        // entity behaves as a purifier.
        return getBlockState().getBlock() instanceof SporeDeviceBlock device
                ? device.kind() : SporeDeviceKind.PURIFIER;
    }

    public boolean isActive() {
        return remainingTicks > 0;
    }

    /**
     * 这台机器工作需要滤网却没有能用的——它既不消耗燃料也不产出孢子。
     */
    public boolean needsFilter() {
        // A kind whose spec does not require a filter never reports this, whatever the filter slot
        // holds.
        return kind().spec().requiresFilter() && !SporeFilters.isUsable(items.get(SLOT_FILTER));
    }

    /**
     * 净化器的孢子槽已满一整组时视为堵塞。
     */
    public boolean isJammed() {
        if (kind() != SporeDeviceKind.PURIFIER) {
            return false;
        }
        ItemStack payload = items.get(SLOT_SPORE);
        // Any full stack counts, e.g. 64 spores. An empty slot is never jammed, and diffusers
        // never jam.
        return !payload.isEmpty() && payload.getCount() >= payload.getMaxStackSize();
    }

    // ==========================================================
    // 服务端 tick
    // ==========================================================

    public static void serverTick(Level level, BlockPos pos, BlockState state, SporeDeviceBlockEntity self) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        SporeDeviceKind kind = self.kind();
        EffectTable.DeviceSpec spec = kind.spec();
        // Taken before this tick's changes so a flip of the powered state can be detected at the
        // end.
        boolean wasActive = self.remainingTicks > 0;

        // 堵塞或缺滤网时什么都不做：不动燃料、不产孢子，并清空进度。
        boolean blocked = self.isJammed() || self.needsFilter();
        if (blocked) {
            // Progress is reset and marked changed only when there is something to reset, so a
            // blocked device is not flagged for saving every tick.
            if (self.remainingTicks != 0 || self.cycleTicks != 0) {
                self.remainingTicks = 0;
                self.cycleTicks = 0;
                self.setChanged();
            }
        } else if (self.remainingTicks > 0) {
            // Diffusers only burn down time here; the spore cycle runs only for purifiers with a
            // positive interval. Example: with an interval of 100, produceSpores runs on every
            // 100th powered tick and the count then restarts from zero.
            self.remainingTicks--;
            if (kind == SporeDeviceKind.PURIFIER && spec.sporeIntervalTicks() > 0) {
                self.cycleTicks++;
                if (self.cycleTicks >= spec.sporeIntervalTicks()) {
                    self.cycleTicks = 0;
                    int emitted = self.produceSpores(serverLevel, spec);
                    // 每个周期磨损一次滤网，磨损量随本轮产出增加。
                    self.wearFilter(serverLevel, spec, emitted);
                }
            }
            self.setChanged();
        }

        // Refuelling happens in the same tick as the countdown. A device whose time just reached
        // zero takes the next redstone at once and stays active, with no flicker of LIT and no
        // cache invalidation.
        if (!blocked && self.remainingTicks <= 0 && self.tryConsumeFuel(kind, spec)) {
            // At least one tick, so a spec with zero or negative ticksPerRedstone still marks the
            // device active for the fuel it took.
            self.remainingTicks = Math.max(1, spec.ticksPerRedstone());
            self.setChanged();
        }

        boolean nowActive = self.remainingTicks > 0;
        if (state.getValue(SporeDeviceBlock.LIT) != nowActive) {
            // UPDATE_ALL notifies neighbours and clients; the state is rewritten only when LIT
            // actually differs.
            level.setBlock(pos, state.setValue(SporeDeviceBlock.LIT, nowActive), Block.UPDATE_ALL);
        }
        // 只有供能状态翻转时才让周围的浓度缓存失效。
        if (nowActive != wasActive) {
            // Only on a flip, because nearby concentration depends on which devices are powered,
            // not on how much time they have left.
            SporeConcentration.invalidateAround(serverLevel, new ChunkPos(pos), spec.reachChunks());
            SporeDeviceData.invalidateInhibitionAll();
        }
    }

    /**
     * 堵塞以 {@code centre} 为中心、水平半径 {@code radius} 的圆柱范围内所有已加载的净化器：
     * 把它们的孢子槽填满一整组。
     *
     * @return 新被堵上的净化器个数
     */
    public static int jamPurifiersInDisc(ServerLevel level, Vec3 centre, double radius) {
        // A zero or negative radius matches nothing.
        if (radius <= 0.0) {
            return 0;
        }
        // Chunk range of the disc's bounding square. Example: centre x 10.5 with radius 20 covers
        // block x -10..30, which is chunk x -1..1.
        int minCx = SectionPos.blockToSectionCoord(Mth.floor(centre.x - radius));
        int maxCx = SectionPos.blockToSectionCoord(Mth.floor(centre.x + radius));
        int minCz = SectionPos.blockToSectionCoord(Mth.floor(centre.z - radius));
        int maxCz = SectionPos.blockToSectionCoord(Mth.floor(centre.z + radius));
        double radiusSq = radius * radius;
        int jammed = 0;

        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Unloaded chunks are skipped rather than loaded.
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                // 复制一份再遍历，免得遍历期间方块实体表被改动。
                for (BlockEntity be : List.copyOf(level.getChunk(cx, cz).getBlockEntities().values())) {
                    if (!(be instanceof SporeDeviceBlockEntity device)
                            || device.kind() != SporeDeviceKind.PURIFIER) {
                        continue;
                    }
                    BlockPos at = device.getBlockPos();
                    // Distance is measured horizontally only, from the block's centre.
                    double dx = at.getX() + 0.5 - centre.x;
                    double dz = at.getZ() + 0.5 - centre.z;
                    if (dx * dx + dz * dz > radiusSq) {
                        continue;
                    }
                    // 不是球、是圆柱：竖直方向单独限制。
                    if (Math.abs(at.getY() + 0.5 - centre.y) > JAM_VERTICAL_REACH) {
                        continue;
                    }
                    // Counts only purifiers that were not already jammed.
                    if (device.jam()) {
                        jammed++;
                    }
                }
            }
        }
        return jammed;
    }

    /** 用一整组孢子填满孢子槽；已经堵上的返回 false。 */
    private boolean jam() {
        if (isJammed()) {
            return false;
        }
        // Whatever was in the spore slot is replaced by a full stack of spores.
        ItemStack spores = new ItemStack(ModItems.SPORE.get());
        spores.setCount(spores.getMaxStackSize());
        items.set(SLOT_SPORE, spores);
        setChanged();
        if (level != null) {
            // A null player means every nearby player hears the sound.
            level.playSound(null, worldPosition, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS, 1.2f, 0.6f);
        }
        return true;
    }

    // ==========================================================
    // 产出与供能
    // ==========================================================

    /**
     * 磨损滤网。{@code sporeCount} 是本周期产出的孢子数，耗损随它增加。
     */
    private void wearFilter(ServerLevel level, EffectTable.DeviceSpec spec, int sporeCount) {
        if (!spec.requiresFilter()) {
            return;
        }
        ItemStack filter = items.get(SLOT_FILTER);
        if (filter.isEmpty() || !filter.isDamageableItem()) {
            return;    // needsFilter() 已经拦过了；冗余守卫不贵
        }
        // Example: filterWearPerCycle 1, filterWearPerSpore 3 and two spores emitted give 1 + 2 *
        // 3 = 7 wear.
        int wear = spec.filterWearPerCycle()
                + sporeCount * spec.filterWearPerSpore();
        if (wear <= 0) {
            return;    // 配置不产生磨损
        }
        if (SporeFilters.wear(filter, wear)) {
            level.playSound(null, worldPosition, SoundEvents.WOOL_BREAK,
                    SoundSource.BLOCKS, 0.8f, 0.7f);
        }
        setChanged();
    }

    /**
     * 消耗一粒红石开始供能。
     * <ul>
     *   <li><b>扩散器</b>还需要孢子槽里至少有 {@link EffectTable.DeviceSpec#sporesPerRedstone()} 个孢子，
     *       不够时什么都不烧；</li>
     *   <li><b>净化器</b>只消耗红石。</li>
     * </ul>
     */
    private boolean tryConsumeFuel(SporeDeviceKind kind, EffectTable.DeviceSpec spec) {
        ItemStack fuel = items.get(SLOT_FUEL);
        // Only redstone fuels the device; an empty slot or any other item leaves it idle.
        if (!fuel.is(Items.REDSTONE)) {
            return false;
        }
        if (kind == SporeDeviceKind.DIFFUSER) {
            int sporePrice = spec.sporesPerRedstone();
            ItemStack payload = items.get(SLOT_SPORE);
            // The spore price is checked before anything is taken, so a diffuser that falls short
            // consumes neither redstone nor spores. Example: a price of 4 with 3 spores in the
            // slot fails and changes nothing.
            if (sporePrice > 0 && (!payload.is(ModItems.SPORE.get()) || payload.getCount() < sporePrice)) {
                return false; // 孢子不够就不烧红石
            }
            if (sporePrice > 0) {
                payload.shrink(sporePrice);
            }
        }
        // Shrinks the stack in place; at a count of zero the slot reads as empty.
        fuel.shrink(1);
        return true;
    }

    /**
     * 按所在区块的浓度产出孢子放进孢子槽：满浓度时每周期 {@link EffectTable.DeviceSpec#sporesPerCycleAtFull()} 个，
     * 小数部分按概率进位。
     *
     * @return 本周期产出的孢子数
     */
    private int produceSpores(ServerLevel level, EffectTable.DeviceSpec spec) {
        if (spec.sporesPerCycleAtFull() <= 0.0) {
            return 0;
        }
        ItemStack output = items.get(SLOT_SPORE);
        // Output is never added on top of a different item.
        if (!output.isEmpty() && !output.is(ModItems.SPORE.get())) {
            return 0;  // 槽里放着别的东西
        }

        // 读取未计入设备影响的浓度。
        double percent = SporeConcentration.at(level, new ChunkPos(worldPosition)).percentBeforeDevices();
        // The percent is clamped to 0..100 and then scaled. Example: 3.0 per cycle at full and 50%
        // give 1.5, so one spore, plus a second one with probability 0.5 from the fractional part.
        double amount = spec.sporesPerCycleAtFull() * Math.max(0.0, Math.min(100.0, percent)) / 100.0;

        int pieces = (int) Math.floor(amount);
        if (level.getRandom().nextDouble() < amount - pieces) {
            pieces += 1;
        }
        // A result of zero leaves the slot untouched, and wearFilter then applies only the
        // per-cycle wear.
        if (pieces <= 0) {
            return 0;
        }
        if (output.isEmpty()) {
            items.set(SLOT_SPORE, new ItemStack(ModItems.SPORE.get(), Math.min(pieces, 64)));
        } else {
            // Adding to an existing stack stops at its max stack size and any excess is lost;
            // reaching that size jams the purifier on the next tick.
            output.setCount(Math.min(output.getMaxStackSize(), output.getCount() + pieces));
        }
        setChanged();
        return pieces;
    }

    // ==========================================================
    // 菜单 / 存档 / 槽
    // ==========================================================

    @Override
    protected Component getDefaultName() {
        // The translation key uses the kind id, e.g.
        // container.overgrown_vegetation.spore_purifier.
        return Component.translatable("container.overgrown_vegetation." + kind().id());
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // The menu receives this container and the data view, so slot contents and progress are
        // synced from here.
        return new SporeDeviceMenu(id, inventory, this, data, kind());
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

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // These rules apply to hoppers through canPlaceItemThroughFace as well. A purifier's spore
        // slot accepts nothing, because it only holds output.
        if (slot == SLOT_FUEL) {
            return stack.is(Items.REDSTONE);
        }
        if (slot == SLOT_FILTER) {
            return SporeFilters.is(stack);
        }
        // 孢子槽只有扩散器接受孢子。
        return slot == SLOT_SPORE && kind() == SporeDeviceKind.DIFFUSER && stack.is(ModItems.SPORE.get());
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return canPlaceItem(slot, stack);
    }

    /**
     * Fuel and filter can never be pulled out through a face, and nothing can be pulled from a
     * diffuser.
     */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // 只有净化器的孢子槽可以从任意面取出。
        return slot == SLOT_SPORE && kind() == SporeDeviceKind.PURIFIER;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // 先重置成当前槽数再载入。
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        // Missing keys read as 0, so a device saved without them loads idle with no progress.
        this.remainingTicks = tag.getInt("RemainingTicks");
        this.cycleTicks = tag.getInt("CycleTicks");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Key names here must match the ones read in loadAdditional.
        ContainerHelper.saveAllItems(tag, this.items, registries);
        tag.putInt("RemainingTicks", remainingTicks);
        tag.putInt("CycleTicks", cycleTicks);
    }
}
