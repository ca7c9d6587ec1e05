package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Milk spray. After a sac-swell wind-up, the G1 doses every living, non-plant-side entity
 * behind and beside it (within reach and unobstructed) with spores, strips their buffs, and
 * scatters milk puddles behind it.
 *
 * Triggers only when prey is within reach, off to the side or behind, and in sight.
 */
public class G1MilkSprayGoal extends G1TechniqueGoal {

    /** Reach at which prey triggers the spray. */
    static final double TRIGGER_RANGE = 6.0D;
    /** Prey must be at least this far off the G1's heading to trigger. */
    static final float SIDE_FROM_DEG = 60.0F;

    /** Horizontal reach of the spray. */
    static final double SPRAY_RADIUS = 3.0D;
    /** Targets closer than this to the locked heading (and not point-blank) are spared. */
    static final float SPRAY_FROM_DEG = 80.0F;
    /**
     * Spore amount added to each entity the spray reaches.
     */
    static final double DOSE = 200.0D;

    /** Puddles laid, and each one's lifetime (6 s). */
    public static final int PUDDLES = 6;
    /** Per-puddle radius range (blocks). */
    static final float PUDDLE_RADIUS_MIN = 0.8F, PUDDLE_RADIUS_MAX = 1.2F;
    /**
     * 120 ticks is 6 s at 20 ticks per second.
     */
    public static final int PUDDLE_TICKS = 120;

    static final int COOLDOWN_MIN = 240, COOLDOWN_MAX = 320;       // 12–16 s

    public G1MilkSprayGoal(DevelopedParasitized mob) {
        // Phases are indexed 0, 1, 2 in this order, and onTick's move argument uses the same
        // indices.
        super(mob,
                new G1Move[]{G1Move.MILK_WINDUP, G1Move.MILK, G1Move.MILK_RECOVER},
                new int[]{20, 10, 10});    // 1 s sac swell, 0.5 s spray, 0.5 s recover
    }

    /** Unsigned bearing ([0..180]) of the target off the given yaw; 0 = dead ahead. */
    private static float bearing(float g1Yaw, Vec3 self, Vec3 target) {
        // Converts the angle to degrees and subtracts 90 so it is measured like entity yaw. For
        // example, a target straight along +z (dx 0, dz 1) gives 90 − 90 = 0, which is dead ahead
        // for a yaw of 0.
        float toYaw = (float) (Mth.m_14136_(target.f_82481_ - self.f_82481_,
                target.f_82479_ - self.f_82479_) * Mth.RAD_TO_DEG);
        // Wrapping before taking the absolute value keeps the result within 0–180 even when the
        // raw difference passes ±180.
        return Math.abs(Mth.m_14177_(toYaw - 90F - g1Yaw));
    }

    /**
     * Prey test: alive and not plant-side; players only outside creative/spectator, other mobs
     * only if the spore tracker measures them.
     */
    private static boolean isPrey(LivingEntity e) {
        if (!(e.m_6084_()) || SporeExposureTracker.isPlantSide(e)) return false;
        return e instanceof Player p
                ? (!p.m_7500_() && !p.m_5833_())
                : SporeExposureTracker.isMeasuredMob(e);
    }

    @Override
    protected boolean ready() {
        // The query box is square, so its corners reach past TRIGGER_RANGE. The distance check
        // below trims candidates to a true radius.
        for (LivingEntity e : mob.m_9236_().m_45976_(
                LivingEntity.class, mob.m_20191_().m_82400_(TRIGGER_RANGE))) {
            if (e == mob || !isPrey(e)) continue;
            if (mob.m_20270_(e) > TRIGGER_RANGE) continue;
            // Prey less than 60° off the current heading does not trigger the spray.
            if (bearing(mob.f_20883_, mob.m_20182_(), e.m_20182_()) < SIDE_FROM_DEG) continue;
            if (!mob.m_21574_().m_148306_(e)) continue;   // must be in sight
            return true;
        }
        return false;
    }

    @Override
    protected int aimUntil() {
        return 0;  // no aiming phase
    }

    @Override
    public void m_8056_() {
        super.m_8056_();
        // Taken when the technique starts, so turning during the 1 s wind-up does not move where
        // the spray lands.
        lockedYaw = mob.f_20883_;  // heading the spray and puddles are laid out from
    }

    @Override
    protected int cooldown() {
        // The +1 makes 320 reachable, since nextInt's bound is exclusive. The result runs 240–320
        // inclusive.
        return COOLDOWN_MIN + mob.m_217043_().m_188503_(COOLDOWN_MAX - COOLDOWN_MIN + 1);
    }

