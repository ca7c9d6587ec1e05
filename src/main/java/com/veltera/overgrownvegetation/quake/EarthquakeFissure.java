/*
 * Reshapes terrain for one active earthquake: it shows a warning outline, digs a fissure in waves,
 * corrupts blocks along it, drains and re-ticks fluids, cuts small side cracks, converts chunks to
 * the overgrown biome and spawns ferns around the eruption point. Each nearby world column is
 * placed in a frame turned to the quake's yaw, with u along the strike and v across it, and
 * ellipticE turns (u, v) into a noisy normalized radius e, where e ≤ 1 is inside the collapse. The
 * column list with its u, v, e and wave grouping is built once and cached on the shared
 * ActiveQuake object, so every pass reads the same columns until formTicks changes. carveFloorY
 * derives each column's floor from e, and the thresholds CARVE_E, RIM_E and SCAN_E decide which
 * pass touches which column. Shapes come from seeded sine noise, so they repeat for the same
 * quake, while particles and corruption choices use the level's random source.
 */
package com.veltera.overgrownvegetation.quake;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.corruption.CorruptionRegistry;
import com.veltera.overgrownvegetation.corruption.OvergrownBiomeConverter;
import com.veltera.overgrownvegetation.corruption.OvergrownLayerData;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightFernPlacement;
import com.veltera.overgrownvegetation.perf.ChunkEdgeGuard;
import com.veltera.overgrownvegetation.phase.TreeCanopyGroundFinder;
import com.veltera.overgrownvegetation.util.LoadedChunks;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * 地震裂隙的地形处理：警告轮廓、分波挖沟、沿沟染毒、排水与水体刷新、外围微裂、转地貌、喷发区刷蕨。
 *
 * <p>陷落形状是沿走向(长轴)的歪斜椭圆：半长轴 halfLen、半短轴 halfWid，
 * 边界与地板高度由确定性噪声扰动。
 */
final class EarthquakeFissure {

    /** 染毒、排水与转地貌的外边界（归一化椭圆半径）。 */
    private static final double RIM_E = 1.30;
    /**
     * Must stay at least RIM_E: buildColumnIndex keeps only columns with e ≤ SCAN_E, so a pass
     * testing a larger threshold would find no columns beyond it.
     */
    private static final double SCAN_E = 1.32;   // 列索引扫描范围，略超 RIM_E
    private static final double CARVE_E = 1.12;  // e ≤ CARVE_E 的列被挖空
    private static final int FLOOR_THICKNESS = 3;
    /**
     * RGB components in 0..1 for the green dust particles released while carving.
     */
    private static final Vector3f SPORE_GREEN = new Vector3f(0.34f, 0.72f, 0.27f);
    private static final double TAU = Math.PI * 2;

    private final ServerLevel level;

    // 陷落几何（由地震快照而来）
    private final double ex, ez;   // 陷落中心
    private final int ey;
    private final double ax, az;   // 走向
    private final double px, pz;   // 垂直于走向
    private final double halfLen, halfWid;
    private final int length, width;   // 原始尺寸
    private final int floorTargetY;
    private final int minY;
    private final long seed;
    private final int formTicks;

    private final int qEruptX, qEruptY, qEruptZ;
    private final EarthquakeData.ActiveQuake quake;

    /**
     * Expects quake.eruptY to be Integer.MIN_VALUE when there is no eruption point; hazardCenter
     * and convertBiome test for that value.
     */
    EarthquakeFissure(ServerLevel level, EarthquakeData.ActiveQuake quake, int formTicks) {
        this.level = level;
        this.quake = quake;
        this.ex = quake.ex;
        this.ez = quake.ez;
        this.ey = quake.ey;
        // (ax, az) is the unit vector along the yaw and (px, pz) is that vector turned a quarter
        // turn, so u = d·a and v = d·p are a column's offsets along and across the strike.
        this.ax = Math.cos(quake.yaw);
        this.az = Math.sin(quake.yaw);
        this.px = -Math.sin(quake.yaw);
        this.pz = Math.cos(quake.yaw);
        this.length = quake.length;
        this.width = quake.width;
        // Half axes are at least 1, so the divisions in ellipticE and waveOf never divide by zero;
        // a length of 1 still gives halfLen 1.0.
        this.halfLen = Math.max(1.0, quake.length / 2.0);
        this.halfWid = Math.max(1.0, quake.width / 2.0);
        this.minY = level.m_141937_();
        // The target floor is kept between five above the world bottom and ten below the quake
        // surface, before carveFloorY adds noise.
        this.floorTargetY = Mth.m_14045_(quake.floorY, minY + 5, ey - 10);
        this.seed = quake.seed;
        // At least one wave, so waveOf's range [0, formTicks - 1] and the per-wave arrays are
        // never empty.
        this.formTicks = Math.max(1, formTicks);
        this.qEruptX = quake.eruptX;
        this.qEruptY = quake.eruptY;
        this.qEruptZ = quake.eruptZ;
    }

