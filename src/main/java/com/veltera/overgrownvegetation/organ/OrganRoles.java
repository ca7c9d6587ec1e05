/*
 * Converts elapsed time into each forest organ's role effects. tick measures the days since the
 * organ's last visit and dispatches by kind: phase points plus budget spending, tower spore
 * emission and rare flights, nursery plant spawning, or ley crystal regrowth. It then runs the
 * sac, guard and hedge steps for every kind and marks the organ set changed. Timestamps and
 * fractional carries stored on each Organ keep state between ticks. Rates are read fresh from the
 * DesignData and ForestEconomy tables on every call, and small organs are scaled by the table's
 * strength factor.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.EconomyTable;
import com.veltera.overgrownvegetation.data.PhaseTable;
import com.veltera.overgrownvegetation.director.DirectorGates;
import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.director.ForestEconomy;
import com.veltera.overgrownvegetation.director.ThornHedges;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.spawn.DirectorHooks;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.worldgen.fusion.FusionTable;
import com.veltera.overgrownvegetation.worldgen.fusion.StructureFusion;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Per-tick role effects of forest organs.
 */
public final class OrganRoles {
    private OrganRoles() {
    }
    /**
     * Phase points contributed by one organ per in-game day in the given phase.
     */
    public static double phasePointsPerDay(int phase, ForestOrgans.Organ organ) {
        // A phase whose pointsToAdvance is zero or negative earns nothing, and because
        // pointsPerDay then comes back 0, tick also skips phaseSpend for it.
        if (DesignData.phases().pointsToAdvance(phase) <= 0L) {
            return 0.0;
        }
        OrganTable organs = DesignData.organs();
        // The organ counts as phaseChunks loaded chunks, scaled by strength; e.g. a per-chunk
        // slope of 0.0001 with 4 chunks gives 9.6 points per day, and strength 0.5 halves that to
        // 4.8.
        return chunkPointsPerDay(organs.phaseChunks) * organs.strength(organ.small);
    }
    /** Phase points per day equivalent to the given number of loaded chunks. */
    public static double chunkPointsPerDay(double chunks) {
        PhaseTable table = DesignData.phases();
        // The one-chunk rate minus the zero-chunk rate is the per-chunk slope per tick, multiplied
        // by the 24,000 ticks in a day.
        return (table.pointsPerTick(1L) - table.pointsPerTick(0L)) * chunks * 24_000.0;
    }
    /** Tower emission is not scaled by loaded chunks. */
    public static double towerSporePerDay(ForestOrgans.Organ organ) {
        OrganTable organs = DesignData.organs();
        return organs.towerSporePerDay * organs.strength(organ.small);
    }
    /** Nursery rate and local population scale together for small organs. */
    public static int nurseryMaxNear(ForestOrgans.Organ organ) {
        OrganTable organs = DesignData.organs();
        // Example: nurseryMaxAlive 4 at strength 0.5 rounds to 2 (never below 1), and guardCount 3
        // is added for a cap of 5, compared by nursery against countGuards.
        return Math.max(1, (int) Math.round(
                organs.nurseryMaxAlive * organs.strength(organ.small)))
                + organs.guardCount;
    }

