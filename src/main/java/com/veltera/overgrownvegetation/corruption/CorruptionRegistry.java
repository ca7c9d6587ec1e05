package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.base.road.BaseRoads;
import com.veltera.overgrownvegetation.block.ExtinguishedTorchBlock;
import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlock;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.difficulty.SpawnSafeZone;
import com.veltera.overgrownvegetation.gear.ConduitOre;
import com.veltera.overgrownvegetation.gear.ModGear;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;
import com.veltera.overgrownvegetation.spore.field.SporeSprouts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TwistingVinesBlock;
import net.minecraft.world.level.block.TwistingVinesPlantBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.WeepingVinesBlock;
import net.minecraft.world.level.block.WeepingVinesPlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;

/** Maps vanilla blocks to their corrupted counterparts (exact map + tag fallbacks). */
public final class CorruptionRegistry {

    /**
     * Pairs a block tag with a lazily fetched result block. Rules are tried in list order and the
     * first match wins.
     */
    private record TagRule(TagKey<Block> tag, Supplier<Block> result) {
    }

    private static Map<Block, Block> EXACT;
    private static List<TagRule> TAG_RULES;
    private static Set<Block> COVER_IN_PLACE;
    private static Set<Block> STONE_RESULTS;
    /** Cached {@link #hasNoCorruptedForm} verdicts: generation shifted left by one,
     *  with the verdict in the low bit. */
    private static final ConcurrentHashMap<BlockState, Integer> NO_FORM = new ConcurrentHashMap<>();

    /** Generation stamping {@link #NO_FORM} verdicts; bumped whenever tags reload. */
    private static volatile int noFormGen;

    /**
     * Constant share of the roll given to the wood twin.
     */
    private static final double WOOD_SHARE = 0.5;

    /**
     * Written last in build(), after every table is assigned, so a reader that sees true through
     * this volatile also sees the finished tables.
     */
    private static volatile boolean ready;

    /**
     * Every public entry that reads the tables calls this first. The unsynchronized check keeps
     * the common path lock-free once build() has run.
     */
    private static void init() {
        if (ready) {
            return;
        }
        build();
    }

