/*
 * Moves one loose item stack at a time from near a nest into a storage pod, as a goal whose state
 * survives between runs. canUse picks the nearest nest, copies its route and parent table, and
 * either finds an item or, if loot is already carried, re-plans through resume. tick then runs one
 * phase per tick: SEEK_ITEM walks to and takes the item, TO_MOUTH walks to route entry 0, DESCEND
 * walks the route indices from NestRoute.between one by one, and TO_POD finds a pod and inserts.
 * While a load is still held and the haul was not given up, stop keeps room, pod and steps, so the
 * next run continues the same delivery.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.NestTable;
import com.veltera.overgrownvegetation.nest.NestChamber;
import com.veltera.overgrownvegetation.nest.NestData;
import com.veltera.overgrownvegetation.nest.NestPods;
import com.veltera.overgrownvegetation.nest.NestRoute;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A hauler near its nest finds a loose item and carries it MOUTH → ROUTE → STORAGE room → POD,
 * where the stack is handed to [NestPods]. A hauler outside the nest walks to the entrance first;
 * a hauler already inside follows the tunnel graph down.
 *
 * <p>The haul is given up after {@link #PATIENCE} ticks or too many failed paths, in which case
 * the carried load is dropped; a cooldown follows every stop. Builders and mobs with a target
 * never haul.
 */
public class ArboraHaulGoal extends Goal {
    private static final double SPEED = 1.1;
    /**
     * walkTo never sends the navigator farther than this in one request; farther goals get an
     * intermediate aim point on the straight line.
     */
    private static final double LEG = 12.0;
    private static final double PICKUP = 1.8;
    private static final double DEPOSIT = 2.5;
    /**
     * Counted by ticks, which goes up once per tick and is reset only in start, so this limit
     * applies to each run of the goal.
     */
    private static final int PATIENCE = 2400;
    /**
     * fails returns to 0 on any successful moveTo, so mostly a run of failures in a row reaches
     * this.
     */
    private static final int FAIL_LIMIT = 60;
    /**
     * Once within this distance of the storage room, the mob stops following the route and looks
     * for a pod.
     */
    private static final double POD_SEARCH = 10.0;

    private enum Phase { SEEK_ITEM, TO_MOUTH, DESCEND, TO_POD }

    private final ArboraEntity arbora;
    private Phase phase = Phase.SEEK_ITEM;
    @Nullable private ItemEntity item;
    @Nullable private NestData.Nest nest;
    @Nullable private BlockPos room;
    @Nullable private BlockPos pod;
    private List<BlockPos> route = List.of();
    /**
     * Parent table of the route graph; NestRoute.between turns it into the list of route indices
     * in steps.
     */
    private int[] parents = new int[0];
    private IntList steps = IntList.of();
    /**
     * cursor indexes into steps; waited counts ticks spent on the waypoint at cursor.
     */
    private int cursor;
    private int waited;
    private int ticks;
    private int fails;
    /**
     * Counts down only inside canUse, so after stop sets it to 40, the next 40 checks are refused.
     */
    private int cooldown;

