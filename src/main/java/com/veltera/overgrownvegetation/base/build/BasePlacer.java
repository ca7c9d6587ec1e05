/*
 * Writes a base's planned blocks into the world one chunk at a time. emitChunk turns the chunk's
 * block bounds into a site-local rectangle and asks the site's emitter for the blocks in it. Any
 * block whose world position falls outside the chunk or the build height is dropped, so each chunk
 * writes only its own blocks. Ground heights come from Natural, which scans real block states down
 * from a heightmap and caches each column. After placing, terminals get the site id and turrets
 * and purifier devices get starting stock. placePurifiers repeats the emission but keeps only
 * purifier blocks.
 */
package com.veltera.overgrownvegetation.base.build;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.base.BaseBlocks;
import com.veltera.overgrownvegetation.base.BaseTerminalBlockEntity;
import com.veltera.overgrownvegetation.base.plan.BaseEmitter;
import com.veltera.overgrownvegetation.base.plan.Facing;
import com.veltera.overgrownvegetation.base.plan.Pal;
import com.veltera.overgrownvegetation.base.plan.Plot;
import com.veltera.overgrownvegetation.base.plan.States;
import com.veltera.overgrownvegetation.block.GunTurretBlockEntity;
import com.veltera.overgrownvegetation.block.SporeDeviceBlockEntity;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 基地の設計図をレベルへチャンク単位で書き込む。
 */
public final class BasePlacer {

    /** 2 (クライアントへ通知) | 16 (隣接ブロックの形状更新を省く)。 */
    public static final int FLAGS = 2 | 16;

    /**
     * Parsed states keyed by their text, shared across levels and threads. Text that fails to
     * parse is stored as air, so the warning is logged once and the block is then placed as air.
     */
    private static final Map<String, BlockState> STATES = new ConcurrentHashMap<>();

    /** 生成中のチャンクで、高さマップより上から地面の走査を始める幅。 */
    private static final int GEN_SCAN_ABOVE = 40;

    public static BlockState state(LevelAccessor level, String text) {
        // The block registry is looked up from whichever level first asks for a given text.
        return STATES.computeIfAbsent(text, t -> {
            try {
                return BlockStateParser
                        .parseForBlock(level.registryAccess().lookupOrThrow(Registries.BLOCK), t, false)
                        .blockState();
            } catch (CommandSyntaxException e) {
                OvergrownVegetation.LOGGER.warn("基地の設計図のブロックが読めない: {} ({})", t, e.getMessage());
                return Blocks.AIR.defaultBlockState();
            }
        });
    }