    /**
     * Synchronized and guarded by EXACT so concurrent first callers build the tables only once.
     * EXACT is assigned after the other tables, so a non-null EXACT means they are all set.
     */
    private static synchronized void build() {
        if (EXACT != null) {
            return;
        }
        // Identity map: Block instances are registry singletons, so reference equality is the
        // intended key match.
        Map<Block, Block> map = new IdentityHashMap<>();

        Block overgrownGrass = ModBlocks.OVERGROWN_GRASS_BLOCK.get();
        Block overgrownDirt = ModBlocks.OVERGROWN_DIRT.get();
        Block overgrownStone = ModBlocks.OVERGROWN_STONE.get();
        Block overgrownDeepslate = ModBlocks.OVERGROWN_DEEPSLATE.get();
        Block overgrownGrowth = ModBlocks.OVERGROWN_GROWTH.get();
        Block overgrownCobbledDeepslate = ModBlocks.OVERGROWN_COBBLED_DEEPSLATE.get();
        Block overgrownBricks = ModBlocks.OVERGROWN_BRICKS.get();
        Block overgrownDiamondOre = ModBlocks.OVERGROWN_DIAMOND_ORE.get();
        Block overgrownDeepslateCoalOre = ModBlocks.OVERGROWN_DEEPSLATE_COAL_ORE.get();
        Block overgrownDeepslateCopperOre = ModBlocks.OVERGROWN_DEEPSLATE_COPPER_ORE.get();
        Block overgrownDeepslateDiamondOre = ModBlocks.OVERGROWN_DEEPSLATE_DIAMOND_ORE.get();
        Block overgrownDeepslateEmeraldOre = ModBlocks.OVERGROWN_DEEPSLATE_EMERALD_ORE.get();
        Block overgrownDeepslateGoldOre = ModBlocks.OVERGROWN_DEEPSLATE_GOLD_ORE.get();
        Block overgrownDeepslateIronOre = ModBlocks.OVERGROWN_DEEPSLATE_IRON_ORE.get();
        Block overgrownDeepslateLapisOre = ModBlocks.OVERGROWN_DEEPSLATE_LAPIS_ORE.get();
        Block overgrownDeepslateRedstoneOre = ModBlocks.OVERGROWN_DEEPSLATE_REDSTONE_ORE.get();
        Block overgrownCoalOre = ModBlocks.OVERGROWN_COAL_ORE.get();
        Block overgrownCopperOre = ModBlocks.OVERGROWN_COPPER_ORE.get();
        Block overgrownEmeraldOre = ModBlocks.OVERGROWN_EMERALD_ORE.get();
        Block overgrownGoldOre = ModBlocks.OVERGROWN_GOLD_ORE.get();
        Block overgrownIronOre = ModBlocks.OVERGROWN_IRON_ORE.get();
        Block overgrownLapisOre = ModBlocks.OVERGROWN_LAPIS_ORE.get();
        Block overgrownRedstoneOre = ModBlocks.OVERGROWN_REDSTONE_ORE.get();

        // Later put calls overwrite earlier ones for the same input block, so an input listed
        // twice keeps its last result.
        put(map, overgrownGrass, Blocks.f_50440_, Blocks.f_50599_, Blocks.f_50195_, Blocks.f_152544_);
        put(map, overgrownDirt, Blocks.f_50493_, Blocks.f_50546_, Blocks.f_152549_, Blocks.f_152481_, Blocks.f_50093_,
                Blocks.f_220864_, Blocks.f_220843_, Blocks.f_220844_, Blocks.f_50129_, Blocks.f_50127_,
                Blocks.f_152499_);
        put(map, ModBlocks.OVERGROWN_NETHERRACK.get(), Blocks.f_50134_);
        put(map, ModBlocks.OVERGROWN_NYLIUM.get(), Blocks.f_50699_, Blocks.f_50690_);
        put(map, ModBlocks.NETHER_PEAT.get(), Blocks.f_50135_);
        put(map, ModBlocks.OVERGROWN_SOUL_SOIL.get(), Blocks.f_50136_);
        put(map, ModBlocks.OVERGROWN_END_STONE.get(), Blocks.f_50259_);

        put(map, overgrownStone, Blocks.f_50069_, Blocks.f_50470_, Blocks.f_152496_, Blocks.f_152497_, Blocks.f_50222_,
                Blocks.f_50223_, Blocks.f_50224_, Blocks.f_50225_);
        put(map, overgrownBricks, Blocks.f_50076_);
        put(map, overgrownDeepslate, Blocks.f_152550_, Blocks.f_152555_, Blocks.f_152589_,
                Blocks.f_152594_, Blocks.f_152559_, Blocks.f_152595_,
                Blocks.f_152593_);
        put(map, overgrownCobbledDeepslate, Blocks.f_152551_);

        put(map, overgrownDiamondOre, Blocks.f_50089_);
        put(map, overgrownDeepslateCoalOre, Blocks.f_152469_);
        put(map, overgrownDeepslateCopperOre, Blocks.f_152506_);
        put(map, overgrownDeepslateDiamondOre, Blocks.f_152474_);
        put(map, overgrownDeepslateEmeraldOre, Blocks.f_152479_);
        put(map, overgrownDeepslateGoldOre, Blocks.f_152467_);
        put(map, overgrownDeepslateIronOre, Blocks.f_152468_);
        put(map, overgrownDeepslateLapisOre, Blocks.f_152472_);
        put(map, overgrownDeepslateRedstoneOre, Blocks.f_152473_);
        put(map, overgrownCoalOre, Blocks.f_49997_);
        put(map, overgrownCopperOre, Blocks.f_152505_);
        put(map, overgrownEmeraldOre, Blocks.f_50264_);
        put(map, overgrownGoldOre, Blocks.f_49995_);
        put(map, overgrownIronOre, Blocks.f_49996_);
        put(map, overgrownLapisOre, Blocks.f_50059_);
        put(map, overgrownRedstoneOre, Blocks.f_50173_);
        put(map, ModGear.OVERGROWN_CONDUIT_ORE.get(), ModGear.CONDUIT_ORE.get());
        put(map, ModGear.OVERGROWN_DEEPSLATE_CONDUIT_ORE.get(), ModGear.DEEPSLATE_CONDUIT_ORE.get());

        // Reverse direction from the other entries: this maps the second block onto the first.
        // specialCorrupt swaps lava for the same target before any other rule runs.
        put(map, Blocks.f_50137_, Blocks.f_49991_);

        put(map, overgrownGrowth, Blocks.f_50034_, Blocks.f_50359_, Blocks.f_50035_, Blocks.f_50360_,
                Blocks.f_50036_, Blocks.f_50685_, Blocks.f_50130_, Blocks.f_50191_, Blocks.f_152475_,
                Blocks.f_152543_, Blocks.f_50037_, Blocks.f_50038_, Blocks.f_50575_,
                Blocks.f_50576_);

        // Order matters here. A state in several tags takes the first rule, so moving a rule can
        // change results. Tag membership is read at query time, which is why cached verdicts are
        // dropped on tag reload.
        List<TagRule> tagRules = new ArrayList<>();
        tagRules.add(new TagRule(BlockTags.f_13035_, ModBlocks.OVERGROWN_LEAVES));
        tagRules.add(new TagRule(BlockTags.f_13090_, ModBlocks.OVERGROWN_PLANKS));
        tagRules.add(new TagRule(BlockTags.f_13097_, ModBlocks.OVERGROWN_PLANKS));
        tagRules.add(new TagRule(BlockTags.f_13096_, ModBlocks.OVERGROWN_STAIRS));
        tagRules.add(new TagRule(BlockTags.f_13030_, ModBlocks.OVERGROWN_STONE_STAIRS));
        tagRules.add(new TagRule(BlockTags.f_13032_, ModBlocks.OVERGROWN_WALL));
        tagRules.add(new TagRule(BlockTags.f_13039_, ModBlocks.OVERGROWN_FENCE));
        tagRules.add(new TagRule(BlockTags.f_144274_, ModBlocks.OVERGROWN_DIRT));
        tagRules.add(new TagRule(BlockTags.f_13061_, ModBlocks.OVERGROWN_STONE));
        tagRules.add(new TagRule(BlockTags.f_13091_, ModBlocks.OVERGROWN_STONE));
        tagRules.add(new TagRule(BlockTags.f_198156_, ModBlocks.OVERGROWN_DIRT));
        tagRules.add(new TagRule(BlockTags.f_13041_, ModBlocks.OVERGROWN_GROWTH));
        tagRules.add(new TagRule(BlockTags.f_13104_, ModBlocks.OVERGROWN_SAPLING));
        tagRules.add(new TagRule(BlockTags.f_13073_, ModBlocks.OVERGROWN_GROWTH));
        tagRules.add(new TagRule(BlockTags.f_13063_, ModBlocks.OVERGROWN_GROWTH));

        STONE_RESULTS = Set.of(overgrownStone, overgrownDeepslate, overgrownCobbledDeepslate);
        // Identity-based set, matching the EXACT key semantics.
        Set<Block> coverInPlace = Collections.newSetFromMap(new IdentityHashMap<>());
        // Blocks whose exact mapping is their own overgrown_ twin are converted
        // rather than covered in place.
        for (Block block : CoverInPlace.blocks()) {
            // Example: a block "foo" whose exact target is registered as "overgrown_foo" is left
            // out, so it goes through the exact map instead of being covered.
            if (!hasOwnOvergrownForm(map, block)) {
                coverInPlace.add(block);
            }
        }
        COVER_IN_PLACE = coverInPlace;
        // Immutable copy so readers cannot observe a later change to the list.
        TAG_RULES = List.copyOf(tagRules);
        EXACT = map;
        ready = true;
    }

