package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared group behaviour for the invader line.
 *
 * <p>Stateless helpers only: membership tests, neighbourhood scans, point-unit
 * and centroid lookups, and target sharing. Per-entity state lives in
 * {@link InvaderPackBond} and {@link InvaderPackGoal}.
 */
public final class InvaderPack {

    /** Whether {@code entity} is a living mob that takes part in packs. */
    public static boolean isMember(@Nullable LivingEntity entity) {
        // All three checks are needed: a member that is not a Mob, or has died, is left out of
        // every pack scan, count and target share.
        return entity instanceof Mob mob
                && entity instanceof InvaderPackMember
                && mob.isAlive();
    }

    /** Radius of the pack neighbourhood scans. */
    public static double scanRange() {
        return OvergrownVegetationConfig.COMMON.invaderPackScanRange.get();
    }

    /** Radius for recruiting missing species. */
    public static double recruitRange() {
        return OvergrownVegetationConfig.COMMON.invaderPackRecruitRange.get();
    }

    /**
     * The closest pack member of one of the wanted {@code types} within
     * {@code range}. {@code null} when none is close enough, when {@code
     * wanted} is empty, or when {@code range} is not positive.
     */
    @Nullable
    public static Mob nearestRecruit(Mob self, Set<EntityType<?>> wanted, double range) {
        // An empty set or a non-positive range returns before any entity lookup is made.
        if (wanted.isEmpty() || range <= 0.0) {
            return null;
        }
        AABB box = self.getBoundingBox().inflate(range);
        double rangeSq = range * range;
        Mob best = null;
        // The sentinel means the first mate that passes the range test always becomes the best.
        double bestSq = Double.MAX_VALUE;
        for (Mob mate : self.level().getEntitiesOfClass(Mob.class, box,
                mob -> mob != self && isMember(mob) && wanted.contains(mob.getType()))) {
            double sq = self.distanceToSqr(mate);
            // The inflated box is a cube around the bounding box, so the squared test trims its
            // corners to a sphere of {@code range}.
            if (sq <= rangeSq && sq < bestSq) {
                bestSq = sq;
                best = mate;
            }
        }
        return best;
    }

    /** The closest declared point unit among members, or {@code null}. */
    @Nullable
    public static Mob nearestPointUnit(Mob self, List<Mob> members) {
        Mob best = null;
        double bestSq = Double.MAX_VALUE;
        for (Mob member : members) {
            // Units that are not InvaderPackMember can never be picked as the point unit, however
            // close they are.
            if (member instanceof InvaderPackMember meta && meta.isPackPointUnit()) {
                double sq = self.distanceToSqr(member);
                if (sq < bestSq) {
                    bestSq = sq;
                    best = member;
                }
            }
        }
        return best;
    }

    /** Distance from {@code self} to the farthest non-point member, or {@code -1}. */
    public static double farthestFollower(Mob self, List<Mob> members) {
        // Stays -1 when members is empty or every member is a point unit.
        double worst = -1.0;
        for (Mob member : members) {
            if (member instanceof InvaderPackMember meta && !meta.isPackPointUnit()) {
                double distance = self.distanceTo(member);
                if (distance > worst) {
                    worst = distance;
                }
            }
        }
        return worst;
    }

