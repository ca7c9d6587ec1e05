// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.TemptGoal (plain host stand-in, not the real class).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Ingredient;

/** Follows a nearby player holding a tempting item. */
public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private final Ingredient items;
    /**
     * Never read here; in Minecraft a set flag ends the goal when a near player moves or turns
     * suddenly.
     */
    private final boolean canScare;
    protected Player player;

    public TemptGoal(PathfinderMob mob, double speed, Ingredient items, boolean canScare) {
        this.mob = mob; this.speedModifier = speed; this.items = items; this.canScare = canScare; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean m_8036_() {
        player = null; double best = 100.0;
        for (Player p : mob.level().getEntitiesOfClass(Player.class, mob.getBoundingBox().inflate(10.0), p -> !p.isSpectator()
            && (items.test(p.getMainHandItem()) || items.test(p.getOffhandItem())))) {
            double d = mob.distanceToSqr(p);
            if (d < best) { best = d; player = p; }
        }
        return player != null;
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    /**
     * Minecraft also blocks a restart for reducedTickDelay(100) ticks after stopping.
     */
    @Override public void m_8041_() { player = null; mob.getNavigation().stop(); }
    @Override public void m_8037_() {
        mob.getLookControl().setLookAt(player, mob.getMaxHeadYRot() + 20, mob.getMaxHeadXRot());
        if (mob.distanceToSqr(player) < 6.25) mob.getNavigation().stop(); else mob.getNavigation().moveTo(player, speedModifier);
    }
}