    /**
     * Transform target for a block state, or null when corruption does not apply.
     * Replaceable states without a mapping fall back to overgrown growth.
     */
    @Nullable
    private static Block resolveTarget(BlockState state) {
        // Exact entries take priority over tag rules, and tag rules over the replaceable fallback.
        // Callers must have run init() first, because EXACT is null until then.
        Block result = EXACT.get(state.m_60734_());
        if (result == null) {
            for (TagRule rule : TAG_RULES) {
                if (state.m_204336_(rule.tag())) {
                    result = rule.result().get();
                    break;
                }
            }
        }
        // Because of this fallback, replaceable states always resolve to growth and never count as
        // having no corrupted form.
        if (result == null && state.m_247087_()) {
            result = ModBlocks.OVERGROWN_GROWTH.get();
        }
        return result;
    }

    /** True when the block's corruption target is one of the stone results. */
    public static boolean isStoneLike(BlockState state) {
        init();
        // A null target is not in the set, so blocks with no mapping report false.
        return STONE_RESULTS.contains(resolveTarget(state));
    }

    /**
     * True when no ordinary mapping exists for the state. Verdicts are cached per
     * state and stay valid until the next tag reload.
     */
    public static boolean hasNoCorruptedForm(BlockState state) {
        init();
        // Read the generation once so the check and the stored stamp use the same value.
        int gen = noFormGen;
        Integer cached = NO_FORM.get(state);
        // Example: generation 3 with verdict true is stored as (3 << 1) | 1 = 7. Then 7 >> 1 = 3
        // matches, and 7 & 1 = 1 gives true.
        if (cached != null && (cached >> 1) == gen) {
            return (cached & 1) != 0;
        }
        boolean noForm = resolveTarget(state) == null;
        // A verdict computed while a reload clears the map is stamped with the old generation, so
        // later reads reject it instead of trusting it.
        NO_FORM.put(state, (gen << 1) | (noForm ? 1 : 0));
        return noForm;
    }

    static {
        // Verdicts are derived from the tag tables; any tag reload voids them.
        MinecraftForge.EVENT_BUS.addListener(
                (TagsUpdatedEvent e) -> { noFormGen++; NO_FORM.clear(); });
    }

    /** True when corruption may cover this block in place instead of replacing it. */
    public static boolean coversInPlace(BlockState state) {
        init();
        // Only block identity counts; waterlogging and other properties are checked separately by
        // the callers that need them.
        return COVER_IN_PLACE.contains(state.m_60734_());
    }

    /** True when the block state carries water. */
    static boolean isWaterlogged(BlockState state) {
        // Checks that the property exists first, because reading a property a state lacks throws.
        return state.m_61138_(BlockStateProperties.f_61362_) && state.m_61143_(BlockStateProperties.f_61362_);
    }

