package com.veltera.overgrownvegetation.defense;

import com.veltera.overgrownvegetation.block.GunTurretMode;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.BlightWaterGrassEntity;
import com.veltera.overgrownvegetation.entity.OvergrownFlyerEntity;
import com.veltera.overgrownvegetation.entity.VelophyllBombEntity;
import com.veltera.overgrownvegetation.entity.VelophyllEntity;
import com.veltera.overgrownvegetation.entity.VoramnesEntity;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.siege.CannonBallistics;
import com.veltera.overgrownvegetation.siege.ShellTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Target selection for the gun turrets: a priority ladder, the area searches, and the obstruction tests that decide
 * whether the turret can actually fire at a given point.
 *
 * <p>Selection is priority, then whether another turret holds a fresh claim, then engage cost (slew time plus weighted
 * distance).
 */
public final class GunTurretTargeting {
    /** What a candidate is, where ENTITY's id is the entity's id and SHELL's is {@link ShellTracker.Incoming#id}. */
    public static final int KIND_ENTITY = 1;
    /**
     * The kind fills the claim key's high bits, so an entity and a shell that share an id never
     * share a claim.
     */
    public static final int KIND_SHELL = 2;

    /** Priority tiers, lower = first. */
    public static final int RANK_INTERCEPT = 0;
    public static final int RANK_NORMAL = 1;

    /** Weight of distance against slew time in the engage cost. */
    private static final double DISTANCE_COST = 2.0;

    /** Distance along the ray skipped when the first hit is the turret's own block. */
    private static final double SELF_SKIP = 1.05;

    public record Target(int kind, int id, Vec3 point) {
    }

    /**
     * Range is stored per candidate because velophylls are judged against the longer velophyll
     * range.
     */
    private record Candidate(int rank, boolean claimed, double cost, int kind, int id, Vec3 point, double range) {
        int claimOrder() {
            return claimed ? 1 : 0;
        }
    }

    /**
     * Rank dominates, so a claimed intercept target still beats any unclaimed normal one.
     * List.sort is stable, so exact ties keep insertion order: shells, then the velophyll scan,
     * then the local scan.
     */
    private static final Comparator<Candidate> ORDER =
            Comparator.comparingInt(Candidate::rank).thenComparingInt(Candidate::claimOrder).thenComparingDouble(Candidate::cost);

    /**
     * The best engageable target for this turret mode, or null.
     *
     * <p>Candidates come from incoming spore shells, a velophyll scan over the full velophyll range, and a nearer box
     * scan for other enemies, restricted to ranks below {@code myRank}. When intercept-rank entities tie, entity candidates
     * are rebuilt from the full box. The first candidate in order that {@link #canEngage} accepts wins.
     */
    @Nullable
    public static Target pick(ServerLevel level, BlockPos pos, double turretAzimuth, double elevation, int myRank,
                              GunTurretMode mode) {
        Vec3 trunnion = GunTurretGeometry.trunnion(pos, turretAzimuth);
        double range = DesignData.defense().turretRange();
        // Never narrower than the turret range, so the velophyll cube also covers every normal
        // target.
        double velophyllRange = Math.max(range, DesignData.defense().turretVelophyllRange());
        List<Candidate> candidates = new ArrayList<>();
        Aim aim = new Aim(level, trunnion, turretAzimuth, elevation, pos, mode);

        // Only ranks strictly below myRank are considered. A myRank of RANK_INTERCEPT therefore
        // yields no candidates at all.
        if (RANK_INTERCEPT < myRank && mode.engagesAir()) {
            for (ShellTracker.Incoming shell : ShellTracker.get(level).sporeShellsNear(level, trunnion, range)) {
                candidates.add(new Candidate(RANK_INTERCEPT, GunTurretClaims.claimedByOther(level, pos, KIND_SHELL, shell.id()),
                        aim.cost(shell.pos()), KIND_SHELL, shell.id(), shell.pos(), range));
            }
        }

        AABB baseScan = new AABB(trunnion, trunnion).inflate(velophyllRange);
        if (RANK_INTERCEPT < myRank && mode.engagesAir()) {
            for (VelophyllEntity velophyll : level.getEntitiesOfClass(VelophyllEntity.class, baseScan,
                    GunTurretTargeting::isEnemy)) {
                addEntityCandidate(candidates, velophyll, aim, myRank);
            }
        }

        AABB localScan = nearSearchBox(trunnion, range, velophyllRange);
        // Velophylls are skipped here because the cube scan above already listed them.
        for (Entity entity : level.getEntities((Entity) null, localScan,
                e -> !(e instanceof VelophyllEntity) && isEnemy(e) && rank(e) < myRank && wants(mode, e))) {
            addEntityCandidate(candidates, entity, aim, myRank);
        }

        if (candidates.isEmpty()) {
            return null;
        }
        candidates.sort(ORDER);

        // Widen only for a real tie, leaving the common path to the local scan above.
        if (hasTiedEntities(candidates)) {
            // Every entity candidate is dropped before the full-cube rescan, so none is listed
            // twice; shell candidates stay.
            candidates.removeIf(c -> c.kind() == KIND_ENTITY);
            for (Entity entity : level.getEntities((Entity) null, baseScan,
                    e -> isEnemy(e) && wants(mode, e))) {
                addEntityCandidate(candidates, entity, aim, myRank);
            }
            candidates.sort(ORDER);
        }

        // Entity candidates already passed range and elevation. canEngage repeats those cheap
        // tests and adds the block ray, which runs only until one candidate passes.
        for (Candidate c : candidates) {
            if (canEngage(level, pos, turretAzimuth, c.point(), c.range())) {
                return new Target(c.kind(), c.id(), c.point());
            }
        }
        return null;
    }

