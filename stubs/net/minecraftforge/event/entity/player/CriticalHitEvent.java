// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.player.CriticalHitEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Asked on each player attack: ALLOW makes it critical, DENY stops it, DEFAULT keeps vanilla's answer. */
public class CriticalHitEvent extends PlayerEvent {
    private float damageModifier;
    private final Entity target;
    private final boolean vanillaCritical;

    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.damageModifier = damageModifier;
        this.vanillaCritical = vanillaCritical;
    }

    public Entity getTarget() {
        return target;
    }

    public void setDamageModifier(float mod) {
        this.damageModifier = mod;
    }

    public boolean isVanillaCritical() {
        return vanillaCritical;
    }
}