    /** True when the state is both waterlogged and coverable in place. */
    public static boolean waterloggedCoverInPlace(BlockState state) {
        return isWaterlogged(state) && coversInPlace(state);
    }

    /**
     * Covers a coverable block with the overgrown layer in place. When a door half
     * is covered, the other half is covered too.
     */
    public static void coverInPlace(ServerLevel level, BlockPos pos, BlockState state) {
        if (!OvergrownLayerData.canCover(state)) {
            return;
        }
        // The other half is covered only if it is the same door block and coverable. A mismatched
        // or missing partner leaves just this half covered.
        if (state.m_60734_() instanceof DoorBlock && state.m_61138_(DoorBlock.f_52730_)) {
            BlockPos other = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER
                    ? pos.m_7494_() : pos.m_7495_();
            BlockState otherState = level.m_8055_(other);
            if (otherState.m_60713_(state.m_60734_()) && OvergrownLayerData.canCover(otherState)) {
                OvergrownLayerData.cover(level, other);
            }
        }
        OvergrownLayerData.cover(level, pos);
    }

    /**
     * Whether the block should be cleared to air when corrupted:
     * snow layers, column plants, hanging roots and spore blossoms.
     */
    public static boolean corruptsToAir(BlockState state) {
        return state.m_60734_() instanceof SnowLayerBlock
                || isColumnPlantClearedByCorruption(state)
                || state.m_60734_() instanceof HangingRootsBlock
                || state.m_60734_() instanceof SporeBlossomBlock;
    }

    /**
     * Plants that grow as a column. When one is hit by corruption,
     * the whole column clears together.
     */
    public static boolean isColumnPlantClearedByCorruption(BlockState state) {
        Block b = state.m_60734_();
        // A new column plant type has to be added here. Otherwise it corrupts one cell at a time
        // and can leave floating pieces.
        return b instanceof BambooStalkBlock
                || b instanceof BambooSaplingBlock
                || b instanceof CaveVines
                || b instanceof WeepingVinesBlock
                || b instanceof WeepingVinesPlantBlock
                || b instanceof TwistingVinesBlock
                || b instanceof TwistingVinesPlantBlock
                || b instanceof BigDripleafBlock
                || b instanceof BigDripleafStemBlock;
    }

