// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.JumpControl (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    private final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) { this.mob = mob; }
    public void jump() { m_24901_(); }
    public void m_24901_() { this.jump = true; }
    public void tick() { mob.setJumping(jump); jump = false; }
}
