/*
 * Keeps a client-side list of spore pools and draws them: every SCAN_EVERY ticks tick() rebuilds
 * POOLS by scanning loaded chunk sections near the player for marker blocks, then flood-filling
 * horizontal floor cells around each marker, and render() draws stacked translucent discs and a
 * drifting mote over every cell of every pool in range. POOLS is the only shared state; each scan
 * replaces it and clear() empties it, so render() always shows the last scan. Pulse and phase
 * offsets come from block coordinates, so pools and cells animate out of step.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Vector3f;

/**
 * 胞子だまりの視覚。周囲のマーカーブロックをクライアント側で定期的に探し、
 * そこから水平に広がる平らな床セルを集めて、明滅する薄い皿と漂う胞子を描く。
 */
final class SporePools {
    /**
     * The marker is the scanned block; cells is its flood-fill result, which starts with the
     * marker itself and holds at most MAX_CELLS positions.
     */
    private record Pool(BlockPos marker, List<BlockPos> cells) {}

    private static final int SCAN_RADIUS = 32;
    /**
     * Rescan period in ticks, so pools can lag block changes by up to this many ticks.
     */
    private static final int SCAN_EVERY = 40;
    /**
     * The fill stays within this many blocks of the marker on x and z, a 13 by 13 square of 169
     * positions, which MAX_CELLS caps at 120.
     */
    private static final int REACH = 6;
    private static final int MAX_CELLS = 120;

    /**
     * Pools whose marker is farther than this horizontally or vertically from the camera are
     * skipped in render().
     */
    private static final double DRAW_DISTANCE = 40.0;
    /**
     * One pulse cycle in seconds, since render() turns ticks into seconds by dividing by 20.
     */
    private static final float PULSE_SECONDS = 8.0f;

    private static final float[] OUTER = rgb(0x1C2405);
    private static final float[] BASE = rgb(0x2A3608);
    private static final float[] DENSE = rgb(0x3A4A0C);
    private static final float[] GLOW = rgb(0x4F6312);
    private static final float[] MOTE = rgb(0x6F8A1A);

    /**
     * Written only by tick() and clear(), read by render() and describe().
     */
    private static final List<Pool> POOLS = new ArrayList<>();

    private SporePools() {
    }

    static void clear() {
        POOLS.clear();
    }

    static String describe() {
        return "胞子の溜まり " + POOLS.size();
    }

    static void tick(ClientLevel level, LocalPlayer player, long time) {
        // With time 80 the scan runs; with 81 it returns and the previous pools stay.
        if (time % SCAN_EVERY != 0) {
            return;
        }
        // Clearing first drops markers that have vanished; each marker gets its own fill, even
        // where two areas overlap.
        POOLS.clear();
        for (BlockPos marker : scan(level, player.m_20183_())) {
            POOLS.add(new Pool(marker, floorCells(level, marker)));
        }
    }

    /**
     * Collects every marker block in the box spanning SCAN_RADIUS on x and z and 16 blocks on y
     * around center, with the y range clamped by two level values; returns an empty list when
     * nothing is found.
     */
    private static List<BlockPos> scan(ClientLevel level, BlockPos center) {
        List<BlockPos> found = new ArrayList<>();
        int minSectionX = SectionPos.m_123171_(center.m_123341_() - SCAN_RADIUS);
        int maxSectionX = SectionPos.m_123171_(center.m_123341_() + SCAN_RADIUS);
        int minSectionZ = SectionPos.m_123171_(center.m_123343_() - SCAN_RADIUS);
        int maxSectionZ = SectionPos.m_123171_(center.m_123343_() + SCAN_RADIUS);
        int minSectionY = Math.max(level.m_151560_(),
                SectionPos.m_123171_(center.m_123342_() - 16));
        int maxSectionY = Math.min(level.m_151561_() - 1,
                SectionPos.m_123171_(center.m_123342_() + 16));

        for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
            for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
                LevelChunk chunk = level.m_7726_().m_62227_(sectionX, sectionZ, false);
                // A null chunk is skipped, so such areas simply yield no markers.
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    LevelChunkSection section = sections[level.m_151566_(sectionY)];
                    if (section == null || section.m_188008_()) {
                        continue;
                    }
                    // Sections failing this predicate test skip the 16 by 16 by 16 loop below,
                    // which would read 4096 states.
                    if (!section.m_63002_(SporePools::isMarker)) {
                        continue;
                    }
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                if (isMarker(section.m_62982_(x, y, z))) {
                                    found.add(new BlockPos(SectionPos.m_123223_(sectionX) + x,
                                            SectionPos.m_123223_(sectionY) + y,
                                            SectionPos.m_123223_(sectionZ) + z));
                                }
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static boolean isMarker(BlockState state) {
        return state.m_60713_(ModBlocks.CAVE_SPORE_POOL.get());
    }

    /**
     * Breadth-first fill from the marker over horizontal neighbours at the marker's y; the marker
     * is added without being checked. visited is updated before the block checks, so a rejected
     * position is never tested twice. The loop stops when the queue empties or MAX_CELLS cells are
     * taken, and anything still queued is dropped.
     */
    private static List<BlockPos> floorCells(ClientLevel level, BlockPos marker) {
        List<BlockPos> cells = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(marker);
        visited.add(marker);
        while (!queue.isEmpty() && cells.size() < MAX_CELLS) {
            BlockPos current = queue.poll();
            cells.add(current);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.m_121945_(dir);
                // A neighbour more than REACH off on either axis is ignored, so the area is a
                // square, not a diamond; such positions never enter visited because the bound
                // check short-circuits first.
                if (Math.abs(next.m_123341_() - marker.m_123341_()) > REACH
                        || Math.abs(next.m_123343_() - marker.m_123343_()) > REACH
                        || !visited.add(next)) {
                    continue;
                }
                BlockState there = level.m_8055_(next);
                BlockPos below = next.m_7495_();
                // All three tests on next and the block below it must hold before next is queued.
                boolean flat = (there.m_60795_() || !there.m_280555_())
                        && level.m_6425_(next).m_76178_()
                        && level.m_8055_(below).m_60783_(level, below, Direction.UP);
                if (flat) {
                    queue.add(next);
                }
            }
        }
        return cells;
    }

