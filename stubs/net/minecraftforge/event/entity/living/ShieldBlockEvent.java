// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.ShieldBlockEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** Posted when a shield blocks damage; cancelling lets the damage through. */
@Cancelable
public class ShieldBlockEvent extends LivingEvent {
    private float dmgBlocked;

    public ShieldBlockEvent(LivingEntity blocker, DamageSource source, float blocked) {
        super(blocker);
        this.dmgBlocked = blocked;
    }

    public float getBlockedDamage() {
        return dmgBlocked;
    }

    public void setBlockedDamage(float blocked) {
        this.dmgBlocked = blocked;
    }
}
