package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedFlyer;
import com.veltera.overgrownvegetation.entity.AcumnesEntity;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.ErebomnesEntity;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.entity.Predation;
import com.veltera.overgrownvegetation.item.PlantArmor;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;
import com.veltera.overgrownvegetation.registry.ModMobEffects;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FollowParentGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * Target goal for parasitized mobs. It widens the search by the spore detection bonus, skips
 * concealed and excluded entities, and gives up on targets it cannot reach.
 */
public final class ParasitizedTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {

    private final double baseRange;
    private final double bonusRange;
    private int concealedTicks;

    private ParasitizedTargetGoal(Mob mob) {
        // The null selector and these conditions are replaced just below. The per-entity range
        // check in isValidTarget is the limit that actually applies.
        super(mob, LivingEntity.class, 10, false, false, null);
        this.baseRange = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        this.bonusRange = SporeInfectionDetection.maxBonus();
        // The range here is the widest possible, base plus the maximum bonus. Line of sight is
        // ignored, so concealment and the land check decide visibility.
        this.targetConditions = TargetingConditions.forCombat()
                .range(baseRange + bonusRange)
                .ignoreLineOfSight()
                .selector(this::isValidTarget);
    }

    /**
     * When configured, prefers the nearest creeper without Spore Infection; otherwise
     * picks the nearest eligible living entity. Ignored targets are skipped in both
     * searches.
     */
    @Override
    protected void findTarget() {
        // Uninfected creepers get a pass of their own. Any creeper found there wins even if
        // another entity is nearer.
        if (OvergrownVegetationConfig.COMMON.prioritizeUninfectedCreepers.get()) {
            LivingEntity creeperTarget = mob.level().getNearestEntity(
                    mob.level().getEntitiesOfClass(
                            Creeper.class,
                            getTargetSearchArea(getFollowDistance()),
                            creeper -> !isExcluded(creeper) && !isIgnored(creeper) && !isSporeInfected(creeper)
                    ),
                    targetConditions,
                    mob,
                    mob.getX(),
                    mob.getEyeY(),
                    mob.getZ()
            );
            if (creeperTarget != null) {
                target = creeperTarget;
                return;
            }
        }

        target = mob.level().getNearestEntity(
                mob.level().getEntitiesOfClass(
                        LivingEntity.class,
                        getTargetSearchArea(getFollowDistance()),
                        entity -> !isExcluded(entity) && !isIgnored(entity)
                ),
                targetConditions,
                mob,
                mob.getX(),
                mob.getEyeY(),
                mob.getZ()
        );
    }

    private static boolean isSporeInfected(LivingEntity entity) {
        return entity.getEffect(ModMobEffects.SPORE_INFECTION) != null;
    }

    /**
     * Base follow range, plus the detection bonus for the current target if there is one.
     */
    @Override
    protected double getFollowDistance() {
        LivingEntity target = mob.getTarget();
        if (target != null) {
            // The bonus depends on the current target, so the follow distance changes when the
            // target changes.
            return baseRange + SporeInfectionDetection.bonusFor(mob, target);
        }
        return baseRange;
    }

    private boolean isExcluded(LivingEntity entity) {
        return entity == mob || isAlwaysExcluded(entity);
    }

    /**
     * Whether an entity can never be a target: dead entities, plant armor hosts,
     * parasitized mobs, blight ferns, the nexus, unattackable entities and grouped mobs.
     */
    public static boolean isAlwaysExcluded(LivingEntity entity) {
        if (!entity.isAlive()) {
            return true;
        }
        if (PlantArmor.isHost(entity)) {
            return true;
        }
        if (entity instanceof ParasitizedMob
                || entity instanceof BlightFernEntity
                || entity instanceof OvergrownNexusEntity) {
            return true;
        }
        // Mobs that belong to any MobGroup are never targets.
        return !entity.attackable() || MobGroup.of(entity) != null;
    }

    private boolean isValidTarget(LivingEntity entity) {
        if (isExcluded(entity)) {
            return false;
        }
        double acquireRange = baseRange + SporeInfectionDetection.bonusFor(mob, entity);
        // Written as a negated <= so that a NaN distance rejects the entity.
        if (!(mob.distanceToSqr(entity) <= acquireRange * acquireRange)) {
            return false;
        }
        if (FoliageConcealment.isConcealed(entity)) {
            return false;
        }
        if (!Predation.isLandTarget(mob, entity)) {
            return false;
        }
        return true;
    }

