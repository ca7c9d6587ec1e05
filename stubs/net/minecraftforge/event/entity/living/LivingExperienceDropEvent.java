// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.LivingExperienceDropEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingExperienceDropEvent extends LivingEvent {
    private final Player attackingPlayer;

    /**
     * The experience argument is ignored here, while Forge keeps and exposes it.
     */
    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int originalExperience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
    }

    public Player getAttackingPlayer() {
        return attackingPlayer;
    }
}
