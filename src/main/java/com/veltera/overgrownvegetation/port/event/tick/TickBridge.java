/*
 * Registers four listeners on the Forge event bus. Each one turns a phase-tagged tick event into a
 * Pre or Post event and posts it on the same bus, so subscribers choose a phase by event class
 * instead of by testing the phase field. Calling init twice registers duplicate listeners and
 * posts every split event twice.
 */
package com.veltera.overgrownvegetation.port.event.tick;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Bridge that splits Forge's single {@code TickEvent} (which carries a {@code phase} field) into separate
 * {@code Pre}/{@code Post} tick event classes, re-posted on the same bus at {@code NORMAL} priority.
 */
public final class TickBridge {
    private TickBridge() {}

    public static void init() {
        IEventBus bus = MinecraftForge.EVENT_BUS;
        // The false argument makes these listeners skip cancelled tick events. e::haveTime is
        // bound rather than called, so hasTime asks the original event when queried.
        bus.addListener(EventPriority.NORMAL, false, TickEvent.ServerTickEvent.class,
                e -> bus.post(e.phase == TickEvent.Phase.START
                        ? new ServerTickEvent.Pre(e.getServer(), e::haveTime)
                        : new ServerTickEvent.Post(e.getServer(), e::haveTime)));
        bus.addListener(EventPriority.NORMAL, false, TickEvent.LevelTickEvent.class,
                e -> bus.post(e.phase == TickEvent.Phase.START
                        ? new LevelTickEvent.Pre(e.level, e::haveTime)
                        : new LevelTickEvent.Post(e.level, e::haveTime)));
        bus.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class,
                e -> bus.post(e.phase == TickEvent.Phase.START
                        ? new PlayerTickEvent.Pre(e.player)
                        : new PlayerTickEvent.Post(e.player)));
        // The client tick forwards only the phase, so any phase other than START yields Post.
        bus.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class,
                e -> bus.post(e.phase == TickEvent.Phase.START
                        ? new ClientTickEvent.Pre()
                        : new ClientTickEvent.Post()));
    }
}
