/*
 * Runs a ranged beam attack through three beam phases stored on the mob: phase 1 walks toward the
 * target or, once within range, roots and charges; phase 2 freezes the aim point and waits; phase
 * 3 follows a single fire() call and holds until FIRE_TICKS. phaseTicks restarts with each phase,
 * and the charge restarts whenever the target is out of range. Range, charge, lock, radius, damage
 * and cooldown come from the beam stats looked up under "phyllosens" on each use. Swarm members
 * never walk in, and before firing they drop a victim that stops being their target or, in phase
 * 1, leaves range; stop clears the beam state and starts the cooldown.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.MobStat;
import com.veltera.overgrownvegetation.data.MobStats;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModDamageTypes;
import com.veltera.overgrownvegetation.swarm.SwarmMember;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Beam attack: approach -> root and charge -> lock aim -> fire one fixed beam, then hold for a
 * fixed window before the goal ends.
 */
public class PhyllosensBeamGoal extends Goal {
    private static final int FIRE_TICKS = 14;
    /**
     * Blocks the beam extends past the locked aim point, so a target that stepped back a little
     * can still be hit.
     */
    private static final double OVERSHOOT = 6.0;
    private static final int REPATH_INTERVAL = 20;

    private final PhyllosensEntity mob;
    private LivingEntity victim;
    private int phaseTicks;
    private int fireTicks;
    private int repathTimer;
    /**
     * Value of mob.f_19797_ before which canUse refuses; set in stop from the beam cooldown.
     */
    private int nextTime;
    /**
     * Eye position locked when charging completes; fire aims here even if the victim has moved
     * since.
     */
    private Vec3 aim = Vec3.ZERO;

