package com.veltera.overgrownvegetation.drift;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LargeRaidTable;
import com.veltera.overgrownvegetation.director.ForestDirector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Sends raid parties across water by ferry when the raid's spawn ring around a
 * point is mostly water.
 */
public final class DriftRaids {

    private DriftRaids() {
    }

    /** Share of readable ring samples that must be water for a crossing. */
    public static final double WATER_SHARE = 0.6;

    /** Columns sampled on the spawn ring. */
    static final int RING_SAMPLES = 24;

    /** Test override for {@link #ring}. */
    @Nullable
    public static int[] ringForTests;       // {min, max, y, minDepth}

    /** Crossings begun, for observability. */
    public static int ferried;
    /** Test hook: called with the ferry as soon as it is created. */
    @Nullable
    public static Consumer<DriftMimicEntity> onFerryForTests;

    /**
     * Builds a party of up to {@code maxCount} mobs from {@code mobFactory} at the
     * launch point of a crossing toward ({@code hx}, {@code hz}), drops mobs until
     * the director can afford the rest, and launches the ferry. Each mob that is
     * still present afterwards is paid for and handed to {@code seat}. Returns the
     * number of those mobs, or 0 when drifting is disabled, the ring is not across
     * water, no route or ferry exists, or nothing is affordable.
     */
    public static int ferry(ServerLevel level, double hx, double hz,
                            RandomSource rng, int maxCount, double unitCost,
                            BiFunction<BlockPos, RandomSource, ? extends Mob> mobFactory,
                            Consumer<Mob> seat) {
        if (maxCount <= 0 || !DesignData.drift().enabled) {
            return 0;
        }
        int[] p = ring(level);
        if (!acrossWater(level, hx, hz, p)) {
            return 0;
        }
        DriftFerry.Route route = findRoute(level, hx, hz, p, rng);
        if (route == null) {
            return 0;
        }
        ForestDirector fd = ForestDirector.get(level);
        // Negative seat counts clamp to 0; that leaves the party empty and the call returns 0.
        int capacity = Math.min(maxCount, Math.max(0, DesignData.drift().ferry.seats));
        // The party is built above the launch point before anything is paid.
        BlockPos standing = route.launch().m_7494_();
        List<Mob> party = new ArrayList<>();
        for (int i = 0; i < capacity; i++) {
            // The factory may return null; such slots are skipped, so the party can be smaller
            // than capacity.
            Mob m = mobFactory.apply(standing, rng);
            if (m != null) {
                party.add(m);
            }
        }
        // Drop mobs from the end until the party and its ferry are affordable.
        while (!party.isEmpty()
                && fd.available(level) + 1e-9 < party.size() * unitCost + DriftCosts.ferryPrice(party)) {
            party.remove(party.size() - 1).m_146870_();
        }
        if (party.isEmpty()) {
            return 0;
        }
        // A copy, because party is handed to DriftFerry.ferry. Whatever is left in party
        // afterwards is discarded below.
        List<Mob> built = new ArrayList<>(party);
        DriftMimicEntity ferry = DriftFerry.ferry(level, route, party);
        if (ferry != null && onFerryForTests != null) {
            onFerryForTests.accept(ferry);
        }
        if (ferry == null) {
            for (Mob m : built) {
                m.m_146870_();
            }
            return 0;
        }
        for (Mob m : party) {
            m.m_146870_();
        }
        // Only mobs that are still present are paid for and seated.
        built.removeIf(Entity::m_213877_);
        fd.tryPay(level, built.size() * unitCost);
        for (Mob mob : built) {
            seat.accept(mob);
        }
        ferried++;
        return built.size();
    }

    /**
     * Layout {min radius, max radius, y, min depth}; ringForTests must use the same order.
     */
    static int[] ring(ServerLevel level) {
        if (ringForTests != null) {
            return ringForTests;
        }
        LargeRaidTable cfg = DesignData.director().largeRaid;
        // Spawn distances are truncated to whole blocks.
        return new int[]{(int) cfg.spawnMinBlocks, (int) cfg.spawnMaxBlocks,
                level.m_5736_() - 1, DesignData.drift().drift.minDepth};
    }

    /**
     * True when at least {@link #WATER_SHARE} of the readable columns sampled on
     * the middle of the ring are water. Columns in unloaded chunks are skipped,
     * and fewer than a third of the samples being readable fails.
     */
    public static boolean acrossWater(ServerLevel level, double hx, double hz, int[] p) {
        int water = 0;
        int known = 0;
        // The middle of the ring; min 32 and max 48 give a radius of 40.
        double radius = 0.5 * (p[0] + p[1]);
        for (int i = 0; i < RING_SAMPLES; i++) {
            double a = Math.PI * 2.0 * i / RING_SAMPLES;
            DriftShore.Col c = DriftShore.column(level,
                    Mth.m_14107_(hx + Math.cos(a) * radius),
                    Mth.m_14107_(hz + Math.sin(a) * radius),
                    p[2]);
            if (c != DriftShore.Col.UNKNOWN) {
                known++;
                if (c == DriftShore.Col.WATER) {
                    water++;
                }
            }
        }
        // At least 8 of the 24 samples must be readable; with 10 readable, 6 must be water. If
        // nothing is readable, the check fails.
        return known >= RING_SAMPLES / 3 && water >= known * WATER_SHARE;
    }

    /** Tries random ring positions until one has a route to the target. */
    @Nullable
    static DriftFerry.Route findRoute(ServerLevel level, double hx, double hz, int[] p,
                                      RandomSource rng) {
        BlockPos standAt = BlockPos.m_274561_(hx, p[2], hz);
        // Bounded at 12 random tries so that a ring with no route costs a fixed amount of work.
        for (int tries = 0; tries < 12; tries++) {
            double a = rng.m_188500_() * Math.PI * 2.0;
            // Max(0, …) makes a ring with max below min use the min radius.
            double r = p[0] + rng.m_188500_() * Math.max(0, p[1] - p[0]);
            int x = Mth.m_14107_(hx + Math.cos(a) * r);
            int z = Mth.m_14107_(hz + Math.sin(a) * r);
            BlockPos shore = new BlockPos(x, p[2], z);
            // Positions that are not entity-ticking are skipped without loading them.
            if (!level.m_143340_(shore)) {
                continue;
            }
            DriftFerry.Route route = DriftFerry.route(level, shore, standAt, p[2], p[3]);
            if (route != null) {
                return route;
            }
        }
        return null;
    }

}
