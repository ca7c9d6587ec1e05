package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Periodic bond maintenance.
 *
 * <p>Each unit judges only its own neighbours: a free unit joins the biggest
 * pack in reach or founds a new one with enough free neighbours, a bonded unit
 * switches to a bigger pack in reach, and a unit that has not seen a pack mate
 * for a while forgets its pack.
 */
public final class InvaderPackBonds {

    /** Builders stay out of packs. */
    private static boolean isBuilder(Mob mob) {
        return mob instanceof AbstractOvergrownInvaderEntity invader
                && invader.nestRole() == NestRole.BUILDER;
    }

    /** Bond maintenance for one unit, run on its own tick of the bond interval. */
    public static void tick(Mob mob) {
        if (!(mob.level() instanceof ServerLevel)
                || !(mob instanceof InvaderPackMember self)) {
            return;
        }
        // This runs before the interval gate, so a builder drops any pack id on every tick, not
        // only on its bond tick.
        if (isBuilder(mob)) {
            // A builder never keeps a pack id.
            self.packBond().setId(null);
            return;
        }

        int interval = OvergrownVegetationConfig.COMMON.invaderPackBondIntervalTicks.get();
        // Staggered by entity id, like the call interval, so units in one area do their scans on
        // different ticks. An interval of 0 or less turns bond maintenance off.
        if (interval <= 0
                || Math.floorMod(mob.f_19797_, interval)
                        != Math.floorMod(mob.getId(), interval)) {
            return;
        }

        InvaderPackBond bond = self.packBond();
        // Neighbours are taken from every pack, so counts of other packs can be compared with this
        // unit's own.
        List<Mob> neighbours = InvaderPack.membersNear(mob, InvaderPack.scanRange());

        if (bond.id() == null) {
            // A free unit holds no completion.
            bond.clearComplete();
            joinOrForm(mob, bond, neighbours);
            return;
        }
        // A re-keyed unit skips the expiry and completion checks until its next bond tick.
        if (mergeIntoBigger(mob, bond, neighbours)) {
            return;
        }
        expireIfAlone(mob, bond);
        checkComplete(mob, self, bond);
    }

    /**
     * Extends the completion window while the pack mates in recruit range meet
     * the declared composition; clears it when the grace is disabled.
     */
    private static void checkComplete(
            Mob mob, InvaderPackMember self, InvaderPackBond bond) {
        int grace = OvergrownVegetationConfig.COMMON.invaderPackCompleteGraceTicks.get();
        if (grace <= 0) {
            bond.clearComplete();
            return;
        }
        List<Mob> mates = InvaderPack.packMatesNear(mob, InvaderPack.recruitRange());
        if (InvaderPackComposition.isComplete(mob, mates)) {
            bond.markComplete(mob.f_19797_, grace);
        }
    }

    /**
     * A free unit joins the biggest pack in reach if there is one, and
     * otherwise founds a new pack with all free neighbours — but only when
     * they reach {@code invaderPackFormMinMembers} together.
     */
    private static void joinOrForm(
            Mob mob, InvaderPackBond bond, List<Mob> neighbours) {
        // With no pack in reach, every neighbour is free.
        Map<UUID, Integer> counts = countPacks(neighbours);
        // With no own id and a count of 0, any pack with at least one holder in reach is joined.
        UUID biggest = biggest(counts, null, 0);
        if (biggest != null) {
            bond.setId(biggest);
            bond.markSeen(mob.f_19797_);
            return;
        }
        List<Mob> free = new ArrayList<>();
        for (Mob neighbour : neighbours) {
            if (neighbour instanceof InvaderPackMember meta && meta.packBond().id() == null) {
                free.add(neighbour);
            }
        }
        int needed = OvergrownVegetationConfig.COMMON.invaderPackFormMinMembers.get();
        // The founder counts itself. With a minimum of 3, two free neighbours are enough.
        if (1 + free.size() < needed) {
            return;
        }
        UUID id = UUID.randomUUID();
        bond.setId(id);
        bond.markSeen(mob.f_19797_);
        for (Mob partner : free) {
            InvaderPackBond partnerBond = ((InvaderPackMember) partner).packBond();
            partnerBond.setId(id);
            // Each partner's disband clock is measured against that partner's own tickCount.
            partnerBond.markSeen(partner.f_19797_);
        }
    }

