// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.sensing.Sensing (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Caches line-of-sight answers for one tick. */
public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) { this.mob = mob; }
    public void tick() { seen.clear(); unseen.clear(); }
    public boolean hasLineOfSight(Entity e) {
        int id = e.getId();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean sees = mob.hasLineOfSight(e);
        (sees ? seen : unseen).add(id);
        return sees;
    }
    public boolean m_148306_(Entity e) { return hasLineOfSight(e); }
}