    @Override
    protected void onTick(int move, int age) {
        // Dosing, puddles and particles happen only on the server.
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;

        // Ticks 3, 9 and 15 fall inside the 20-tick wind-up.
        if (move == 0 && (age == 3 || age == 9 || age == 15)) {
            // The sacs swell on three beats of the wind-up.
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 0.4D, mob.m_20189_(),
                    ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.7F, 0.55F);
            level.m_8767_(ParticleTypes.f_123764_, mob.m_20185_(),
                    mob.m_20186_() + 0.35D, mob.m_20189_(),
                    1, 0.2D, 0.05D, 0.2D, 0.0D);
        }

        // Fires on a single tick of the spray phase, so each spray happens once.
        if (move == 1 && age == 1) spray(level);
    }

    /** Doses the sprayed entities, lays the puddles, and plays the sound and vapour. */
    private void spray(ServerLevel level) {
        Vec3 mouth = mob.m_20182_().m_82520_(0D, mob.m_20206_() * 0.3D, 0D);
        for (LivingEntity hit : sprayed(level, mouth)) {
            G1MilkPuddle.stripBuffs(hit);      // cancel first
            G1SporeDose.add(hit, DOSE);        // then dose
        }

        RandomSource rng = mob.m_217043_();
        // Puddles scattered behind and to the sides (±100° around the rear), 0.6–2.7 blocks out.
        for (int i = 0; i < PUDDLES; i++) {
            float bearing = lockedYaw + 180F + (rng.m_188501_() * 2F - 1F) * 100F;
            // The square root spreads puddles evenly by area instead of bunching them near the
            // mob. For example, a roll of 0.25 gives 0.6 + 0.5 × 2.1 = 1.65 blocks.
            double reach = 0.6D + Math.sqrt(rng.m_188500_()) * 2.1D;
            G1MilkPuddle.spawn(level,
                    mob.m_20182_().m_82549_(Vec3.m_82498_(0F, bearing).m_82490_(reach)),
                    Mth.m_14179_(rng.m_188501_(), PUDDLE_RADIUS_MIN, PUDDLE_RADIUS_MAX),
                    PUDDLE_TICKS);
        }

        // Vapour jets fanned backwards and downwards from the mouth.
        for (int i = 0; i < 36; i++) {
            float bearing = lockedYaw + 180F + (rng.m_188501_() * 2F - 1F) * 100F;
            float arc = 10F + rng.m_188501_() * 25F;
            Vec3 dart = Vec3.m_82498_(arc, bearing).m_82490_(
                    Mth.m_14139_(rng.m_188500_(), 0.25D, 0.55D));
            // With a count of 0, the three offsets become the particle's motion, scaled by the
            // final argument. Every third jet, 12 of the 36, is a spore jet.
            level.m_8767_(i % 3 == 0 ? ModParticles.SPORE_JET.get() : ParticleTypes.f_123764_,
                    mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                    0, dart.f_82479_, dart.f_82480_, dart.f_82481_, 1D);
        }
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                SoundEvents.f_12441_, SoundSource.HOSTILE, 0.9F, 0.7F);
        level.m_6263_(null, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                SoundEvents.f_11917_, SoundSource.HOSTILE, 0.4F, 1.2F);
    }

    /**
     * Living, non-plant-side entities within reach that are point-blank or not ahead of the
     * locked heading, and that the spray reaches from the mouth without hitting a block.
     */
    private List<LivingEntity> sprayed(ServerLevel level, Vec3 mouth) {
        List<LivingEntity> out = new ArrayList<>();
        // The box reaches 4 blocks, beyond SPRAY_RADIUS, so wide entities whose edge is within
        // reach are still found.
        for (LivingEntity e : level.m_45976_(LivingEntity.class, mob.m_20191_().m_82400_(4D))) {
            // Unlike isPrey, this does not exclude creative or spectator players and does not
            // require a measured mob.
            if (e == mob || !e.m_6084_() || SporeExposureTracker.isPlantSide(e)) continue;
            double dx = e.m_20185_() - mob.m_20185_();
            double dz = e.m_20189_() - mob.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // For example, an entity 0.6 wide counts out to 3.3 blocks from the mob's centre.
            if (dist > SPRAY_RADIUS + e.m_20205_() * 0.5D) continue;  // measured to the entity's edge
            if (Math.abs(e.m_20186_() - mob.m_20186_()) > 2D) continue;
            // Entities ahead of the locked heading are spared, unless point-blank.
            if (dist > 0.5D && bearing(lockedYaw, mob.m_20182_(), e.m_20182_()) < SPRAY_FROM_DEG) continue;
            Vec3 chest = e.m_20182_().m_82520_(0D, e.m_20206_() * 0.5D, 0D);
            // Only block colliders stop the spray, and fluids are ignored.
            if (level.m_45547_(new ClipContext(mouth, chest,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, mob))
                    .m_6662_() == HitResult.Type.BLOCK) continue;
            out.add(e);
        }
        return out;
    }
}
