/*
 * Lets the mob throw its m_146895_ entity, when that is an AbstractParasitizedMonster, at a target
 * 3.5 to 6.5 blocks away. ready checks the carried entity, visibility and range. onTick calls toss
 * on the second tick of the 10-tick TOSS move. toss calls m_8127_ on the thrown mob, places it
 * just above the thrower's head, launches it toward the target or along lockedYaw, and hands it
 * the target.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class G1TossGoal extends G1TechniqueGoal {

    static final double MIN_RANGE = 3.5;
    static final double MAX_RANGE = 6.5;
    static final double MAX_THROW = 6.0;
    static final double THROW_UP = 0.42;
    static final double AIR_TRAVEL = 7.8;
    static final int COOLDOWN = 100;

    public G1TossGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[]{G1Move.TOSS_WINDUP, G1Move.TOSS}, new int[]{3, 10});
    }

    @Override
    protected boolean ready() {
        if (!(mob.m_146895_() instanceof AbstractParasitizedMonster)) {
            return false;
        }
        if (target == null || !target.m_6084_() || !mob.m_6779_(target)
                || !mob.m_21574_().m_148306_(target)) {
            return false;
        }
        double distance = mob.m_20270_(target);
        return distance >= MIN_RANGE && distance <= MAX_RANGE;
    }

    @Override
    protected int aimUntil() {
        return 5;
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected void onTick(int index, int tick) {
        if (index == 1 && tick == 2) {
            toss();
        }
    }

    private void toss() {
        // Checked again because the carried entity may have changed since ready ran.
        if (!(mob.m_146895_() instanceof AbstractParasitizedMonster zombie)) {
            return;
        }
        LivingEntity throwAt = target;
        zombie.m_8127_();
        Vec3 out;
        double need;
        if (throwAt != null && throwAt.m_6084_()) {
            Vec3 there = throwAt.m_20182_().m_82546_(mob.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // Horizontal distance minus 0.6, clamped to 1 through 6. A target 5 blocks away gives
            // 4.4, and one that has backed off to 8 blocks gives 6.
            need = Mth.m_14008_(there.m_82553_() - 0.6, 1.0, MAX_THROW);
            out = there.m_82541_();
        } else {
            // With no live target, the throw goes straight along lockedYaw for a fixed 4 blocks.
            out = Vec3.m_82498_(0.0F, lockedYaw);
            need = 4.0;
        }
        // Horizontal speed spread over AIR_TRAVEL. A need of 4.4 gives about 0.564 per tick.
        double horizontal = need / AIR_TRAVEL;
        // Starts 0.6 blocks out along the throw direction, at the thrower's head height.
        zombie.m_6034_(mob.m_20185_() + out.f_82479_ * 0.6, mob.m_20186_() + mob.m_20206_(), mob.m_20189_() + out.f_82481_ * 0.6);
        zombie.m_20334_(out.f_82479_ * horizontal, THROW_UP, out.f_82481_ * horizontal);
        zombie.f_19864_ = true;
        // Turns the thrown mob to face its direction of flight.
        zombie.m_146922_((float) (Mth.m_14136_(out.f_82481_, out.f_82479_) * (180.0F / (float) Math.PI)) - 90.0F);
        // Skipped only when there is no target at all.
        if (throwAt != null) {
            zombie.m_6710_(throwAt);
            if (zombie instanceof DevelopedParasitized developed) {
                developed.setTossedAt(throwAt);
            }
        }
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                SoundEvents.f_12236_, SoundSource.HOSTILE, 0.6F, 0.5F);
        mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(),
                SoundEvents.f_11958_, SoundSource.HOSTILE, 0.5F, 1.3F);
    }
}
