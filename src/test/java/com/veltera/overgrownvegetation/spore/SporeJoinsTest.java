/*
 * The tests check how the spore field works with the rest of the mod: a powered, filtered vent
 * takes spores out of the field and wears its filter, a player with Erosion set raises the reading
 * of its chunk, and PrevailingWind's gale obeys a forced value and changes smoothly across
 * midnight. Before any test, the static setup sets phase 3 by command and restarts the field
 * server on the shared overworld; after the last test, the teardown stops it. The vent and carrier
 * tests need that running field server. The wind tests only call PrevailingWind's static methods
 * and its forcedGale field, which they reset in finally.
 */
package com.veltera.overgrownvegetation.spore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModVent;
import com.veltera.overgrownvegetation.spore.field.PrevailingWind;
import com.veltera.overgrownvegetation.spore.field.SporeFieldServer;
import com.veltera.overgrownvegetation.survival.vent.AirFilters;
import com.veltera.overgrownvegetation.survival.vent.VentBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The spore field's joins: vents pull spores out of the air, carriers add their bonus, a forced gale of 0 holds, the gale ramps without a jump. */
class SporeJoinsTest {

    private static ServerLevel level;
    private static MinecraftServer server;

    /** The field server starts again on the kept overworld (the start's run stopped it) at phase 3. */
    @BeforeAll
    static void fieldRunning() throws Exception {
        level = TestServer.overworld();
        server = level.getServer();
        // The phase command runs before onServerStarted, so the field server starts on a world
        // that is already at phase 3.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "ov phase set 3");
        SporeFieldServer.onServerStarted(new ServerStartedEvent(server));
    }

    @AfterAll
    static void fieldStopped() {
        // Stops the field server that fieldRunning started, once the last test of the class has
        // finished.
        SporeFieldServer.onServerStopping(new ServerStoppingEvent(server));
    }

    @Test
    void aRunningVentPullsSporesAndItsFilterWears() throws Exception {
        BlockPos pos = new BlockPos(40, -58, 40);
        // Flag 3 updates the neighbours and sends the change to clients. The cast on the next line
        // expects the ventilator's block entity at this position.
        level.setBlock(pos, ModVent.VENTILATOR.get().defaultBlockState(), 3);
        VentBlockEntity vent = (VentBlockEntity) level.getBlockEntity(pos);
        vent.setFilter(new ItemStack(ModVent.AIR_FILTER.get()));
        // Gives ten times the energy one run needs, so the energy check cannot be what stops
        // tickOnce from running.
        vent.energyPort().receiveEnergy(VentBlockEntity.feNeeded() * 10, false);
        assertTrue(vent.tickOnce(), "the vent runs");
        SporeFieldServer.emitPoint(level, pos, 5.0);
        // Runs the field through one update interval from the design data, and expects exactly one
        // field run to be counted.
        assertEquals(1, SporeFieldServer.catchUpForTests(level, DesignData.sporeField().updateTicks()));
        // The run computes on the background thread; its result is applied on a later tick.
        for (int i = 0; i < 200 && AirFilters.used(vent.filter()) == 0; i++) {
            // Makes at most 200 passes, each a 5 ms sleep plus one server tick. The loop ends as
            // soon as the filter shows any use, so the background result gets about a second to
            // arrive.
            Thread.sleep(5);
            server.tickServer(() -> true);
        }
        assertTrue(AirFilters.used(vent.filter()) > 0, "the filter took the load of what the vent pulled");
    }

    @Test
    void aCarrierAddsItsBonusToTheReadingOfItsChunk() {
        BlockPos pos = new BlockPos(-72, -58, 24);
        // The reading is taken before the carrier exists, so it is the baseline without the
        // carrier's bonus.
        double before = SporeConcentration.reading(level, pos).percent();
        ServerPlayer carrier = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "carrier"));
        carrier.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(carrier);
        try {
            // Sets the carrier's Erosion to 50 after it has been added to the level.
            Erosion.set(carrier, 50.0F);
            // The carrier chunks are rebuilt every 20 server ticks.
            for (int i = 0; i < 20; i++) server.tickServer(() -> true);
            double after = SporeConcentration.reading(level, pos).percent();
            assertTrue(after > before, "reading " + before + " -> " + after);
        } finally {
            // Discarded in finally, so a failed assertion does not leave the fake player in the
            // shared overworld.
            carrier.discard();
        }
    }

    @Test
    void aForcedGaleOfZeroHoldsOnAStrongWindDay() {
        long seed = 42L;
        long day = 0;
        while (!PrevailingWind.isStrongDay(seed, day, PrevailingWind.Weather.CLEAR)) day++;
        // The sample time is 6000 ticks after the start of that day.
        long noon = day * PrevailingWind.DAY + 6000;
        PrevailingWind.Sample sample = new PrevailingWind.Sample();
        PrevailingWind.sample(seed, noon, PrevailingWind.Weather.CLEAR, sample);
        assertEquals(1.0, sample.gale, 1e-9, "a strong-wind day has its gale");
        // Forcing the gale to 0 must override the strong day's full gale at the same time and
        // seed.
        PrevailingWind.forcedGale = 0;
        try {
            PrevailingWind.sample(seed, noon, PrevailingWind.Weather.CLEAR, sample);
            assertEquals(0.0, sample.gale, 0.0);
        } finally {
            // Restored in finally, so the forced 0 does not leak into the other tests even when
            // the assertion fails.
            PrevailingWind.forcedGale = -1;
        }
    }

    @Test
    void theGaleDoesNotJumpAtMidnightBetweenDaysOfDifferentKind() {
        long seed = 42L;
        long day = 0;
        PrevailingWind.Weather clear = PrevailingWind.Weather.CLEAR;
        while (PrevailingWind.isStrongDay(seed, day, clear) == PrevailingWind.isStrongDay(seed, day + 1, clear)) day++;
        PrevailingWind.Sample before = new PrevailingWind.Sample(), after = new PrevailingWind.Sample();
        // Samples the last tick of that day and the first tick of the next. For day 3 these are 4
        // * DAY - 1 and 4 * DAY.
        PrevailingWind.sample(seed, (day + 1) * PrevailingWind.DAY - 1, clear, before);
        PrevailingWind.sample(seed, (day + 1) * PrevailingWind.DAY, clear, after);
        // The two samples, one tick apart, may differ by at most 0.01.
        assertEquals(after.gale, before.gale, 0.01, "the gale ramps for the coming day, day " + day);
    }
}