    /**
     * Pack members (see {@link #isMember}) within {@code range} of {@code self},
     * whatever pack they keep; never includes {@code self}.
     */
    public static List<Mob> membersNear(Mob self, double range) {
        AABB box = self.getBoundingBox().inflate(range);
        double rangeSq = range * range;
        List<Mob> members = new ArrayList<>();
        for (Mob member : self.level().getEntitiesOfClass(Mob.class, box,
                mob -> mob != self && isMember(mob))) {
            if (self.distanceToSqr(member) <= rangeSq) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Members within {@code range} whose pack id is compatible with
     * {@code self}'s (see {@link InvaderPackBond#shares}); a unit without a
     * pack id matches every member, and free members match everyone.
     */
    public static List<Mob> packMatesNear(Mob self, double range) {
        // A self that is not InvaderPackMember gets a null id, and a null id matches every member.
        UUID mine = self instanceof InvaderPackMember meta ? meta.packBond().id() : null;
        AABB box = self.getBoundingBox().inflate(range);
        double rangeSq = range * range;
        List<Mob> mates = new ArrayList<>();
        for (Mob mate : self.level().getEntitiesOfClass(Mob.class, box,
                mob -> mob != self && isMember(mob))) {
            // isMember has already required InvaderPackMember, so this cast holds for every mob
            // the filter lets through.
            UUID theirs = ((InvaderPackMember) mate).packBond().id();
            if (InvaderPackBond.shares(mine, theirs) && self.distanceToSqr(mate) <= rangeSq) {
                mates.add(mate);
            }
        }
        return mates;
    }

    /**
     * Centroid of {@code self} and {@code members}, leaving out units that
     * decline {@link InvaderPackMember#countsInPackCentroid()}. {@code null}
     * when no unit counts.
     */
    @Nullable
    public static Vec3 centroid(Mob self, List<Mob> members) {
        double x = 0, y = 0, z = 0;
        int count = 0;
        // A self that is not InvaderPackMember always counts. Example: self at x=0 and one member
        // at x=10 give x=5.
        if (!(self instanceof InvaderPackMember meta) || meta.countsInPackCentroid()) {
            x = self.getX();
            y = self.getY();
            z = self.getZ();
            count = 1;
        }
        for (Mob member : members) {
            if (member instanceof InvaderPackMember pm && !pm.countsInPackCentroid()) {
                continue;
            }
            x += member.getX();
            y += member.getY();
            z += member.getZ();
            count++;
        }
        // Returning null here avoids dividing by a count of zero.
        return count == 0 ? null : new Vec3(x / count, y / count, z / count);
    }

    /**
     * The {@linkplain InvaderPackMember#getPackDestination() destination}
     * declared by the closest member that has one, or {@code null} when no
     * member named one.
     */
    @Nullable
    public static Vec3 sharedDestination(Mob self, List<Mob> members) {
        Vec3 best = null;
        double bestSq = Double.MAX_VALUE;
        for (Mob member : members) {
            if (!(member instanceof InvaderPackMember meta)) {
                continue;
            }
            Vec3 destination = meta.getPackDestination();
            if (destination == null) {
                continue;
            }
            // The distance is to the member, not to its destination, so a far destination named by
            // a near member wins.
            double sq = self.distanceToSqr(member);
            if (sq < bestSq) {
                bestSq = sq;
                best = destination;
            }
        }
        return best;
    }

    /**
     * Aggro transfer: pack mates near {@code caller} that hold no live target
     * adopt {@code caller}'s current one, if {@link #canTakeOver} allows it.
     */
    public static void shareTarget(Mob caller) {
        // Target sharing runs only on the server.
        if (!(caller.level() instanceof ServerLevel)) {
            return;
        }
        // Broadcast only on this caller's own tick of the interval.
        int interval = OvergrownVegetationConfig.COMMON.invaderPackCallIntervalTicks.get();
        // Staggered by entity id, so callers fire on different ticks. With interval 20 and id 45,
        // the call fires when tickCount % 20 == 5. An interval of 0 or less turns sharing off.
        if (interval <= 0 || Math.floorMod(caller.f_19797_, interval)
                != Math.floorMod(caller.getId(), interval)) {
            return;
        }
        LivingEntity target = caller.getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        // Only share a target the caller could perceive itself.
        double reach = caller.getAttributeValue(Attributes.FOLLOW_RANGE);
        // Both sides are squared, so no square root is taken. FOLLOW_RANGE 16 allows up to 256
        // squared blocks.
        if (caller.distanceToSqr(target) > reach * reach) {
            return;
        }
        // The caller's own call range, falling back to the config default.
        double range = caller instanceof InvaderPackMember meta
                ? meta.packCallRange()
                : OvergrownVegetationConfig.COMMON.invaderPackCallRange.get();
        // A call range of 0 or less turns sharing off for this caller.
        if (range <= 0.0) {
            return;
        }
        for (Mob ally : packMatesNear(caller, range)) {
            if (!canTakeOver(ally, target)) {
                continue;
            }
            ally.setTarget(target);
        }
    }

    /**
     * Whether {@code ally}, holding no live target, may adopt {@code target}:
     * it must pass the {@link Predation} invader, land and chase-depth checks,
     * be able to attack it, and accept it as a pack target.
     */
    private static boolean canTakeOver(Mob ally, LivingEntity target) {
        // Keeps a pack mate that is itself the target from being told to attack itself.
        if (ally == target) {
            return false;
        }
        LivingEntity held = ally.getTarget();
        // A dead held target does not block a takeover. Only a live one does.
        if (held != null && held.isAlive()) {
            return false;
        }
        if (!Predation.isInvaderTarget(ally, target)
                || !Predation.isLandTarget(ally, target)
                || !Predation.isWithinChaseDepth(ally, target)) {
            return false;
        }
        if (!ally.canAttack(target)) {
            return false;
        }
        // Allies that are not InvaderPackMember accept every target that passed the checks above.
        return !(ally instanceof InvaderPackMember meta)
                || meta.acceptsPackTarget(target);
    }

    private InvaderPack() {}
}