    /** 形成期第 wave 波：只挖本波对应 u 的横切片，并放出粉尘与孢子粒子。 */
    void carveWave(final int wave) {
        // Only the columns grouped under this wave are visited; the waveOf test below recomputes
        // the wave from the same u, so it agrees with that grouping.
        forEachColumn(wave, (x, z, u, v, e) -> {
            // Columns between CARVE_E and SCAN_E are in the index for other passes but are not
            // dug.
            if (e > CARVE_E) {
                return;
            }
            if (waveOf(u) != wave) {
                return;
            }
            // The loop runs from the topmost block down to floor + 1, so the floor block and
            // everything below it stay in place.
            int floor = carveFloorY(u, v, e);
            int topY = columnTop(x, z);
            for (int y = topY; y > floor; y--) {
                carveCell(x, y, z);
            }
            // Particle odds are drawn per column: about 1 in 4 columns emit a puff and about 1 in
            // 3 emit green dust, both at the quake surface height ey rather than at the dug top.
            RandomSource r = level.m_213780_();
            if (r.m_188503_(4) == 0) {
                level.m_8767_(ParticleTypes.f_123755_, x + 0.5, ey + 0.6, z + 0.5, 1, 0.3, 0.15, 0.3, 0.02);
            }
            if (r.m_188503_(3) == 0) {
                level.m_8767_(new DustParticleOptions(SPORE_GREEN, 1.5f),
                        x + 0.5, ey + 0.9, z + 0.5, 2, 0.35, 0.4, 0.35, 0.03);
            }
        });
    }

    /** 扫描范围内所有列所在的区块。 */
    long[] footprintChunks() {
        LongOpenHashSet chunks = new LongOpenHashSet();
        // Packs each column's chunk coordinates (x >> 4, z >> 4) into one long, and the set drops
        // the many columns sharing a chunk. It covers every indexed column up to SCAN_E, so chunks
        // reached only by the rim passes are included.
        forEachColumn((x, z, u, v, e) -> chunks.add(ChunkPos.m_45589_(x >> 4, z >> 4)));
        return chunks.toLongArray();
    }

    /** 警告期：沿陷落边界放出粒子作为可视警告。 */
    void warnOutline() {
        RandomSource r = level.m_213780_();
        forEachColumn((x, z, u, v, e) -> {
            // The band 0.82 ≤ e ≤ CARVE_E is the outer ring of the area carveWave digs; about one
            // in four of its columns gets a particle per call and one in four of those a second,
            // so the outline flickers rather than showing solid.
            boolean edge = e >= 0.82 && e <= CARVE_E;
            if (!edge) {
                return;
            }
            if (r.m_188503_(4) != 0) {
                return;
            }
            int y = columnTop(x, z);
            level.m_8767_(ParticleTypes.f_123762_, x + 0.5, y + 1.0, z + 0.5, 1, 0.12, 0.02, 0.12, 0.0);
            if (r.m_188503_(4) == 0) {
                level.m_8767_(ParticleTypes.f_123797_, x + 0.5, y + 1.05, z + 0.5, 1, 0.15, 0.02, 0.15, 0.0);
            }
        });
    }

