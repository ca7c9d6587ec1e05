// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.dimension.end.EndDragonFight (plain host stand-in, not the real class).
package net.minecraft.world.level.dimension.end;

/** The state of the fight with the dragon. */
public class EndDragonFight {
    private boolean previouslyKilled;

    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }
    public boolean m_64099_() { return hasPreviouslyKilledDragon(); }
}
