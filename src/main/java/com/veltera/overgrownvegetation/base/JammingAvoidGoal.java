/*
 * Reuses the parent's avoidance behaviour, but the lamp to flee from is the nearest active jamming
 * lamp within the configured lamp radius.
 */
package com.veltera.overgrownvegetation.base;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.RepellentAvoidGoal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

/**
 * 信号干扰灯的规避目标：沿用 {@link RepellentAvoidGoal}，只把附近灯源换成
 * {@link JammingLamps} 中激活的干扰灯（半径见 {@link com.veltera.overgrownvegetation.data.DefenseTable}）。
 */
public class JammingAvoidGoal extends RepellentAvoidGoal {

    private final PathfinderMob jammed;

    public JammingAvoidGoal(PathfinderMob jammed, double speed) {
        super(jammed, speed);
        this.jammed = jammed;
    }

    @Override
    @Nullable
    protected BlockPos lampNearby() {
        // Returns null when no registered lamp lies within the radius, which DesignData supplies
        // on every call.
        return JammingLamps.nearestActive(jammed.level(), jammed.position(),
                DesignData.defense().lampRadius());
    }
}