    /**
     * Drops the target while in a swarm, after it has stayed concealed longer than the
     * configured grace ticks, when it is no longer a land target, or when it has been
     * unreachable too long; an unreachable target is then ignored for a while.
     */
    @Override
    public boolean canContinueToUse() {
        if (SwarmMember.isInSwarm(mob)) {
            return false;
        }
        LivingEntity target = mob.getTarget();
        if (target == null) {
            return super.canContinueToUse();
        }

        if (FoliageConcealment.isConcealed(target)) {
            // This counts calls made while the target is concealed. With a grace of 40, the target
            // is dropped on the 41st consecutive call. Any call where it is visible resets the
            // count.
            concealedTicks++;
            if (concealedTicks > OvergrownVegetationConfig.COMMON.bushConcealmentGraceTicks.get()) {
                return false;
            }
        } else {
            concealedTicks = 0;
        }

        if (!Predation.isLandTarget(mob, target)) {
            return false;
        }

        // Storing ignoredTarget makes findTarget skip this entity for GIVE_UP_TICKS (200 game
        // ticks), unless it dies or comes within 3 blocks first.
        if (isUnreachable(target)) {
            ignoredTarget = target;
            ignoreUntil = mob.level().getGameTime() + GIVE_UP_TICKS;
            return false;
        }

        return super.canContinueToUse();
    }

    private boolean isUnreachable(LivingEntity target) {
        // A target within melee range counts as reachable, and it also resets the path check so
        // the next miss queries right away.
        if (mob.isWithinMeleeAttackRange(target)) {
            unreachableTicks = 0;
            pathCheckCooldown = 0;
            return false;
        }

        // A real query runs about once every PATH_CHECK_INTERVAL calls. Each failure adds 20, so
        // with a grace of 100 the target is given up after the sixth consecutive failed check (120
        // > 100).
        if (pathCheckCooldown > 0) {
            pathCheckCooldown--;
        } else {
            pathCheckCooldown = PATH_CHECK_INTERVAL;
            // Flyers decide engagement themselves; walkers use a real path query.
            boolean reachable = mob instanceof AbstractParasitizedFlyer flyer
                    ? flyer.canStillEngage(target)
                    : reachesTarget(target);
            if (reachable) {
                unreachableTicks = 0;
            } else {
                unreachableTicks += PATH_CHECK_INTERVAL;
            }
        }

        return unreachableTicks > OvergrownVegetationConfig.COMMON.unreachableTargetGraceTicks.get();
    }

    private boolean reachesTarget(LivingEntity target) {
        // createPath computes a full path, which is why the caller only runs it once per
        // PATH_CHECK_INTERVAL.
        return pathReaches(mob.getNavigation().createPath(target, 0));
    }

    /**
     * Whether a computed path reaches its target or ends within one block of it.
     */
    public static boolean pathReaches(@Nullable Path path) {
        // A null path counts as unreachable. A partial path still counts if it ends within one
        // block.
        return path != null && (path.canReach() || path.getDistToTarget() <= 1.0f);
    }

    private static final int GIVE_UP_TICKS = 200;

    private static final int PATH_CHECK_INTERVAL = 20;
    private int pathCheckCooldown;

    private int unreachableTicks;
    private LivingEntity ignoredTarget;
    private long ignoreUntil;
    /**
     * A target rejected as unreachable is ignored until the give-up time passes, it dies,
     * or it comes closer than this distance to the mob.
     */
    private static final double GIVE_UP_FORGET_DISTANCE = 3.0;

    @Override
    public void start() {
        // A new target starts with fresh counters. ignoredTarget is deliberately kept, so the
        // give-up still holds across restarts.
        concealedTicks = 0;
        unreachableTicks = 0;
        pathCheckCooldown = 0;
        super.start();
    }

    private boolean isIgnored(LivingEntity entity) {
        // Only one entity can be ignored at a time. Giving up on another target replaces it.
        if (ignoredTarget == null || entity != ignoredTarget) {
            return false;
        }
        if (mob.level().getGameTime() >= ignoreUntil
                || !entity.isAlive()
                || mob.distanceToSqr(entity) < GIVE_UP_FORGET_DISTANCE * GIVE_UP_FORGET_DISTANCE) {
            ignoredTarget = null;
            return false;
        }
        return true;
    }

