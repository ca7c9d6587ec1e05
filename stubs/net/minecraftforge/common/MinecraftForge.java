// Stand-in for Forge 1.20.1's net.minecraftforge.common.MinecraftForge (plain host stand-in, not the real class).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: world, entity, tick, server and command events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
