/*
 * Casts a spore cloud through the G1TechniqueGoal stages, followed by a 600-tick cooldown. The
 * stages are a 20-tick windup, a 4-tick burst and a 12-tick recovery, 36 ticks in all. The cast
 * starts when a mist trigger token is taken, or when at least PREY_COUNT doseable players or
 * measured mobs stand within PREY_RADIUS. The windup's first tick plays a sound, and the burst's
 * first tick spawns a G1SporeCloud at the mob's position on the server.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.spore.SporeExposureTracker;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** 气雾：附近可受剂量的目标够多（或收到触发令牌）时，蓄力后散出一团孢子云。 */
public class G1SporeMistGoal extends G1TechniqueGoal {

    static final double PREY_RADIUS = 4.0;
    static final int PREY_COUNT = 2;

    /** 散云参数：半径、持续 tick、每秒剂量 */
    static final float RADIUS = 2.5f;
    static final int CLOUD_TICKS = 60;
    static final double DOSE_PER_SECOND = 100;

    // 云中减速的余留 tick
    static final int SLOW_LINGER = 40;

    static final int COOLDOWN = 600;

    private long scanAt;
    private boolean enough;

    public G1SporeMistGoal(DevelopedParasitized mob) {
        super(mob,
                new G1Move[]{G1Move.SPORE_WINDUP, G1Move.SPORE, G1Move.SPORE_RECOVER},
                new int[]{20, 4, 12});
    }

    /**
     * The base start check calls this only after its own conditions hold. So the trigger token is
     * taken only when the cast can start, and a taken token skips the scan entirely.
     */
    @Override
    protected boolean ready() {
        // 触发令牌优先，无条件起手
        if (mob.takeMistTrigger()) return true;
        long now = mob.m_9236_().m_46467_();
        // Between scans the last result is reused, so a true result can persist up to 9 ticks
        // after prey has left.
        if (now < scanAt) return enough;
        scanAt = now + 10;   // 每 10 tick 才扫描一次实体
        int n = 0;
        for (LivingEntity e : mob.m_9236_().m_45976_(LivingEntity.class,
                mob.m_20191_().m_82400_(PREY_RADIUS))) {
            if (e == mob || !e.m_6084_() || SporeExposureTracker.isPlantSide(e)) continue;
            if (!G1SporeDose.canDose(e)) continue;
            if (!(e instanceof Player) && !SporeExposureTracker.isMeasuredMob(e)) continue;
            // The search box is a cube, and this distance check trims it to PREY_RADIUS.
            if (mob.m_20270_(e) <= PREY_RADIUS) n++;
        }
        // With PREY_COUNT at 2, a single lone player is not enough.
        enough = n >= PREY_COUNT;
        return enough;
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    /** 蓄力首 tick 播放声效，喷发首 tick 生成孢子云 */
    @Override
    protected void onTick(int stage, int tick) {
        if (stage == 0 && tick == 1) {
            mob.m_9236_().m_6263_(null, mob.m_20185_(), mob.m_20186_() + 1.4, mob.m_20189_(),
                    SoundEvents.f_271283_,
                    SoundSource.HOSTILE, 0.9f, 0.5f);
        }
        if (stage == 1 && tick == 1 && mob.m_9236_() instanceof ServerLevel sl) {
            G1SporeCloud.spawn(sl, mob.m_20182_(), RADIUS, CLOUD_TICKS, DOSE_PER_SECOND,
                    0, SLOW_LINGER, false, mob);
        }
    }
}