    private static void addEntityCandidate(List<Candidate> candidates, Entity entity, Aim aim, int myRank) {
        int rank = rank(entity);
        if (rank < myRank && wants(aim.mode, entity)) {
            // Partial tick 1 gives the entity's current position.
            Vec3 point = aimPoint(entity, 1f);
            double distSq = point.distanceToSqr(aim.trunnion);
            double range = rangeFor(entity);
            if (!outOfReach(aim.trunnion, point, distSq, range)) {
                candidates.add(new Candidate(rank, aim.claimedByOther(entity.getId()), aim.cost(point), KIND_ENTITY,
                        entity.getId(), point, range));
            }
        }
    }

    private record Aim(ServerLevel level, Vec3 trunnion, double turretAzimuth, double elevation, BlockPos pos,
                       GunTurretMode mode) {
        double cost(Vec3 point) {
            return engageCost(trunnion, point, turretAzimuth, elevation);
        }

        boolean claimedByOther(int targetId) {
            return GunTurretClaims.claimedByOther(level, pos, KIND_ENTITY, targetId);
        }
    }

    /** Slew time to the point plus weighted distance. */
    static double engageCost(Vec3 trunnion, Vec3 point, double turretAzimuth, double elevation) {
        // Both axes slew together, so the slower one sets the time. For example, 90 degrees of
        // azimuth at 45 deg/s takes 2 s and 10 degrees of elevation at 20 deg/s takes 0.5 s, so 2
        // s; at 10 blocks the cost is 2 + 2 × 10 = 22.
        double[] aim = GunTurretGeometry.aimAt(trunnion, point);
        double az = Math.abs(CannonBallistics.azimuthDelta(turretAzimuth, aim[1]));
        // The elevation is clamped first, so a point above the band costs only the slew to the
        // limit.
        double el = Math.abs(GunTurretGeometry.clampElevation(aim[0]) - elevation);
        double seconds = Math.max(az / DesignData.defense().turretTraverseSpeed(),
                el / DesignData.defense().turretElevationSpeed());
        return seconds + DISTANCE_COST * Math.sqrt(point.distanceToSqr(trunnion));
    }

    /** The priority a target would carry; a shell is always intercept rank, a missing entity normal rank. */
    public static int rankOf(Level level, int targetKind, int targetId) {
        if (targetKind == KIND_SHELL) {
            return RANK_INTERCEPT;
        }
        // A kind other than entity or shell, or an entity no longer present, ranks normal.
        Entity entity = targetKind == KIND_ENTITY ? level.getEntity(targetId) : null;
        return entity != null ? rank(entity) : RANK_NORMAL;
    }

