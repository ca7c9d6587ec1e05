// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntitySelector (plain host stand-in, not the real class).
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public final class EntitySelector {
    public static final Predicate<Entity> NO_SPECTATORS = e -> !e.isSpectator();
    public static final Predicate<Entity> NO_CREATIVE_OR_SPECTATOR = e -> !(e instanceof Player p && (p.isSpectator() || p.isCreative()));
    public static final Predicate<Entity> f_20406_ = NO_CREATIVE_OR_SPECTATOR;

    private EntitySelector() { }
    /** Entities that the given entity can push (not spectators, pushable, not riding together). */
    public static Predicate<Entity> pushableBy(Entity entity) {
        return e -> e != entity && NO_SPECTATORS.test(e) && e.isPushable() && !entity.isPassengerOfSameVehicle(e);
    }
    public static Predicate<Entity> m_20421_(Entity entity) { return pushableBy(entity); }
}