    /** Runs every enabled structural role for one organ. */
    static void tick(ServerLevel level, ForestOrgans organs,
            ForestOrgans.Organ o, long time) {
        OrganTable table = DesignData.organs();
        // A fresh organ starts its clock here, so its first tick covers zero days rather than the
        // whole world age.
        if (o.roleAt < 0L) {
            o.roleAt = time;
        }
        // Elapsed ticks become days, clamped at zero; e.g. 12,000 ticks give 0.5 days. roleAt is
        // reset at once so each tick counts only its own span.
        double days = Math.max(0L, time - o.roleAt) / 24_000.0;
        o.roleAt = time;
        boolean peaceful = DirectorGates.peaceful(level);
        switch (o.kind) {
            case PHASE -> {
                PhaseData data = PhaseData.get(level);
                double pointsPerDay = phasePointsPerDay(data.getPhase(), o);
                if (pointsPerDay > 0.0 && !peaceful) {
                    // Fractions below one point stay in pointCarry; e.g. 3 points per day over 0.5
                    // days plus 0.2 carried gives 1.7, adding 1 and carrying 0.7.
                    double points = pointsPerDay * days + o.pointCarry;
                    long whole = (long) Math.floor(points);
                    o.pointCarry = points - whole;
                    if (whole > 0L) {
                        data.addPoints(level, whole);
                    }
                }
                if (pointsPerDay > 0.0 && !peaceful) {
                    phaseSpend(level, o, data, pointsPerDay, days);
                }
            }
            case TOWER -> {
                if (!peaceful && table.towerSporePerDay > 0.0) {
                    double spore = towerSporePerDay(o);
                    OrganBlueprint tower = OrganWorld.blueprint(o);
                    BlockPos anchor = o.anchor();
                    // Without a blueprint or mouths, the whole dose goes to one point derived from
                    // the anchor, using 8 for small organs and 40 otherwise.
                    if (tower == null || tower.mouths.isEmpty()) {
                        SporeFieldServer.emitPoint(level,
                                anchor.m_6630_(o.small ? 8 : 40), spore * days);
                    } else {
                        // The dose is split evenly; e.g. 120 per day over 0.5 days across 3 mouths
                        // gives 20 at each mouth offset.
                        double share = spore * days / tower.mouths.size();
                        for (BlockPos mouth : tower.mouths) {
                            SporeFieldServer.emitPoint(level,
                                    anchor.m_121955_(mouth), share);
                        }
                    }
                    // A flight is tried only on the same non-peaceful, positive-emission ticks.
                    towerFlight(level, o, time);
                }
            }
            case NURSERY -> nursery(level, o, time, table, peaceful);
            case LEY -> {
                // The break below only leaves the switch; the sac, guard and hedge steps after it
                // still run.
                long interval = (long) (table.crystalRegrowDays * 24_000.0);
                if (time - o.crystalAt < interval) {
                    break;
                }
                // The shifts turn block coordinates into chunk coordinates; while that chunk is
                // not ready, crystalAt is untouched and the regrowth is retried next tick.
                if (OrganWorld.ready(level, o.x >> 4, o.z >> 4)) {
                    if (OrganWorld.regrowCrystal(level, o)) {
                        o.crystalAt = time;
                    } else {
                        o.crystalAt = time;
                    }
                }
            }
            default -> {
            }
        }
        // These steps run for every kind, and each does its own readiness checks.
        regrowSacs(level, o, table);
        guards(level, o, time, table, peaceful);
        ThornHedges.tend(level, o, time);
        // The set is marked changed because this tick always rewrote roleAt and may have rewritten
        // carries and timestamps.
        organs.changed();
    }

    private static void regrowSacs(ServerLevel level, ForestOrgans.Organ o,
            OrganTable table) {
        if (!o.resolved() || !OrganWorld.ready(level, o.x >> 4, o.z >> 4)) {
            return;
        }
        OrganBlueprint blueprint = OrganWorld.blueprint(o);
        // placed bounds the random index, so it must be positive, and only the first placed
        // entries are ever sampled.
        if (blueprint == null || o.placed <= 0) {
            return;
        }
        // Samples random blueprint entries instead of scanning the whole
        // blueprint; withered sacs regrow with a chance scaled by the
        // configured regrow time.
        int samples = 64;
        // Example: 1,000 placed entries with sacRegrowDays 1 give 100,000 / 1,536,000, about 0.065
        // per sample, capped at 1.
        double chance = Math.min(1.0, 100.0 * o.placed
                / (64.0 * table.sacRegrowDays * 24_000.0));
        BlockPos anchor = o.anchor();
        RandomSource rng = level.m_213780_();
        for (int i = 0; i < samples; i++) {
            long entry = blueprint.entries[rng.m_188503_(o.placed)];
            // Only entries of material 5 that pass the chance roll go on; the block found there is
            // restored only if it is still a withered organ sac.
            if (OrganBlueprint.material(entry) != 5
                    || rng.m_188500_() >= chance) {
                continue;
            }
            BlockPos p = anchor.m_7918_(OrganBlueprint.dx(entry),
                    OrganBlueprint.dy(entry), OrganBlueprint.dz(entry));
            // Each sampled position can lie in a different chunk, so readiness is checked again
            // per position.
            if (OrganWorld.ready(level, p.m_123341_() >> 4,
                    p.m_123343_() >> 4)) {
                BlockState state = level.m_8055_(p);
                if (state.m_60713_(OrganBlocks.ORGAN_SAC.get())
                        && state.m_61143_(OrganTissueBlock.WITHERED)) {
                    level.m_7731_(p, state.m_61124_(OrganTissueBlock.WITHERED,
                            false), 3);
                }
            }
        }
    }

