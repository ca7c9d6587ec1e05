/*
 * Holds a LithopleuraEntity in place while it molts. The entity itself decides when it is ready
 * and advances the molt. Claiming move, jump and look blocks other goals that use those controls.
 * Leaving the ground or entering water ends the goal early, and stop then ends an unfinished molt.
 */
package com.veltera.overgrownvegetation.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * 蜕皮流程：就绪时原地停下蜕皮，过程由 {@link LithopleuraEntity} 自身推进。
 */
public class MoltGoal extends Goal {

    private final LithopleuraEntity critter;

    public MoltGoal(LithopleuraEntity critter) {
        this.critter = critter;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return critter.readyToMolt();
    }

    @Override
    public boolean canContinueToUse() {
        // Being knocked airborne or entering water ends the goal mid-molt. stop then calls
        // endMolt.
        return critter.isMolting() && critter.onGround() && !critter.isInWater();
    }

    @Override
    public void start() {
        critter.getNavigation().stop();
        critter.setDeltaMovement(Vec3.ZERO);
        critter.beginMolt();
    }

    @Override
    public void stop() {
        // The guard avoids calling endMolt when the molt already finished during advanceMolt.
        if (critter.isMolting()) {
            critter.endMolt();
        }
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every tick keeps the entity pinned and the molt advancing without skipped ticks.
        return true;
    }

    @Override
    public void tick() {
        critter.getNavigation().stop();
        // 只保留竖直速度，水平方向原地不动。
        critter.setDeltaMovement(0D, critter.getDeltaMovement().y, 0D);

        critter.advanceMolt();
    }
}
