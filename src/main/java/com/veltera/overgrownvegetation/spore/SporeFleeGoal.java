/*
 * Drives a mob away along the flee direction stored in its spore exposure attachment, for as long
 * as MobInfection says it should flee. The start check picks a destination and keeps it in target.
 * The start step then hands that destination either to a villager's brain as a walk target at half
 * speed, or to the mob's own navigation at full speed. The continue check asks shouldFlee again
 * and watches the walk-target memory or the navigation. The stop step clears target, so pickTarget
 * must run before the start step reads it.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.MobInfectionSpec;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.phys.Vec3;

/**
 * 胞子に触れた mob を逃走方向へ走らせる Goal。
 *
 * Villager は Brain の歩行目標（WalkTarget）として、それ以外は Navigation で直接移動させる。
 * 逃走先は {@link #pickTarget} 参照。
 */
public final class SporeFleeGoal extends Goal {

    private final PathfinderMob mob;
    /**
     * Written by the start check, read by the start step and reset to null on stop.
     */
    private Vec3 target;

    public SporeFleeGoal(PathfinderMob mob) {
        this.mob = mob;
        // MOVE is the only flag this goal declares.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // A random throttle: the check goes on only when a draw bounded by this.m_186073_(10)
        // lands on zero, so most calls return before any infection lookup.
        if (this.mob.m_217043_().m_188503_(this.m_186073_(10)) != 0) {
            return false;
        }
        if (!MobInfection.isFleer(this.mob)) return false;
        // 逃げるべき状態のときだけ逃げる
        if (!MobInfection.shouldFlee(this.mob, this.mob.m_9236_().m_46467_())) return false;

        this.target = this.pickTarget();
        return this.target != null;
    }

    @Override
    public boolean m_8045_() {
        if (!MobInfection.shouldFlee(this.mob, this.mob.m_9236_().m_46467_())) {
            return false;
        }
        if (this.mob instanceof Villager villager) {
            // For villagers the goal lasts while the brain still holds a walk-target memory, and
            // it ends as soon as that memory is gone, whatever removed it.
            return villager.m_6274_().m_21874_(MemoryModuleType.f_26370_);
        }
        return !this.mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        // Speed is read again on every start, so a mob infected since its last flee gets
        // infectedFleeSpeed here.
        final double speed = this.speed();
        if (this.mob instanceof Villager villager) {
            // 村人は Brain の歩行目標として逃走先を渡す
            villager.m_6274_().m_21879_(MemoryModuleType.f_26370_,
                    new WalkTarget(new BlockPosTracker(BlockPos.m_274446_(this.target)), (float) (speed * 0.5D), 1));
        } else {
            // Other mobs path to the exact target coordinates at the full flee speed, without the
            // halving applied to villagers.
            this.mob.m_21573_().m_26519_(this.target.f_82479_, this.target.f_82480_, this.target.f_82481_, speed);
        }
    }

    @Override
    public void m_8041_() {
        // 村人の歩行目標は Brain 側に任せ、それ以外は経路を止める
        if (!(this.mob instanceof Villager)) {
            this.mob.m_21573_().m_26573_();
        }
        // Clearing target means the next start always uses a freshly picked point.
        this.target = null;
    }

    /** 感染中は infectedFleeSpeed、それ以外は fleeSpeed */
    private double speed() {
        final MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        return MobInfection.isInfected(this.mob) ? spec.infectedFleeSpeed() : spec.fleeSpeed();
    }

    /**
     * 逃走先の決定。
     * <ol>
     *   <li>逃走方向 {@code fleeX/Z} へ、非感染なら {@code fleeDistance}、感染中なら {@code infectedStepDistance} マス先の点</li>
     *   <li>感染中で {@code wobbleDegrees} が正なら、その方向をランダムに左右へずらす</li>
     *   <li>{@code DefaultRandomPos.m_148412_} でその方向の歩ける点を探し、見つからなければ目標点をそのまま使う</li>
     * </ol>
     */
    private Vec3 pickTarget() {
        final SporeExposure ex = OvAttach.getData(this.mob, ModAttachments.SPORE_EXPOSURE);
        final MobInfectionSpec spec = DesignData.sporeField().mobInfection();
        // Distance here depends on the attachment's infected flag, while speed() asks
        // MobInfection.isInfected, so the two are decided separately.
        final boolean infected = ex.infected;
        final int steps = infected ? spec.infectedStepDistance() : spec.fleeDistance();

        double dx = ex.fleeX;
        double dz = ex.fleeZ;

        if (infected && spec.wobbleDegrees() > 0.0D) {
            // Gives a uniform angle in [-wobbleDegrees, +wobbleDegrees). For example,
            // wobbleDegrees 20 with a draw of 0.75 gives (1.5 - 1) * 20 = 10 degrees.
            final double deg = (this.mob.m_217043_().m_188500_() * 2.0D - 1.0D) * spec.wobbleDegrees();
            final double rad = Math.toRadians(deg);
            final double c = Math.cos(rad);
            final double s = Math.sin(rad);
            // A 2D rotation of (dx, dz) by rad. Rotating (1, 0) by 10 degrees gives about (0.985,
            // 0.174) and keeps the vector length.
            final double rx = dx * c - dz * s;
            final double rz = dx * s + dz * c;
            dx = rx;
            dz = rz;
        }

        // The offset is horizontal only, and its length in blocks is steps times the length of
        // (fleeX, fleeZ).
        final Vec3 objective = this.mob.m_20182_().m_82520_(dx * steps, 0.0D, dz * steps);
        // 探索する方向の広がり。感染中は狭める
        final double spread = infected ? 0.5235987755982988D : 1.0471975511965976D; // 30° or 60°
        final Vec3 wanted = DefaultRandomPos.m_148412_(this.mob, steps, 7, objective, spread);

        // The fallback objective is returned as is, with no walkability check.
        return wanted != null ? wanted : objective;
    }
}
