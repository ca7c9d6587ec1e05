// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raid (plain host stand-in, not the real class).
package net.minecraft.world.entity.raid;

/** A village raid (the stand-in starts none). */
public class Raid {
    private final int id;
    public Raid(int id) { this.id = id; }
    public int getId() { return id; }
}
