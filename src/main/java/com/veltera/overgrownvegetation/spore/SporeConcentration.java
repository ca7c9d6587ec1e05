/*
 * Computes the airborne spore concentration (0 to 100) at a block position on the server.
 * Per-chunk Top and Under values come from spore field cells, stage floors and test overrides, and
 * are cached per dimension for updateTicks. reading blends the four nearest chunk centres, adds
 * carrier, armour and PediculaCover contributions, and applies a room, leak, underground or point
 * factor. It then applies the altitude cap, adds spore pools and wall trails, and reports the
 * per-second seep into a sealed room. The chunk cache and the tree snapshot are static and are
 * reset when the server stops.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.corruption.CaveFlora;
import com.veltera.overgrownvegetation.corruption.NetherLedgerData;
import com.veltera.overgrownvegetation.corruption.PortalCorruptionData;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.SporeFieldTable;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.quake.EarthquakeData;
import com.veltera.overgrownvegetation.sky.RainIntensity;
import com.veltera.overgrownvegetation.spore.field.CaveMouths;
import com.veltera.overgrownvegetation.spore.field.NetherSporeFieldServer;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.survival.room.RoomAir;
import com.veltera.overgrownvegetation.survival.room.RoomCache;
import com.veltera.overgrownvegetation.survival.room.RoomScan;
import com.veltera.overgrownvegetation.survival.vent.Ventilators;
import com.veltera.overgrownvegetation.wall.WallSporeTrail;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 空气真菌浓度(0~100)。Top 层与 Under 层按区块缓存,点位读数在相邻区块中心间双线性插值。 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeConcentration {

    /** 区块缓存项:Top 层、Under 层与计算时的游戏时间。 */
    private record Cached(double percent, double under, long computedGameTime) {}

    /**
     * Keyed by dimension, then by packed chunk key; each entry holds both layers, so one
     * computation serves Top and Under reads.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Cached>> CACHE = new HashMap<>();
    /**
     * Soft bound per dimension, enforced only in chunkPercent when a new entry is inserted.
     */
    private static final int MAX_CACHE_PER_DIM = 20000;

    /** 停服时清空静态缓存。 */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The tree snapshot is reset as well, so the first nearLivingTree call after a restart
        // rebuilds it whatever the game time is.
        CACHE.clear();
        treeCache = new long[0];
        treeCacheTick = Long.MIN_VALUE;
    }

    /** 孢子场是否作用于该维度。 */
    public static boolean useField(ServerLevel level) {
        // When the field is disabled, every point reading and chunk query below returns 0.
        if (!SporeFieldServer.enabled()) {
            return false;
        }
        // 主世界与末地常开;下界仅在下界孢子场运行时。
        return level.m_46472_() == Level.f_46428_
                || level.m_46472_() == Level.f_46430_
                || (level.m_46472_() == Level.f_46429_
                && NetherSporeFieldServer.running());
    }

    /** Top 层 0~100;场未启用时为 0。 */
    public static double percentAt(ServerLevel level, BlockPos pos) {
        // Goes through the full point reading, so room, altitude and pool terms apply; the
        // ChunkPos overload returns the bare cached Top value instead.
        return reading(level, pos).percent();
    }

    /**
     * 一格空气的真菌浓度,以及封闭房间内每秒的渗入量。
     */
    public record Reading(double percent, double roomSeepPerSecond) {}

    /** 场未启用时共用的零读数。 */
    private static final Reading NONE = new Reading(0, 0);

    public static Reading reading(ServerLevel level, BlockPos pos) {
        return reading(level, pos, false);
    }

    /**
     * {@code refresh} 原样交给 {@link RoomCache#scanAt}。
     */
    public static Reading reading(ServerLevel level, BlockPos pos, boolean refresh) {
        if (!useField(level)) {
            return NONE;
        }
        // 主世界地下读 Under 层。
        boolean under = level.m_46472_() == Level.f_46428_ && undergroundAt(level, pos);
        // 双线性采样区块中心,块界不出现硬阶跃。
        double px = pos.m_123341_() / 16.0 - 0.5;
        double pz = pos.m_123343_() / 16.0 - 0.5;
        int ix = Mth.m_14107_(px);
        int iz = Mth.m_14107_(pz);
        double fx = px - ix;
        double fz = pz - iz;
        // The four weights sum to 1, so the blend stays within the range of the four chunk values.
        double percent = (chunkPercent(level, ix, iz, under) * (1 - fx)
                + chunkPercent(level, ix + 1, iz, under) * fx) * (1 - fz)
                + (chunkPercent(level, ix, iz + 1, under) * (1 - fx)
                + chunkPercent(level, ix + 1, iz + 1, under) * fx) * fz;
        // 侵蚀携带者所在区块加上其加成(不插值)。
        percent += ErosionCarrier.concentrationBonusAt(level, ChunkPos.m_151388_(pos));
        // The armour bonus is looked up by the block's chunk coordinates (x >> 4, z >> 4), so it
        // steps at chunk borders.
        percent += PlantArmor.concentrationBonus(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // 地上与所在区块的 PediculaCover 值取大者(不插值)。
        if (!under) {
            percent = Math.max(percent, PediculaCover.percentAt(level, ChunkPos.m_151388_(pos)));
        }
        // The rift floor is added after the PediculaCover maximum, so it stacks on top rather than
        // competing with it.
        double riftFloorPercent = riftFloorPercent(level, pos);
        // 有浓度或附近有泥土时才扫描房间。
        RoomScan scan = (percent + riftFloorPercent > 0 || RoomAir.dirtNear(level, pos))
                ? RoomCache.scanAt(level, pos, refresh) : null;
        // A scan that is not a closed room is still kept in scan for the leaky-building check
        // below.
        RoomScan room = scan != null && scan.isRoom() ? scan : null;
        // 房间内用房间因子;漏风建筑与地下取 1,其余按点位因子。
        double fieldPercent = (percent + riftFloorPercent) * (room != null
                ? RoomAir.factor(room, DesignData.sporeField())
                : RoomAir.leakyBuilding(scan) ? 1.0 : under ? 1.0 : pointFactor(level, pos));
        // The extra room percent is added after the factors, and it also feeds the seep at
        // roomSeepPerPercent per percent.
        double extra = room != null ? RoomAir.extraPercent(level, room) : 0;
        // Seep is 0 outside a room; inside, it is based on the unfactored outdoor value (percent
        // plus rift floor) plus the extra share.
        double seep = room == null ? 0
                : RoomAir.seepPerSecond(percent + riftFloorPercent, DesignData.sporeField())
                + extra * DesignData.sporeField().dirt().roomSeepPerPercent();
        // Only the factored field value goes through highCut; spore pool, room extra and wall
        // trail are added after the cap and are not limited by it.
        return new Reading(highCut(level, pos, fieldPercent) + sporePoolPercent(level, pos)
                + extra + WallSporeTrail.percentAt(level, pos), seep);
    }

    /** 该位置所在房间的房间因子。 */
    public static double roomFactorAt(ServerLevel level, BlockPos pos) {
        // No useField check here: the room factor is returned even where the field is off.
        return RoomAir.factor(RoomCache.roomAt(level, pos), DesignData.sporeField());
    }

    /**
     * 地下判定:位于地表之下、头顶天光为 0,且离地表超过 12 格或上方有至少 3 格实心的非树方块。
     */
    static boolean undergroundAt(ServerLevel level, BlockPos pos) {
        // groundTop + 1 is the first block above the ground column, so a position at or above
        // surface - 1, the ground top itself or higher, is never underground.
        int surface = CaveMouths.groundTop(level, pos.m_123341_(), pos.m_123343_()) + 1;
        int y = pos.m_123342_();
        if (y >= surface - 1) {
            return false;
        }
        // Sky light is sampled one block above pos; any non-zero value makes the position count as
        // open.
        if (level.m_45517_(LightLayer.SKY, pos.m_7494_()) != 0) {
            return false;
        }
        // Depth above 12 counts without checking the cover, e.g. surface 70 and y 57 give 13.
        if (surface - y > 12) {
            return true;
        }
        BlockPos.MutableBlockPos s = new BlockPos.MutableBlockPos();
        int solid = 0;
        // Starts at y + 2 and stops at three solid blocks or at the surface; with surface 64 and y
        // 60 only y 62 and 63 are checked, so at most two solid blocks are found and the answer is
        // false.
        for (int cur = y + 2; cur < surface && solid < 3; cur++) {
            s.m_122178_(pos.m_123341_(), cur, pos.m_123343_());
            BlockState st = level.m_8055_(s);
            // 树的部分不算顶盖。
            if (st.m_60838_(level, s) && !TreeCanopyGroundFinder.isTreePart(st)) {
                solid++;
            }
        }
        return solid >= 3;
    }

    /**
     * 高空封顶:仅主世界、逆温层之上生效;活树附近不封。
     */
    static double highCut(ServerLevel level, BlockPos pos, double base) {
        if (level.m_46472_() != Level.f_46428_) {
            return base;
        }
        // The !(y > inversion) form also returns base when the inversion height is NaN.
        double inversionNow = SporeFieldServer.inversionNow(level);
        if (!(pos.m_123342_() > inversionNow)) {
            return base;
        }
        SporeFieldTable table = DesignData.sporeField();
        // treeExemptChunks is converted to blocks for the distance test.
        if (nearLivingTree(level, pos, table.field().treeExemptChunks * 16.0)) {
            return base;
        }
        return highCut(base, pos.m_123342_(), inversionNow, table.highFadeBlocks(), table.highCapPercent());
    }

    /** 纯函数核:逆温层之上在 fadeBlocks 内平滑过渡到 min(value, capPercent);fadeBlocks 下限 1e-6。 */
    public static double highCut(double value, double y, double inversion,
                                 double fadeBlocks, double capPercent) {
        if (y <= inversion) {
            return value;
        }
        // Math.max keeps the divisor positive when fadeBlocks is 0 or negative; the ratio is
        // clamped to 1, so from fadeBlocks above the inversion the result is min(value,
        // capPercent), e.g. value 60 with cap 20 reads 20.
        double t = Mth.m_14197_(Math.min(1.0, (y - inversion) / Math.max(1e-6, fadeBlocks)));
        return value * (1 - t) + Math.min(value, capPercent) * t;
    }

    /** 活树原点快照,每个游戏刻最多刷新一次。 */
    private static long[] treeCache = new long[0];
    /**
     * Game time the snapshot was built for; Long.MIN_VALUE forces a rebuild on the next call.
     */
    private static long treeCacheTick = Long.MIN_VALUE;

    static boolean nearLivingTree(ServerLevel level, BlockPos pos, double limit) {
        long now = level.m_46467_();
        // Any change of game time, forwards or backwards, triggers a rebuild; the snapshot is not
        // keyed by level, so within one game time the first caller's level supplies it.
        if (now != treeCacheTick) {
            PhaseData data = PhaseData.get(level);
            LongArrayList alive = new LongArrayList();
            for (long origin : data.giantTreeOriginSnapshot()) {
                // Dead trees are dropped while building the snapshot, so nearTree needs no level
                // access.
                if (!data.isGiantTreeDead(origin)) alive.add(origin);
            }
            treeCache = alive.toLongArray();
            treeCacheTick = now;
        }
        return nearTree(treeCache, pos.m_123341_(), pos.m_123343_(), limit);
    }

    /** 纯函数核:任一树原点(高 32 位 = x,低 32 位 = z)在 limit 方块内即真。 */
    public static boolean nearTree(long[] origins, int x, int z, double limit) {
        // Squared distances avoid a square root; a negative limit is squared too, so it acts like
        // its absolute value, and the low 32 bits are read as a signed z.
        double limitSq = limit * limit;
        for (long origin : origins) {
            double dx = x - (int) (origin >> 32);
            double dz = z - (int) origin;
            if (dx * dx + dz * dz <= limitSq) {
                return true;
            }
        }
        return false;
    }

    public static final double SPORE_POOL_PERCENT = 80;

    /** 主世界孢子池内固定为 {@link #SPORE_POOL_PERCENT},其余为 0。 */
    public static double sporePoolPercent(ServerLevel level, BlockPos pos) {
        return level.m_46472_() == Level.f_46428_
                && CaveFlora.inSporePool(level, pos)
                ? SPORE_POOL_PERCENT : 0;
    }

    /** 区块级 Top 层浓度。 */
    public static double percentAt(ServerLevel level, ChunkPos chunk) {
        // Skips point factors, rooms and the altitude cap: it is the cached Top layer, raised to
        // PediculaCover where that is higher.
        return useField(level)
                ? Math.max(chunkPercent(level, chunk.f_45578_, chunk.f_45579_, false),
                PediculaCover.percentAt(level, chunk.m_45588_()))
                : 0;
    }

    /**
     * 区块级读数の内訳。{@code percent} は {@link #percentAt(ServerLevel, ChunkPos)}。
     * 今の場には装置や器官による増減の成分が無いので、装置前の値は percent と同じで、器官の成分は 0。
     */
    public record Result(double percent, double percentBeforeDevices,
                         double organFloorComponent, double organLocalComponent) {}

    public static Result at(ServerLevel level, ChunkPos chunk) {
        double percent = percentAt(level, chunk);
        return new Result(percent, percent, 0.0, 0.0);
    }

    /** 区块级 Top 层から一時的な PediculaCover を除いた値(繁茂バイオーム化の判定に使う)。 */
    public static double lastingPercentAt(ServerLevel level, ChunkPos chunk) {
        return useField(level) ? chunkPercent(level, chunk.f_45578_, chunk.f_45579_, false) : 0;
    }

    /** 该区块的缓存失效,下次读取时重算。 */
    public static void invalidate(ServerLevel level, ChunkPos chunk) {
        // Removing the combined entry drops both layers of that chunk; a dimension that was never
        // read has no map and nothing to do.
        Long2ObjectOpenHashMap<Cached> map = CACHE.get(level.m_46472_());
        if (map != null) {
            map.remove(chunk.m_45588_());
        }
    }

    /** 以 chunk 为中心、半径 radius 区块的正方形内缓存全部失效。 */
    public static void invalidateAround(ServerLevel level, ChunkPos chunk, int radius) {
        Long2ObjectOpenHashMap<Cached> map = CACHE.get(level.m_46472_());
        if (map == null || map.isEmpty()) {
            return;
        }
        // Radius 0 clears one chunk and radius r clears (2r + 1)^2 keys, e.g. 25 for r = 2; a
        // negative radius removes nothing.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                map.remove(ChunkPos.m_45589_(chunk.f_45578_ + dx, chunk.f_45579_ + dz));
            }
        }
    }

    /** 区块级 Under 层 0~100。 */
    public static double underPercentAt(ServerLevel level, ChunkPos chunk) {
        return useField(level) ? chunkPercent(level, chunk.f_45578_, chunk.f_45579_, true) : 0;
    }

    private static double chunkPercent(ServerLevel level, int cx, int cz, boolean under) {
        long key = ChunkPos.m_45589_(cx, cz);
        // Re-read on every call, so changing the design data also changes how long existing
        // entries live.
        long updateTicks = DesignData.sporeField().updateTicks();
        Long2ObjectOpenHashMap<Cached> map = CACHE.computeIfAbsent(level.m_46472_(), d -> new Long2ObjectOpenHashMap<>());
        long now = level.m_46467_();

        Cached cached = map.get(key);
        if (cached != null) {
            // With updateTicks 100, an entry computed at game time 1000 is served through 1099 and
            // recomputed at 1100.
            long age = now - cached.computedGameTime();
            // 负年龄(时间回退)也判过期。
            if (age >= 0 && age < updateTicks) {
                return under ? cached.under() : cached.percent();
            }
        }

        // Both layers are always computed together, so a later read of the other layer hits the
        // cache.
        double percent = fieldBase(level, cx, cz);
        double under2 = fieldUnder(level, cx, cz);

        // 达到上限先剔除过期项,仍满则整表清空。
        if (map.size() >= MAX_CACHE_PER_DIM) {
            map.values().removeIf(entry -> {
                long entryAge = now - entry.computedGameTime();
                return entryAge < 0 || entryAge >= updateTicks;
            });
            if (map.size() >= MAX_CACHE_PER_DIM) {
                // The entry for the current key is inserted after the clear, so it survives.
                map.clear();
            }
        }
        map.put(key, new Cached(percent, under2, now));
        return under ? under2 : percent;
    }

    /** Under 层:仅主世界,取孢子场格的 under 值。 */
    private static double fieldUnder(ServerLevel level, int cx, int cz) {
        // Under is scaled by fullAt into a percentage, e.g. half of fullAt reads 50; nothing
        // clamps it to 100.
        if (cleanForTests(level, cx, cz)) return 0;
        if (level.m_46472_() != Level.f_46428_) return 0;
        SporeFieldServer.Cell cell = SporeFieldServer.cell(cx, cz);
        return cell == null ? 0 : cell.under() / DesignData.sporeField().fullAt() * 100.0;
    }

    /** Top 层底值:场浓度与阶段底噪取大者;通风覆盖时底噪归零。 */
    private static double fieldBase(ServerLevel level, int cx, int cz) {
        if (cleanForTests(level, cx, cz)) return 0;
        SporeFieldTable table = DesignData.sporeField();
        ChunkPos chunk = new ChunkPos(cx, cz);
        SporeFieldServer.Cell cell = SporeFieldServer.cell(level, cx, cz);

        double conc;
        int stage;
        // In the End the concentration is always 0, so only the stage floor can raise the value.
        if (level.m_46472_() == Level.f_46430_) {
            stage = PortalCorruptionData.get(level.m_7654_())
                    .isEndIslandDone(chunk.m_45588_()) ? 2 : 0;
            conc = 0;
        } else if (level.m_46472_() == Level.f_46429_ && cell == null) {
            stage = NetherLedgerData.get(level)
                    .isOvergrown(chunk.m_45588_()) ? 2 : 0;
            conc = 0;
        } else if (cell != null) {
            stage = cell.stage();
            conc = cell.conc() / table.fullAt() * 100.0;
            // In the overworld a chunk marked overgrown in PhaseData gets at least stage 2
            // whatever stage the cell reports.
            if (level.m_46472_() == Level.f_46428_
                    && PhaseData.get(level).isOvergrownChunk(chunk)) {
                stage = Math.max(stage, 2);
            }
        } else {
            stage = PhaseData.get(level).isOvergrownChunk(chunk) ? 2 : 0;
            conc = 0;
        }
        // The test override applies in every dimension and after all the branches above.
        if (OVERGROWN_FOR_TESTS.contains(chunk.m_45588_())) stage = 2;
        double floor = table.floorFor(stage);
        // Ventilator coverage only removes the stage floor; concentration from the cell is kept.
        if (floor > 0 && Ventilators.covers(
                level, cx, cz, table.vent())) floor = 0;
        return Math.max(conc, floor);
    }

    /** 测试用:强制视为已过度生长的区块。 */
    public static final LongOpenHashSet OVERGROWN_FOR_TESTS =
            new LongOpenHashSet();

    /** 测试用:区块键 → 视为清洁直至的游戏时间。 */
    private static final Long2LongOpenHashMap CLEAN_FOR_TESTS = new Long2LongOpenHashMap();

    /** 在 gameTime 之前把该区块视为清洁,并清空缓存。 */
    public static void cleanForTests(int cx, int cz, long gameTime) {
        // Clearing the whole cache makes the override visible on the next read instead of after
        // updateTicks.
        CLEAN_FOR_TESTS.put(ChunkPos.m_45589_(cx, cz), gameTime);
        CACHE.clear();
    }

    private static boolean cleanForTests(ServerLevel level, int cx, int cz) {
        // Fast path for the usual case with no test overrides.
        if (CLEAN_FOR_TESTS.isEmpty()) return false;
        long k = ChunkPos.m_45589_(cx, cz);
        long t = CLEAN_FOR_TESTS.getOrDefault(k, Long.MIN_VALUE);
        // Long.MIN_VALUE doubles as the absent marker, so an override registered with that game
        // time has no effect.
        if (t == Long.MIN_VALUE) return false;
        // 到期后移除登记。
        if (level.m_46467_() < t) return true;
        // The entry is removed lazily on the first read at or after its deadline.
        CLEAN_FOR_TESTS.remove(k);
        return false;
    }

    /** 测试用:清空缓存。 */
    public static void clearCacheForTests() {
        CACHE.clear();
    }

    /** 裂谷中心附近的地板浓度(仅主世界):半径一半内满值,其外平滑衰减至 0。 */
    public static double riftFloorPercent(ServerLevel level, BlockPos pos) {
        if (level.m_46472_() != Level.f_46428_) return 0;
        long[] rifts = EarthquakeData.riftCenters();
        if (rifts.length == 0) return 0;
        SporeFieldTable table = DesignData.sporeField();
        // The radius is given in chunks and converted to blocks; the full-value core is half of
        // it.
        double floorR = table.riftFloorRadius() * 16;
        if (floorR <= 0 || table.riftFloorPercent() <= 0) return 0;
        double best = 0;
        for (long center : rifts) {
            double dx = pos.m_123341_() - BlockPos.m_121983_(center);
            double dz = pos.m_123343_() - BlockPos.m_122015_(center);
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist >= floorR) continue;
            // With riftFloorRadius 2, floorR is 32: up to 16 blocks the factor is 1, from 16 to 32
            // it eases down, and beyond 32 the rift is ignored; overlapping rifts take the
            // strongest, they do not add.
            best = Math.max(best, dist <= floorR * 0.5 ? 1.0 : 1.0 - Mth.m_14197_((dist - floorR * 0.5) / (floorR * 0.5)));
        }
        return best * table.riftFloorPercent();
    }

    /** 点位因子:树冠之上衰减、遮顶 / 半遮降低、淋雨按雨强降低、上风侧有遮挡时降低;下界恒 1。 */
    static double pointFactor(ServerLevel level, BlockPos pos) {
        SporeFieldTable table = DesignData.sporeField();
        if (level.m_46472_() == Level.f_46429_) {
            return 1;
        }
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        int y = pos.m_123342_();
        double factor = 1;

        int motion = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // More than 2 blocks above the leaf-inclusive height, the factor decays exponentially,
        // e.g. 10 blocks past that margin with aboveCanopyFalloff 10 gives e^-1, about 0.37.
        if (y > motion + 2) {
            factor *= Math.exp(-(y - motion - 2) / table.aboveCanopyFalloff());
        } else if (y < surface - 1) {
            // Below the leafless surface, no sky light applies roofFactor, partial light applies
            // hollowFactor, and full light leaves the factor unchanged.
            int skyLight = level.m_45517_(LightLayer.SKY, pos.m_7494_());
            int depth = surface - y;
            if (skyLight == 0) {
                factor *= table.roofFactor();
            } else if (skyLight < 15) {
                factor *= table.hollowFactor();
            }
        }

        if (level.m_46758_(pos.m_6630_(2))
                || level.m_46471_() && y >= surface - 1 && level.m_45527_(pos.m_7494_())) {
            // The exponent is the intensity clamped to 0.3..1.6 (1.0 when m_46470_ holds); with
            // rainFactor 0.5, intensity 1.0 halves the factor and 1.6 leaves about 0.33.
            float rain = level.m_46470_() ? 1.0F
                    : RainIntensity.normalized(RainIntensity.global(level, true, false, 0.0F));
            factor *= Math.pow(table.rainFactor(), Math.max(0.3F, Math.min(1.6F, rain)));
        }

        // Wind is only sampled in the overworld; the tested block sits one up and one step against
        // the rounded direction, e.g. dirX 0.8 and dirZ -0.2 test (x - 1, y + 1, z).
        PrevailingWind.Sample wind = level.m_46472_() == Level.f_46428_ ? SporeFieldServer.windNow(level) : null;
        if (wind != null && wind.ground() > 0.3) {
            BlockPos upwind = pos.m_7918_(-(int) Math.round(wind.dirX), 1, -(int) Math.round(wind.dirZ));
            if (level.m_8055_(upwind).m_60838_(level, upwind)) {
                factor *= table.upwindShadeFactor();
            }
        }
        return factor;
    }

    private SporeConcentration() {}
}
