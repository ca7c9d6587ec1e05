/*
 * Releases a smaller spore cloud in place through G1TechniqueGoal: a 1-tick rise, then a 10-tick
 * burst, then a 120-tick cooldown. It starts on a taken puff trigger token, or once the mob's
 * current latch has lasted LATCH_TRIGGER ticks. It may begin while standing, latched or squeezing
 * under.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** 喷孢：收到触发令牌或黏附满一定 tick 后，原地散出一团孢子云。 */
public class G1SporePuffGoal extends G1TechniqueGoal {

    /** 黏附持续多少 tick 后触发 */
    static final int LATCH_TRIGGER = 30;

    static final float RADIUS = 2.0f;
    static final int CLOUD_TICKS = 60;
    static final double DOSE_PER_SECOND = 100;

    static final int COOLDOWN = 120;

    public G1SporePuffGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[]{G1Move.SPORE_PUFF_WINDUP, G1Move.SPORE_PUFF},
                new int[]{1, 10});
    }

    @Override
    protected boolean ready() {
        G1Latch l = mob.latch();
        // The token is taken first, and when it is present the latch is not checked. A null latch
        // counts as not ready.
        return mob.takePuffTrigger() || (l != null && l.ticks() >= LATCH_TRIGGER);
    }

    @Override
    protected boolean canStartFrom(int action) {
        // 站位、黏附、钻下动作中均可起手
        return action == 0 || action == G1Move.LATCH.id() || action == G1Move.SQUEEZE_UNDER.id();
    }

    @Override
    protected boolean lockFacing() {
        return false;   // 云无方向
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    /** 抬身首 tick 播放声效，喷发首 tick 生成孢子云 */
    @Override
    protected void onTick(int stage, int tick) {
        // The rise stage is one tick long, so the sound plays and the stage advances on the same
        // tick. The cloud appears on the next tick.
        if (stage == 0 && tick == 1) {
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 0.8, mob.m_20189_(),
                    SoundEvents.f_12291_,
                    SoundSource.HOSTILE, 0.8f, 0.7f);
        }
        if (stage == 1 && tick == 1 && mob.m_9236_() instanceof ServerLevel sl) {
            G1SporeCloud.spawn(sl, mob.m_20182_(), RADIUS, CLOUD_TICKS, DOSE_PER_SECOND,
                    -1, 0, true, mob);
        }
    }
}
