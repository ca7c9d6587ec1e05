/*
 * Sorts blocks from this mod into plant, tree and ground kinds using lookup sets filled once from
 * registry ids, turns corrupted blocks back into vanilla ones, and runs a flamethrower spray. The
 * static sets are shared by every lookup; each public entry point calls init first so that the
 * sets are filled before anything reads them. Chunk cleaning walks each column downward, calling
 * kind and convert on each cell. The spray casts nine rays through flameRay, which ignites light
 * plants and splashes fire around bushes and solid blocks. It then uses each ray's stopping
 * distance to choose which entities catch fire, and uses the centre ray's distance to size the
 * particle cone.
 */
package com.veltera.overgrownvegetation.purify;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.ally.SoldierEntity;
import com.veltera.overgrownvegetation.block.OvergrownContainers;
import com.veltera.overgrownvegetation.block.OvergrownDoorBlock;
import com.veltera.overgrownvegetation.block.OvergrownHuskBlockEntity;
import com.veltera.overgrownvegetation.corruption.CorruptionDropSuppressor;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.corruption.pushback.TreeBurn;
import com.veltera.overgrownvegetation.covered.CoveredBlocks;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.Npc;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Burning {

    /**
     * Result of kind(); TREE is tested before PLANT and GROUND, and any block matched by none of
     * them is NONE.
     */
    public enum Kind {
        /** 不是模组腐化物。 */
        NONE,
        /** 模组地被植物：整格移除。 */
        PLANT,
        /** 模组自己的木头和叶子。 */
        TREE,
        /** 模组地面及覆盖物：恢复为原版或烧成焦土。 */
        GROUND
    }

    // 中心射线及其周围的偏移射线（右向、下向的偏移量）
    private static final double[][] RAYS = {
            {0, 0},
            {0.10, 0}, {-0.10, 0}, {0, 0.10}, {0, -0.10},
            {0.07, 0.07}, {-0.07, 0.07}, {0.07, -0.07}, {-0.07, -0.07}
    };
    /**
     * Samples along a ray are half a block apart, starting at 0.75, so a range of 5 checks 0.75,
     * 1.25 and so on up to 4.75, nine samples in all.
     */
    private static final double STEP = 0.5;
    /**
     * Each entity hit by a spray is set on fire for this many seconds and takes FLAME_DAMAGE once,
     * no matter how many rays cross it.
     */
    private static final float IGNITE_SECONDS = 5f;
    private static final float FLAME_DAMAGE = 2f;
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Each entity's box is grown by this much before ray tests, and the entity search box around
     * the centre ray is grown by five times this, which is 2.5 blocks.
     */
    private static final double FLAME_WIDTH = 0.5;

    /**
     * The last four ids also appear in WOOD_BUILDING_IDS, so those blocks count as PLANT for
     * kind(), but cleanChunk does not remove them.
     */
    private static final String[] PLANT_IDS = {
            "overgrown_growth", "overgrown_bush", "overgrown_sapling",
            "giant_overgrown_sapling", "overgrown_spore_bloom", "overgrown_zenmai",
            "undeveloped_bush", "large_undeveloped_fruit", "overgrown_creeping_vine",
            "overgrown_shelf_lichen", "overgrown_thorn_vine", "overgrown_weeping_tendril",
            "overgrown_drip_moss", "overgrown_spore_tendril", "overgrown_tall_fern",
            "overgrown_spore_reed", "overgrown_curled_fern", "overgrown_moss_layer",
            "overgrown_glow_vines", "overgrown_glow_vines_plant", "overgrown_liana",
            "overgrown_lily", "overgrown_water_grass", "overgrown_tall_water_grass",
            "overgrown_water_column", "overgrown_water_column_flower",
            "overgrown_water_moss_layer", "overgrown_water_ceiling_growth",
            "overgrown_cow_corpse", "overgrown_pig_corpse", "overgrown_sheep_corpse",
            "overgrown_creeper_corpse", "overgrown_spider_corpse", "overgrown_villager_corpse",
            "overgrown_zombie_corpse", "overgrown_baby_zombie_corpse", "overgrown_skeleton_corpse",
            "overgrown_enderman_corpse", "overgrown_chicken_corpse", "overgrown_piglin_corpse",
            "overgrown_piglin_brute_corpse", "overgrown_zombified_piglin_corpse",
            "overgrown_wither_skeleton_corpse", "overgrown_hoglin_corpse",
            "overgrown_zoglin_corpse", "overgrown_strider_corpse",
            "overgrown_iron_golem_corpse", "overgrown_warden_corpse",
            "cave_spore_sac", "cave_moss_clump",
            "organ_node", "organ_vine",
            "spore_gland",
            "overgrown_planks", "overgrown_stairs", "overgrown_slab", "overgrown_fence"
    };
    /**
     * Every id here is classed as TREE by kind(); the giant ids below are a subset of this list.
     */
    private static final String[] WOOD_IDS = {
            "overgrown_log", "overgrown_wood", "overgrown_trunk_block",
            "overgrown_swamp_log", "overgrown_swamp_wood", "fungal_pillar", "glowing_mycelium",
            "giant_overgrown_log", "giant_overgrown_cambium", "hardened_giant_trunk"
    };
    private static final String[] LEAF_IDS = {
            "overgrown_leaves", "overgrown_swamp_leaves", "fungal_cap"
    };
    private static final String[] GIANT_IDS = {
            "giant_overgrown_log", "giant_overgrown_cambium", "hardened_giant_trunk"
    };
    /**
     * Full ground blocks that convert() turns into burnt soil, or into their vanilla counterpart
     * when not burnt.
     */
    private static final String[] SCORCH_IDS = {
            "overgrown_block", "overgrown_grass_block", "overgrown_mud",
            "overgrown_dirt", "overgrown_gravel"
    };
    /**
     * Ground slabs: a double slab becomes a full block and a single slab becomes air in convert().
     */
    private static final String[] SCORCH_SLAB_IDS = {
            "overgrown_block_slab", "overgrown_mud_slab"
    };
    private static final String[] WOOD_BUILDING_IDS = {
            "overgrown_planks", "overgrown_stairs", "overgrown_slab", "overgrown_fence"
    };
    private static final String[] BUSH_IDS = {"overgrown_bush"};

    /**
     * These sets are filled only by build() and are read without locking once ready is true.
     */
    private static final Set<Block> PLANTS = new HashSet<>();
    private static final Set<Block> WOOD_BUILDING = new HashSet<>();
    private static final Set<Block> BUSHES = new HashSet<>();
    private static final Set<Block> WOOD = new HashSet<>();
    private static final Set<Block> LEAVES = new HashSet<>();
    private static final Set<Block> GIANT = new HashSet<>();
    private static final Set<Block> SCORCH = new HashSet<>();
    private static final Set<Block> SCORCH_SLABS = new HashSet<>();
    /**
     * Cache from a block to its vanilla counterpart, with AIR stored for "none" so that misses are
     * not looked up again; it has no locking of its own.
     */
    private static final Map<Block, Block> ORIGINAL = new IdentityHashMap<>();
    /**
     * Volatile so that a thread which sees true also sees the sets that build() filled before
     * setting it.
     */
    private static volatile boolean ready;

    /**
     * Synchronized with a second check of ready, so that concurrent first callers fill the sets
     * only once; ready is set last, after every set is complete.
     */
    private static synchronized void build() {
        if (ready) return;
        add(PLANTS, PLANT_IDS);
        add(WOOD, WOOD_IDS);
        add(LEAVES, LEAF_IDS);
        add(GIANT, GIANT_IDS);
        add(SCORCH, SCORCH_IDS);
        add(SCORCH_SLABS, SCORCH_SLAB_IDS);
        add(WOOD_BUILDING, WOOD_BUILDING_IDS);
        add(BUSHES, BUSH_IDS);
        ready = true;
    }

    /**
     * Ids that resolve to air are left out, so a block that is not registered never enters a set.
     */
    private static void add(Set<Block> set, String[] ids) {
        for (String id : ids) {
            Block block = mod(id);
            if (block != Blocks.AIR) set.add(block);
        }
    }

    /**
     * Looks the id up in the mod's own namespace through OvergrownVegetation.id.
     */
    private static Block mod(String id) {
        return BuiltInRegistries.BLOCK.get(OvergrownVegetation.id(id));
    }

    /**
     * Cheap volatile check; it takes the lock in build() only while the sets are still empty.
     */
    private static void init() {
        if (!ready) build();
    }

    /**
     * Order sets the priority: wood or leaves give TREE before the plant set is checked. The
     * GROUND test calls original(), which also fills its cache as a side effect.
     */
    public static Kind kind(BlockState state) {
        init();
        Block block = state.getBlock();
        if (WOOD.contains(block) || LEAVES.contains(block)) return Kind.TREE;
        if (PLANTS.contains(block)) return Kind.PLANT;
        // 模组地面、外壳、带 OVERGROWTH 的容器、熄灭的火把、覆盖件以及能还原为原版的腐化块都算地面
        if (SCORCH.contains(block) || SCORCH_SLABS.contains(block)
                || block == ModBlocks.OVERGROWN_HUSK.get()
                || state.hasProperty(OvergrownContainers.OVERGROWTH)
                || block == CoveredBlocks.EXTINGUISHED_TORCH.get()
                || block == CoveredBlocks.EXTINGUISHED_WALL_TORCH.get()
                || CoveredBlocks.vanillaOf(block) != null
                || original(state) != null) return Kind.GROUND;
        return Kind.NONE;
    }

    /** 放火桌的"地"判定：模组地面与腐化墙算地；植物、木头、叶子不算；
     *  其余 overgrown_ 前缀的方块在去掉前缀后有对应原版方块时算地（下界岩与岩浆块除外）。 */
    static boolean isGroundForFireTable(net.minecraft.world.level.block.Block block,
                                        net.minecraft.resources.ResourceLocation id) {
        // Sets are checked before the name: a ground block such as overgrown_dirt is ground at
        // once, and plants, wood and leaves are rejected even when their name has the prefix.
        init();
        if (SCORCH.contains(block) || SCORCH_SLABS.contains(block)
                || block == ModBlocks.OVERGROWN_WALL.get())
            return true;
        if (PLANTS.contains(block) || WOOD.contains(block) || LEAVES.contains(block)) return false;
        // Only the path is checked for the prefix, so a block from another namespace with this
        // prefix also goes on to the vanilla lookup.
        if (!id.getPath().startsWith("overgrown_")) return false;
        String bare = id.getPath().substring("overgrown_".length());
        if (bare.equals("netherrack") || bare.equals("magma_block")) return false;
        // With an id such as overgrown_stone, the bare path stone is looked up in the minecraft
        // namespace, and the result depends only on whether that block exists there.
        return BuiltInRegistries.BLOCK.containsKey(net.minecraft.resources.ResourceLocation.withDefaultNamespace(bare));
    }

    /**
     * Only overgrown_bush is in this set; flameRay stops at these blocks and splashes fire around
     * them.
     */
    static boolean isBush(BlockState state) {
        init();
        return BUSHES.contains(state.getBlock());
    }

    // 覆盖件、外壳与熄灭的火把
    public static boolean isCoveredFamily(BlockState state) {
        // Needs no init, since it reads no lookup sets.
        Block block = state.getBlock();
        return CoveredBlocks.vanillaOf(block) != null
                || block == ModBlocks.OVERGROWN_HUSK.get()
                || block == CoveredBlocks.EXTINGUISHED_TORCH.get()
                || block == CoveredBlocks.EXTINGUISHED_WALL_TORCH.get();
    }

    /**
     * Both return the shared sets' membership; they are filled on first use.
     */
    public static boolean isModWood(BlockState state) { init(); return WOOD.contains(state.getBlock()); }
    public static boolean isModLeaf(BlockState state) { init(); return LEAVES.contains(state.getBlock()); }

    public static boolean isGiant(BlockState state) {
        init();
        return GIANT.contains(state.getBlock());
    }

    /**
     * These return the live shared sets, so any change a caller makes also changes what kind()
     * reports.
     */
    static Set<Block> plants() { init(); return PLANTS; }

    static Set<Block> wood() { init(); return WOOD; }

    static Set<Block> leaves() { init(); return LEAVES; }

    // 模组地面方块与地面台阶会被烧焦
    public static boolean scorches(BlockState state) {
        // True for full ground blocks and for ground slabs, whatever the slab's type.
        init();
        return SCORCH.contains(state.getBlock()) || SCORCH_SLABS.contains(state.getBlock());
    }

    // 反推模组腐化块对应的原版块；没有对应时返回空。结果按方块缓存。
    @Nullable
    public static Block original(BlockState state) {
        // On a miss, a wall maps to a cobblestone wall. Any other block needs the mod namespace,
        // the overgrown_ prefix and the CORRUPTED tag; for example overgrown_stone_bricks maps to
        // minecraft:stone_bricks if that block exists, and otherwise to AIR.
        Block block = state.getBlock();
        Block original = ORIGINAL.get(block);
        if (original == null) {
            original = Blocks.AIR;
            net.minecraft.resources.ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
            if (block == ModBlocks.OVERGROWN_WALL.get()) {
                original = Blocks.COBBLESTONE_WALL;
            } else if (key.getNamespace().equals("overgrown_vegetation")
                        && key.getPath().startsWith("overgrown_")
                        && state.is(ModTags.CORRUPTED)) {
                original = BuiltInRegistries.BLOCK.getOptional(
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                                key.getPath().substring("overgrown_".length())))
                        .orElse(Blocks.AIR);
            }
            // The result is cached per block from whichever state arrived first, which holds
            // because the tag test is per block.
            ORIGINAL.put(block, original);
        }
        return original == Blocks.AIR ? null : original;
    }

    /**
     * Air never counts as covered, even where the layer data still marks the cell.
     */
    static boolean isLayerCovered(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir() && OvergrownLayerData.isCovered(level, pos);
    }

    private static BlockState burntSoil() {
        return PurifyRegistry.BURNT_SOIL.get().defaultBlockState();
    }

    /**
     * Returns true only if a block changed or a layer was cleared. Air and any cell holding fluid
     * are skipped. The burnt flag matters only for ground blocks: with burnt false,
     * overgrown_grass_block becomes grass_block if that block exists, and dirt otherwise.
     */
    public static boolean convert(ServerLevel level, BlockPos pos, boolean burnt) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || !state.getFluidState().isEmpty()) return false;
        init();
        Block block = state.getBlock();
        BlockState replacement = null;
        if (SCORCH.contains(block)) {
            Block vanilla = original(state);
            replacement = burnt ? burntSoil()
                    : (vanilla != null ? vanilla.defaultBlockState() : Blocks.DIRT.defaultBlockState());
        } else if (SCORCH_SLABS.contains(block)) {
            boolean full = state.hasProperty(net.minecraft.world.level.block.SlabBlock.TYPE)
                    && state.getValue(net.minecraft.world.level.block.SlabBlock.TYPE)
                    == net.minecraft.world.level.block.state.properties.SlabType.DOUBLE;
            // A single slab is removed outright, whichever way burnt is set.
            replacement = full ? (burnt ? burntSoil() : Blocks.DIRT.defaultBlockState())
                    : Blocks.AIR.defaultBlockState();
        } else if (block == ModBlocks.OVERGROWN_HUSK.get()) {
            return restoreHusk(level, pos);
        } else if (state.hasProperty(OvergrownContainers.OVERGROWTH)) {
            // A container already at zero overgrowth reports no change. Doors are updated through
            // both halves so that the two halves never disagree.
            if (state.getValue(OvergrownContainers.OVERGROWTH) <= 0) return false;   // 已经没有腐化
            if (block instanceof OvergrownDoorBlock) {
                OvergrownDoorBlock.setBothHalves(level, pos, state, 0);
            } else {
                OvergrownContainers.setSingle(level, pos, state, 0);
            }
            return true;
        } else if (block == CoveredBlocks.EXTINGUISHED_TORCH.get()) {
            replacement = Blocks.TORCH.defaultBlockState();
        } else if (block == CoveredBlocks.EXTINGUISHED_WALL_TORCH.get()) {
            // Properties are copied so that the torch keeps the wall it faces.
            replacement = CorruptionRegistry.copyMatchingProperties(state, Blocks.WALL_TORCH.defaultBlockState());
        } else if (CoveredBlocks.vanillaOf(block) != null) {
            replacement = CoveredBlocks.vanillaState(state);
        } else {
            // Last case: any other corrupted block with a vanilla counterpart keeps every property
            // the two blocks share.
            Block original = original(state);
            if (original != null) replacement = CorruptionRegistry.copyMatchingProperties(state, original.defaultBlockState());
        }
        // No replacement was found, so the block itself stays and only the overgrown layer on this
        // cell can be cleared.
        if (replacement == null) {
            // 方块本身不变，只清掉这一格的腐化层
            if (OvergrownLayerData.isCovered(level, pos)) {
                OvergrownLayerData.uncover(level, pos);
                return true;
            }
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, replacement, 3);
        return true;
    }

    // 空气或可燃的轻型植物才能放火
    static boolean canHoldFire(ServerLevel level, BlockPos pos, BlockState state) {
        // Air is always eligible; fireFor still checks whether the fire can survive there.
        return state.isAir() || isLightPlant(level, pos, state);
    }

    // 不阻挡移动、不含流体、不属于树的模组植物，或可燃的非模组方块
    static boolean isLightPlant(ServerLevel level, BlockPos pos, BlockState state) {
        // Blocks that stop movement, cells with fluid, and tree blocks are rejected before the
        // kind is checked. A block that is not from this mod counts only if it is flammable from
        // above.
        if (state.blocksMotion() || !state.getFluidState().isEmpty() || TreeBurn.isTreeBlock(state)) return false;
        Kind kind = kind(state);
        return kind == Kind.PLANT
                || (kind == Kind.NONE && state.isFlammable(level, pos, Direction.UP));
    }

    /**
     * Returns false without touching the world when fireFor finds no valid fire for the cell.
     */
    public static boolean ignite(ServerLevel level, BlockPos pos) {
        BlockState fire = fireFor(level, pos);
        if (fire == null) return false;
        level.setBlock(pos, fire, 3);
        return true;
    }

    private static @Nullable BlockState fireFor(ServerLevel level, BlockPos pos) {
        BlockState original = level.getBlockState(pos);
        // Cells already on fire are skipped so that they are not replaced again.
        // BaseFireBlock.getState picks the fire variant for the spot, and canSurvive rejects spots
        // where it would go out at once.
        if (original.is(BlockTags.FIRE) || !canHoldFire(level, pos, original)) return null;
        BlockState fire = BaseFireBlock.getState(level, pos);
        return fire.canSurvive(level, pos) ? fire : null;
    }

    // 从每一列的地表向下清理腐化物，返回改动的方块数
    public static int cleanChunk(ServerLevel level, LevelChunk chunk) {
        init();
        int[] affected = {0};
        ChunkPos cp = chunk.getPos();
        CorruptionDropSuppressor.run(() -> {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // 每列最多处理 6 个非空气方块、向下 96 格
                    int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                    int plants = 0;
                    int steps = 0;
                    // Air cells and tree blocks use up the 96-step budget but not the six-block
                    // limit. Tree blocks go to TreeBurn.removeQuietly and add its count to the
                    // total.
                    while (y >= level.getMinBuildHeight() && plants < 6 && steps < 96) {
                        pos.set(cp.getMinBlockX() + x, y, cp.getMinBlockZ() + z);
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()) {
                            y--;
                            steps++;
                            continue;
                        }
                        // 遇到流体就停止这一列
                        if (!state.getFluidState().isEmpty()) break;
                        if (TreeBurn.isTreeBlock(state)) {
                            affected[0] += TreeBurn.removeQuietly(level, pos.immutable());
                            y--;
                            steps++;
                            continue;
                        }
                        plants++;
                        Kind kind = kind(state);
                        BlockState next = null;
                        // 活木建材不按植物移除
                        if (kind == Kind.PLANT && !WOOD_BUILDING.contains(state.getBlock())) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                            next = Blocks.AIR.defaultBlockState();
                            affected[0]++;
                        } else {
                            // Ground blocks, and any block under an overgrown layer, are converted
                            // in place; next is read back because convert may have changed or
                            // removed the block.
                            if (kind == Kind.GROUND || isLayerCovered(level, pos, state)) {
                                if (convert(level, pos.immutable(), false)) affected[0]++;
                                next = level.getBlockState(pos);
                            }
                        }
                        // Uses the state after any change. For example, a single ground slab
                        // becomes air and lets the walk go on down, while overgrown dirt turned to
                        // dirt blocks movement and ends the column.
                        if ((next != null ? next : state).blocksMotion()) break;   // 实心方块挡住下方
                        y--;
                        steps++;
                    }
                }
            }
        });
        return affected[0];
    }

    /**
     * The husk puts back the block it stored, or air if it stored nothing; without a husk block
     * entity nothing changes and the result is false.
     */
    private static boolean restoreHusk(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof OvergrownHuskBlockEntity husk) {
            BlockState stored = husk.releaseMimic();
            level.setBlock(pos, stored.isAir() ? Blocks.AIR.defaultBlockState() : stored, 3);
            return true;
        }
        return false;
    }

    // 沿一条射线前进：点燃经过的轻型植物，碰到灌木或实心方块时在周围溅火并停下；返回射线长度
    static double flameRay(ServerLevel level, Vec3 eye, Vec3 ray, double range,
                           LongOpenHashSet ignitedBushes, LongOpenHashSet soakedBushes) {
        // Starts 0.75 ahead of the eye. lastTouched skips repeat samples in the same block.
        // ignitedBushes records every cell any ray has visited, so fresh is true only on the first
        // visit and each cell is ignited or splashed at most once per spray. The return value is
        // the distance where the ray stopped, or range if it ran to the end.
        BlockPos lastTouched = null;
        for (double d = 0.75; d <= range; d += STEP) {
            BlockPos at = BlockPos.containing(eye.add(ray.scale(d)));
            if (at.equals(lastTouched)) continue;
            // A cell already soaked by a splash stops later rays without doing anything more.
            if (soakedBushes.contains(at.asLong())) return d;
            BlockState state = level.getBlockState(at);
            // Fluid ends the ray before the cell is recorded, so water is never counted as
            // visited.
            if (!state.getFluidState().isEmpty()) return d;     // 流体截断
            boolean fresh = ignitedBushes.add(at.asLong());
            if (state.isAir() || state.is(BlockTags.FIRE)) {
                lastTouched = at;
            } else if (isLightPlant(level, at, state)) {
                // A bush stops the ray even when another ray already splashed it.
                if (isBush(state)) {
                    if (fresh) splashBush(level, at, soakedBushes);
                    return d;
                }
                if (fresh) ignite(level, at);
                lastTouched = at;
            } else if (state.blocksMotion() || TreeBurn.isTreeBlock(state)) {
                if (fresh) splashBush(level, at, soakedBushes);
                return d;
            } else {
                lastTouched = at;
            }
        }
        return range;
    }

    private static void splashBush(ServerLevel level, BlockPos center, LongOpenHashSet soakedBushes) {
        // 先算出 3x3x3 范围内每一格的火焰状态，再统一放置
        List<BlockPos> ignited = new ArrayList<>(27);
        List<BlockState> fires = new ArrayList<>(27);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    BlockPos at = center.offset(x, y, z);
                    BlockState fire = fireFor(level, at);
                    if (fire != null) {
                        ignited.add(at);
                        fires.add(fire);
                        if (isBush(level.getBlockState(at))) soakedBushes.add(at.asLong());
                    }
                }
        for (int i = 0; i < ignited.size(); i++) {
            level.setBlock(ignited.get(i), fires.get(i), 3);
        }
    }

    // 向视线方向喷火：点燃沿途植物，可选地点燃并伤害射线命中的生物
    public static void spray(ServerLevel level, LivingEntity player, double range, boolean hurtEntities) {
        // Builds two axes perpendicular to aim from cross products with the world up vector. When
        // aim is nearly vertical the cross product is close to zero, so +X is used instead. Each
        // RAYS entry tilts aim along these axes; an offset of 0.10 turns the ray by about 5.7
        // degrees.
        Vec3 eye = player.getEyePosition();
        Vec3 aim = player.getLookAngle().normalize();
        Vec3 cross = aim.cross(new Vec3(0, 1, 0));
        Vec3 righty = cross.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : cross.normalize();
        Vec3 down = righty.cross(aim).normalize();
        LongOpenHashSet ignitedBushes = new LongOpenHashSet();
        LongOpenHashSet soakedBushes = new LongOpenHashSet();
        double[] samples = new double[RAYS.length];
        Vec3[] rays = new Vec3[RAYS.length];
        // Only block changes run inside the suppressor; entity damage and particles run after it,
        // using the stored ray directions and stopping distances.
        CorruptionDropSuppressor.run(() -> {
            for (int i = 0; i < RAYS.length; i++) {
                rays[i] = aim.add(righty.scale(RAYS[i][0])).add(down.scale(RAYS[i][1])).normalize();
                samples[i] = flameRay(level, eye, rays[i], range, ignitedBushes, soakedBushes);
            }
        });
        if (hurtEntities) {
            igniteAlongRays(level, player, eye, rays, samples, range);
        }
        flameParticles(level, eye, aim, samples[0]);
    }

    private static void igniteAlongRays(ServerLevel level, LivingEntity player, Vec3 eye,
                                        Vec3[] rays, double[] samples, double range) {
        // The search box spans the centre ray at full range, grown by 2.5 blocks, so the tilted
        // side rays stay inside it.
        AABB scan = new AABB(eye, eye.add(rays[0].scale(range))).inflate(FLAME_WIDTH * 5);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, scan,
                living -> canBurn(player, living))) {
            AABB body = entity.getBoundingBox().inflate(FLAME_WIDTH);
            boolean hit = false;
            for (int i = 0; i < rays.length && !hit; i++) {
                // Each segment is cut at that ray's stopping distance, so a wall protects entities
                // behind it. An entity whose box holds the eye counts as hit whichever way the
                // rays point.
                hit = body.contains(eye) || body.clip(eye, eye.add(rays[i].scale(samples[i]))).isPresent();
            }
            if (!hit) continue;
            entity.igniteForSeconds(IGNITE_SECONDS);
            entity.hurt(level.damageSources().inFire(), FLAME_DAMAGE);
        }
    }

    static boolean canBurn(LivingEntity player, LivingEntity entity) {
        // Spares the user, dead entities, players, soldiers, NPCs and tamed animals.
        return entity != player
                && entity.isAlive()
                && !(entity instanceof Player)
                && !(entity instanceof SoldierEntity)
                && !(entity instanceof Npc)
                && !(entity instanceof TamableAnimal animal && animal.isTame());
    }

    // 在视线前方画一段渐粗的火焰锥，末端加烟
    private static void flameParticles(ServerLevel level, Vec3 eye, Vec3 ray, double length) {
        // The cone starts 0.8 ahead of the eye and 0.25 below it. For a length of 4.75 there are
        // ceil(4.75/1.2) = 4 puffs spread over 3.95 blocks, at about 0.49, 1.48, 2.47 and 3.46,
        // with spread growing from about 0.08 to 0.26. Smoke appears only at the last puff.
        Vec3 head = eye.add(ray.scale(0.8)).add(0, -0.25, 0);
        int puffs = Math.max(2, (int) Math.ceil(length / 1.2));
        for (int i = 0; i < puffs; i++) {
            double d = ((i + 0.5) / puffs) * Math.max(1.0, length - 0.8);
            Vec3 at = head.add(ray.scale(d));
            double spread = 0.05 + 0.06 * d;
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 2, spread, spread, spread, 0.01);
            if (i == puffs - 1) level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 2, spread, spread, spread, 0.01);
        }
    }

    /**
     * Only static members; the class is never instantiated.
     */
    private Burning() {}
}