    public ArboraHaulGoal(ArboraEntity arbora) {
        this.arbora = arbora;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) {
            cooldown--;
            return false;
        }
        if (arbora.getTarget() != null) return false;             // never haul over a fight
        if (arbora.nestRole() == NestRole.BUILDER) return false;   // builders build
        if (!(arbora.level() instanceof ServerLevel level)) return false;
        NestTable t = DesignData.nest();
        nest = NestData.get(level).nearest(arbora.blockPosition());
        if (nest == null || nest.route().isEmpty()) return false;
        // Compares squared distances, so a radius of 32 allows up to 1024.
        if (nest.origin().distSqr(arbora.blockPosition()) > (double) t.haulNestRadius() * t.haulNestRadius()) {
            return false;
        }
        // Taken before the loaded-or-empty branch, so both resume and the item search see the
        // nearest nest's current route.
        route = nest.route();
        parents = nest.routeParents();
        // A mob that already carries loot skips the item search and re-plans from where it stands.
        // Residents inside their nest still reach this line and can deliver.
        if (!arbora.carriedLoot().isEmpty()) return resume(level);
        if (arbora.nestRole() == NestRole.RESIDENT && arbora.isInsideOwnNest()) return false;
        // Checked before searching, so no item is targeted when the nest has no STORAGE chamber.
        if (nearestStorageRoom() == null) return false;   // nowhere in the nest to store a load
        item = findItem(t);
        if (item == null) return false;
        phase = Phase.SEEK_ITEM;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Uses the same two limits as the givenUp test in stop, so a run ended by them drops the
        // load.
        if (arbora.getTarget() != null || ticks > PATIENCE || fails > FAIL_LIMIT) return false;
        return switch (phase) {
            // After pickup, seekItem has already switched the phase through resume, so the
            // carried-loot test then decides.
            case SEEK_ITEM -> item != null && item.isAlive() && arbora.carriedLoot().isEmpty();
            case TO_MOUTH, DESCEND, TO_POD -> !arbora.carriedLoot().isEmpty();
        };
    }

    @Override
    public void start() {
        // Phase, room, steps and cursor are left as canUse or resume set them.
        ticks = 0;
        fails = 0;
    }

    @Override
    public void stop() {
        arbora.getNavigation().stop();
        item = null;
        cooldown = 40;
        boolean givenUp = ticks > PATIENCE || fails > FAIL_LIMIT;
        // Still carrying and not given up, for example because a target appeared: the plan is
        // kept, and resume reuses room on the next run.
        if (arbora.carriedLoot().isEmpty()) {
            pod = null;
            room = null;
            steps = IntList.of();
        } else if (givenUp) {
            arbora.spawnAtLocation(arbora.carriedLoot());
            arbora.setCarriedLoot(ItemStack.EMPTY);
            pod = null;
            room = null;
            steps = IntList.of();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        ticks++;
        if (!(arbora.level() instanceof ServerLevel level)) return;
        switch (phase) {
            case SEEK_ITEM -> seekItem(level);
            case TO_MOUTH -> toMouth();
            case DESCEND -> descend();
            case TO_POD -> toPod(level);
        }
    }

    /**
     * Leaves a path in progress alone; only an idle navigator gets a new target. A goal 30 blocks
     * away gets an aim 12 blocks toward it.
     */
    private void walkTo(BlockPos goal) {
        if (!arbora.getNavigation().isDone()) return;
        Vec3 here = arbora.position();
        Vec3 to = Vec3.atCenterOf(goal).subtract(here);
        double distance = to.length();
        Vec3 aim = distance <= LEG ? Vec3.atCenterOf(goal) : here.add(to.normalize().scale(LEG));
        if (arbora.getNavigation().moveTo(aim.x, aim.y, aim.z, SPEED)) {
            fails = 0;
        } else {
            fails++;
            arbora.getLookControl().setLookAt(goal.getX() + 0.5, goal.getY() + 1.0, goal.getZ() + 0.5);
        }
    }

    @Nullable
    private ItemEntity findItem(NestTable t) {
        double r = t.haulSearchRadius();
        AABB box = arbora.getBoundingBox().inflate(r);
        ItemEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (ItemEntity candidate : arbora.level().getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.getItem().isEmpty() && !e.hasPickUpDelay())) {
            double sq = arbora.distanceToSqr(candidate);
            if (sq < bestSq) {
                bestSq = sq;
                best = candidate;
            }
        }
        return best;
    }

    private void seekItem(ServerLevel level) {
        if (item == null) return;
        if (arbora.distanceToSqr(item) <= PICKUP * PICKUP) {
            // The whole stack is taken, whatever its size; the entity is discarded after its stack
            // is copied.
            arbora.setCarriedLoot(item.getItem().copy());
            item.discard();
            item = null;
            arbora.playSound(SoundEvents.ITEM_PICKUP, 0.4F, 1.6F);
            // With no nest or storage room to deliver to, the stack goes straight back to the
            // ground.
            if (!resume(level)) {
                arbora.spawnAtLocation(arbora.carriedLoot());
                arbora.setCarriedLoot(ItemStack.EMPTY);
            }
            return;
        }
        walkTo(item.blockPosition());
    }

    /**
     * Returns false only when there is no nest or storage room; otherwise it chooses the phase
     * from the mob's position.
     */
    private boolean resume(ServerLevel level) {
        if (nest == null) return false;
        if (room == null) room = nearestStorageRoom();
        if (room == null) return false;
        route = nest.route();
        parents = nest.routeParents();
        if (room.distSqr(arbora.blockPosition()) <= POD_SEARCH * POD_SEARCH) {
            phase = Phase.TO_POD;
            return true;
        }
        int at = NestRoute.nearestIndex(route, arbora.blockPosition());
        // 64.0 is 8 blocks squared. A negative index means no route node was found, so the mob is
        // treated as outside.
        boolean insideTunnels = at >= 0 && route.get(at).distSqr(arbora.blockPosition()) <= 64.0;
        if (insideTunnels) {
            steps = NestRoute.between(parents, at, NestRoute.nearestIndex(route, room));
            cursor = 0;
            waited = 0;
            phase = Phase.DESCEND;
        } else {
            phase = Phase.TO_MOUTH;
        }
        return true;
    }

    @Nullable
    private BlockPos nearestStorageRoom() {
        if (nest == null) return null;
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (NestData.ChamberRecord chamber : nest.chambers()) {
            if (chamber.type() != NestChamber.STORAGE) continue;
            double sq = chamber.pos().distSqr(nest.origin());
            if (sq < bestSq) {
                bestSq = sq;
                best = chamber.pos();
            }
        }
        return best;   // the storage room closest to the nest origin
    }

    private void toMouth() {
        // Never empty here, since canUse rejects nests with an empty route.
        BlockPos mouth = route.get(0);
        // Within 4 blocks (16 squared) the mouth counts as reached. Navigation is stopped below
        // because descend only issues a move once the navigator is done.
        if (mouth.distSqr(arbora.blockPosition()) <= 16.0) {
            steps = NestRoute.between(parents, 0, NestRoute.nearestIndex(route, room));
            cursor = 0;
            waited = 0;
            phase = Phase.DESCEND;
            arbora.getNavigation().stop();
            return;
        }
        walkTo(mouth);
    }

    private void descend() {
        // An empty step list from between also leads straight to the pod phase.
        if (room == null || cursor >= steps.size()) {
            phase = Phase.TO_POD;
            arbora.getNavigation().stop();
            return;
        }
        int index = steps.getInt(cursor);
        // An index outside the route skips the remaining steps, without stopping the current
        // navigation.
        if (index < 0 || index >= route.size()) {
            phase = Phase.TO_POD;
            return;
        }
        BlockPos way = route.get(index);
        if (NestRoute.reached(arbora, way)) {
            cursor++;
            waited = 0;
            arbora.getNavigation().stop();
            return;
        }
        // After 60 ticks on one waypoint the mob moves on to the next, so a blocked node cannot
        // hold the descent forever.
        if (++waited > 60) {
            waited = 0;
            cursor++;
            arbora.getNavigation().stop();
            return;   // skip a waypoint that isn't reached in time
        }
        if (!arbora.getNavigation().isDone()) return;
        if (!arbora.getNavigation().moveTo(way.getX() + 0.5, way.getY(), way.getZ() + 0.5, SPEED)) {
            fails++;
        } else {
            fails = 0;
        }
    }

    private void toPod(ServerLevel level) {
        if (room == null) return;
        if (pod == null) {
            // Farther than 10 blocks from the room, the mob closes in before looking for a pod.
            if (room.distSqr(arbora.blockPosition()) > POD_SEARCH * POD_SEARCH) {
                walkTo(room);
                return;
            }
            pod = NestPods.nearest(level, nest, arbora.blockPosition());
            if (pod == null) {
                fails += 10;   // no pod found: count heavily toward giving up
                walkTo(room);
                return;
            }
        }
        if (pod.distSqr(arbora.blockPosition()) <= DEPOSIT * DEPOSIT) {
            // insertAt returns what did not fit, and that becomes the new load. An empty load ends
            // the goal through canContinueToUse, and stop then clears the plan.
            ItemStack rest = NestPods.insertAt(level, pod, arbora.carriedLoot());
            arbora.setCarriedLoot(rest);
            arbora.playSound(SoundEvents.BONE_BLOCK_PLACE, 0.5F, 0.8F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    pod.getX() + 0.5, pod.getY() + 1.0, pod.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.0);
            if (!rest.isEmpty()) {
                // this pod didn't take everything; try another one
                BlockPos next = NestPods.nearest(level, nest, arbora.blockPosition());
                // When the nearest pod is the same one again, it took nothing more, so the rest is
                // dropped rather than looping.
                pod = next != null && !next.equals(pod) ? next : null;
                if (pod == null) {
                    arbora.spawnAtLocation(rest);
                    arbora.setCarriedLoot(ItemStack.EMPTY);
                }
            }
            return;
        }
        walkTo(pod);
    }
}
