/*
 * Compares a base's blueprint with the world, one chunk at a time, and produces upkeep fixes.
 * plan() runs the site's emitter over the chunk as if the ground were already levelled to each
 * column's target height. It records a role bit mask, a target height and the highest blueprint
 * cell for every column. compare() walks a vertical band of each column in a loaded chunk and
 * returns UpkeepJob.Fix entries of kind RESTORE, REVERT, REMOVE or UNCOVER, each with a cost and a
 * priority number. apply() checks the block again when a fix is carried out. The block tables are
 * filled once, lazily, by init(), which compare() and corrupted() call before using them.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.base.BaseTerminalBlockEntity;
import com.veltera.overgrownvegetation.base.plan.BaseEmitter;
import com.veltera.overgrownvegetation.base.plan.BasePlan;
import com.veltera.overgrownvegetation.base.plan.States;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 基地保养:按蓝图算出每个区块的期望态,与世界现状比较,得出需要修复、还原或清除的方块。
 */
public final class BaseRepair {

    /**
     * Margin columns are inspected from BELOW blocks under their scanned ground up to this many
     * blocks above it.
     */
    private static final int MARGIN_ABOVE = 24;
    private static final int BELOW = 3;

    /**
     * Role bits per column: PERIMETER is only ever set together with PLANNED, and WIRE only
     * together with MARGIN; zero means the column is ignored.
     */
    static final byte PLANNED = 1;
    static final byte MARGIN = 2;
    static final byte WIRE = 4;
    static final byte PERIMETER = 8;

    /**
     * 一个区块的保养期望:每柱的角色、目标地面高度、蓝图最高格,以及蓝图方块表 {@code cells}。
     */
    static final class ChunkPlan {
        /**
         * Packed chunk coordinate, decoded with ChunkPos.getX and ChunkPos.getZ.
         */
        final long chunk;
        final int level;
        /**
         * Keyed by BlockPos.asLong of the world position; values are state strings already rotated
         * to the site, or the "~air" marker left unrotated.
         */
        final Long2ObjectOpenHashMap<String> cells = new Long2ObjectOpenHashMap<>();
        /**
         * The three column arrays are indexed by dx | dz << 4, so dx=3, dz=2 gives index 35.
         */
        final byte[] role = new byte[256];
        final int[] target = new int[256];
        /**
         * Holds Integer.MIN_VALUE when no non-"~air" cell lands in the column, so compare() then
         * falls back to target + 20.
         */
        final int[] top = new int[256];

        ChunkPlan(long chunk, int level) {
            this.chunk = chunk;
            this.level = level;
        }
    }