    private static final int DEFAULT_MELEE_PRIORITY = 2;

    public static void install(PathfinderMob mob) {
        install(mob, DEFAULT_MELEE_PRIORITY);
    }

    /**
     * Adds a melee attack goal at the given priority and this targeting goal at priority 1.
     * The melee speed is the configured chase speed relative to the mob's own movement
     * speed, never below 1.0.
     *
     * @param priority goal priority of the injected melee goal
     */
    public static void install(PathfinderMob mob, int priority) {
        double chaseSpeed = OvergrownVegetationConfig.COMMON.parasitizedChaseSpeed.get();
        double natural = mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // For example, a chase speed of 0.35 with a natural speed of 0.25 gives 1.4, and with a
        // natural speed of 0.4 it gives max(1.0, 0.875) = 1.0. A zero or negative movement speed
        // falls back to 1.0.
        double mul = natural > 0 ? Math.max(1.0, chaseSpeed / natural) : 1.0;
        mob.goalSelector.addGoal(priority,
                new MeleeAttackGoal(mob, mul, true));
        // Targeting always uses priority 1, whatever the melee priority is.
        installTargeting(mob, 1);
    }

    public static void installTargeting(Mob mob, int priority) {
        mob.targetSelector.addGoal(priority, new ParasitizedTargetGoal(mob));
    }

    /**
     * Removes the panic, breeding, temptation and parent-following goals of a mob.
     */
    public static void stripPassiveAnimalGoals(Mob mob) {
        mob.goalSelector.removeAllGoals(goal ->
                goal instanceof PanicGoal
                        || goal instanceof BreedGoal
                        || goal instanceof TemptGoal
                        || goal instanceof FollowParentGoal);
    }

    /**
     * Removes vanilla revenge targeting ({@link HurtByTargetGoal}), nearest-attackable
     * targeting ({@link NearestAttackableTargetGoal}) and melee attack goals from a mob.
     */
    public static void stripVanillaHostileGoals(Mob mob) {
        mob.targetSelector.removeAllGoals(g -> g instanceof HurtByTargetGoal
                || g instanceof NearestAttackableTargetGoal);
        mob.goalSelector.removeAllGoals(g -> g instanceof net.minecraft.world.entity.ai.goal.MeleeAttackGoal);
    }

    @Override
    protected AABB getTargetSearchArea(double distance) {
        // The distance argument is ignored. The search always uses baseRange plus the capped
        // search bonus.
        AABB area = super.getTargetSearchArea(baseRange + searchBonus());
        // Flyers search a taller box.
        double extra = extraSearchHeight(mob);
        // inflate adds the extra height both above and below, so the box grows by 24 blocks in
        // total.
        return extra > 0.0 ? area.inflate(0.0, extra, 0.0) : area;
    }

    /** +12 blocks vertical for flyers and flying bosses, 0 for walkers. */
    public static double extraSearchHeight(Mob mob) {
        return (mob instanceof AbstractParasitizedFlyer
                || mob instanceof AcumnesEntity
                || mob instanceof ErebomnesEntity)
                ? 12.0 : 0.0;
    }

    /**
     * Detection bonus added to the search radius, capped at {@link #bonusRange}; the full
     * {@link #bonusRange} is used when bonuses may be negative.
     */
    private double searchBonus() {
        // When bonuses may be negative, the helper's value cannot be trusted as a bound, so the
        // full cap is used instead.
        if (!SporeInfectionDetection.bonusesNonNegative()) {
            return bonusRange;
        }
        return Math.min(bonusRange, SporeInfectionDetection.searchBonus(mob));
    }

    /**
     * Swarm members never start this goal.
     */
    @Override
    public boolean canUse() {
        if (SwarmMember.isInSwarm(mob)) {
            return false;
        }
        return super.canUse();
    }

    /**
     * Swarm members only clear the target mob field instead of running the normal stop.
     */
    @Override
    public void stop() {
        if (SwarmMember.isInSwarm(mob)) {
            // Inside a swarm, the normal stop is skipped, so the mob keeps its current target and
            // only this goal's field is cleared.
            targetMob = null;
            return;
        }
        super.stop();
    }
}
