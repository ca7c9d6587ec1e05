/*
 * Fills a client chunk with the climax biome ENGULFED_CRYSTAL and puts a local player inside it.
 * It then posts three fog-colour events so the corruption atmosphere can ease its climax share in,
 * and checks that CorruptionAtmosphere.climaxSkyDarken returns less than the level's own sky
 * darkening.
 */
package com.veltera.overgrownvegetation.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.veltera.overgrownvegetation.TestServer;
import com.veltera.overgrownvegetation.registry.ModBiomes;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** In a climax biome the sky the eclipse mixin hands on is darker than the level's own. */
class CorruptionAtmosphereClimaxSkyTest {

    @Test
    void aClimaxBiomeDarkensTheSky() throws Exception {
        ClientSubscribersTest.joinTheClient();
        ServerLevel overworld = TestServer.overworld();
        // The biome holder is taken from the server's registries, since the client level here has
        // none of its own filled in.
        Holder<Biome> climax = overworld.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(ModBiomes.ENGULFED_CRYSTAL);
        Minecraft mc = new Minecraft();
        ClientLevel level = new ClientLevel(new ClientLevel.ClientLevelData(1f), Level.OVERWORLD, overworld.dimensionType());
        // Chunk (0, 8) covers x 0 to 15 and z 128 to 143, which takes in the player's spot at x 8,
        // z 136.
        level.getChunk(0, 8).fillBiomesFromNoise((x, y, z, sampler) -> climax, null);
        // Both the public field and f_91073_ are set, so code reading either name finds this
        // level. The player gets the same treatment below.
        mc.level = mc.f_91073_ = level;
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "sky"), null);
        player.setPos(8, 70, 136);
        mc.player = mc.f_91074_ = player;

        // The client asks for the fog colour each frame; the climax share eases in over the frames.
        for (int frame = 0; frame < 3; frame++) {
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(new Camera(), 0f, 0.5f, 0.6f, 0.7f));
            // Frames are 50 ms apart, so the three posts span about 100 ms of wall time from first
            // to last.
            Thread.sleep(50);
        }
        float sky = level.getSkyDarken(0f);
        // The level's own darkening at partial tick 0 is the baseline that the climax value must
        // fall below.
        assertTrue(CorruptionAtmosphere.climaxSkyDarken(sky) < sky, "the climax sky is darker than " + sky);
    }
}
