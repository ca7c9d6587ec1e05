/*
 * Ties one target to a holder mob. Each call to tick drags the target toward the holder, refreshes
 * a short effect and draws a particle line between them. The tether is cut when the holder or
 * target fails m_6084_, when the target passes m_213877_, when ticks exceed maxTicks, when the
 * distance exceeds breakDistance, or when the target hurts the holder. Once cut, every later tick
 * returns false. The constructor plays the attach sound at the target.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public final class G1Tether {

    /**
     * Inside this distance no pull is applied, so the target is not dragged into the holder.
     */
    static final double CLOSE_ENOUGH = 1.6;

    private final Mob holder;
    private final LivingEntity target;
    private final int maxTicks;
    private final double pull;
    private final int slowAmplifier;
    private final double breakDistance;
    private int ticks;
    private boolean cut;

    public G1Tether(Mob holder, LivingEntity target, int maxTicks, double pull,
                    int slowAmplifier, double breakDistance) {
        this.holder = holder;
        this.target = target;
        this.maxTicks = maxTicks;
        this.pull = pull;
        this.slowAmplifier = slowAmplifier;
        this.breakDistance = breakDistance;
        holder.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144086_, SoundSource.HOSTILE, 1.0F, 0.7F);
    }

    public LivingEntity target() {
        return target;
    }

    public boolean isCut() {
        return cut;
    }

    /**
     * Returns false once cut, including on the call that does the cutting.
     */
    public boolean tick() {
        if (cut) {
            return false;
        }
        ticks++;
        double distance = holder.m_20270_(target);
        // ticks is incremented before this check, so with maxTicks of 40 the tether holds for 40
        // calls and is cut on the 41st.
        if (ticks > maxTicks || !holder.m_6084_() || !target.m_6084_() || target.m_213877_()
                || distance > breakDistance) {
            cut(false);
            return false;
        }
        // A negative amplifier turns the effect off. Each effect lasts 6 ticks and is renewed on
        // every call.
        if (slowAmplifier >= 0) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 6, slowAmplifier, false, false), holder);
        }
        if (distance > CLOSE_ENOUGH) {
            // Direction to the holder with the vertical part removed, normalized and scaled by
            // pull. A holder due east yields (pull, 0, 0).
            Vec3 towards = holder.m_20182_().m_82546_(target.m_20182_())
                    .m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(pull);
            Vec3 motion = target.m_20184_();
            // Keeps 60% of the target's horizontal motion, adds the pull, and leaves vertical
            // motion alone. A still target with pull 0.12 ends up moving 0.12 per tick.
            target.m_20334_(motion.f_82479_ * 0.6 + towards.f_82479_, motion.f_82480_,
                    motion.f_82481_ * 0.6 + towards.f_82481_);
            target.f_19864_ = true;
        }
        if (ticks % 2 == 0 && holder.m_9236_() instanceof ServerLevel level) {
            Vec3 from = holder.m_20182_().m_82520_(0.0, holder.m_20206_() * 0.8, 0.0);
            Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.3, 0.0);
            // Three segments per block, with a minimum of 3. A 5-block gap gives 15 steps, and
            // since j runs from 1 to steps-1, 14 particles are drawn and the endpoints are
            // skipped.
            int steps = Math.max(3, (int) (from.m_82554_(to) * 3.0));
            BlockParticleOption root = new BlockParticleOption(ParticleTypes.f_123794_,
                    Blocks.f_50191_.m_49966_());
            for (int j = 1; j < steps; j++) {
                Vec3 point = from.m_165921_(to, (double) j / steps);
                level.m_8767_(root, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            }
        }
        return true;
    }

    /**
     * Only a hit from the tethered target itself snaps the tether.
     */
    public void onHolderHurtBy(LivingEntity attacker) {
        if (attacker == target) {
            cut(true);
        }
    }

    public void cut(boolean snapped) {
        if (cut) {
            return;
        }
        cut = true;
        // Only a snap is audible. Timeouts and range breaks cut silently.
        if (snapped) {
            holder.m_9236_().m_6263_(null, holder.m_20185_(), holder.m_20186_() + 1.0, holder.m_20189_(),
                    SoundEvents.f_144083_, SoundSource.HOSTILE, 1.0F, 0.8F);
        }
    }
}