    /**
     * Spawns an ordinary plant near the nursery core while a player is near,
     * paid from the director budget; a failed spawn is refunded.
     */
    private static void nursery(ServerLevel level, ForestOrgans.Organ o,
            long time, OrganTable table, boolean peaceful) {
        if (peaceful || !o.resolved()
                || !OrganWorld.ready(level, o.x >> 4, o.z >> 4)) {
            return;
        }
        // The interval in ticks shrinks as strength grows, and strength is floored at 0.05 to
        // bound it; e.g. 30 seconds at strength 0.5 gives 600 / 0.5 = 1,200 ticks.
        long interval = (long) (table.nurseryIntervalSeconds * 20L
                / Math.max(0.05, table.strength(o.small)));
        if (time - o.nurseryAt < interval) {
            return;
        }
        BlockPos anchor = o.anchor();
        if (!OrganWorld.playerNear(level, anchor,
                table.nurseryPlayerBlocks)) {
            return;
        }
        // The timer is reset before the cap and budget checks, so a blocked attempt still waits a
        // full interval.
        o.nurseryAt = time;
        // countGuards counts every tagged mob in the box, whichever organ it belongs to.
        if (countGuards(level, anchor, table.nurseryPlayerBlocks)
                >= nurseryMaxNear(o)) {
            return;
        }
        EntityType<?> type = DirectorHooks.pickPlant(level,
                level.m_213780_(), 0);
        if (type == null) {
            return;
        }
        ForestDirector director = ForestDirector.get(level);
        double cost = ForestDirector.spawnCost(type);
        // Payment comes before spawning, so a failed spawn below must give the cost back.
        if (!director.tryPayUnit(level, cost, cost, true)) {
            return;
        }
        OrganBlueprint blueprint = OrganWorld.blueprint(o);
        Mob spawned = OrganWorld.spawnNear(level, blueprint == null
                ? anchor.m_7494_() : anchor.m_121955_(blueprint.coreCenter), 0);
        if (spawned == null) {
            director.refund(level, cost);
        } else {
            // The spawned mob gets its cost recorded through ForestEconomy.
            ForestEconomy.markPaid(spawned, cost);
        }
    }

    /** Horizontal angle of the entrance from the anchor, or NaN when unknown. */
    public static double entranceAngle(ForestOrgans.Organ o) {
        OrganBlueprint blueprint = OrganWorld.blueprint(o);
        if (blueprint == null || blueprint.entrance == null) {
            return Double.NaN;
        }
        // The result is in radians from Math.atan2 over the entrance offset, between -π and π;
        // callers must test for NaN.
        return Math.atan2(blueprint.entrance.m_123343_(),
                blueprint.entrance.m_123341_());
    }

    /** Spends director budget to yield extra phase points. */
    public static void phaseSpend(ServerLevel level, ForestOrgans.Organ o,
            PhaseData data, double pointsPerDay, double days) {
        EconomyTable economy = ForestEconomy.table();
        // wanted scales with strength and elapsed days, so a zero-day tick spends nothing.
        double wanted = economy.phaseSpendPerDay
                * DesignData.organs().strength(o.small) * days;
        if (wanted <= 0.0 || economy.phaseSpendPointsFactor <= 0.0) {
            return;
        }
        ForestDirector director = ForestDirector.get(level);
        // Paying what is available, up to wanted, lets a short budget buy a proportional share of
        // the yield.
        double paid = Math.min(wanted, director.available(level));
        if (paid <= 0.0 || !director.tryPay(level, paid)) {
            return;
        }
        ForestEconomy.notePhaseSpend(paid);
        // Example: wanted 10 with 4 available pays 4, a ratio of 0.4; at 3 points per day over 0.5
        // days and factor 2 that yields 1.2 plus spendCarry, a carry kept apart from pointCarry.
        double yielded = pointsPerDay * days
                * economy.phaseSpendPointsFactor
                * (paid / wanted) + o.spendCarry;
        long whole = (long) Math.floor(yielded);
        o.spendCarry = yielded - whole;
        if (whole > 0L) {
            data.addPoints(level, whole);
        }
    }

    /** Rare, budget-funded launches; returns immediately when disabled. */
    static boolean towerFlight(ServerLevel level, ForestOrgans.Organ o,
            long time) {
        EconomyTable economy = ForestEconomy.table();
        if (economy.towerFlightChance <= 0.0
                || economy.towerFlightMassDays <= 0.0) {
            return false;
        }
        // Starting the clock on first use makes the first launch wait a full interval.
        if (o.flightAt < 0L) {
            o.flightAt = time;
        }
        long interval = (long) (economy.towerFlightIntervalDays * 24_000.0);
        if (time - o.flightAt < interval) {
            return false;
        }
        // The timer is reset before the budget and chance checks, so a failed roll waits another
        // full interval.
        o.flightAt = time;
        ForestDirector director = ForestDirector.get(level);
        // A launch needs the available budget to reach cap times towerFlightMinBudgetShare; e.g.
        // cap 1,000 and share 0.5 need 500.
        if (director.available(level) < ForestDirector.cap(level)
                * economy.towerFlightMinBudgetShare) {
            return false;
        }
        if (level.m_213780_().m_188500_() >= economy.towerFlightChance) {
            return false;
        }
        return launchFlight(level, o);
    }