    private static boolean outOfReach(Vec3 trunnion, Vec3 point, double distSq, double range) {
        // Comparing squared distance avoids a square root per candidate.
        return distSq > range * range || !GunTurretGeometry.elevationInRange(GunTurretGeometry.aimAt(trunnion, point)[0]);
    }

    private static boolean withinReach(Entity entity, Vec3 trunnion) {
        Vec3 point = aimPoint(entity, 1f);
        return !outOfReach(trunnion, point, point.distanceToSqr(trunnion), rangeFor(entity));
    }

    /** Box around the trunnion: horizontally the turret range plus one (capped at the velophyll range), reaching down by the
     * velophyll range. */
    private static AABB nearSearchBox(Vec3 trunnion, double rankRange, double velophyllRange) {
        // For example, range 16 and velophyll range 32 give 17 blocks sideways and upward but 32
        // downward.
        double horizontal = Math.min(rankRange + 1.0, velophyllRange);
        return new AABB(trunnion.x - horizontal, trunnion.y - velophyllRange, trunnion.z - horizontal,
                trunnion.x + horizontal, trunnion.y + horizontal, trunnion.z + horizontal);
    }

    /** Whether an air-engaging turret still has an incoming spore shell, a velophyll bomb or a velophyll in reach of its
     * trunnion. */
    public static boolean interceptInRange(ServerLevel level, BlockPos pos, double turretAzimuth, GunTurretMode mode) {
        if (!mode.engagesAir()) {
            return false;
        }
        Vec3 trunnion = GunTurretGeometry.trunnion(pos, turretAzimuth);
        double range = DesignData.defense().turretRange();
        double velophyllRange = Math.max(range, DesignData.defense().turretVelophyllRange());
        if (!ShellTracker.get(level).sporeShellsNear(level, trunnion, range).isEmpty()) {
            return true;
        }
        // Bombs use the near box and velophylls the full cube, as in pick.
        AABB shellScan = nearSearchBox(trunnion, range, velophyllRange);
        AABB velophyllScan = new AABB(trunnion, trunnion).inflate(velophyllRange);
        // Stop at the first reachable hit: only non-emptiness matters.
        return anyInReach(level, VelophyllBombEntity.class, shellScan, trunnion)
                || anyInReach(level, VelophyllEntity.class, velophyllScan, trunnion);
    }

    private static <T extends Entity> boolean anyInReach(ServerLevel level, Class<T> type, AABB aabb, Vec3 trunnion) {
        List<T> found = new ArrayList<>(1);
        // The limit of 1 ends the entity search at the first enemy in reach.
        level.getEntities(EntityTypeTest.forClass(type), aabb,
                entity -> isEnemy(entity) && withinReach(entity, trunnion), found, 1);
        return !found.isEmpty();
    }