    static void render(ClientLevel level, float partialTick, Vector3f look, Vector3f right,
                       double cameraX, double cameraY, double cameraZ) {
        if (POOLS.isEmpty()) {
            return;
        }
        // Game time in seconds, smoothed by partialTick; tick 200 with partialTick 0.5 gives
        // 10.025.
        float t = (level.m_46467_() + partialTick) / 20.0f;
        for (Pool pool : POOLS) {
            BlockPos marker = pool.marker();
            double dx = marker.m_123341_() + 0.5 - cameraX;
            double dz = marker.m_123343_() + 0.5 - cameraZ;
            if (dx * dx + dz * dz > DRAW_DISTANCE * DRAW_DISTANCE
                    || Math.abs(marker.m_123342_() - cameraY) > DRAW_DISTANCE) {
                continue;
            }

            // The argument advances by 2π every PULSE_SECONDS; the marker offset, e.g. (2 × 31 + 3
            // × 17) × 0.13 = 14.69 for marker x 2, z 3, puts neighbouring pools out of step.
            float pulse = 0.5f + 0.5f * Mth.m_14031_((t * Mth.TWO_PI / PULSE_SECONDS)
                    + (marker.m_123341_() * 31 + marker.m_123343_() * 17) * 0.13f);
            // Every disc uses the marker's y, which matches the cells because the fill never
            // changes y.
            double surface = marker.m_123342_();
            for (BlockPos cell : pool.cells()) {
                double cx = cell.m_123341_() + 0.5;
                double cz = cell.m_123343_() + 0.5;
                // Distance from the marker over REACH + 0.5, capped at 1: a cell 3 east and 4
                // north gives 5 / 6.5 ≈ 0.77, and the corner at 6, 6 gives 8.49 / 6.5, clamped to
                // 1, so outer cells fade.
                float falloff = (float) Math.min(1.0,
                        Math.sqrt(sq(cell.m_123341_() - marker.m_123341_())
                                + sq(cell.m_123343_() - marker.m_123343_())) / (REACH + 0.5));
                float phase = (cell.m_123341_() * 7 + cell.m_123343_() * 13) * 0.37f;

                // Three layers per cell: a dense low disc, a fainter mid disc, and a top disc
                // rising and falling by up to 0.25 whose colour mixes OUTER and GLOW weighted by
                // 0.35 × pulse.
                LifeSprites.disc(cx, surface + 0.12, cz, 0.95f,
                        DENSE[0], DENSE[1], DENSE[2], 0.42f * (1.0f - falloff * 0.5f));
                LifeSprites.disc(cx, surface + 0.65, cz, 1.0f,
                        BASE[0], BASE[1], BASE[2], 0.28f * (1.0f - falloff * 0.6f));

                double breathe = 0.25 * Math.sin(t * 0.7 + phase);
                LifeSprites.disc(cx, surface + 1.2 + breathe, cz, 1.05f,
                        Mth.m_14179_(0.35f * pulse, OUTER[0], GLOW[0]),
                        Mth.m_14179_(0.35f * pulse, OUTER[1], GLOW[1]),
                        Mth.m_14179_(0.35f * pulse, OUTER[2], GLOW[2]),
                        0.16f * (1.0f - falloff * 0.7f));

                // drift lifts the mote between 0.3 and 1.5 above the surface while mhx and mhz
                // sway it by up to 0.3 blocks.
                double drift = 0.5 + 0.5 * Math.sin(t * 0.25 + phase * 3.0);
                double mhx = cx + 0.3 * Math.sin(t * 0.13 + phase);
                double mhz = cz + 0.3 * Math.cos(t * 0.11 + phase * 2.0);
                LifeSprites.blob(mhx, surface + 0.3 + drift * 1.2, mhz, 0.05f, 1.0f,
                        look, right, MOTE[0], MOTE[1], MOTE[2], 0.35f + 0.25f * pulse);
            }
        }
    }

    /**
     * Widening to double before multiplying keeps large offsets from overflowing int.
     */
    private static double sq(int value) {
        return (double) value * value;
    }

    /**
     * Splits a 0xRRGGBB integer into three floats in 0 to 1; 0xFF8000 gives 1.0, about 0.502 and
     * 0.0.
     */
    private static float[] rgb(int value) {
        return new float[]{((value >> 16) & 0xFF) / 255.0f, ((value >> 8) & 0xFF) / 255.0f,
                (value & 0xFF) / 255.0f};
    }
}
