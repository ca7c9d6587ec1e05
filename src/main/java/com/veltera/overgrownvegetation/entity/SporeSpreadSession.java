/*
 * Runs one bounded spore-spreading burst for a mob. Construct it with a radius and style, call
 * begin once, call tick every server tick until isExhausted reports true, then call finish if the
 * run completed. The two static factories wrap a session in a SwarmSpreadGoal.Action: it creates a
 * fresh session on start, forwards ticks, and drops it on stop. They also claim the mob's action
 * state on start (3 for crouch, 5 for sit) and release it on stop. Each tick stops navigation,
 * emits particles and infects on style-specific cadences, and advances the InvaderSporeField,
 * whose finished state ends the session.
 */
package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.effect.SporeInfectionEffects;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.OvergrownBiomeSpawner;
import com.veltera.overgrownvegetation.phase.OvergrownSpawnProfile;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.swarm.goal.SwarmSpreadGoal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * A finite invader-spore spread session, shared by the invader and the
 * Shielder so their spread is identical: it bursts spore particles, infects
 * nearby living entities, corrupts the ground through an
 * {@link InvaderSporeField} around the caster, and — once that field is
 * exhausted in the crouch style — may spawn a blight fern and an overgrown mob.
 *
 * <p>Two {@link Style}s cover the two call sites:
 * <ul>
 *   <li>{@link Style#CROUCH} — the caster stands still for the whole session,
 *       every {@link #CROUCH_INFECT_INTERVAL} ticks infecting nearby entities.</li>
 *   <li>{@link Style#SIT} — the caster sits and infects nearby entities every
 *       {@link #SIT_INFECT_INTERVAL} ticks.</li>
 * </ul>
 */
public final class SporeSpreadSession {

    /**
     * The styles differ in timing. CROUCH also zeroes movement input and velocity and fires
     * effects on ticks divisible by the interval. SIT fires on the first tick and every interval
     * after it.
     */
    public enum Style { CROUCH, SIT }

    /** Radius (blocks) used to count nearby overgrown mobs before spawning another. */
    private static final double NEARBY_RADIUS = 24.0;
    /** Particle cadence for both styles. */
    private static final int PARTICLE_INTERVAL = 4;
    /**
     * Crouch infects at ticks 20, 40, 60 and so on, while sit infects at ticks 1, 41, 81 and so
     * on.
     */
    private static final int CROUCH_INFECT_INTERVAL = 20;
    private static final int SIT_INFECT_INTERVAL = 40;
    private static final int SIT_PARTICLES = 6;

    private final Mob mob;
    private final Style style;
    private final InvaderSporeField field;
    /**
     * Number of tick calls so far. It is incremented before the cadence checks, so the first tick
     * sees 1.
     */
    private int ticks;

    /** @param radius spread field radius (blocks). */
    public SporeSpreadSession(Mob mob, int radius, Style style) {
        this.mob = mob;
        this.style = style;
        // The field is anchored at the caster's block position at construction, while each tick
        // passes the caster's current position to spread.
        this.field = new InvaderSporeField(mob.blockPosition(), radius,
                InvaderSporeField.defaultInterval(), mob.getRandom());
    }

    /**
     * The crouch sound is played through the level with a null player, so it reaches every nearby
     * listener. The sit sound goes through the mob at a lower pitch.
     */
    public void begin(ServerLevel level) {
        if (style == Style.CROUCH) {
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.HOSTILE, 0.7f, 1.3f);
        } else {
            mob.playSound(SoundEvents.SCULK_CATALYST_BLOOM, 1.0f, 0.6f);
        }
    }

    public void tick(ServerLevel level) {
        ticks++;
        // Stand fully planted for the whole burst.
        mob.getNavigation().stop();
        if (style == Style.CROUCH) {
            mob.setZza(0.0f);
            mob.setXxa(0.0f);
            // Vertical velocity is kept so gravity still acts, while horizontal drift is cancelled
            // every tick.
            mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0);
            if (ticks % PARTICLE_INTERVAL == 0) {
                crouchParticles(level);
            }
            if (ticks % CROUCH_INFECT_INTERVAL == 0) {
                infectNearby(level);
            }
        } else {
            // Offsetting by one makes particles fire at ticks 1, 5, 9 and so on, so the sit burst
            // is visible immediately.
            if ((ticks - 1) % PARTICLE_INTERVAL == 0) {
                sitParticles(level);
            }
            if ((ticks - 1) % SIT_INFECT_INTERVAL == 0) {
                infectNearby(level);
            }
        }
        // Called every tick in both styles, after that tick's particle and infection effects.
        field.spread(level, mob.blockPosition());
    }

    /** True once the caster's spore area is exhausted — the session can wind down. */
    public boolean isExhausted() {
        // The field's finished flag is the only end condition the session itself has; both actions
        // check it in isFinished.
        return field.isFinished();
    }

    /**
     * Call once the session has finished naturally. In the crouch style, once
     * the field is exhausted, this may place a blight fern and may spawn an
     * overgrown mob near the caster.
     */
    public void finish(ServerLevel level) {
        // Sit sessions never spawn anything, and crouch sessions spawn only when the field
        // actually ran out.
        if (style == Style.CROUCH && isExhausted()) {
            trySpawnFern(level);
            trySpawnOvergrownMob(level);
        }
    }

    public static boolean onCorruptedGround(Mob mob) {
        // Tests the block directly below the mob's feet against the corrupted tag.
        return mob.level().getBlockState(mob.blockPosition().below()).is(ModTags.CORRUPTED);
    }

    /** The invader's standing session as a {@link SwarmSpreadGoal.Action}. */
    public static SwarmSpreadGoal.Action crouchAction(AbstractOvergrownInvaderEntity mob) {
        return new SwarmSpreadGoal.Action() {
            private SporeSpreadSession session;

            @Override
            public boolean shouldSkip() {
                // A mob already standing on corrupted ground skips the spread.
                return mob.onGround() && onCorruptedGround(mob);
            }

            @Override
            public boolean canStart() {
                // Action state 0 is required, so a crouch never starts over another action.
                return mob.getActionState() == 0
                        && mob.onGround() && !mob.isInWater();
            }

            @Override
            public void start(ServerLevel level) {
                // A new session each start resets the tick counter and the field.
                session = new SporeSpreadSession(mob, mob.sporeCorruptionRadius(), Style.CROUCH);
                mob.getNavigation().stop();
                mob.setActionState(3);
                session.begin(level);
            }

            @Override
            public void tick(ServerLevel level) {
                session.tick(level);
            }

            @Override
            public boolean isFinished() {
                return session == null || session.isExhausted() || mob.isInWater();
            }

            @Override
            public void stop(ServerLevel level, boolean completed) {
                // The state is reset only if it is still 3, so a state set by something else
                // meanwhile is not overwritten.
                if (mob.getActionState() == 3) {
                    mob.setActionState(0);
                }
                // An interrupted run (completed false) skips finish, so it never spawns a fern or
                // mob.
                if (completed && session != null) {
                    session.finish(level);
                }
                // Clearing the session makes isFinished report true until the next start.
                session = null;
            }
        };
    }

    /** The Shielder's sit-to-spread session as a {@link SwarmSpreadGoal.Action}. */
    public static SwarmSpreadGoal.Action sitAction(OvergrownShielderEntity mob) {
        return new SwarmSpreadGoal.Action() {
            private SporeSpreadSession session;

            @Override
            public boolean shouldSkip() {
                return mob.onGround() && onCorruptedGround(mob);
            }

            @Override
            public boolean canStart() {
                // The Shielder gates on isBusy instead of checking for action state 0.
                return !mob.isBusy() && mob.onGround() && !mob.isInWater();
            }

            @Override
            public void start(ServerLevel level) {
                mob.setActionState(5);
                mob.getNavigation().stop();
                session = new SporeSpreadSession(mob, mob.sporeCorruptionRadius(), Style.SIT);
                session.begin(level);
            }

            @Override
            public void tick(ServerLevel level) {
                session.tick(level);
            }

            @Override
            public boolean isFinished() {
                // Any change of action state away from 5, from whatever cause, ends the sit
                // session.
                return session == null || session.isExhausted()
                        || mob.getActionState() != 5;
            }

            @Override
            public void stop(ServerLevel level, boolean completed) {
                if (mob.getActionState() == 5) {
                    mob.setActionState(0);
                }
                if (completed && session != null) {
                    session.finish(level);
                }
                session = null;
            }
        };
    }

    // ── spread side-effects ──────────────────────────────────────────────────

    private void crouchParticles(ServerLevel level) {
        double x = mob.getX();
        double y = mob.getY() + 0.3;
        double z = mob.getZ();
        level.sendParticles(ModParticles.FINE_SPORE.get(), x, y, z,
                24, 0.9, 0.25, 0.9, 0.01);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z,
                4, 1.2, 0.4, 1.2, 0.0);
    }

    private void sitParticles(ServerLevel level) {
        // Mobs narrower than one block still get a horizontal particle spread of one.
        double r = Math.max(1.0, mob.getBbWidth());
        level.sendParticles(ModParticles.FINE_SPORE.get(),
                mob.getX(), mob.getY() + mob.getBbHeight() * 0.8, mob.getZ(),
                SIT_PARTICLES, r, 0.4, r, 0.01);
    }

    private void infectNearby(ServerLevel level) {
        // A configured radius of zero or less turns infection off entirely.
        double radius = OvergrownVegetationConfig.COMMON.invaderSporeInfectRadius.get();
        if (radius <= 0.0) {
            return;
        }
        // The box is the bounding box grown by the radius on every side, so targets in its corners
        // can be farther than the radius.
        AABB box = mob.getBoundingBox().inflate(radius);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
            if (AbstractOvergrownInvaderEntity.isSporeVictim(mob, target)) {
                SporeInfectionEffects.infect(target, 0);
            }
        }
    }

    private void trySpawnFern(ServerLevel level) {
        double chance = OvergrownVegetationConfig.COMMON.invaderFernSpawnChance.get();
        // nextDouble lies in [0, 1), so a chance of 0.25 passes about a quarter of the time and a
        // chance of 1.0 always passes.
        if (chance <= 0.0 || mob.getRandom().nextDouble() >= chance) {
            return;
        }

        BlockPos source = mob.blockPosition();
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                source.getX(), source.getZ());
        BlockPos ground = new BlockPos(source.getX(), groundY, source.getZ());
        // This skips placement when the surface is more than 4 blocks above or below the caster.
        // For example, a caster at y=60 under ground at y=80 gets nothing.
        if (Math.abs(groundY - source.getY()) > 4) {
            return;
        }
        BlightFernPlacement.spawn(level, ground, MobSpawnType.MOB_SUMMONED);
    }

    private void trySpawnOvergrownMob(ServerLevel level) {
        double chance = OvergrownVegetationConfig.COMMON.invaderMobSpawnChance.get();
        if (chance <= 0.0 || mob.getRandom().nextDouble() >= chance) {
            return;
        }

        int cap = OvergrownVegetationConfig.COMMON.invaderMobSpawnNearbyCap.get();
        AABB nearby = mob.getBoundingBox().inflate(NEARBY_RADIUS);
        int count = 0;
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, nearby)) {
            // Only living entities whose type maps to a MobGroup are counted. With a cap of 3, the
            // third one found aborts the spawn. With a cap of 0 or less, the first one found
            // aborts it.
            if (MobGroup.of(entity.getType()) != null && ++count >= cap) {
                return;
            }
        }

        List<EntityType<?>> candidates = new ArrayList<>();
        // The pool comes from the current phase, with GROUP_4 and aquatic types removed.
        for (EntityType<?> type : OvergrownBiomeSpawner.spawnPoolFor(PhaseData.get(level).getPhase())) {
            if (MobGroup.of(type) == MobGroup.GROUP_4) {
                continue;
            }
            if (OvergrownSpawnProfile.isAquatic(type)) {
                continue;
            }
            candidates.add(type);
        }
        if (candidates.isEmpty()) {
            return;
        }
        EntityType<?> chosen = candidates.get(mob.getRandom().nextInt(candidates.size()));

        BlockPos origin = mob.blockPosition();
        // nextInt(5) - 2 yields offsets from -2 to 2, so the spawn column lies in a 5 by 5 square
        // centred on the caster.
        int x = origin.getX() + mob.getRandom().nextInt(5) - 2;
        int z = origin.getZ() + mob.getRandom().nextInt(5) - 2;
        int groundY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(groundY - origin.getY()) > 4) {
            return;
        }
        BlockPos spawnPos = new BlockPos(x, groundY, z);
        // This rejects a spawn position the chosen type does not fit before any entity is created.
        if (!SpawnFit.fits(level, chosen, spawnPos)) {
            return;
        }
        Entity spawned = chosen.create(level, null, spawnPos, MobSpawnType.MOB_SUMMONED, false, false);
        if (spawned == null) {
            return;
        }
        // A created entity that fails the spawn check is discarded, so it never enters the world.
        if (!OvergrownSpawnCheck.accept(spawned, level)) {
            spawned.discard();
            return;
        }
        level.addFreshEntity(spawned);
    }
}