    /** Whether two adjacent intercept-rank entity candidates compare equal in the sorted list. */
    private static boolean hasTiedEntities(List<Candidate> candidates) {
        // The list is sorted, so equal candidates are adjacent. compare == 0 means same rank,
        // claim state and cost, and only intercept-rank entity pairs trigger the rebuild.
        for (int i = 1; i < candidates.size(); i++) {
            Candidate previous = candidates.get(i - 1);
            Candidate current = candidates.get(i);
            if (previous.kind() == KIND_ENTITY && current.kind() == KIND_ENTITY
                    && previous.rank() == RANK_INTERCEPT && ORDER.compare(previous, current) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Max reach for a target: the velophyll range for a velophyll, the turret range for anything else (or null). */
    public static double rangeFor(@Nullable Entity entity) {
        return entity instanceof VelophyllEntity ? DesignData.defense().turretVelophyllRange()
                : DesignData.defense().turretRange();
    }

    /** The body centre at the given partial tick. */
    public static Vec3 aimPoint(Entity entity, float partialTick) {
        Vec3 feet = entity.getPosition(partialTick);
        // Feet position plus half the bounding-box height.
        return new Vec3(feet.x, feet.y + entity.getBbHeight() * 0.5, feet.z);
    }

    /** The engage predicate: inside range, inside the elevation band, and no block in the way. */
    public static boolean canEngage(Level level, BlockPos pos, double turretAzimuth, Vec3 point, double range) {
        Vec3 trunnion = GunTurretGeometry.trunnion(pos, turretAzimuth);
        // The cheap distance and elevation checks come before the ray cast.
        if (point.distanceToSqr(trunnion) > range * range) {
            return false;
        }
        if (!GunTurretGeometry.elevationInRange(GunTurretGeometry.aimAt(trunnion, point)[0])) {
            return false;
        }
        return blockedAt(level, pos, turretAzimuth, point) == null;
    }

    /**
     * Where the ray from the trunnion to {@code target} first hits a block, or null when it is open.
     *
     * <p>A hit on the turret's own block is skipped by restarting the ray {@link #SELF_SKIP} along it; a target within
     * that distance counts as open.
     */
    @Nullable
    public static Vec3 blockedAt(Level level, BlockPos pos, double turretAzimuth, Vec3 target) {
        Vec3 trunnion = GunTurretGeometry.trunnion(pos, turretAzimuth);
        BlockHitResult hit = clipTo(level, trunnion, target);
        if (hit == null) {
            return null;
        }
        // The first block in the way is not the turret itself, so the target is blocked there.
        if (!hit.getBlockPos().equals(pos)) {
            return hit.getLocation();
        }
        Vec3 bore = target.subtract(trunnion);
        double distance = bore.length();
        // Restarting SELF_SKIP along the ray would overshoot a target this close.
        if (distance <= SELF_SKIP) {
            return null;
        }
        // Only one self-hit is skipped; a second hit on the turret's own block counts as blocked.
        // For a target 10 blocks away, the ray restarts 1.05 blocks along it.
        Vec3 start = trunnion.add(bore.scale(SELF_SKIP / distance));
        BlockHitResult env = clipTo(level, start, target);
        return env == null ? null : env.getLocation();
    }

    /** Block-collider clip ignoring fluids, returning hits only. A miss is null. */
    @Nullable
    private static BlockHitResult clipTo(Level level, Vec3 start, Vec3 end) {
        // With COLLIDER and Fluid.NONE, blocks obstruct by collision shape, and water and lava
        // never obstruct.
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                CollisionContext.empty()));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /** Whether this is something the turret is allowed to shoot at. */
    public static boolean isEnemy(Entity entity) {
        // Dead entities are rejected first, bombs included.
        if (!entity.isAlive()) {
            return false;
        }
        // Velophyll bombs are always targets.
        if (entity instanceof VelophyllBombEntity) {
            return true;
        }
        if (!(entity instanceof LivingEntity) || entity instanceof Player) {
            return false;
        }
        // Blight ferns and water grass are never targets.
        if (entity instanceof BlightFernEntity || entity instanceof BlightWaterGrassEntity) {
            return false;
        }
        // A voramnes hidden in the ground is not a target.
        if (entity instanceof VoramnesEntity voramnes && voramnes.isHiddenInGround()) {
            return false;
        }
        // Members of a mob group, or any vanilla hostile.
        return MobGroup.of(entity.getType()) != null || entity instanceof Enemy;
    }

    private static int rank(Entity entity) {
        // Bombs and velophylls are intercept rank; everything else is normal.
        return entity instanceof VelophyllBombEntity || entity instanceof VelophyllEntity ? RANK_INTERCEPT : RANK_NORMAL;
    }

    /** Whether this target counts as airborne for the turret mode check. */
    public static boolean isAirTarget(Entity entity) {
        return entity instanceof VelophyllBombEntity
                || entity instanceof OvergrownFlyerEntity
                || entity instanceof FlyingMob;
    }

    public static boolean wants(GunTurretMode mode, Entity entity) {
        // Air targets need an air mode and all others need a ground mode; one entity never needs
        // both.
        return isAirTarget(entity) ? mode.engagesAir() : mode.engagesGround();
    }

    /** Angle between two bore pointings, in degrees. */
    public static double aimError(double gunAz, double gunEl, double wantedAz, double wantedEl) {
        Vec3 bore = CannonBallistics.direction(gunAz, gunEl);
        Vec3 dir = CannonBallistics.direction(wantedAz, wantedEl);
        // The clamp keeps round-off just past ±1 from making acos return NaN. The result lies
        // between 0 and 180 degrees.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, bore.dot(dir)))));
    }

    private GunTurretTargeting() {
    }
}