    /** Launches a spore parcel; false means the director could not pay. */
    public static boolean launchFlight(ServerLevel level,
            ForestOrgans.Organ o) {
        EconomyTable economy = ForestEconomy.table();
        double size = DesignData.organs().strength(o.small);
        // Cost and parcel mass both grow with strength; the mass is towerFlightMassDays of this
        // organ's daily tower emission.
        double cost = economy.towerFlightCost * size;
        ForestDirector director = ForestDirector.get(level);
        if (!director.tryPay(level, cost)) {
            return false;
        }
        ForestEconomy.noteTowerSpend(cost);
        SporeFieldServer.launchParcel(level, o.anchor(),
                towerSporePerDay(o) * economy.towerFlightMassDays);
        // Locale.ROOT keeps the formatting independent of the server locale; the note carries the
        // organ id and the cost rounded to a whole number.
        director.note(String.format(Locale.ROOT,
                "胞子の塔 #%d が長距離の飛翔を起こした(予算 −%.0f)",
                o.id, cost));
        return true;
    }

    /** Tops up the organ's guards while a player is near. */
    private static void guards(ServerLevel level, ForestOrgans.Organ o,
            long time, OrganTable table, boolean peaceful) {
        int wanted = o.small ? table.smallGuardCount : table.guardCount;
        // A taken-over organ replaces the table count with takeoverGuards, which can be zero for
        // small organs.
        if (o.takeover != null) {
            wanted = takeoverGuards(o);
        }
        if (peaceful || wanted <= 0 || !o.resolved()
                || !OrganWorld.ready(level, o.x >> 4, o.z >> 4)) {
            return;
        }
        // The cooldown is given in seconds and multiplied by 20 to compare in ticks.
        if (time - o.guardAt < table.guardCooldownSeconds * 20L) {
            return;
        }
        BlockPos anchor = o.anchor();
        if (!OrganWorld.playerNear(level, anchor, table.guardPlayerBlocks)) {
            return;
        }
        // guardAt is set only once a player is near, so the cooldown runs from the last top-up
        // attempt.
        o.guardAt = time;
        int current = trackedGuards(level, o, anchor);
        OrganBlueprint blueprint = OrganWorld.blueprint(o);
        // Even slots spawn at the entrance when the blueprint has one and odd slots at the core
        // center, each passing a different last argument; only mobs that actually spawn are
        // tracked, so missing ones are retried after the next cooldown.
        for (int i = current; i < wanted; i++) {
            Mob spawned = OrganWorld.spawnNear(level, blueprint == null
                            ? anchor.m_7494_() : anchor.m_121955_(i % 2 == 0
                            && blueprint.entrance != null
                            ? blueprint.entrance : blueprint.coreCenter),
                    i % 2 == 0 ? 4 : 5);
            if (spawned != null) {
                o.guards.add(spawned.m_20148_());
            }
        }
    }

    /** Guard count for a taken-over organ; small ones get one by a seeded chance. */
    static int takeoverGuards(ForestOrgans.Organ o) {
        FusionTable table = StructureFusion.table();
        if (!o.small) {
            return table.takeoverGuardBig;
        }
        // The hash of x, seed and z is the same on every call, so a small organ's guard count
        // never changes between ticks.
        long hash = Mth.m_14130_(o.x, o.seed, o.z);
        // Bits 11 to 34 form a 24-bit value, and dividing by 2^24 gives a fraction in [0, 1); e.g.
        // 8,388,608 gives 0.5, which against a 0.3 chance yields 0 guards.
        double first = (hash >>> 11 & 0xffffffL) / 16_777_216.0;
        return first < table.takeoverGuardSmallChance ? 1 : 0;
    }

    /** Removes dead guards and adopts tagged mobs when none are tracked. */
    static int trackedGuards(ServerLevel level, ForestOrgans.Organ o,
            BlockPos anchor) {
        // Guards that are dead or no longer found in the level are dropped.
        o.guards.removeIf(uuid -> {
            Entity entity = level.m_8791_(uuid);
            return entity == null || !entity.m_6084_();
        });
        // An empty list is refilled from tagged mobs in a box widened by 16 (small) or 56 blocks
        // horizontally and 48 vertically, so guards already in the world count toward wanted.
        if (o.guards.isEmpty()) {
            double radius = o.small ? 16.0 : 56.0;
            List<Mob> found = level.m_6443_(Mob.class,
                    new AABB(anchor).m_82377_(radius, 48.0, radius),
                    mob -> mob.m_19880_().contains("ov_organ_guard"));
            for (Mob mob : found) {
                o.guards.add(mob.m_20148_());
            }
        }
        return o.guards.size();
    }

    private static int countGuards(ServerLevel level, BlockPos anchor,
            double horizontal) {
        // Unlike trackedGuards, this counts tagged mobs without consulting any organ's list.
        List<Mob> guards = level.m_6443_(Mob.class, new AABB(anchor)
                        .m_82377_(horizontal, 48.0, horizontal),
                mob -> mob.m_19880_().contains("ov_organ_guard"));
        return guards.size();
    }
}
