/*
 * Goal in which the G1 lays a corrupted egg at its own block. ready() requires the server side and
 * a time past layReadyAt. It also requires the G1 to be on the ground and calm, a layable spot,
 * and fewer than LIMIT eggs nearby. The goal then runs three phases: a 40-tick windup with
 * swelling sounds, a 10-tick lay phase that places the egg on its first tick, and a 20-tick
 * recovery. Stopping schedules the next lay.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.block.CorruptedEggBlock;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModG1;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public class G1LayEggGoal extends G1TechniqueGoal {
    public static final int INTERVAL_MIN = 3600;

    public static final int INTERVAL_MAX = 6000;
    static final double CALM_RADIUS = 6.0;

    public static final int LIMIT      = 6;
    public static final int LIMIT_RADIUS = 16;
    static final int LIMIT_HEIGHT      = 4;
    /**
     * When the area is crowded, ready() pushes layReadyAt forward by this many ticks rather than
     * recounting eggs every check.
     */
    static final int RETRY             = 600;

    public G1LayEggGoal(DevelopedParasitized g1) {
        super(g1,
                new G1Move[]{G1Move.LAY_WINDUP, G1Move.LAY, G1Move.LAY_RECOVER},
                new int[]{ 40,                   10,        20 });
    }

    @Override
    protected boolean ready() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (sl.m_46467_() < mob.layReadyAt() || !mob.m_20096_() || !mob.calm(CALM_RADIUS)) return false;
        BlockPos pos = mob.m_20183_();
        if (!CorruptedEggBlock.canLayAt(sl, pos)) return false;
        // Worked example: six eggs within 16 blocks horizontally and 4 vertically meet LIMIT, so
        // laying is deferred by RETRY.
        if (CorruptedEggBlock.countAround(sl, pos, LIMIT_RADIUS, LIMIT_HEIGHT) >= LIMIT) {
            mob.setLayReadyAt(sl.m_46467_() + RETRY);
            return false;
        }
        return true;
    }

    /**
     * Pacing comes from layReadyAt and scheduleNextLay, not from the base class's aim or cooldown
     * values.
     */
    @Override protected int aimUntil() { return 0; }
    @Override protected int cooldown() { return 0; }

    @Override
    public void m_8041_() {
        super.m_8041_();
        // Runs on every stop, so the next lay is scheduled even when no egg was placed.
        mob.scheduleNextLay();
    }

    @Override
    protected void onTick(int phase, int t) {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;
        // Over a 40-tick windup, t % 12 == 6 matches at t = 6, 18 and 30, giving three swell
        // sounds.
        if (phase == 0 && t % 12 == 6) {
            sl.m_6263_(null, mob.m_20185_(), mob.m_20186_() + 0.3, mob.m_20189_(),
                    ModSounds.G1_SAC_SWELL.get(), SoundSource.HOSTILE, 0.5F, 0.8F);
        }
        if (phase == 1 && t == 1) {
            // The count and the sound happen only if layAt reports success.
            if (CorruptedEggBlock.layAt(sl, mob.m_20183_(), ModG1.CORRUPTED_EGG.get())) {
                mob.countEggLaid();
                sl.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        SoundEvents.f_12486_, SoundSource.HOSTILE, 0.8F, 0.6F);
            }
        }
    }
}
