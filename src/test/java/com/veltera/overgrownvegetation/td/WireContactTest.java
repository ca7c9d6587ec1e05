/*
 * Places a target block and barbed wire six blocks apart on x, force-starts a siege on the target,
 * and holds a tagged arbora in the wire. The server then ticks until the wire is gone or 400 ticks
 * have passed. The expected strike count from TdSiege sets the least number of ticks the cut may
 * take. In finally the arbora is removed, the siege is stopped and both blocks are cleared in the
 * shared overworld.
 */
package com.veltera.overgrownvegetation.td;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.raid.EventMobs;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Barbed wire under a live siege: an arbora of the event standing in it strikes it once a second until it is cut. */
class WireContactTest {

    @Test
    void aSiegeArboraCutsTheWireItStandsIn() throws Exception {
        ServerLevel level = TestServer.overworld();
        MinecraftServer server = level.getServer();
        BlockPos target = new BlockPos(30, -58, -168);
        BlockPos wire = new BlockPos(24, -58, -168);
        level.setBlock(target, ModBlocks.TARGET_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(wire, ModBlocks.BARBED_WIRE.get().defaultBlockState(), 3);
        // Starts the siege directly with 0.0 and AROUND. The event id read a few lines later comes
        // from this active siege.
        assertTrue(TdTicker.forceStart(level, target, 0.0D, TdDirection.AROUND), "the siege starts");
        Mob arbora = ModEntities.ARBORA.get().create(level);
        try {
            arbora.moveTo(wire.getX() + 0.5, wire.getY(), wire.getZ() + 0.5, 0.0F, 0.0F);
            arbora.setNoAi(true);
            // With no AI and no damage, the arbora neither walks off nor dies while it stands in
            // the wire.
            arbora.setInvulnerable(true);
            // Tags the arbora as a TD mob of the active event, which the siege start above
            // created.
            EventMobs.tag(arbora, EventMobs.Kind.TD, TdEvents.activeEventId(level));
            level.addFreshEntity(arbora);
            // The expected number of strikes comes from what the wire requires and the damage one
            // of the arbora's strikes deals.
            int strikes = (int) Math.ceil(TdSiege.required(level, wire, level.getBlockState(wire)) / TdSiege.wallDamage(arbora));
            int ticks = 0;
            while (level.getBlockState(wire).is(ModBlocks.BARBED_WIRE.get()) && ticks < 400) {
                // Puts the arbora back at the wire's centre before every tick, so it stays in
                // contact until the wire is cut.
                arbora.moveTo(wire.getX() + 0.5, wire.getY(), wire.getZ() + 0.5, 0.0F, 0.0F);
                server.tickServer(() -> true);
                ticks++;
            }
            assertFalse(level.getBlockState(wire).is(ModBlocks.BARBED_WIRE.get()), "the wire is cut");
            // One strike a second: the cut takes at least the cooldowns between the strikes.
            assertTrue(ticks > (strikes - 1) * 20, strikes + " strikes took " + ticks + " ticks");
        } finally {
            arbora.discard();
            TdTicker.forceStop(server);
            level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(wire, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
