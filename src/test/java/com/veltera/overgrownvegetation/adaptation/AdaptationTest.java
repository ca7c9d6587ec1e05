/*
 * Builds a separate server on a fresh temporary world folder, with one overworld of the run's
 * dimension type, so kill-resistance data from other tests cannot leak in. It records kills with
 * the adaptation setting on, then one kill with it off, and checks that the learned resistance is
 * unchanged afterwards.
 */
package com.veltera.overgrownvegetation.adaptation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.difficulty.DifficultySetting;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

/** Kill-resistance bookkeeping of one world. */
class AdaptationTest {

    @Test
    void aKillWhileTheSettingIsOffKeepsWhatWasLearned() throws Exception {
        ServerLevel run = TestServer.overworld();
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("ov-run").resolve("world"));
        server.addLevel(new ServerLevel(server, new PrimaryLevelData(), Level.OVERWORLD, run.dimensionType(), null, 0L));
        // The about-to-start hooks must run before WorldDifficultyData or Adaptation read the
        // server's saved data.
        ServerLifecycleHooks.handleServerAboutToStart(server);
        try {
            EntityType<?> species = EntityType.PIGLIN_BRUTE;
            DamageSource cactus = server.overworld().damageSources().cactus();
            WorldDifficultyData.get(server).set(DifficultySetting.ADAPTATION, 1);
            // Five cactus kills of the same species, with the setting at 1, build up a resistance
            // above zero.
            for (int i = 0; i < 5; i++) Adaptation.recordKill(server, species, cactus);
            double learned = Adaptation.resistance(server, species, cactus);
            assertTrue(learned > 0.0);

            WorldDifficultyData.get(server).set(DifficultySetting.ADAPTATION, 0);
            // Recorded with the setting at 0; the resistance must not change because of it.
            Adaptation.recordKill(server, species, cactus);
            WorldDifficultyData.get(server).set(DifficultySetting.ADAPTATION, 1);
            // The setting is back at 1 so that resistance is read the same way as before; 1e-9
            // allows for floating-point noise.
            assertEquals(learned, Adaptation.resistance(server, species, cactus), 1e-9);
        } finally {
            // The stopped hooks run even when an assertion fails.
            ServerLifecycleHooks.handleServerStopped(server);
        }
    }
}
