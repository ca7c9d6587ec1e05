/*
 * Periodically tries to spawn blight ferns near each non-spectator player in a server level, where
 * spore concentration is high enough. Each attempt picks a random column in a ring around the
 * player and finds either a surface or underground standing spot there. It then filters the spot
 * by burnt land, the chunk's concentration, a concentration-scaled chance and a local fern cap,
 * and finally hands it to BlightFernPlacement. All tuning values are read from the common config
 * on every tick, so config changes take effect without a restart.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.purify.BurntLand;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.util.TickPhases;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.LevelTickEvent;

/**
 * 按孢子浓度在玩家周围的环带内生成枯萎蕨,经 {@link BlightFernPlacement} 放置。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SporeConcentrationFernSpawner {

    /** 候选环内半径:配置半径须大于此值才生效。 */
    private static final int MIN_DISTANCE = 16;
    /**
     * Maximum number of blocks the underground search moves downward from its random start height
     * before giving up.
     */
    private static final int UNDERGROUND_SCAN_DEPTH = 24;
    /** 统计附近已有枯萎蕨数量的范围(向各方向扩展的格数)。 */
    private static final int CLUMP_CHECK_RADIUS = 32;

    /** TickPhases 中本任务的相位。 */
    private static final int TICK_BUCKET = 95;

    private SporeConcentrationFernSpawner() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        if (!config.sporeConcentrationFernSpawnEnabled.get()) return;
        int interval = config.sporeConcentrationFernSpawnIntervalTicks.get();
        // Most ticks return here; the whole pass runs only when TickPhases reports that this
        // bucket is due for the configured interval.
        if (!TickPhases.isDue(level.getGameTime(), TICK_BUCKET, interval)) return;
        int attempts = config.sporeConcentrationFernSpawnAttempts.get();
        if (attempts <= 0) return;
        int radius = config.sporeConcentrationFernSpawnRadius.get();
        // Also keeps the ring bound below valid: radius - MIN_DISTANCE + 1 is at least 2, so
        // nextInt never gets a zero or negative bound.
        if (radius <= MIN_DISTANCE) return;
        double threshold = config.sporeConcentrationFernSpawnMinConcentration.get();
        int maxPerPlayer = config.sporeConcentrationFernSpawnMaxNearby.get();
        // 概率的可能最高值;掷点 ≥ 它必不中,可提前跳过。
        double viewCeiling = Math.max(config.sporeConcentrationFernSpawnChanceAtMin.get(),
                config.sporeConcentrationFernSpawnChanceAtFull.get());

        var random = level.random;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (int i = 0; i < attempts; i++) {
                // 同一掷点既用于预筛,也用于之后的概率判定。
                double roll = random.nextDouble();
                // A roll at or above the highest configured chance cannot pass the later chance
                // test, so the position search is skipped entirely.
                if (roll >= viewCeiling) continue;
                // 环带:随机方向,距离在 MIN_DISTANCE 到 radius 间均匀取整。
                double angle = random.nextDouble() * Math.PI * 2.0;
                // For example, radius 48 gives integer distances 16 through 48, each equally
                // likely; rounding the offsets can move the spot slightly inside or outside that
                // ring.
                double distance = MIN_DISTANCE + random.nextInt(radius - MIN_DISTANCE + 1);
                int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
                int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
                // x >> 4 and z >> 4 convert block coordinates to chunk coordinates; unloaded
                // chunks are skipped rather than loaded.
                if (!LoadedChunks.loaded(level, x >> 4, z >> 4)) continue;

                double undergroundChance =
                        config.sporeConcentrationFernSpawnUndergroundChance.get();
                boolean underground = undergroundChance > 0.0D
                        && random.nextDouble() < undergroundChance;
                BlockPos spot = underground
                        ? findUndergroundSpot(level, x, z, random)
                        : findSurfaceSpot(level, x, z);
                if (spot == null) continue;
                if (BurntLand.isBurnt(level, spot)) continue;

                // Concentration is a percentage taken for the whole chunk containing the chosen
                // spot, not for the player's own position.
                double concentration = SporeConcentration.percentAt(level, new ChunkPos(spot));
                if (concentration < threshold) continue;
                // 植物护甲按玩家装备调整生成概率。
                if (roll >= chanceFor(concentration)
                        * PlantArmor.fernSpawnMultiplier(player)) continue;
                // A cap of zero or less disables the crowding check; the count covers a box
                // reaching 32 blocks in each direction around the spot, not around the player.
                if (maxPerPlayer > 0) {
                    AABB probe = new AABB(spot).inflate(CLUMP_CHECK_RADIUS);
                    if (level.getEntitiesOfClass(BlightFernEntity.class, probe).size() >= maxPerPlayer) {
                        continue;
                    }
                }
                BlightFernPlacement.spawn(level, spot, MobSpawnType.NATURAL);
            }
        }
    }

    /** 浓度 → 生成概率。 */
    public static double chanceFor(double concentration) {
        // Maps concentration from the threshold up to 100 onto the range low to high. For example,
        // threshold 20, low 0.01, high 0.1 and concentration 60 give fraction 0.5: linear
        // interpolation returns 0.055, log interpolation returns 0.01 * sqrt(10) ≈ 0.0316.
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        double threshold = config.sporeConcentrationFernSpawnMinConcentration.get();
        if (concentration < threshold) return 0.0D;
        double low = config.sporeConcentrationFernSpawnChanceAtMin.get();
        double high = config.sporeConcentrationFernSpawnChanceAtFull.get();
        double span = 100.0D - threshold;
        // A threshold at or above 100 leaves no range to interpolate over, so the full chance is
        // returned instead of dividing by zero.
        if (span <= 1.0E-6D) return high;
        double fraction = (concentration - threshold) / span;
        if (fraction <= 0.0D) return low;
        if (fraction >= 1.0D) return high;
        // 可选的对数插值(两端概率都须为正),否则线性插值。
        if (config.sporeConcentrationFernSpawnChanceLogInterpolation.get()
                && low > 0.0D && high > 0.0D) {
            return low * Math.pow(high / low, fraction);
        }
        return low + fraction * (high - low);
    }

    /** 地表落点:水下时落在水底,否则落在最高的非树叶阻挡方块之上。 */
    private static BlockPos findSurfaceSpot(ServerLevel level, int x, int z) {
        int motionY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int floorY = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
        // The ocean-floor height sits lower than the motion-blocking height only when a fluid
        // column stands above the floor, so this branch treats the column as underwater.
        if (floorY < motionY) {
            // 水下:落在水底
            BlockPos water = new BlockPos(x, floorY, z);
            return isValidWaterSpot(level, water) ? water : null;
        }
        BlockPos surface = new BlockPos(x, motionY, z);
        return isValidSpot(level, surface, false) ? surface : null;
    }

    /** 水底落点:下方为非腐化的实心方块,脚与头处均为水。 */
    private static boolean isValidWaterSpot(ServerLevel level, BlockPos water) {
        BlockState floor = level.getBlockState(water.below());
        if (!floor.blocksMotion() || floor.is(ModTags.CORRUPTED)) return false;
        return level.getFluidState(water).is(FluidTags.WATER)
                && level.getFluidState(water.above()).is(FluidTags.WATER);
    }

    /** 从随机高度向下查找第一个看不到天空的合法落点。 */
    private static BlockPos findUndergroundSpot(ServerLevel level, int x, int z, RandomSource random) {
        // Starting two below the surface height keeps the start point under the topmost solid
        // blocks; five above the build floor keeps the scan clear of the world bottom.
        int ceiling = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 2;
        int floor = level.getMinBuildHeight() + 5;
        if (ceiling <= floor) return null;
        BlockPos.MutableBlockPos cursor =
                new BlockPos.MutableBlockPos(x, floor + random.nextInt(ceiling - floor + 1), z);
        // The scan stops after UNDERGROUND_SCAN_DEPTH steps or on reaching the floor, whichever
        // comes first, so a start point high in solid rock may find nothing and return null.
        for (int step = 0; step < UNDERGROUND_SCAN_DEPTH && cursor.getY() > floor; step++) {
            // The cursor is mutated on each step, so an immutable copy is returned.
            if (isValidSpot(level, cursor, true)) return cursor.immutable();
            cursor.move(Direction.DOWN);
        }
        return null;
    }

    /**
     * A spot needs a motion-blocking, non-corrupted block underneath, two free blocks without
     * fluid for feet and head, and, when requireCave is true, no view of the sky.
     */
    private static boolean isValidSpot(ServerLevel level, BlockPos feet, boolean requireCave) {
        BlockState support = level.getBlockState(feet.below());
        if (!support.blocksMotion() || support.is(ModTags.CORRUPTED)) return false;
        BlockState feetBlock = level.getBlockState(feet);
        BlockState headBlock = level.getBlockState(feet.above());
        if (feetBlock.blocksMotion() || headBlock.blocksMotion()) return false;
        if (!feetBlock.getFluidState().isEmpty() || !headBlock.getFluidState().isEmpty()) return false;
        if (requireCave && level.canSeeSky(feet)) return false;
        return true;
    }
}
