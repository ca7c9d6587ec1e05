package com.veltera.overgrownvegetation.ecosystem;


import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.minecraft.world.level.ChunkPos;

/**
 * Vegetation-ecosystem rules as pure functions over plain inputs, so the hysteresis and recovery
 * arithmetic is testable without a server.
 */
public final class EcosystemMath {

    private EcosystemMath() {}

    /** The key of the region a chunk belongs to, for a configured region size. */
    public static long regionKey(int chunkX, int chunkZ, int regionChunks) {
        // floorDiv keeps negative chunks in the right region. With size 4, chunk −1 falls in
        // region −1, not 0.
        return ChunkPos.asLong(Math.floorDiv(chunkX, regionChunks), Math.floorDiv(chunkZ, regionChunks));
    }

    /**
     * Health {@code elapsedTicks} after it was stored as {@code health}. Recovery is linear in
     * elapsed ticks and the result is clamped to [0, 1].
     */
    public static double recovered(double health, long elapsedTicks, double recoveryPerTick) {
        // A clock behind since grants no recovery; the stored value is only clamped.
        if (elapsedTicks <= 0L) {
            return Math.max(0.0, Math.min(1.0, health));
        }
        // Example: 0.4 plus 200 ticks × 0.001 gives 0.6.
        return Math.max(0.0, Math.min(1.0, health + elapsedTicks * recoveryPerTick));
    }

    /**
     * The tier for {@code health}. Dropping to a lower tier requires the health to be
     * {@code hysteresis} above the boundary, so a region hovering at a boundary does not flip back
     * and forth.
     *
     * @param thresholds tier i+1 applies below {@code thresholds[i]}
     */
    public static int tierFor(double health, int currentTier, double[] thresholds, double hysteresis) {
        // A stored tier outside 0..thresholds.length is clamped first, so a shortened table cannot
        // index past its end.
        int tier = Math.max(0, Math.min(currentTier, thresholds.length));
        // Recover: drop every tier whose boundary the health has clearly risen past.
        while (tier > 0 && health >= thresholds[tier - 1] + hysteresis) {
            tier--;
        }
        // Worsen: climb while the health is below the next boundary.
        while (tier < thresholds.length && health < thresholds[tier]) {
            tier++;
        }
        return tier;
    }

    /**
     * {@code count} scaled by {@code fraction} (clamped to [0, 1]): the integer part plus one more
     * when {@code bernoulli} is below the remainder, so the expectation is {@code count * fraction}
     * for a uniform {@code bernoulli}.
     */
    public static int scaledTarget(int count, double fraction, double bernoulli) {
        if (count <= 0) {
            return 0;
        }
        double expected = count * Math.max(0.0, Math.min(1.0, fraction));
        int whole = (int) Math.floor(expected);
        // Example: count 5 and fraction 0.3 give 1.5, so the result is 1, or 2 when bernoulli is
        // below 0.5.
        return whole + (bernoulli < expected - whole ? 1 : 0);
    }

    /** Passive income per minute: {@code baseRate} times both fractions, each clamped to [0, 1]. */
    public static double incomePerMinute(double baseRate, double healthFraction, double fallenFraction) {
        return baseRate * Math.max(0.0, Math.min(1.0, healthFraction))
                * Math.max(0.0, Math.min(1.0, fallenFraction));
    }

    /**
     * The deepest of groups 6→4 that the tier fields, that is below its quota, whose cost the
     * budget covers and whose candidate pool is non-empty.
     *
     * @return the group number (4..6), or {@code 0} when nothing should spawn
     */
    public static int chooseDefenderGroup(int tier, IntUnaryOperator defendersOfGroup,
                                          double budget, EcoTable table,
                                          IntPredicate poolNonEmpty) {
        if (tier <= 0) {
            return 0;
        }
        for (int group = 6; group >= 4; group--) {
            int quota = table.defenders(group, tier);
            // The pool check runs last, so candidate pools are built only for groups that pass the
            // cheaper checks.
            if (quota <= 0 || defendersOfGroup.applyAsInt(group) >= quota
                    || budget < table.cost(group) || !poolNonEmpty.test(group)) {
                continue;
            }
            return group;
        }
        return 0;
    }
}
