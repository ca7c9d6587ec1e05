/*
 * Makes a short-range spore puff. ready accepts a target only when it passes the visibility
 * checks, is 1.8 to 3.2 blocks away, and lies within 45 degrees of the mob's facing. The three
 * moves last 4, 8 and 12 ticks. onTick plays a voice cue on the second wind-up tick and fires
 * G1SporeCone.puff on the first tick of the puff move.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.voice.G1Voice;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class G1ThroatPuffGoal extends G1TechniqueGoal {

    static final double MIN_RANGE = 1.8;
    static final double MAX_RANGE = 3.2;
    static final float FRONT_DEG = 45.0F;
    static final double LENGTH = 3.0;
    static final double HALF_ANGLE = 30.0;
    static final double DOSE = 250.0;
    static final double DEPOSIT = 0.005;
    static final int COOLDOWN = 160;

    public G1ThroatPuffGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[]{G1Move.PUFF_WINDUP, G1Move.PUFF, G1Move.PUFF_RECOVER}, new int[]{4, 8, 12});
    }

    @Override
    protected boolean ready() {
        if (target == null || !target.m_6084_() || !mob.m_6779_(target) || !mob.m_21574_().m_148306_(target)) {
            return false;
        }
        double distance = mob.m_20270_(target);
        if (distance < MIN_RANGE || distance > MAX_RANGE) {
            return false;
        }
        // Bearing to the target in degrees, offset by 90 so it can be compared with the mob's
        // m_146908_ value.
        float toward = (float) (Mth.m_14136_(target.m_20189_() - mob.m_20189_(),
                target.m_20185_() - mob.m_20185_()) * (180.0F / (float) Math.PI)) - 90.0F;
        return Math.abs(Mth.m_14177_(toward - mob.m_146908_())) <= FRONT_DEG;
    }

    @Override
    protected int aimUntil() {
        return 5;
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
        if (index == 0 && tick == 2 && mob.m_9236_() instanceof ServerLevel) {
            G1Voice.playAt((ServerLevel) mob.m_9236_(), mob.m_20185_(), mob.m_20186_() + 0.6,
                    mob.m_20189_(), mob.species(), SoundEvents.f_12235_, 0.5F, 0.45F);
        }
        if (index == 1 && tick == 1 && mob.m_9236_() instanceof ServerLevel) {
            // The cone is aimed along lockedYaw, not the mob's live yaw. Its length is 3 blocks,
            // its half angle is 30 degrees, and it carries DOSE and DEPOSIT.
            G1SporeCone.puff((ServerLevel) mob.m_9236_(), mob, lockedYaw, LENGTH, HALF_ANGLE, DOSE, DEPOSIT);
        }
    }
}
