/*
 * Places crystal spires in one chunk of a server level and returns how many crystal blocks it set.
 * place first checks the chunk's biome, then asks spireSites for sites from a seed-keyed grid. For
 * each site it finds the ground, steps up past ley vein blocks and hands off to spire. spire fills
 * a tilted hexagonal prism with a tapered tip by testing every block in a bounding box. One budget
 * of MAX_BLOCKS_PER_CHUNK is shared across all spires in the call.
 */
package com.veltera.overgrownvegetation.corruption;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.ClimaxTable;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class EnergyCrystalPlacer {

    /**
     * Sites whose ley field strength is at or below this get no spire.
     */
    private static final double MIN_STRENGTH = 0.15;
    private static final int MAX_BLOCKS_PER_CHUNK = 1500;
    /**
     * The base starts this many blocks below ground and the height grows by the same amount, so
     * the spire is anchored in the ground.
     */
    private static final int SINK = 2;

    private static final long SALT = 0x3C7A1E5B44D1L;

    private EnergyCrystalPlacer() {
    }

    /**
     * Holds the block column of a spire, the grid-cell hash that seeds its shape, and its field
     * strength.
     */
    public record Site(int x, int z, long hash, double strength) {
    }

    public static int place(ServerLevel level, ChunkPos cp) {
        if (!ClimaxOrePlacer.isCrystalBiome(level, cp)) return 0;

        ClimaxTable.Crystal c = DesignData.climax().crystal();
        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (Site s : spireSites(level.getSeed(), cp, c)) {
            int gy = LeyVeinPlacer.groundHeight(level, s.x(), s.z());
            // Integer.MIN_VALUE means no ground was found in this column.
            if (gy == Integer.MIN_VALUE) continue;

            pos.set(s.x(), gy + 1, s.z());
            // Climbs through any stacked ley vein blocks so gy ends on the topmost one and the
            // spire sits on it.
            while (pos.getY() < level.getMaxBuildHeight()
                    && level.getBlockState(pos).is(ModBlocks.LEY_VEIN.get())) {
                gy++;
                pos.move(0, 1, 0);
            }

            // Passes the remaining budget, so this spire stops once the chunk total would reach
            // the cap.
            placed += spire(level, s.x(), gy, s.z(), s.strength(), s.hash(),
                    c, MAX_BLOCKS_PER_CHUNK - placed);
            if (placed >= MAX_BLOCKS_PER_CHUNK) break;
        }
        return placed;
    }

    /**
     * Uses one candidate per square grid cell of side spacing, taking the cells that overlap the
     * chunk's 16 blocks. For example, with spacing 24 and a chunk at block x 32 to 47, floorDiv
     * gives 1 at both ends, so only cell column 1 is checked.
     */
    public static List<Site> spireSites(long seed, ChunkPos cp, ClimaxTable.Crystal c) {
        List<Site> out = new ArrayList<>();
        int spacing = c.spireSpacing();

        int ox = cp.getMinBlockX();
        int oz = cp.getMinBlockZ();
        int gzMin = Math.floorDiv(oz, spacing);
        int gzMax = Math.floorDiv(oz + 15, spacing);
        int gxMin = Math.floorDiv(ox, spacing);
        int gxMax = Math.floorDiv(ox + 15, spacing);

        for (int gz = gzMin; gz <= gzMax; gz++) {
            for (int gx = gxMin; gx <= gxMax; gx++) {
                long h = hash(seed, gx, gz);

                // The shifted hash is non-negative, so the modulo places x and z inside the cell,
                // using different hash bits for each axis.
                int x = gx * spacing + (int) ((h >>> 8) % spacing);
                int z = gz * spacing + (int) ((h >>> 20) % spacing);
                // Only points inside this chunk are kept, so each site is produced by exactly one
                // chunk and neighbours never duplicate it.
                if ((x >> 4) != cp.x || (z >> 4) != cp.z) continue;

                // Hash bits 32 to 55 give a fraction in [0,1); a spireChance of 0.25 keeps about a
                // quarter of cells.
                if (unit(h >>> 32) >= c.spireChance()) continue;

                double strength = LeyVeinField.strengthAt(seed, x, z);
                if (strength <= MIN_STRENGTH) continue;

                out.add(new Site(x, z, h, strength));
            }
        }
        return out;
    }

    private static int spire(ServerLevel level, int cx, int gy, int cz, double strength,
                             long h, ClimaxTable.Crystal c, int budget) {
        // Seeding from the site hash makes the spire's shape repeatable for the same site.
        RandomSource rnd = RandomSource.create(h ^ 0x3C7A1E5B44D1L);

        double s = Mth.clamp(strength, 0.0, 1.0);
        int heightSpan = c.spireMaxHeight() - c.spireMinHeight();
        // With min 10 and max 30, full strength and a top roll the height is 10+20×1×1+2 = 32.
        // Zero strength and a bottom roll give 10+20×0.35×0.7+2 = 16.9.
        double height = (c.spireMinHeight()
                + heightSpan * (0.35 + 0.65 * s) * (0.7 + 0.3 * rnd.nextDouble()))
                + SINK;

        double radius = Math.max(0.8, c.spireMaxRadius() * (0.55 + 0.45 * s) * (0.8 + 0.2 * rnd.nextDouble()));

        double tiltTotal = Math.toRadians(c.spireMaxTiltDegrees() * rnd.nextDouble());
        double lean = rnd.nextDouble() * 2.0 * Math.PI;
        double rotation = rnd.nextDouble() * Math.PI / 3.0;

        // The axis is a unit vector tilted tiltTotal from vertical toward the lean direction.
        double ax = Math.sin(tiltTotal) * Math.cos(lean);
        double ayV = Math.cos(tiltTotal);
        double az = Math.sin(tiltTotal) * Math.sin(lean);
        // u and v span the plane across the axis. The x-axis cross product vanishes only when the
        // axis lies along x, and then z is used instead.
        double[] u = normalize(cross(ax, ayV, az, 1.0, 0.0, 0.0));
        if (u == null) u = normalize(cross(ax, ayV, az, 0.0, 0.0, 1.0));
        double[] v = cross(ax, ayV, az, u[0], u[1], u[2]);

        double baseX = cx + 0.5;
        double baseY = gy - SINK + 0.5;
        double baseZ = cz + 0.5;
        // Half-width of the scan box: the radius plus the tip's horizontal drift, plus one block
        // of margin.
        int radiusXZ = (int) Math.ceil(radius + height * Math.sin(tiltTotal)) + 1;
        int yMax = (int) Math.ceil(baseY + height) + 1;

        BlockState state = ModBlocks.ENERGY_CRYSTAL.get().defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int placed = 0;

        for (int y = gy - SINK; y <= yMax && y < level.getMaxBuildHeight(); y++) {
            if (y < level.getMinBuildHeight()) continue;
            for (int bx = cx - radiusXZ; bx <= cx + radiusXZ; bx++) {
                for (int bz = cz - radiusXZ; bz <= cz + radiusXZ; bz++) {
                    double rx = bx + 0.5 - baseX;
                    double ry = y + 0.5 - baseY;
                    double rz = bz + 0.5 - baseZ;

                    // along is the block centre's distance up the axis; anything outside 0 to
                    // height lies beyond the spire.
                    double along = rx * ax + ry * ayV + rz * az;
                    if (along < 0.0 || along > height) continue;

                    // Full radius covers the lower 60%, then it tapers linearly to zero at the
                    // tip. At height 20 and along 16 it is radius×4/8, half the radius.
                    double maxR = along < height * 0.6
                            ? radius
                            : radius * (height - along) / (height * 0.4);

                    double perpX = rx - along * ax;
                    double perpY = ry - along * ayV;
                    double perpZ = rz - along * az;

                    double u1 = perpX * u[0] + perpY * u[1] + perpZ * u[2];
                    double v1 = perpX * v[0] + perpY * v[1] + perpZ * v[2];
                    // The rotation range of 0 to 60 degrees covers every hexagon orientation,
                    // since the shape repeats every 60 degrees.
                    if (hexDistance(u1, v1, rotation) > maxR) continue;

                    if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                    pos.set(bx, y, bz);
                    BlockState cur = level.getBlockState(pos);
                    // At or below ground, tagged replaceable substrate may be overwritten so the
                    // buried base cuts in. Above ground, only soft blocks and ley veins may be
                    // overwritten.
                    boolean substrateOk = y <= gy
                            && cur.is(ModTags.LEY_VEIN_REPLACEABLE);
                    if (!softForCrystal(cur) && !cur.is(ModBlocks.LEY_VEIN.get())
                            && !substrateOk) continue;

                    // flag 2: sync to clients without neighbour updates
                    level.setBlock(pos, state, 2);
                    placed++;
                    if (placed >= budget) return placed;
                }
            }
        }
        return placed;
    }

    private static boolean softForCrystal(BlockState state) {
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.LEAVES)
                || state.is(ModBlocks.OVERGROWN_LEAVES.get())
                || state.is(ModBlocks.OVERGROWN_SWAMP_LEAVES.get());
    }

    /**
     * Rotates the point, then takes the largest absolute projection onto three directions 60
     * degrees apart. The result is a hexagon with maxR as its apothem. For example, (1,0) at
     * rotation 0 gives max(1, 0.5, 0.5) = 1.
     */
    private static double hexDistance(double u, double v, double rotation) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double ru = u * cos - v * sin;
        double rv = u * sin + v * cos;
        double q = Math.sqrt(3.0) * 0.5;
        return Math.max(Math.abs(ru), Math.max(Math.abs(ru * 0.5 + rv * q),
                Math.abs(ru * 0.5 - rv * q)));
    }

    private static double[] cross(double ax, double ay, double az, double bx, double by, double bz) {
        return new double[]{ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx};
    }

    private static double[] normalize(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1.0E-6) return null;
        return new double[]{v[0] / len, v[1] / len, v[2] / len};
    }

    /**
     * Mixes the seed and cell coordinates into well-spread bits, so nearby cells get unrelated
     * offsets and rolls.
     */
    private static long hash(long seed, int gx, int gz) {
        long h = seed ^ SALT
                ^ ((long) gx * 0x9E3779B97F4A7C15L)
                ^ ((long) gz * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 32)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 29);
    }

    /**
     * The low 24 bits divided by 2^24 give a fraction in [0,1).
     */
    private static double unit(long bits) {
        return (bits & 0xFFFFFFL) / 16777216.0;
    }
}
