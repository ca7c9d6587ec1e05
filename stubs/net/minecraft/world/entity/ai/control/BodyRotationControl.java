// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.BodyRotationControl (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class BodyRotationControl implements Control {
    private final Mob mob;

    public BodyRotationControl(Mob mob) { this.mob = mob; }
    public void clientTick() { m_8121_(); }
    public void m_8121_() { mob.f_20883_ = mob.getYRot(); }
}
