/*
 * Makes a vine lash that ties the target to the mob with a G1Tether. ready needs a target 3 to 5
 * blocks away that passes the visibility checks, and no tether already on the mob. The moves last
 * 6, 4 and 10 ticks. onTick plays a low cue when the wind-up starts and calls lash on the last
 * tick of the lash move. lash checks the target again against a cone along lockedYaw, lets a
 * target that passes m_21254_ while facing the mob deflect the lash, and otherwise starts a
 * 40-tick tether.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class G1VineLashGoal extends G1TechniqueGoal {

    static final double MIN_RANGE = 3.0;
    static final double REACH = 5.0;
    static final float CONE_DEG = 25.0F;
    static final int HOLD_TICKS = 40;
    static final double PULL = 0.12;
    static final int SLOW_AMPLIFIER = 2;
    static final double BREAK_DISTANCE = 7.0;
    static final int COOLDOWN = 160;

    public G1VineLashGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[]{G1Move.VINE_WINDUP, G1Move.VINE_LASH, G1Move.VINE_RECOVER}, new int[]{6, 4, 10});
    }

    @Override
    protected boolean ready() {
        // Only one tether per mob at a time.
        if (target == null || !target.m_6084_() || !mob.m_6779_(target) || mob.tether() != null) {
            return false;
        }
        double distance = mob.m_20270_(target);
        return distance >= MIN_RANGE && distance <= REACH && mob.m_21574_().m_148306_(target);
    }

    @Override
    protected int aimUntil() {
        return 10;
    }

    @Override
    protected float turnRate() {
        return 18.0F;
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected void onTick(int index, int tick) {
        if (index == 0 && tick == 1) {
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.5, mob.m_20189_(),
                    ModSounds.G1_VINE_LASH.get(), SoundSource.HOSTILE, 1.0F, 0.6F);
        }
        if (index == 1 && tick == 4) {
            lash();
        }
    }

    private void lash() {
        LivingEntity caught = target;
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.5, mob.m_20189_(),
                ModSounds.G1_VINE_LASH.get(), SoundSource.HOSTILE, 1.0F, 1.2F);
        // The higher-pitched lash sound has already played, so misses are heard too.
        if (caught == null || !caught.m_6084_() || !inLine(caught)) {
            return;
        }
        // A target that passes m_21254_ while facing the mob gets a block sound and no tether.
        if (caught.m_21254_() && facing(caught)) {
            mob.m_9236_().m_6263_(null, caught.m_20185_(), caught.m_20186_() + 1.0, caught.m_20189_(),
                    SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
        mob.startTether(new G1Tether(mob, caught, HOLD_TICKS, PULL, SLOW_AMPLIFIER, BREAK_DISTANCE));
    }

    boolean inLine(LivingEntity entity) {
        // The 5.5 limit is half a block beyond REACH, so a target that stepped back during the
        // wind-up can still be caught. Squared distances avoid a square root.
        double dx = entity.m_20185_() - mob.m_20185_();
        double dz = entity.m_20189_() - mob.m_20189_();
        // horizontal reach of 5.5 blocks
        if (dx * dx + dz * dz > 30.25) {
            return false;
        }
        float toward = (float) (Mth.m_14136_(dz, dx) * (180.0F / (float) Math.PI)) - 90.0F;
        // Hits only within 25 degrees either side of lockedYaw, and only when the final visibility
        // check also passes.
        return Math.abs(Mth.m_14177_(toward - lockedYaw)) <= CONE_DEG && mob.m_21574_().m_148306_(entity);
    }

    private boolean facing(LivingEntity entity) {
        // Compares the flattened m_20252_ direction with the flattened direction to the mob. A
        // positive dot product, meaning less than 90 degrees apart, counts as facing.
        Vec3 toMob = entity.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0).m_82541_();
        Vec3 fromEntity = mob.m_20182_().m_82546_(entity.m_20182_()).m_82542_(1.0, 0.0, 1.0).m_82541_();
        return toMob.m_82526_(fromEntity) > 0.0;
    }
}
