// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.player.AdvancementEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.Advancement;
import net.minecraft.world.entity.player.Player;

public class AdvancementEvent extends PlayerEvent {
    private final Advancement advancement;

    public AdvancementEvent(Player player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }

    /** Posted when a player completes an advancement. */
    public static class AdvancementEarnEvent extends AdvancementEvent {
        public AdvancementEarnEvent(Player player, Advancement earned) {
            super(player, earned);
        }
    }
}