    /** Converts a vine to a wall lycopsid facing away from its first horizontal
     *  attachment. Null if it has no horizontal attachment. */
    @Nullable
    private static BlockState corruptVine(BlockState state) {
        // Checks follow the horizontal plane order, so a vine attached on several sides takes the
        // first one found. Only the facing is set, and other lycopsid properties keep their
        // defaults.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (state.m_61143_(VineBlock.m_57883_(d))) {
                return ModBlocks.WALL_LYCOPSID.get().m_49966_()
                        .m_61124_(HorizontalDirectionalBlock.f_54117_, d.m_122424_());
            }
        }
        return null;
    }

    /**
     * Writes {@code newState} at {@code pos} in place of {@code oldState} with drops
     * suppressed, then lets cover creep spread from the result and notifies conduit
     * ore of the conversion.
     */
    public static void placeCorrupted(LevelAccessor level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Off-server levels ignore the switch, so world generation writes still proceed.
        if (level instanceof ServerLevel && CorruptionSwitch.isOff()) {
            return;
        }
        // The finally block always ends suppression, so a throwing placement cannot leave drops
        // suppressed for later unrelated changes.
        CorruptionDropSuppressor.enter();
        try {
            placeCorruptedInScope(level, pos, oldState, newState, flags);
        } finally {
            CorruptionDropSuppressor.exit();
        }
        // Reads the state actually written, which can differ from newState when a husk, container
        // or double plant path placed something else.
        if (level instanceof ServerLevel sl
                && CoverCreepData.source(level.m_8055_(pos))) {
            CoverCreepData.spreadFrom(sl, pos);
        }
        if (level instanceof ServerLevel sl) {
            ConduitOre.onConverted(sl, pos, oldState, level.m_8055_(pos));
        }
        BaseRoads.onReplaced(level, pos);
    }

    /**
     * The branches are exclusive and checked in order. The first one that applies places the block
     * and returns.
     */
    private static void placeCorruptedInScope(LevelAccessor level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // suppress drops (32) and skip neighbour shape updates (16)
        flags |= 0x20 | 0x10;
        // Air replaces the entire column, not just this cell, so the column leaves no floating
        // remains.
        if (newState.m_60795_() && isColumnPlantClearedByCorruption(oldState)) {
            clearColumnPlant(level, pos);
            return;
        }
        if (newState.m_60713_(ModBlocks.OVERGROWN_HUSK.get())) {
            OvergrownHuskBlock.encase(level, pos, oldState, flags);
            return;
        }
        if (OvergrownContainers.placeConverted(level, pos, oldState, newState, flags))
            return;
        if (oldState.m_60734_() instanceof DoublePlantBlock
                && oldState.m_61138_(DoublePlantBlock.f_52858_)) {
            // Both halves are cleared before the new state is placed.
            placeCorruptedDoublePlant(level, pos, oldState, newState, flags);
            return;
        }
        // Runs against the old state before it is overwritten.
        Block.m_49897_(oldState, newState, level, pos);
        level.m_7731_(pos, newState, flags);
        StrandedPlants.clearAround(level, pos);
        // Resettles the cell above when the result leaves no solid support there: air, or any
        // state that carries fluid.
        if (level instanceof ServerLevel sl
                && (newState.m_60795_() || !newState.m_60819_().m_76178_())) {
            SporeSprouts.resettleRooted(sl, pos.m_7494_());
        }
    }

    /** Large plants occupy two blocks: both halves of the old plant are cleared
     *  and the new state is placed at the lower half. */
    private static void placeCorruptedDoublePlant(LevelAccessor level, BlockPos pos, BlockState oldState,
            BlockState newState, int flags) {
        // Example: if pos is the upper half at y=65, then lower is y=64 and upper is y=65. The new
        // state lands at y=64, not at pos.
        BlockPos lower = oldState.m_61143_(DoublePlantBlock.f_52858_) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
        BlockPos upper = lower.m_7494_();
        // 2 | 16 | 32 = 50: client update, no neighbour shape updates, no drops.
        int flagsNoDrop = 2 | 16 | 32;
        BlockState air = Blocks.f_50016_.m_49966_();
        // Captured before either half is cleared, so the later check still sees the old plant.
        BlockState lowerState = level.m_8055_(lower);
        if (level.m_8055_(upper).m_60734_() == oldState.m_60734_()) {
            level.m_7731_(upper, air, flagsNoDrop);
        }
        // When pos is itself the lower half it is not cleared first, and the new state simply
        // replaces it.
        if (!lower.equals(pos) && lowerState.m_60734_() == oldState.m_60734_()) {
            level.m_7731_(lower, air, flagsNoDrop);
        }
        Block.m_49897_(lowerState.m_60734_() == oldState.m_60734_() ? lowerState : oldState,
                newState, level, lower);
        level.m_7731_(lower, newState, flags);
    }

    /** Clears the whole column plant through pos, leaving each cell's fluid behind. */
    private static void clearColumnPlant(LevelAccessor level, BlockPos pos) {
        // Scans outward from pos in both directions. topY and bottomY start at pos, so pos is
        // always cleared even when no neighbour matches.
        BlockPos.MutableBlockPos check = pos.m_122032_();
        int topY = pos.m_123342_();
        check.m_122178_(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_());
        // The scan stops at an unloaded chunk, so a column that crosses into one is only cleared
        // up to that edge.
        while (ChunkEdgeGuard.hasChunkAt(level, check) && isColumnPlantClearedByCorruption(level.m_8055_(check))) {
            topY = check.m_123342_();
            check.m_122173_(Direction.UP);
        }
        int bottomY = pos.m_123342_();
        check.m_122178_(pos.m_123341_(), pos.m_123342_() - 1, pos.m_123343_());
        while (ChunkEdgeGuard.hasChunkAt(level, check) && isColumnPlantClearedByCorruption(level.m_8055_(check))) {
            bottomY = check.m_123342_();
            check.m_122173_(Direction.DOWN);
        }
        int flags = 2 | 16 | 32;
        // Example: pos at y=10 with plant cells from y=8 to y=13 clears y=13 down to y=8, top
        // first.
        for (int y = topY; y >= bottomY; y--) {
            check.m_122178_(pos.m_123341_(), y, pos.m_123343_());
            BlockState current = level.m_8055_(check);
            level.m_7731_(check, current.m_60819_().m_76188_(), flags);
        }
    }

    private static void put(Map<Block, Block> map, Block result, Block... inputs) {
        for (Block input : inputs) {
            map.put(input, result);
        }
    }

    /** True when the block's exact-map result is registered under its own name
     *  with an overgrown_ prefix. */
    private static boolean hasOwnOvergrownForm(Map<Block, Block> map, Block block) {
        Block mapped = map.get(block);
        // Compares registry paths only and ignores namespaces, so a target from another namespace
        // still counts as the block's own twin.
        return mapped != null
                && BuiltInRegistries.f_256975_.m_7981_(mapped).m_135815_()
                        .equals("overgrown_" + BuiltInRegistries.f_256975_.m_7981_(block).m_135815_());
    }

    /**
     * Whether corruption may convert this block, respecting spore device inhibitors.
     */
    public static boolean canCorrupt(LevelReader level, BlockPos pos, BlockState state) {
        return canCorrupt(level, pos, state, true);
    }

    /**
     * Whether corruption may convert this block; {@code respectDeviceInhibitors}
     * decides whether spore devices that inhibit corruption are honoured.
     */
    public static boolean canCorrupt(LevelReader level, BlockPos pos, BlockState state,
                                     boolean respectDeviceInhibitors) {
        // The checks run from cheapest to most specific. The spawn zone, switch and device checks
        // apply only on a server level.
        if (level instanceof ServerLevel && CorruptionSwitch.isOff()) {
            return false;
        }
        if (level instanceof ServerLevel sl && SpawnSafeZone.protects(sl, pos)) {
            return false;
        }
        if (state.m_60795_()) {
            return false;
        }
        if (state.m_60734_() instanceof LiquidBlock) {
            // Only lava converts, when enabled and while the Nether ledger is inactive.
            return state.m_60713_(Blocks.f_49991_)
                    && OvergrownVegetationConfig.COMMON.convertLavaToBasalt.get()
                    && (!(level instanceof ServerLevel sl) || !NetherLedger.active(sl));
        }
        // Blocks that are waterlogged and coverable are let through here and later covered in
        // place instead of converted.
        if (state.m_60819_().m_205070_(FluidTags.f_13131_) && !state.m_60838_(level, pos)
                && !waterloggedCoverInPlace(state)) {
            // Water-filled blocks are left alone unless they are covered in place.
            return false;
        }
        if (state.m_204336_(ModTags.CORRUPTED) || state.m_204336_(ModTags.CORRUPTION_IMMUNE)) {
            return false;
        }
        if (state.m_204336_(BlockTags.f_13035_) && state.m_61138_(BlockStateProperties.f_61447_)
                && !state.m_61143_(BlockStateProperties.f_61447_)) {
            // Non-persistent leaves are skipped.
            return false;
        }
        // Negative hardness marks blocks that cannot be broken.
        if (state.m_60734_().m_155943_() < 0.0F) {
            // Indestructible blocks such as bedrock.
            return false;
        }
        // Block entities are refused unless the config allows them or the block is a convertible
        // container, an encasable block or a spawner.
        if (state.m_155947_()
                && !OvergrownVegetationConfig.COMMON.corruptBlockEntities.get()
                && !OvergrownContainers.isConvertibleContainer(state)
                && !OvergrownHuskBlock.canEncase(state) && !SpawnerCorruption.isSpawner(state)) {
            return false;
        }
        // Passing false skips only this check; every earlier rule still applies.
        if (respectDeviceInhibitors && level instanceof ServerLevel sl
                && SporeDeviceData.inhibits(sl, pos, SporeDeviceData.Inhibit.CORRUPTION)) {
            return false;
        }
        return true;
    }

    /**
     * Corrupted form of a block at a position. Blocks without a corrupted form are
     * returned unchanged, possibly covered with the overgrown layer.
     */
    public static BlockState corrupt(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (CorruptionSwitch.isOff()) {
            return state;
        }
        init();
        // Runs before every other branch, so end frames are noticed even when the state is left
        // unchanged.
        PortalCorruption.noticeEndFrame(level, pos, state);
        // Ice melts instead of corrupting.
        if (MeltedIce.isIce(state)) {
            return MeltedIce.stateAt(level, pos);
        }
        // Checked before the ledger lava branch, so flowing lava is always returned unchanged.
        if (LavaSolidifier.isFlowingLava(state)) {
            if (!NetherLedger.active(level)) {
                // flowing lava stays; its sources solidify instead
                LavaSolidifier.solidifySourcesOf(level, pos);
            }
            return state;
        }
        if (state.m_60713_(Blocks.f_49991_) && NetherLedger.active(level)) {
            // Lava stays while the Nether ledger is active.
            return state;
        }
        // This branch always returns, so nothing below it runs while the ledger is active, not
        // even the log enqueue.
        if (NetherLedger.active(level)) {
            // Under the Nether ledger, ground maps through NetherGround and other
            // blocks are covered in place.
            if (PortalCorruption.interceptNetherFrame(level, pos, state)) {
                return state;
            }
            BlockState targetState = NetherGround.ordinaryTarget(state);
            if (targetState == null) {
                if (state.m_280555_() && OvergrownLayerData.canCover(state)
                        && OvergrownLayerData.cover(level, pos)) {
                    NetherLedger.noticeOrdinaryCorruption(level, pos);
                }
                return state;
            }
            NetherLedger.noticeOrdinaryCorruption(level, pos);
            NetherGround.coverAfterOrdinary(level, pos, targetState);
            return targetState;
        }
        // Enqueueing does not stop corruption; the log continues through the normal path below.
        if (state.m_204336_(BlockTags.f_13106_)) {
            SwampTreeFall.enqueue(level, pos);
        }
        BlockState special = specialCorrupt(state, () -> OvergrownLayerField.roll(pos));
        if (special != null) {
            // For lava, specialCorrupt substitutes another block, so an unchanged substitute is a
            // different instance than state. The lava clause makes sure that case is covered too.
            if (special == state || state.m_60713_(Blocks.f_49991_) && coversInPlace(special)) {
                coverInPlace(level, pos, special);
            }
            return special;
        }
        // Checked after the special cases, so a block in the exact map but also cleared to air or
        // extinguished takes the special result.
        Block targetBlock = resolveTarget(state);
        if (targetBlock == null) {
            if (PortalCorruption.interceptNetherFrame(level, pos, state)) {
                if (OvergrownLayerData.canCover(state)) {
                    OvergrownLayerData.cover(level, pos);
                }
                return state;
            }
            return corruptUnmapped(level, pos, state);
        }
        return corruptMapped(state, random, targetBlock);
    }

    /**
     * Corruption for blocks without a mapped target: spawners are covered,
     * encasable block entities become husks, and other blocks may turn into a
     * generic overgrown block or an overgrown counterpart, otherwise they are covered.
     */
    private static BlockState corruptUnmapped(ServerLevel level, BlockPos pos, BlockState state) {
        // Order matters: spawners are covered before the generic block-entity rule could keep them
        // unchanged.
        if (SpawnerCorruption.isSpawner(state)) {
            OvergrownLayerData.cover(level, pos);
            return state;
        }
        if (state.m_155947_()) {
            return OvergrownHuskBlock.canEncase(state)
                    ? ModBlocks.OVERGROWN_HUSK.get().m_49966_()
                    : state;
        }
        // The same chance p is used for both the level-aware test and the position-only test.
        double p = OvergrownLayerField.chance();
        if (!OvergrownLayerField.covered(level, pos, state, p)) {
            return ModBlocks.OVERGROWN_BLOCK.get().m_49966_();
        }
        if (!OvergrownLayerField.covered(pos, p)) {
            BlockState overgrown = overgrownCounterpart(state);
            if (overgrown != null) {
                return overgrown;
            }
        }
        if (OvergrownLayerData.canCover(state)) {
            OvergrownLayerData.cover(level, pos);
        }
        return state;
    }

    /**
     * Special cases shared by both corrupt paths: lava, blocks cleared to air,
     * torches, cover-in-place blocks and containers. Null when none applies.
     */
    @Nullable
    private static BlockState specialCorrupt(BlockState state, DoubleSupplier next) {
        // Lava is swapped before the other rules, so every check below sees the substitute instead
        // of lava.
        if (state.m_60713_(Blocks.f_49991_)) {
            state = Blocks.f_50137_.m_49966_();
        }
        if (corruptsToAir(state)) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState torchFix = ExtinguishedTorchBlock.extinguishedStateFor(state);
        if (torchFix != null) {
            return torchFix;
        }
        // Waterlogged cover-in-place blocks return unchanged without drawing a roll.
        if (COVER_IN_PLACE.contains(state.m_60734_()) && isWaterlogged(state)) {
            return state;
        }
        if (COVER_IN_PLACE.contains(state.m_60734_())) {
            BlockState wood = overgrownWoodCounterpart(state);
            BlockState overgrown = overgrownCounterpart(state);
            // The roll is drawn only when a twin exists, so blocks without one consume no
            // randomness.
            if (wood != null || overgrown != null) {
                // One roll decides between the wood twin and the overgrown counterpart.
                double r = next.getAsDouble();
                if (wood != null) {
                    if (r < 0.5) {
                        return wood;
                    }
                    // Example: r = 0.7 gives (0.7 - 0.5) / 0.5 = 0.4. With a chance of 0.3, 0.4 >=
                    // 0.3 returns the overgrown counterpart.
                    r = (r - 0.5) / 0.5; // rescale the rest of the roll onto [0, 1)
                }
                if (overgrown != null) {
                    if (r >= OvergrownLayerField.chance()) {
                        return overgrown;
                    }
                }
            }
            return state;
        }
        // May return null, which sends callers to the mapped path.
        return OvergrownContainers.corruptedStateFor(state);
    }

    /**
     * The overgrown slab, stairs, wall or fence for a matching shape; plain cubes
     * get a generic overgrown block, anything else null.
     */
    @Nullable
    private static BlockState overgrownCounterpart(BlockState state) {
        Block twin;
        if (state.m_60734_() instanceof SlabBlock) {
            twin = ModBlocks.OVERGROWN_BLOCK_SLAB.get();
        } else if (state.m_60734_() instanceof StairBlock) {
            // Every non-wooden stairs block maps to stone stairs, because wooden ones were already
            // offered the wood twin in specialCorrupt.
            twin = ModBlocks.OVERGROWN_STONE_STAIRS.get();
        } else if (state.m_60734_() instanceof WallBlock) {
            twin = ModBlocks.OVERGROWN_WALL.get();
        } else if (state.m_60734_() instanceof FenceBlock) {
            twin = ModBlocks.OVERGROWN_FENCE.get();
        } else if (OvergrownLayerField.isPlainCube(state)) {
            return genericBlockFor(state);
        } else {
            return null;
        }
        // Only properties the twin shares are carried over, such as slab type or stair facing.
        return copyMatchingProperties(state, twin.m_49966_());
    }

    /**
     * Generic overgrown stand-in for a block: the overgrown trunk for logs, the
     * overgrown block otherwise.
     */
    private static BlockState genericBlockFor(BlockState state) {
        Block floor = state.m_204336_(BlockTags.f_13106_)
                ? ModBlocks.OVERGROWN_TRUNK_BLOCK.get()
                : ModBlocks.OVERGROWN_BLOCK.get();
        return floor.m_49966_();
    }

    /** The overgrown wood twin for planks, wooden stairs, slabs or fences, carrying
     *  the matching properties, or null for other blocks. */
    @Nullable
    private static BlockState overgrownWoodCounterpart(BlockState state) {
        Block twin;
        // First matching tag wins, so a block in several of these tags takes the earliest twin.
        if (state.m_204336_(BlockTags.f_13090_)) {
            twin = ModBlocks.OVERGROWN_PLANKS.get();
        } else if (state.m_204336_(BlockTags.f_13096_)) {
            twin = ModBlocks.OVERGROWN_STAIRS.get();
        } else if (state.m_204336_(BlockTags.f_13097_)) {
            twin = ModBlocks.OVERGROWN_SLAB.get();
        } else if (state.m_204336_(BlockTags.f_13098_)) {
            twin = ModBlocks.OVERGROWN_FENCE.get();
        } else {
            return null;
        }
        return copyMatchingProperties(state, twin.m_49966_());
    }

    /**
     * The corrupted form of lava at a position, rolled with that position's seed.
     */
    public static BlockState solidifiedLava(BlockPos pos) {
        // Required because specialCorrupt reads COVER_IN_PLACE directly.
        init();
        BlockState special = specialCorrupt(Blocks.f_49991_.m_49966_(),
                () -> OvergrownLayerField.roll(pos));
        // Falls back to the substitute when no special case applies.
        return special != null ? special : Blocks.f_50137_.m_49966_();
    }

    /**
     * Corruption without a level or position: the special cases, then the mapped target.
     */
    public static BlockState corrupt(BlockState state, RandomSource random) {
        // Without a level there is no ledger, ice, spawn-zone or cover handling. Blocks needing
        // cover come back unchanged.
        init();
        BlockState special = specialCorrupt(state, random::m_188500_);
        if (special != null) {
            return special;
        }
        return corruptMapped(state, random, null);
    }

    /** The occasional random generic block, vines to lycopsids, then the target
     *  (resolved when null), where stone results may turn to grass. */
    private static BlockState corruptMapped(BlockState state, RandomSource random, @Nullable Block target) {
        double randomChance = OvergrownVegetationConfig.COMMON.randomBlockChance.get();
        // The random draw happens only when the chance is positive, so disabling it leaves the
        // random sequence untouched.
        if (randomChance > 0.0 && random.m_188500_() < randomChance) {
            return genericBlockFor(state);
        }
        // Vines without a horizontal attachment fall through to the normal target.
        if (state.m_60734_() instanceof VineBlock) {
            BlockState lycopsid = corruptVine(state);
            if (lycopsid != null) {
                return lycopsid;
            }
        }
        Block resolved = target != null ? target : resolveTarget(state);
        if (resolved == null) {
            return state;
        }
        double dryChance = OvergrownVegetationConfig.COMMON.stoneToGrassChance.get();
        // Applies only when the resolved target is one of the three stone results.
        if (dryChance > 0.0 && STONE_RESULTS.contains(resolved) && random.m_188500_() < dryChance) {
            resolved = ModBlocks.OVERGROWN_GRASS_BLOCK.get();
        }
        return copyMatchingProperties(state, resolved.m_49966_());
    }

    /** True when the corrupted state would be identical to the input (no change needed). */
    public static boolean noChange(BlockState state, BlockState corrupted) {
        // Reference equality is enough because block states are shared instances, one per block
        // and property combination.
        return state == corrupted;
    }

    /**
     * Copies every property value of the source that the result state also has.
     */
    public static BlockState copyMatchingProperties(BlockState source, BlockState result) {
        // Properties missing from the result are skipped, and its other properties keep their
        // defaults.
        for (Property<?> property : source.m_61147_()) {
            result = copyProperty(source, result, property);
        }
        return result;
    }

    /**
     * The type parameter ties the value read to the property's own type so it can be written back
     * without a cast.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState source, BlockState result, Property<T> property) {
        if (result.m_61138_(property)) {
            return result.m_61124_(property, source.m_61143_(property));
        }
        return result;
    }

    private CorruptionRegistry() {
    }
}