    /**
     * Switches to the most populous other pack in reach when it outnumbers this
     * unit's own holding (the unit plus its mates in reach); an equal count
     * goes to the smaller id. Seeing a mate refreshes the disband clock. True
     * when the unit re-keyed.
     */
    private static boolean mergeIntoBigger(
            Mob mob, InvaderPackBond bond, List<Mob> neighbours) {
        UUID mine = bond.id();
        Map<UUID, Integer> counts = countPacks(neighbours);
        // The holding includes this unit. Two mates in reach give mineCount 3, so another pack
        // needs 4 to win outright, or 3 with a smaller id.
        int mineCount = 1 + counts.getOrDefault(mine, 0);
        // The clock is refreshed only when a mate is within scan range.
        if (counts.getOrDefault(mine, 0) > 0) {
            bond.markSeen(mob.f_19797_);
        }
        UUID best = biggest(counts, mine, mineCount);
        if (best == null) {
            return false;
        }
        bond.setId(best);
        bond.markSeen(mob.f_19797_);
        return true;
    }

    /**
     * Forgets the pack once this unit has gone {@code invaderPackDisbandTicks}
     * without seeing a pack mate, unless one is within recruit range now.
     */
    private static void expireIfAlone(Mob mob, InvaderPackBond bond) {
        int idle = mob.f_19797_ - bond.lastSeenTick();
        int limit = OvergrownVegetationConfig.COMMON.invaderPackDisbandTicks.get();
        // A limit of 0 or less means every bond tick goes on to the recruit-range check.
        if (idle < limit) {
            return;
        }
        for (Mob neighbour : InvaderPack.membersNear(mob, InvaderPack.recruitRange())) {
            if (neighbour instanceof InvaderPackMember meta
                    && bond.id().equals(meta.packBond().id())) {
                // One mate in recruit range keeps the bond.
                bond.markSeen(mob.f_19797_);
                return;
            }
        }
        bond.setId(null);
        // The clock is reset, so a freshly freed unit does not start out looking long idle.
        bond.markSeen(mob.f_19797_);
    }

    private static Map<UUID, Integer> countPacks(List<Mob> neighbours) {
        Map<UUID, Integer> counts = new HashMap<>();
        for (Mob neighbour : neighbours) {
            if (neighbour instanceof InvaderPackMember meta) {
                UUID id = meta.packBond().id();
                if (id != null) {
                    // Free units are not counted, so they never make up a pack here.
                    counts.merge(id, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    /**
     * The id with the most holders other than {@code mine}, or {@code null}
     * when there is none or {@code mine} keeps its place against it. Ties
     * break by id order, toward the smaller id, which every unit sees the
     * same way.
     */
    @Nullable
    private static UUID biggest(
            Map<UUID, Integer> counts, @Nullable UUID mine, int mineCount) {
        UUID best = null;
        int bestCount = 0;
        for (Map.Entry<UUID, Integer> entry : counts.entrySet()) {
            UUID id = entry.getKey();
            // The unit's own pack is not a candidate. mineCount stands for it instead.
            if (id.equals(mine)) {
                continue;
            }
            int count = entry.getValue();
            // HashMap order is unspecified. Preferring the smaller id on ties makes the result the
            // same in any order.
            if (count > bestCount
                    || (count == bestCount
                            && best != null
                            && id.compareTo(best) < 0)) {
                best = id;
                bestCount = count;
            }
        }
        // This is reached only when counts is empty or holds nothing but mine.
        if (best == null) {
            return null;
        }
        if (mine == null) {
            return best;
        }
        // Switch when clearly bigger; on an equal count the larger id yields to
        // the smaller one, so both sides settle on the same name.
        return bestCount > mineCount
                || (bestCount == mineCount && best.compareTo(mine) < 0)
                ? best
                : null;
    }

    /** Stateless by design: all per-entity state lives on {@link InvaderPackBond}. */
    private InvaderPackBonds() {}
}
