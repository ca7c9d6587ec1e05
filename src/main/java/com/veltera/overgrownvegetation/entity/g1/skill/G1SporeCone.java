package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.registry.ModParticles;
import com.veltera.overgrownvegetation.registry.ModSounds;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Skill 2 ("Chemical Spray") - NOT a cloud. An instantaneous cone puff built
 * from the same palette as Skill 1: a brief fan of fast spark motes + one
 * dense motion puff.
 *
 * <p>Everyone in the cone with a clear line from the caster takes
 * {@link G1SporeDose}; optionally an amount is deposited into the spore field
 * at the tip of the cone.
 */
public final class G1SporeCone {

    private G1SporeCone() {}

    /**
     * @param length cone range in blocks
     * @param through cone half-angle in degrees
     * @param dose dose applied to each living target caught in the cone
     * @param field amount deposited into the spore field at the cone tip (0 = none)
     * @return the targets that were dosed
     */
    public static List<LivingEntity> puff(ServerLevel level, LivingEntity caster, float yaw,
                                          double length, double through, double dose, double field) {
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.55, 0);
        // Built from yaw alone, so forward is horizontal and the cone ignores the caster's pitch.
        Vec3 forward = Vec3.m_82498_(0, yaw);
        // Compared against a dot product later: a 45 deg half-angle gives about 0.707.
        double breadthCos = Math.cos(Math.toRadians(through));

        List<LivingEntity> hit = new ArrayList<>();
        // A cube of half-size length + 1 gathers candidates; the tests below trim it.
        AABB box = new AABB(origin, origin).m_82400_(length + 1);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, box)) {
            if (target == caster || SporeExposureTracker.isPlantSide(target) || !target.m_6084_()) continue;
            Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(origin);
            Vec3 flat = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_);
            double flatDist = flat.m_82553_();
            // Half the target's width is added, so a wide mob whose centre is just past length
            // still counts.
            if (flatDist > length + target.m_20205_() * 0.5) continue;
            // Vertical reach is a plain limit and is not part of the cone angle.
            if (Math.abs(toTarget.f_82480_) > length) continue;
            // Cone test by bearing; targets within 0.3 blocks horizontally
            // always count as "in front".
            if (flatDist > 0.3 && flat.m_82541_().m_82526_(forward) < breadthCos) continue;
            // Blocks between the origin and the target's mid-height stop the dose; fluids do not.
            if (level.m_45547_(new ClipContext(origin, origin.m_82549_(toTarget),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster))
                    .m_6662_() == HitResult.Type.BLOCK) continue;
            hit.add(target);
            // The target stays in hit even if the dose is refused.
            G1SporeDose.add(target, dose);
        }
        if (field > 0) {
            // Deposit at the cone tip, full length ahead of the caster.
            SporeFieldServer.depositPoint(level, BlockPos.m_274446_(origin.m_82549_(forward.m_82490_(length))), field);
        }

        // Effect mirrors Skill 1's palette: motes and puff only.
        RandomSource random = level.f_46441_;
        // Particle count scales with length: a 3-block cone gives 90.
        int jets = (int) Math.round(30 * length);
        for (int i = 0; i < jets; i++) {
            float yawJitter = yaw + (float) ((random.m_188500_() * 2 - 1) * through);
            // Pitch jitter ranges from -6 to 14 deg.
            Vec3 dir = Vec3.m_82498_((float) ((random.m_188500_() - 0.3) * 20f), yawJitter);
            // Speed 0.12 to 0.32, scaled by length / 3, so a 3-block cone uses it unscaled.
            double speed = Mth.m_14139_(random.m_188500_(), 0.12, 0.32) * length / 3.0;
            level.m_8767_(ModParticles.SPORE_JET.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_,
                    // count=0 carries a direction: this is exact velocity,
                    // not spread.
                    0, dir.f_82479_ * speed, dir.f_82480_ * speed + 0.01, dir.f_82481_ * speed, 1.0);
        }
        level.m_8767_(ModParticles.SPORE_BURST_CLOUD.get(),
                origin.f_82479_ + forward.f_82479_ * length * 0.6, origin.f_82480_,
                origin.f_82481_ + forward.f_82481_ * length * 0.6,
                4, length * 0.2, 0.2, length * 0.2, 0.01);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                SoundEvents.f_12441_, SoundSource.HOSTILE, 0.9f, 0.55f);
        level.m_6263_(null, origin.f_82479_, origin.f_82480_, origin.f_82481_,
                ModSounds.G1_SAC_LUMP_HIT.get(), SoundSource.HOSTILE, 0.7f, 0.6f);
        return hit;
    }
}