    public PhyllosensBeamGoal(PhyllosensEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(this.mob.level() instanceof ServerLevel)) return false;
        if (this.mob.f_19797_ < this.nextTime) return false;
        if (this.mob.getActionState() == 4) return false;
        // Only starts from action state 0; start then claims state 5, which stop gives back only
        // if it still holds.
        if (this.mob.getActionState() != 0) return false;
        LivingEntity t = this.mob.getTarget();
        if (t == null || !t.isAlive() || !this.canBeHit(t)) return false;
        // Swarm members start only on a target already in beam range; a lone mob starts at any
        // distance and walks in.
        return !SwarmMember.isInSwarm(this.mob) || this.withinRange(t);
    }

    @Override
    public boolean canContinueToUse() {
        if (this.victim == null || !this.victim.isAlive()) return false;
        // After firing, the goal lasts until tick has counted FIRE_TICKS, 14 ticks, in phase 3.
        if (this.mob.getBeamPhase() == 3) return this.fireTicks < FIRE_TICKS;
        if (SwarmMember.isInSwarm(this.mob)) {
            if (this.mob.getTarget() != this.victim) return false;
            // Only the approach phase gives up on an out-of-range victim; once locked the goal
            // carries on to firing.
            return this.mob.getBeamPhase() != 1 || this.withinRange(this.victim);
        }
        return true;
    }

    /** Whether the entity is inside beam range. */
    private boolean withinRange(LivingEntity t) {
        double r = MobStats.beam("phyllosens").range();
        // Compares squared distances to skip a square root: with range 12, a squared distance of
        // 144 or less is in range.
        return this.mob.distanceToSqr(t) <= r * r;
    }

    @Override
    public void start() {
        this.victim = this.mob.getTarget();
        this.phaseTicks = 0;
        this.fireTicks = 0;
        // With the timer at 0 the first approach call repaths at once.
        this.repathTimer = 0;
        this.mob.setActionState(5);
        this.mob.setBeamPhase((byte) 1);
        this.mob.setBeamApproaching(false);
        this.mob.getNavigation().stop();
        if (this.mob.level() instanceof ServerLevel sl) {
            sl.playSound(null, this.mob.getX(), this.mob.getY(), this.mob.getZ(),
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.0F, 1.1F);
        }
    }

    @Override
    public void stop() {
        this.victim = null;
        this.mob.setBeamApproaching(false);
        this.mob.setBeamPhase((byte) 0);
        if (this.mob.getActionState() == 5) this.mob.setActionState(0);
        // The cooldown counts from whenever the goal ends, whether the beam fired or the victim
        // was lost.
        this.nextTime = this.mob.f_19797_ + MobStats.beam("phyllosens").cooldownTicks();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = this.victim;
        if (target == null || !(this.mob.level() instanceof ServerLevel sl)) return;
        // Incremented before the switch, so a phase threshold of N is met on that phase's Nth
        // tick.
        this.phaseTicks++;
        this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        MobStat.Beam bm = MobStats.beam("phyllosens");
        double range = bm.range();
        int chargeTicks = bm.chargeTicks();
        int lockTicks = bm.lockTicks();

        switch (this.mob.getBeamPhase()) {
            case 1 -> {
                if (this.mob.distanceTo(target) > range && SwarmMember.isInSwarm(this.mob)) {
                    // Swarm members never walk out to a victim outside beam range; they wait.
                    this.phaseTicks = 0;
                    break;
                }
                if (this.mob.distanceTo(target) > range) {
                    this.mob.setBeamApproaching(true);
                    this.approach(target);
                    // Resetting here means charging completes only after chargeTicks consecutive
                    // ticks in range.
                    this.phaseTicks = 0;
                    this.mob.setBeamTarget(eyesOf(target)); // track during approach
                } else {
                    this.root();
                    this.mob.setBeamTarget(eyesOf(target));
                    if (this.phaseTicks >= chargeTicks) {
                        this.aim = eyesOf(target); // lock the aim point
                        this.mob.setBeamTarget(this.aim);
                        this.mob.setBeamPhase((byte) 2);
                        this.phaseTicks = 0;
                    }
                }
            }
            case 2 -> {
                this.root();
                // During phase 2 the beam target stays on the locked point, so the victim has
                // lockTicks ticks to leave the line.
                if (this.phaseTicks >= lockTicks) {
                    this.fire(sl);
                    this.mob.setBeamPhase((byte) 3);
                    this.phaseTicks = 0;
                }
            }
            case 3 -> {
                this.root();
                // fireTicks is read by canContinueToUse, which ends the goal once it reaches
                // FIRE_TICKS.
                this.fireTicks++;
            }
            default -> {
            }
        }
    }

    /** Hold still while charging/firing. */
    private void root() {
        this.mob.setBeamApproaching(false);
        this.mob.getNavigation().stop();
        this.mob.setZza(0.0F);
        this.mob.setXxa(0.0F);
        // Cancel momentum so the rooted mob doesn't drift (and shift its aim) while charging or firing.
        this.mob.setDeltaMovement(0.0, this.mob.getDeltaMovement().y, 0.0);
    }

    /** Repaths toward the target every {@link #REPATH_INTERVAL} ticks. */
    private void approach(LivingEntity target) {
        // Pre-decrement: from 0 the first call repaths immediately, then every 20 calls; the timer
        // does not advance while the mob is rooted.
        if (--this.repathTimer <= 0) {
            this.repathTimer = REPATH_INTERVAL;
            this.mob.getNavigation().moveTo(target, 1.0);
        }
    }

    private static Vec3 eyesOf(LivingEntity t) {
        return t.getEyePosition();
    }

    /**
     * Fire one fixed beam segment from muzzle to a point overshooting past the locked aim, and
     * apply hits along that segment (not a cone).
     */
    private void fire(ServerLevel sl) {
        Vec3 origin = this.mob.beamOrigin();
        Vec3 dir = this.aim.subtract(origin);
        // An aim point within 0.001 blocks of the muzzle gives no direction; the method then
        // returns with no damage or sound, while tick still moves to phase 3.
        if (dir.lengthSqr() < 1.0e-6) return;
        dir = dir.normalize();
        Vec3 end = this.aim.add(dir.scale(OVERSHOOT));

        // Traces against block collision shapes only, ignoring fluids, so the beam stops at the
        // first solid face before end.
        HitResult block = sl.clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        Vec3 hit = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        this.mob.setBeamTarget(hit); // snap the visual to the actual boundary

        MobStat.Beam bm = MobStats.beam("phyllosens");
        double radius = bm.radius();
        float dmg = (float) bm.damage();
        if (dmg > 0.0F) {
            DamageSource src = ModDamageTypes.phyllosensBeam(sl, this.mob);
            // The query box covers the segment plus radius + 1 on every side, a coarse filter
            // before the exact segment-distance test.
            AABB box = new AABB(origin, hit).inflate(radius + 1.0);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, box, this::canBeHit)) {
                double d = PhyllosensBeamGoal.distanceToSegment(e.getBoundingBox().getCenter(), origin, hit);
                // Counts a hit when the entity's box centre lies within radius plus half its width
                // of the segment: radius 0.5 and width 0.6 allow 0.8 blocks.
                if (d <= radius + e.getBbWidth() * 0.5) {
                    e.invulnerableTime = 0; // bypass the hurt cooldown so the hit always lands
                    e.hurt(src, dmg);
                }
            }
        }
        sl.playSound(null, this.mob.getX(), this.mob.getY(), this.mob.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 0.9F, 1.6F);
    }

    /**
     * Any living entity the beam may damage: not itself; grouped mobs only when they are
     * invader prey; ungrouped entities always.
     */
    private boolean canBeHit(LivingEntity e) {
        // Used both for the target check in canUse and to filter who the beam damages, so grouped
        // mobs that are not invader prey take no beam damage.
        if (e == this.mob) return false;
        return MobGroup.of(e) == null || Predation.isInvaderPrey(this.mob, e);
    }

    /**
     * Projects p onto segment ab and clamps the fraction to [0,1]; a=(0,0,0), b=(10,0,0),
     * p=(12,1,0) gives 1.2, clamped to 1, so the distance is to b, about 2.24. A near-zero segment
     * uses the distance to a.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lenSq = ab.lengthSqr();
        if (lenSq < 1.0e-6) return p.distanceTo(a);
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / lenSq));
        return p.distanceTo(a.add(ab.scale(t)));
    }
}
