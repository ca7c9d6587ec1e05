package com.veltera.overgrownvegetation.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

/** Rotates a standing mob's body toward its facing at a capped rate, so it turns with visible weight. */
public class SlowBodyRotationControl extends BodyRotationControl {

    private final Mob mob;
    private final float maxStep;

    public SlowBodyRotationControl(Mob mob, float maxStep) {
        super(mob);
        this.mob = mob;
        this.maxStep = maxStep;
    }

    @Override
    public void clientTick() {
        if (isMoving()) {
            // Walking: the shared control already follows the direction of travel.
            super.clientTick();
            return;
        }
        // Standing still: let the shared control run, then cap how far the body turned this tick.
        float bodyYaw = this.mob.f_20883_;
        super.clientTick();
        float delta = Mth.degreesDifference(bodyYaw, this.mob.f_20883_);
        // The clamp is on the wrapped difference. With maxStep 5, a 40-degree turn advances 5
        // degrees this tick.
        float bodyYawAfter = bodyYaw + Mth.clamp(delta, -this.maxStep, this.maxStep);
        this.mob.f_20883_ = bodyYawAfter;
        // Head yaw is set to the capped body yaw so facing and body stay together.
        this.mob.setYRot(bodyYawAfter);
    }

    private boolean isMoving() {
        double dx = this.mob.getX() - this.mob.f_19854_;
        double dz = this.mob.getZ() - this.mob.f_19856_;
        // The threshold is 0.0005 squared: any horizontal movement above 0.0005 blocks per tick
        // counts as walking.
        return dx * dx + dz * dz > 2.5000003E-7D;
    }
}