    /**
     * 沿沟染毒：e ≤ 1 的列染沟底及其下三格，并把相邻的沟外列从地表染到沟底；
     * RIM_E 内其余列只染地表下几格。
     */
    void lineWithCorruption() {
        // Columns are collected first, so rimKeys is complete before any neighbour test below
        // runs.
        Long2ObjectOpenHashMap<int[]> columns = new Long2ObjectOpenHashMap<>();
        LongOpenHashSet rimKeys = new LongOpenHashSet();
        forEachColumn((x, z, u, v, e) -> {
            if (e > RIM_E) {
                return;
            }
            int floor = carveFloorY(u, v, e);
            // e is stored in thousandths so the whole column fits one int array; e = 1.2346 is
            // kept as 1235 and read back as 1.235.
            int scaledE = (int) Math.round(e * 1000);
            columns.put(key(x, z), new int[]{x, z, floor, scaledE});
            // rimKeys marks the columns inside the collapse; their neighbours outside it form the
            // fissure wall.
            if (e <= 1.0) {
                rimKeys.add(key(x, z));
            }
        });
        for (int[] col : columns.values()) {
            int x = col[0];
            int z = col[1];
            int floor = col[2];
            double e = col[3] / 1000.0;
            if (e <= 1.0) {
                // Covers the floor block and the three below it, four blocks in all.
                for (int y = floor; y >= floor - 3; y--) {
                    corruptCell(x, y, z);
                }
                // 相邻的沟外列：从地表（至少 ey）一直染到沟底下两格
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    int nx = x + dir.m_122429_();
                    int nz = z + dir.m_122431_();
                    if (rimKeys.contains(key(nx, nz))) {
                        continue;
                    }
                    // The wall is corrupted from its top, never lower than ey, down to two below
                    // this column's floor, so the exposed side of the pit is covered; a wall
                    // column next to several inside columns is walked once for each, and
                    // corruptCell skips cells already tagged.
                    int nTop = Math.max(ey, columnTop(nx, nz));
                    for (int y = nTop; y >= floor - 2; y--) {
                        corruptCell(nx, y, nz);
                    }
                }
                continue;
            }
            // Rim columns with 1 < e ≤ RIM_E use surfaceTop, which skips tree blocks, so only the
            // ground block and the three below it change.
            int topY = surfaceTop(x, z);
            for (int y = topY; y >= topY - 3; y--) {
                corruptCell(x, y, z);
            }
        }
    }

    /**
     * 排水：RIM_E 内各列从 ey+8 到沟底下一格，清掉所有含流体的格子；
     * 海洋/河流里的水和不可破坏的方块保留。
     */
    void dryFissure() {
        forEachColumn((x, z, u, v, e) -> {
            if (e > RIM_E) {
                return;
            }
            int floor = carveFloorY(u, v, e);
            // The scan starts eight above the quake surface and ends one below the floor, so fluid
            // in the pit and just above it is cleared.
            int topY = ey + 8;
            int bottomY = floor - 1;
            for (int y = topY; y >= bottomY; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                FluidState fluid = level.m_6425_(pos);
                if (fluid.m_76178_()) {
                    continue;
                }
                // Only water is kept, and only where the biome at that position has one of the
                // tags checked by isOceanOrRiver; any other fluid there is removed.
                if (fluid.m_205070_(FluidTags.f_13131_) && isOceanOrRiver(pos)) {
                    continue;  // 保留海洋/河流的水
                }
                if (level.m_8055_(pos).m_60800_(level, pos) < 0.0F) {
                    continue;  // 不可破坏的方块不动
                }
                // Flag 18 sets air without neighbour updates, so the removed fluid does not start
                // flowing during the sweep; settleWater is the pass that schedules re-flow.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            }
        });
    }

    /** 在裂隙周围的已加载区块里，为所有剩余流体排期刷新，让水重新流动。 */
    void settleWater() {
        // Its box and ellipse (half axes 1.6·halfLen and 3.4·halfWid, reach +8) are wider than the
        // column index's (1.45, 2.6, +3), so water outside the indexed columns is reached too. For
        // halfLen 10 and halfWid 3 the reach is 15 + 8.1 rounded up to 24, plus 8, giving 32
        // blocks.
        int reach = Mth.m_14165_(halfLen * 1.5 + halfWid * 2.7) + 8;
        int minX = Mth.m_14107_(ex) - reach;
        int maxX = Mth.m_14107_(ex) + reach;
        int minZ = Mth.m_14107_(ez) - reach;
        int maxZ = Mth.m_14107_(ez) + reach;
        double ellA = halfLen * 1.6;
        double ellB = halfWid * 3.4;
        int topY = ey + 12;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                double dx = x + 0.5 - ex;
                double dz = z + 0.5 - ez;
                double u = dx * ax + dz * az;
                double v = dx * px + dz * pz;
                if (u / ellA * (u / ellA) + v / ellB * (v / ellB) > 1.0) {
                    continue;
                }
                double e = ellipticE(u, v);
                // Columns with e above 1.8 are dropped even when inside the coarse ellipse.
                if (e > 1.8) {
                    continue;
                }
                // Columns whose chunk the chunk source returns null for are skipped.
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                    continue;
                }
                // Inside the collapse the scan reaches two below the floor; elsewhere it stops
                // eight below ey, so ey 64 gives a range from 76 down to 56.
                int surfaceY = e <= 1.0 ? carveFloorY(u, v, e) - 2 : ey - 8;
                for (int y = topY; y >= surfaceY; y--) {
                    mp.m_122178_(x, y, z);
                    FluidState fluid = level.m_6425_(mp);
                    if (fluid.m_76178_()) {
                        continue;
                    }
                    // Each remaining fluid block gets a scheduled tick at its fluid's own delay,
                    // so water flows again into the dug space.
                    level.m_186469_(mp.m_7949_(), fluid.m_76152_(), fluid.m_76152_().m_6718_(level));
                }
            }
        }
    }

    /** 外围微裂：从陷落边界上的随机点向外蛇行，沿途挖浅坑并染毒。 */
    void spawnPeripheralCracks() {
        spawnPeripheralCracks(null);
    }

    /** 只收集微裂会触及的区块到 allowed，不改动世界（与 spawnPeripheralCracks 同 seed）。 */
    void crackChunks(LongSet allowed) {
        spawnPeripheralCracks(allowed);
    }

    /**
     * With allowed non-null only chunk keys are collected and the world is not changed. Both modes
     * draw from r in the same order, since the carving path draws nothing from r, so the collected
     * chunks match the ones the carving pass would reach.
     */
    private void spawnPeripheralCracks(@Nullable LongSet allowed) {
        // Seeding from the quake seed gives the same branches on every call.
        RandomSource r = RandomSource.m_216335_(seed ^ 0x9E3779B97F4A7C15L);
        // Six to ten branches.
        int branches = 6 + r.m_188503_(5);
        for (int b = 0; b < branches; b++) {
            // u0 spans 92% of the length, centred on the quake.
            double u0 = (r.m_188500_() - 0.5) * length * 0.92;
            double sign = r.m_188499_() ? 1 : -1;
            double lo = 0.0;
            double hi = halfWid * 4.0 + 4.0;
            // 二分查找该 u 处的陷落边界
            for (int i = 0; i < 22; i++) {
                double mid = (lo + hi) * 0.5;
                if (ellipticE(u0, sign * mid) < 1.0) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            double u = u0;
            double v = sign * lo;
            // The start heading points outward on the chosen side, with a sideways part of up to
            // ±0.45 before it is normalized.
            double bu = (r.m_188500_() - 0.5) * 0.9;
            double bv = sign;
            double blen = Math.sqrt(bu * bu + bv * bv);
            bu /= blen;
            bv /= blen;
            // Each branch walks 4 to 18 unit steps; w is the crack radius, starting between 0.4
            // and 2.8.
            int seglen = 4 + r.m_188503_(15);
            double w = 0.4 + r.m_188500_() * 2.4;
            for (int s = 0; s < seglen; s++) {
                // The heading turns by up to ±0.55 radians per step, making the crack wander; the
                // rotation keeps its length at 1.
                double turn = (r.m_188500_() - 0.5) * 1.1;
                double nu = bu * Math.cos(turn) - bv * Math.sin(turn);
                double nv = bu * Math.sin(turn) + bv * Math.cos(turn);
                bu = nu;
                bv = nv;
                u += bu;
                v += bv;
                // w drifts by up to ±0.4 and stays in [0.4, 2.6], so the rounded radius cr is 0 to
                // 3; depth is 1 to 4 blocks.
                w = Mth.m_14008_(w + (r.m_188500_() - 0.5) * 0.8, 0.4, 2.6);
                int cr = (int) Math.round(w);
                int depth = 1 + r.m_188503_(4);
                for (int du = -cr; du <= cr; du++) {
                    for (int dv = -cr; dv <= cr; dv++) {
                        // Keeps a rough disc: cr 1 gives the full 3 by 3 square, since each corner
                        // has du² + dv² = 2 ≤ 2, while cr 0 gives a single column.
                        if (du * du + dv * dv > cr * cr + 1) {
                            continue;
                        }
                        // Maps the (u, v) offset back to world x, z through the rotated axes;
                        // adding 0.5 before flooring rounds to the nearest block.
                        int cx = Mth.m_14107_(ex + ax * (u + du) + px * (v + dv) + 0.5);
                        int cz = Mth.m_14107_(ez + az * (u + du) + pz * (v + dv) + 0.5);
                        if (allowed != null) {
                            allowed.add(ChunkPos.m_45589_(cx >> 4, cz >> 4));
                            continue;
                        }
                        // Columns for which neighbourhoodLoaded is false are left untouched.
                        if (!LoadedChunks.neighbourhoodLoaded(level, cx >> 4, cz >> 4)) {
                            continue;
                        }
                        // floor is one below the MOTION_BLOCKING_NO_LEAVES height; digging runs
                        // from the topmost block down to floor - depth + 1, and the cell at floor
                        // - depth becomes the corrupted bottom.
                        int floor = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1;
                        int top = columnTop(cx, cz);
                        for (int y = top; y > floor - depth; y--) {
                            carveCell(cx, y, cz);
                        }
                        corruptCell(cx, floor - depth, cz);
                    }
                }
                // The 1-in-4 draw happens before the allowed check, so both modes consume the
                // random sequence alike.
                if (r.m_188503_(4) == 0) {
                    if (allowed != null) {
                        continue;
                    }
                    int cx = Mth.m_14107_(ex + ax * u + px * v + 0.5);
                    int cz = Mth.m_14107_(ez + az * u + pz * v + 0.5);
                    if (!LoadedChunks.neighbourhoodLoaded(level, cx >> 4, cz >> 4)) {
                        continue;
                    }
                    int y = columnTop(cx, cz);
                    level.m_8767_(ParticleTypes.f_123762_, cx + 0.5, y + 0.5, cz + 0.5,
                            2, 0.2, 0.05, 0.2, 0.0);
                }
            }
        }
    }

    /** 把 RIM_E 内的区块和喷发点周围的孢子区区块批量转为过生地貌。 */
    void convertBiome() {
        LongOpenHashSet fpc = new LongOpenHashSet();
        forEachColumn((x, z, u, v, e) -> {
            // Same outer limit, RIM_E, as corruption and draining.
            if (e <= RIM_E) {
                fpc.add(ChunkPos.m_45589_(x >> 4, z >> 4));
            }
        });
        // 孢子区：以喷发点（无则陷落中心）所在区块为中心的方形范围
        int margin = OvergrownVegetationConfig.COMMON.quakeSporeZoneChunks.get();
        // The square spans 2·margin + 1 chunks per side around the centre chunk, so margin 2 adds
        // 25 chunks; 0 or less adds none.
        if (margin > 0) {
            // Integer.MIN_VALUE in qEruptY means there is no eruption point.
            int centerX = (qEruptY != Integer.MIN_VALUE ? qEruptX : Mth.m_14107_(ex)) >> 4;
            int centerZ = (qEruptY != Integer.MIN_VALUE ? qEruptZ : Mth.m_14107_(ez)) >> 4;
            for (int dx = -margin; dx <= margin; dx++) {
                for (int dz = -margin; dz <= margin; dz++) {
                    fpc.add(ChunkPos.m_45589_(centerX + dx, centerZ + dz));
                }
            }
        }
        List<ChunkPos> force = new ArrayList<>(fpc.size());
        for (long ck : fpc) {
            force.add(new ChunkPos(ck));
        }
        OvergrownBiomeConverter.forceOvergrownBatch(level, force);
    }

    /** 陷落中心处的沟底坐标 {x, y, z}。 */
    int[] centerFloorPoint() {
        // u = v = e = 0 is the deepest point of the floor formula before noise.
        return new int[]{Mth.m_14107_(ex), carveFloorY(0, 0, 0), Mth.m_14107_(ez)};
    }

    void eruptSpores() {
    }

    /** 危害区中心：有喷发点时用喷发点，否则用陷落中心。 */
    private double[] hazardCenter() {
        if (qEruptY != Integer.MIN_VALUE) {
            return new double[]{qEruptX + 0.5, qEruptZ + 0.5};
        }
        return new double[]{ex, ez};
    }

    /** 危害区半径（方块），配置为 0 时关闭。 */
    private int hazardRadius() {
        // Three chunks give 48 blocks; a negative setting also turns spawning off through the
        // radius check.
        return OvergrownVegetationConfig.COMMON.quakeEruptHazardRadiusChunks.get() * 16;
    }

    /** 在危害区内随机点尝试刷蕨；附近蕨数达到上限时跳过。 */
    void spawnRandomFerns() {
        var common = OvergrownVegetationConfig.COMMON;
        int radius = hazardRadius();
        if (radius <= 0) {
            return;
        }
        double[] center = hazardCenter();
        int cx = Mth.m_14107_(center[0]);
        int cz = Mth.m_14107_(center[1]);
        int cap = common.quakeEruptFernMaxNearby.get();
        // The cap counts every BlightFernEntity in a square of side 2·radius over the full build
        // height, and once reached the whole call does nothing; a cap of 0 or less skips the
        // check.
        if (cap > 0) {
            AABB box = new AABB(
                    cx - radius, level.m_141937_(), cz - radius,
                    cx + radius, level.m_151558_(), cz + radius);
            if (level.m_45976_(BlightFernEntity.class, box).size() >= cap) {
                return;
            }
        }
        RandomSource r = level.m_213780_();
        // At least one attempt, even if the setting is 0.
        int attempts = Math.max(1, common.quakeEruptFernAttemptsPerInterval.get());
        for (int i = 0; i < attempts; i++) {
            double ang = r.m_188500_() * TAU;
            // The distance is drawn uniformly from 0 to radius, so points cluster toward the
            // centre rather than spreading evenly over the disc.
            int rad = r.m_188503_(radius + 1);
            int tx = cx + (int) Math.round(Math.cos(ang) * rad);
            int tz = cz + (int) Math.round(Math.sin(ang) * rad);
            // Targets in chunks for which hasChunk is false are skipped.
            if (!ChunkEdgeGuard.hasChunk(level, tx >> 4, tz >> 4)) {
                continue;
            }
            int mb = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
            int ocean = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, tx, tz);
            // Takes the lower of the two heights, so under water the fern goes on the sea bed
            // rather than at the surface.
            BlockPos floor = ocean < mb ? new BlockPos(tx, ocean, tz) : new BlockPos(tx, mb, tz);
            if (!fernSpotOk(floor)) {
                continue;
            }
            BlightFernPlacement.spawn(level, floor, MobSpawnType.NATURAL);
        }
    }

    /**
     * Accepts a spot when the block below passes m_280555_ and is not a corrupted cell, the spot
     * and the block above both fail m_280555_, and the spot holds no fluid or only water; lava in
     * the spot fails.
     */
    private boolean fernSpotOk(BlockPos floor) {
        BlockState soil = level.m_8055_(floor.m_7495_());
        if (!soil.m_280555_()) {
            return false;
        }
        // 已腐化的格子上不刷蕨
        if (OvergrownLayerData.isCorruptedCell(level, floor.m_7495_(), soil)) {
            return false;
        }
        BlockState at = level.m_8055_(floor);
        BlockState above = level.m_8055_(floor.m_7494_());
        if (at.m_280555_() || above.m_280555_()) {
            return false;
        }
        return at.m_60819_().m_76178_() || at.m_60819_().m_205070_(FluidTags.f_13131_);
    }

    // ==================== 内部：归一化椭圆与地板 ====================

    /** 归一化椭圆半径：e ≤ 1 为陷落内。 */
    private double ellipticE(double u, double v) {
        // wobble, kept in [0.82, 1.20], stretches or shortens the half length depending on v, so
        // the ends are ragged.
        double wobble = Mth.m_14008_(1.0 + 0.15 * noise1(v * 0.16, 93), 0.82, 1.20);
        double halfLenW = halfLen * wobble;
        double t = u / halfLenW;
        double tt = t * t;
        // At tt ≥ 1.6 the result 2 + tt is already above SCAN_E and every other threshold.
        if (tt >= 1.6) {
            return 2.0 + tt;  // 远在长轴之外
        }
        // dip = sqrt(1 - tt) tapers the half width to zero at the ends, so tt 0.75 gives 0.5; the
        // max below keeps the width at least 0.5 blocks.
        double dip = Math.pow(Math.max(0.0, 1.0 - Math.min(1.0, tt)), 0.5);
        // vv shifts the centre line sideways by up to half of halfWid, bending the fissure.
        double vv = v - halfWid * 0.5 * noise1(u * 0.08, 113);
        // lobe widens or narrows the cross-section along u and per side; with all noise at 0 it is
        // 0.72, so at u = 0 and halfWid 4 the edge e = 1 lies at v = 2.88.
        double lobe = 0.72
                + 0.48 * noise1(u * 0.11, 19)
                + 0.34 * noise1(vv * 0.27 + u * 0.045, 55);
        lobe = Mth.m_14008_(lobe, 0.30, 1.70);
        double wAlong = Math.max(0.5, halfWid * dip * lobe);
        return tt + (vv / wAlong) * (vv / wAlong);
    }

    /**
     * 沟底 Y：中心最深，向边缘升到 ey，叠加噪声起伏；
     * e > 0.5 处偶有凸起。结果限制在 [minY+3, ey-1]。
     */
    private int carveFloorY(double u, double v, double e) {
        // depth is sqrt(1 - e), clamped. For example, ey 64, floorTargetY 40 and e 0.75 give depth
        // 0.5 and a floor of 52 before noise; for e ≥ 1 the base floor is ey.
        double depth = Math.pow(Mth.m_14008_(1.0 - e, 0.0, 1.0), 0.5);
        double floor = ey - (ey - floorTargetY) * depth;
        floor += noise1(u * 0.6, 33) * 2.2
                + noise1(v * 0.85, 34) * 2.0
                + noise1(u * 0.19 + v * 0.13, 43) * 7.5
                + noise1(u * 0.07 - v * 0.05, 44) * 5.0;
        int floorY = Mth.m_14045_((int) Math.round(floor), minY + 3, ey - 1);
        // Only in the outer part of the collapse: spike noise above 0.55 raises the floor by
        // (spike - 0.55) · 30, at most 13 blocks, so spike 0.7 lifts it 4, still capped at ey - 1.
        if (e > 0.5) {
            double spike = noise1(u * 0.31 + v * 0.27, 77);
            if (spike > 0.55) {
                floorY = Math.min(ey - 1, floorY + (int) ((spike - 0.55) * 30));
            }
        }
        return floorY;
    }

    /** 形成期波次：沿走向 |u| 映射到 [0, formTicks)。 */
    private int waveOf(double u) {
        // With halfLen 20 and formTicks 10, u = -7 gives floor(0.35 · 10) = 3, and |u| ≥ 20 gives
        // 10, clamped to 9, so the centre is dug first and the ends last.
        return Mth.m_14045_((int) Math.floor(Math.abs(u) / halfLen * formTicks), 0, formTicks - 1);
    }

    /** 低频确定性噪声 ∈ [-1,1]（正弦叠加，无 Perlin 依赖）。 */
    private double noise1(double t, long salt) {
        // The weights 0.5, 0.3 and 0.2 add to 1, so the sum stays in [-1, 1]; XOR with the salt
        // feeds different 16-bit slices of the seed into the phases, giving a distinct curve per
        // salt for the same t.
        long s = seed ^ salt;
        double a = 0.5 * Math.sin(t + (s & 0xFFFF) * 0.00095);
        double b = 0.3 * Math.sin(t * 2.37 + ((s >>> 16) & 0xFFFF) * 0.00071 * 1.7 + 1.3);
        double c = 0.2 * Math.sin(t * 5.11 + ((s >>> 32) & 0xFFFF) * 0.00053 * 2.9 + 2.7);
        return a + b + c;
    }

    private int columnTop(int x, int z) {
        // The WORLD_SURFACE height is the first free y above the top block, so minus 1 is the
        // highest non-air block, leaves and plants included.
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
    }

    /**
     * 自 MOTION_BLOCKING_NO_LEAVES 向下，找第一个非空气、无流体且不属于树的方块高度；
     * 80 格内找不到则返回起点高度。
     */
    private int surfaceTop(int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        int cap = minY + 1;
        // Stops after 80 steps or at minY + 1 and then falls back to the starting y.
        for (int i = 0; i < 80 && pos.m_123342_() > cap; i++) {
            BlockState state = level.m_8055_(pos);
            if (!state.m_60795_() && state.m_60819_().m_76178_()
                    && !TreeCanopyGroundFinder.isTreePart(state)) {
                return pos.m_123342_();
            }
            pos.m_122173_(Direction.DOWN);
        }
        return y;
    }

    /**
     * 把一格挖成空气；结构方块和不可破坏方块跳过，海洋/河流里的水保留。
     * 涉及流体时用完整更新并为相邻流体排期刷新。
     */
    private void carveCell(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState original = level.m_8055_(pos);
        if (original.m_60795_()) {
            return;
        }
        // Blocks that StructureFusion reports are left, so fused structures are not dug through.
        if (StructureFusion.blocks(level, pos)) {
            return;
        }
        if (original.m_60800_(level, pos) < 0.0F) {
            return;
        }

        FluidState ofs = original.m_60819_();
        // Water in ocean or river biomes is not replaced, but its neighbours are still ticked
        // below.
        boolean retainWater = !ofs.m_76178_()
                && ofs.m_205070_(FluidTags.f_13131_)
                && isOceanOrRiver(pos);
        // The cell disturbs fluid if it holds fluid itself or any of its six neighbours does.
        boolean disturbs = !ofs.m_76178_();
        if (!disturbs) {
            for (Direction dir : Direction.values()) {
                if (!level.m_6425_(pos.m_121945_(dir)).m_76178_()) {
                    disturbs = true;
                    break;
                }
            }
        }

        BlockState target = retainWater ? original : Blocks.f_50016_.m_49966_();
        if (!retainWater) {
            // Flag 3 updates neighbours when fluid is involved; dry cells use flag 18, placing air
            // without neighbour updates.
            level.m_7731_(pos, target, disturbs ? 3 : 18);
        }

        if (disturbs) {
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.m_121945_(dir);
                FluidState nfs = level.m_6425_(neighbor);
                if (!nfs.m_76178_()) {
                    level.m_186469_(neighbor, nfs.m_76152_(), nfs.m_76152_().m_6718_(level));
                }
            }
        }
    }

    private boolean isOceanOrRiver(BlockPos pos) {
        // True if the biome at pos has any of the three tags; callers use it only for water.
        Holder<Biome> biome = level.m_204166_(pos);
        return biome.m_203656_(BiomeTags.f_207603_) || biome.m_203656_(BiomeTags.f_207602_)
                || biome.m_203656_(BiomeTags.f_207605_);
    }

    private void corruptCell(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState original = level.m_8055_(pos);
        // Air and blocks in ModTags.CORRUPTED are skipped, so repeated calls on one cell change
        // nothing further.
        if (original.m_60795_() || original.m_204336_(ModTags.CORRUPTED)) {
            return;
        }
        if (!CorruptionRegistry.canCorrupt(level, pos, original)) {
            return;
        }
        // The replacement comes from CorruptionRegistry using the level's random and is placed
        // with flag 18.
        BlockState ns = CorruptionRegistry.corrupt(level, pos, original, level.m_213780_());
        CorruptionRegistry.placeCorrupted(level, pos, original, ns, 18);
    }

    private static long key(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32; masking keeps a negative z from filling
        // the high bits, so x = -1, z = 2 gives 0xFFFFFFFF00000002.
        return ((long) x & 0xFFFFFFFFL) << 32 | ((long) z & 0xFFFFFFFFL);
    }

    /** 逐列迭代：(worldX, worldZ, u, v, e)。 */
    private void forEachColumn(ColumnConsumer c) {
        forEachColumn(-1, c);
    }

    /** @param waveOnly ≥0 时只迭代该形成波次的列（见 ColumnIndex.byWave）。 */
    private void forEachColumn(int waveOnly, ColumnConsumer c) {
        ColumnIndex idx = columnIndex();
        if (waveOnly < 0) {
            for (int k = 0; k < idx.wx.length; k++) {
                c.accept(idx.wx[k], idx.wz[k], idx.u[k], idx.v[k], idx.e[k]);
            }
            return;
        }
        // A wave number past the last group visits nothing.
        if (waveOnly >= idx.byWave.length) {
            return;
        }
        for (int k : idx.byWave[waveOnly]) {
            c.accept(idx.wx[k], idx.wz[k], idx.u[k], idx.v[k], idx.e[k]);
        }
    }

    /**
     * 列索引缓存在 {@link EarthquakeData.ActiveQuake#columnIndex}，
     * formTicks 不一致或缺失时重建。
     */
    private ColumnIndex columnIndex() {
        ColumnIndex existing = quake.columnIndex;
        // The index lives on the quake object, so any fissure built for that quake with the same
        // formTicks reuses it; a different formTicks rebuilds it with new wave groups.
        if (existing == null || existing.formTicks != formTicks) {
            existing = buildColumnIndex();
            quake.columnIndex = existing;
        }
        return existing;
    }

    private ColumnIndex buildColumnIndex() {
        int reach = Mth.m_14165_(halfLen * 1.5 + halfWid * 2.7) + 3;
        int minX = Mth.m_14107_(ex) - reach;
        int maxX = Mth.m_14107_(ex) + reach;
        int minZ = Mth.m_14107_(ez) - reach;
        int maxZ = Mth.m_14107_(ez) + reach;
        // A cheap ellipse test drops far columns before the costlier ellipticE call.
        double ellA = halfLen * 1.45;
        double ellB = halfWid * 2.6;
        IntArrayList wx = new IntArrayList();
        IntArrayList wz = new IntArrayList();
        DoubleArrayList u = new DoubleArrayList();
        DoubleArrayList v = new DoubleArrayList();
        DoubleArrayList e = new DoubleArrayList();
        IntArrayList wv = new IntArrayList();
        int[] perWave = new int[formTicks];
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                double dx = x + 0.5 - ex;
                double dz = z + 0.5 - ez;
                double uu = dx * ax + dz * az;
                double vv = dx * px + dz * pz;
                if (uu / ellA * (uu / ellA) + vv / ellB * (vv / ellB) > 1.0) {
                    continue;
                }
                double ee = ellipticE(uu, vv);
                if (ee > SCAN_E) {
                    continue;
                }
                int w = waveOf(uu);
                wx.add(x);
                wz.add(z);
                u.add(uu);
                v.add(vv);
                e.add(ee);
                wv.add(w);
                perWave[w]++;
            }
        }
        // Counting sort: perWave sizes each group and fill places the column indices, so each
        // group lists its columns in x-then-z scan order.
        int[][] byWave = new int[formTicks][];
        for (int i = 0; i < formTicks; i++) {
            byWave[i] = new int[perWave[i]];
        }
        int[] fill = new int[formTicks];
        for (int k = 0; k < wv.size(); k++) {
            int w = wv.getInt(k);
            byWave[w][fill[w]++] = k;
        }
        return new ColumnIndex(formTicks, wx.toIntArray(), wz.toIntArray(),
                u.toDoubleArray(), v.toDoubleArray(), e.toDoubleArray(), byWave);
    }

    /** 列缓存 + 按形成波次分组的索引。 */
    static final class ColumnIndex {
        /**
         * Parallel arrays: index k describes one column across wx, wz, u, v and e, and byWave[w]
         * holds the k values of wave w.
         */
        final int formTicks;
        final int[] wx, wz;
        final double[] u, v, e;
        final int[][] byWave;

        ColumnIndex(int formTicks, int[] wx, int[] wz, double[] u, double[] v, double[] e, int[][] byWave) {
            this.formTicks = formTicks;
            this.wx = wx;
            this.wz = wz;
            this.u = u;
            this.v = v;
            this.e = e;
            this.byWave = byWave;
        }
    }

    /**
     * Receives world x, z, the along- and across-strike offsets and the normalized radius of one
     * indexed column.
     */
    @FunctionalInterface
    private interface ColumnConsumer {
        void accept(int x, int z, double u, double v, double e);
    }
}
