package com.veltera.overgrownvegetation.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;

/** Move control that limits how fast a mob's facing can change, giving it visible turn weight. */
public class SlowTurnMoveControl extends MoveControl {

    private final float maxTurn;

    public SlowTurnMoveControl(Mob mob, float maxTurn) {
        super(mob);
        this.maxTurn = maxTurn;
    }

    @Override
    public void tick() {
        float before = this.mob.getYRot();
        super.tick();
        float desired = this.mob.getYRot();
        // This is the wrapped difference, so a turn from 170 to -170 is +20 degrees, not -340.
        float delta = Mth.degreesDifference(before, desired);
        float clamped = Mth.clamp(delta, -this.maxTurn, this.maxTurn);
        // The result is not re-wrapped; it may fall just outside [-180, 180].
        this.mob.setYRot(before + clamped);
    }
}
