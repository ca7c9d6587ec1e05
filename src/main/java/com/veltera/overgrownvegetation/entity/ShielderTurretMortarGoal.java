package com.veltera.overgrownvegetation.entity;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.defense.GunTurrets;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The mortar volley of {@link ShielderMortarGoal}, aimed at the nearest working gun turret
 * within the configured detect range instead of the shielder's target. It never yields to the
 * charge.
 */
public class ShielderTurretMortarGoal extends ShielderMortarGoal {

    /**
     * Keeps its own reference to the shielder for the turret lookups.
     */
    private final OvergrownShielderEntity shielder;
    @Nullable
    private BlockPos turret;

    public ShielderTurretMortarGoal(OvergrownShielderEntity shielder) {
        super(shielder);
        this.shielder = shielder;
    }

    @Override
    protected boolean acquireTarget() {
        double range = DesignData.defense().turretShielderDetectRange();
        // Null when no working turret is within range, and then no volley starts.
        this.turret = GunTurrets.nearestWorking(this.shielder.level(), this.shielder.position(), range);
        return this.turret != null;
    }

    @Override
    protected boolean targetStillValid() {
        // The turret must still be working on every check, or the volley stops.
        return this.turret != null && GunTurrets.isWorking(this.shielder.level(), this.turret);
    }

    @Override
    protected void forgetTarget() {
        this.turret = null;
    }

    @Override
    protected Vec3 aimBase(int timeAlong) {
        // A turret doesn't move: no lead, no scatter.
        return this.turret != null ? Vec3.atCenterOf(this.turret) : this.shielder.position();
    }

    @Override
    protected boolean prefersCharge() {
        // Turret volleys never give way to the charge.
        return false;
    }

    @Override
    protected void lookAtTarget() {
        if (this.turret != null) {
            Vec3 center = Vec3.atCenterOf(this.turret);
            // Looks at the block centre, the same point the shells aim at.
            this.shielder.getLookControl().setLookAt(center.x, center.y, center.z, 30.0f, 20.0f);
        }
    }
}
