/*
 * A goal that, once its cooldown ends with no target or attacker, on the ground and with
 * navigation idle, passes a random 1-in-140 roll and a sunlight check. The mob is then held still
 * for 100–300 ticks. It heals 1 point every 40 ticks of that time. Basking sets action state 1;
 * stopping resets it to 0 and schedules a cooldown of 300–800 ticks.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.LightLayer;

/**
 * 肉食侵害体晒太阳 + 回血：白天无目标、未受攻击且站在地面时，偶尔在阳光下停下，
 * 静止不动并缓慢回血。
 */
public class SunbatheGoal extends Goal {

    private static final int MIN_BASK = 100;
    private static final int MAX_BASK = 300;
    private static final int MIN_COOLDOWN = 300;
    private static final int MAX_COOLDOWN = 800;
    /** 晒太阳回血节拍 */
    private static final int HEAL_INTERVAL = 40;

    private final AbstractOvergrownPredatorEntity mob;
    private int baskTicksLeft;
    private int nextBaskTime;

    public SunbatheGoal(AbstractOvergrownPredatorEntity mob) {
        this.mob = mob;
        // Claiming MOVE and JUMP keeps other goals using those flags from running while basking.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // nextBaskTime starts at 0, so a freshly created mob can bask immediately.
        if (this.mob.f_19797_ < this.nextBaskTime) return false;
        if (this.mob.getTarget() != null || this.mob.getLastHurtByMob() != null) return false;
        if (!this.mob.onGround() || !this.mob.getNavigation().isDone()) return false;
        // 随机节流：平均每 140 tick 才检查一次光照
        if (this.mob.getRandom().nextInt(140) != 0) return false;
        return isSunlit();
    }

    @Override
    public boolean canContinueToUse() {
        return this.baskTicksLeft > 0
                && this.mob.getTarget() == null
                && this.mob.getLastHurtByMob() == null
                && isSunlit();
    }

    @Override
    public void start() {
        // Gives 100 to 300 ticks inclusive.
        this.baskTicksLeft = MIN_BASK + this.mob.getRandom().nextInt(MAX_BASK - MIN_BASK + 1);
        this.mob.getNavigation().stop();
        this.mob.setActionState(1);
    }

    @Override
    public void stop() {
        this.mob.setActionState(0);
        // Gives a cooldown of 300 to 800 ticks inclusive, measured from whenever the goal ends,
        // including early interruption.
        this.nextBaskTime = this.mob.f_19797_ + MIN_COOLDOWN
                + this.mob.getRandom().nextInt(MAX_COOLDOWN - MIN_COOLDOWN + 1);
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        // 晒太阳定身：停止导航并清零水平速度
        this.mob.getNavigation().stop();
        this.mob.setDeltaMovement(0, this.mob.getDeltaMovement().y, 0);
        // Checked before the decrement; a 100-tick bask heals at counts 80 and 40, so 2 points in
        // total.
        if (this.baskTicksLeft % HEAL_INTERVAL == 0 && this.mob.getHealth() < this.mob.getMaxHealth()) {
            this.mob.heal(1.0f);
        }
        // At 0, canContinueToUse fails and the goal stops.
        this.baskTicksLeft--;
    }

    /** 白天、能看见天空且天空光照不低于 12。 */
    private boolean isSunlit() {
        if (!this.mob.level().isDay()) return false;
        BlockPos pos = this.mob.blockPosition();
        return this.mob.level().canSeeSky(pos)
                && this.mob.level().getBrightness(LightLayer.SKY, pos) >= 12;
    }
}
