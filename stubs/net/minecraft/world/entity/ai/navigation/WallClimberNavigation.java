// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.WallClimberNavigation (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WallClimberNavigation extends GroundPathNavigation {
    public WallClimberNavigation(Mob mob, Level level) { super(mob, level); }
}