    /** 基地の設置で取り除いてよいブロックか。液体を含むものは残す。 */
    public static boolean softClearable(BlockState s) {
        // Anything holding a fluid, including waterlogged blocks, is kept before any other test
        // runs, so waterlogged leaves stay too.
        if (!s.getFluidState().isEmpty()) {
            return false;
        }
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES)
                || !s.blocksMotion() || s.is(Blocks.BAMBOO) || s.is(Blocks.CACTUS)
                || s.is(Blocks.SNOW_BLOCK) || s.is(BlockTags.SNOW);
    }

    /** 読み込み済みのチャンクへ置く。書き込んだブロック数を返す。 */
    public static int placeChunk(
            ServerLevel level, BaseSite site, int def, ChunkPos chunk,
            BaseEmitter.ColumnFilter passable, Predicate<Plot> slopeTouches) {
        // Loaded chunks read ground from the WORLD_SURFACE heightmap with no extra scan height,
        // and the caller's column and slope filters apply.
        return emitChunk(level, site, def, chunk,
                new Natural(level, site, Heightmap.Types.WORLD_SURFACE, 0),
                passable, slopeTouches);
    }

    /** 地形生成中のチャンクへ置く。生成用の高さマップから地面を読む。 */
    public static int placeGenerated(WorldGenLevel level, BaseSite site, ChunkPos chunk) {
        // During generation the site's own level is the design level, every column and slope is
        // accepted, and ground scans start GEN_SCAN_ABOVE blocks above the generation heightmap.
        int def = site.level();
        return emitChunk(level, site, def, chunk,
                new Natural(level, site, Heightmap.Types.WORLD_SURFACE_WG, GEN_SCAN_ABOVE),
                (x, z) -> true, plot -> true);
    }

    /** チャンクの範囲に入る設計図のブロックを置き、設備に初期在庫を入れる。 */
    private static int emitChunk(
            LevelAccessor level, BaseSite site, int def, ChunkPos chunk,
            BaseEmitter.Natural natural, BaseEmitter.ColumnFilter passable,
            Predicate<Plot> slopeTouches) {
        BaseEmitter emitter = site.emitter(def);
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        // Rotation can swap or flip axes, so the chunk's two corners are converted and the local
        // rectangle is rebuilt from the per-axis min and max.
        int[] c1 = site.toLocal(minX, minZ);
        int[] c2 = site.toLocal(maxX, maxZ);
        int minDx = Math.min(c1[0], c2[0]);
        int maxDx = Math.max(c1[0], c2[0]);
        int minDz = Math.min(c1[1], c2[1]);
        int maxDz = Math.max(c1[1], c2[1]);
        // A one-element array so the placement lambda can increment the count.
        int[] placed = {0};
        List<BlockPos> entities = new ArrayList<>();
        BlockState terminal = BaseBlocks.BASE_TERMINAL.get().defaultBlockState();
        boolean purifier = site.purifiers();
        emitter.emit(minDx, minDz, maxDx, maxDz, natural, passable, slopeTouches, (lx, ly, lz, type) -> {
            BlockPos world = site.toWorld(lx, ly, lz);
            // Blocks the emitter yields outside this chunk or the build height are skipped and
            // left to the chunk that contains them.
            if (world.getX() < minX || world.getX() > maxX || world.getZ() < minZ || world.getZ() > maxZ
                    || ly < level.getMinBuildHeight() || ly >= level.getMaxBuildHeight()) {
                return;
            }
            // When the site has purifiers disabled, purifier entries are written as plain air
            // rather than skipped.
            String effective = !purifier && isPurifier(type) ? "minecraft:air" : type;
            // The "~air" marker only removes blocks that softClearable allows, so fluids and solid
            // ground stay, and the count rises only when something is actually removed.
            if (effective.equals("~air")) {
                BlockState s = level.getBlockState(world);
                if (!s.isAir() && softClearable(s)) {
                    level.setBlock(world, Blocks.AIR.defaultBlockState(), FLAGS);
                    placed[0]++;
                }
                return;
            }
            // The state text is rotated by the site rotation before parsing, so the parse cache
            // holds one entry per facing.
            BlockState state = state(level, States.rotate(effective, site.rotation));
            replace(level, world, state);
            placed[0]++;
            // 端末・砲塔・胞子除去装置は設置後にブロックエンティティを設定するため位置を集める。
            if (state.is(terminal.getBlock()) || state.is(ModBlocks.GUN_TURRET.get())
                    || state.is(ModBlocks.SPORE_PURIFIER.get())) {
                entities.add(world);
            }
        });
        // 端末にはサイト番号を、砲塔と装置には空なら初期在庫を入れる。
        for (BlockPos pos : entities) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof BaseTerminalBlockEntity term) {
                if (site.id > 0) {
                    term.setSiteId(site.id);
                }
            } else if (be instanceof GunTurretBlockEntity gun) {
                supply(gun);
            } else if (be instanceof SporeDeviceBlockEntity dev) {
                supply(dev);
            }
        }
        return placed[0];
    }

    /** 設計図のブロックが胞子除去装置か。 */
    static boolean isPurifier(String type) {
        // Compares block ids only, so a purifier with any facing matches.
        return States.id(type).equals(PURIFIER_ID);
    }

    /**
     * The id comes from a south-facing purifier entry; only its id part is compared.
     */
    private static final String PURIFIER_ID = States.id(Pal.sporePurifier(Facing.SOUTH));

    /** 設計図のうち胞子除去装置だけをチャンクへ置く。置いた数を返す。 */
    public static int placePurifiers(ServerLevel level, BaseSite site, int def, ChunkPos chunk) {
        BaseEmitter emitter = site.emitter(def);
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        int maxX = minX + 15;
        int maxZ = minZ + 15;
        int[] c1 = site.toLocal(minX, minZ);
        int[] c2 = site.toLocal(maxX, maxZ);
        List<BlockPos> placed = new ArrayList<>();
        // Uses the same chunk rectangle as emitChunk, with WORLD_SURFACE ground and no column or
        // slope filters.
        emitter.emit(Math.min(c1[0], c2[0]), Math.min(c1[1], c2[1]), Math.max(c1[0], c2[0]), Math.max(c1[1], c2[1]),
                new Natural(level, site, Heightmap.Types.WORLD_SURFACE, 0),
                (x, z) -> true, plot -> true, (lx, ly, lz, type) -> {
                    // Non-purifier entries are dropped first, so the rest of the design is never
                    // touched here.
                    if (!isPurifier(type)) {
                        return;
                    }
                    BlockPos world = site.toWorld(lx, ly, lz);
                    if (world.getX() < minX || world.getX() > maxX || world.getZ() < minZ || world.getZ() > maxZ
                            || ly < level.getMinBuildHeight() || ly >= level.getMaxBuildHeight()) {
                        return;
                    }
                    // Placement goes through replace, so a purifier placed again over an existing
                    // one keeps its block entity.
                    replace(level, world, state(level, States.rotate(type, site.rotation)));
                    placed.add(world);
                });
        // Stock is added after all purifiers in the chunk are placed, and only to slots that are
        // empty.
        for (BlockPos pos : placed) {
            if (level.getBlockEntity(pos) instanceof SporeDeviceBlockEntity dev) {
                supply(dev);
            }
        }
        return placed.size();
    }

    /** 別のブロックへ置き換えるときは、古い砲塔・装置の中身を消してから置く。 */
    public static void replace(LevelAccessor level, BlockPos pos, BlockState state) {
        // If the same block is placed again, the existing block entity and its contents are left
        // as they are. Otherwise an old turret's or device's inventory is cleared before the new
        // state is set.
        if (!level.getBlockState(pos).is(state.getBlock())) {
            BlockEntity stale = level.getBlockEntity(pos);
            if (stale instanceof GunTurretBlockEntity old) {
                old.clearContent();
            } else if (stale instanceof SporeDeviceBlockEntity old) {
                old.clearContent();
            }
        }
        level.setBlock(pos, state, FLAGS);
    }

    /** 弾が無ければ砲弾を2スタック入れる。 */
    static void supply(GunTurretBlockEntity gun) {
        // Any ammo at all leaves the turret alone; otherwise slots 0 and 1 each get 64 rounds.
        if (gun.ammoCount() > 0) {
            return;
        }
        gun.setItem(0, new ItemStack(ModItems.AUTOCANNON_ROUND.get(), 64));
        gun.setItem(1, new ItemStack(ModItems.AUTOCANNON_ROUND.get(), 64));
    }

    /** 空のスロットにレッドストーンとフィルタを入れる。 */
    static void supply(SporeDeviceBlockEntity dev) {
        // Slot 0 gets 16 redstone and slot 2 one filter, each only if that slot is empty; other
        // slots are untouched.
        if (dev.getItem(0).isEmpty()) {
            dev.setItem(0, new ItemStack(Items.REDSTONE, 16));
        }
        if (dev.getItem(2).isEmpty()) {
            dev.setItem(2, new ItemStack(ModItems.SPORE_FILTER.get()));
        }
    }

    /**
     * Finds ground and surface heights by scanning real blocks downward from a heightmap. Its
     * plain HashMap cache belongs to one instance, which each placement call creates for itself.
     */
    static final class Natural implements BaseEmitter.Natural {

        private final LevelReader level;
        private final BaseSite site;
        private final Heightmap.Types heightmap;
        private final int above;

        private final Map<Long, int[]> cache = new HashMap<>();

        Natural(LevelReader level, BaseSite site, Heightmap.Types heightmap, int above) {
            this.level = level;
            this.site = site;
            this.heightmap = heightmap;
            this.above = above;
        }

        /** {地面 (取り除けない固体の高さ), 液体を含む地表の高さ}。 */
        private int[] scan(int x, int z) {
            // Same 32/32-bit key packing as the noise sampler.
            long key = (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
            return cache.computeIfAbsent(key, k -> {
                BlockPos wp = site.toWorld(x, 0, z);
                // Starts one below the heightmap value plus the extra scan height, capped at the
                // top build layer; a heightmap of 70 with above = 40 starts at 109.
                int start = Math.min(level.getMaxBuildHeight() - 1,
                        level.getHeight(heightmap, wp.getX(), wp.getZ()) - 1 + above);
                BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos(wp.getX(), start, wp.getZ());
                int liquid = Integer.MIN_VALUE;
                int min = level.getMinBuildHeight();
                // The loop stops above the minimum build height, so the bottom layer is never read
                // and a column with no ground found reports {min, min}.
                for (int y = start; y > min; y--) {
                    cur.setY(y);
                    BlockState s = level.getBlockState(cur);
                    // Records the highest block that holds any fluid.
                    if (!s.getFluidState().isEmpty() && liquid == Integer.MIN_VALUE) {
                        liquid = y;
                    }
                    // Ground is the first block that is not air, cannot be soft-cleared, and
                    // either holds no fluid or blocks motion. Water from 64 down to 62 over stone
                    // at 61 gives liquid = 64, and the stone returns {61, 64}.
                    if (!s.isAir() && !softClearable(s)
                            && (s.getFluidState().isEmpty() || s.blocksMotion())) {
                        return new int[] {y, Math.max(y, liquid)};
                    }
                }
                return new int[] {min, min};
            });
        }

        @Override
        public int groundY(int x, int z) {
            return scan(x, z)[0];
        }

        @Override
        public int surfaceY(int x, int z) {
            return scan(x, z)[1];
        }
    }

    private BasePlacer() {
    }
}
