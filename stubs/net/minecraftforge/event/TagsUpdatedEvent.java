// Stand-in for Forge 1.20.1's net.minecraftforge.event.TagsUpdatedEvent (plain host stand-in, not the real class).
package net.minecraftforge.event;

import net.minecraft.core.RegistryAccess;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus after tags were (re)loaded. */
public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final RegistryAccess registryAccess;
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(RegistryAccess registryAccess, UpdateCause updateCause) {
        this.registryAccess = registryAccess;
        this.updateCause = updateCause;
    }
}
