// Stand-in for Forge 1.20.1's net.minecraftforge.event.entity.living.BabyEntitySpawnEvent (plain host stand-in, not the real class).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BabyEntitySpawnEvent extends Event {
    private final Mob parentA;
    private final Mob parentB;
    private final Player causedByPlayer;
    private AgeableMob child;

    /**
     * Takes the causing player as an argument; Forge works it out from the animal parents' love
     * cause.
     */
    public BabyEntitySpawnEvent(Mob parentA, Mob parentB, AgeableMob proposedChild, Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = proposedChild;
        this.causedByPlayer = causedByPlayer;
    }

    public Mob getParentA() {
        return parentA;
    }

    public AgeableMob getChild() {
        return child;
    }
}
