// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/**
 * Minecraft overrides tick to swim with these turn limits and speed modifiers. This stub keeps the
 * plain walking tick, so the fields go unread.
 */
public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX, maxTurnY;
    private final float inWaterSpeedModifier, outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWater, float outside, boolean gravity) {
        super(mob); this.maxTurnX = maxTurnX; this.maxTurnY = maxTurnY; this.inWaterSpeedModifier = inWater; this.outsideWaterSpeedModifier = outside; this.applyGravity = gravity;
    }
}
