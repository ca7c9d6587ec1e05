/*
 * Adds a pig to the overworld and registers two listeners on the Forge bus that record only this
 * pig's pre and post tick events. It then ticks the pig once and expects exactly pre followed by
 * post, which shows both events are posted around the tick in that order.
 */
package com.veltera.overgrownvegetation.port;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** The start applies the mod's mixins: port's ServerLevel mixin posts EntityTickEvent around a mob's tick. */
class EntityTickEventTest {

    @Test
    void aTickingMobGetsPreAndPost() throws Exception {
        ServerLevel level = TestServer.overworld();
        Pig pig = EntityType.PIG.create(level);
        // The pig stands at world x and z 0.5, one block above the spawn height.
        pig.moveTo(0.5, level.getSharedSpawnPos().getY() + 1, 0.5);
        level.addFreshEntity(pig);
        List<String> seen = new ArrayList<>();
        // Other entities tick on the same bus, so each listener checks identity against this pig.
        MinecraftForge.EVENT_BUS.addListener((EntityTickEvent.Pre e) -> { if (e.getEntity() == pig) seen.add("pre"); });
        MinecraftForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> { if (e.getEntity() == pig) seen.add("post"); });
        // Ticking the pig directly runs one tick without ticking the server.
        level.tickNonPassenger(pig);
        // A missing event, a doubled event or a reversed order all fail this equality.
        assertEquals(List.of("pre", "post"), seen);
    }
}
