// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.player.SleepingTimeCheckEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.player;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** Asked whether it is a time one may sleep: ALLOW / DENY decide, DEFAULT means only at night. */
public class SleepingTimeCheckEvent extends PlayerEvent {
    private final Optional<BlockPos> sleepingLocation;

    public SleepingTimeCheckEvent(Player player, Optional<BlockPos> sleepingLocation) {
        super(player);
        this.sleepingLocation = sleepingLocation;
    }
}