    /** 算出这块区块按蓝图的期望态。{@code keepPurifier} 为 false 时净化器位置按空气算。 */
    static ChunkPlan plan(BaseSite site, int level, boolean keepPurifier, long chunk) {
        ChunkPlan plan = new ChunkPlan(chunk, level);
        BaseEmitter em = site.emitter(level);
        BasePlan base = em.plan();
        int cx = ChunkPos.getX(chunk);
        int cz = ChunkPos.getZ(chunk);
        // World coordinate of the chunk's first column: cx = -2 gives -32.
        int wx0 = cx << 4;
        int wz0 = cz << 4;
        // Starts at the minimum so the Math.max updates below record the highest emitted y.
        java.util.Arrays.fill(plan.top, Integer.MIN_VALUE);
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int[] local = site.toLocal(wx0 + dx, wz0 + dz);
                int key = dx | dz << 4;
                byte role = 0;
                // Columns inside the base or on a plot are PLANNED; cleared ground around it is
                // MARGIN; everything else keeps role 0.
                if (base.inside(local[0], local[1]) || base.plotAt(local[0], local[1]) != null) {
                    role = PLANNED;
                    if (base.isPerimeter(local[0], local[1])) {
                        role |= PERIMETER;
                    }
                } else if (base.isClear(local[0], local[1])) {
                    role = MARGIN;
                    if (base.isWire(local[0], local[1])) {
                        role |= WIRE;
                    }
                }
                plan.role[key] = role;
                // Target heights are only computed for columns that have a role, and stay 0
                // otherwise.
                plan.target[key] = role != 0 ? em.target(local[0], local[1]) : 0;
            }
        }
        // 以目标高度当地面,发射蓝图中覆盖本区块范围的方块
        int[] origin = site.toLocal(wx0, wz0);
        // The site's rotation can swap which corner is smaller in local space, hence the min and
        // max below.
        int[] corner = site.toLocal(wx0 + 15, wz0 + 15);
        // Fake terrain that reports the target height as both ground and surface, so the blueprint
        // is laid out on levelled ground instead of the current terrain.
        BaseEmitter.Natural pretend = new BaseEmitter.Natural() {
            @Override public int groundY(int x, int z) { return em.target(x, z); }
            @Override public int surfaceY(int x, int z) { return em.target(x, z); }
        };
        em.emit(Math.min(origin[0], corner[0]), Math.min(origin[1], corner[1]),
                Math.max(origin[0], corner[0]), Math.max(origin[1], corner[1]), pretend,
                (x, z) -> true, p -> true,
                (x, y, z, state) -> {
                    BlockPos pos = site.toWorld(x, y, z);
                    int ldx = pos.getX() - wx0;
                    int ldz = pos.getZ() - wz0;
                    // 只收落在本区块内的格
                    if (ldx < 0 || ldx > 15 || ldz < 0 || ldz > 15) {
                        return;
                    }
                    int key = ldx | ldz << 4;
                    // 只记 PLANNED 柱
                    if ((plan.role[key] & PLANNED) == 0) {
                        return;
                    }
                    // With keepPurifier false the purifier becomes plain air, so compare() expects
                    // no purifier there and leaves the spot to the natural rules.
                    String id = !keepPurifier && BasePlacer.isPurifier(state) ? "minecraft:air" : state;
                    plan.cells.put(pos.asLong(), id.equals("~air") ? id : States.rotate(id, site.rotation));
                    // Only "~air" is skipped, so an explicit "minecraft:air" cell still raises top
                    // and extends the band compare() scans.
                    if (!id.equals("~air")) {
                        plan.top[key] = Math.max(plan.top[key], y);
                    }
                });
        return plan;
    }

    static List<UpkeepJob.Fix> compare(ServerLevel level, BaseSite site, ChunkPlan plan) {
        List<UpkeepJob.Fix> fixes = new ArrayList<>();
        int cx = ChunkPos.getX(plan.chunk);
        int cz = ChunkPos.getZ(plan.chunk);
        // getChunkNow does not load chunks; an unloaded chunk yields no fixes on this pass.
        LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
        if (chunk == null) {
            return fixes;  // 区块未加载,跳过
        }
        init();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight() - 1;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int key = dx | dz << 4;
                byte role = plan.role[key];
                if (role == 0) {
                    continue;
                }
                int x = (cx << 4) + dx;
                int z = (cz << 4) + dz;
                int target;
                int from;
                int to;
                if ((role & PLANNED) != 0) {
                    target = plan.target[key];
                    from = target - BELOW;
                    // For target 64 and top 70 the band is y 61 to 84; a tall blueprint with top
                    // 100 stretches it to 100.
                    to = Math.max(plan.top[key], target + 20);  // 至少查到目标地面以上 20 格
                } else {
                    // Margin columns have no blueprint ground, so the real ground is scanned, and
                    // columns with no ground found are skipped.
                    target = scanGround(level, chunk, x, z);
                    if (target == Integer.MIN_VALUE) {
                        continue;
                    }
                    from = target - BELOW;
                    to = target + MARGIN_ABOVE;
                }
                // The band is clamped to the build height, so a target near the floor or the
                // ceiling cannot index outside the world.
                for (int y = Math.max(minY, from), yTop = Math.min(maxY, to); y <= yTop; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    // Positions with no cell or with "~air" fall through to the natural rules
                    // below.
                    String planned = (plan.role[key] & PLANNED) != 0 ? plan.cells.get(cursor.asLong()) : null;
                    UpkeepJob.Fix fix = null;
                    if (planned != null && !planned.equals("~air")) {
                        fix = planned(level, cursor, current, BasePlacer.state(level, planned),
                                (plan.role[key] & PERIMETER) != 0);
                    } else {
                        // At or below the target height counts as underground, where corrupted
                        // ground is reverted; above it growth is removed.
                        fix = natural(cursor, current, y <= target);
                    }
                    // 其余仍带覆盖层的方块,揭掉覆盖层
                    if (fix == null && !current.isAir()
                            && OvergrownLayerData.isCovered(chunk, cursor, current)) {
                        // Fallback when no other fix applies: strip the overgrown layer while
                        // keeping the block, at cost 0 and priority 5.
                        fix = new UpkeepJob.Fix(cursor.immutable(), UpkeepJob.FixKind.UNCOVER, current, current, 0,
                                5);
                    }
                    if (fix != null) {
                        fixes.add(fix);
                    }
                }
                if ((plan.role[key] & WIRE) != 0) {
                    // Wire is checked once per WIRE column, one block above the scanned ground.
                    UpkeepJob.Fix fix = wire(chunk, x, target, z);
                    if (fix != null) {
                        fixes.add(fix);
                    }
                }
            }
        }
        return fixes;
    }

    /** 蓝图格:腐化的一律修,缺失的按蓝图补回;外墙格优先级更高。 */
    @Nullable
    private static UpkeepJob.Fix planned(ServerLevel level, BlockPos pos, BlockState current, BlockState wanted,
                               boolean structural) {
        // Only the block is compared, so a matching block with different properties, such as
        // facing, needs no fix.
        if (current.getBlock() == wanted.getBlock()) {
            return null;
        }
        // Corrupted blocks are replaced at cost 0: priority 5 where the blueprint wants air, 4
        // otherwise.
        if (corrupted(current)) {
            return new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.RESTORE, wanted, current, 0,
                    wanted.isAir() ? 5 : 4);
        }
        // A differing block that is neither corrupted nor missing, such as something a player
        // placed, is left alone.
        if (wanted.isAir() || !missing(current)) {
            return null;
        }
        // Priorities used in this file: 2 for missing perimeter cells, 3 for other missing cells
        // and wire, 4 for corrupted blocks and reverted ground, 5 for clearing air cells, removals
        // and uncovering.
        if (structural) {
            return new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.RESTORE, wanted, current, cost(wanted), 2);
        }
        return new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.RESTORE, wanted, current, cost(wanted), 3);
    }

    /** 蓝图外或蓝图空气格:地下的腐化地面还原为原版,地上的腐化植物等清走。 */
    @Nullable
    private static UpkeepJob.Fix natural(BlockPos pos, BlockState current, boolean underground) {
        // Air and any block holding fluid are never touched by the natural rules.
        if (current.isAir() || !current.getFluidState().isEmpty()) {
            return null;
        }
        Block block = current.getBlock();
        Block seam = GROUND.get(block);
        if (seam != null) {
            // Corrupted ground above the target height is left as it is; only ground at or below
            // it is reverted to its vanilla block.
            return underground ? new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.REVERT, seam.defaultBlockState(),
                    current, 0, 4)
                    : null;
        }
        if (REMOVE.contains(block)) {
            // Growth at or below ground becomes dirt, so no hole opens in the ground; above ground
            // it is replaced by air.
            return underground
                    ? new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.REVERT, Blocks.DIRT.defaultBlockState(),
                            current, 0, 5)
                    : new UpkeepJob.Fix(pos.immutable(), UpkeepJob.FixKind.REMOVE, Blocks.AIR.defaultBlockState(),
                            current, 0, 5);
        }
        return null;
    }

    /** 铁丝网格:地面以上一格缺铁丝网就补,花费 1。 */
    @Nullable
    private static UpkeepJob.Fix wire(LevelChunk chunk, int x, int groundY, int z) {
        BlockPos pos = new BlockPos(x, groundY + 1, z);
        // 下方须是自然地面或可还原的腐化地面
        BlockState ground = chunk.getBlockState(pos.below());
        // Wire goes only on natural ground or on corrupted ground that GROUND can revert.
        if (!NATURAL_GROUND.contains(ground.getBlock()) && !GROUND.containsKey(ground.getBlock())) {
            return null;
        }
        BlockState current = chunk.getBlockState(pos);
        // No fix if wire is already there or the spot holds something that does not count as
        // missing.
        if (current.is(ModBlocks.BARBED_WIRE.get()) || !missing(current)) {
            return null;
        }
        return new UpkeepJob.Fix(pos, UpkeepJob.FixKind.RESTORE, ModBlocks.BARBED_WIRE.get().defaultBlockState(),
                current, 1, 3);
    }

    /** 从 WORLD_SURFACE 高度往下最多 64 格,找第一格实心地面;找不到返回 Integer.MIN_VALUE。 */
    static int scanGround(ServerLevel level, LevelChunk chunk, int wx, int wz) {
        // The & 15 gives chunk-local coordinates for negative world values too: wx = -1 gives 15.
        int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(wx, top, wz);
        // At most 65 levels are examined, from top down to top - 64 inclusive, but never below the
        // world floor.
        int bottom = Math.max(level.getMinBuildHeight(), top - 64);
        for (int y = top; y >= bottom; y--) {
            cursor.setY(y);
            BlockState state = chunk.getBlockState(cursor);
            if (state.isAir() || !state.getFluidState().isEmpty() || !state.blocksMotion()) {
                continue;
            }
            // Replaceable blocks, growth in REMOVE and leaves are skipped, so canopies and
            // overgrowth are not taken for ground.
            if (state.canBeReplaced() || REMOVE.contains(state.getBlock())
                    || state.is(BlockTags.LEAVES)) {
                continue;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 是否算腐化方块:带 {@link ModTags#CORRUPTED} 标签,且不在 KEEP 名单里,也不是矿石。
     */
    static boolean corrupted(BlockState state) {
        // corrupted() can be reached without compare(), so it fills the tables itself before
        // reading KEEP.
        init();
        if (state.isAir() || !state.is(ModTags.CORRUPTED) || KEEP.contains(state.getBlock())) {
            return false;
        }
        // 按描述 id 的 "_ore" 后缀排除矿石
        if (state.getBlock().getDescriptionId().endsWith("_ore")) {
            return false;
        }
        return true;
    }

    static boolean missing(BlockState state) {
        // Liquid blocks always count as missing; other replaceable blocks count only when they
        // hold no fluid.
        return state.isAir() || state.getBlock() instanceof LiquidBlock
                || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    /**
     * Turret and purifier repair costs come from design data; every other block costs 1.
     */
    static int cost(BlockState state) {
        if (state.is(ModBlocks.GUN_TURRET.get())) {
            return DesignData.defense().baseUpkeepDeviceRepair("turret");
        }
        if (state.is(ModBlocks.SPORE_PURIFIER.get())) {
            return DesignData.defense().baseUpkeepDeviceRepair("purifier");
        }
        return 1;
    }

    /** 执行时再核对一次现状。返回是否真动了。 */
    static boolean apply(ServerLevel level, BaseSite site, UpkeepJob.Fix fix) {
        BlockPos pos = fix.pos();
        // An unloaded chunk reports false, so the fix is not counted as done.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        // The block is compared, not the full state, matching how compare() recorded expected.
        if (current.getBlock() != fix.expected().getBlock()) {
            return false;  // 方块已变,不再照旧执行
        }
        // UNCOVER returns the result of uncover; REMOVE and REVERT always report true; RESTORE
        // falls through to the placement below.
        switch (fix.kind()) {
            case UNCOVER -> {
                return OvergrownLayerData.uncover(level, pos);
            }
            case REMOVE -> {
                // These flags sync the change to clients but do not notify neighbours and do not
                // recompute shapes.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                OvergrownLayerData.uncover(level, pos);
                return true;
            }
            case REVERT -> {
                place(level, pos, fix.state());
                OvergrownLayerData.uncover(level, pos);
                return true;
            }
            default -> { }
        }
        // 有方块实体就先取出库存,放好后再装回
        List<net.minecraft.world.item.ItemStack> inventory = current.hasBlockEntity()
                ? BaseWarehouse.drain(level, pos) : List.of();
        place(level, pos, fix.state());
        if (!inventory.isEmpty()) {
            BaseWarehouse.fill(level, pos, inventory);
        }
        // A restored terminal is bound to this site's id.
        if (level.getBlockEntity(pos) instanceof BaseTerminalBlockEntity terminal) {
            terminal.setSiteId(site.id);
        }
        OvergrownLayerData.uncover(level, pos);
        return true;
    }

    static void place(ServerLevel level, BlockPos pos, BlockState target) {
        // 会连接邻格的方块先按邻居算好形状
        if (connects(target)) {
            // UPDATE_KNOWN_SHAPE makes setBlock skip shape updates, so the connecting shape is
            // computed here before placing.
            target = Block.updateFromNeighbourShapes(target, level, pos);
        }
        level.setBlock(pos, target, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (connects(target)) {
            // 水平四邻中会连接的方块也重算形状
            for (Direction face : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = pos.relative(face);
                BlockState held = level.getBlockState(neighbor);
                if (connects(held)) {
                    BlockState shaped = Block.updateFromNeighbourShapes(held, level, neighbor);
                    // States are compared by reference, so only neighbours whose shape actually
                    // changed are written.
                    if (shaped != held) {
                        level.setBlock(neighbor, shaped, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
    }

    /** 随邻格变形的方块(栅栏、玻璃板、铁栏杆、墙等)。 */
    private static boolean connects(BlockState state) {
        return state.getBlock() instanceof CrossCollisionBlock
                || state.getBlock() instanceof WallBlock;
    }

    /**
     * Corrupted ground block to the vanilla block it reverts to.
     */
    private static final Map<Block, Block> GROUND = new HashMap<>();
    /**
     * Growth, corpses and covered log variants that upkeep clears from a base.
     */
    private static final Set<Block> REMOVE = new HashSet<>();
    /** 带腐化标签但不清除的方块。 */
    private static final Set<Block> KEEP = new HashSet<>();
    /**
     * Vanilla ground blocks that barbed wire may stand on.
     */
    private static final Set<Block> NATURAL_GROUND = new HashSet<>();
    /**
     * Set at the end of init(), so the tables are filled only once.
     */
    private static boolean ready;

    private static void init() {
        if (ready) {
            return;
        }
        // 腐化地面到原版方块的还原映射
        for (String[] pair : new String[][]{
                {"overgrown_grass_block", "minecraft:grass_block"},
                {"overgrown_dirt", "minecraft:dirt"},
                {"overgrown_gravel", "minecraft:gravel"},
                {"overgrown_sand", "minecraft:sand"},
                {"overgrown_stone", "minecraft:stone"},
                {"overgrown_deepslate", "minecraft:deepslate"},
                {"overgrown_andesite", "minecraft:andesite"},
                {"overgrown_diorite", "minecraft:diorite"},
                {"overgrown_granite", "minecraft:granite"},
                {"overgrown_cobblestone", "minecraft:cobblestone"},
                {"overgrown_cobbled_deepslate", "minecraft:cobbled_deepslate"},
                {"overgrown_mud", "minecraft:mud"},
                {"overgrown_block", "minecraft:dirt"},
                {"glowing_mycelium", "minecraft:dirt"},
        }) {
            Block fungal = mod(pair[0]);
            Block original = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(pair[1]));
            // Unregistered ids resolve to air in the block registry, so pairs with a missing block
            // on either side are skipped.
            if (fungal != Blocks.AIR && original != Blocks.AIR) {
                GROUND.put(fungal, original);
            }
        }
        // 基地范围内要清走的方块
        for (String id : new String[]{
                "overgrown_growth", "overgrown_bush", "overgrown_sapling", "giant_overgrown_sapling",
                "overgrown_spore_bloom", "overgrown_zenmai", "undeveloped_bush",
                "large_undeveloped_fruit",
                "overgrown_creeping_vine", "overgrown_shelf_lichen", "overgrown_thorn_vine",
                "overgrown_weeping_tendril", "overgrown_drip_moss", "overgrown_spore_tendril",
                "overgrown_tall_fern", "overgrown_spore_reed", "overgrown_curled_fern",
                "overgrown_moss_layer", "overgrown_glow_vines", "overgrown_glow_vines_plant",
                "overgrown_liana", "overgrown_log", "overgrown_wood", "overgrown_trunk_block",
                "overgrown_leaves", "overgrown_swamp_log", "overgrown_swamp_wood",
                "overgrown_swamp_leaves", "giant_overgrown_log", "giant_overgrown_cambium",
                "hardened_giant_trunk",
                "overgrown_cow_corpse", "overgrown_pig_corpse", "overgrown_sheep_corpse",
                "overgrown_creeper_corpse", "overgrown_spider_corpse", "overgrown_villager_corpse",
                "overgrown_zombie_corpse", "overgrown_baby_zombie_corpse", "overgrown_skeleton_corpse",
                "overgrown_enderman_corpse", "overgrown_chicken_corpse", "overgrown_piglin_corpse",
                "overgrown_piglin_brute_corpse", "overgrown_zombified_piglin_corpse",
                "overgrown_wither_skeleton_corpse", "overgrown_hoglin_corpse",
                "overgrown_zoglin_corpse", "overgrown_strider_corpse", "overgrown_iron_golem_corpse",
                "overgrown_warden_corpse",
                "fungal_pillar", "fungal_cap", "cave_spore_sac", "cave_moss_clump",
                "overgrown_mud_slab",
        }) {
            Block block = mod(id);
            if (block != Blocks.AIR) {
                REMOVE.add(block);
            }
        }
        // 覆盖变体:原木类清走,石类与砂岩类还原为原版方块
        for (CoveredBlocks.Entry entry : CoveredBlocks.entries()) {
            BlockState vanilla = entry.vanilla().defaultBlockState();
            if (vanilla.is(BlockTags.LOGS)) {
                REMOVE.add(entry.block().get());
            } else if (vanilla.is(BlockTags.BASE_STONE_OVERWORLD)
                    || vanilla.is(Blocks.SANDSTONE) || vanilla.is(Blocks.RED_SANDSTONE)) {
                GROUND.put(entry.block().get(), entry.vanilla());
            }
        }
        for (String id : new String[]{"organ_node", "organ_vine", "spore_gland", "ley_vein",
                "overgrown_husk", "energy_crystal", "overgrown_end_portal_frame"}) {
            Block block = mod(id);
            if (block != Blocks.AIR) {
                KEEP.add(block);
            }
        }
        NATURAL_GROUND.addAll(java.util.List.of(
                net.minecraft.world.level.block.Blocks.GRASS_BLOCK,
                net.minecraft.world.level.block.Blocks.DIRT,
                net.minecraft.world.level.block.Blocks.COARSE_DIRT,
                net.minecraft.world.level.block.Blocks.PODZOL,
                net.minecraft.world.level.block.Blocks.DIRT_PATH,
                net.minecraft.world.level.block.Blocks.GRAVEL,
                net.minecraft.world.level.block.Blocks.SAND,
                net.minecraft.world.level.block.Blocks.RED_SAND,
                net.minecraft.world.level.block.Blocks.STONE,
                net.minecraft.world.level.block.Blocks.MUD,
                net.minecraft.world.level.block.Blocks.SNOW_BLOCK,
                net.minecraft.world.level.block.Blocks.MOSS_BLOCK));
        ready = true;
    }

    private static Block mod(String path) {
        // Looks up a block in this mod's namespace by path.
        return BuiltInRegistries.BLOCK.get(OvergrownVegetation.id(path));
    }

    private BaseRepair() {
    }
}
